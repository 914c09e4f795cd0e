package com.talnolia.music2018;

/**
 * Map of audio files cached from URIs. An unknown URI gives "", false, NONE or an empty item.
 */
public interface CacheRepository
{
    String getDirectory();

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String getName(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheStatus getStatus(String fromUri);

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean isDownloaded);
}
