import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws frames of sprite sheets and text in the bitmap font, and keeps the loaded sheets and
 * images.
 *
 * An object file is plain text, one frame a line: "image name.png" starts the frames of that
 * image, each following line "x y width height" is its next frame, and a line "chars ..." in a
 * font gives, in frame order, the character that each frame draws.
 */
public final class UiRenderer {
   // Font metrics, one entry a font
   public static final int[] heights = new int[1];
   /**
    * Pixels between glyphs and between lines; one entry a font.
    */
   public static final byte[] letterSpacing = new byte[]{1};
   public static final byte[] lineSpacing = new byte[]{2};
   // Resource name -> Image, shared with AnimationPlayer, which releases them
   static final Hashtable images = new Hashtable();
   // "object file:image" -> SpriteSheet
   private static final Hashtable sheets = new Hashtable();
   private static SpriteSheet font = null;

   private UiRenderer() {
   }

   public static void loadObject(String obj) {
      String[] lines = StringTable.readLines(obj);
      SpriteSheet sheet = null;
      Vector frames = new Vector();
      // The loop runs one past the end, so the last sheet's frames are stored by the same branch
      // as at an "image" line.
      for (int i = 0; i <= lines.length; ++i) {
         if (i == lines.length || lines[i].startsWith("image ")) {
            if (sheet != null) {
               sheet.frames = new Screen[frames.size()];
               frames.copyInto(sheet.frames);
               frames.removeAllElements();
            }

            if (i < lines.length) {
               sheet = new SpriteSheet(lines[i].substring(6));
               // The key joins the object file and the image, so one image named in two object
               // files makes two sheets.
               sheets.put(obj + ":" + sheet.name, sheet);
            }
         } else if (lines[i].startsWith("chars ")) {
            // The characters belong to the sheet started last.
            sheet.chars = lines[i].substring(6);
         } else if (lines[i].length() > 0) {
            int[] frame = StringTable.parseInts(lines[i], 0);
            frames.addElement(new Screen(frame[0], frame[1], frame[2], frame[3]));
         }
      }
   }

   /**
    * The sheet of image png in object file obj, or null before that file is read.
    */
   public static SpriteSheet getSheet(String obj, String png) {
      return (SpriteSheet)sheets.get(obj + ":" + png);
   }

   public static SpriteSheet loadSheet(String obj, String png) {
      // The whole object file is read only when the sheet is missing, and that registers every
      // sheet in the file. An image the file does not name still gives null, and each call reads
      // the file again.
      if (getSheet(obj, png) == null) {
         loadObject(obj);
      }

      return getSheet(obj, png);
   }

   /**
    * Counts one more user; the first loads the image.
    */
   public static void acquire(SpriteSheet sheet) {
      // The old count is compared, so only the first user loads the image.
      if (sheet.users++ == 0) {
         sheet.image = createImage(sheet.name);
      }
   }

   /**
    * Counts one user less; the image is dropped after the last.
    */
   public static void release(SpriteSheet sheet) {
      if (--sheet.users == 0) {
         sheet.image = null;
      }
   }

   public static void setFontSheet(SpriteSheet sheet) {
      font = sheet;
      // The font's line height is the height of its first glyph.
      heights[0] = sheet.frames[0].height;
   }

   private static Image createImage(String name) {
      try {
         return Image.createImage("/" + name);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * A resource image, loaded once and kept until AnimationPlayer releases it.
    */
   public static Image loadImage(String name) {
      Image image = (Image)images.get(name);
      // Images are cached by name, so each is decoded once until released.
      if (image == null) {
         image = createImage(name);
         images.put(name, image);
      }

      return image;
   }

   /**
    * Draws the frame with its top-left corner at x, y, mirrored when flipped.
    */
   public static void drawFrame(Graphics g, SpriteSheet sheet, int frame, boolean flipped, int x, int y) {
      Screen f = sheet.frames[frame];
      // TRANS_MIRROR flips the frame left to right. With the TOP | LEFT anchor it still covers x
      // to x + width.
      g.drawRegion(sheet.image, f.x, f.y, f.width, f.height, flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawFrameClipped(Graphics g, SpriteSheet sheet, int frame, boolean flipped, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedWidth = g.getClipWidth();
      int savedHeight = g.getClipHeight();
      // clipRect intersects the current clip, so the frame never draws outside it. The old clip is
      // restored after.
      g.clipRect(clipX, clipY, clipWidth, clipHeight);
      drawFrame(g, sheet, frame, flipped, x, y);
      g.setClip(savedX, savedY, savedWidth, savedHeight);
   }

   public static int fontHeight(int font) {
      return heights[font];
   }

   public static int stringWidth(String s, int fontId) {
      int width = 0;
      for (int i = 0; i < s.length(); ++i) {
         // The one font sheet serves every fontId, which only picks the spacing. A character with
         // no glyph is skipped and adds no width. Spacing goes before each glyph after index 0:
         // glyphs 5 and 6 wide with spacing 1 give 12.
         int glyph = font.chars.indexOf(s.charAt(i));
         if (glyph >= 0) {
            width += font.frames[glyph].width + (i > 0 ? letterSpacing[fontId] : 0);
         }
      }

      return width;
   }

   public static void drawString(Graphics g, int x, int y, String s, int fontId) {
      for (int i = 0; i < s.length(); ++i) {
         int glyph = font.chars.indexOf(s.charAt(i));
         if (glyph >= 0) {
            drawFrame(g, font, glyph, false, x, y);
            // The spacing after the last glyph is drawn past the width stringWidth reports.
            x += font.frames[glyph].width + letterSpacing[fontId];
         }
      }
   }

   /**
    * Breaks text at '\n' and between words so that each line fits width; a word wider than width
    * stands on a line of its own.
    */
   public static String[] wrapText(String text, int fontId, int width) {
      Vector lines = new Vector();
      int start = 0;
      // "<=" lets text ending in '\n' give a last empty line, and "" gives one empty line.
      while (start <= text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         String line = "";
         int wordStart = start;
         while (wordStart < end) {
            int wordEnd = text.indexOf(' ', wordStart);
            // A space past this line's '\n' belongs to the next line.
            if (wordEnd < 0 || wordEnd > end) {
               wordEnd = end;
            }

            String word = text.substring(wordStart, wordEnd);
            String joined = line.length() == 0 ? word : line + " " + word;
            // The first word of a line never breaks, so a word wider than width stands alone.
            if (line.length() > 0 && stringWidth(joined, fontId) > width) {
               lines.addElement(line);
               line = word;
            } else {
               line = joined;
            }

            wordStart = wordEnd + 1;
         }

         lines.addElement(line);
         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * How many lines of the font fit in height.
    */
   public static int linesInHeight(int height, int fontId) {
      // n lines need n × h + (n - 1) × s pixels: h = 10, s = 2 and height 34 give 36 / 12 = 3
      // lines.
      return (height + lineSpacing[fontId]) / (heights[fontId] + lineSpacing[fontId]);
   }

   /**
    * Draws the lines from firstLine on that fit in height, each centred in width or left-aligned;
    * suffix, when not null, is added to the last line drawn.
    */
   public static void drawText(Graphics g, String[] lines, int x, int y, int width, int height, int fontId, int firstLine, boolean centered, String suffix) {
      // A firstLine past the end draws nothing.
      int end = firstLine + linesInHeight(height, fontId);
      if (end > lines.length) {
         end = lines.length;
      }

      for (int i = firstLine; i < end; ++i) {
         // The suffix goes on the last line drawn even when more lines follow.
         String line = suffix != null && i == end - 1 ? lines[i] + suffix : lines[i];
         // Centring uses the line's width with the suffix.
         drawString(g, centered ? x + (width - stringWidth(line, fontId)) / 2 : x, y, line, fontId);
         y += heights[fontId] + lineSpacing[fontId];
      }
   }

   /**
    * Draws one line clipped to width and visibleHeight. A line wider than width moves left by
    * speed pixels a second and comes round again, when scrolls is true.
    */
   public static void drawScrollingText(Graphics g, String text, int fontId, int time, int speed, boolean scrolls, boolean centred, int x, int y, int width, int visibleHeight) {
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedWidth = g.getClipWidth();
      int savedHeight = g.getClipHeight();
      g.clipRect(x, y, width, visibleHeight);
      int textWidth = stringWidth(text, fontId);
      if (textWidth <= width) {
         drawString(g, centred ? x + (width - textWidth) / 2 : x, y, text, fontId);
      } else if (!scrolls) {
         drawString(g, x, y, text, fontId);
      } else {
         // A gap of half the width separates the end of the line from its next start.
         int period = textWidth + width / 2;
         int textX = x - (int)((long)time * speed / 1000 % period);
         drawString(g, textX, y, text, fontId);
         // A second copy one period to the right fills the view as the first moves out.
         drawString(g, textX + period, y, text, fontId);
      }

      g.setClip(savedX, savedY, savedWidth, savedHeight);
   }
}
