import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: the start question and the Sound dialog turn sound off and on; each scene's music follows. */
public class SoundTest {
   @Test
   public void soundOffAndOnWithEachScenesMusic() throws Exception {
      Game.toMenu(false);
      assertFalse(AudioController.isEnabled());
      // No music plays with sound off, so playing is -1.
      assertEquals(-1, AudioController.playing);
      answerSound(true);
      // Turning sound on in the menu starts the menu music, player 2.
      assertPlaying(2);
      // New game, no training: the map plays its music, the loader before it none
      Game.menu(11);
      Game.popup();
      // No to training, so the loader and then the map follow.
      Game.press(56);
      Game.press(53);
      Game.until(2, 5000);
      assertEquals(-1, AudioController.playing);
      Game.until(8, 10000);
      assertPlaying(3);
      Game.press(-7);
      Game.until(3, 10000);
      assertPlaying(2);
      answerSound(false);
      assertEquals(-1, AudioController.playing);
   }

   /** Menu → Sound → yes or no. */
   static void answerSound(boolean on) throws Exception {
      Game.menu(15);
      assertEquals(11, Game.popup().getId());
      if (!on) {
         Game.press(56);
      }
      Game.press(53);
      Thread.sleep(300);
      assertEquals(on, AudioController.isEnabled());
   }

   static void assertPlaying(int index) throws Exception {
      assertEquals(index, AudioController.playing);
      Player[] players = (Player[]) Game.get(AudioController.class, "players");
      // The index alone is not enough, because its player must also be STARTED.
      assertEquals(Player.STARTED, players[index].getState());
   }
}
