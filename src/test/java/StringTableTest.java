/*
 * Tests StringTable helpers: a fixed-size key array where NONE marks free slots, text replacement
 * and m:ss formatting, two-byte shorts, and route data from route.geo whose path points are packed
 * offsets from the route's origin.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class StringTableTest {
   /**
    * The same value Game.settle waits for in the canvas's key codes.
    */
   static final int NONE = 0x7FFFFFFA;

   @Test
   public void keySlotsTakeTwoKeysOnceAndCloseGaps() {
      int[] keys = new int[2];
      StringTable.fill(keys, NONE);
      assertEquals(0, StringTable.insert(keys, 52, NONE));
      // A key already present is not added again, and with both slots full, a third key gets -1.
      assertEquals(-1, StringTable.insert(keys, 52, NONE));
      assertEquals(1, StringTable.insert(keys, 54, NONE));
      assertEquals(-1, StringTable.insert(keys, 56, NONE));
      // Removal shifts the later key forward, so 54 moves to slot 0.
      StringTable.removeAt(keys, StringTable.indexOf(keys, 52), NONE);
      assertArrayEquals(new int[]{54, NONE}, keys);
      assertEquals(-1, StringTable.indexOf(keys, 52));
   }

   @Test
   public void textRules() {
      // Every marker is replaced, not just the first.
      assertEquals("1.0 of 1.0", StringTable.replace("$ of $", '$', "1.0"));
      // 5999 ms truncates to 0:05, and 130000 ms is 2 minutes 10.
      assertEquals("0:05", StringTable.formatTime(5999));
      assertEquals("2:10", StringTable.formatTime(130000));
   }

   @Test
   public void savedShortsRoundTrip() {
      byte[] bytes = new byte[4];
      StringTable.writeShort(300, bytes, 0);
      StringTable.writeShort(-2, bytes, 2);
      // High byte first: 300 is 1 * 256 + 44, and -2 is 0xFFFE.
      assertArrayEquals(new byte[]{1, 44, -1, -2}, bytes);
      assertEquals(300, StringTable.readShort(bytes, 0));
      assertEquals(-2, StringTable.readShort(bytes, 2));
   }

   @Test
   public void routesUnpackRelativeToTheirOrigin() {
      StringTable.loadGeo("route.geo");
      Hashtable route = StringTable.getTable("route");
      int[] point = (int[]) route.get("point3");
      int[] path = (int[]) route.get("route3");
      // Index path[11] + path[9] - 1 picks route 3's last packed point, added to the origin in
      // path[1] and path[2].
      int last = path[path[11] + path[9] - 1];
      // The last point of route 3 is point 3
      assertEquals(point[1], path[1] + StringTable.unpackX(last));
      assertEquals(point[2], path[2] + StringTable.unpackY(last));
      // Y sits in the low 16 bits and comes back sign-extended, so -3 survives.
      assertEquals(-3, StringTable.unpackY((5 << 16) | (-3 & 0xFFFF)));
      // After release, the table lookup yields null.
      StringTable.releaseTables();
      assertEquals(null, StringTable.getTable("route"));
   }
}
