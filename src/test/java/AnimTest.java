import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The UI anim (anims[33], the sheet /img0.png) as the About screen draws it: the title bar hangs
 * from its anchor at the top, the soft-key bar stands on its anchor at row 178, and the scroll
 * arrow drawn flipped at (88, 165) is mirrored about that anchor, so it lies above it.
 */
public class AnimTest
{
   @Test
   public void aboutScreenDrawsTheUiFramesAtTheirAnchorsAndMirrorsTheFlippedArrow() throws Exception
   {
      GameHarness.start("memory");
      GameHarness.waitSoundQuestion();
      GameHarness.press(-6);
      GameHarness.waitState(3, 10);
      while (GameHarness.getInt("GameView", "mainMenuItem") != 4)
         GameHarness.press(-3);
      // entering a menu screen restarts the frame counter, so this key is held by state
      GameHarness.display().keyPressed(-5);
      GameHarness.waitState(6, 5);
      GameHarness.display().keyReleased(-5);
      GameHarness.press(-2);
      GameHarness.frames(3);

      int[] sheet = new int[1];
      ((Image[]) GameHarness.get("GameView", "images"))[0].getRGB(sheet, 0, 1, 0, 0, 1, 1);
      int ui = sheet[0] & 0xffffff;
      assertEquals(ui, pixel(170, 0));
      assertEquals(ui, pixel(170, 14));
      assertNotEquals(ui, pixel(170, 15));
      assertNotEquals(ui, pixel(170, 160));
      assertEquals(ui, pixel(170, 161));
      assertEquals(ui, pixel(170, 177));
      assertNotEquals(ui, pixel(170, 178));
      // frame 4 is 9 x 5 px below its anchor; flipped vertically it takes rows 160..164
      assertEquals(ui, pixel(84, 160));
      assertEquals(ui, pixel(92, 160));
      assertNotEquals(ui, pixel(83, 160));
      assertNotEquals(ui, pixel(93, 160));
   }

   private static int pixel(int x, int y)
   {
      int[] rgb = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getData();
      return rgb[y * 176 + x] & 0xffffff;
   }
}
