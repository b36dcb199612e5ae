/*
 * Plain mutable holder for three counts and a description, with a getter and a setter per field;
 * nothing is computed or checked.
 */
package com.quadalio.mall.login.bean;

/**
 * SocialProfileFilter 的一项：关注数、粉丝数、获赞数和简介
 */
public class PersonNoteBean {
    /**
     * The counts start at 0 and DESCRIPTION at null until a setter runs; each getter returns
     * whatever was last set.
     */
    private int NOTE_FOLLOWED_NUMER;
    private int SOCIAL_FAN_NUMBER;
    private int NOTE_LIKED_NUMBER;
    private String DESCRIPTION;

    public int getNOTE_FOLLOWED_NUMER() {
        return NOTE_FOLLOWED_NUMER;
    }

    public void setNOTE_FOLLOWED_NUMER(int NOTE_FOLLOWED_NUMER) {
        this.NOTE_FOLLOWED_NUMER = NOTE_FOLLOWED_NUMER;
    }

    public int getSOCIAL_FAN_NUMBER() {
        return SOCIAL_FAN_NUMBER;
    }

    public void setSOCIAL_FAN_NUMBER(int SOCIAL_FAN_NUMBER) {
        this.SOCIAL_FAN_NUMBER = SOCIAL_FAN_NUMBER;
    }

    public int getNOTE_LIKED_NUMBER() {
        return NOTE_LIKED_NUMBER;
    }

    public void setNOTE_LIKED_NUMBER(int NOTE_LIKED_NUMBER) {
        this.NOTE_LIKED_NUMBER = NOTE_LIKED_NUMBER;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }
}
