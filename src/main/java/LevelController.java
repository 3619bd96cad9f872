import javax.microedition.lcdui.Graphics;

/**
 * The level itself (scene 5): the player walks a grid from its start to its exit within the
 * level's time limit, collecting bonuses on the way.
 *
 * Level N is the plain-text file "levelN.lvl": its first line is the time limit in seconds, each
 * further line a row of cells, '#' a wall, '.' floor, 'S' the start, 'E' the exit and a digit a
 * bonus, drawn as that frame of ic.png. The rows are closed by walls.
 */
public final class LevelController {
   // Pixels a cell
   private static final int CELL = 16;
   // ru.str id of level 0's hint; the others follow
   private static final int HINT_TEXT = 40;
   private static int level = -1;
   private static int timeLimit = 0;
   private static String[] grid = null;
   private static char[][] cells = null;
   private static SpriteSheet icons = null;
   private static int playerX;
   private static int playerY;
   private static int startTime;
   private static int now;
   private static int bonuses;
   private static int bonusesCollected;
   private static int hintsUsed;
   private static boolean atExit;
   private static boolean completed;
   // {bonuses collected, hints used, time in ms, score, medal grade}, or null
   private static int[] results = null;

   private LevelController() {
   }

   public static void loadLevel(int index) {
      level = index;
      String[] lines = StringTable.readLines("level" + index + ".lvl");
      // The limit is kept in milliseconds: "90" gives 90000.
      timeLimit = Integer.parseInt(lines[0].trim()) * 1000;
      // The rows are kept apart from cells so that start can rebuild the level.
      grid = new String[lines.length - 1];
      System.arraycopy(lines, 1, grid, 0, grid.length);
   }

   /**
    * One step of the loader, 0 to 100; the bonus icons are loaded at 50.
    */
   public static void loadStep(int percent) {
      if (percent == 50) {
         icons = UiRenderer.loadSheet("interface.obj", "ic.png");
         UiRenderer.acquire(icons);
      }
   }

   /**
    * Drops the level and its icons; the results stay until the next start.
    */
   public static void unload() {
      if (icons != null) {
         UiRenderer.release(icons);
         icons = null;
      }

      grid = null;
      cells = null;
   }

   /**
    * (Re)starts the level from its file: the player at the start, every bonus back, no hint used
    * and the level's clock from time.
    */
   public static void start(int time) {
      // Cells are rebuilt from the rows at each start, so collected bonuses come back.
      cells = new char[grid.length][];
      bonuses = 0;
      for (int y = 0; y < grid.length; ++y) {
         cells[y] = grid[y].toCharArray();
         for (int x = 0; x < cells[y].length; ++x) {
            if (cells[y][x] == 'S') {
               playerX = x;
               playerY = y;
            } else if (cells[y][x] >= '0' && cells[y][x] <= '9') {
               ++bonuses;
            }
         }
      }

      bonusesCollected = 0;
      hintsUsed = 0;
      startTime = now = time;
      atExit = false;
      completed = false;
      results = null;
   }

   /**
    * Keys 2/4/6/8 move the player one cell; walls stop it.
    */
   public static void handleKey(int down, int up) {
      int x = playerX;
      int y = playerY;
      // The codes are the characters '2', '8', '4' and '6'; up is not read.
      switch (down) {
         case 50:
            --y;
            break;
         case 56:
            ++y;
            break;
         case 52:
            --x;
            break;
         case 54:
            ++x;
            break;
         default:
            return;
      }

      // There is no bounds check. The walls around the rows keep x and y inside the grid.
      if (cells[y][x] == '#') {
         return;
      }

      playerX = x;
      playerY = y;
      if (cells[y][x] >= '0' && cells[y][x] <= '9') {
         ++bonusesCollected;
         // A collected bonus becomes floor, so it counts once.
         cells[y][x] = '.';
      } else if (cells[y][x] == 'E') {
         // update ends the level on its next call.
         atExit = true;
      }
   }

   /**
    * True once the level has ended: finished at the exit, or failed when its time limit has
    * passed.
    */
   public static boolean update(int time) {
      now = time;
      int elapsed = time - startTime;
      // The exit is checked before the time, so reaching it on the same update as the limit counts
      // as finished.
      if (atExit) {
         atExit = false;
         completed = true;
         // 100 a bonus and 1 a whole second left, less 50 a hint; one grade each for all the
         // bonuses, no hint and a finish within half the limit.
         int score = bonusesCollected * 100 + (timeLimit - elapsed) / 1000 - hintsUsed * 50;
         int grade = (bonusesCollected == bonuses ? 1 : 0) + (hintsUsed == 0 ? 1 : 0) + (elapsed * 2 <= timeLimit ? 1 : 0);
         results = new int[]{bonusesCollected, hintsUsed, elapsed, score < 0 ? 0 : score, grade};
         return true;
      }

      // Strictly greater: at exactly the limit the level still runs. Sound 1 plays, and the
      // results stay null.
      if (elapsed > timeLimit) {
         completed = false;
         AudioController.play(1);
         return true;
      }

      return false;
   }

   public static boolean isCompleted() {
      return completed;
   }

   public static int[] getResults() {
      return results;
   }

   public static void showHint() {
      // Dialog id 5 is the one onDialogClosed counts as a hint.
      RouteGameCanvas.showDialog(2, 5, StringTable.get(0), StringTable.get(HINT_TEXT + level));
   }

   public static void onDialogClosed(Popup popup) {
      if (popup.getId() == 5) {
         // A hint is counted when its dialog closes, not when it opens.
         ++hintsUsed;
      }
   }

   /**
    * The grid centred below a top line with the level's name and the seconds left.
    */
   public static void paint(Graphics g) {
      g.setColor(0xFEFDFE);
      g.fillRect(0, 0, 240, 320);
      // The level's name is string 76 + level.
      UiRenderer.drawString(g, 2, 2, StringTable.get(76 + level), 0);
      String seconds = String.valueOf((timeLimit - (now - startTime)) / 1000);
      UiRenderer.drawString(g, 238 - UiRenderer.stringWidth(seconds, 0), 2, seconds, 0);
      // The first row's width centres the grid on the 240-pixel screen: 12 cells give (240 - 192)
      // / 2 = 24.
      int left = 240 - cells[0].length * CELL >> 1;
      int top = UiRenderer.fontHeight(0) + 4;
      for (int y = 0; y < cells.length; ++y) {
         for (int x = 0; x < cells[y].length; ++x) {
            char cell = cells[y][x];
            g.setColor(cell == '#' ? 0x3A6EA5 : (cell == 'E' ? 0x2E8B57 : 0xE8E4D8));
            g.fillRect(left + x * CELL, top + y * CELL, CELL, CELL);
            if (cell >= '0' && cell <= '9') {
               // The digit is the frame number in ic.png.
               UiRenderer.drawFrame(g, icons, cell - '0', false, left + x * CELL, top + y * CELL);
            }
         }
      }

      g.setColor(0xD03030);
      g.fillRect(left + playerX * CELL + 2, top + playerY * CELL + 2, CELL - 4, CELL - 4);
   }
}
