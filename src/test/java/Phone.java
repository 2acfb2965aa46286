import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, in this JVM, and plays it by keys. Surefire gives
 * each test class a JVM of its own, so each class starts the game once. Record stores live in
 * files under a new home folder, so that a second start, in a class loader of its own, finds
 * what the first one saved.
 */
public abstract class Phone {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, BACK = -7;

  interface Condition {
    boolean holds() throws Exception;
  }

  static String[] arguments(String... properties) throws Exception {
    File jad = new File(System.getProperty("user.home"), "crosspix.jad");
    FileWriter out = new FileWriter(jad);
    for (String property : properties) out.write(property + "\n");
    out.close();
    return new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad.getPath(), "GameMidlet" };
  }

  /** Starts the game with these app properties ("name: value") and waits for its first menu. */
  static void start(String... properties) throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("crosspix").toString());
    final String args[] = arguments(properties);
    new Thread() {
      public void run() {
        Headless.main(args);
      }
    }.start();
    waitFor(() -> CrossPixCanvas.state == 10);
  }

  /** Starts the game a second time, as after closing it, in a class loader of its own. */
  static ClassLoader restart(String... properties) throws Exception {
    URL classes = GameMidlet.class.getProtectionDomain().getCodeSource().getLocation();
    URL emulator = Headless.class.getProtectionDomain().getCodeSource().getLocation();
    final ClassLoader loader = new URLClassLoader(new URL[] { classes, emulator }, ClassLoader.getSystemClassLoader().getParent());
    final String args[] = arguments(properties);
    new Thread() {
      public void run() {
        try {
          loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object)args);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }.start();
    poll(() -> (Integer)get(loader, "CrossPixCanvas", "state") == 10);
    return loader;
  }

  /** A static field of the game that runs in loader. */
  static Object get(ClassLoader loader, String className, String name) throws Exception {
    Field field = loader.loadClass(className).getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  static Object get(String className, String name) throws Exception {
    return get(Phone.class.getClassLoader(), className, name);
  }

  static void poll(Condition condition) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      Thread.sleep(10);
    }
  }

  /** Waits until condition holds and the game's frame that made it hold has ended. */
  static void waitFor(Condition condition) throws Exception {
    poll(condition);
    final int frame = CrossPixCanvas.frameCount;
    poll(() -> CrossPixCanvas.frameCount != frame);
  }

  /** Presses and releases each key, and waits until the game has acted on it. */
  static void press(int... keyCodes) throws Exception {
    for (final int keyCode : keyCodes) {
      final int bit = CrossPixCanvas.instance.keyBit(keyCode);
      CrossPixCanvas.instance.keyPressed(keyCode);
      CrossPixCanvas.instance.keyReleased(keyCode);
      waitFor(() -> (CrossPixCanvas.pressedKeys & bit) == 0);
    }
  }

  /** Chooses the item of the current menu that shows text. */
  static void choose(int text) throws Exception {
    final Menu menu = CrossPixCanvas.currentMenu;
    for (int i = 0; menu.items[menu.selected] != CrossPixCanvas.texts[text]; i++) {
      assertTrue("no item " + text, i < menu.count());
      press(DOWN);
    }
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu != menu || CrossPixCanvas.state != 10);
  }

  /** Answers the sound question (No), skips the splash and waits for the main menu. */
  static void startAtMainMenu(String... properties) throws Exception {
    start(properties);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.state == 2);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  /** From the main menu: Play, the picture on row of the list, and a timed or untimed game. */
  static void openPuzzle(int row, boolean timed) throws Exception {
    choose(4);
    waitFor(() -> CrossPixCanvas.state == 15);
    press(SELECT);
    while (CrossPixCanvas.levelSelectMenu.selected != row) press(DOWN);
    press(SELECT);
    waitFor(() -> GameState.screen == 12 || GameState.screen == 14);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.modeMenu);
    choose(timed ? 59 : 60);
    waitFor(() -> GameState.screen == (timed ? 7 : 2));
  }

  /** From the hub: back, then Main menu in the hub's menu. */
  static void toMainMenuFromHub() throws Exception {
    press(BACK);
    choose(2);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  /** Moves the board's cursor by the arrow keys. */
  static void moveTo(int column, int row) throws Exception {
    while ((Integer)get("GameState", "cursorX") < column) press(RIGHT);
    while ((Integer)get("GameState", "cursorX") > column) press(LEFT);
    while ((Integer)get("GameState", "cursorY") < row) press(DOWN);
    while ((Integer)get("GameState", "cursorY") > row) press(UP);
  }

  /** Fills every cell of the picture by keys. */
  static void solve() throws Exception {
    for (int r = 0; r < GameState.clues.length; r++)
      for (int c = 0; c < GameState.clues.length; c++)
        if ((GameState.clues[r] >> c & 1) != 0) {
          moveTo(c, r);
          press(SELECT);
        }
  }

  /** Types the number keys of code as a player would. */
  static void type(String code) throws Exception {
    for (int i = 0; i < code.length(); i++) press(code.charAt(i));
  }

  /** The colour that the left soft-key icon leaves at x near the screen's bottom. */
  static int softKeyPixel(int x) {
    Image screen = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    CrossPixCanvas.drawSoftKeys(screen.getGraphics(), 1);
    int pixel[] = new int[1];
    screen.getRGB(pixel, 0, 1, x, BaseCanvas.screenHeight - 3, 1, 1);
    return pixel[0] & 0xffffff;
  }

  static void pause() throws Exception {
    MIDletBridge.getMIDletAccess(CrossPixCanvas.midlet).pauseApp();
  }
}
