import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

/**
 * One animation record of /anim.bin, shared by every actor of a type. Record: u16 image id
 * (0 = none); u8 frame count F; F x (s8 x, s8 y, u8 width, u8 height), the frame's rectangle
 * from the anchor point; F x (u8 x, u8 y), its place in the image; u8 1 when F x 8 box bytes
 * follow; u8 action count; per action u8 step count n and n x (u8 frame, s8 ticks). A frame is
 * drawn at its anchor point, mirrored about it by the flips, and leaves the clip set to itself.
 */
public final class Anim
{
   public Image image;
   public byte[] frameData;
   public byte[][] sequences;
   public byte[] frameBoxes;
   private int imageId;
   private byte[] framePlaces;

   public final void load(DataInputStream in) throws IOException
   {
      imageId = in.readUnsignedShort();
      int count = in.readUnsignedByte();
      frameData = new byte[count << 2];
      in.readFully(frameData);
      framePlaces = new byte[count << 1];
      in.readFully(framePlaces);
      if (in.readUnsignedByte() != 0) {
         frameBoxes = new byte[count << 3];
         in.readFully(frameBoxes);
      }
      count = in.readUnsignedByte();
      if (count > 0) {
         sequences = new byte[count][];
         for (int i = 0; i < count; i++) {
            sequences[i] = new byte[in.readUnsignedByte() << 1];
            in.readFully(sequences[i]);
         }
      }
   }

   public final void attachImage()
   {
      if (imageId >= 132)
         image = GameView.images[imageId - 132];
   }

   public final void ensureImage()
   {
      if (image == null)
         attachImage();
   }

   public final void drawFrame(int frame, int x, int y, boolean flipX, boolean flipY)
   {
      ensureImage();
      int f = frame << 2;
      int width = frameData[f + 2] & 0xff;
      int height = frameData[f + 3] & 0xff;
      int left = flipX ? x - frameData[f] - width : x + frameData[f];
      int top = flipY ? y - frameData[f + 1] - height : y + frameData[f + 1];
      int srcX = framePlaces[frame << 1] & 0xff;
      int srcY = framePlaces[(frame << 1) + 1] & 0xff;
      GameView.setClipRect(GameView.graphics, left, top, width, height);
      if (!flipX && !flipY) {
         GameView.graphics.drawImage(image, left - srcX, top - srcY, 20);
         return;
      }
      if (flipX)
         srcX = image.getWidth() - srcX - width;
      if (flipY)
         srcY = image.getHeight() - srcY - height;
      GameView.directGraphics.drawImage(image, left - srcX, top - srcY, 20,
            flipX ? flipY ? DirectGraphics.ROTATE_180 : DirectGraphics.FLIP_HORIZONTAL : DirectGraphics.FLIP_VERTICAL);
   }
}
