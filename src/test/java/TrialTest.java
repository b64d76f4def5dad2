import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The launch-count trial that BIA runs first: launches one to five start the game, the sixth
 * shows the expiry form, and its OK ends the MIDlet. The record store is kept in files under
 * the test JVM's home (target/home), emptied first.
 */
public class TrialTest
{
   @Test
   public void sixthLaunchShowsTheExpiryFormAndItsOkEndsTheMidlet() throws Exception
   {
      GameHarness.clearHome();
      GameHarness.start("file");
      assertEquals("GameView", GameHarness.current().getClass().getName());
      Method check = GameHarness.type("com.brabetix.billing.midp.TrialOnLaunches")
         .getMethod("expirationOnLaunches", MIDlet.class);
      for (int launch = 2; launch <= 5; launch++)
         assertEquals("launch " + launch, Boolean.FALSE, check.invoke(null, GameHarness.midlet));

      MIDlet first = GameHarness.midlet;
      GameHarness.start("file");
      assertNotSame(first, GameHarness.midlet);
      Displayable shown = waitForForm();
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      Vector commands = (Vector) getCommands.invoke(shown);
      assertEquals(1, commands.size());
      assertFalse(destroyed(GameHarness.midlet));
      GameHarness.display().commandAction((Command) commands.elementAt(0), shown);
      assertTrue(destroyed(GameHarness.midlet));
   }

   private static Displayable waitForForm() throws Exception
   {
      long end = System.currentTimeMillis() + 5000;
      while (!(GameHarness.current() instanceof Form) && System.currentTimeMillis() < end)
         Thread.sleep(20);
      assertTrue("expiry form shown", GameHarness.current() instanceof Form);
      return GameHarness.current();
   }

   private static boolean destroyed(MIDlet midlet) throws Exception
   {
      return org.microemu.MIDletBridge.getMIDletContext(midlet) == null
         || org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
   }
}
