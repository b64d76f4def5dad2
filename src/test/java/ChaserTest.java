import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The enemy soldiers (Chaser) of level two, reached through the level select and held in the
 * pause menu, where no frame moves them: the distance estimate, the free-way probe and a passive
 * soldier's walk to its patrol end.
 */
public class ChaserTest
{
   private static Object soldier;

   @BeforeClass
   public static void pauseLevelTwo() throws Exception
   {
      GameHarness.toMenu("memory");
      GameHarness.playLevel(1);
      GameHarness.frames(14);
      GameHarness.press(53);
      GameHarness.press(-6);
      GameHarness.waitState(11, 5);
      soldier = GameHarness.call("GameView", "getActor", 2);
      assertEquals(2, of("type"));
   }

   private static int of(String field) throws Exception
   {
      return ((Number) GameHarness.get(soldier, field)).intValue();
   }

   private static void put(String field, Object value) throws Exception
   {
      GameHarness.set(soldier, field, value);
   }

   private static void place(int x, int y, int velocityX, int velocityY) throws Exception
   {
      put("posX", Integer.valueOf(x));
      put("posY", Integer.valueOf(y));
      put("velocityX", Integer.valueOf(velocityX));
      put("velocityY", Integer.valueOf(velocityY));
   }

   @Test
   public void distanceOfPointsSeveralCellsApartOnBothAxes() throws Exception
   {
      // 5000 + 110/256 of 5000: the squared term no longer wraps past the int range.
      assertEquals(7148, GameHarness.call("Chaser", "approxDistance", 0, 0, 5000, 5000));
      int x = of("posX"), y = of("posY");
      place(0, 0, 0, 0);
      assertEquals(7148, GameHarness.call(soldier, "distance", 5000, 5000));
      place(x, y, 0, 0);
   }

   @Test
   public void theWayIsFreeOnOpenGroundAndNotIntoTheMapCorner() throws Exception
   {
      int x = of("posX"), y = of("posY");
      place(x, y, 256, 256);
      assertEquals(Boolean.TRUE, GameHarness.call(soldier, "canMoveFree"));
      place(3 << 8, 3 << 8, -256, -256);
      assertEquals(Boolean.FALSE, GameHarness.call(soldier, "canMoveFree"));
      place(x, y, 0, 0);
   }

   @Test
   public void aPassiveSoldierOnTheRowOfItsPatrolEndWalksThere() throws Exception
   {
      int x = of("posX"), y = of("posY");
      put("passive", Boolean.TRUE);
      put("action", Integer.valueOf(15));
      put("animEnded", Boolean.TRUE);
      put("endX", Long.valueOf(x + 8192));
      put("endY", Long.valueOf(y));
      GameHarness.call(soldier, "updateSoldier");
      assertEquals("walking", 5, of("action") / 5 * 5);
      assertEquals(x + 8192, of("targetX"));
   }
}
