/*
 * Four dialog cases chosen by ExperienceDialog from the point balance, each carrying a fixed int
 * value.
 */
package com.iqiyi.amoeba.promotion;

/**
 * 经验类型
 *
 */

public enum ExperienceType {
    /**
     * 经验月卡
     */
    EXPERIENCE_MONTH(0),
    /**
     * 会员月卡
     */
    MEMBERSHIP_MONTH(1),
    /**
     * 经验季卡
     */
    EXPERIENCE_SEASON(2),
    /**
     * 会员季卡
     */
    MEMBERSHIP_SEASON(3);

    public int value;

    ExperienceType(int value) {
        this.value = value;
    }

}
