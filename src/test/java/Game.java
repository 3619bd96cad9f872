import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator runs it, headless in the test's JVM, presses its keys through
 * the canvas and reads what the game holds, saves and draws.
 */
final class Game {
   static RouteGameCanvas canvas;

   private Game() {
   }

   static void start() throws Exception {
      // In-memory record store, and a 240 × 320 screen, the size pixel() paints; the JAD gives the
      // MIDlet's properties, such as its version.
      Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "--propertiesjad", "RouteGame.jad", "RouteGameMIDlet"});
      long end = System.currentTimeMillis() + 10000;
      // Keys go to this canvas through keyPressed, so it must be the current screen with its loop
      // running.
      while (!RouteGameCanvas.isLoopRunning() || !(current() instanceof RouteGameCanvas)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the canvas never showed");
         }
         Thread.sleep(20);
      }
      canvas = (RouteGameCanvas) current();
   }

   static Displayable current() {
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   /** Starts the game and answers the sound question; returns in the main menu. */
   static void toMenu(boolean sound) throws Exception {
      start();
      popup();
      if (!sound) {
         // 56 (key 8) moves the question's choice from yes to no; 53 (key 5) confirms.
         press(56);
      }
      press(53);
      // The loader runs after the answer, so reaching the menu can take a while.
      until(3, 20000);
   }

   /** Cycles the main menu to the item and chooses it. */
   static void menu(int item) throws Exception {
      OptionSelector menu = (OptionSelector) get("menuPanel");
      // The menu has at most 7 items, so 8 right presses visit them all; the assert catches an
      // item that is absent.
      for (int i = 0; i < 8 && menu.getValue() != item; ++i) {
         press(54);
         // Gives the selector time to finish its move before the next press; MainMenuTest waits
         // the same.
         Thread.sleep(350);
      }
      assertEquals(item, menu.getValue());
      press(53);
   }

   /** Starts the game over what an earlier session saved (see seed), sound on; returns in the menu. */
   static void toMenuSaved(int maxUnlocked, int level, int score, int grade) throws Exception {
      start();
      popup();
      // Written while the start question waits, before the answer starts the loader; ProgressTest
      // shows the saved values come back in the menu.
      seed(maxUnlocked, level, score, grade);
      press(53);
      until(3, 20000);
   }

   /** Leaves the level through the pause menu's Exit, answered yes; returns in the main menu. */
   static void exitLevel() throws Exception {
      // -6 is the left softkey. The pause menu lists Continue, Hint, Restart, Sound and Exit, so
      // four moves down reach Exit.
      press(-6);
      popup();
      for (int i = 0; i < 4; ++i) {
         press(56);
      }
      press(53);
      // Popup 6 asks to confirm leaving the level.
      assertEquals(6, popup().getId());
      press(53);
      until(3, 10000);
   }

   static void press(int key) throws Exception {
      // Each half waits for the loop, so a press and its release never fall into the same update.
      canvas.keyPressed(key);
      settle("keyDownCode");
      canvas.keyReleased(key);
      settle("keyUpCode");
   }

   /** Waits until the loop has taken the key code and the frame after it is drawn. */
   private static void settle(String code) throws Exception {
      long end = System.currentTimeMillis() + 3000;
      while (System.currentTimeMillis() < end) {
         synchronized (canvas) {
            // 0x7FFFFFFA is the empty key code, as NONE in StringTableTest, so the loop has taken
            // the key. It is read under the canvas lock, between two updates.
            if (((Integer) get(code)).intValue() == 0x7FFFFFFA && ((Boolean) get("frameDrawn")).booleanValue()) {
               return;
            }
         }
         Thread.sleep(2);
      }
   }

   /** A static field of the canvas, or of the class given. */
   static Object get(String field) throws Exception {
      return get(RouteGameCanvas.class, field);
   }

   static Object get(Class<?> owner, String field) throws Exception {
      Field f = owner.getDeclaredField(field);
      f.setAccessible(true);
      // Null is passed as the instance, so only static fields can be read this way.
      return f.get(null);
   }

   /** The scene, read between two updates of the loop. */
   static int scene() throws Exception {
      synchronized (canvas) {
         // sceneParams[0] holds the scene id.
         return ((int[]) get("sceneParams"))[0];
      }
   }

   static Popup dialog() throws Exception {
      synchronized (canvas) {
         return (Popup) get("dialog");
      }
   }

   /** Waits until the scene is id, for at most ms. */
   static void until(int id, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (scene() != id) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("scene " + scene() + " instead of " + id);
         }
         Thread.sleep(20);
      }
   }

   /** Waits until a popup is fully open and takes the keys, and returns it. */
   static Popup popup() throws Exception {
      long end = System.currentTimeMillis() + 5000;
      // Being shown is not enough, because keys reach the popup only once inputMode is 1.
      while (dialog() == null || !dialog().isShown() || ((Byte) get("inputMode")).byteValue() != 1) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("no popup opened");
         }
         Thread.sleep(20);
      }
      return dialog();
   }

   /**
    * The colour of x, y in the next frame the game draws: the helper paints the canvas, as the
    * display does, when the loop has a new frame ready.
    */
   static int pixel(int x, int y) throws Exception {
      Image frame = Image.createImage(240, 320);
      for (boolean drawn = false; !drawn; Thread.sleep(1)) {
         synchronized (canvas) {
            // frameDrawn false means the loop has a frame not yet painted; painting it here under
            // the lock takes that frame.
            if (!((Boolean) get("frameDrawn")).booleanValue()) {
               canvas.paint(frame.getGraphics());
               drawn = true;
            }
         }
      }
      int[] rgb = new int[1];
      frame.getRGB(rgb, 0, 1, x, y, 1, 1);
      // getRGB gives ARGB, and the mask drops alpha so colours compare as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   /** What an earlier session saved: sound on, maxUnlocked, and one level's best score and medal. */
   static void seed(int maxUnlocked, int level, int score, int grade) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Record layout: three booleans (the second is sound, as ExitTest reads it), the int
      // maxUnlocked at offset 3, then 26 shorts from offset 7.
      out.writeBoolean(true);
      out.writeBoolean(true);
      out.writeBoolean(false);
      out.writeInt(maxUnlocked);
      for (int i = 0; i < 26; ++i) {
         // Two shorts per level, score then grade, for levels 0 to 12. For example, level 1 puts
         // its score in short 2 and its grade in short 3.
         out.writeShort(i == level << 1 ? score : (i == (level << 1) + 1 ? grade : 0));
      }
      // saved() opens the same store, and true creates it in the empty in-memory store.
      RecordStore store = RecordStore.openRecordStore("sd_14HFF24_xy8", true);
      store.addRecord(bytes.toByteArray(), 0, bytes.size());
      store.closeRecordStore();
   }

   /** The game's saved record. */
   static byte[] saved() throws Exception {
      RecordStore store = RecordStore.openRecordStore("sd_14HFF24_xy8", false);
      // The game must keep exactly one record.
      assertEquals(1, store.getNumRecords());
      byte[] record = store.enumerateRecords(null, null, false).nextRecord();
      store.closeRecordStore();
      return record;
   }

   /** Walks level n from its start to its exit along the shortest path, pressing 2/4/6/8. */
   static void walk(int n) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(Game.class.getResourceAsStream("/level" + n + ".lvl")));
      List<String> rows = new ArrayList<String>();
      // The first line of a level file is not part of the grid.
      in.readLine();
      for (String row; (row = in.readLine()) != null;) {
         rows.add(row);
      }
      // Rows must all have the same width, and cells are numbered row × w + column.
      int w = rows.get(0).length();
      int[] from = new int[w * rows.size()];
      java.util.Arrays.fill(from, -1);
      List<Integer> queue = new ArrayList<Integer>();
      for (int i = 0; i < from.length; ++i) {
         if (rows.get(i / w).charAt(i % w) == 'S') {
            queue.add(i);
            // A start cell points to itself, which ends the walk back below.
            from[i] = i;
         }
      }
      int exit = -1;
      // Breadth-first, so the first E reached is the fewest steps away. Neighbours are not bounds
      // checked, so the grid must be closed by '#' on every edge, and E must be reachable.
      for (int q = 0; q < queue.size(); ++q) {
         int cell = queue.get(q);
         if (rows.get(cell / w).charAt(cell % w) == 'E') {
            exit = cell;
            break;
         }
         for (int next : new int[]{cell - 1, cell + 1, cell - w, cell + w}) {
            if (from[next] < 0 && rows.get(next / w).charAt(next % w) != '#') {
               from[next] = cell;
               queue.add(next);
            }
         }
      }
      List<Integer> keys = new ArrayList<Integer>();
      for (int cell = exit; from[cell] != cell; cell = from[cell]) {
         int step = cell - from[cell];
         // +1 is right (6), -1 is left (4), +w is down (8) and -w is up (2). Adding at the front
         // turns the exit-to-start trail into start-to-exit order.
         keys.add(0, step == 1 ? 54 : step == -1 ? 52 : step == w ? 56 : 50);
      }
      for (int key : keys) {
         press(key);
      }
   }
}
