import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Sound on: the main menu plays its song (sound 3), and once the song has ended, which closes its
 * player in MicroEmulator, the menu plays it again. The test JVM's HOME holds a null ALSA device
 * (pom.xml, src/test/alsa), so the emulator's MIDI synthesizer has an output.
 */
public class SoundTest
{
   private static final int STARTED = 400;

   @Test
   public void menuSongPlaysAgainAfterItHasEnded() throws Exception
   {
      GameHarness.start("memory");
      GameHarness.waitSoundQuestion();
      GameHarness.press(-6);
      GameHarness.waitState(3, 10);
      Object first = waitSongStarted(10);
      long end = System.currentTimeMillis() + 10000;
      while (state(first) == STARTED) {
         assertTrue("the menu song did not end", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
      waitSongStarted(5);
   }

   /** Waits until the menu song's player is STARTED and returns it. */
   private static Object waitSongStarted(int seconds) throws Exception
   {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (true) {
         Object[] players = (Object[]) GameHarness.get("GameView", "players");
         Object song = players == null ? null : players[3];
         if (song != null && state(song) == STARTED)
            return song;
         assertTrue("the menu song is not playing", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   private static int state(Object player) throws Exception
   {
      return ((Integer) GameHarness.call(player, "getState")).intValue();
   }
}
