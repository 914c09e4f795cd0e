package com.talnolia.music2018;

/**
 * One cached URI: where its file is, its status, its download progress and whether it is on disk.
 */
public class CacheItem
{
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean downloaded;

    //Methods
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
