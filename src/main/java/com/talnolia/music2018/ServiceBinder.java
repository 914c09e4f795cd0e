package com.talnolia.music2018;

import android.os.Binder;

/**
 * What a client bound to AudioCacheService gets: the service itself, as a CacheRepository.
 */
public class ServiceBinder extends Binder
{
    private final AudioCacheService service;

    //Constructors
    public ServiceBinder(AudioCacheService service)
    {
        this.service = service;
    }

    //Methods
    public AudioCacheService getService()
    {
        return service;
    }
}
