/*
 * Plays looping MIDI tracks loaded from resources named "/s" plus the track number plus ".mid",
 * all through one shared static Player. A caller sets requestedTrack and calls play(), which loads
 * the track with loadTrack, starts it and polls briefly for STARTED. stop() saves the playing
 * track in resumeTrack and frees the player, and resume() requests that track again so the next
 * play() restarts it. A value of -1 in any track field means no track.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   public byte volume = 40;
   public boolean enabled = true;
   public byte requestedTrack = -1;
   private byte loadedTrack = -1;
   public byte resumeTrack = -1;
   private static Player player;
   private boolean trackReady;
   private boolean paused;

   MusicPlayer(GameScreen game) {
   }

   public final void play() {
      // Nothing happens unless a track is requested and it differs from the loaded one, there is
      // no player, or the player is not STARTED, so repeated calls while playing do nothing.
      if (this.requestedTrack != -1 && (this.requestedTrack != this.loadedTrack || player == null || player.getState() != Player.STARTED)) {
         byte track = this.requestedTrack;
         this.loadTrack(track);
         // Set again only when the start is not confirmed, so a retry of the same unpaused track
         // keeps the realized player in loadTrack.
         this.trackReady = false;
         this.loadedTrack = track;

         try {
            player.setLoopCount(99);
            player.start();

            for(int attempt = 0; attempt < 3; ++attempt) {
               if (player.getState() == Player.STARTED) {
                  break;
               }

               Thread.sleep(1L);
            }

            if (player.getState() != Player.STARTED) {
               // not started yet: keep the track requested so the next call retries
               this.trackReady = true;
               this.requestedTrack = this.loadedTrack;
            } else {
               this.requestedTrack = -1;
            }

         } catch (Exception e) {
         } finally {
            // This runs on success, on an unconfirmed start and on an exception, so resume() does
            // nothing until stop() saves a track again.
            this.resumeTrack = -1;
         }
      }
   }

   public final void stop() {
      if (player != null && player.getState() == Player.STARTED) {
         this.resumeTrack = this.loadedTrack;
         // paused makes loadTrack build a new player, since deallocate releases the current one's
         // resources.
         this.paused = true;
         stopPlayer();
         player.deallocate();
      }

      this.requestedTrack = -1;
   }

   public final void resume() {
      if (player != null && this.resumeTrack != -1) {
         this.requestedTrack = this.resumeTrack;
      }
   }

   public static void stopPlayer() {
      try {
         if (player != null && player.getState() == Player.STARTED) {
            player.stop();

            for(int attempt = 0; attempt < 10 && player.getState() == Player.STARTED; ++attempt) {
               Thread.sleep(1L);
            }
         }

      } catch (Exception e) {
      }
   }

   private boolean loadTrack(byte track) {
      try {
         stopPlayer();
         Thread.sleep(1L);
         // For example, if track 3 is loaded and ready, not paused, and track 3 is requested
         // again, the player is kept and only the volume is applied again.
         if (this.paused || track != this.loadedTrack || !this.trackReady) {
            this.paused = false;
            if (player != null) {
               player.close();
               player = null;
            }

            player = Manager.createPlayer(this.getClass().getResourceAsStream("/s" + track + ".mid"), "audio/midi");
            player.realize();

            for(int attempt = 0; attempt < 10 || player.getState() != Player.REALIZED; ++attempt) {
               Thread.sleep(1L);
            }
         }

         // VolumeControl levels run from 0 to 100, and the volume (default 40) is applied on every
         // load, whether the player is new or kept.
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         control.setLevel(this.volume);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
