/*
 * Turns a game config entry into pop-up window settings. The link is either a thread target
 * written as two numbers joined by an underscore, stored in fid and tid, or any other text, kept
 * as an external link. tips holds a start date, an end date and a show interval, separated by
 * underscores. A null config leaves every field at its default.
 */
package com.netease.gameforums.model;

import com.netease.gameforums.config.Constants;
import com.netease.gameforums.util.Commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopWindowModel
{
    public String imageUrl;
    public boolean isLink;
    public int fid;
    public int tid;
    public String link;
    public long startTimestamp;
    public long endTimestamp;
    public int showInterval;

    public PopWindowModel(GameConfigItem gameConfigItem)
    {
        if (gameConfigItem != null)
        {
            imageUrl = gameConfigItem.img;

            if (gameConfigItem.link != null)
            {
                // Accepts digits, one underscore, then digits, and either side may be empty:
                // "12_345" gives fid 12 and tid 345; "12_" splits into one part and leaves both at
                // 0; "_5" throws on the empty first part in the catch, so both stay 0.
                Pattern p = Pattern.compile("^\\d*?_\\d*?$");
                Matcher m = p.matcher(gameConfigItem.link);
                boolean b = m.matches();
                if (b)
                {
                    isLink = false;
                    String[] strings = gameConfigItem.link.split("_");
                    if (strings.length >= 2)
                    {
                        try
                        {
                            fid = Integer.valueOf(strings[0]);
                            tid = Integer.valueOf(strings[1]);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                } else
                {
                    isLink = true;
                    link = gameConfigItem.link;
                }
            }

            if (gameConfigItem.tips != null)
            {
                String[] strings2 = gameConfigItem.tips.split("_");
                // Fewer than three parts leaves both timestamps and the interval at 0.
                if (strings2.length >= 3)
                {
                    startTimestamp = Commons.dateToTimestamp(strings2[0]);
                    endTimestamp = Commons.dateToTimestamp(strings2[1]);
                    // Moves the end one day past the parsed end date.
                    endTimestamp += Constants.A_DAY;
                    try
                    {
                        // A non-numeric interval is logged and stays 0, while the timestamps set
                        // above are kept.
                        showInterval = Integer.valueOf(strings2[2]);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
}
