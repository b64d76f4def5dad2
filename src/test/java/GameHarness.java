import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet BIA in MicroEmulator (headless) as a phone would, then presses keys through
 * the emulator's display and reads the game's statics through the class loader that loaded BIA.
 * Each test class runs in its own JVM (see pom.xml), so one start per class.
 */
public final class GameHarness
{
   public static MIDlet midlet;

   /** Starts BIA with the given record store kind ("memory" or "file") and waits for it. */
   public static void start(String rms) throws Exception
   {
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[]{"--rms", rms, "--propertiesjad", "src/main/manifest/MANIFEST.MF", "BIA"});
      long end = System.currentTimeMillis() + 20000;
      while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before || current() == null) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("the MIDlet did not start");
         Thread.sleep(20);
      }
   }

   /** Waits until the loader has run and the sound question (soft keys Yes/No) is up. */
   public static void waitSoundQuestion() throws Exception
   {
      waitState(2, 60);
      while (getInt("GameView", "stepCounter") != 5)
         frames(1);
   }

   /** Starts BIA (see start), answers No to the sound question and waits for the main menu. */
   public static void toMenu(String rms) throws Exception
   {
      start(rms);
      waitSoundQuestion();
      press(-7);
      waitState(3, 10);
   }

   /**
    * From the main menu: the level select ('#' 9 * 9), the level (index) and its intro, then waits
    * until the level plays.
    */
   public static void playLevel(int level) throws Exception
   {
      int[] code = {35, 57, 42, 57};
      for (int i = 0; i < code.length; i++)
         press(code[i]);
      waitState(15, 5);
      while (getInt("GameView", "selectedLevel") != level)
         press(-2);
      press(-5);
      waitState(18, 5);
      press(-5);
      waitState(4, 30);
   }

   /** Empties the test JVM's home, where the file record stores live. */
   public static void clearHome()
   {
      deleteTree(new java.io.File(System.getProperty("user.home")));
   }

   private static void deleteTree(java.io.File f)
   {
      java.io.File[] children = f.listFiles();
      if (children != null)
         for (int i = 0; i < children.length; i++)
            deleteTree(children[i]);
      f.delete();
   }

   public static Class type(String name) throws Exception
   {
      return midlet.getClass().getClassLoader().loadClass(name);
   }

   private static Field field(String cls, String name) throws Exception
   {
      Class c = type(cls);
      while (true) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            if ((c = c.getSuperclass()) == null)
               throw e;
         }
      }
   }

   /** A static field of a game class. */
   public static Object get(String cls, String name) throws Exception
   {
      return field(cls, name).get(null);
   }

   public static int getInt(String cls, String name) throws Exception
   {
      return ((Number) get(cls, name)).intValue();
   }

   public static void set(String cls, String name, Object value) throws Exception
   {
      field(cls, name).set(null, value);
   }

   /** A field of a game object. */
   public static Object get(Object target, String name) throws Exception
   {
      for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
         } catch (NoSuchFieldException e) {}
      }
      throw new NoSuchFieldException(name);
   }

   public static void set(Object target, String name, Object value) throws Exception
   {
      for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
         try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
            return;
         } catch (NoSuchFieldException e) {}
      }
      throw new NoSuchFieldException(name);
   }

   /** Calls a static method of a game class by name and argument count. */
   public static Object call(String cls, String name, Object... args) throws Exception
   {
      return invoke(type(cls), null, name, args);
   }

   /** Calls a method of a game object by name and argument count. */
   public static Object call(Object target, String name, Object... args) throws Exception
   {
      return invoke(target.getClass(), target, name, args);
   }

   private static Object invoke(Class type, Object target, String name, Object[] args) throws Exception
   {
      for (Class c = type; c != null; c = c.getSuperclass())
         for (Method m : c.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               return m.invoke(target, args);
            }
      throw new NoSuchMethodException(name);
   }

   public static DisplayAccess display()
   {
      org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
      return access == null ? null : access.getDisplayAccess();
   }

   public static Displayable current()
   {
      DisplayAccess display = display();
      return display == null ? null : display.getCurrent();
   }

   /** Presses and releases a key as the phone's keypad does, holding it for a few frames. */
   public static void press(int keyCode) throws Exception
   {
      display().keyPressed(keyCode);
      frames(2);
      display().keyReleased(keyCode);
      frames(2);
   }

   /** Waits until the game has drawn n more frames (the counter may be reset meanwhile). */
   public static void frames(int n) throws Exception
   {
      int last = getInt("GameView", "frameCounter");
      long end = System.currentTimeMillis() + 5000 + n * 200L;
      while (n > 0) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("the game stopped running");
         Thread.sleep(5);
         int now = getInt("GameView", "frameCounter");
         if (now != last) {
            last = now;
            n--;
         }
      }
   }

   /** Waits until the game's state is s, pressing nothing. */
   public static void waitState(int s, int seconds) throws Exception
   {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (getInt("GameView", "state") != s) {
         if (System.currentTimeMillis() > end)
            throw new AssertionError("state " + getInt("GameView", "state") + ", waited for " + s);
         Thread.sleep(10);
      }
   }
}
