import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music: players of the MMAPI, one a sound, in the order they were loaded. Errors of
 * the media layer are swallowed; a sound that failed to load stays silent.
 */
public final class AudioController {
   private static Player[] players = new Player[0];
   private static int loaded = 0;
   // Index of the sound that plays, or -1
   static int playing = -1;
   private static boolean enabled = true;

   private AudioController() {
   }

   public static void init(int count) {
      players = new Player[count];
      loaded = 0;
   }

   /**
    * Loads the next sound from the resource name; type 0, the only one the game loads, is MIDI.
    * A loop count of -1 loops for ever.
    */
   public static void load(String name, int type, int loopCount) {
      try {
         // The content type is always MIDI, whatever type is.
         Player player = Manager.createPlayer(AudioController.class.getResourceAsStream(name), "audio/midi");
         player.realize();
         player.setLoopCount(loopCount);
         players[loaded] = player;
      } catch (Exception e) {
         // no-op
      }

      // The count moves on even when loading failed, so indices follow load order. A failed slot
      // stays null, and play skips it.
      ++loaded;
   }

   /**
    * Stops what plays and starts sound index when sound is on.
    */
   public static void play(int index) {
      // What plays is stopped even when sound is off or the slot is empty.
      stop();
      if (enabled && players[index] != null) {
         try {
            // Rewinding makes each play start from the beginning.
            players[index].setMediaTime(0L);
            players[index].start();
            // Set only after start succeeded.
            playing = index;
         } catch (Exception e) {
            // no-op
         }
      }
   }

   public static void stop() {
      if (playing >= 0) {
         try {
            players[playing].stop();
         } catch (Exception e) {
            // no-op
         }

         // Cleared even when stop threw.
         playing = -1;
      }
   }

   public static void setEnabled(boolean on) {
      enabled = on;
      if (!on) {
         stop();
      }
   }

   public static boolean isEnabled() {
      return enabled;
   }
}
