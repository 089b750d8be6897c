/*
 * Three guide triggers, each with a fixed int code, plus a lookup from a code back to its
 * constant.
 */
package com.iqiyi.amoeba.common.ui;

public enum GuideType {
  MENU(0),
  AFTER_SEND_SUCCESS(1),
  AFTER_PLAY(2),
  ;

  public int value;

  GuideType(int value) {
    this.value = value;
  }

  public static GuideType fromValue(int value) {
    for (GuideType type : GuideType.values()) {
      if (type.value == value) {
        return type;
      }
    }
    // Unknown codes fall back to MENU, so fromValue(5) returns MENU.
    return GuideType.MENU;
  }

  public int getValue() {
    return value;
  }
}
