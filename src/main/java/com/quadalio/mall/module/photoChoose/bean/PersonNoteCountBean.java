/*
 * Plain holder for the two counts named in the class comment. Both are ints that stay 0 until
 * their setters run, and no range is checked.
 */
package com.quadalio.mall.module.photoChoose.bean;

/**
 * FavoriteCount 的 DATA：自己的笔记数和收藏的笔记数
 */
public class PersonNoteCountBean {
    private int SELF_NOTE_COUNT;
    private int FAVORITE_NOTE_COUNT;

    public int getSELF_NOTE_COUNT() {
        return SELF_NOTE_COUNT;
    }

    public void setSELF_NOTE_COUNT(int SELF_NOTE_COUNT) {
        this.SELF_NOTE_COUNT = SELF_NOTE_COUNT;
    }

    public int getFAVORITE_NOTE_COUNT() {
        return FAVORITE_NOTE_COUNT;
    }

    public void setFAVORITE_NOTE_COUNT(int FAVORITE_NOTE_COUNT) {
        this.FAVORITE_NOTE_COUNT = FAVORITE_NOTE_COUNT;
    }
}
