/*
 * Keeps a map of audio files keyed by source URI and coordinates three helper services: a
 * downloader, plus a saver and a loader that persist the map to a named file. Commands arrive
 * through onStartCommand or through the binder returned by onBind, and each starts a helper
 * service. Results come back as broadcasts to the three registered receivers, which update the
 * shared fields (cache, the saving and loading flags and filenames, loadedFile, pendingFile) and
 * re-broadcast under the AudioCache action names. onCreate must run before any work, since it sets
 * up NetworkUtils, the cache listener and the receivers; onDestroy unregisters them, saves the
 * loaded file and drops the cache.
 */
package com.talnolia.music2018;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheRepository
{
    /**
     * The map every CacheRepository method delegates to; the loader receiver replaces it wholesale
     * and onDestroy sets it to null, hence the null checks below.
     */
    CacheRepository cache;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Stored by setListener only; the map keeps its own listener set in onCreate or by the loader
     * receiver.
     */
    CacheListener cacheListener;

    /**
     * Filename of the save or load in flight, or empty when none; the receivers compare incoming
     * results against these to drop stale ones. Both stay null until onCreate sets them to empty.
     */
    String savingFile;
    String loadingFile;
    /**
     * loadedFile is the file the current map came from, empty until a load succeeds; pendingFile
     * holds a file requestLoad wants loaded once the save of loadedFile ends, empty when none.
     */
    String loadedFile = "";
    String pendingFile = "";

    /**
     * Set true when a save or load is started and back to false when its result arrives or the
     * service is created or destroyed.
     */
    boolean saving;
    boolean loading;

    private final Handler handler = new Handler();

    //Constructors
    public AudioCacheService()
    {
        super();
        // The field gets a map before onCreate; onCreate replaces it only if it is null or
        // AudioCacheMap.EMPTY.
        cache = new AudioCacheMap();
    }

    //Methods
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // From API 33 a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra; the saver receiver later
     * clears savingFile. A request for the filename already being saved is ignored, and the cast
     * requires cache to be an AudioCacheMap.
     */
    private void saveCache(String filename)
    {
        //saving cache
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.talnolia.music2018.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.talnolia.music2018.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    @Override
    public final String getDirectory()
    {
        // This and the accessors below forward to cache and return an empty string, false, an
        // empty item or CacheStatus.NONE while cache is null.
        return (cache != null) ? cache.getDirectory() :  "";
    }

    @Override
    public final String getPath(String fromUri)
    {
        return (cache != null) ? cache.getPath(fromUri) :  "";
    }

    @Override
    public final String getTempPath(String fromUri)
    {
        return (cache != null) ? cache.getTempPath(fromUri) :  "";
    }

    @Override
    public final String getName(String fromUri)
    {
        return (cache != null) ? cache.getName(fromUri) :  "";
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        return (cache != null) ? cache.hasItem(fromUri) :  false;
    }

    @Override
    public final boolean isDownloaded(String fromUri)
    {
        return (cache != null) ? cache.isDownloaded(fromUri) :  false;
    }

    @Override
    public final CacheStatus getStatus(String fromUri)
    {
        return (cache != null) ? cache.getStatus(fromUri) :  CacheStatus.NONE;
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        // The listener is kept in this service rather than handed to the map, so the map's own
        // listener is unchanged.
        this.cacheListener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress)
    {
        // This and the other setters forward to the map and do nothing while cache is null.
        if(cache != null)
            cache.setProgress(fromUri, progress);
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int progress, CacheStatus status)
    {
        if(cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status)
    {
        if(cache != null)
            cache.setStatus(fromUri, status);
    }

    @Override
    public final void setPath(String fromUri, String path)
    {
        if(cache != null)
            cache.setPath(fromUri, path);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded)
    {
        if(cache != null)
            cache.setDownloaded(fromUri, isDownloaded);
    }

    /**
     * Starts AudioCacheLoader for filename, ignoring a request for the file already loading; the
     * map itself arrives later through the loader receiver, which sets loadedFile. Package-private
     * so the saver receiver can load pendingFile after a save.
     */
    final void loadCache(String filename)
    {
        //loading cache
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.talnolia.music2018.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // Starting the load fulfils a queued request for the same file, so it is removed from
            // the queue.
            if(filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Switches the cache to filename, saving the current file first when a different one is
     * loaded. Example: with loadedFile "a.dat", requestLoad("b.dat") sets pendingFile to "b.dat"
     * and saves a.dat, and the saver receiver then loads b.dat whatever the save outcome;
     * requestLoad("a.dat") only clears the queue.
     */
    public final void requestLoad(String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            if(loadedFile == null || loadedFile.length() == 0)
            {
                //if loaded file is not defined, load file
                loadCache(filename);
            }
            else
            {
                if(!filename.equals(loadedFile))
                {
                    //if loaded file is different from filename, then save loaded file and load filename
                    pendingFile = filename;
                    // saveCache ignores this if a.dat is already being saved, but pendingFile is
                    // still updated, so the latest request is the one loaded when that save ends.
                    saveCache(loadedFile);
                }
                else
                    //if loaded file is same as filename, remove filename from pending
                    pendingFile = "";
            }
        }
    }

    /**
     * Returns true when the file is already cached on disk or a download was started; false for a
     * null cache, an empty URI, or no network with nothing usable on disk.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay)
    {
        boolean ok = false;
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            // With overwrite true the cache check is skipped and a download always starts when the
            // network is up.
            if(!overwrite && cache.isDownloaded(fromUri))
            {
                //file is already downloaded, do not download it again if it is still on disk
                String path = cache.getPath(fromUri);
                // A file marked downloaded but missing from disk falls through and is downloaded
                // again.
                if(new File(path).exists())
                {
                    //file exists on disk
                    cache.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.talnolia.music2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
                    intent.putExtra("com.talnolia.music2018.extra.TO_PATH", path);
                    intent.putExtra("com.talnolia.music2018.extra.AUTOPLAY", autoplay);
                    // No download is started on this path; the broadcast carries the same AUTOPLAY
                    // flag the caller passed.
                    sendBroadcast(intent);
                    ok = true;
                }
            }
            if(!ok && NetworkUtils.isAvailable())
            {
                //we start downloading the file
                cache.setStatus(fromUri, CacheStatus.QUEUED);

                String directory = cache.getDirectory();
                // The result of mkdirs is not checked; it also returns false when the directory
                // already exists.
                new File(directory).mkdirs();

                String tempPath = cache.getTempPath(fromUri);
                // The item's path is pointed at the temporary path and read back below as TO_PATH,
                // so the downloader writes to the temporary location.
                cache.setPath(fromUri, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
                intent.putExtra("com.talnolia.music2018.extra.TO_PATH", cache.getPath(fromUri));
                // The downloader is asked for audio types and told to reject a text/html response.
                intent.putExtra("com.talnolia.music2018.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.talnolia.music2018.extra.AUTOPLAY", autoplay);
                // OVERWRITE sent to the downloader is false whatever the overwrite argument was.
                intent.putExtra("com.talnolia.music2018.extra.OVERWRITE", false);
                ArrayList<String> wrongMimeTypes = new ArrayList<>();
                wrongMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.talnolia.music2018.extra.UNACCEPTABLE_MIME_TYPES", wrongMimeTypes);
                startService(intent);
                // true means the download was handed to FileDownloader, not that it finished;
                // progress returns through the downloader receiver.
                ok = true;
            }
        }
        return ok;
    }

    public final void cancelDownload(String fromUri)
    {
        if(cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheStatus status = cache.getStatus(fromUri);
            // Only an item whose status is DOWNLOADING is cancelled; a QUEUED item or any other
            // status is left alone. The outcome arrives as the downloader's CANCELLED broadcast.
            if(status == CacheStatus.DOWNLOADING)
            {
                //we cancel downloading the file
                Intent intent = new Intent("com.talnolia.music2018.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    public final boolean deleteFile(String fromUri)
    {
        boolean ok = false;
        // Returns true whenever these preconditions hold, including when the stored path is empty
        // or the file is already gone; it does not report whether deletion succeeded.
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && cache.isDownloaded(fromUri))
        {
            ok = true;
            // we check the path of the file
            String filePath = cache.getPath(fromUri);
            if (filePath != null && filePath.length() > 0)
            {
                //we check that the file exists on disk
                if (new File(filePath).exists())
                {
                    //we delete the file on disk
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback(this, fromUri, filePath));
                    // Deletion runs in FileDeleteTask; FileDeleteCallback receives this service,
                    // the URI and the path to handle the result.
                    deleteTask.execute(filePath);
                }
                else
                {
                    //we update cache to consider the file was never downloaded
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
        }
        return ok;
    }

    //broadcasts
    final void broadcastSaved(String filename)
    {
        // This and the broadcasts below are implicit intents with CATEGORY_DEFAULT, so they match
        // intent filters that require the default category.
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    {
        //file was downloaded successfully
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.talnolia.music2018.extra.TO_PATH", toPath);
        intent.putExtra("com.talnolia.music2018.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath)
    {
        //file download has started
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.talnolia.music2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String filename, CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, under the FILE extra rather than FILENAME.
        intent.putExtra("com.talnolia.music2018.extra.STATUS", status.name());
        intent.putExtra("com.talnolia.music2018.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * The three error broadcasts share the ERROR action and differ only in extras: an empty FILE,
     * a given FILE, or FILE plus ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.talnolia.music2018.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        //file was deleted successfully !
        Intent intent = new Intent();
        intent.setAction("com.talnolia.music2018.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri);
        intent.putExtra("com.talnolia.music2018.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    //overrided methods
    @Override
    public void onCreate()
    {
        // Done before any command can reach downloadFile or deleteFile, which call
        // NetworkUtils.isAvailable.
        NetworkUtils.setContext(this);
        //cache initialization
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Map changes report through a ServiceCacheListener bound to this service; a map installed
        // later by the loader receiver gets its own listener there.
        cache.setListener(new ServiceCacheListener(this));

        //receiver for file downloader
        if (downloaderReceiver == null)
        {
            //we set filters then set receiver for downloader
            IntentFilter filter = new IntentFilter("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talnolia.music2018.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talnolia.music2018.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            // Each receiver is created and registered only while its field is null; onDestroy
            // unregisters it and nulls the field.
            if (downloaderReceiver != null)
                //we register downloader receiver
                registerAppReceiver(downloaderReceiver, filter);
        }

        //receiver for Audio Cache Saver
        if (saverReceiver == null)
        {
            //we set filters then set receiver for saver
            IntentFilter filter = new IntentFilter("com.talnolia.music2018.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talnolia.music2018.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talnolia.music2018.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null)
            {
                //we register saver receiver
                registerAppReceiver(saverReceiver, filter);
                // Registering resets the matching in-flight state, so no save or load counts as
                // running when the service starts.
                saving = false;
                savingFile = "";
            }
        }

        //receiver for Audio Cache Loader
        if (loaderReceiver == null)
        {
            //we set filters then set receiver for loader
            IntentFilter filter = new IntentFilter("com.talnolia.music2018.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talnolia.music2018.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talnolia.music2018.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null)
            {
                //we register loader receiver
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // intent and its action are assumed non-null; a start intent without an action would throw
        // here.
        String action = intent.getAction();

        if (action.equals("com.talnolia.music2018.AudioCache.action.START"))
        {
            //we do nothing
        }
        else if (action.equals("com.talnolia.music2018.AudioCache.action.SAVE_CACHE"))
        {
            //saving cache
            String filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.talnolia.music2018_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("com.talnolia.music2018.AudioCache.action.LOAD_CACHE"))
        {
            //loading cache
            String filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                filename = "com.talnolia.music2018_cache.dat";
            // This loads directly without saving the current map first, unlike requestLoad.
            loadCache(filename);
        }
        else if (action.equals("com.talnolia.music2018.AudioCache.action.SET_ITEM"))
        {
            //we do nothing
        }
        else if (action.equals("com.talnolia.music2018.AudioCache.action.DOWNLOAD"))
        {
            //download file
            String fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.talnolia.music2018.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.talnolia.music2018.extra.AUTOPLAY", false);
            downloadFile(fromUri, overwrite, autoPlay);
        }
        else if (action.equals("com.talnolia.music2018.AudioCache.action.DELETE"))
        {
            //delete file
            String fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no late helper result touches the fields being reset
        // here.
        if (downloaderReceiver != null)
        {
            //unregister receiver for downloader
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            //unregister receiver for saver
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            //unregister receiver for loader
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Saves the loaded map before it is dropped; nothing happens if no file was loaded, and
        // the saver's result is not received since its receiver is gone.
        saveCache(loadedFile);
        //unset listener
        if(cache != null)
            cache.setListener(null);
        // After this the CacheRepository methods return their defaults and the setters do nothing.
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }
}
