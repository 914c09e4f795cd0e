package com.talnolia.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is started with to FILENAME in the app's private files, off the main
 * thread, then broadcasts SAVED, or ERROR when the write fails.
 */
public class AudioCacheSaver extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.talnolia.music2018.extra.AUDIO_CACHE");
        // The map becomes bytes here, on the main thread, so changes made to it while the file is
        // written are not mixed into it.
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        new Thread(() ->
        {
            String action = "com.talnolia.music2018.AudioCacheSaver.broadcast.SAVED";
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE))
            {
                out.write(data);
            }
            catch (IOException | RuntimeException e)
            {
                action = "com.talnolia.music2018.AudioCacheSaver.broadcast.ERROR";
            }
            Intent result = new Intent(action);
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
