/*
 * Animated panel that opens and closes vertically around a given center line. It can show a title,
 * a wrapped message, a scrollable menu, a pair of choices, an icon, corner labels, and a
 * character-picker text input. Sprite sheets, pre-rendered top and bottom edge images and the
 * panel heights are static, so load(Screen) must run before construction and all instances share
 * one animated height. Callers set the content, call open(), then call paint() each frame with the
 * current time. paint() advances the phase, applies any deferred scroll request and returns true
 * once the panel is closed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Popup {
   private static SpriteSheet state = null;
   private static SpriteSheet iconSheet = null;
   private static boolean loaded = false;
   private static Image topSprite = null;
   private static Image bottomSprite = null;
   private static int iconSize = 0;
   private static int textMargin = 0;
   /**
    * Current panel height in fixed point, moving between collapsedHeight and fullHeight.
    */
   private static long currentHeight = 0L;
   /**
    * Height of a closed panel, set in load() from the edge frames; shared by all instances, like
    * currentHeight and fullHeight.
    */
   private static long collapsedHeight = 0L;
   private static long fullHeight = 0L;
   private static int screenWidth = 0;
   /**
    * Opening speed in fixed point per elapsed time unit; closing uses closeSpeed, twice this value,
    * so a popup closes in half the time it takes to open.
    */
   private static long openSpeed = FixedMath.toFixed(240);
   private static long closeSpeed = openSpeed << 1;

   // 1 = opening, 2 = open, 3 = closing, 4 = closed
   private byte phase = -1;
   private long phaseStart = 0L;
   private String title = null;
   private short titleWidth = 0;
   // -1 = no choice shown, otherwise the highlighted one of the two choices
   private byte choice = -1;
   private int id = -1;
   private String message = null;
   private String[] lines = null;
   private String[] cachedLines = null;
   /**
    * Index of the first visible wrapped line.
    */
   private int scrollLine = 0;
   /**
    * Highlighted menu row in menu mode, or a character index into message in input mode; dismiss()
    * sets it to -1.
    */
   private int cursor = 0;
   /**
    * Pending scroll direction from scroll(): -1 up, 1 down, 0 none. It is applied and cleared by
    * the next paint() that has lines, because the page size is only known there.
    */
   private byte scrollRequest = 0;
   private int icon = -1;
   private int[] menuValues = null;
   /**
    * Text built by editInput(); while it is non-null, paint() switches to the character-picker
    * layout.
    */
   private String input = null;
   private String leftLabel = null;
   private String rightLabel = null;

   public Popup(int id, int maxHeight) {
      // fullHeight is static, so the most recently constructed popup sets the open height for all
      // of them, and the shared height restarts from collapsedHeight.
      this.id = id;
      fullHeight = FixedMath.toFixed(maxHeight);
      currentHeight = collapsedHeight;
   }

   public final boolean paint(Graphics gfx, long now, int centerY) {
      // Phases -1, 2 and 4 leave the height unchanged; only phases 1 and 3 animate it.
      switch(this.phase) {
         case 1:
            // Height grows linearly with time since open(); it is clamped to fullHeight before it
            // can overshoot.
            currentHeight = collapsedHeight + FixedMath.mul(FixedMath.toFixed(now - this.phaseStart), openSpeed);
            if (currentHeight >= fullHeight) {
               this.phase = 2;
               this.phaseStart = now;
               currentHeight = fullHeight;
            }
            break;
         case 3:
            // Closing always starts from fullHeight, whatever the height was when close() was
            // called.
            currentHeight = fullHeight - FixedMath.mul(FixedMath.toFixed(now - this.phaseStart), closeSpeed);
            if (currentHeight <= collapsedHeight) {
               currentHeight = collapsedHeight;
               this.phase = 4;
               this.phaseStart = now;
            }
            break;
         default:
            break;
      }

      int height = FixedMath.toInt(currentHeight);

      // The panel is centered vertically on centerY; anchor 20 is Graphics.TOP | Graphics.LEFT.
      int top = centerY - (height >> 1);
      int right = 0 + screenWidth;
      int bottom = top + height;

      gfx.drawImage(topSprite, 0, top, 20);
      gfx.drawImage(bottomSprite, 0, bottom - bottomSprite.getHeight(), 20);
      // The content area excludes the 23-pixel band at each edge image, the same band in which
      // load() centers the bar decorations.
      bottom -= 23;
      top += 23;

      gfx.setColor(16514814);
      gfx.fillRect(0, top, screenWidth, bottom - top);

      if (this.rightLabel != null) {
         // Corner labels are bottom-aligned to the bottom edge image, the right one mirrored
         // against the right screen edge.
         int labelY = bottom + 23 - state.frames[5].height;
         drawLabel(gfx, right - state.frames[5].width, labelY, this.rightLabel, true);
      }

      if (this.leftLabel != null) {
         drawLabel(gfx, 0, bottom + 23 - state.frames[5].height, this.leftLabel, false);
      }

      if (this.phase == 2) {
         if (this.title != null && this.title.length() > 0) {
            UiRenderer.drawString(gfx, 0 + (screenWidth - this.titleWidth >> 1), top, this.title, 0);
            // The title takes one font line plus 8 pixels of spacing off the top of the content
            // area.
            top += UiRenderer.fontHeight(0) + 3;
            top += 5;
         }

         if (this.choice >= 0) {
            String[] options = new String[]{StringTable.get(2), StringTable.get(5)};
            // Choice 1 is on the bottom line and choice 0 one line above it; the two frame-34
            // markers bracket the highlighted option 2 pixels from its text.
            int optionY = bottom - UiRenderer.fontHeight(0);
            if (this.choice == 0) {
               optionY -= UiRenderer.fontHeight(0);
            }

            int optionWidth = UiRenderer.stringWidth(options[this.choice], 0);
            int optionX = 0 + (screenWidth - optionWidth) / 2;
            UiRenderer.drawFrame(gfx, state, 34, false, optionX - (state.frames[34].width + 2), optionY + (UiRenderer.fontHeight(0) - state.frames[34].height) / 2);
            UiRenderer.drawFrame(gfx, state, 34, false, optionX + optionWidth + 2, optionY + (UiRenderer.fontHeight(0) - state.frames[34].height) / 2);
            // Both options are drawn as a two-line block at the bottom, and bottom then moves
            // above it with a 6-pixel gap so the message cannot overlap it.
            int blockHeight = (UiRenderer.fontHeight(0) << 1) + UiRenderer.lineSpacing[0];
            UiRenderer.drawText(gfx, options, 0, bottom - blockHeight, screenWidth, blockHeight, 0, 0, true, null);
            bottom -= blockHeight + 3;
            bottom -= 3;
         }

         if (this.icon >= 0) {
            // The icon slides in from the left edge during the opening time
            int slideTime = FixedMath.roundToInt(FixedMath.div(fullHeight - collapsedHeight, openSpeed));
            // The icon ends centered in the left column of iconSize pixels; with iconSize 60 and
            // an icon 32 wide it stops at x = 14.
            int iconTargetX = iconSize - iconSheet.frames[this.icon].width >> 1;
            int iconX = FixedMath.interpolate(now, this.phaseStart, 0 - iconSheet.frames[this.icon].width, iconTargetX, slideTime);
            int iconY = (bottom - top - iconSheet.frames[this.icon].height >> 1) + top;
            UiRenderer.drawFrame(gfx, iconSheet, this.icon, false, iconX, iconY);
         }

         byte savedLineSpacing = 0;
         byte savedLetterSpacing = 0;
         if (this.message != null) {
            // Input mode widens letter spacing to 2 and restores the saved values after drawing.
            // The message is kept, because moveCursor() and editInput() index into it.
            if (this.input != null) {
               savedLineSpacing = UiRenderer.lineSpacing[0];
               savedLetterSpacing = UiRenderer.letterSpacing[0];
               UiRenderer.letterSpacing[0] = 2;
               if (this.lines == null) {
                  // The leading newline makes lines[0] a blank row, which is where the input
                  // string is later drawn; this wrapping happens only once.
                  this.lines = UiRenderer.wrapText(new StringBuffer().append('\n').append(this.message).toString(), 0, screenWidth - textMargin - textMargin);
               }
            } else {
               if (this.icon < 0) {
                  this.lines = UiRenderer.wrapText(this.message, 0, screenWidth - (textMargin << 1));
               } else {
                  this.lines = UiRenderer.wrapText(this.message, 0, screenWidth - textMargin - iconSize);
               }

               // Clearing message means the text is wrapped once per setText() call; the width
               // depends on whether an icon column is reserved.
               this.message = null;
            }
         }

         if (this.lines != null) {
            // Total height is one font height per line plus spacing between lines; for example, 5
            // lines at height 12 with spacing 2 give 60 + 8 = 68.
            int textHeight = this.lines.length * UiRenderer.fontHeight(0) + UiRenderer.lineSpacing[0] * (this.lines.length - 1);
            int visibleLines = this.lines.length;
            boolean arrowsShown = false;
            if (textHeight > bottom - top) {
               // When the text overflows, a row for the arrow frames plus 1 pixel is reserved at
               // the bottom, and the page size is recomputed from what remains.
               textHeight = bottom - top - state.frames[35].height - 1;
               visibleLines = UiRenderer.linesInHeight(textHeight, 0);
               // The up arrow shows when lines are hidden above, and the down arrow (frame 23)
               // when lines remain below the page.
               if (this.scrollLine != 0) {
                  arrowsShown = true;
                  UiRenderer.drawFrame(gfx, state, 35, false, 0 + (screenWidth - (state.frames[35].width << 1)) / 2, bottom - state.frames[35].height);
               }

               if (this.scrollLine + visibleLines < this.lines.length) {
                  arrowsShown = true;
                  UiRenderer.drawFrame(gfx, state, 23, false, 0 + (screenWidth - (state.frames[35].width << 1)) / 2 + state.frames[35].width, bottom - state.frames[35].height);
               }
            }

            if (this.scrollRequest < 0) {
               if (this.menuValues != null) {
                  this.cursor--;
                  if (this.cursor < 0) {
                     this.cursor = 0;
                  }

                  if (this.cursor < this.scrollLine) {
                     this.scrollLine = this.cursor;
                  }
               } else {
                  // Text mode pages by whole screens and stops at 0 when scrolling up.
                  this.scrollLine -= visibleLines;
                  if (this.scrollLine < 0) {
                     this.scrollLine = 0;
                  }
               }

               this.scrollRequest = 0;
            } else if (this.scrollRequest > 0) {
               if (this.menuValues != null) {
                  this.cursor++;
                  if (this.cursor == this.lines.length) {
                     this.cursor--;
                  }

                  // Menu mode keeps the cursor inside the window; with 4 visible lines, moving the
                  // cursor to 4 from scrollLine 0 sets scrollLine to 1.
                  if (this.cursor >= this.scrollLine + visibleLines) {
                     this.scrollLine = this.cursor - visibleLines + 1;
                  }
               } else {
                  // Paging past the end is undone. With 10 lines and 4 visible, scrollLine goes 0,
                  // 4, 8, and 12 is reverted to 8.
                  this.scrollLine += visibleLines;
                  if (this.scrollLine >= this.lines.length) {
                     this.scrollLine -= visibleLines;
                  }
               }

               this.scrollRequest = 0;
            }

            // The text block is centered in the content area above the arrow row, when that row is
            // shown.
            int textY = top + (bottom - top - (arrowsShown ? state.frames[35].height + 1 : 0) - textHeight >> 1);
            if (this.menuValues != null) {
               int itemWidth = UiRenderer.stringWidth(this.lines[this.cursor], 0);
               int itemX = 0 + (screenWidth - itemWidth) / 2;
               // The offset is negative when the cursor is below the first visible line. With
               // scrollLine 1, cursor 3 and a line pitch of 14 it is -28, which moves the markers
               // 28 pixels down.
               int itemOffset = (this.scrollLine - this.cursor) * (UiRenderer.fontHeight(0) + UiRenderer.lineSpacing[0]);
               UiRenderer.drawFrame(gfx, state, 34, false, itemX - (state.frames[34].width + 2), textY - itemOffset + (UiRenderer.fontHeight(0) - state.frames[34].height) / 2);
               UiRenderer.drawFrame(gfx, state, 34, false, itemX + itemWidth + 2, textY - itemOffset + (UiRenderer.fontHeight(0) - state.frames[34].height) / 2);
            }

            int textX;
            int textWidth;
            if (this.icon < 0) {
               textX = 0 + textMargin;
               textWidth = screenWidth - (textMargin << 1);
            } else {
               textX = 0 + iconSize;
               textWidth = screenWidth - (textMargin + iconSize);
            }

            // The wrapped grid is drawn first with the widened spacing. The spacing is then
            // restored, and the input string is drawn over a filled bar on the blank first row.
            if (this.input != null) {
               UiRenderer.drawText(gfx, this.lines, textX, textY, textWidth, textHeight + UiRenderer.fontHeight(0), 0, this.scrollLine, false, null);
               drawCursor(gfx, textX, textY, this.cursor, this.lines, 0);
               UiRenderer.lineSpacing[0] = savedLineSpacing;
               UiRenderer.letterSpacing[0] = savedLetterSpacing;
               gfx.setColor(8253520);
               gfx.fillRect(textX, textY, textWidth, UiRenderer.heights[0]);
               UiRenderer.drawString(gfx, textX, textY, this.input, 0);
            } else {
               UiRenderer.drawText(gfx, this.lines, textX, textY, textWidth, textHeight, 0, this.scrollLine, true, null);
            }
         }
      }

      if (this.phase == 4) {
         // True tells the caller the closing animation has finished.
         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws frame 5 as the label background, mirrored when flipped. The text is then centered in
    * the box of frame 28, positioned relative to frame 5's offset.
    */
   private static void drawLabel(Graphics gfx, int x, int y, String text, boolean flipped) {
      UiRenderer.drawFrame(gfx, state, 5, flipped, x, y);
      x += state.frames[28].x - state.frames[5].x;
      y += state.frames[28].y - state.frames[5].y;
      x += (state.frames[28].width - UiRenderer.stringWidth(text, 0)) >> 1;
      y += (state.frames[28].height - UiRenderer.fontHeight(0)) >> 1;
      UiRenderer.drawString(gfx, x, y, text, 0);
   }

   // Outlines the character at the given position; the first line is the blank one added before the text
   private static void drawCursor(Graphics graphics, int x, int y, int position, String[] text, int font) {
      graphics.setColor(16711422);
      int cursorX = x;
      int cursorY = y;
      int passed = 0;
      int cursorWidth = 0;

      // Lines are walked from index 1, counting characters until the one holding position. With
      // lines[1] = "ABCDE" and lines[2] = "FGH", position 6 lands on "G" at row 2.
      for(int line = 1; line < text.length; ++line) {
         if (position < passed + text[line].length()) {
            cursorY += line * (UiRenderer.heights[0] + UiRenderer.lineSpacing[0]);
            cursorX += UiRenderer.stringWidth(text[line].substring(0, position - passed), 0) + (position - passed == 0 ? 0 : UiRenderer.letterSpacing[0]);
            // drawRect spans width + 1 pixels, hence the -1 to outline exactly one character.
            cursorWidth = UiRenderer.stringWidth(text[line].substring(position - passed, position - passed + 1), 0) - 1;
            break;
         }

         passed += text[line].length();
      }

      // If position lies past the text, the rectangle stays at the text origin with zero width.
      graphics.drawRect(cursorX, cursorY, cursorWidth, UiRenderer.heights[0]);
   }

   public final void moveCursor(int step) {
      // MAX_VALUE and MIN_VALUE move one wrapped row down or up by the length of lines[1]; other
      // steps below 2 are added directly. The result is always clamped to the message's character
      // range.
      if (step == Integer.MAX_VALUE) {
         this.cursor = StringTable.clamp(this.cursor + this.lines[1].length(), 0, this.message.length() - 1);
      } else if (step == Integer.MIN_VALUE) {
         this.cursor = StringTable.clamp(this.cursor - this.lines[1].length(), 0, this.message.length() - 1);
      } else if (step < 2) {
         this.cursor = StringTable.clamp(this.cursor + step, 0, this.message.length() - 1);
      }

   }

   public final void editInput(boolean append) {
      if (append) {
         // Appending copies the message character under the cursor, up to 15 characters; otherwise
         // the last character is removed if there is one.
         if (this.input.length() < 15) {
            this.input = new StringBuffer().append(this.input).append(this.message.substring(this.cursor, this.cursor + 1)).toString();
         }
      } else if (this.input.length() > 0) {
         this.input = this.input.substring(0, this.input.length() - 1);
      }

   }

   public final void open(long when) {
      this.phase = 1;
      this.phaseStart = when;
   }

   public final void close(long when) {
      this.phase = 3;
      this.phaseStart = when;
   }

   public static final void load(Screen screen) {
      if (!loaded) {
         // The sheet is reused if already present and otherwise loaded from its object first. Both
         // sheets are acquired here and released in unload().
         state = UiRenderer.getSheet("interface.obj", "interface.png");
         if (state == null) {
            UiRenderer.loadObject("interface.obj");
            state = UiRenderer.getSheet("interface.obj", "interface.png");
         }

         UiRenderer.acquire(state);
         iconSheet = UiRenderer.getSheet("interface.obj", "ic.png");
         UiRenderer.acquire(iconSheet);
         // The closed height is the top edge height plus the taller of the bottom edge and the
         // label frame.
         collapsedHeight = FixedMath.toFixed(state.frames[3].height + (state.frames[2].height > state.frames[5].height ? state.frames[2].height : state.frames[5].height));
         screenWidth = screen.width;
         // The icon column is 25% of the screen width, and the side text margin is 17%.
         iconSize = FixedMath.fromPercent(screen.width, 25);
         textMargin = FixedMath.fromPercent(screen.width, 17);
         topSprite = Image.createImage(screenWidth, state.frames[3].height);
         Graphics graphics = topSprite.getGraphics();

         int tileX;
         // Using <= lets the last tile overhang the image, so a partial tile still covers the
         // right edge.
         for(tileX = 0; tileX <= topSprite.getWidth(); tileX += state.frames[3].width) {
            UiRenderer.drawFrame(graphics, state, 3, false, tileX, 0);
         }

         UiRenderer.drawFrame(graphics, state, 14, false, state.frames[14].width, 23 - state.frames[14].height >> 1);

         int barY = 23 - state.frames[15].height >> 1;
         // Bar tiles are clipped between the two frame-14 end caps, each inset one cap width from
         // its side.
         for(tileX = state.frames[14].width << 1; tileX < topSprite.getWidth() - (state.frames[14].width << 1); tileX += state.frames[15].width) {
            UiRenderer.drawFrameClipped(graphics, state, 15, false, tileX, barY, state.frames[14].width << 1, barY, topSprite.getWidth() - (state.frames[14].width << 2), state.frames[15].height);
         }

         UiRenderer.drawFrame(graphics, state, 14, true, topSprite.getWidth() - (state.frames[14].width << 1), 23 - state.frames[14].height >> 1);
         bottomSprite = Image.createImage(screenWidth, state.frames[2].height);
         graphics = bottomSprite.getGraphics();

         for(tileX = 0; tileX <= bottomSprite.getWidth(); tileX += state.frames[2].width) {
            UiRenderer.drawFrame(graphics, state, 2, false, tileX, 0);
         }

         // In the bottom image, the caps and bar are centered in its lowest 23 pixels, mirroring
         // the top image's uppermost band.
         UiRenderer.drawFrame(graphics, state, 14, false, state.frames[14].width, bottomSprite.getHeight() - 23 + (23 - state.frames[14].height) / 2);

         barY = bottomSprite.getHeight() - 23 + (23 - state.frames[15].height) / 2;
         for(tileX = state.frames[14].width << 1; tileX < topSprite.getWidth() - (state.frames[14].width << 1); tileX += state.frames[15].width) {
            UiRenderer.drawFrameClipped(graphics, state, 15, false, tileX, barY, state.frames[14].width << 1, barY, topSprite.getWidth() - (state.frames[14].width << 2), state.frames[15].height);
         }

         UiRenderer.drawFrame(graphics, state, 14, true, topSprite.getWidth() - (state.frames[14].width << 1), bottomSprite.getHeight() - 23 + (23 - state.frames[14].height) / 2);
         loaded = true;
      }

   }

   public static final void unload() {
      // Clears the flag, so the next load() rebuilds the sheets and edge images.
      if (loaded) {
         UiRenderer.release(state);
         state = null;
         bottomSprite = null;
         topSprite = null;
         UiRenderer.release(iconSheet);
         iconSheet = null;
         loaded = false;
      }
   }

   public final void setTitle(String title) {
      // A null title is stored as empty, which paint() skips.
      if (title == null) {
         title = "";
      }

      this.title = title;
      this.titleWidth = (short)UiRenderer.stringWidth(this.title, 0);
   }

   public final int getId() {
      return this.id;
   }

   public final void setText(String text) {
      // Text and menu are exclusive: a menu must first be cleared with setMenu(null, ...).
      if (this.menuValues != null) {
         System.out.println("Setting a text is illegal while menu is active.");
         throw new IllegalStateException();
      } else {
         this.cachedLines = null;
         // An empty string counts as no text. Clearing lines, scroll position and any pending
         // scroll makes the next paint() rewrap from the top.
         if (text.length() == 0) {
            text = null;
         }

         this.message = text;
         this.lines = null;
         this.scrollLine = 0;
         this.scrollRequest = 0;
      }
   }

   public final void scroll(boolean down) {
      // The request is only recorded here; paint() applies it.
      this.scrollRequest = (byte)(down ? 1 : -1);
   }

   public final void setIcon(int frame) {
      this.icon = frame;
   }

   public final void enableChoice(boolean enabled) {
      // Highlights the first choice, which makes paint() draw the choice rows.
      this.choice = 0;
   }

   public final void toggleChoice() {
      if (this.choice == 0) {
         this.choice = 1;
      } else if (this.choice == 1) {
         this.choice = 0;
      }

   }

   public final String getInput() {
      return this.input;
   }

   public final byte getChoice() {
      return this.choice;
   }

   public final boolean isHidden() {
      if (this.phase == 4) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isShown() {
      if (this.phase == 2) {
         return true;
      } else {
         return false;
      }
   }

   public final void showOpened(int when) {
      // Jumps straight to fully open, skipping the opening animation; the icon slide starts from
      // this time.
      this.phase = 2;
      currentHeight = fullHeight;
      this.phaseStart = when;
   }

   public final void setMenu(int[] values, String[] labels) {
      // The labels become the wrapped lines directly, without rewrapping. Passing null values
      // turns menu mode off, and cursor and scroll restart at the top.
      this.cachedLines = null;
      this.lines = null;
      this.message = null;
      if (values == null) {
         this.menuValues = null;
         this.lines = null;
      } else {
         this.menuValues = new int[values.length];
         System.arraycopy(values, 0, this.menuValues, 0, values.length);
         this.lines = new String[labels.length];
         System.arraycopy(labels, 0, this.lines, 0, labels.length);
      }

      this.scrollRequest = 0;
      this.scrollLine = 0;
      this.cursor = 0;
   }

   public final int getSelectedValue() {
      // Returns -1 when no menu is set or after dismiss().
      if (this.menuValues != null && this.cursor >= 0) {
         return this.menuValues[this.cursor];
      } else {
         return -1;
      }
   }

   public final void setLabels(String left, String right) {
      this.leftLabel = left;
      this.rightLabel = right;
   }

   public final void dismiss(int when) {
      // The cursor and choice are cleared before closing, so getSelectedValue() and getChoice()
      // report -1 afterwards.
      this.cursor = -1;
      this.choice = -1;
      this.close(when);
   }

   public final String getRightLabel(boolean unused) {
      return this.rightLabel;
   }
}
