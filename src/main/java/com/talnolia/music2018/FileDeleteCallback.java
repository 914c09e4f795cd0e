package com.talnolia.music2018;

/**
 * Applies the outcome of a FileDeleteTask to the service: a deleted file leaves its item not
 * downloaded and READY and goes out as DELETED; a file that could not be deleted goes out as ERROR.
 */
public class FileDeleteCallback
{
    private final AudioCacheService service;
    private final String fromUri;
    private final String filePath;

    //Constructors
    public FileDeleteCallback(AudioCacheService service, String fromUri, String filePath)
    {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    //Methods
    public void onDeleted(boolean deleted)
    {
        if(deleted)
        {
            service.setDownloaded(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, filePath);
        }
        else
            service.broadcastErrorMessage(fromUri, "Could not delete " + filePath);
    }
}
