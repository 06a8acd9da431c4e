/*
 * Plays MIDI resources "/<id>.mid" through one lazily created Player per id, in 27 slots. play
 * starts a track and records it in bgmIndex, and playSe restarts a player from the beginning.
 * checkPlayer is polled: when bgmIndex2 is below 13 and the current track has stopped, it starts
 * that queued track and sets bgmIndex2 to 27 so the queue fires once. Load and playback errors are
 * swallowed, and check returns -1 when no player exists.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Phrase{
	int id;
	Player[] player = new Player[27];
	Player[] player2 = new Player[27];
	int playsound_id = 0;
	public static int bgmIndex = 0;
	public static int bgmIndex_loop = 0;
	public static int bgmIndex2 = 0;
	public static int bgmIndex2_loop = 0;

	Phrase(){
	}

	public int check(int idxNo){
		if(idxNo == -1){
			return -1;
		}
		if(player[idxNo] == null){
			// The player is created on first use; a failed load leaves the slot null, so the load
			// is retried on every later call.
			create(idxNo);
			if(player[idxNo] == null){
				return -1;
			}
		}
		return 0;
	}

	public void checkPlayer(){
		if(bgmIndex2 < 13){
			if(player[bgmIndex] != null){
				if (player[bgmIndex].getState() != Player.STARTED) {
					play(bgmIndex2, bgmIndex2_loop);
					// 27 is outside the queue range below 13, so the queued track is not started
					// again.
					bgmIndex2 = 27;
				}
			}
		}
	}

	public void create(int id){
		String filepath = "/" + id + ".mid";
		InputStream inStream = getClass().getResourceAsStream(filepath);
		try {
		// An IOException or MediaException leaves player[id] null, which check then reports as -1.
		player[id] = Manager.createPlayer(inStream, "audio/midi");
		} catch (IOException e) {
		} catch (MediaException e) {
		}

	}

	public void play(int id, int loopcount){
		this.id = id;
		if(check(this.id) == -1){
			return;
		}
		player[this.id].setLoopCount(loopcount);
		try {
			if (player[this.id] != null) {
				player[this.id].start();
				bgmIndex = this.id;
				bgmIndex_loop = loopcount;
			}
		} catch(MediaException e){
		}
	}

	public void playSe(int id, int loopcount){
		if(check(id) == -1){
			return;
		}

		if (player[id].getState() == Player.STARTED) {
			try {
				player[id].stop();
			} catch(MediaException e){
			}
		}

		player[id].setLoopCount(loopcount);
		try {
			if (player[id] != null) {
				player[id].start();
			}
		} catch(MediaException e){
		}
	}

	public void stop() {
		if (player[bgmIndex] != null) {
			try {
				player[bgmIndex].stop();
				} catch(MediaException e){
				}
			}

	}

	public void removePhrase() {
	}
}
