/*
 * A TiledLayer whose cells can be filled from one byte array and painted at a temporary offset.
 */
package com.bridetro.midp.games.colorng;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Tile layer, that allows setting of all tiles at once (partly).
 */
public class ByteTileLayer extends TiledLayer {
    public ByteTileLayer(int wdth, int hght, Image img, int tw, int th,
                         byte[] data) {
        super(wdth, hght, img, tw, th);
        // With null data, every cell keeps 0, the empty tile.
        if (data == null) {
            return;
        }
        int index = 0;
        // Reads wdth * hght bytes row-major and unsigned, giving tile indices 0 to 255.
        for (int y = 0; y < hght; y++) {
            for (int x = 0; x < wdth; x++) {
                setCell(x, y, data[index++] & 0xFF);
            }
        }
    }

    public void paintOffset(Graphics g, int sx, int sy) {
        int tx = getX(), ty = getY();
        // The position is shifted only for this paint and restored afterwards.
        setPosition(tx + sx, ty + sy);
        super.paint(g);
        setPosition(tx, ty);
    }
}
