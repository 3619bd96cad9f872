import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's strings, its named number tables, the key slots of the canvas and the two-byte
 * fields of the save. Resources are plain UTF-8 text read line by line.
 */
public final class StringTable {
   private static String[] strings = new String[0];
   // Table name -> Hashtable of key -> int[]
   private static Hashtable tables = new Hashtable();

   private StringTable() {
   }

   /**
    * Reads a resource of UTF-8 text into its lines, without the line ends.
    */
   static String[] readLines(String name) {
      Vector lines = new Vector();
      // The leading "/" reads the name from the root of the resources.
      InputStream in = StringTable.class.getResourceAsStream("/" + name);
      try {
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         while ((c = reader.read()) >= 0) {
            if (c == '\n') {
               lines.addElement(line.toString());
               line.setLength(0);
            } else if (c != '\r') {
               line.append((char)c);
            }
         }

         // A last line without a line end is kept. A file that ends in '\n' gets no empty last
         // line.
         if (line.length() > 0) {
            lines.addElement(line.toString());
         }

         reader.close();
      } catch (IOException e) {
         // Whatever was read is kept.
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * The whole numbers of a line from index from on, separated by spaces.
    */
   static int[] parseInts(String line, int from) {
      Vector numbers = new Vector();
      while (from < line.length()) {
         int end = line.indexOf(' ', from);
         if (end < 0) {
            end = line.length();
         }

         // Runs of spaces give no empty numbers. A word that is not a number throws
         // NumberFormatException.
         if (end > from) {
            numbers.addElement(Integer.valueOf(line.substring(from, end)));
         }

         from = end + 1;
      }

      return toInts(numbers);
   }

   static int[] toInts(Vector numbers) {
      int[] result = new int[numbers.size()];
      for (int i = 0; i < result.length; ++i) {
         result[i] = ((Integer)numbers.elementAt(i)).intValue();
      }

      return result;
   }

   /**
    * One string a line; the line number is the string's id.
    */
   public static void loadStrings(String name) {
      strings = readLines(name);
   }

   public static String get(int id) {
      return strings[id];
   }

   /**
    * Every occurrence of marker in text becomes value.
    */
   public static String replace(String text, char marker, String value) {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == marker) {
            result.append(value);
         } else {
            result.append(text.charAt(i));
         }
      }

      return result.toString();
   }

   /**
    * Milliseconds as m:ss.
    */
   public static String formatTime(int millis) {
      int seconds = millis / 1000;
      // 65000 ms gives 65 s, "1:05".
      return new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
   }

   public static void fill(int[] slots, int value) {
      for (int i = 0; i < slots.length; ++i) {
         slots[i] = value;
      }
   }

   /**
    * Puts value in the first empty slot and returns its index; -1 when value is already held or
    * no slot is free.
    */
   public static int insert(int[] slots, int value, int empty) {
      // The duplicate check comes first, so a value is never held twice.
      if (indexOf(slots, value) >= 0) {
         return -1;
      }

      int index = indexOf(slots, empty);
      if (index >= 0) {
         slots[index] = value;
      }

      return index;
   }

   public static int indexOf(int[] slots, int value) {
      for (int i = 0; i < slots.length; ++i) {
         if (slots[i] == value) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Removes the slot at index, closing the gap; the last slot becomes empty.
    */
   public static void removeAt(int[] slots, int index, int empty) {
      // Removing index 0 of [4, 7, 9] gives [7, 9, empty].
      System.arraycopy(slots, index + 1, slots, index, slots.length - index - 1);
      slots[slots.length - 1] = empty;
   }

   public static int clamp(int value, int min, int max) {
      return value < min ? min : (value > max ? max : value);
   }

   // Two bytes, big-endian.
   public static void writeShort(int value, byte[] bytes, int offset) {
      // Only the low 16 bits are kept.
      bytes[offset] = (byte)(value >> 8);
      bytes[offset + 1] = (byte)value;
   }

   public static short readShort(byte[] bytes, int offset) {
      // The high byte keeps its sign, so -2, stored as FF FE, reads back as -2. Values run from
      // -32768 to 32767.
      return (short)((bytes[offset] << 8) | (bytes[offset + 1] & 0xFF));
   }

   /**
    * Reads named tables of named int arrays: a line "[name]" starts a table, and each line
    * "key n n n ..." under it is one array.
    */
   public static void loadGeo(String name) {
      String[] lines = readLines(name);
      Hashtable table = null;
      for (int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         if (line.startsWith("[")) {
            table = new Hashtable();
            // The table's name runs from after '[' to the first ']'.
            tables.put(line.substring(1, line.indexOf(']')), table);
         } else if (line.length() > 0) {
            int keyEnd = line.indexOf(' ');
            // The key runs to the first space; the numbers follow it.
            table.put(line.substring(0, keyEnd), parseInts(line, keyEnd + 1));
         }
      }
   }

   public static Hashtable getTable(String name) {
      return (Hashtable)tables.get(name);
   }

   public static void releaseTables() {
      // The tables are replaced, not cleared, so a table a caller holds keeps its entries.
      tables = new Hashtable();
   }

   // A point is packed as x in the high 16 bits and y in the low 16 bits, both signed.
   public static int unpackX(int point) {
      // The arithmetic shift keeps x's sign.
      return point >> 16;
   }

   public static int unpackY(int point) {
      // The cast sign-extends the low 16 bits: 0xFFFF0005 unpacks to x -1, y 5.
      return (short)point;
   }
}
