/*
 * Applies the results of an asynchronous cache load to the owning AudioCacheService. Each of the
 * three loader outcomes is acted on only when its filename matches the service's loadingFile, so a
 * result for a file the service is no longer loading is dropped. On success the parcelled map
 * becomes the service's cache, and every matched outcome is re-broadcast to the app before the
 * loading state is cleared.
 */
package com.talnolia.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename;
      if("com.talnolia.music2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
         if(filename != null && filename.equals(this.service.loadingFile)) {
            this.service.loadedFile = filename;
            // The cast assumes the extra holds an AudioCacheMap; the previous map, which carried
            // the listener attached in onCreate, is discarded here, so the new map is given its
            // own listener below.
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.talnolia.music2018.extra.AUDIO_CACHE");
            // If this file was also queued by requestLoad, the queue entry is dropped so the saver
            // receiver does not start the same load again after a later save.
            if(filename.equals(this.service.pendingFile)) {
               this.service.pendingFile = "";
            }

            this.service.cache.setListener(new ReceiverCacheListener(this));
            this.service.broadcastLoaded(filename);
            this.service.loading = false;
            this.service.loadingFile = "";
         }

         return;
      }

      if("com.talnolia.music2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
         if(filename != null && filename.equals(this.service.loadingFile)) {
            // A cancelled load leaves the current cache and loadedFile untouched; only the
            // in-flight state is reset.
            this.service.broadcastCancelled(filename);
            this.service.loading = false;
            this.service.loadingFile = "";
            return;
         }

         return;
      }

      if("com.talnolia.music2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
         if(filename != null && filename.equals(this.service.loadingFile)) {
            this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFile = "";
         }
      }

   }
}
