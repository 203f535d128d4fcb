/*
 * Plain holder for a question category's title, image link, target link and summary, with no
 * logic.
 */
package com.netease.gameforums.model;

public class QuestionTypeItem
{
    public String title;
    public String image_url;
    public String url;
    public String summary;
}
