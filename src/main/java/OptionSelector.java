/*
 * Draws a horizontal option picker from sprite-sheet frames and steps through a fixed list of
 * labels, each paired with an int value. The sprite sheet is static and shared by every instance.
 * load() must therefore run before any constructor call or getRowHeight(), and unload() gives the
 * sheet back. cycle() records a change time that paint() uses to reveal the new label over 300 ms
 * and then clears. Until paint() clears it, cycle() ignores further requests.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionSelector {
   private static SpriteSheet state = null;
   private int id;
   private String[] labels;
   private int[] values;
   private int width;
   private int selected;
   private int font;
   private int textOffset;
   /**
    * Time of the last accepted change, or -1 when no change is animating; cycle() only moves the
    * selection while it is -1.
    */
   private int changeTime;
   private boolean forward;

   private OptionSelector() {
   }

   public OptionSelector(int id, String[] labels, int[] values, int maxWidth, int height) {
      this.labels = new String[labels.length];
      System.arraycopy(labels, 0, this.labels, 0, labels.length);
      this.values = new int[values.length];
      System.arraycopy(values, 0, this.values, 0, values.length);
      this.id = id;
      // Shrink the width so the middle tiles fit exactly between the end pieces
      this.width = maxWidth - (maxWidth - state.frames[17].width - state.frames[20].width) % state.frames[18].width;
      this.font = 0;
      // textOffset centers one line of the font inside the middle tile's height: (tile height -
      // font height) / 2.
      this.textOffset = state.frames[18].height;
      this.textOffset -= UiRenderer.fontHeight(this.font);
      this.textOffset /= 2;
      this.changeTime = -1;
   }

   public final void paint(Graphics graphics, int x, int y, int time) {
      // The text sits between the two arrows, which are inset 15 pixels from each edge, with 15
      // more pixels of padding and a 1-pixel gap on each side.
      int textWidth = this.width - state.frames[37].width - state.frames[36].width - 15 - 15 - 2;
      int textX = x + state.frames[36].width + 1 + 15;
      int rightX = x + this.width - state.frames[20].width;
      UiRenderer.drawFrame(graphics, state, 17, false, x, y);
      UiRenderer.drawFrame(graphics, state, 20, false, rightX, y);

      // Tiles start after the left end piece and stop at the right one; the width rounding in the
      // constructor makes them meet it with no gap.
      for(int tileX = x + state.frames[17].width; tileX < rightX; tileX += state.frames[18].width) {
         UiRenderer.drawFrame(graphics, state, 18, false, tileX, y);
      }

      // A change animates for 300 ms
      if (this.changeTime >= 0 && time - this.changeTime > 300) {
         this.changeTime = -1;
      }

      if (this.changeTime >= 0) {
         // While a change animates, the time elapsed within the 300 ms span is scaled onto the
         // font height, so the visible part of the label grows each frame.
         int progress = FixedMath.toPercent(time - this.changeTime, 300);
         int visibleHeight = FixedMath.fromPercent(UiRenderer.fontHeight(this.font), progress);
         UiRenderer.drawScrollingText(graphics, this.labels[this.selected], this.font, time, 20, false, true, textX, y + this.textOffset, textWidth, visibleHeight);
      } else {
         UiRenderer.drawScrollingText(graphics, this.labels[this.selected], this.font, time, 20, true, true, textX, y + this.textOffset, textWidth, UiRenderer.fontHeight(this.font));
      }

      int arrowY = y + (state.frames[18].height - state.frames[36].height >> 1);

      UiRenderer.drawFrame(graphics, state, 36, false, x + 15, arrowY);
      UiRenderer.drawFrame(graphics, state, 37, false, x + this.width - state.frames[37].width - 15, arrowY);
   }

   public final int cycle(boolean next, int time) {
      // A request that arrives while the previous change is still animating leaves the selection
      // alone but still returns the current value.
      if (this.changeTime < 0) {
         if (next) {
            // The selection wraps at both ends: forward from the last label returns to 0, and back
            // from 0 goes to the last label.
            ++this.selected;
            if (this.selected == this.labels.length) {
               this.selected = 0;
            }
         }

         if (!next) {
            --this.selected;
            if (this.selected < 0) {
               this.selected = this.labels.length - 1;
            }
         }

         this.changeTime = time;
         this.forward = next;
      }

      // Values are indexed by the label position, so values must hold at least as many entries as
      // labels.
      return this.values[this.selected];
   }

   public final int getValue() {
      return this.values[this.selected];
   }

   public final int getId() {
      return this.id;
   }

   public final int getWidth() {
      return this.width;
   }

   public static int getRowHeight() {
      return state.frames[18].height;
   }

   public static final void load() {
      // Loads only when nothing is held, so repeated calls do not acquire the sheet twice;
      // unload() clears it so a later load() works again.
      if (state == null) {
         state = UiRenderer.loadSheet("interface.obj", "interface.png");
         UiRenderer.acquire(state);
      }

   }

   public static final void unload() {
      if (state != null) {
         UiRenderer.release(state);
         state = null;
      }

   }
}
