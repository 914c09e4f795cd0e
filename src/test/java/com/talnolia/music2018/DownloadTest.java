/*
 * Runs real HTTP transfers against a local HttpServer with three paths: a short audio/mpeg body, a
 * text/html page, and a slow body that can be cancelled mid-transfer. Each test sends DOWNLOAD for
 * one URI, waits on the service's status for that URI, then checks the AudioCache broadcasts and
 * the file on disk.
 */
package com.talnolia.music2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Downloads through AudioCacheService from a server on 127.0.0.1.
 */
public class DownloadTest extends ServiceTestBase
{
    static final String BROADCAST = "com.talnolia.music2018.AudioCache.broadcast.";
    static final byte[] SONG = "ID3 not really a song".getBytes();

    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so the slow handler does not hold up
        // the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        // Answers 200 with a full body, so the error this path is expected to give comes from its
        // content type.
        server.createContext("/page.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        // sends a little every 50 ms for 10 s at most, until the client goes away
        server.createContext("/slow.mp3", exchange ->
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length, 20000 bytes, matches what the loop writes, so an uncancelled
            // run would end normally after about 10 s.
            exchange.sendResponseHeaders(200, 200 * 100);
            try (OutputStream body = exchange.getResponseBody())
            {
                for(int i = 0; i < 200; i++)
                {
                    body.write(new byte[100]);
                    body.flush();
                    Thread.sleep(50);
                }
            }
            catch (IOException | InterruptedException e)
            {
                // the client went away
            }
        });
        server.start();
        service = start("com.talnolia.music2018.AudioCache.action.START").get();
    }

    @After
    public void tearDown()
    {
        // stop(0) closes at once without waiting for open exchanges such as a slow body.
        server.stop(0);
    }

    private String uri(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String fromUri)
    {
        send(service, new Intent("com.talnolia.music2018.AudioCache.action.DOWNLOAD").putExtra("com.talnolia.music2018.extra.FROM_URI", fromUri));
    }

    @Test
    public void downloadWritesTheFileThenFindsItInCache() throws Exception
    {
        String song = uri("/song.mp3");
        download(song);
        // DOWNLOADED status is the end point; the broadcast counts and their order are checked
        // after it.
        waitFor(() -> service.getStatus(song) == CacheStatus.DOWNLOADED);
        assertEquals(1, broadcasts(BROADCAST + "DOWNLOADING").size());
        assertEquals(1, broadcasts(BROADCAST + "DOWNLOADED").size());
        // DOWNLOADING must sit earlier than DOWNLOADED in the list of all broadcasts sent.
        assertTrue(shadowOf(app).getBroadcastIntents().indexOf(broadcasts(BROADCAST + "DOWNLOADING").get(0))
                < shadowOf(app).getBroadcastIntents().indexOf(broadcasts(BROADCAST + "DOWNLOADED").get(0)));
        assertTrue(service.isDownloaded(song));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(song)).toPath()));

        // A second request for a finished URI answers ALREADY_IN_CACHE with the stored path.
        download(song);
        waitFor(() -> broadcasts(BROADCAST + "ALREADY_IN_CACHE").size() == 1);
        assertEquals(service.getPath(song), broadcasts(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra("com.talnolia.music2018.extra.TO_PATH"));
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception
    {
        String page = uri("/page.mp3");
        download(page);
        waitFor(() -> service.getStatus(page) == CacheStatus.ERROR);
        assertEquals(1, broadcasts(BROADCAST + "ERROR").size());
        assertFalse(service.isDownloaded(page));
        // The rejected body is not kept on disk.
        assertFalse(new File(service.getPath(page)).exists());

        String missing = uri("/missing.mp3");
        // No context matches /missing.mp3, so the server answers 404, which gives a second ERROR.
        download(missing);
        waitFor(() -> service.getStatus(missing) == CacheStatus.ERROR);
        assertEquals(2, broadcasts(BROADCAST + "ERROR").size());
    }

    @Test
    public void fileAlreadyOnDiskIsKeptWithoutFetching() throws Exception
    {
        // nothing is served here, so only the file on disk can make this a download
        String kept = uri("/kept.mp3");
        File file = new File(service.getTempPath(kept));
        // The public music directory may not exist yet, so it is created before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        download(kept);
        waitFor(() -> service.getStatus(kept) == CacheStatus.DOWNLOADED);
        // The bytes are unchanged, so no request replaced the file.
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheTransferAndRemovesThePartialFile() throws Exception
    {
        String slow = uri("/slow.mp3");
        download(slow);
        // Waiting for DOWNLOADING puts the cancel in the middle of the slow body.
        waitFor(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);
        service.cancelDownload(slow);
        waitFor(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
        // The partial file is removed and no DOWNLOADED has gone out.
        assertFalse(new File(service.getPath(slow)).exists());
        assertEquals(0, broadcasts(BROADCAST + "DOWNLOADED").size());
    }

    @Test
    public void noNetworkStartsNothing()
    {
        // With no active network NetworkUtils.isAvailable is false, so downloadFile returns false
        // and starts no service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(uri("/song.mp3"), false, false));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
