package com.talnolia.music2018;

/**
 * Sends each status change of the service's cache out as a STATUS_CHANGE broadcast, and to the
 * listener a bound client gave to AudioCacheService.setListener.
 */
public class ServiceCacheListener implements CacheListener
{
    final AudioCacheService service;

    //Constructors
    public ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    //Methods
    @Override
    public void onStatusChange(String fromUri, CacheStatus status)
    {
        service.broadcastStatusChange(fromUri, status);
        if(service.cacheListener != null)
            service.cacheListener.onStatusChange(fromUri, status);
    }
}
