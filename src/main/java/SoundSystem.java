/**
 * Drives background music and sound effects through one static Phrase, created in the constructor
 * and reached through the lazily built singleton. playSound records the first track, the follow-up
 * track and their loop values on that phrase, and plays only when options[2] is set. replaySound
 * and checkPlayer later read those stored fields, so playSound must set them first.
 */
public final class SoundSystem {
  protected static SoundSystem soundSystem = null;

  protected Phrase[] bgmCurrentPhrases = new Phrase[2];
  protected Phrase[] bgmNextPhrases = new Phrase[2];
  protected int bgmMode;
  protected boolean[] bgmLoops = new boolean[3];
  protected Phrase[] sePhrases = new Phrase[2];
  protected Phrase[] phraseTracks;
  protected int[] phraseTrackVolumes;

  protected boolean isMute;

  protected static Phrase phrase;

  protected SoundSystem() {
    phraseTracks = new Phrase[4];
    phraseTrackVolumes = new int[4];
    for (int i = 0; i < 4; i++) {
      phraseTracks[i] = new Phrase();
      phraseTrackVolumes[i] = 100;
    }
    phrase = new Phrase();
    isMute = false;
  }

  public void createSound(int trackNo) {
    phrase.create(trackNo);
  }

  public synchronized void playSound(int bgmIndex, int bgmIndex2, int bgmIndex_loop) {
    // Asking for the track already recorded does nothing, so repeated calls don't restart the
    // music.
    if (phrase.bgmIndex != bgmIndex) {
      phrase.stop();
      phrase.bgmIndex = bgmIndex;
      phrase.bgmIndex_loop = bgmIndex_loop;
      phrase.bgmIndex2 = bgmIndex2;
      // 0x1b marks "no follow-up track"; otherwise the first track plays once
      if (bgmIndex2 != 0x1b) {
        // With a follow-up queued, the caller's loop value moves to the follow-up and the first
        // track gets 1; e.g. playSound(3, 4, 0) plays 3 with 1 and stores 0 for 4.
        phrase.bgmIndex2_loop = bgmIndex_loop;
        bgmIndex_loop = 1;
      }
      // Settings are stored even when options[2] is off, so replaySound can still start them
      // later.
      if (WonderBoy.options[2]) {
        phrase.play(bgmIndex, bgmIndex_loop);
      }
    }
  }

  public synchronized void playSe(int trackNo) {
    if (WonderBoy.options[2]) {
      phrase.playSe(trackNo, 1);
    }
  }

  public void checkPlayer() {
    // The phrase is checked only when a follow-up track is recorded.
    if (phrase.bgmIndex2 != 0x1b) {
      phrase.checkPlayer();
    }
  }

  public synchronized void replaySound(boolean firstTrack) {
    phrase.stop();
    // firstTrack restarts from the first track even when a follow-up is queued.
    if (phrase.bgmIndex2 == 0x1b || firstTrack) {
      phrase.play(phrase.bgmIndex, phrase.bgmIndex_loop);
    } else {
      phrase.play(phrase.bgmIndex2, phrase.bgmIndex2_loop);
    }
  }

  public void stopSound() {
    phrase.stop();
  }

  public synchronized void setMute(boolean mute) {
  }

  public void setVolume(int trackNo, int volume) {
  }

  public int getVolume(int trackNo) {
    return 0;
  }

  /**
   * Synchronized so concurrent first calls build only one instance.
   */
  public static synchronized SoundSystem getInstance() {
    if (soundSystem == null) {
      soundSystem = new SoundSystem();
    }
    return soundSystem;
  }
}
