package com.talnolia.music2018;

/**
 * Told when the status of a cached URI changes.
 */
public interface CacheListener
{
    void onStatusChange(String fromUri, CacheStatus status);
}
