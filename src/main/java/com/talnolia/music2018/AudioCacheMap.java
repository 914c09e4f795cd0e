/*
 * Keeps one CacheItem per URI string and serves the directory, paths and file names the download
 * code uses. Getters never add an entry: an unknown URI reads through a fresh empty item that is
 * not stored, while each setter goes through item() and so adds the URI on first use. Of the
 * setters, only setStatus reaches the listener, and only after the item holds the new status.
 * writeToParcel and CREATOR share one field order, which AudioCacheSaver and AudioCacheLoader rely
 * on to turn the map into file bytes and back.
 */
package com.talnolia.music2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CacheRepository held by AudioCacheService: URI to CacheItem. A setter creates the item of a URI
 * it does not know yet, and a status set is told to the listener. It travels in intents as a
 * Parcelable; the listener does not travel with it.
 */
public class AudioCacheMap implements CacheRepository, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads entries in the order writeToParcel writes them: URI, path, status name, progress, then
     * downloaded as 0 or 1. A status name with no matching constant makes valueOf throw
     * IllegalArgumentException, so renaming a CacheStatus constant leaves older saved files
     * unreadable.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for(int i = 0; i < count; i++)
            {
                CacheItem item = new CacheItem();
                String fromUri = in.readString();
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                map.items.put(fromUri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keyed by the URI exactly as given, so two spellings of one address are two entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Null until setListener is called; a map made by CREATOR starts without one.
     */
    private CacheListener listener;

    //Methods
    private CacheItem item(String fromUri)
    {
        // Creates and stores the entry on first use, so any setter makes hasItem true for its URI.
        CacheItem item = items.get(fromUri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Music2018").getPath();
    }

    @Override
    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    /**
     * The file the downloader writes. It stays there once the download ends.
     */
    @Override
    public String getTempPath(String fromUri)
    {
        return new File(getDirectory(), getName(fromUri)).getPath();
    }

    /**
     * A name built from the whole URI, so two URIs never share a file, keeping its extension.
     */
    @Override
    public String getName(String fromUri)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        return (extension.length() > 0) ? name + "." + extension : name;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // The empty item is new on each call and not stored, so changing it leaves the map as it
        // was.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isDownloaded(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int progress, CacheStatus status)
    {
        // Progress is set first, so a listener told of the status already sees the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status)
    {
        item(fromUri).status = status;
        if(listener != null)
            listener.onStatusChange(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path)
    {
        item(fromUri).path = path;
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded)
    {
        item(fromUri).downloaded = isDownloaded;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The count comes first so CREATOR knows how many entries follow.
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
