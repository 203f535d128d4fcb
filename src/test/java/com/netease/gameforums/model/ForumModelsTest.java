package com.netease.gameforums.model;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The thread list rests on ForumPostX32 reading a forumdisplay row. */
public class ForumModelsTest {

    @Test
    public void threadRowReadsItsFieldsAndDefaultsMissingOnes() throws Exception {
        ForumPostX32 post = new ForumPostX32(new JSONObject(
                "{\"tid\":\"42\",\"subject\":\"新手指南\",\"author\":\"alice\",\"replies\":\"3\",\"digest\":1}"));
        assertEquals(42, post.tid);
        assertEquals("新手指南", post.subject);
        assertEquals("alice", post.author);
        assertEquals(3, post.replies);
        assertEquals(1, post.digest);
        assertEquals(0, post.views);
        assertEquals("", post.lastposter);
    }
}
