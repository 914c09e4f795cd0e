package com.talnolia.music2018;

/**
 * The listener the loader receiver attaches to a loaded cache: it reports to the receiver's
 * service, as ServiceCacheListener does.
 */
public class ReceiverCacheListener extends ServiceCacheListener
{
    //Constructors
    public ReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
}
