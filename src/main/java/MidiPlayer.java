/*
 * Plays looping MIDI tracks from resources named /s<track>.mid through one static player shared by
 * all instances. Callers queue a track with queueTrack and start it later with playPendingTrack,
 * and play loads it through loadTrack, which first closes any earlier player. stop remembers a
 * playing track in resumeTrack and resume queues it again, so stop, then resume, then
 * playPendingTrack restarts the same track.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
	public byte volume=  100;
	public boolean enabled = (true );
	private byte pendingTrack = -1;
	private byte currentTrack = -1;
	public byte resumeTrack = -1;
	private static javax.microedition.media.Player player;
	private GameScreen canvas;
	boolean isChanging;

	MidiPlayer(GameScreen canvas) {
		this.canvas=canvas;
	}

	public void queueTrack(byte track) {
		pendingTrack = track;
	}

	public void playPendingTrack() {
		if (pendingTrack == -1)
			return;
		play(pendingTrack);
		pendingTrack = -1;
	}

	public void play(byte track) {
		if (!enabled)
			return;
		// The reload is skipped only when this same track is already in the STARTED state.
		if (track == currentTrack && player != null
				&& player.getState() == javax.microedition.media.Player.STARTED)
			return;
		loadTrack(track);

		try {
			player.setLoopCount(99);
			player.start();
		} catch (Exception e) {
			// If the start fails, including when loadTrack left no player, the canvas is made to
			// run its hide and show notifications again.
			refreshCanvas();
			return;
		} finally {
			// This runs whether or not the start worked, so a remembered track is forgotten once
			// play gets past the enabled and same-track checks.
			resumeTrack = -1;
		}
	}

	public void release() {

		if(player!=null)
		{
		// The break makes this loop run at most once.
		while (player != null && player.getState() == javax.microedition.media.Player.STARTED) {
			stopPlayback();
			player.deallocate();
			break;
		}
		}

		pendingTrack = -1;
	}

	// Stops and deallocates the playing track and keeps it, so that resume() queues it again.
	public void stop() {
		if (player != null && player.getState() == javax.microedition.media.Player.STARTED)
			resumeTrack = currentTrack;
		release();
	}

	// Makes a changed enabled or volume take effect: off stops the track, a volume goes to the player.
	public void applySettings() {
		if (!enabled)
			stopPlayback();
		else if (player != null)
			try {
				((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
			} catch (Exception e) {
			}
	}

	public void resume() {

		if (player == null)
			return;

		if (resumeTrack != -1) {
	queueTrack(resumeTrack);	
		}
	}

	public void stopPlayback() {
		
		try{
			if (player != null && player.getState() == javax.microedition.media.Player.STARTED)
				{
				player.stop();
				int i=0;
				// Polls the state for up to ten 1 ms sleeps, waiting for the stop to take effect.
				while (i<10) {
					if(player.getState() != javax.microedition.media.Player.STARTED) break;
					Thread.sleep(1);
					i++;
				}
			}
		}catch(Exception e){
		}
	}

	public boolean loadTrack(byte track) {
		try {
			stopPlayback();
			Thread.sleep(1);
			
			isChanging = false;

			if (player != null) {
				player.close();
				player = null;
			}

			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/s" + track + ".mid"), "audio/midi");
			player.realize();

			int i=0;
			
				// Sleeps at least ten times, then keeps sleeping until the player reports
				// REALIZED.
				while (i<10 || player.getState() != javax.microedition.media.Player.REALIZED)
					{
				Thread.sleep(1);
					i++;
				}
			
			((VolumeControl) player
					.getControl("VolumeControl")).setLevel(volume);

			currentTrack = track;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private void refreshCanvas()
	{
		canvas.hideNotify();
		canvas.showNotify();
	}
}
