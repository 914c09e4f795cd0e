/*
 * Mirrors download progress reported by the downloader service into the owning AudioCacheService's
 * cache and re-broadcasts it to the rest of the app. Each branch acts only when FROM_URI is
 * non-empty and already has an entry in the cache, so reports for unknown items change nothing.
 * Started and finished downloads are forwarded with their target path, a cancellation only updates
 * the status, and an error picks between a message-carrying and a plain error broadcast.
 */
package com.talnolia.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fromUri;
      String detail;
      if("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
         fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
         // service.cache is read directly without a null check; this is only reachable while
         // registered, and onDestroy unregisters this receiver before it sets cache to null.
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
            detail = intent.getStringExtra("com.talnolia.music2018.extra.TO_PATH");
            this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
            this.service.broadcastDownloading(fromUri, detail);
         }
      }

      boolean autoPlay;
      if("com.talnolia.music2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
         fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
            detail = intent.getStringExtra("com.talnolia.music2018.extra.TO_PATH");
            // Both the flag and the status are set: downloadFile and deleteFile test isDownloaded
            // rather than the status, so setting only the status would make the file look absent
            // to them.
            this.service.cache.setDownloaded(fromUri, true);
            this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
            // Defaults to false when the broadcast carries no AUTOPLAY extra.
            autoPlay = intent.getBooleanExtra("com.talnolia.music2018.extra.AUTOPLAY", false);
            this.service.broadcastDownloaded(fromUri, detail, autoPlay);
         }
      } else if("com.talnolia.music2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
         fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
            // A cancellation sends no broadcast to the app; only the item's status records it.
            this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            return;
         }
      } else if("com.talnolia.music2018.FileDownloader.broadcast.ERROR".equals(action)) {
         fromUri = intent.getStringExtra("com.talnolia.music2018.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
            this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
            detail = intent.getStringExtra("com.talnolia.music2018.extra.ERROR_MESSAGE");
            // A non-empty ERROR_MESSAGE is passed on as the FILE extra of the service's error
            // broadcast; otherwise that extra is sent empty.
            if(detail != null && detail.length() > 0) {
               this.service.broadcastErrorFile(detail);
            } else {
               this.service.broadcastError();
            }
         }
      }

   }
}
