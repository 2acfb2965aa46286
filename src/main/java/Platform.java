import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Resources, the hub screen (state 15) between the main menu and a puzzle, and the saved game's
 * key.
 */
public final class Platform {

  // Frame sizes of the art: grid w, h, ticket w, h, button w, h, toggle w, h.
  public static int layout[] = { 12, 12, 80, 8, 8, 16, 12, 12 };
  // The hub slides in from the left while this climbs to 0.
  public static int selectionOffset;
  /**
   * Lets initSession read slot 5 only once per run.
   */
  private static boolean sessionLoaded;
  private static int phase;
  private static Object slots[] = new Object[2];

  /** The bytes of the class-path file /name, or null when it is absent. */
  public static byte[] loadFile(String name) {
    InputStream in = null;
    try {
      in = Platform.class.getResourceAsStream("/" + name);
      if (in == null) return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte buffer[] = new byte[1024];
      int read;
      // read answers -1 at the end of the stream.
      while ((read = in.read(buffer)) > 0)
        out.write(buffer, 0, read);
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    } finally {
      try {
        // Also reached when the file is absent and in is null, and the catch takes that case too.
        in.close();
      } catch (Exception ignore) {}
    }
  }

  /** The low 16 bits of id name the image: 65599 is 63.png. */
  public static byte[] loadResource(int id) {
    return loadFile((id & 0xFFFF) + ".png");
  }

  public static boolean hasTouch() {
    return false;
  }

  /** Leaves the puzzle: screen 0, no win or loss, clock off. */
  public static void resetView() {
    GameState.screen = 0;
    GameState.hasWon = false;
    GameState.hasLost = false;
    GameState.timing = false;
  }

  /** Progress is read from save slot 5 the first time only. */
  public static void initSession() {
    if (sessionLoaded) return;
    CrossPixCanvas.loadSaveData(5);
    sessionLoaded = true;
  }

  public static void updateHub() {
    if (selectionOffset < 0) selectionOffset++;
    // Fire or left soft opens level select, and right soft opens the hub menu.
    if (CrossPixCanvas.consumeKey(16 | 64)) CrossPixCanvas.openMenu(CrossPixCanvas.levelSelectMenu);
    else if (CrossPixCanvas.consumeKey(128)) CrossPixCanvas.openMenu(CrossPixCanvas.hubMenu);
  }

  public static void drawScreen(Graphics g) {
    // Each step of selectionOffset moves the hub a fifth of the screen. At -5 the hub centres at
    // -screenWidth / 2, off screen.
    int centerX = (BaseCanvas.screenWidth >> 1) + selectionOffset * BaseCanvas.screenWidth / 5;
    CrossPixCanvas.drawBackground(g);
    Sprite logo = CrossPixCanvas.logoImage;
    logo.draw(g, centerX - (logo.width >> 1), 2);
    int y = logo.height + 12;
    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    TextDrawer.drawText(0, g, CrossPixCanvas.texts[40], centerX, y, 17);
    y += TextDrawer.heights[0] + 8;
    Sprite tile = GameState.cellSprite[0];
    tile.draw(g, centerX - (tile.width >> 1), y);
    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    int solved = 0;
    for (int level = 0; level < GameState.levelState.length; level++)
      if (GameState.isSolved(level)) solved++;
    String count = CrossPixCanvas.texts[121] + " " + solved + "/" + GameState.levelState.length;
    TextDrawer.drawText(1, g, count, centerX, y + tile.height + 4, 17);
    CrossPixCanvas.drawSoftKeys(g, 3);
  }

  /** Puts the menu music back. */
  public static void finishTurn() {
    BaseCanvas.control(3, 0);
  }

  /** Restarts the clock and the music of a continued game. */
  public static void resumeHud() {
    initSession();
    // The start times are set back by the saved play time, so the clock resumes where it was
    // saved. Both are set because either mode may read them.
    GameState.untimedStart = System.currentTimeMillis() - GameState.playTime;
    GameState.gameStart = GameState.untimedStart;
    BaseCanvas.control(3, GameState.levelCodes[GameState.currentLevel]);
  }

  /** The saved game's level, mode and play time in ms. */
  public static byte[] getKey() {
    int time = GameState.playTime;
    // The time goes high byte first: 65000 ms becomes 0, 0, 0xFD, 0xE8. Level and mode each fit a
    // byte.
    byte key[] = { (byte)GameState.currentLevel, (byte)GameState.mode, (byte)(time >> 24), (byte)(time >> 16), (byte)(time >> 8), (byte)time };
    return key;
  }

  public static void applyKey(byte key[]) {
    GameState.currentLevel = key[0];
    GameState.mode = key[1];
    // The masks stop bytes of 128 or more from sign-extending. key[0] and key[1] are taken as they
    // are.
    GameState.playTime = (key[2] & 0xff) << 24 | (key[3] & 0xff) << 16 | (key[4] & 0xff) << 8 | key[5] & 0xff;
  }

  // The members below serve the picture editor, touch devices and name entry, which this build
  // does not open.

  /** -1 when the picture slot already holds a picture, else the slot. */
  public static int checkSlot(int slot) {
    try {
      // Opened with create set, so a slot with no store yet reads as empty and the slot is
      // returned.
      RecordStore store = RecordStore.openRecordStore("CROSSPIX" + (6 + slot), true);
      int records = store.getNumRecords();
      store.closeRecordStore();
      return records > 0 ? -1 : slot;
    } catch (Exception e) {
      return slot;
    }
  }

  /** The name entered, or null while it is being entered. */
  public static String pollInput() {
    return CrossPixCanvas.texts[65];
  }

  public static void drawMessage(Graphics g, int font, int y) {
    TextDrawer.drawText(font, g, CrossPixCanvas.texts[65], BaseCanvas.screenWidth >> 1, y, 17);
  }

  public static void drawBottom(Graphics g) {
    CrossPixCanvas.drawSoftKeys(g, 3);
  }

  public static void cancelItem(int action) {
    slots[action] = null;
  }

  public static void selectItem(int action) {
    slots[action] = CrossPixCanvas.currentMenu;
  }

  public static Object getSlot(int slot) {
    return slots[slot];
  }

  public static void setSlot(int slot, Object value) {
    slots[slot] = value;
  }

  public static void setPhase(int newPhase) {
    phase = newPhase;
  }
}
