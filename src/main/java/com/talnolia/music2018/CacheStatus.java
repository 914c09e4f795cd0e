package com.talnolia.music2018;

/**
 * State of one cached URI. Broadcasts carry it by name.
 */
public enum CacheStatus
{
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
