/*
 * Holds a single image id; the empty constructor leaves it at 0.
 */
package com.netease.gameforums.model;

public class VideoItem
{
    public int imgId;

    public VideoItem()
    {
        
    }
}
