import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One animation record of /anim.bin, shared by every actor of a type.
 */
public final class Anim
{
   public Image image;
   public byte[] frameData;
   public byte[][] sequences;
   public byte[] frameBoxes;

   public final void load(DataInputStream in) throws IOException
   {
   }

   public final void attachImage()
   {
   }

   public final void reset()
   {
   }

   public final void drawFrame(int frame, int x, int y, boolean flipX, boolean flipY)
   {
   }
}
