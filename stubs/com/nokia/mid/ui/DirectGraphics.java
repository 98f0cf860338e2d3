/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
 * members the game calls, drawing mirrored and turned images through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    int FLIP_VERTICAL = 16384;

    int ROTATE_90 = 90;

    int ROTATE_180 = 180;

    int ROTATE_270 = 270;

    /**
     * Draws the whole image with the given manipulation, anchored at x, y: a flip, a rotation
     * counter-clockwise in degrees, or a flip then ROTATE_90.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
