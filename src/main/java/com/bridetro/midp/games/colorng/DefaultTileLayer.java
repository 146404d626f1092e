/*
 * Forwards to ByteTileLayer; the shorter constructor passes no cell data, so every cell starts
 * empty.
 */
package com.bridetro.midp.games.colorng;

import javax.microedition.lcdui.Image;

/**
 * Default tile layer.
 */
public class DefaultTileLayer extends ByteTileLayer {
    public DefaultTileLayer(int wdth, int hght, Image img, int tw, int th) {
        super(wdth, hght, img, tw, th, null);
    }
    public DefaultTileLayer(int wdth, int hght, Image img, int tw, int th,
                            byte[] data) {
        super(wdth, hght, img, tw, th, data);
    }
}
