/*
 * Runs each download request on its own Download thread and reports the outcome by broadcast. The
 * downloads map belongs to the main thread: onStartCommand reads and fills it there, and each
 * finished thread hands its removal back through handler. A CANCEL request raises the thread's
 * cancelled flag, which the copy loop reads between blocks. With OVERWRITE unset and a file
 * already at TO_PATH, nothing is fetched and DOWNLOADED goes out straight away.
 */
package com.talnolia.music2018;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH on one worker thread per transfer, broadcasting DOWNLOADING when the
 * body starts and DOWNLOADED when it is written, or ERROR, or CANCELLED after the CANCEL action.
 * Only a finished file is left at TO_PATH. The service stops itself when no transfer is left.
 */
public class FileDownloader extends Service
{
    /** Transfers running now, by URI. Only the main thread touches it. */
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Bound to the main looper so the removal at the end of run happens on the same thread that
     * reads downloads in onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * stopSelf(int) stops the service only when this is the latest start id, so a request that
     * arrives after a transfer ends keeps it running.
     */
    private int lastStartId;

    private class Download extends Thread
    {
        private final Intent intent;
        /**
         * Volatile so the worker thread sees a flag set from onStartCommand on the main thread.
         */
        private volatile boolean cancelled;

        Download(Intent intent)
        {
            this.intent = intent;
        }

        @Override
        public void run()
        {
            String fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
            String toPath = intent.getStringExtra("com.talnolia.music2018.extra.TO_PATH");
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.talnolia.music2018.extra.UNACCEPTABLE_MIME_TYPES");
            File file = new File(toPath);
            // Starts as DOWNLOADED, so a file left on disk without OVERWRITE reports DOWNLOADED
            // without a connection; each failure path replaces it.
            Intent result = new Intent("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADED");
            if(intent.getBooleanExtra("com.talnolia.music2018.extra.OVERWRITE", false) || !file.exists())
            {
                HttpURLConnection connection = null;
                try
                {
                    connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    connection.setRequestProperty("Accept", intent.getStringExtra("com.talnolia.music2018.extra.ACCEPT_HEADER"));
                    int code = connection.getResponseCode();
                    // Any code outside 200 to 299, such as 404, becomes an IOException and so an
                    // ERROR broadcast.
                    if(code < 200 || code > 299)
                        throw new IOException("HTTP " + code + " for " + fromUri);
                    String type = connection.getContentType();
                    // Only the part before any semicolon is compared, trimmed and lowercased:
                    // text/html; charset=utf-8 is checked as text/html.
                    if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                        throw new IOException("Unacceptable type " + type + " for " + fromUri);
                    Intent downloading = new Intent("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.talnolia.music2018.extra.TO_PATH", toPath);
                    // Sent only after the status and type checks pass, so a rejected answer never
                    // reports DOWNLOADING.
                    sendBroadcast(downloading);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
                    {
                        byte[] buffer = new byte[8192];
                        int count;
                        // The flag is read before each read call, so after a cancel the block
                        // being read is still written and the loop stops at the next check.
                        while(!cancelled && (count = in.read(buffer)) != -1)
                            out.write(buffer, 0, count);
                    }
                    if(cancelled)
                        result = new Intent("com.talnolia.music2018.FileDownloader.broadcast.CANCELLED");
                }
                catch (IOException | RuntimeException e)
                {
                    // A cancel that coincides with a failing read is reported as CANCELLED, not
                    // ERROR.
                    if(cancelled)
                        result = new Intent("com.talnolia.music2018.FileDownloader.broadcast.CANCELLED");
                    else
                    {
                        result = new Intent("com.talnolia.music2018.FileDownloader.broadcast.ERROR");
                        result.putExtra("com.talnolia.music2018.extra.ERROR_MESSAGE", e.getMessage());
                    }
                }
                finally
                {
                    if(connection != null)
                        connection.disconnect();
                }
            }
            // Only DOWNLOADED carries TO_PATH and AUTOPLAY; on ERROR and CANCELLED the else branch
            // deletes the file instead.
            if("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADED".equals(result.getAction()))
            {
                result.putExtra("com.talnolia.music2018.extra.TO_PATH", toPath);
                result.putExtra("com.talnolia.music2018.extra.AUTOPLAY", intent.getBooleanExtra("com.talnolia.music2018.extra.AUTOPLAY", false));
            }
            else
                file.delete();
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
            sendBroadcast(result);
            // The URI leaves downloads only after the result broadcast has gone out.
            handler.post(() ->
            {
                downloads.remove(fromUri);
                stopWhenIdle();
            });
        }
    }

    //Methods
    private void stopWhenIdle()
    {
        if(downloads.isEmpty())
            stopSelf(lastStartId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Kept for stopWhenIdle, which may run later from a finished thread's posted removal.
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
        Download download = downloads.get(fromUri);
        // A CANCEL for a URI with no transfer changes nothing but may still stop an idle service.
        if("com.talnolia.music2018.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            if(download != null)
                // the transfer stops at its next block of data
                download.cancelled = true;
            stopWhenIdle();
        }
        else if(download == null)
        {
            // A second request for a URI being downloaded joins the running transfer.
            download = new Download(intent);
            downloads.put(fromUri, download);
            download.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
