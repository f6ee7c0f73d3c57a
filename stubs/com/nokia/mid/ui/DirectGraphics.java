// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * Draws the image like Graphics.drawImage; the callers pass manipulation 0 (none).
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
