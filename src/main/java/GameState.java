/*
 * Holds the static state of a picture puzzle with row and column clue runs, and steps it one tick
 * at a time. tick dispatches on screen: it loads a level's solution into clues, waits at the
 * intro, runs play, or leaves the result screen for the hub. During play each tick moves a cursor
 * or toggles a cell of board, and the puzzle is won the moment every board row equals its solution
 * row, or lost in timed mode once ten minutes pass. A win records best time, stars and progress
 * and saves them. saveGame and loadSavedGame turn the board into lists of filled-cell coordinates
 * and back for Continue. draw paints what tick left, with any panel from showText on top, and that
 * panel also takes over tick until its last page is paged past.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The puzzles and their play (state 100). A picture is a short a row, bit c set for a filled cell
 * in column c. Screens: 11 and 13 load a 9 x 9 or 10 x 10 picture, 12 and 14 show its intro, 2 is
 * untimed and 7 timed play, 6 the result.
 */
public final class GameState {

  // Row L of the level-select menu plays level levelIndex[L].
  public static int levelIndex[] = { 0, 2, 1, 10, 11, 6, 4, 9, 3, 5, 7, 8, 13, 12, 15, 16, 14 };
  // Level L is named by text 15 + L. Kind 3 pictures are 9 x 9, kind 1 10 x 10.
  private static final String pictures[][] = {
    { ".........", ".##...##.", "####.####", "#########", "#########", ".#######.", "..#####..", "...###...", "....#...." },
    { "....##....", "...####...", "..######..", ".########.", "##########", ".########.", ".#..#####.", ".#..##..#.", ".#####..#.", ".#####..#." },
    { ".#......#.", ".##....##.", ".########.", "##########", "##.####.##", "##########", "####..####", ".########.", "..######..", "...####..." },
    { "..........", "...####...", ".######..#", "##.#####.#", "#########.", "#########.", "########.#", ".######..#", "...####...", ".........." },
    { "....##....", "...####...", "..######..", ".########.", "..######..", ".########.", "##########", "....##....", "....##....", "...####..." },
    { "....#....", "....#....", "...###...", "#########", ".#######.", "..#####..", "..##.##..", ".##...##.", ".#.....#." },
    { "....#.....", "....##....", "....###...", "....####..", "....#####.", "....#.....", "##########", ".########.", "..######..", ".#.#.#.#.#" },
    { "..####....", ".#....#...", ".#....#...", "..####....", "...##.....", "...##.....", "...####...", "...##.....", "...###....", "...##....." },
    { "..#..#....", "...#..#...", "..#..#....", "########..", "#########.", "########.#", "########.#", "#########.", ".######...", "#########." },
    { "....#....", "..#####..", ".#######.", "#########", "#.#.#.#.#", "....#....", "....#....", "....#.#..", ".....#..." },
    { "....#....", "...###...", "..#####..", "..#####..", "..#####..", ".#######.", "#########", ".........", "....#...." },
    { ".....#....", ".....##...", ".....###..", "#########.", "##########", "##########", "#########.", ".....###..", ".....##...", ".....#...." },
    { "..######..", ".#......#.", "#..#..#..#", "#..#..#..#", "#........#", "#.#....#.#", "#..####..#", "#........#", ".#......#.", "..######.." },
    { "...####...", ".########.", "##.####.##", "#..####..#", "##########", "...####...", "...####...", "...####...", "...####...", "..######.." },
    { "...##.....", "..####....", "..#.##....", "#######...", "..#######.", "..########", "..#######.", "...#####..", "....#.#...", "...##.##.." },
    { "...#######", "...#######", "...#.....#", "...#.....#", "...#.....#", ".###...###", "####..####", "####..####", ".##....##.", ".........." },
    { "....#....", "...###...", "...#.#...", "...###...", "...###...", "..#####..", ".##.#.##.", ".#..#..#.", "...#.#..." }
  };
  // Two a level: kind and size.
  public static int cellTypes[] = new int[pictures.length * 2];
  // The music of each level.
  public static int levelCodes[] = new int[pictures.length];
  // Bit r + 1 is set for each row r of a solved picture.
  public static short levelState[] = new short[pictures.length];
  /**
   * Best solve time of each level in whole seconds; 0 means the level has not been won yet.
   */
  public static int bestTimes[] = new int[pictures.length];
  /**
   * Most stars earned on each level: 1 for an untimed win, 2 for a timed one, 0 before any win.
   */
  public static byte bestStars[] = new byte[pictures.length];
  /**
   * Despite the name, this holds the solution rows of the current picture as built by picture().
   * The numbers shown beside the board are derived from it by clueRuns, and its length sets the
   * board size everywhere.
   */
  public static short clues[];
  /**
   * The player's filled cells, in the same one-short-a-row layout as clues. reset allocates it to
   * the same length, so boardMatches can compare it row by row.
   */
  private static short board[];
  /**
   * Column of each filled cell of the saved game, paired by index with the row in markY; saveGame
   * sizes both exactly to the filled count.
   */
  public static short markX[];
  public static short markY[];
  /**
   * An index into pictures and the per-level arrays, not a menu row; chooseLevel maps a row to it
   * through levelIndex.
   */
  public static int currentLevel;
  /**
   * Which puzzle screen tick and draw act on; resetView sets it to 0, which neither of them
   * handles.
   */
  public static int screen;
  /**
   * 1 means timed play and any other value untimed. It picks the clock start in playStart and the
   * screen that loadSavedGame resumes on.
   */
  public static int mode;
  /**
   * Cell toggles since the last reset; win adds them to totalMoves.
   */
  public static int moveIndex;
  public static boolean hasWon;
  public static boolean hasLost;
  /**
   * Recomputed at the start of every tick: true only on a play screen with no panel open. A win or
   * a loss also clears it.
   */
  public static boolean timing;
  public static boolean hasSavedGame;
  public static boolean panelOpen;
  /**
   * When set, this panel takes over tick and is painted over the screen. Its selected field is the
   * first line of the current page.
   */
  public static Menu pendingDialog;
  public static int menuAreaHeight;
  /**
   * Clock starts as currentTimeMillis values: playStart reads gameStart in timed mode and this one
   * otherwise.
   */
  public static long untimedStart;
  public static long gameStart;
  /**
   * The moment of the pause that saveGame measures play time up to.
   */
  public static long pauseStart;
  // The play time in ms that a save keeps and a continued game starts from.
  static int playTime;
  public static int gamesPlayed;
  public static int gamesWon;
  public static int totalMoves;
  public static long totalPlayTime;
  public static long totalScore;
  public static int hintCount;
  public static int stars;
  public static int tokens;
  public static int selectedSlot;
  public static Sprite boardSprite;
  public static Sprite cellSprite[];
  /**
   * Frame 0 is drawn under every board cell, and its size sets the cell pitch in drawBoard.
   */
  public static Sprite gridSprite[];
  /**
   * Frame 0 is the picture shown on the intro screens.
   */
  public static Sprite ticketSprite[];
  public static Sprite buttonSprites[];
  /**
   * Frame 0 is the star drawn once for each earned star on the intro screens.
   */
  public static Sprite toggleSprites[];
  // A timed game is lost when its clock reaches zero.
  static final int TIME_LIMIT = 600000;
  /**
   * The lines on one panel page, and how far one key press pages on. showText, tickPanel and
   * drawDialog all use it.
   */
  private static final int PAGE_LINES = 5;
  /**
   * Cursor column and row, kept in 0..size-1 by the wrapping moves in play and set to 0 by reset.
   */
  private static int cursorX;
  private static int cursorY;

  static {
    // Derives each level's size and kind from its row count, and gives the levels music 2, 3 and 4
    // in turn. Level 4 gets 2 + 4 % 3 = 3.
    for (int level = 0; level < pictures.length; level++) {
      cellTypes[level * 2] = pictures[level].length == 9 ? 3 : 1;
      cellTypes[level * 2 + 1] = pictures[level].length;
      levelCodes[level] = 2 + level % 3;
    }
  }

  /**
   * All state is static, so the instance holds nothing and tick works on the shared fields.
   */
  public GameState(CrossPixCanvas canvas) {}

  /**
   * Sets bit c of row r where column c is '#'. The inner bound is the row count, so each string is
   * read as a square; "..#####.." sets bits 2 to 6, which is 124.
   */
  private static short[] picture(int level) {
    short rows[] = new short[pictures[level].length];
    for (int r = 0; r < rows.length; r++)
      for (int c = 0; c < rows.length; c++)
        if (pictures[level][r].charAt(c) == '#') rows[r] |= 1 << c;
    return rows;
  }

  /**
   * A progress word with bits 1 to size set, one bit for each row. A 10 x 10 level gives (1023 <<
   * 1) = 2046.
   */
  private static short fullState(int level) {
    return (short)(((1 << cellTypes[level * 2 + 1]) - 1) << 1);
  }

  /**
   * Only an exact match with the full word counts as solved, which win and the progress cheat both
   * write.
   */
  public static boolean isSolved(int level) {
    return levelState[level] == fullState(level);
  }

  /** The clue runs of a row, or with column set of column line, of a size x size picture. */
  public static int[] clueRuns(short rows[], int line, boolean column) {
    // A line of n cells holds at most (n + 1) / 2 runs, so n slots are always enough.
    int runs[] = new int[rows.length];
    int count = 0;
    int run = 0;
    // The extra pass at i == length always reads as empty, which flushes a run that reaches the
    // last cell.
    for (int i = 0; i <= rows.length; i++) {
      // For a column, cell i is bit line of row i; for a row, it is bit i of row line.
      boolean filled = i < rows.length && (column ? rows[i] >> line & 1 : rows[line] >> i & 1) != 0;
      if (filled) run++;
      else if (run > 0) {
        runs[count++] = run;
        run = 0;
      }
    }
    // The result is trimmed to the runs found. Row ".##...##." gives {2, 2}, and an empty line
    // gives a zero-length array, so nothing is drawn for it.
    int result[] = new int[count];
    System.arraycopy(runs, 0, result, 0, count);
    return result;
  }

  /**
   * Every row must be equal, so an extra filled cell blocks the win as much as a missing one does.
   */
  private static boolean boardMatches() {
    for (int r = 0; r < clues.length; r++)
      if (board[r] != clues[r]) return false;
    return true;
  }

  private static long playStart() {
    return mode == 1 ? gameStart : untimedStart;
  }

  public void tick() {
    // This is set before the panel check, so the clock flag is false while a panel is open.
    timing = (screen == 2 || screen == 7) && pendingDialog == null;
    // An open panel takes all input, and the screen underneath does not advance until it closes.
    if (pendingDialog != null) {
      tickPanel();
      return;
    }
    switch (screen) {
    case 11:
    case 13:
      // Loading sets the solution, clears the board, defaults to untimed mode, counts a play and
      // starts the level's music. screen++ then turns 11 into 12 or 13 into 14, so loading lasts
      // one tick.
      clues = picture(currentLevel);
      reset();
      mode = 0;
      gamesPlayed++;
      BaseCanvas.control(3, levelCodes[currentLevel]);
      screen++;
      break;
    case 12:
    case 14:
      // Fire leaves the intro through the mode menu; the screen stays here until something else
      // changes it.
      if (CrossPixCanvas.consumeKey(16)) CrossPixCanvas.openMenu(CrossPixCanvas.modeMenu);
      break;
    case 2:
    case 7:
      play();
      break;
    case 6:
      // Any key returns to the hub: state 15, screen 0 with the result flags cleared, and sound 0
      // playing again.
      if (CrossPixCanvas.consumeAnyKey()) {
        CrossPixCanvas.state = 15;
        Platform.resetView();
        Platform.finishTurn();
      }
      break;
    }
  }

  private static void play() {
    int size = clues.length;
    // Cheat 0 copies the solution onto the board, so the match check below wins on this same tick.
    if (CrossPixCanvas.consumeCheat(0)) System.arraycopy(clues, 0, board, 0, size);
    // Cheat 1 marks every level solved and saves the progress to slot 5, the slot initSession
    // reads.
    if (CrossPixCanvas.consumeCheat(1)) {
      for (int level = 0; level < levelState.length; level++)
        levelState[level] = fullState(level);
      CrossPixCanvas.saveData(5);
    }
    // Only one action happens per tick: fire comes before moves, and up before down, left and
    // right. Moves wrap at the edges, and adding size before subtracting keeps the value
    // non-negative, so up from row 0 of a 9 x 9 board gives (0 + 9 - 1) % 9 = 8.
    if (CrossPixCanvas.consumeKey(16)) {
      // XOR toggles the cell, so a second press clears it; each press counts as a move.
      board[cursorY] ^= 1 << cursorX;
      moveIndex++;
    } else if (CrossPixCanvas.consumeKey(1) || CrossPixCanvas.keyRepeat(1)) cursorY = (cursorY + size - 1) % size;
    else if (CrossPixCanvas.consumeKey(2) || CrossPixCanvas.keyRepeat(2)) cursorY = (cursorY + 1) % size;
    else if (CrossPixCanvas.consumeKey(4) || CrossPixCanvas.keyRepeat(4)) cursorX = (cursorX + size - 1) % size;
    else if (CrossPixCanvas.consumeKey(8) || CrossPixCanvas.keyRepeat(8)) cursorX = (cursorX + 1) % size;
    // The check runs every tick, not only after a toggle, so a timed game ends even when no key is
    // pressed.
    long played = System.currentTimeMillis() - playStart();
    // The win test comes first, so a board completed on the tick the limit is reached still wins;
    // untimed games have no limit.
    if (boardMatches()) win(played);
    else if (mode == 1 && played >= TIME_LIMIT) {
      hasLost = true;
      screen = 6;
      timing = false;
    }
  }

  private static void win(long played) {
    // Time is kept in whole seconds and is at least 1. For example 61500 ms gives 61 s and a
    // playTime of 61000.
    int seconds = Math.max(1, (int)(played / 1000));
    playTime = seconds * 1000;
    hasWon = true;
    screen = 6;
    timing = false;
    gamesWon++;
    totalPlayTime += playTime;
    totalMoves += moveIndex;
    // A stored 0 means no record yet, so the first win always sets the best time.
    if (bestTimes[currentLevel] == 0 || seconds < bestTimes[currentLevel]) bestTimes[currentLevel] = seconds;
    // Stars only go up: a timed win (2) replaces an untimed one (1), but not the reverse.
    byte earned = (byte)(mode == 1 ? 2 : 1);
    if (earned > bestStars[currentLevel]) bestStars[currentLevel] = earned;
    levelState[currentLevel] = fullState(currentLevel);
    // A finished puzzle leaves nothing to continue. The cleared flag is written to slot 3 and the
    // progress to slot 5.
    hasSavedGame = false;
    CrossPixCanvas.saveData(3);
    CrossPixCanvas.saveData(5);
  }

  /** Select pages on; after the last page the panel closes, to the main menu if it came from there. */
  private static void tickPanel() {
    // Asks for the fire and left-soft key bits; without such a press the page stays as it is.
    if (!CrossPixCanvas.consumeKey(16 | 64)) return;
    pendingDialog.selected += PAGE_LINES;
    if (pendingDialog.selected < pendingDialog.count()) return;
    pendingDialog = null;
    // Only a panel flagged panelOpen goes back to the main menu; otherwise the screen underneath
    // resumes.
    if (panelOpen) {
      panelOpen = false;
      CrossPixCanvas.openMenu(CrossPixCanvas.mainMenu);
    }
  }

  /** Restarts the current puzzle: board, moves and flags. */
  public static void reset() {
    // The board is sized from clues, so clues must be set first; the new array starts with every
    // cell empty.
    board = new short[clues.length];
    moveIndex = 0;
    hasWon = false;
    hasLost = false;
    cursorX = 0;
    cursorY = 0;
  }

  /** Opens text id & 0xFFFF in a panel over the screen, five lines a page. */
  public static void showText(int id) {
    int font = 1;
    // The text area is five font-1 lines tall, and drawDialog frames the same height.
    menuAreaHeight = PAGE_LINES * TextDrawer.heights[font];
    int width = BaseCanvas.screenWidth - 16;
    // The shift applies after the subtraction, so the area is centred vertically at (screenHeight
    // - menuAreaHeight) / 2. Text 12 is the title.
    pendingDialog = CrossPixCanvas.createSpecialDialog(CrossPixCanvas.texts[12], CrossPixCanvas.texts[id & 0xFFFF], null, null, 8, BaseCanvas.screenHeight - menuAreaHeight >> 1, width, true, font);
  }

  public static void openHelp() {
    // showText drops the high bits, so this opens text 65787 & 0xFFFF = 251.
    showText(65787);
  }

  public static void resetLevel() {
    // Closes any panel without the return to the main menu that tickPanel would make.
    pendingDialog = null;
    panelOpen = false;
  }

  /** Saves the game for Continue: the filled cells in slot 4 and the saved flag in slot 3. */
  public static void saveGame() {
    // Play time up to the pause, measured from the clock start of the current mode; a continued
    // game restarts its clock from this value.
    playTime = (int)(pauseStart - playStart());
    // Two passes are made. The first counts the filled cells so markX and markY can be made
    // exactly that long, and the second fills them in.
    int filled = 0;
    for (int r = 0; r < board.length; r++)
      for (int c = 0; c < board.length; c++)
        if ((board[r] >> c & 1) != 0) filled++;
    markX = new short[filled];
    markY = new short[filled];
    filled = 0;
    for (int r = 0; r < board.length; r++)
      for (int c = 0; c < board.length; c++)
        if ((board[r] >> c & 1) != 0) {
          markX[filled] = (short)c;
          markY[filled++] = (short)r;
        }
    // The saved flag goes to slot 3 and the cells to slot 4.
    hasSavedGame = true;
    CrossPixCanvas.saveData(3);
    CrossPixCanvas.saveData(4);
  }

  /** Rebuilds the saved game from slot 4 and clears the saved flag. */
  public static void loadSavedGame() {
    // currentLevel and mode are read only after slot 4 is loaded, so the picture and the screen
    // follow what was loaded.
    CrossPixCanvas.loadSaveData(4);
    clues = picture(currentLevel);
    // reset empties the board before the saved cells are ORed back in.
    reset();
    for (int i = 0; i < markX.length; i++)
      board[markY[i]] |= 1 << markX[i];
    screen = mode == 1 ? 7 : 2;
    // The save is used once: the cleared flag is written back to slot 3.
    hasSavedGame = false;
    CrossPixCanvas.saveData(3);
  }

  /** m:ss */
  public static String formatTime(long ms) {
    // Seconds get a leading zero below 10: 61000 gives "1:01" and 600000 gives "10:00".
    long seconds = ms / 1000;
    return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
  }

  // The members below serve the picture editor, which this build does not open.

  public static void loadSlot(int slot) {
    // Editor slots map to save slots from 6 up, so slot 0 is save slot 6.
    CrossPixCanvas.loadSaveData(6 + slot);
  }

  public static void startSlot(int slot) {
    CrossPixCanvas.saveData(6 + slot);
  }

  public static void chooseLevel(int row, int slot) {
    // Maps a level-select row to a level; for example, row 1 plays level 2.
    currentLevel = levelIndex[row];
    selectedSlot = slot;
  }

  public static void setMode(boolean timed) {
    mode = timed ? 1 : 0;
  }

  public static void resetGame() {
    // A blank 10 x 10 solution, so the board is also 10 x 10 and empty.
    clues = new short[10];
    reset();
  }

  /** True when the picture has no unsaved changes. */
  public static boolean isUnlocked() {
    // reset zeroes moveIndex and each toggle raises it, so this holds from a reset until the first
    // toggle.
    return moveIndex == 0;
  }

  /** Draws boardSprite with its bottom at y. */
  public static void drawTile(Graphics g, int x, int y) {
    boardSprite.draw(g, x, y - boardSprite.height);
  }

  public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
    // Style 0 fills dark blue, and every other style fills black.
    g.setColor(style == 0 ? 0x202848 : 0x000000);
    g.fillRect(x, y, w, h);
    g.setColor(0xffffff);
    // Width and height are each one less, because drawRect covers one pixel more than its size in
    // each direction.
    g.drawRect(x, y, w - 1, h - 1);
  }

  public static void draw(Graphics g) {
    CrossPixCanvas.drawBackground(g);
    // Each sprite draw narrows the clip, so the clip is reset to the full screen before and after
    // each one.
    g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    int centerX = BaseCanvas.screenWidth >> 1;
    String texts[] = CrossPixCanvas.texts;
    if (screen == 12 || screen == 14) {
      int y = 20;
      Sprite ticket = ticketSprite[0];
      // Anchor 17 is HCENTER | TOP, so each line is centred on centerX with its top at y.
      TextDrawer.drawText(0, g, texts[15 + currentLevel], centerX, y, 17);
      y += TextDrawer.heights[0] + 4;
      ticket.draw(g, centerX - (ticket.width >> 1), y);
      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      y += ticket.height + 8;
      TextDrawer.drawText(1, g, texts[122] + " " + clues.length + " x " + clues.length, centerX, y, 17);
      y += TextDrawer.heights[1] + 4;
      int best = bestTimes[currentLevel];
      // A best time of 0 shows "-"; any other value is whole seconds shown as m:ss.
      TextDrawer.drawText(1, g, texts[123] + " " + (best == 0 ? "-" : formatTime(best * 1000L)), centerX, y, 17);
      y += TextDrawer.heights[1] + 8;
      Sprite star = toggleSprites[0];
      // The stars are centred as a row: star i sits at centerX + (2i - n) * width / 2, so two
      // stars start at centerX - width and at centerX.
      for (int i = 0; i < bestStars[currentLevel]; i++)
        star.draw(g, centerX + (2 * i - bestStars[currentLevel]) * star.width / 2, y);
      g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    } else if (screen == 2 || screen == 7) {
      long played = System.currentTimeMillis() - playStart();
      drawBoard(g, board, true);
      // Timed play shows the time left and untimed play the time used. Anchor 20 is TOP | LEFT,
      // above a band the height of sprites[0].
      TextDrawer.drawText(2, g, formatTime(mode == 1 ? TIME_LIMIT - played : played), 2, BaseCanvas.screenHeight - CrossPixCanvas.sprites[0].height - TextDrawer.heights[2], 20);
    } else if (screen == 6) {
      // The result screen shows the solution rather than the player's board, and no cursor.
      drawBoard(g, clues, false);
      TextDrawer.drawText(0, g, hasWon ? texts[124] : texts[125], centerX, 4, 17);
      if (hasWon) TextDrawer.drawText(1, g, texts[126] + " " + formatTime(playTime), centerX, 4 + TextDrawer.heights[0], 17);
    }
    // The panel is painted last so that it lies over any screen.
    if (pendingDialog != null) drawDialog(g);
  }

  /** The board at the bottom right with the clue runs of each row to its left and column above. */
  private static void drawBoard(Graphics g, short rows[], boolean withCursor) {
    // Size and clue numbers always come from clues, even when rows is the board.
    int size = clues.length;
    Sprite cell = gridSprite[0];
    // The grid ends 2 px from the right edge, and its bottom sits 2 px above the clock line.
    int left = BaseCanvas.screenWidth - size * cell.width - 2;
    int top = BaseCanvas.screenHeight - CrossPixCanvas.sprites[0].height - TextDrawer.heights[2] - size * cell.height - 2;
    // Column clue numbers are stacked two pixels tighter than the font height.
    int lineHeight = TextDrawer.heights[2] - 2;
    for (int i = 0; i < size; i++) {
      int rowRuns[] = clueRuns(clues, i, false);
      StringBuffer rowText = new StringBuffer();
      for (int k = 0; k < rowRuns.length; k++)
        rowText.append(k == 0 ? "" : " ").append(rowRuns[k]);
      // Row runs are joined with spaces, e.g. "2 2", and anchor 24 (TOP | RIGHT) ends them 3 px
      // left of the grid.
      TextDrawer.drawText(2, g, rowText.toString(), left - 3, top + i * cell.height, 24);
      // Column runs stack upward, the k-th of n at top - (n - k) * lineHeight. With two runs, the
      // first is two lines up and the last sits just above the grid.
      int columnRuns[] = clueRuns(clues, i, true);
      for (int k = 0; k < columnRuns.length; k++)
        TextDrawer.drawText(2, g, "" + columnRuns[k], left + i * cell.width + (cell.width >> 1), top - (columnRuns.length - k) * lineHeight, 17);
    }
    for (int r = 0; r < size; r++)
      for (int c = 0; c < size; c++) {
        int x = left + c * cell.width;
        int y = top + r * cell.height;
        cell.draw(g, x, y);
        // The cell sprite left the clip on one cell, so it is reset before the outline and fill
        // are drawn.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        g.setColor(0x404040);
        g.drawRect(x, y, cell.width, cell.height);
        if ((rows[r] >> c & 1) != 0) {
          // Filled cells are black and inset by one pixel, which keeps the grey outline visible.
          g.setColor(0);
          g.fillRect(x + 1, y + 1, cell.width - 1, cell.height - 1);
        }
      }
    if (!withCursor) return;
    g.setColor(0xff0000);
    // The red cursor frame sits one pixel outside the cell on each side.
    g.drawRect(left + cursorX * cell.width - 1, top + cursorY * cell.height - 1, cell.width + 2, cell.height + 2);
  }

  private static void drawDialog(Graphics g) {
    Menu dialog = pendingDialog;
    int lineHeight = TextDrawer.heights[dialog.font];
    int width = BaseCanvas.screenWidth - 2 * Menu.originX;
    // A black frame (style 1) around the title line and the five-line area, 4 px wider on each
    // side.
    drawPanel(g, Menu.originX - 4, Menu.originY - lineHeight - 6, width + 8, menuAreaHeight + lineHeight + 10, 1);
    TextDrawer.drawText(dialog.font, g, dialog.title, BaseCanvas.screenWidth >> 1, Menu.originY - lineHeight - 4, 17);
    // Draws from selected, the top line of the page, for at most five lines or up to the end of
    // the text.
    int last = Math.min(dialog.selected + PAGE_LINES, dialog.count());
    for (int i = dialog.selected; i < last; i++)
      TextDrawer.drawText(dialog.font, g, dialog.items[i], Menu.originX, Menu.originY + (i - dialog.selected) * lineHeight, 20);
  }
}
