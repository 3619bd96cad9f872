/**
 * 16.16 fixed point arithmetic and the whole-number percent rules built on the same idea.
 */
public final class FixedMath {
   private FixedMath() {
   }

   public static long toFixed(long value) {
      return value << 16;
   }

   public static long mul(long a, long b) {
      // The product carries 32 fraction bits; the shift drops 16 of them: 1.5 × 2 is 0x18000 ×
      // 0x20000 >> 16 = 0x30000, 3.0.
      return a * b >> 16;
   }

   public static long div(long a, long b) {
      // Shifting before dividing keeps the fraction. A zero b throws ArithmeticException.
      return (a << 16) / b;
   }

   // Truncates toward zero.
   public static int toInt(long value) {
      return (int)(value / 0x10000L);
   }

   public static int roundToInt(long value) {
      // Half is added, then the shift floors: 2.5 gives 3 and -2.5 gives -2.
      return (int)(value + 0x8000L >> 16);
   }

   /**
    * The given percent of total, in whole numbers: fromPercent(240, 80) is 192.
    */
   public static int fromPercent(int total, int percent) {
      return total * percent / 100;
   }

   /**
    * Part as a whole-number percent of whole.
    */
   public static int toPercent(int part, int whole) {
      // A zero whole throws ArithmeticException.
      return part * 100 / whole;
   }

   /**
    * Moves linearly from 'from' at start to 'to' after duration, and stays at 'to' after that.
    */
   public static int interpolate(long now, long start, int from, int to, int duration) {
      long elapsed = now - start;
      if (elapsed >= duration) {
         return to;
      }

      // The long product avoids int overflow: interpolate(150, 100, 0, 200, 100) is 100.
      return from + (int)((long)(to - from) * elapsed / duration);
   }

   /**
    * Reads a colour written as "RRGGBB".
    */
   public static int parseColor(String rrggbb) {
      return Integer.parseInt(rrggbb, 16);
   }
}
