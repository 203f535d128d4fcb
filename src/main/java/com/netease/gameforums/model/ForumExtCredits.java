/*
 * Plain holder for a credit type's id, title, unit and image.
 */
package com.netease.gameforums.model;

public class ForumExtCredits {
    public int typeId;
    public String title;
    public String unit;
    public String img;

    public ForumExtCredits() {
    }

}
