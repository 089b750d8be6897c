/*
 * Gson-mapped pair of a membership type key and the points it costs. point is a primitive int, so
 * JSON without a "point" key leaves it at 0.
 */
package com.iqiyi.amoeba.common.config.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Points needed to exchange for one membership type ("month", "season").
 */
public class ExchangeRule {

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("point")
    @Expose
    private int point;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

}
