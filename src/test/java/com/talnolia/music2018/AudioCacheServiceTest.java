/*
 * Drives AudioCacheService through its START, SAVE_CACHE, LOAD_CACHE and DELETE actions and
 * through its bound and direct methods, checking the broadcasts it sends under the AudioCache
 * prefix and the cache state that follows. Saving and loading go through AudioCacheSaver and
 * AudioCacheLoader, whose results come back by broadcast, so tests wait on a broadcast count or on
 * loadedFile before asserting. Several tests chain services: one saves and is destroyed, and a new
 * one loads the file it wrote.
 */
package com.talnolia.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends ServiceTestBase
{
    static final String ACTION = "com.talnolia.music2018.AudioCache.action.";
    static final String BROADCAST = "com.talnolia.music2018.AudioCache.broadcast.";

    private void save(AudioCacheService service, String filename) throws Exception
    {
        // Counts SAVED before sending, so the wait ends on this save's broadcast even when earlier
        // saves already sent one.
        int saved = broadcasts(BROADCAST + "SAVED").size();
        send(service, new Intent(ACTION + "SAVE_CACHE").putExtra("com.talnolia.music2018.extra.FILENAME", filename));
        waitFor(() -> broadcasts(BROADCAST + "SAVED").size() > saved);
    }

    private void load(AudioCacheService service, String filename) throws Exception
    {
        send(service, new Intent(ACTION + "LOAD_CACHE").putExtra("com.talnolia.music2018.extra.FILENAME", filename));
        // A missing file leaves loadedFile empty, as loadOfMissingFileGivesError shows, so this
        // helper suits only files already saved.
        waitFor(() -> filename.equals(service.loadedFile));
    }

    @Test
    public void startRegistersTheReceivers()
    {
        start(ACTION + "START");
        // Exactly one receiver per action: a count of 2 would mean a receiver was registered
        // twice.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADED")).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.talnolia.music2018.AudioCacheSaver.broadcast.SAVED")).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.talnolia.music2018.AudioCacheLoader.broadcast.LOADED")).size());
    }

    @Test
    public void boundServiceTellsStatusToBroadcastAndListener() throws Exception
    {
        AudioCacheService service = start(ACTION + "START").get();
        CacheRepository bound = ((ServiceBinder) service.onBind(new Intent())).getService();
        // The binder hands back the service object itself.
        assertSame(service, bound);
        List<String> told = new ArrayList<>();
        bound.setListener((fromUri, status) -> told.add(fromUri + " " + status));

        bound.setStatus("http://host/a.mp3", CacheStatus.READY);
        // STATUS_CHANGE names the URI in FILE and the status by its enum name in STATUS; the
        // client listener is told the same change once.
        waitFor(() -> broadcasts(BROADCAST + "STATUS_CHANGE").size() == 1);
        Intent change = broadcasts(BROADCAST + "STATUS_CHANGE").get(0);
        assertEquals("http://host/a.mp3", change.getStringExtra("com.talnolia.music2018.extra.FILE"));
        assertEquals("READY", change.getStringExtra("com.talnolia.music2018.extra.STATUS"));
        assertEquals(List.of("http://host/a.mp3 READY"), told);
    }

    @Test
    public void saveCacheWithoutFilenameWritesDefaultFile() throws Exception
    {
        AudioCacheService service = start(ACTION + "START").get();
        service.setStatus("http://host/a.mp3", CacheStatus.READY);
        // No FILENAME extra, so the service falls back to its default file, which the SAVED
        // broadcast then names.
        send(service, new Intent(ACTION + "SAVE_CACHE"));
        waitFor(() -> broadcasts(BROADCAST + "SAVED").size() == 1);
        assertEquals("com.talnolia.music2018_cache.dat", broadcasts(BROADCAST + "SAVED").get(0).getStringExtra("com.talnolia.music2018.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("com.talnolia.music2018_cache.dat").length() > 0);
    }

    @Test
    public void loadCacheReplacesTheCache() throws Exception
    {
        ServiceController<AudioCacheService> first = start(ACTION + "START");
        AudioCacheService service = first.get();
        // Two entries that differ in path, downloaded flag and status, so each field's round trip
        // through the file is checked.
        service.setPath("http://host/a.mp3", "/music/a.mp3");
        service.setDownloaded("http://host/a.mp3", true);
        service.setStatus("http://host/a.mp3", CacheStatus.DOWNLOADED);
        service.setPath("http://host/b.mp3", "/music/b.mp3");
        service.setStatus("http://host/b.mp3", CacheStatus.ERROR);
        save(service, "two.dat");
        first.destroy();

        AudioCacheService loaded = start(ACTION + "START").get();
        // c exists only in the new service's map before the load; its absence afterwards shows
        // LOAD_CACHE replaces the map rather than merging into it.
        loaded.setStatus("http://host/c.mp3", CacheStatus.READY);
        load(loaded, "two.dat");
        assertEquals(1, broadcasts(BROADCAST + "LOADED").size());
        assertFalse(loaded.hasItem("http://host/c.mp3"));
        assertEquals("/music/a.mp3", loaded.getPath("http://host/a.mp3"));
        assertTrue(loaded.isDownloaded("http://host/a.mp3"));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getStatus("http://host/a.mp3"));
        assertEquals("/music/b.mp3", loaded.getPath("http://host/b.mp3"));
        assertFalse(loaded.isDownloaded("http://host/b.mp3"));
        assertEquals(CacheStatus.ERROR, loaded.getStatus("http://host/b.mp3"));

        // The parcel carries no listener, so one more STATUS_CHANGE here shows the loaded map was
        // given a listener again.
        int changes = broadcasts(BROADCAST + "STATUS_CHANGE").size();
        loaded.setStatus("http://host/b.mp3", CacheStatus.READY);
        waitFor(() -> broadcasts(BROADCAST + "STATUS_CHANGE").size() == changes + 1);
    }

    @Test
    public void loadOfMissingFileGivesError() throws Exception
    {
        AudioCacheService service = start(ACTION + "START").get();
        send(service, new Intent(ACTION + "LOAD_CACHE").putExtra("com.talnolia.music2018.extra.FILENAME", "missing.dat"));
        waitFor(() -> broadcasts(BROADCAST + "ERROR").size() == 1);
        // A failed load leaves loadedFile at the empty string.
        assertEquals("", service.loadedFile);
    }

    @Test
    public void requestLoadSavesTheLoadedFileBeforeLoadingTheNext() throws Exception
    {
        AudioCacheService service = start(ACTION + "START").get();
        // a.dat is saved before b's entry exists, so it holds no entry for b, while b.dat does.
        save(service, "a.dat");
        service.setStatus("http://host/b.mp3", CacheStatus.READY);
        save(service, "b.dat");
        service.requestLoad("a.dat");
        waitFor(() -> "a.dat".equals(service.loadedFile));
        assertFalse(service.hasItem("http://host/b.mp3"));

        service.requestLoad("b.dat");
        // Loading b.dat first starts AudioCacheSaver for the loaded a.dat, and no loader is
        // started until that save reports back.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("a.dat", saver.getStringExtra("com.talnolia.music2018.extra.FILENAME"));
        assertNull(shadowOf(app).peekNextStartedService());
        // Only once the saver has run does the service go on to load b.dat.
        deliver(saver);
        waitFor(() -> "b.dat".equals(service.loadedFile));
        assertTrue(service.hasItem("http://host/b.mp3"));
    }

    @Test
    public void destroySavesTheLoadedFile() throws Exception
    {
        ServiceController<AudioCacheService> first = start(ACTION + "START");
        save(first.get(), "a.dat");
        load(first.get(), "a.dat");
        first.get().setStatus("http://host/a.mp3", CacheStatus.READY);
        first.destroy();
        // Two AudioCacheSaver SAVED broadcasts: one from save above and one from destroy writing
        // the loaded a.dat.
        waitFor(() -> broadcasts("com.talnolia.music2018.AudioCacheSaver.broadcast.SAVED").size() == 2);

        AudioCacheService service = start(ACTION + "START").get();
        load(service, "a.dat");
        // READY was set after the last explicit save, so only the save on destroy can have stored
        // it.
        assertEquals(CacheStatus.READY, service.getStatus("http://host/a.mp3"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception
    {
        AudioCacheService service = start(ACTION + "START").get();
        File file = new File(app.getFilesDir(), "a.mp3");
        new FileOutputStream(file).close();
        service.setPath("http://host/a.mp3", file.getPath());
        service.setDownloaded("http://host/a.mp3", true);
        Intent delete = new Intent(ACTION + "DELETE").putExtra("com.talnolia.music2018.extra.FROM_URI", "http://host/a.mp3");
        send(service, delete);
        // The file exists, so the delete runs in the background and is awaited by its broadcast.
        waitFor(() -> broadcasts(BROADCAST + "DELETED").size() == 1);
        Intent deleted = broadcasts(BROADCAST + "DELETED").get(0);
        assertEquals("http://host/a.mp3", deleted.getStringExtra("com.talnolia.music2018.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.talnolia.music2018.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded("http://host/a.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://host/a.mp3"));

        // a file already gone from disk: the cache is updated at once, and nothing is deleted
        service.setDownloaded("http://host/a.mp3", true);
        service.setStatus("http://host/a.mp3", CacheStatus.DOWNLOADED);
        send(service, delete);
        assertFalse(service.isDownloaded("http://host/a.mp3"));
        assertEquals(CacheStatus.READY, service.getStatus("http://host/a.mp3"));
        waitFor(() -> true);
        // Still one DELETED: no broadcast goes out for the file that was already gone.
        assertEquals(1, broadcasts(BROADCAST + "DELETED").size());
    }
}
