import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The full-screen canvas under the game, with the phone's services: keys, sound, vibration, the
 * browser and the title.
 */
public abstract class BaseCanvas extends Canvas {

  /**
   * Set once by the constructor and read by the rest of the game, so the canvas must exist before
   * anything lays out.
   */
  public static int screenWidth;
  public static int screenHeight;
  // No bitmap fonts ship, so the lcdui fonts of TextDrawer are used.
  public static boolean extraFonts = false;
  public static int fontFlags[];
  // Sound ids are the names of /<id>.mid.
  private static Player players[] = new Player[8];
  private static Player playing;

  public BaseCanvas() {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  /** 1 up, 2 down, 4 left, 8 right, 16 fire, 64 left soft, 128 right soft, else 0. */
  public int keyBit(int keyCode) {
    // The soft keys are matched by raw code before getGameAction. Each result is its own bit, so
    // callers can test a mask such as 16 | 64.
    if (keyCode == -6) return 64;
    if (keyCode == -7) return 128;
    switch (getGameAction(keyCode)) {
    case UP:
      return 1;
    case DOWN:
      return 2;
    case LEFT:
      return 4;
    case RIGHT:
      return 8;
    case FIRE:
      return 16;
    }
    return 0;
  }

  /** 0 loads the sounds, 1 stops the sound, 2 answers 0 while a sound plays, else 1. */
  public static int control(int op) {
    if (op == 0) {
      for (int id = 0; id < players.length; id++) {
        InputStream sound = BaseCanvas.class.getResourceAsStream("/" + id + ".mid");
        // A missing file leaves its slot null, and control(op, id) then skips that id.
        if (sound == null) continue;
        try {
          players[id] = Manager.createPlayer(sound, "audio/midi");
          players[id].realize();
        } catch (Exception ignore) {}
      }
    } else if (op == 1) {
      try {
        if (playing != null) playing.stop();
      } catch (Exception ignore) {}
    } else if (op == 2) {
      // Inverted: 0 means a sound is playing.
      return playing != null && playing.getState() == Player.STARTED ? 0 : 1;
    }
    return 0;
  }

  /** 3 records sound id as the one to restart after a pause and plays it when sound is on. */
  public static int control(int op, int id) {
    if (op != 3) return 0;
    // Recorded even when sound is off or the id has no player, so switching sound on later can
    // start it.
    CrossPixCanvas.queuedSoundId = id;
    if (!CrossPixCanvas.sfxEnabled || id >= players.length || players[id] == null) return 0;
    // Stops the current player first, so only one sounds at a time.
    control(1);
    try {
      playing = players[id];
      playing.setMediaTime(0);
      // Sound 7 is the sound-on chime; the others are music and loop.
      playing.setLoopCount(id == 7 ? 1 : -1);
      playing.start();
    } catch (Exception ignore) {}
    return 1;
  }

  /** 0 hands the URL to the phone's browser, 1 sets the screen's title. */
  public static int control(int op, String text) {
    try {
      // platformRequest answers true when the MIDlet must exit before the browser can open the
      // URL.
      if (op == 0) return CrossPixCanvas.midlet.platformRequest(text) ? 1 : 0;
      if (op == 1) CrossPixCanvas.instance.setTitle(text);
    } catch (Exception ignore) {}
    return 0;
  }

  public static void vibrate(int ms) {
    if (CrossPixCanvas.vibrationEnabled) CrossPixCanvas.display.vibrate(ms);
  }

  public void paint(Graphics g) {}
}
