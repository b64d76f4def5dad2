import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The loader reads /string.bin and both bitmap fonts as the game uses them: every text, the
 * version put into the About text, level names between the first two '^', high-score names that
 * fit the 6-char record, and glyphs as wide as the width tables in /anim.bin.
 */
public class TextDataTest
{
   @Test
   public void loaderReadsEveryStringAndBothFontsAndReachesTheSoundQuestion() throws Exception
   {
      GameHarness.start("memory");
      GameHarness.waitState(2, 30);
      long end = System.currentTimeMillis() + 10000;
      while (GameHarness.getInt("GameView", "stepCounter") < 5 && System.currentTimeMillis() < end)
         Thread.sleep(20);
      assertEquals("sound question shown", 5, GameHarness.getInt("GameView", "stepCounter"));

      String[] texts = (String[]) GameHarness.get("GameView", "texts");
      for (int i = 0; i < texts.length; i++)
         assertNotNull("text " + i, texts[i]);
      assertEquals("/img30.png", ((String[]) GameHarness.get("GameView", "extraTexts"))[30]);
      assertTrue(texts[28], texts[28].indexOf(GameHarness.midlet.getAppProperty("MIDlet-Version")) >= 0);
      for (int level = 0; level < 9; level++) {
         String intro = texts[87 + level];
         assertTrue(intro, intro.indexOf('^', intro.indexOf('^') + 1) > intro.indexOf('^') + 1);
      }
      for (int i = 122; i < 129; i++)
         assertTrue(texts[i], texts[i].length() <= 6);
      assertEquals(10, texts[59].length());

      Object[] fonts = (Object[]) GameHarness.get("GameView", "fonts");
      String[] tables = {"charWidths", "charWidthsAlt"};
      int[] glyphs = {118, 20};
      for (int f = 0; f < 2; f++) {
         byte[] info = (byte[]) GameHarness.get(fonts[f], "frameInfo");
         byte[] widths = (byte[]) GameHarness.get("GameView", tables[f]);
         assertEquals("font " + f + " glyphs", glyphs[f], info.length / 4);
         for (int g = 0; g < glyphs[f]; g++)
            assertEquals("font " + f + " glyph " + g, widths[g * 4 + 2], info[g * 4]);
      }
   }
}
