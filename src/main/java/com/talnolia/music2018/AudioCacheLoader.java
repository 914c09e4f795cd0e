package com.talnolia.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's private files back into an AudioCacheMap, off the main thread, then
 * broadcasts LOADED with it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
        new Thread(() ->
        {
            Intent result = new Intent("com.talnolia.music2018.AudioCacheLoader.broadcast.ERROR");
            try (DataInputStream in = new DataInputStream(openFileInput(filename)))
            {
                byte[] data = new byte[(int) getFileStreamPath(filename).length()];
                in.readFully(data);
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                result = new Intent("com.talnolia.music2018.AudioCacheLoader.broadcast.LOADED");
                result.putExtra("com.talnolia.music2018.extra.AUDIO_CACHE", cache);
            }
            catch (IOException | RuntimeException e)
            {
                // the file is missing or does not hold a cache: ERROR goes out
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.talnolia.music2018.extra.FILENAME", filename);
            sendBroadcast(result);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
