/*
 * Finishes the save half of a save-then-load switch started by AudioCacheService.requestLoad. Any
 * save outcome (saved, cancelled or error) whose filename matches the service's savingFile is
 * re-broadcast, the saving state is cleared, and then any pendingFile is loaded, so a failed or
 * cancelled save still lets the requested file load. Results for other filenames are ignored.
 */
package com.talnolia.music2018;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;

   public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename;
      if("com.talnolia.music2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
         // Example: with a.dat loaded, requestLoad("b.dat") sets pendingFile to b.dat and saves
         // a.dat; the SAVED broadcast for a.dat lands here and calls loadCache("b.dat").
         if(filename != null && filename.equals(this.service.savingFile)) {
            this.service.broadcastSaved(filename);
            this.service.saving = false;
            // Clearing savingFile before loading lets a later saveCache for the same filename
            // start again, since saveCache skips a name equal to savingFile.
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
               this.service.loadCache(this.service.pendingFile);
               this.service.pendingFile = "";
            }
         }

         return;
      }

      if("com.talnolia.music2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
         filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
         if(filename != null && filename.equals(this.service.savingFile)) {
            this.service.broadcastCancelled(filename);
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
               this.service.loadCache(this.service.pendingFile);
               this.service.pendingFile = "";
            }
         }

         return;
      }

      if("com.talnolia.music2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
         filename = intent.getStringExtra("com.talnolia.music2018.extra.FILENAME");
         if(filename != null && filename.equals(this.service.savingFile)) {
            // The error broadcast carries an empty FILE extra, so listeners cannot tell which save
            // failed from it.
            this.service.broadcastError();
            this.service.saving = false;
            this.service.savingFile = "";
            if(this.service.pendingFile != null && this.service.pendingFile.length() > 0) {
               this.service.loadCache(this.service.pendingFile);
               this.service.pendingFile = "";
            }
         }
      }

   }
}
