/*
 * One merge_rules entry: a list of pattern strings paired with a list of MappingCard entries, both
 * kept in JSON order and null when absent.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MergeRule {

    //特征
    @SerializedName("pattern")
    @Expose
    private List<String> pattern = null;
    @SerializedName("mapping_card")
    @Expose
    private List<MappingCard> mappingCard = null;

    public List<String> getPattern() {
        return pattern;
    }

    public void setPattern(List<String> pattern) {
        this.pattern = pattern;
    }

    /**
     * Returns the same list object Gson stored, not a copy.
     */
    public List<MappingCard> getMappingCard() {
        return mappingCard;
    }

    public void setMappingCard(List<MappingCard> mappingCard) {
        this.mappingCard = mappingCard;
    }

}
