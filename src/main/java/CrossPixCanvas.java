/*
 * Runs the game's main MIDP canvas. A game thread calls updateState and then paints synchronously
 * about every 50 ms, driving a numbered state machine: loading, splash, pause, menus, the Platform
 * screen, text input and play. paint draws whatever the current state shows. Key events from the
 * system thread set bit flags that the loop tests, and a successful consumeKey clears every
 * pending press. Menus are Menu objects built from a loaded string table and linked through parent
 * and altMenu; handleMenuAction picks an action by comparing the chosen label by reference with
 * texts entries. Settings and progress live in RMS stores named CROSSPIX plus a slot number, which
 * saveData and loadSaveData write and read in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class CrossPixCanvas extends BaseCanvas implements Runnable, CommandListener {

  private boolean pendingCheck;
  public static boolean pauseRequested;
  public static boolean running;
  public static boolean paused;
  public static int queuedSoundId = -1;
  public static boolean vibrationEnabled = true;
  public static boolean sfxEnabled = true;
  private GameState gameView;
  public static Display display;
  public static GameMidlet midlet;
  public static CrossPixCanvas instance;
  public static Random random = new Random();
  public static int frameCount;
  private int splashStart;
  public static Sprite sprites[];
  /**
   * Current screen state; updateState and paint both switch on it. Values used here: 0 loading, 2
   * splash, 3 a one-off message paint, 4 wait for a key after a pause, 10 menus, 11, 15 the
   * Platform screen, 20 text input, 40 a one-frame step into 15, and 100 play.
   */
  public static int state = -1;
  /**
   * State that state 4 returns to once a key is pressed; pauseGame saves it before switching to 4.
   */
  public static int returnState;
  public long frameStart;
  public static int loaderPhase = 0;
  private static int itemPadding = 8;
  public static boolean resumeSound = true;
  public static boolean pendingSoundChange = false;
  private static Sprite splashImage;
  public static Sprite logoImage;
  private static Menu languageMenu;
  /**
   * File names in the same order as the language menu entries, so entry i loads langFiles[i].
   * Cleared once a language is chosen.
   */
  private String langFiles[];
  /**
   * Index of the saved language from store 1. It stays -1 until that store holds a record.
   */
  private static int savedLanguage = -1;
  public static String langCode;
  public static boolean mirrorLayout;
  private static String statusText = "";
  private static int menuItemHeight;
  public static Menu currentMenu;
  public static Menu mainMenu;
  public static Menu optionsMenu;
  public static Menu startMenu;
  public static Menu upsellMenu;
  public static Menu levelMenu;
  public static Menu hubMenu;
  public static Menu pauseMenu;
  public static Menu quitMenu;
  public static Menu resetMenu;
  public static Menu modeMenu;
  public static Menu extraMenu;
  public static Menu hintMenu;
  public static Menu infoMenu;
  public static Menu aboutMenu;
  public static Menu levelSelectMenu;
  public static Menu saveSlotMenu;
  public static Menu loadSlotMenu;
  public static Menu creditsMenu;
  public static Menu shopMenu;
  public static Menu buyMenu;
  public static Menu purchaseMenu;
  public static Menu restartMenu;
  public static Menu confirmExitMenu;
  private static int visibleCount;
  private static int menuHeight;
  /**
   * firstVisible is inclusive and lastVisible exclusive; together they bound the items drawMenu
   * shows. updateMenuWindow sets both.
   */
  private static int firstVisible;
  private static int lastVisible;
  private static boolean extendedOptions = true;
  private static boolean gameStarted = false;
  private static boolean pendingIntro = false;
  private static String lastCommand = "";
  public static boolean choiceOpen = false;
  private static int highScores[];
  private static String highScoreNames[];
  private static String playerName = "";
  private static int launchCount;
  private static boolean firstRead = true;
  public static String texts[];
  /**
   * Key bit sets built from keyBit. heldKeys holds keys that are down now. pressedKeys holds
   * presses not yet consumed. keysDown holds keys down this frame, including ones released during
   * it.
   */
  private static int heldKeys;
  public static int pressedKeys;
  public static int lastKey;
  private static int keysDown;
  /**
   * Releases recorded by keyReleased; updateState removes them from keysDown only at the start of
   * the next frame.
   */
  private static int keysUpPending;
  public static long repeatDeadline;
  private static int repeatDelay = 0;
  /**
   * The first auto-repeat fires 400 ms after a press and later ones every 100 ms; repeatDelay
   * holds whichever gap is current.
   */
  private static int initialRepeatDelay = 400;
  private static int repeatInterval = 100;
  
  public CrossPixCanvas(GameMidlet midlet) {
    // Keeps screenWidth as the shorter side: on a landscape canvas the two sizes are stored
    // swapped.
    if (getWidth() > getHeight()) {
      BaseCanvas.screenWidth = getHeight();
      BaseCanvas.screenHeight = getWidth();
    }  
    // Sets the static midlet field, which getAppProperty and the shutdown path read.
    this.midlet = midlet;
    instance = this;
    display = Display.getDisplay(midlet);
    display.setCurrent(this);
    // The game loop runs on its own thread so the constructor returns to the MIDlet at once.
    Thread gameThread = new Thread(this);
    gameThread.start();
  }

  public final void run() {
    running = true;
    state = 0;
    (new Thread() {
      public final void run() {
        // While loadResources runs in state 0 on the game thread, texts stays null. This helper
        // thread repaints every 80 ms so paint keeps stepping the loader animation, and it ends
        // once the string table is loaded.
        while (CrossPixCanvas.texts == null) {
          instance.repaint();
          try {
            Thread.sleep(80L);
          } catch (final Exception ioe) {
            ioe.printStackTrace();
          }
        }
      }
    }).start();
    while (running) {
      try {
        frameStart = System.currentTimeMillis();
        // pauseRequested is set from outside the loop and handled here at the start of a frame,
        // before any update.
        if (pauseRequested) pauseGame();
        // While paused, neither update nor paint runs, but the loop keeps sleeping.
        if (!paused) {
          updateState();
          repaintNow();
        }
        long frameTime;
        // A frame that took under 40 ms sleeps out the rest of 50 ms; for example 15 ms of work
        // sleeps 35. Slower frames sleep only 10 ms, so the loop always yields.
        if ((frameTime = System.currentTimeMillis() - frameStart) < 40L) Thread.sleep(50L - frameTime);
        else Thread.sleep(10L);
      } catch (Exception ignore) {}
    }
    // Reached once stopRunning clears running; the app is then torn down.
    BaseCanvas.control(1);
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  private void updateState() {
    // Releases are applied here, one frame late, so a key pressed and released within one frame is
    // still seen in keysDown for that frame.
    keysDown &= ~keysUpPending;
    keysUpPending = 0;
    try {
      if (pendingCheck) pendingCheck = BaseCanvas.control(2) == 0;
      switch (state) {
      case 0:
        loadResources();
        break;
      case 2:
        waitForSplash();
        break;
      case 4:
        // Any key leaves the pause screen. If a timed level was running, adjustTimers moves the
        // start times forward by the paused span before play resumes.
        if (consumeAnyKey()) {
          if (GameState.timing) {
            resumeSound = true;
            adjustTimers();
          }
          state = returnState;
          // When resumeSound is true and a sound id is queued, control(3, queuedSoundId) is called
          // again.
          if (resumeSound && queuedSoundId != -1) BaseCanvas.control(3, queuedSoundId);
          // Returning while the mode menu is current resets GameState.
          if (currentMenu == modeMenu) GameState.reset();
          clearAllKeys();
        }
        break;
      case 10:
        // The level choice overlay shown in paint is dismissed by any key before menu input is
        // read; that key is consumed, so it does not also act on the menu.
        if (choiceOpen && consumeAnyKey()) choiceOpen = false;
        handleMenuInput();
        break;
      case 15:
        Platform.initSession();
        Platform.updateHub();
        break;
      case 20:
        playerName = Platform.pollInput();
        if (playerName != null) state = 10;
        break;
      case 40:
        // State 40 lasts one frame: it switches to 15 and resets the Platform view.
        state = 15;
        Platform.resetView();
        break;
      case 100:
        // On screens 12 and 14, bit 64 is turned into bit 16 for the game view.
        if ((GameState.screen == 12 || GameState.screen == 14) && consumeKey(64)) pressedKeys |= 16;
        // Back opens an in-game menu unless the level is already won or lost. The clock stops and
        // pauseStart marks the pause.
        if (consumeKey(128) && !GameState.hasLost && !GameState.hasWon) {
          GameState.pauseStart = System.currentTimeMillis();
          GameState.timing = false;
          // On screens 12 and 14, back returns to the Platform screen and drops any pending
          // dialog, instead of opening a menu.
          if (GameState.screen == 12 || GameState.screen == 14) {
            state = 15;
            Platform.resetView();
            Platform.finishTurn();
            GameState.pendingDialog = null;
            break;
          }
          BaseCanvas.control(1);
          // In difficulty 2 the buy menu is rebuilt with five entries on each back press, so it
          // always starts fresh.
          if (difficulty == 2) {
            Vector tier1Items = new Vector();
            tier1Items.addElement(texts[33]);
            tier1Items.addElement(texts[101]);
            tier1Items.addElement(texts[6]);
            tier1Items.addElement(texts[7]);
            tier1Items.addElement(texts[40]);
            String tier1MenuItems[] = new String[tier1Items.size()];
            for (int i = 0; i < tier1MenuItems.length; i++) tier1MenuItems[i] = (String)tier1Items.elementAt(i);
            buyMenu = new Menu(texts[96], tier1MenuItems, '\001');
            openMenu(buyMenu);
            break;
          }
          // The pause menu is used while a GameState panel is open; otherwise the level menu
          // opens. Both clear resumeSound so leaving the menu does not replay the queued sound.
          if (GameState.panelOpen) {
            resumeSound = false;
            openMenu(pauseMenu);
            break;
          }
          resumeSound = false;
          openMenu(levelMenu);
          break;
        }
        // The game view ticks only on frames where back did not open a menu.
        gameView.tick();
        break;
      }
      // Particles keep animating over every state until all of them finish.
      if (particlesActive) updateParticles();
      frameCount++;

    } catch (Exception ignore) {
      // An exception drops the rest of the frame, including the frameCount increment.
      return;
    }
  }

  private static int blendColor(int fromColor, int toColor, int frame, int total) {
    if (frame == 0) return fromColor;
    if (frame == total) return toColor;
    int fromR = fromColor & 0xff0000;
    int fromG = fromColor & 0xff00;
    int fromB = fromColor & 0xff;
    int toR = toColor & 0xff0000;
    int toG = toColor & 0xff00;
    int toB = toColor & 0xff;
    // Each channel moves frame/total of the way from one color to the other. Red and green are
    // masked back to their byte position after scaling. For example, from 0x5E5D to 0xFFFF at
    // frame 2 of 5, green gives 0x5E00 + (0x14200/5 & 0xFF00) = 0x9E00 and blue gives 0x5D + 0x40
    // = 0x9D, so the result is 0x9E9D.
    int blendR = fromR + ((toR - fromR) * frame / total & 0xff0000);
    int blendG = fromG + ((toG - fromG) * frame / total & 0xff00);
    int blendB = fromB + (toB - fromB) * frame / total;
    return blendR | blendG | blendB;
  }

  private static void drawLoader(Graphics graphics) {
    // Five square cells are centered on screen. A 240-pixel width gives 15-pixel cells, 3-pixel
    // gaps and a 90-pixel block.
    int cellSize = BaseCanvas.screenWidth >> 4;
    int spacing = BaseCanvas.screenWidth >> 6;
    int blockWidth = 5 * (spacing + cellSize);

    int aColor = 0x5E5D;
    int bColor = 0xffff;

    for (int i = 0; i < 5; i++) {
      int j;
      // Cell i takes blend step (i - loaderPhase) mod 5. With phase 0, cell 0 gets the first color
      // and cell 4 is four fifths of the way to the second. Each call advances the phase, so the
      // gradient rotates across the cells.
      if ((j = i + (5 - loaderPhase)) >= 5) j -= 5;
      graphics.setColor(blendColor(aColor, bColor, j, 5));
      graphics.fillRect((BaseCanvas.screenWidth - blockWidth) / 2 + i * (spacing + cellSize), (BaseCanvas.screenHeight - cellSize) / 2, cellSize, cellSize);
    }
    loaderPhase = (loaderPhase + 1) % 5;

  }

  public final void paint(Graphics g) {
    try {
        // Before the string table exists, the loader is drawn whatever the state is.
        if(texts == null)
        {
          drawLoader(g);
        }
      switch (state) {
      case 2:
        drawSplash(g);
        break;
      case 3:
      case 40:
        fillScreen(g, 0);
        if (texts == null) {
          drawLoader(g);
          break;
        }
        // State 3, and the one-frame state 40, show the board image centered with statusText under
        // it; this is the screen that showMessage paints.
        loadCommonImages();
        int boardWidth = GameState.boardSprite.width;
        int boardHeight = GameState.boardSprite.height;
        int textHeight = TextDrawer.heights[1];
        int blockHeight = boardHeight + textHeight;
        GameState.drawTile(g, BaseCanvas.screenWidth - boardWidth >> 1, boardHeight + (BaseCanvas.screenHeight - blockHeight >> 1));
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        TextDrawer.drawText(1, g, statusText, BaseCanvas.screenWidth >> 1, (BaseCanvas.screenHeight - blockHeight >> 1) + boardHeight, 17);
        break;
      case 4:
        fillScreen(g, 0);
        TextDrawer.drawText(1, g, texts[82], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - TextDrawer.heights[1] >> 1, 17);
        break;
      case 10:
        drawMenu(g);
        break;
      case 11:
        fillScreen(g, 0);
        TextDrawer.drawText(0, g, texts[69], BaseCanvas.screenWidth >> 1, BaseCanvas.screenHeight - TextDrawer.heights[0] >> 1, 17);
        break;
      case 15:
        Platform.drawScreen(g);
        break;
      case 20:
        fillScreen(g, 0);
        Platform.drawMessage(g, 2, BaseCanvas.screenHeight - TextDrawer.heights[1] >> 1);
        break;
      case 100:
        GameState.draw(g);
        if (GameState.screen == 12 || GameState.screen == 14) drawSoftKeys(g, 3);
        else if (!GameState.hasLost && !GameState.hasWon && GameState.screen != 6) drawSoftKeys(g, 4);
        break;
      }
      // The choice overlay is a two-line strip across the middle of the screen, sized by the
      // current menu's font height.
      if (choiceOpen) {
        int listHeight = TextDrawer.heights[currentMenu.font];
        g.setColor(0x333333);
        g.fillRect(0, BaseCanvas.screenHeight >> 1, BaseCanvas.screenWidth, listHeight * 2);
        TextDrawer.drawText(currentMenu.font, g, texts[95], BaseCanvas.screenWidth >> 1, (BaseCanvas.screenHeight >> 1) + listHeight / 2, 17);
      }
      if (particlesActive) drawParticles(g);
    } catch (Exception ignore) {}
    // super.paint runs last, so BaseCanvas draws on top of every state and still runs when drawing
    // here failed.
    super.paint(g);
  }

  private void loadResources() {
    TextDrawer.init();
    showLoadingScreen();
    // The shared sprite sheet is cut into 10 frames; soft keys, menu arrows and the cursor use
    // frames 0 to 5.
    sprites = new Sprite(Platform.loadResource(65599)).split(10);
    BaseCanvas.control(0);
    String softKeyPosition;
    // The ms-skPos property set to 1 turns on mirrorLayout, which swaps the soft-key icon
    // positions in drawSoftKeys.
    if ((softKeyPosition = getAppProperty("ms-skPos")) != null) {
      mirrorLayout = softKeyPosition.equals("1");
    }
    Platform.setPhase(1);
    // Store 0 holds the launch count, vibration flag and player name; the count is raised here in
    // memory only, and saveData(0) writes it.
    loadSaveData(0);
    launchCount++;
    // Platform.layout holds width and height pairs, one pair for each of these four sprite sets.
    GameState.gridSprite = new Sprite(Platform.loadResource(65586)).resize(Platform.layout[0], Platform.layout[1]);
    GameState.ticketSprite = new Sprite(Platform.loadResource(65585)).resize(Platform.layout[2], Platform.layout[3]);
    GameState.buttonSprites = new Sprite(Platform.loadResource(65583)).resize(Platform.layout[4], Platform.layout[5]);
    GameState.toggleSprites = new Sprite(Platform.loadResource(65584)).resize(Platform.layout[6], Platform.layout[7]);
    // Menus are as wide as the screen minus two button widths. itemPadding, the ticket height, is
    // how far the menu panel reaches above the first line.
    menuWidth = BaseCanvas.screenWidth - GameState.buttonSprites[0].width * 2;
    itemPadding = GameState.ticketSprite[0].height;
    // createGameScreen sets state 100. loadLanguage then opens a menu or the splash, which sets
    // the state the player first sees.
    createGameScreen();
    loadLanguage();
    for (int i = 0; i < 150; i++) {
      particles[i] = new Particle();
    }
    loadCommonImages();
  }

  public static void loadCommonImages() {
    // Both images load once and are reused; the message screen in paint calls this on each paint.
    if (GameState.boardSprite == null) GameState.boardSprite = new Sprite(Platform.loadResource(65592));
    if (GameState.cellSprite == null) GameState.cellSprite = new Sprite(Platform.loadResource(65593)).resize(27, 23);
  }

  private void createGameScreen() {
    showLoadingScreen();
    BaseCanvas.control(1);
    gameView = new GameState(this);
    state = 100;
  }

  private static void fillScreen(Graphics graphics, int bgColor) {
    graphics.setColor(bgColor);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  }

  private static void openStartMenu() {
    openMenu(startMenu);
    // The start menu opens with its second entry, texts[60], selected.
    currentMenu.selected = 1;
  }

  private void showSplash() {
    splashImage = new Sprite(Platform.loadResource(65598));
    BaseCanvas.control(3, 0);
    // Pending presses are cleared so a key held during loading does not skip the splash at once.
    clearPressed();
    state = 2;
    splashStart = (int)System.currentTimeMillis();
  }

  private void waitForSplash() {
    // The splash ends after 2000 ms or on any key. Both times are cast to int, so the subtraction
    // is still right when the truncated values wrap, as long as the span fits in an int.
    if (consumeAnyKey() || (int)System.currentTimeMillis() - splashStart > 2000) {
      clearSplash();
      spawnParticles();
      openMenu(mainMenu);
      gameStarted = true;
    }
  }

  private static void drawSplash(Graphics graphics) {
    fillScreen(graphics, 0);
    if (splashImage != null) splashImage.draw(graphics, BaseCanvas.screenWidth - splashImage.width >> 1, BaseCanvas.screenHeight - splashImage.height >> 1);

    loadLogo();
    logoImage.draw(graphics, BaseCanvas.screenWidth - logoImage.width >> 1, 2);
    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    // Touch devices get an extra line of text below the logo.
    if (isTouchDevice()) TextDrawer.drawText(0, graphics, texts[85], BaseCanvas.screenWidth >> 1, 4 + logoImage.height, 17);

  }

  private static void clearSplash() {
    splashImage = null;
  }

  private static void loadLogo() {
    // The logo loads once. With a language code, it comes from that language's file, and a load
    // failure is ignored.
    if (logoImage == null) {
        if(langCode == null)
        	logoImage = new Sprite(Platform.loadFile("logo.png"));
        else{
        	try{
        		logoImage = new Sprite(Platform.loadFile("logo_"+langCode+".png"));
        	}
        	catch(Exception e){
        	}
        }
    }
  }

  private void loadLanguageMenu() {
    try {
      byte langData[] = Platform.loadFile("multi.dat");
      DataInputStream langStream = new DataInputStream(new ByteArrayInputStream(langData));
      // multi.dat holds a count n, then n display names, then n file names, all in modified UTF-8.
      String langNames[] = new String[langStream.readInt()];
      langFiles = new String[langNames.length];
      for (int i = 0; i < langNames.length; i++)
        langNames[i] = langStream.readUTF();

      for (int j = 0; j < langFiles.length; j++)
        langFiles[j] = langStream.readUTF();

      // Before the game has started, the language menu uses style 0, which openMenu never gives a
      // parent, so it has no back step.
      if (gameStarted) languageMenu = new Menu(" ", langNames, '\001');
      else languageMenu = new Menu(" ", langNames, '\0');
    } catch (Exception ignore) {}
    loadSaveData(1);
    // On a first start with a saved language, the menu is skipped: that language and the sound
    // setting load and the splash shows.
    if (savedLanguage >= 0 && !gameStarted) {
      loadLanguageFile(langFiles[savedLanguage]);
      loadSaveData(2);
      showSplash();
      return;
    } else {
      openMenu(languageMenu);
      return;
    }
  }

  private void loadLanguage() {
    String langMode;
    // The ms-multiLang property selects the mode: 1 offers the language menu, any other value
    // names a string file to load, and no property loads lang.dat.
    if ((langMode = getAppProperty("ms-multiLang")) != null) {
      if (langMode.equals("1")) {
        loadLanguageMenu();
        return;
      }
      loadLanguageFile(langMode);
      openStartMenu();
      return;
    } else {
      loadLanguageFile("lang.dat");
      openStartMenu();
      return;
    }
  }
  private void clearLangFiles() {
    langFiles = null;
  }

  private void loadLanguageFile(String fileName) {
    showLoadingScreen();
    loadStrings(new StringBuffer().append("/").append(fileName).toString());
    // For any file other than lang.dat, the language code is the first two characters of the file
    // name. It is used to find the matching logo.
    if (!fileName.equals("lang.dat")) langCode = fileName.substring(0, 2);
    else langCode = null;

    byte imageData[] = null;
    if (langCode != null)
      try {
        imageData = Platform.loadFile(new StringBuffer().append("logo_").append(langCode).append(".png").toString());
      } catch (Exception ignore) {}
    // The localized logo falls back to logo.png when it is missing or fails to load.
    if (imageData == null) imageData = Platform.loadFile("logo.png");
    logoImage = new Sprite(imageData);

    try {
      BaseCanvas.control(1, texts[0]);
    } catch (Exception ignore) {}
    if (BaseCanvas.extraFonts) {
      TextDrawer.loadFont(0);
      TextDrawer.loadFont(1);
      TextDrawer.loadFont(2);
      TextDrawer.loadFont(3);
      TextDrawer.loadFont(4);
      TextDrawer.loadFont(5);
    }
    
    // Scores and every menu are rebuilt from the new texts so all labels follow the chosen
    // language.
    initHighScores();
    buildMenus();
  }

  // Bits 1 and 4 choose the left soft-key icon, bits 2 and 8 the right one.
  public static void drawSoftKeys(Graphics graphics, int mask) {
    // centerX centers the icon horizontally and rightX puts it at the right edge. mirrorLayout
    // swaps which icon goes where. Bit 1 wins over 4 and bit 2 over 8; for example mask 3 without
    // mirroring draws frame 1 at the right and frame 0 in the center.
    int centerX = BaseCanvas.screenWidth - sprites[0].width >> 1;
    int rightX = BaseCanvas.screenWidth - sprites[0].width - 1;
    int keyY = BaseCanvas.screenHeight - sprites[0].height;
    if ((mask & 1) != 0) sprites[1].draw(graphics, mirrorLayout ? centerX : rightX, keyY);
    else if ((mask & 4) != 0) sprites[2].draw(graphics, mirrorLayout ? centerX : rightX, keyY);
    if ((mask & 2) != 0) {
      sprites[0].draw(graphics, mirrorLayout ? rightX : centerX, keyY);
      return;
    }
    if ((mask & 8) != 0) sprites[5].draw(graphics, mirrorLayout ? rightX : centerX, keyY);
  }

  public static void showLoadingScreen() {
    // Before the strings load, the message screen shows with empty text.
    if (texts == null) {
      showMessage("", false);
      return;
    }
    showMessage(texts[81], false);
  }

  private static void showMessage(String message, boolean pause) {
    // The state is switched to 3 only for one synchronous paint and then restored, so the state
    // machine never sees 3. With pause set, the calling thread then blocks for a second.
    int savedState = state;
    statusText = message;
    if (statusText == "" && texts != null) statusText = texts[81];
    state = 3;
    repaintNow();
    state = savedState;
    if (pause) try {
      Thread.sleep(1000L);
    } catch (Exception ignore) {}
  }

  private static void buildMenus() {
    String yesNo[] = { texts[59], texts[60] };
    String yesNoMore[] = { texts[59], texts[60], texts[61] };
    int upsellMode = 0;
    String modeValue;
    // ms-upSell picks the upsell mode. Mode 2 needs ms-upSellUrl or is turned off. Mode 1 builds a
    // text dialog, with the URL put into texts[89] or texts[90] when no URL is set. Mode 2 leaves
    // upsellMenu null, so the menu entry opens the URL directly.
    if ((modeValue = getAppProperty("ms-upSell")) != null) upsellMode = Integer.valueOf(modeValue).intValue();
    if (upsellMode != 0) {
      String upsellUrl = getAppProperty("ms-upSellUrl");
      if (upsellMode == 2 && upsellUrl == null) upsellMode = 0;
      else if (upsellMode == 1) {
        String upsellText;
        if (upsellUrl != null) upsellText = formatText(89, new String[] { upsellUrl });
        else
          upsellText = texts[90];
        upsellMenu = new Menu(texts[88], wrapText(upsellText, menuWidth, 1), '\002');
      }
    }
    Vector mainItems = new Vector();

    // The touch and keypad layouts order the entries differently, and the upsell entry is last on
    // touch but first on keypad. openMenu checks both index 0 and 1 for the continue entry for
    // this reason.
    if (isTouchDevice()) {
      mainItems.addElement(texts[302]);
      mainItems.addElement(texts[86]);
      mainItems.addElement(texts[12]);

      if (upsellMode != 0) mainItems.addElement(texts[88]);
    } else {
      if (upsellMode != 0) mainItems.addElement(texts[88]);
      mainItems.addElement(texts[4]);
      mainItems.addElement(texts[12]);
    }
    mainItems.addElement(texts[6]);
    mainItems.addElement(texts[7]);
    mainItems.addElement(texts[9]);
    String mainMenuItems[] = new String[mainItems.size()];
    for (int k = 0; k < mainMenuItems.length; k++)
      mainMenuItems[k] = (String)mainItems.elementAt(k);

    mainMenu = new Menu(isTouchDevice() ? texts[85] : texts[2], mainMenuItems, '\0');

    startMenu = new Menu(texts[58], yesNo, '\0');
    // The mode menu uses the three-choice yes, no and more list.
    modeMenu = new Menu(texts[119], yesNo, '\001');
    modeMenu.showLogo = false;
    modeMenu.descLines = wrapText(texts[120], menuWidth, 1);
    String hubItems[] = { texts[33], texts[6], texts[7], texts[2] };
    hubMenu = new Menu(texts[3], hubItems, '\001');
    String pauseItems[] = { texts[33], texts[34], texts[6], texts[7], texts[2] };
    pauseMenu = new Menu(texts[3], pauseItems, '\001');
    String levelMenuItems[];

    // The touch level menu lacks the texts[35] entry that the keypad version has.
    if (isTouchDevice()) {
      String touchLevelItems[] = { texts[33], texts[34], texts[6], texts[7], texts[40] };
      levelMenuItems = touchLevelItems;
    } else {
      String keypadLevelItems[] = { texts[33], texts[35], texts[34], texts[6], texts[7], texts[40] };
      levelMenuItems = keypadLevelItems;
    }
    levelMenu = new Menu(texts[3], levelMenuItems, '\001');
    String infoItems[] = { texts[40], texts[12] };
    infoMenu = new Menu(texts[4], infoItems, '\001');
    String aboutItems[] = { texts[41], texts[42] };
    aboutMenu = new Menu(texts[5], aboutItems, '\001');
    // Entry i of this menu maps to level GameState.levelIndex[i]; handleMenuAction and
    // markAvailableItems rely on that order.
    String levelSelectItems[] = { texts[15], texts[17], texts[16], texts[25], texts[26], texts[21], texts[19], texts[24], texts[18], texts[20], texts[22], texts[23], texts[28], texts[27], texts[30], texts[31], texts[29] };
    levelSelectMenu = new Menu(texts[40], levelSelectItems, '\001');
    String hintItems[] = { texts[104], texts[105], texts[106], texts[107], texts[96] };
    hintMenu = new Menu(texts[7], hintItems, '\001');
    String shopItems[] = { texts[98], texts[97], texts[100] };
    shopMenu = new Menu(texts[96], shopItems, '\001');
    // Each confirmation menu opens on entry 1 (texts[60]), so a stray confirm press does not pick
    // texts[59].
    purchaseMenu = new Menu("", yesNo, '\001');
    purchaseMenu.descLines = wrapText(texts[36], menuWidth, 1);
    purchaseMenu.selected = 1;
    restartMenu = new Menu(texts[100], yesNo, '\001');
    restartMenu.selected = 1;
    confirmExitMenu = new Menu(texts[102], yesNo, '\001');
    confirmExitMenu.selected = 1;
    confirmExitMenu.descLines = wrapText(texts[103], menuWidth, 1);
    resetMenu = new Menu(texts[52], yesNo, '\001');
    resetMenu.selected = 1;
    resetMenu.descLines = wrapText(texts[53], menuWidth, 1);
    quitMenu = new Menu("", yesNo, '\001');
    quitMenu.descLines = wrapText(texts[37], menuWidth, 1);
    quitMenu.selected = 1;

    buildOptionsMenu(true);
  }

  private static void buildOptionsMenu(boolean extended) {
    extendedOptions = extended;
    String optionsList[] = null;
    if (extendedOptions) {
      // Labels are chosen from the current flags. The extended list, used from the main menu, also
      // offers texts[54], which opens the language menu, and texts[52], which opens the reset
      // menu.
      String extendedItems[] = { sfxEnabled ? texts[48] : texts[49], vibrationEnabled ? texts[50] : texts[51], texts[54], texts[52] };
      optionsList = extendedItems;
    } else {
      String basicItems[] = { sfxEnabled ? texts[48] : texts[49], vibrationEnabled ? texts[50] : texts[51] };
      optionsList = basicItems;
    }
    optionsMenu = new Menu(texts[6], optionsList, '\001');
  }

  public static void openMenu(Menu menu) {
    if (menu == null) return;
    // The selection is reset unless the menu being left is the level list, so its position is
    // kept.
    if (currentMenu != levelSelectMenu) menu.selected = 0;
    if (menu == mainMenu) {
      loadSaveData(3);
      if (GameState.hasSavedGame) {
        // The continue label texts[14] replaces texts[4] or the touch label whenever a saved game
        // exists, and the swap is undone when none exists. Labels are compared by reference to the
        // texts entries.
        if (mainMenu.items[0] == texts[4]) mainMenu.items[0] = texts[14];
        if (mainMenu.items[1] == (Platform.hasTouch() ? texts[86] : texts[4])) mainMenu.items[1] = texts[14];
      } else {
        if (mainMenu.items[0] == texts[14]) mainMenu.items[0] = texts[4];
        if (mainMenu.items[1] == texts[14]) mainMenu.items[1] = Platform.hasTouch() ? texts[86] : texts[4];
      }
      // On touch, a pending intro hands off to Platform phase 4 instead of showing the main menu;
      // the menu state is left unchanged.
      if (isTouchDevice() && pendingIntro) {
        Platform.setPhase(4);
        pendingIntro = false;
        return;
      }
    }
    // Only non-zero styles get a parent, and only the first time, so later opens keep the original
    // back target.
    if (menu.style != 0 && menu.parent == null) menu.parent = currentMenu;
    currentMenu = menu;
    menuItemHeight = TextDrawer.heights[currentMenu.font];
    if (menu.style == 2) {
      int maxVisible = menu.compact ? 5 : 11;
      visibleCount = Math.min(currentMenu.count(), maxVisible);
      // Height is one line per visible item plus one, each line being font height minus 2. With
      // 14-pixel text and 6 items that is 7 * 12 + 2 = 86.
      menuHeight = (visibleCount + 1) * (menuItemHeight - 2) + 2;
    } else {
      visibleCount = Math.min(currentMenu.count(), 6);
      menuHeight = (visibleCount + 1) * (menuItemHeight - 2) + 2;
    }
    updateMenuWindow();
    markAvailableItems();
    // Compact menus keep the current state, so they show over the game rather than in state 10.
    if (currentMenu.compact)
      return;
    state = 10;
  }

  public static void drawBackground(Graphics graphics) {
    // The title background loads once and is drawn at the top-left corner.
    if (titleImage == null) titleImage = new Sprite(Platform.loadResource(65536));
    titleImage.draw(graphics, 0, 0);
  }

  public static void drawMenu(Graphics graphics) {

    loadLogo();
    int menuY = 0;
    // The menu block is centered vertically in the space left below the logo when one is loaded.
    int panelTop = logoImage != null
      ? (BaseCanvas.screenHeight - menuHeight + logoImage.height >> 1)
      : (BaseCanvas.screenHeight - menuHeight >> 1);
    boolean showArrows = false;
    // Scroll arrows show when the menu holds more items than its visible window.
    if (currentMenu.items.length > lastVisible - firstVisible) showArrows = true;
    int fontHeight = TextDrawer.heights[currentMenu.font];
    int descHeight = 0;
    // Menus with description lines need room for those lines plus the visible items and half a
    // line.
    if (currentMenu.descLines != null) descHeight = (menuItemHeight - 2) * (currentMenu.descLines.length + lastVisible - firstVisible) + (fontHeight >> 1);
    int pageTop = 0;
    // Boxed menus are centered on screen, and ones with a description are centered on that taller
    // block. Unboxed menus are centered inside the game's menu area, below the shared Menu.originY
    // set by createSpecialDialog.
    if (currentMenu.boxed) {
      pageTop = panelTop;
      if (currentMenu.descLines != null) {
        if (currentMenu != modeMenu && currentMenu != confirmExitMenu) pageTop = BaseCanvas.screenHeight - descHeight + logoImage.height >> 1;
        else pageTop = BaseCanvas.screenHeight - descHeight >> 1;
      }
    } else {
      pageTop = Menu.originY + (GameState.menuAreaHeight - (menuItemHeight - 2) * (lastVisible - firstVisible) >> 1);
    }
    if (currentMenu.boxed && currentMenu.showLogo) {
      drawBackground(graphics);
      logoImage.draw(graphics, BaseCanvas.screenWidth - logoImage.width >> 1, 2);
    }
    // On touch, a menu with an action gets a black screen with the game header instead of the
    // background.
    if (Platform.hasTouch() && currentMenu.action != -1 && gameHeader != null) {
      fillScreen(graphics, 0);
      gameHeader.draw(graphics, (BaseCanvas.screenWidth - gameHeader.width) / 2, 0);
    }
    int maxWidth = 0;
    // The widest label sets the left edge for left-aligned text and the cursor position.
    for (int i = 0; i < currentMenu.count(); i++) {
      int itemWidth;
      if ((itemWidth = TextDrawer.measure(currentMenu.font, currentMenu.items[i])) > maxWidth) maxWidth = itemWidth;
    }

    menuY = pageTop;
    int startOffset = 3;
    if (currentMenu.boxed) {
      int bgX = BaseCanvas.screenWidth - menuWidth >> 1;
      if (currentMenu.descLines != null) {
        // The panel starts itemPadding above the first line. Without a description, its height is
        // the visible lines plus three, or plus two for an untitled text dialog, which also moves
        // down half a line.
        GameState.drawPanel(graphics, bgX, menuY - itemPadding, menuWidth, descHeight + (fontHeight - 2) * 2, 0);
      } else {
        if (currentMenu.style == 2 && currentMenu.title == "") {
          startOffset = 2;
          menuY += menuItemHeight >> 1;
        }
        GameState.drawPanel(graphics, bgX, menuY - itemPadding, menuWidth, (fontHeight - 2) * (lastVisible - firstVisible + startOffset), 0);
      }
    }
    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    // A title is drawn one line above the block and then skips two lines, so items start one line
    // below where they would without it.
    if (currentMenu.title != "") {
      menuY -= menuItemHeight - 2;
      TextDrawer.drawText(currentMenu.font, graphics, currentMenu.title, BaseCanvas.screenWidth >> 1, menuY, 17);
      menuY += (menuItemHeight - 2) * 2;
    } else if (currentMenu.style == 2 && 0 < currentMenu.count() - 10 - 1) menuY -= 2;
    if (currentMenu.descLines != null) {
      for (int k = 0; k < currentMenu.descLines.length; k++) {
        TextDrawer.drawText(currentMenu.font, graphics, currentMenu.descLines[k], BaseCanvas.screenWidth >> 1, menuY, 17);
        menuY += menuItemHeight - 2;
      }
      
      // With a description, every item is drawn in white and the cursor marks the selected one.
      for (int j = firstVisible; j < lastVisible; j++) {
        graphics.setColor(0xffffff);
        if (currentMenu.centered) TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[j], BaseCanvas.screenWidth >> 1, menuY, 17);
        else TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[j], BaseCanvas.screenWidth - maxWidth >> 1, menuY, 20);
        if (j == currentMenu.selected) {
          short cursorWidth = sprites[4].width;
          int cursorX = (BaseCanvas.screenWidth - maxWidth >> 1) - cursorWidth;
          sprites[4].draw(graphics, cursorX, menuY - 4);
          graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
        menuY += menuItemHeight - 2;
      }
    } else {
      // Text dialogs (style 2) draw every line in grey with no cursor. Other menus draw the
      // selected entry in white with the cursor.
      for (int l = firstVisible; l < lastVisible; l++) {
        boolean shouldDraw = true;
        // The upsell entry blinks.
        if (texts != null && currentMenu.items[l].equals(texts[88]) && frameCount % 10 < 5) shouldDraw = false;
        if (shouldDraw) {
          if (currentMenu.style == 2 || l != currentMenu.selected) {
            graphics.setColor(0xa0a0a0);
            if (currentMenu.boxed){
            	if (currentMenu.centered) TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[l], BaseCanvas.screenWidth >> 1, menuY, 17);
                else TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[l], BaseCanvas.screenWidth - maxWidth >> 1, menuY, 20); 
            }
            else {
            	// Unboxed grey lines are left-aligned 5 pixels right of the shared Menu.originX.
            	TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[l], Menu.originX + 5, menuY, 20);
            } 
          } else {
            graphics.setColor(0xffffff);
            if (currentMenu.centered) TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[l], BaseCanvas.screenWidth >> 1, menuY, 17);
            else
              TextDrawer.drawText(currentMenu.font, graphics, currentMenu.items[l], BaseCanvas.screenWidth - maxWidth >> 1, menuY, 20);
            if (l == currentMenu.selected) {
              short cursorWidth = sprites[4].width;
              int cursorX = (BaseCanvas.screenWidth - maxWidth >> 1) - cursorWidth;
              sprites[4].draw(graphics, cursorX, menuY - 4);
              graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
          }
        }
        menuY += menuItemHeight - 2;
      }

    }
    // For text dialogs the arrows track scrolling: the lower one shows only while selected is
    // below count minus page size. For 15 lines and 11 per page that means up to 3, since the last
    // top line is 4.
    int arrowLimit = currentMenu.count();
    if (currentMenu.style == 2) {
      int pageSize = currentMenu.compact ? 5 : 11;
      arrowLimit -= pageSize - 1;
    }
    if (!currentMenu.compact && currentMenu.descLines == null) {
      int arrowAdjust = startOffset != 3 ? menuItemHeight >> 1 : 0;
      if (showArrows) {
        // For other menus both arrows always show when the list overflows, since selection wraps
        // around.
        if (currentMenu.selected > 0 || currentMenu.style != 2) sprites[3].draw(graphics, BaseCanvas.screenWidth - sprites[3].width >> 1, panelTop - sprites[3].height + (menuItemHeight - 2) + 6 - arrowAdjust);
        if (currentMenu.selected < arrowLimit - 1 || currentMenu.style != 2) sprites[2].draw(graphics, BaseCanvas.screenWidth - sprites[2].width >> 1, menuY - 4);
      }
    }
    // Bit 1 asks for a back icon when the menu has somewhere to return to, and bit 2 asks for a
    // select icon unless it is a plain text dialog.
    int softMask = 0;
    if (!currentMenu.compact) {
      if (currentMenu.parent != null || currentMenu == pauseMenu) softMask = 1;
      if (currentMenu.altMenu != null || currentMenu.style != 2) softMask |= 2;
    }
    if (Platform.hasTouch() && currentMenu.action != -1) Platform.drawBottom(graphics);
    else
      drawSoftKeys(graphics, softMask);
  }

  private void handleMenuInput() {
    boolean needsScrollUpdate = false;
    // Compact menus ignore the selection keys; they are paged with the confirm key instead.
    if (!currentMenu.compact) {
      if (consumeKey(1)) {
          if (--currentMenu.selected >= 0) needsScrollUpdate = true;
          else if (currentMenu.style == 2) {
            currentMenu.selected = 0;
          } else {
            currentMenu.selected = currentMenu.count() - 1;
            needsScrollUpdate = true;
          }
      } else if (consumeKey(2)) {
          int itemCount = currentMenu.count();
          if (currentMenu.style == 2) {
            int pageSize = currentMenu.compact ? 5 : 11;
            int maxTop = itemCount - (pageSize - 1);
            if (++currentMenu.selected >= maxTop) {
              currentMenu.selected = Math.max(0, maxTop - 1);
            } else {
              needsScrollUpdate = true;
            }
          } else {
            if (++currentMenu.selected >= itemCount) currentMenu.selected = 0;
            needsScrollUpdate = true;
          } 
      }
    }
    // Confirm goes, in this order, to compact paging, the touch Platform action, an alternate
    // menu, or the menu's own action handler.
    if (consumeKey(16) || consumeKey(64)) {
      if (currentMenu.compact) {
        // Compact menus move five lines per press with no upper bound here.
        currentMenu.selected += 5;
        needsScrollUpdate = true;

      } else if (isTouchDevice() && currentMenu.action != -1) Platform.cancelItem(currentMenu.action);
      else if (currentMenu.altMenu != null) {
        currentMenu.altMenu.selected = 0;
        openMenu(currentMenu.altMenu);
      } else
        handleMenuAction(currentMenu, currentMenu.selected);
    } else if (consumeKey(128)) {
      // Leaving an options change calls control(3, queuedSoundId) once when resumeSound is true
      // and a sound id is queued.
      if (pendingSoundChange && resumeSound) {
        if (queuedSoundId != -1) BaseCanvas.control(3, queuedSoundId);
        pendingSoundChange = false;
      }
      // The else chain below belongs to the inner if, so compact menus ignore back entirely.
      if (!currentMenu.compact) if (isTouchDevice() && currentMenu.action != -1) Platform.selectItem(currentMenu.action);
      else if (currentMenu == hubMenu) {
        resumeSound = true;
        spawnParticles();
        state = 15;
        Platform.resetView();
      } else if (currentMenu == pauseMenu) {
        resumeSound = true;
        BaseCanvas.control(3, 2);
        state = 100;
      } else if (currentMenu == levelMenu) {
        resumeSound = true;
        adjustTimers();
        BaseCanvas.control(3, GameState.levelCodes[GameState.currentLevel]);
        state = 100;
      } else if (currentMenu.parent != null) {
        // Closing options writes the sound setting to store 2.
        if (currentMenu == optionsMenu) saveData(2);
        if (currentMenu == shopMenu) {
          state = 15;
          Platform.resetView();
          difficulty = 0;
        } else if (currentMenu == buyMenu) {
          BaseCanvas.control(3, GameState.levelCodes[GameState.currentLevel]);
          state = 100;
        } else if (currentMenu == modeMenu) {
          state = 15;
          Platform.resetView();
        } else if (currentMenu == resetMenu) {
          openMenu(optionsMenu);
        } else if (currentMenu == levelSelectMenu) {
          resumeSound = true;
          BaseCanvas.control(3, 0);
          if (Platform.hasTouch()) pendingIntro = true;
          openMenu(mainMenu);
        } else {
          // Menus without the logo reset GameState before returning to their parent.
          if (!currentMenu.showLogo) GameState.reset();
          currentMenu.selected = 0;
          openMenu(currentMenu.parent);
        }
      }
    }
    if (needsScrollUpdate) updateMenuWindow();
  }

  private static void updateMenuWindow() {
    // Text dialogs show a fixed page starting at the selected line.
    if (currentMenu.style == 2) {
      firstVisible = currentMenu.selected;
      int pageSize = currentMenu.compact ? 5 : 11;
      lastVisible = Math.min(firstVisible + pageSize, currentMenu.count());
    } else {
      // Other menus center the selection and clamp at both ends. With 10 items and 6 visible,
      // selection 8 gives items 4 to 9 and selection 1 gives 0 to 5.
      firstVisible = Math.max(0, currentMenu.selected - (visibleCount >> 1));
      lastVisible = firstVisible + visibleCount;
      if (lastVisible >= currentMenu.count()) {
        lastVisible = currentMenu.count();
        firstVisible = Math.max(0, lastVisible - visibleCount);
      }
    }
  }

  private void handleMenuAction(Menu menu, int selectedIndex) {
    // Labels are matched by reference against texts entries, so menu items must be those same
    // String objects; setLabel keeps them that way.
    String selectedItem = menu.items[selectedIndex];
    if (menu == mainMenu) {
      // Both the new-game and continue labels lead to resumeOrMenu, which checks the saved game
      // again.
      if (selectedItem == texts[4] || selectedItem == texts[14]) resumeOrMenu();
      else if (selectedItem == texts[12]) {
        GameState.panelOpen = true;
        GameState.showText(65787);
        state = 100;
      } else if (selectedItem == texts[5]) {
        openMenu(aboutMenu);
      } else if (selectedItem == texts[6]) {
        buildOptionsMenu(true);
        openMenu(optionsMenu);
      } else if (selectedItem == texts[7]) {
        hintMenu.parent = menu;
        openMenu(hintMenu);
      } else if (selectedItem == texts[41]) {
        // The averages divide by the games won, once the play-time and move totals are non-zero.
        long averageTime = GameState.totalPlayTime == 0L ? 0L : GameState.totalPlayTime / GameState.gamesWon;
        String statsBody = new StringBuffer()
        .append("").append(texts[43]).append("\n")
        .append(GameState.gamesPlayed).append("\n")
        .append(texts[44]).append("\n")
        .append(GameState.gamesWon).append("\n")
        .append(texts[45]).append("\n")
        .append(GameState.formatTime(averageTime))
        .append(texts[46]).append("\n")
        .append(GameState.totalMoves == 0 ? 0 : GameState.totalMoves / GameState.gamesWon).append("\n")
        .append(texts[47]).append("\n")
        .append("99%\n")
        .toString();

        openMenu(createDialogAt(texts[41], statsBody, menu, null, menuWidth));
        currentMenu.centered = true;
      } else if (selectedItem == texts[9]) stopRunning();
      // This is checked apart from the chain above. With no upsell dialog, the URL from
      // ms-upSellUrl is passed to control(0, url) and the app stops.
      if (selectedItem == texts[88])
      {
        if (upsellMenu == null)
        {
          String upsellUrl;
          if ((upsellUrl = getAppProperty("ms-upSellUrl")) != null) {
            try {
              BaseCanvas.control(0, upsellUrl);
            } catch (Exception ignore) {}
            stopRunning();
            return;
          }
        } else {
          openMenu(upsellMenu);
        }
      }
      // On touch the chosen label is compared with Platform slots 0 and 1, and the slots are
      // updated from it.
      if (isTouchDevice() && selectedItem == Platform.getSlot(0)) Platform.setSlot(0, null);
      if (isTouchDevice()) {
        if (selectedItem == getText(86)) Platform.setPhase(3);
        else if (selectedItem == Platform.getSlot(0)) Platform.setSlot(0, null);
        if (menu == Platform.getSlot(1)) Platform.setSlot(1, selectedItem);
      }
    } else if (menu == infoMenu) {
      if (selectedItem == texts[40]) {
        state = 15;
        Platform.resetView();
      } else if (selectedItem == texts[12]) {
        GameState.panelOpen = true;
        GameState.showText(65787);
        state = 100;
      } else if (selectedItem == texts[13]) {
        openMenu(shopMenu);
      }
    } else if (menu == shopMenu) {
      // Entries texts[98] and texts[97] set difficulty 1 and 2 before loading the current save
      // slot.
      if (selectedItem == texts[98]) {
        difficulty = 1;
        GameState.loadSlot(saveIndex);
      } else if (selectedItem == texts[97]) {
        difficulty = 2;
        GameState.loadSlot(saveIndex);
      } else if (selectedItem == texts[100]) {
        openMenu(restartMenu);
        restartMenu.selected = 1;
      }
    } else if (menu == buyMenu) {
      if (selectedItem == texts[101]) {
        showLoadingScreen();
        // When Platform.checkSlot returns -1 the confirmation menu opens; otherwise the slot
        // starts and the Platform screen shows. lastCommand records the choice so the confirmation
        // knows what to resume.
        if (Platform.checkSlot(GameState.selectedSlot) == -1) {
          openMenu(confirmExitMenu);
          confirmExitMenu.selected = 1;
        } else {
          GameState.startSlot(saveIndex);
          state = 15;
          Platform.resetView();
          difficulty = 0;
        }
        lastCommand = selectedItem;
        showMessage(texts[38], true);
      } else if (selectedItem == texts[33]) {
        resumeSound = true;
        BaseCanvas.control(3, GameState.levelCodes[GameState.currentLevel]);
        state = 100;
      } else if (selectedItem == texts[6]) {
        buildOptionsMenu(false);
        openMenu(optionsMenu);
      } else if (selectedItem == texts[7]) {
        hintMenu.parent = menu;
        openMenu(hintMenu);
      } else if (selectedItem == texts[40]) {
        // While a retry is on offer and the level is not unlocked, leaving asks for confirmation
        // first.
        if (retryAvailable && !GameState.isUnlocked()) {
          openMenu(purchaseMenu);
          purchaseMenu.selected = 1;
        } else {
          difficulty = 0;
          state = 15;
          Platform.resetView();
        }
      }
    } else if (menu == purchaseMenu) {
      if (selectedItem == texts[59]) {
        retryAvailable = false;
        difficulty = 0;
        state = 15;
        Platform.resetView();
      } else if (selectedItem == texts[60]) {
        openMenu(buyMenu);
      }
    } else if (menu == restartMenu) {
      if (selectedItem == texts[59]) {
        startNewGame();
      } else if (selectedItem == texts[60]) {
        openMenu(shopMenu);
      }
    } else if (menu == confirmExitMenu) {
      if (selectedItem == texts[59]) {
        // Yes acts according to the command that led here. No closes the menu and returns to play
        // without changing the state it came from.
        if (lastCommand == texts[101] || lastCommand == texts[59]) {
          GameState.startSlot(saveIndex);
          difficulty = 0;
          state = 15;
          Platform.resetView();
        } else if (lastCommand == texts[98]) {
          GameState.startSlot(saveIndex);
          difficulty = 1;
          autoResume = true;
          GameState.loadSlot(saveIndex);
        }
      } else if (selectedItem == texts[60]) {
        currentMenu = null;
        state = 100;
      }
      lastCommand = "";
    } else if (menu == aboutMenu) {
     if (selectedItem == texts[42]) {
        openMenu(creditsMenu);
        currentMenu.centered = true;
      }
    } else if (menu == levelSelectMenu) {
      // The list position is mapped to a level through levelIndex, so the markers that
      // markAvailableItems adds to labels do not affect the choice.
      GameState.currentLevel = GameState.levelIndex[levelSelectMenu.selected];
      // On touch, every level except 0 and 2 shows the choice overlay first.
      if (Platform.hasTouch() && GameState.currentLevel != 0 && GameState.currentLevel != 2) {
        choiceOpen = true;
      } else {
      // A level whose first cellTypes entry is 3 starts on screen 11; others start on screen 13
      // from move 0.
      if (GameState.cellTypes[GameState.currentLevel * 2] == 3) GameState.screen = 11;
      else {
        GameState.screen = 13;
        GameState.moveIndex = 0;
      }
      state = 100;
      }
      
    } else if (menu == saveSlotMenu) {
      // Both slot menus pass the level list position and the slot chosen.
      GameState.chooseLevel(levelSelectMenu.selected, selectedIndex);
      state = 100;
    } else if (menu == loadSlotMenu) {
      GameState.chooseLevel(levelSelectMenu.selected, selectedIndex);
      state = 100;
    } else if (menu == levelMenu) {
      if (selectedItem == texts[33]) {
        adjustTimers();
        resumeSound = true;
        BaseCanvas.control(3, GameState.levelCodes[GameState.currentLevel]);
        state = 100;
      } else if (selectedItem == texts[35]) {
        showLoadingScreen();
        // The game is saved, a confirmation shows for a second, then the main menu opens.
        GameState.saveGame();
        showMessage(texts[38], true);
        BaseCanvas.control(3, 0);
        openMenu(mainMenu);
      } else if (selectedItem == texts[34]) {
        state = 100;
        GameState.openHelp();
      } else if (selectedItem == texts[6]) {
        buildOptionsMenu(false);
        openMenu(optionsMenu);
      } else if (selectedItem == texts[7]) {
        hintMenu.parent = menu;
        openMenu(hintMenu);
      } else if (selectedItem == texts[40]) {
        // Quitting a level asks first, with texts[60] selected.
        openMenu(quitMenu);
        quitMenu.selected = 1;
      } else if (selectedItem == texts[2]) {
        resumeSound = true;
        BaseCanvas.control(3, 0);
        // pendingIntro makes openMenu hand the main menu over to Platform phase 4 on touch
        // devices.
        pendingIntro = true;
        openMenu(mainMenu);
      }
    } else if (menu == hubMenu) {
      if (selectedItem == texts[33]) {
        resumeSound = true;
        spawnParticles();
        state = 15;
        Platform.resetView();
      } else if (selectedItem == texts[6]) {
        buildOptionsMenu(false);
        openMenu(optionsMenu);
      } else if (selectedItem == texts[7]) {
        hintMenu.parent = menu;
        openMenu(hintMenu);
      } else if (selectedItem == texts[2]) {
        resumeSound = true;
        BaseCanvas.control(3, 0);
        pendingIntro = true;
        openMenu(mainMenu);
      }
    } else if (menu == pauseMenu) {
      if (selectedItem == texts[33]) {
        resumeSound = true;
        BaseCanvas.control(3, 2);
        state = 100;
      } else if (selectedItem == texts[34]) {
        state = 100;
        GameState.openHelp();
      } else if (selectedItem == texts[6]) {
        buildOptionsMenu(false);
        openMenu(optionsMenu);
      } else if (selectedItem == texts[7]) {
        hintMenu.parent = menu;
        openMenu(hintMenu);
      } else if (selectedItem == texts[2]) {
        // Leaving from the pause menu resets the level before the main menu opens.
        GameState.resetLevel();
        resumeSound = true;
        BaseCanvas.control(3, 0);
        openMenu(mainMenu);
      }
    } else if (menu == quitMenu) {
      if (selectedItem == texts[59]) {
        openMenu(mainMenu);
        // Set after openMenu so the one-frame step in state 40 takes over from the menu state.
        state = 40;
      } else if (selectedItem == texts[60]) {
        resumeSound = false;
        openMenu(levelMenu);
      }
    } else if (menu == hintMenu) {
      // Each hint topic builds a text body from one or two strings and shows it as a centered text
      // dialog with this menu as its parent.
      showLoadingScreen();
      StringBuffer hintBody = new StringBuffer();
      if (selectedItem == texts[104]) {
        hintBody.append(texts[108]);
      } else if (selectedItem == texts[105]) {
        hintBody.append(texts[109]);
      } else if (selectedItem == texts[106]) {
        hintBody.append(texts[110]);
      } else if (selectedItem == texts[107]) {
        hintBody.append(texts[111]);
        hintBody.append(texts[117]);
      } else if (selectedItem == texts[96]) {
        hintBody.append(texts[118]);
        hintBody.append(texts[113]);
      }
      showLoadingScreen();
      openMenu(createDialogAt(selectedItem, hintBody.toString(), menu, null, menuWidth));
      currentMenu.centered = true;
    } else if (menu == optionsMenu) {
      // Each toggle flips its flag and relabels the same entry. Turning sound off calls control(1)
      // and on calls control(3, 7); both set pendingSoundChange for when the menu is left.
      if (selectedItem == texts[48]) {
        sfxEnabled = false;
        menu.setLabel(texts[49]);
        BaseCanvas.control(1);
        pendingSoundChange = true;
      } else if (selectedItem == texts[49]) {
        sfxEnabled = true;
        menu.setLabel(texts[48]);
        BaseCanvas.control(3, 7);
        pendingSoundChange = true;
      } else if (selectedItem == texts[50]) {
        vibrationEnabled = false;
        menu.setLabel(texts[51]);
      } else if (selectedItem == texts[51]) {
        vibrationEnabled = true;
        menu.setLabel(texts[50]);
        BaseCanvas.vibrate(250);
      } else if (selectedItem == texts[54]) {
        // The language menu opens from here with gameStarted set, so its style gives it a back
        // step.
        loadLanguageMenu();
        resetMenu.selected = 1;
      } else if (selectedItem == texts[52]) {
        openMenu(resetMenu);
        resetMenu.selected = 1;
      }
    } else if (menu == resetMenu) {
      if (selectedItem == texts[59]) {
        showLoadingScreen();
        resetSaveData();
        showMessage(texts[39], true);
        BaseCanvas.control(3, 0);
        openMenu(mainMenu);
      } else if (selectedItem == texts[60]) {
        openMenu(optionsMenu);
      }
    } else if (menu == startMenu) {
      // Either answer sets the sound flag, saves it to store 2 and moves on to the splash.
      if (selectedItem == texts[59]) {
        sfxEnabled = true;
        buildOptionsMenu(false);
      } else if (selectedItem == texts[60]) {
        sfxEnabled = false;
        buildOptionsMenu(false);
      }
      saveData(2);
      showSplash();
    }
    else if (menu == modeMenu){
    	// Yes starts timed play on screen 7 in mode 1, no starts untimed play on screen 2, and the
    	// third choice shows the mode description as a dialog.
    	if (selectedItem == texts[59]) {
    		GameState.gameStart = System.currentTimeMillis();
    		GameState.screen = 7;
    		GameState.mode = 1;
    		state = 100;
      } else if (selectedItem == texts[60]) {
    	  GameState.untimedStart = System.currentTimeMillis();
    	  GameState.screen = 2;
    	  state = 100;
      } else if (selectedItem == texts[61]) {
        GameState.reset();
        openMenu(createDialogAt(texts[61], texts[120], menu, null, menuWidth));
        currentMenu.centered = true;
        currentMenu.showLogo = false;
      }
    }
    else if (menu == extraMenu) {
    }
    else if (menu == languageMenu) {
        // The choice loads the file at the same position in langFiles, stores the index in store
        // 1, then returns to options or the start menu.
        loadLanguageFile(langFiles[languageMenu.selected]);
        saveData(1);
        clearLangFiles();
        if (gameStarted) {
          optionsMenu.parent = mainMenu;
          openMenu(optionsMenu);
        } else {
          openStartMenu();
        }
      }
    if (isTouchDevice() && menu == Platform.getSlot(1)) Platform.setSlot(1, selectedItem);
    // All key state is cleared after an action so the confirming press is not read again on the
    // next screen.
    clearAllKeys();
  }

  public static void resetSaveData() {
    // Only stores 3 to 15 are removed, so the launch count, language and sound settings in stores
    // 0 to 2 survive. The in-memory progress is zeroed to match.
    deleteSaveStore("CROSSPIX3");
    deleteSaveStore("CROSSPIX4");
    deleteSaveStore("CROSSPIX5");
    deleteSaveStore("CROSSPIX6");
    deleteSaveStore("CROSSPIX7");
    deleteSaveStore("CROSSPIX8");
    deleteSaveStore("CROSSPIX9");
    deleteSaveStore("CROSSPIX10");
    deleteSaveStore("CROSSPIX11");
    deleteSaveStore("CROSSPIX12");
    deleteSaveStore("CROSSPIX13");
    deleteSaveStore("CROSSPIX14");
    deleteSaveStore("CROSSPIX15");
    GameState.hasSavedGame = false;
    for (int i = 0; i < GameState.levelState.length; i++) {
      GameState.levelState[i] = 0;
    }
    if (GameState.markX != null) {
      for (int i = 0; i < GameState.markX.length; i++) {
        GameState.markX[i] = 0;
      }
    }
    for (int i = 0; i < GameState.bestTimes.length; i++) {
      GameState.bestStars[i] = 0;
      GameState.bestTimes[i] = 0;
    }
  }

  /**
   * A saved game returns straight to play; otherwise the Platform screen opens with
   * selectionOffset -5.
   */
  public static void resumeOrMenu() {
    loadSaveData(3);
    if (GameState.hasSavedGame) {
      GameState.loadSavedGame();
      state = 100;
      Platform.resumeHud();
      return;
    } else {
      Platform.selectionOffset = -5;
      state = 15;
      Platform.resetView();
      return;
    }
  }

  /**
   * Wraps message to the standard menu width in font 1 and returns a text dialog (style 2) that
   * backs out to parent and confirms into alt.
   */
  public static Menu createDialog(String title, String message, Menu parent, Menu alt) {
    Menu dialog;
    (dialog = new Menu(title, wrapText(message, menuWidth, 1), '\002')).parent = parent;
    dialog.altMenu = alt;
    return dialog;
  }

  private static Menu createDialogAt(String title, String message, Menu parent, Menu alt, int width) {
    Menu dialog;
    (dialog = new Menu(title, wrapText(message, width, 1), '\002')).parent = parent;
    dialog.altMenu = alt;
    return dialog;
  }

  public static Menu createSpecialDialog(String title, String message, Menu parent, Menu alt, int originX, int originY, int width, boolean boxed, int font) {
    Menu menu;
    (menu = new Menu(title, wrapText(message, width, font), '\002')).parent = parent;
    menu.altMenu = alt;
    menu.boxed = boxed;
    // originX and originY are static on Menu, so they move every unboxed menu, not just this one.
    // compact keeps the game state running under the dialog.
    Menu.originX = originX;
    Menu.originY = originY;
    menu.font = font;
    menu.compact = true;
    return menu;
  }

  public final void commandAction(Command command, Displayable displayable) {}

  private static void initHighScores() {
    highScores = new int[10];
    highScoreNames = new String[10];
    for (int i = 0; i < 10; i++) {
      // Default table: entry i scores (10 - i) * 10, from 100 down to 10, under a numbered default
      // name.
      highScores[i] = (10 - i) * 10;
      highScoreNames[i] = new StringBuffer().append(texts[65]).append(" ").append(i + 1).toString();
    }

  }

  /**
   * Reads record 1 of the slot's store in the order saveData writes it. A missing or empty store
   * leaves the fields as they were. The exception is GameState.hasSavedGame, which is cleared first
   * so that it reads as false.
   */
  public static void loadSaveData(int slot) {
    String slotName = new StringBuffer().append("CROSSPIX").append(slot).toString();
    GameState.hasSavedGame = false;
    try {
      RecordStore save;
      // The store is opened with create set, so a missing store is made empty and nothing is read.
      // Only record 1 is used.
      if ((save = RecordStore.openRecordStore(slotName, true)).getNumRecords() > 0) {
        byte recordData[] = save.getRecord(1);
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(recordData);
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);
        if (slot == 0) {
          launchCount = dataInputStream.readInt();
          vibrationEnabled = dataInputStream.readBoolean();
          playerName = dataInputStream.readUTF();
        } else if (slot == 1) {
          savedLanguage = dataInputStream.readInt();
        } else if (slot == 2) {
          sfxEnabled = dataInputStream.readBoolean();
        } else if (slot == 3) {
          GameState.hasSavedGame = dataInputStream.readBoolean();
        } else if (slot == 4) {
          // Six key bytes lead store 4. They are handed to Platform.applyKey only on the first
          // read after start.
          byte saveKey[] = new byte[6];
          dataInputStream.read(saveKey);
          if (firstRead) {
            Platform.applyKey(saveKey);
            firstRead = false;
          }
          GameState.totalScore = dataInputStream.readLong();
          GameState.hintCount = dataInputStream.readInt();
          byte markerCount;
          // The marker count is one byte, followed by an x and y short for each marker.
          GameState.markX = new short[markerCount = dataInputStream.readByte()];
          GameState.markY = new short[markerCount];
          for (int i = 0; i < markerCount; i++) {
            GameState.markX[i] = dataInputStream.readShort();
            GameState.markY[i] = dataInputStream.readShort();
          }
          GameState.stars = dataInputStream.readInt();
          GameState.tokens = dataInputStream.readInt();
        } else if (slot == 5) {
          for (int j = 0; j < GameState.levelState.length; j++) {
            GameState.levelState[j] = dataInputStream.readShort();
          }
          for (int k = 0; k < GameState.bestTimes.length; k++) {
            GameState.bestTimes[k] = dataInputStream.readInt();
            GameState.bestStars[k] = dataInputStream.readByte();
          }
        } else if (slot >= 6 && slot <= 15) {
          saveIndex = dataInputStream.readByte();
          slotCount = dataInputStream.readByte();
          GameState.clues = new short[slotCount];
          for (int l = 0; l < slotCount; l++) {
            GameState.clues[l] = dataInputStream.readShort();
          }
        }
        dataInputStream.close();
        byteInputStream.close();
      }
      save.closeRecordStore();
    } catch (Exception e) {}
    return;
  }

  public static boolean saveData(int slot) {
    String slotName = new StringBuffer().append("CROSSPIX").append(slot).toString();
    // The store is deleted and recreated, so normally it is empty and the record is added as
    // record 1.
    deleteSaveStore(slotName);
    try {
      RecordStore save = RecordStore.openRecordStore(slotName, true);
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteOutputStream);
      if (slot == 0) {
        dataOutputStream.writeInt(launchCount);
        dataOutputStream.writeBoolean(vibrationEnabled);
        dataOutputStream.writeUTF(playerName);
      } else if (slot == 1) {
        // Store 1 keeps the language menu position, which loadLanguageMenu reads back as
        // savedLanguage.
        dataOutputStream.writeInt(languageMenu.selected);
      } else if (slot == 2) {
        dataOutputStream.writeBoolean(sfxEnabled);
      } else if (slot == 3) {
        dataOutputStream.writeBoolean(GameState.hasSavedGame);
      } else if (slot == 4) {
        dataOutputStream.write(Platform.getKey());
        dataOutputStream.writeLong(GameState.totalScore);
        dataOutputStream.writeInt(GameState.hintCount);
        byte markerCount;
        // The marker count is cast to one byte, matching the single readByte in loadSaveData.
        dataOutputStream.writeByte(markerCount = (byte)GameState.markX.length);
        for (int i = 0; i < markerCount; i++) {
          dataOutputStream.writeShort(GameState.markX[i]);
          dataOutputStream.writeShort(GameState.markY[i]);
        }
        dataOutputStream.writeInt(GameState.stars);
        dataOutputStream.writeInt(GameState.tokens);
      } else if (slot == 5) {
        for (int j = 0; j < GameState.levelState.length; j++) {
          dataOutputStream.writeShort(GameState.levelState[j]);
        }
        for (int k = 0; k < GameState.bestTimes.length; k++) {
          dataOutputStream.writeInt(GameState.bestTimes[k]);
          dataOutputStream.writeByte(GameState.bestStars[k]);
        }
      } else if (slot >= 6 && slot <= 15) {
        dataOutputStream.writeByte(saveIndex);
        byte clueCount;
        dataOutputStream.writeByte(clueCount = (byte)GameState.clues.length);
        for (int l = 0; l < clueCount; l++) {
          dataOutputStream.writeShort(GameState.clues[l]);
        }
      }
      byte saveBytes[] = byteOutputStream.toByteArray();
      dataOutputStream.close();
      byteOutputStream.close();
      // setRecord only runs when the delete above failed and the old record 1 is still there.
      if (save.getNumRecords() <= 0) save.addRecord(saveBytes, 0, saveBytes.length);
      else save.setRecord(1, saveBytes, 0, saveBytes.length);
      save.closeRecordStore();
      return true;
    } catch (Exception ignore) {
      return false;
    }
  }

  private static void deleteSaveStore(String storeName) {
    try {
      // A missing store throws, and that exception is ignored, so deleting an absent store is
      // harmless.
      RecordStore.deleteRecordStore(storeName);
    } catch (Exception ignore) {}
  }

  private static void loadStrings(String fileName) {
    InputStream stringStream = null;
    try {
      stringStream = instance.getClass().getResourceAsStream(fileName);
      DataInputStream stringInputStream = new DataInputStream(stringStream);
      // String file format: an int count, then that many modified UTF-8 strings. On a read error
      // texts may hold only part of the table.
      texts = new String[stringInputStream.readInt()];
      for (int i = 0; i < texts.length; i++) {
        texts[i] = stringInputStream.readUTF();
      }
    } catch (Exception ignore) {}
    try {
      stringStream.close();
    } catch (Exception ignore) {}
  }

  public static String getText(int index) {
    // An out-of-range index returns a visible placeholder text instead of throwing.
    if (index < texts.length) return texts[index];
    return new StringBuffer().append("No text: ").append(index).toString();
  }

  private static String formatText(int index, String args[]) {
    String result = new String(getText(index));
    // Each argument replaces the next %U in turn. For example, one argument URL turns a text with
    // one %U into that text with the URL in its place.
    if (args.length == 1) result = replacePlaceholder(result, "%U", args[0]);
    else {
      for (int i = 0; i < args.length; i++)
        result = replacePlaceholder(result, "%U", args[i]);
    }
    return result;
  }

  private static String replacePlaceholder(String text, String placeholder, String replacement) {
    String result = text;
    int start;
    // Only the first occurrence is replaced; text without the placeholder is returned unchanged.
    if ((start = text.indexOf(placeholder)) != -1) {
      result = new StringBuffer()
        .append(text.substring(0, start))
        .append(replacement)
        .append(text.substring(start + placeholder.length()))
        .toString();
    }
    return result;
  }

  public static String[] wrapText(String text, int maxWidth, int font) {
    Vector lines = new Vector();
    int nextIndex;
    int startIndex = nextIndex = 0;
    int textLength = text.length();
    String lineBuffer = null;
    // Greedy wrap: the line grows one break point at a time until it is too wide, then ends at the
    // previous break. For example, with room for "ab" but not "ab cd", the first line tries "ab",
    // then "ab cd", falls back to "ab", and the next starts at "cd".
    do {
      int breakPos = nextIndex;
      int nextBreak = text.indexOf('\n', breakPos);
      do {
        int lastBreak = breakPos;
        String lastLine = lineBuffer;
        breakPos = nextLineBreak(text, breakPos);
        // A newline before the next word break ends the line there.
        if (nextBreak > -1 && nextBreak < breakPos) breakPos = nextBreak;
        lineBuffer = text.substring(startIndex, breakPos).trim();
        if (TextDrawer.measure(font, lineBuffer) > maxWidth) {
          // When a later break overflows, the line ends at the last break that fit.
          if (lastBreak != startIndex) {
            breakPos = lastBreak;
            lineBuffer = lastLine;
          } else {
            // A single word is too wide: cut it to fit.
            for (int i = lineBuffer.length() - 1; i > 0; i--) {
              String trimmed = lineBuffer.substring(0, i);
              if (TextDrawer.measure(font, trimmed) <= maxWidth) {
                breakPos = lastBreak + i;
                lineBuffer = trimmed;
                break;
              }
            }
          }
          break;
        }
        // Ending on a newline moves past it, so the next line does not begin with it.
        if (breakPos == nextBreak) {
          breakPos++;
          break;
        }
      } while (breakPos < textLength);
      lines.addElement(lineBuffer);
      startIndex = nextIndex = breakPos;
    } while (nextIndex < textLength);
    String resultLines[] = new String[lines.size()];
    lines.copyInto(resultLines);
    return resultLines;
  }

  private static int nextLineBreak(String text, int startIndex) {
    char startChar;
    // A character in the isCjkChar ranges is a break point on its own, so such text can wrap
    // between any two characters.
    if (isCjkChar(startChar = text.charAt(startIndex))) return startIndex + 1;
    int spaceIndex;
    // The loop only advances past a space at index 0, which can occur only when the text starts
    // with one.
    while ((spaceIndex = text.indexOf(32, startIndex)) == 0)
      startIndex++;
    int breakEnd = spaceIndex;
    if (breakEnd == -1) breakEnd = text.length();
    else breakEnd++;
    // The break falls just after the next space, or at the end of the text, but comes earlier if
    // one of the isCjkChar characters appears first.
    for (int i = startIndex + 1; i < breakEnd; i++) {
      if (isCjkChar(text.charAt(i))) return i;
    }
    return breakEnd;
  }

  private static boolean isCjkChar(int ch) {
    // Three ranges count as single breakable characters: 0x2E80 up to 0xAC00, 0xF900 up to 0xFB00
    // and 0xFF00 up to 0xFFE0.
    if (ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504) return true;
    return false;
  }

  public static String getAppProperty(String key) {
    String value;
    // Property values are returned trimmed; an absent property gives null.
    if ((value = midlet.getAppProperty(key)) != null) return value.trim();
    return null;
  }

  public static int randomBelow(int bound) {
    // The remainder keeps the sign of nextInt, so results run from -(bound - 1) to bound - 1.
    return random.nextInt() % bound;
  }

  public static int randomAbsBelow(int bound) {
    // Results run from 0 to bound - 1.
    return Math.abs(random.nextInt() % bound);
  }

  public static int randomRange(int min, int max) {
    // The unsigned shift makes the value non-negative, so the range includes both ends. For min 2
    // and max 5 it is 2 plus a value mod 4, giving 2 to 5.
    return min + (random.nextInt() >>> 1) % (max + 1 - min);
  }

  public static boolean isHeld(int key) {
    if ((heldKeys & key) != 0) return true;
    return false;
  }

  public static boolean consumeKey(int key) {
    if ((pressedKeys & key) != 0) {
      // A match clears every pending press, not only the one tested, so a later consumeKey in the
      // same frame fails.
      pressedKeys = 0;
      return true;
    }
    return false;
  }

  public static boolean consumeAnyKey() {
    if (pressedKeys != 0) {
      pressedKeys = 0;
      return true;
    }
    return false;
  }

  public static void clearPressed() {
      // clearPressed drops pending presses only, while clearAllKeys also forgets held keys and the
      // per-frame sets.
      lastKey = 0;
      pressedKeys = 0;
  }

  public static void clearAllKeys() {
      lastKey = 0;
      pressedKeys = 0;
      heldKeys = 0;
      keysDown = 0;
	  keysUpPending = 0;
  }

  public static void stopRunning() {
    running = false;
  }

  public final void keyPressed(int keyCode) {
    try {
    	// Each press restarts the repeat timer, so the first repeat of any key comes 400 ms later.
    	repeatDelay = initialRepeatDelay;
    	repeatDeadline = System.currentTimeMillis() + repeatDelay;
        // Key codes -7 and -11 quit at once while loading (state 0), on the splash (state 2), or
        // on the message screen before the strings exist.
        if ((keyCode == -7 || keyCode == -11) && (state == 0 || state == 2 || state == 3 && texts == null)) {
          stopRunning();
          midlet.destroyApp(true);
          midlet.notifyDestroyed();
          return;
        }
        trackCheatKey(keyCode);
        // The same bit goes into the down, held and pressed sets; lastKey keeps the raw code.
        int keyFlag = keyBit(keyCode);
        keysDown |= keyFlag;
        heldKeys |= keyFlag;
        pressedKeys |= keyFlag;
        lastKey = keyCode;
    } catch (Exception ignore) {}
  }

  public final void keyReleased(int keyCode) {
    try {
    	int keyFlag = keyBit(keyCode);
    	// The held bit clears at once, while the down bit stays until the next frame starts.
    	keysUpPending |= keyFlag;
    	heldKeys &= ~keyFlag;
    } catch (Exception ignore) {}
  }
  
  private static boolean repeatReady() {
	    // After the first 400 ms, each repeat re-arms the deadline 100 ms ahead. The deadline is
	    // shared by all keys.
	    if (System.currentTimeMillis() > repeatDeadline) {
	      repeatDelay = repeatInterval;
	      repeatDeadline = System.currentTimeMillis() + repeatDelay;
	      return true;
	    }
	    return false;
  }

  public static boolean keyRepeat(int keyCode) {
    // Returns true only while the key is held and its repeat deadline has passed.
    if ((heldKeys & keyCode) != 0 && repeatReady()) return true;
    return false;
  }

  private static void repaintNow() {
    instance.repaint();
    // serviceRepaints makes the paint finish before returning, which showMessage relies on when it
    // restores the state.
    instance.serviceRepaints();
  }

  private static void pauseGame() {
    // The request is consumed even when no pause follows.
    pauseRequested = false;
    // State 11 is never paused.
    if (state == 11) return;
    clearPressed();
    if (state != 4) {
      if (GameState.timing) GameState.pauseStart = System.currentTimeMillis();
      BaseCanvas.control(1);
      // The pause screen needs texts[82], so before the strings load only the sound and timer
      // steps happen.
      if (texts != null) {
        returnState = state;
        state = 4;
      }
    }
  }

  // Swaps the PLTE chunk of a PNG image for the given chunk bytes.
  public static byte[] replacePalette(byte pngBytes[], byte paletteChunk[]) {
    int paletteIndex = 37;
    // The search is for the ASCII tag PLTE; the four bytes before the tag hold the chunk's
    // big-endian data length. If the tag is not found, the search falls back to index 37.
    for (int i = 0; i < pngBytes.length - 4; i++)
      if (pngBytes[i] == 80 && pngBytes[i + 1] == 76 && pngBytes[i + 2] == 84 && pngBytes[i + 3] == 69) {
        paletteIndex = i;
        break;
      }

    int chunkStart = paletteIndex - 4;
    int chunkLength = (pngBytes[chunkStart] & 0xff) << 24 | (pngBytes[chunkStart + 1] & 0xff) << 16 | (pngBytes[chunkStart + 2] & 0xff) << 8 | pngBytes[chunkStart + 3] & 0xff;
    // Adding 12 covers the length, type and CRC fields, so the whole old chunk is cut out.
    // paletteChunk must be a complete chunk with those same fields.
    chunkLength += 12;
    // The copy keeps everything before the old chunk, inserts the new chunk, then copies the rest
    // after it.
    byte replacedBytes[] = new byte[pngBytes.length - chunkLength + paletteChunk.length];
    System.arraycopy(pngBytes, 0, replacedBytes, 0, chunkStart);
    System.arraycopy(paletteChunk, 0, replacedBytes, chunkStart, paletteChunk.length);
    System.arraycopy(pngBytes, chunkStart + chunkLength, replacedBytes, chunkStart + paletteChunk.length, pngBytes.length - (chunkStart + chunkLength));
    return replacedBytes;
  }

  private static final String cheatCodes[] = {
    "47853", "47823"
  };

  private static StringBuffer typedKeys = new StringBuffer();
  public static int cheatMatched = -1;
  public static Sprite titleImage;
  public static int menuWidth = 0;
  public static Particle particles[] = new Particle[150];
  public static int particleIndex = 0;
  public static boolean particlesActive = false;
  public static Sprite gameHeader;
  public static byte difficulty = 0;
  public static byte saveIndex = 0;
  public static byte slotCount = 15;
  public static boolean autoResume = false;
  public static boolean retryAvailable = false;

  // Collects typed key codes and records which cheat code, if any, was entered.
  private static void trackCheatKey(int keyCode) {
    boolean prefixMatch = false;
    // Each key code is appended as one char and the buffer is compared with both codes.
    typedKeys.append((char)keyCode);
    String typedStr = typedKeys.toString();
    if (Integer.MAX_VALUE == keyCode) cheatMatched = 0;
    if (Integer.MAX_VALUE == keyCode) cheatMatched = 1;
    // A full match stores the code's index in cheatMatched.
    for (int i = 0; i < cheatCodes.length; i++)
      if (typedStr.equals(cheatCodes[i])) cheatMatched = i;
      else if (cheatCodes[i].startsWith(typedStr)) prefixMatch = true;
    // Once the typed keys no longer start any code, the buffer is emptied.
    if (!prefixMatch) typedKeys.delete(0, 8);
  }

  public static boolean consumeCheat(int cheatIndex) {
    // A match is reported once: reading it resets cheatMatched to -1.
    if (cheatMatched == cheatIndex) {
      cheatMatched = -1;
      return true;
    }
    return false;
  }

  private static void adjustTimers() {
    // untimedStart and gameStart hold the start timestamps of untimed and timed play. Moving them
    // forward by the span since pauseStart keeps the paused time out of the measured play time.
    long pausedTime = System.currentTimeMillis() - GameState.pauseStart;
    GameState.untimedStart += pausedTime;
    GameState.gameStart += pausedTime;
  }

  private static void markAvailableItems() {
    if (currentMenu == levelSelectMenu) {
      boolean useFaintMark = false;
      String marker;
      // The marker is ~ with extra fonts when fontFlags[1] is 0, and * otherwise.
      if (BaseCanvas.extraFonts && BaseCanvas.fontFlags[1] == 0) marker = "~";
      else marker = "*";
      int selectedLevelIndex = 0;
      for (int i = 0; i < levelSelectMenu.items.length; i++) {
        boolean levelAvailable = false;
        int levelIndex = GameState.levelIndex[i];
        // A level counts as available when its state is 2046, or 1022 for levels whose first
        // cellTypes entry is 3. Available labels gain " " plus the marker once, and others lose
        // those two characters.
        if (GameState.levelState[levelIndex] == 2046) levelAvailable = true;
        if (GameState.levelState[levelIndex] == 1022 && GameState.cellTypes[levelIndex * 2] == 3) levelAvailable = true;
        if (levelAvailable) {
          if (!levelSelectMenu.items[i].endsWith(marker)) levelSelectMenu.items[i] = new StringBuffer()
            .append(levelSelectMenu.items[i])
            .append(" ")
            .append(marker)
            .toString();
        } else if (levelSelectMenu.items[i].endsWith(marker))
          levelSelectMenu.items[i] = levelSelectMenu.items[i].substring(0, levelSelectMenu.items[i].length() - 2);
      }
    }
  }

  public static int nextParticleIndex() {
    // Ring buffer over the 150 particles: the index wraps to 0, and the first slot handed out
    // after start is 1.
    particleIndex++;
    if (particleIndex == 150) particleIndex = 0;
    return particleIndex;
  }

  public static void spawnParticles() {
    // Lays a grid with a step of one tenth of the width. The last spawn argument is step + 3 *
    // (row + column); a 240 by 320 screen uses 24-pixel cells, 10 per row over 14 rows, 140
    // particles.
    int step = BaseCanvas.screenWidth / 10;
    int offset = 0;
    int rowOffset = 0;
    for (int y = 0; y < BaseCanvas.screenHeight; y += step) {
      for (int x = 0; x < BaseCanvas.screenWidth; x += step) {
        particles[nextParticleIndex()].spawn(x + (step >> 1), y + (step >> 1), (byte)3, step, 5, step + offset);
        offset += 3;
      }

      offset = rowOffset += 3;
    }

    particlesActive = true;
  }

  private static void updateParticles() {
    // Active stays true while any particle reports state 1, so updateState and paint stop calling
    // these once all have finished.
    particlesActive = false;
    for (int i = 0; i < 150; i++) {
      particles[i].update();
      if (particles[i].state == 1) particlesActive = true;
    }

  }

  private static void drawParticles(Graphics g) {
    for (int i = 0; i < 150; i++)
      particles[i].draw(g);

  }

  public static void openUrl(String url) {
    // A non-null URL is passed to control(0, url) and the loop is then stopped.
    if (url != null) {
      try {
        BaseCanvas.control(0, url);
      } catch (Exception ignore) {}
      stopRunning();
    }
  }

  public static boolean isTouchDevice() {
    return Platform.hasTouch();
  }
  
  public static void startNewGame() {
    // Difficulty 2 makes a back press in play rebuild and open the buy menu.
    difficulty = 2;
    GameState.loadSlot(saveIndex);
    GameState.resetGame();
    GameState.setMode(false);
  }

  /**
   * Pointer input is not handled by this canvas.
   */
  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }


}
