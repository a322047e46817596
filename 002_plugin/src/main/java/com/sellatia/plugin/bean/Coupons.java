/*
 * Holds the data of a coupon search reply as three strings named like the JSON keys.
 * forecast_earnings shows as the profit, couponmoney appears on the buy label, and couponurl is
 * what buy opens.
 */
package com.sellatia.plugin.bean;

/**
 * The "data" of the coupon search reply.
 */
public class Coupons {
    private String forecast_earnings;
    private String couponurl;
    private String couponmoney;

    public String getForecast_earnings() {
        return forecast_earnings;
    }

    public void setForecast_earnings(String forecast_earnings) {
        this.forecast_earnings = forecast_earnings;
    }

    public String getCouponurl() {
        return couponurl;
    }

    public void setCouponurl(String couponurl) {
        this.couponurl = couponurl;
    }

    public String getCouponmoney() {
        return couponmoney;
    }

    public void setCouponmoney(String couponmoney) {
        this.couponmoney = couponmoney;
    }
}
