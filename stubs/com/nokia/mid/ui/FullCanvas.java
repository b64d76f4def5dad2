/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a MIDP 2.0 Canvas
 * that covers the whole screen. Only what this game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
