import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PixelSprite
{
  short[][] palettes;
  short[][][] expandedPalettes;
  short[][] currentPalette;
  byte[] pixelData;
  int[] offsets;
  int frameIndex;
  int indexBits;
  int indexMask;
  int frameCount;
  byte[] frameInfo;
  static int frameWidth;
  static int frameHeight;
  static int frameOffsetX;
  static int frameOffsetY;
  private static short[] pixels;
  private static short[] smallRow = new short[63];
  
  public final void load(int paramInt)
  {
    try
    {
      // The sprite number is offset by 6 to pick its resource. Any failure while loading is
      // swallowed and leaves the sprite partly loaded.
      DataInputStream localDataInputStream = GameView.openResource(paramInt + 6, 0);
      
      // leading value of the resource is skipped
      localDataInputStream.readInt();
      
      readHeader(localDataInputStream);
      try
      {
        this.frameCount = localDataInputStream.readUnsignedShort();
        
        // Four bytes per frame: unsigned width, unsigned height, then signed x and y drawing
        // offsets, read back by readFrameInfo.
        this.frameInfo = new byte[this.frameCount * 4];
        
        GameView.readBytes(localDataInputStream, this.frameInfo, 0, this.frameCount * 4);
      }
      catch (Exception localException3)
      {
        
      }
      // Start of each frame's run data inside pixelData.
      this.offsets = new int[this.frameCount];
      for (int k = 0; k < this.frameCount; k++) {
        this.offsets[k] = localDataInputStream.readInt();
      }
      setFrame(0);
      GameView.closeResource(localDataInputStream);
      
      return;
    }
    catch (Exception localException)
    {
      
    }
  }
  
  private void readHeader(DataInputStream paramDataInputStream)
  {
    try
    {
      this.indexBits = (paramDataInputStream.read() & 0xFF);
      
      int i = paramDataInputStream.readInt();
      
      // Keeps the low indexBits bits. For example, indexBits 4 gives 0x0F, leaving the upper 4
      // bits for the run length.
      this.indexMask = (0xFF >> 8 - this.indexBits);
      
      this.palettes = new short[paramDataInputStream.read() & 0xFF][];
      
      int j = paramDataInputStream.read() & 0xFF;
      int m;
      for (int k = 0; k < this.palettes.length; k++)
      {
        this.palettes[k] = new short[j];
        for (m = 0; m < j; m++)
        {
          this.palettes[k][m] = ((short)GameView.readStreamShort(paramDataInputStream));
          
        }
      }
      this.expandedPalettes = new short[this.palettes.length][][];
      
      // Must come after palettes and expandedPalettes are allocated, since it reads both and
      // builds palette 0's run table.
      setFrame(0);
      
      this.pixelData = new byte[i];
      
      GameView.readBytes(paramDataInputStream, this.pixelData, 0, i);
    }
    catch (Exception localException) {}
  }
  
  /**
   * Selects the palette used for drawing; an index past the last palette falls back to 0. Each
   * palette's run table is built once and then cached.
   */
  public final void setFrame(int paramInt)
  {
    if (paramInt >= this.palettes.length) {
      paramInt = 0;
    }
    this.frameIndex = paramInt;
    if (this.expandedPalettes[paramInt] == null)
    {
      // each colour is repeated so a run can be copied with a single arraycopy
      this.expandedPalettes[paramInt] = new short[this.palettes[paramInt].length][];
      for (int i = 0; i < this.expandedPalettes[paramInt].length; i++)
      {
        // One entry per possible run length. With indexBits 4 the run field reaches 15, which
        // copies 16 pixels, so each row holds 16 copies.
        this.expandedPalettes[paramInt][i] = new short[(0xFF >> this.indexBits) + 1];
        for (int j = 0; j <= 0xFF >> this.indexBits; j++) {
          this.expandedPalettes[paramInt][i][j] = this.palettes[paramInt][i];
        }
      }
    }
    this.currentPalette = this.expandedPalettes[paramInt];
  }
  
  private void readFrameInfo(int paramInt)
  {
    paramInt *= 4;
    
    frameWidth = (this.frameInfo[paramInt] & 0xFF);
    frameHeight = (this.frameInfo[(paramInt + 1)] & 0xFF);
    frameOffsetX = this.frameInfo[(paramInt + 2)];
    frameOffsetY = this.frameInfo[(paramInt + 3)];
  }
  
  /**
   * Decodes one frame into the shared static pixels buffer. Frames of up to 63 pixels reuse
   * smallRow instead of allocating.
   */
  private void decodeFrame(int paramInt1, int paramInt2)
  {
    int i = 0;
    if (paramInt2 > smallRow.length) {
      pixels = new short[paramInt2];
    } else {
      pixels = smallRow;
    }
    int j = paramInt2;
    short[] arrayOfShort = this.palettes[this.frameIndex];
    int k = this.offsets[paramInt1];
    while (j > 0)
    {
      // upper bits hold the run length minus one, lower bits the palette index
      int m;
      if ((m = (this.pixelData[k] & 0xFF) >> this.indexBits) == 0)
      {
        // A single pixel needs only a plain palette lookup, no copy.
        pixels[(i++)] = arrayOfShort[(this.pixelData[(k++)] & this.indexMask)];
        
        j--;
      }
      else
      {
        // Copies m+1 pixels. For example, indexBits 4 and byte 0x32 give 4 pixels of colour 2.
        System.arraycopy(this.currentPalette[(this.pixelData[(k++)] & this.indexMask)], 0, pixels, i, ++m);
        
        j -= m;
        i += m;
      }
    }
  }
  
  public final void draw(int paramInt1, int paramInt2, int paramInt3, Graphics paramGraphics)
  {
    if ((paramInt1 >= this.frameCount) || (this.frameIndex < 0)) {
      return;
    }
    // The frame fields are static, so each draw overwrites those left by the previous sprite
    // drawn.
    readFrameInfo(paramInt1);
    if ((frameWidth <= 0) || (frameHeight <= 0)) {
      return;
    }
    decodeFrame(paramInt1, frameWidth * frameHeight);
    
    paramInt2 += frameOffsetX;
    paramInt3 += frameOffsetY;
    DirectGraphics localObject = DirectUtils.getDirectGraphics(paramGraphics);
    try
    {
      // Scanline length is frameWidth because the buffer holds exactly one frame. 4444 selects the
      // 16-bit ARGB format that matches the palette shorts.
      localObject.drawPixels(pixels, true, 0, frameWidth, paramInt2, paramInt3, frameWidth, frameHeight, 0, 4444);
    }
    catch (Exception localException1)
    {
      System.out.println(localException1 + " : Error while drawing gli");
      
      localException1.printStackTrace();
    }
    // Drops the reference so a larger allocated buffer can be reclaimed; the next decode assigns
    // the buffer again.
    pixels = null;
  }
}
