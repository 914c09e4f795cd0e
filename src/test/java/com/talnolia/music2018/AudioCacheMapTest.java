/*
 * Checks getName and getTempPath on a fresh map under Robolectric: same-named files at different
 * URIs, or the same URI with a query added, get different names, and the .mp3 extension survives.
 */
package com.talnolia.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final AudioCacheMap map = new AudioCacheMap();

    @Test
    public void namesDifferByUriAndKeepTheExtension()
    {
        String first = map.getName("http://host/one/song.mp3");
        assertTrue(first.endsWith(".mp3"));
        assertNotEquals(first, map.getName("http://host/two/song.mp3"));
        assertNotEquals(first, map.getName("http://host/one/song.mp3?v=2"));
        // getTempPath is getDirectory joined with getName.
        assertEquals(new File(map.getDirectory(), first).getPath(), map.getTempPath("http://host/one/song.mp3"));
    }
}
