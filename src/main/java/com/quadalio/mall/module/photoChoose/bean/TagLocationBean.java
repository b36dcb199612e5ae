/*
 * Plain holder for one location entry split into province, city and district strings. Nothing is
 * validated or combined here, and each field stays null until its setter runs.
 */
package com.quadalio.mall.module.photoChoose.bean;

/**
 * LocationFilter 的一项：省、市、区
 */
public class TagLocationBean {
    private String PROVINCE;
    private String CITY;
    private String DISTRICT;

    public String getPROVINCE() {
        return PROVINCE;
    }

    public void setPROVINCE(String PROVINCE) {
        this.PROVINCE = PROVINCE;
    }

    public String getCITY() {
        return CITY;
    }

    public void setCITY(String CITY) {
        this.CITY = CITY;
    }

    public String getDISTRICT() {
        return DISTRICT;
    }

    public void setDISTRICT(String DISTRICT) {
        this.DISTRICT = DISTRICT;
    }
}
