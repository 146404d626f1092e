/*
 * A full-screen Canvas that composes sprite tiles in software into an int ARGB buffer and blits
 * that buffer with drawRGB. setViewport fixes the buffer's screen origin and size. drawPackedTile
 * and drawScaledTile convert screen coordinates into that viewport, clip, allocate the buffer on
 * first use, write palette colours (skipping the value 0) and mark the buffer dirty. drawPixels
 * copies the buffer to the screen only when it is dirty; when repeatRows is set it then resets
 * every row from rowCache. paint hands drawing to the subclass's render and reports any exception
 * through the midlet.
 */
package com.bridetro.midp.games.colorng;

import com.bridetro.midp.games.GameMidlet;
import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class BufferedCanvas extends Canvas {
    /**
     * paint casts this to GameMidlet when it reports an error.
     */
    public AppContext midlet;
    /**
     * pixels holds width * (height + 1) ints, row-major; rowCache is one row that is copied over
     * every row after a blit.
     */
    public int[] pixels, rowCache;
    /**
     * originX and originY are the screen position of the buffer's top-left pixel.
     */
    public int width, height, originX, originY;
    /**
     * Set by the tile routines and cleared by drawPixels; nothing is blitted while it is false.
     */
    public boolean dirty;
    /**
     * When false, no rowCache is allocated and the buffer is not reset after a blit, so tiles
     * build up across frames.
     */
    public boolean repeatRows = true;

    /** Creates a new instance of BufferedCanvas */
    public BufferedCanvas(AppContext midlet) {
        this.midlet = midlet;
        // Full-screen mode is set first so the initial viewport takes the full-screen width; the
        // height comes from the overridden getHeight.
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
    }

    public void flush() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        try {
            render(g);
        } catch (Exception e) {
            ((GameMidlet) midlet).showError("paintFrame: "+e);
        }
    }

    public abstract void render(Graphics g);

    public void setViewport(int dx, int dy, int wdth, int hght) {
        originX = dx;
        originY = dy;
        // A size change drops both buffers, and allocateBuffers recreates them on the next tile
        // draw; a change of origin alone keeps the contents.
        if (wdth != width || hght != height) {
            rowCache = null;
            pixels = null;
        }
        width = wdth;
        height = hght;
    }

    public final void drawBuffer(Graphics g) {
        drawPixels(g, originX, originY);
    }

    public void drawPixels(Graphics g, int dx, int dy) {
        if (dirty) {
            int s = 0, wdth = width, hght = height;
            g.setClip(dx, dy, width, height);
            pixelDraw: {
                // Left clipping, e.g. with dx = -10 and width 176, starts 10 ints into each row
                // and draws 166 columns at x 0; the scan length stays width.
                if (dx < 0) {           // check left clip
                    if (dx < -wdth) {   // skip when too far to the left
                        break pixelDraw;
                    }
                    s = -dx;
                    wdth += dx;
                    dx = 0;
                }
                if (dy < 0) {           // check top clip
                    if (dy < -hght) {
                        break pixelDraw;
                    }
                    // Top clipping skips -dy whole rows of width ints each.
                    s += width * -dy;
                    hght += dy;
                    dy = 0;
                }
                // processAlpha is true, so buffer entries with zero alpha let the screen show
                // through.
                g.drawRGB(pixels, s, width, dx, dy, wdth, hght, true);
            }
            if (repeatRows) {
                // reset the buffer by copying the cached row into every row
                for (int i = 0; i < pixels.length; i += width) {
                    // pixels.length is a multiple of width, so the spare row is reset too.
                    System.arraycopy(rowCache, 0, pixels, i, width);
                }
            }
        }
        // Cleared even when nothing was drawn.
        dirty = false;
    }

    protected void allocateBuffers() {
        if (pixels == null) {
            pixels = new int[width * (height + 1)];
            if (repeatRows) {
                // row used to reset the buffer
                rowCache = new int[width];
            }
        }
    }

    /**
     * Copies a srcW x srcH tile into the buffer at screen position (destX, destY), cut to the clip
     * box and the viewport. With alpha true, data holds two pixels per byte, with even columns in
     * the high nibble and rows padded to whole bytes; otherwise it holds one byte per pixel. High
     * nibbles index the palette unshifted (0x00 to 0xF0) and low nibbles as 0 to 15, so a packed
     * palette needs 241 entries. One-byte pixels are read signed, so only 0 to 127 index it.
     */
    public void drawPackedTile(Graphics g, byte[] data, boolean alpha,
                               int srcW, int srcH,
                               int[] palette,
                               int destX, int destY,
                               boolean horzFlip, boolean vertFlip,
                               int clipX1, int clipY1, int clipX2, int clipY2) {
        int srcX = 0, srcY = 0, destW = srcW, destH = srcH;
        // apply the translation of the graphics
        destX += g.getTranslateX();
        destY += g.getTranslateY();
        destX -= originX;       // convert coordinate to viewport coord
        destY -= originY;
        clipX1 -= originX;      // convert clip to viewport coord
        clipY1 -= originY;
        clipX2 -= originX;
        clipY2 -= originY;
        // first clip against the view port
        if (clipX1 < 0) {
            clipX1 = 0;
        }
        if (clipX2 > width) {
            clipX2 = width;
        }
        if (clipY1 < 0) {
            clipY1 = 0;
        }
        if (clipY2 > height) {
            clipY2 = height;
        }
        // make sure we at least need to draw a pixel or something
        if (destY < clipY1) {
            destH += destY - clipY1;
            if (destH <= 0) {
                return;
            }
            srcY = -(destY - clipY1);
            destY = clipY1;
        }
        if (destY + destH > clipY2) {
            destH = clipY2 - destY;
            if (destH <= 0) {
                return;
            }
        }
        // The left cut works the same way on columns, moving srcX forward.
        if (destX < clipX1) {
            destW += destX - clipX1;
            if (destW <= 0) {
                return;
            }
            srcX = -(destX - clipX1);
            destX = clipX1;
        }
        if (destX + destW > clipX2) {
            destW = clipX2 - destX;
            if (destW <= 0) {
                return;
            }
        }

        // ok, now that the tile is cropped, fly
        int pos = destY*width + destX, x;
        int dMod = width - destW;

        // Allocation waits until the tile is known to be at least partly visible.
        allocateBuffers();
        // when flipping, basically flip around the indici
        if (vertFlip) {
            // move us to the end of it then
            srcY = srcH - 1 - srcY;
        }
        if (horzFlip) {
            srcX = srcW - 1 - srcX;
        }
        if (alpha) {
            boolean hieq0, loeq0;
            // first, examine the sides, get lo/hi-ness for first item
            hieq0 = ((srcX & 1) == 1);
            loeq0 = ((srcX + destW & 1) == 1);
            // Bytes per packed row, rounded up: srcW 15 gives 8.
            int bpr = (srcW + 1) >> 1;
            int sm, // source modulus
                mw; // modulus of middle part (per row)
            if (!horzFlip) {
                // mw counts the bytes a row touches, and sm moves s from just past them to the
                // next row's start. E.g. srcX 1 and destW 4 give mw 3, hed 1 and toe 1, which
                // leaves 1 full byte for the middle loop.
                mw = (destW + (srcX&1) + 1) >> 1;
                if (!vertFlip) {
                    sm = bpr - mw;
                } else {
                    sm = -bpr - mw;
                }
            } else {
                // Mirrored reads walk bytes backwards, so the lone-nibble tests swap roles and sm
                // adds the touched bytes back instead of subtracting them.
                mw = (destW + (1 - (srcX&1)) + 1) >> 1;
                sm = vertFlip ? mw - bpr : bpr + mw;
                loeq0 = !loeq0;
                hieq0 = !hieq0;
            }
            int s = srcY * bpr + (srcX >> 1),
                hed = hieq0 ? 1 : 0,
                toe = loeq0 ? 1 : 0;
            // From here on, mw counts only the bytes whose two nibbles are both drawn.
            mw -= hed + toe;
            if (!horzFlip) {
                for (int ty = destH; ty > 0; ty--) {
                    if (hieq0) {
                        int c = palette[data[s++] & 0xF];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    for (x = mw; x > 0; x--) {
                        byte pi = data[s++];
                        int c = palette[pi & 0xF0];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                        c = palette[pi & 0x0F];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    if (loeq0) {
                        int c = palette[data[s++] & 0xF0];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    pos += dMod;
                    s += sm;
                }
            } else {
                // In a backward walk, the low nibble (odd column) of each byte comes before the
                // high one.
                for (int ty = destH; ty > 0; ty--) {
                    if (hieq0) {
                        int c = palette[data[s--] & 0xF0];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    for (x = mw; x > 0; x--) {
                        byte pi = data[s--];
                        int c = palette[pi & 0x0F];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                        c = palette[pi & 0xF0];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    if (loeq0) {
                        int c = palette[data[s--] & 0x0F];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    pos += dMod;
                    s += sm;
                }
            }                
        } else {
            int sm;
            if (!horzFlip) {
                if (!vertFlip) {
                    // With one byte per pixel the row stride is srcW, so sm skips what remains of
                    // the row after destW pixels.
                    sm = srcW - destW;
                } else {
                    sm = -srcW - destW;
                }
            } else {
                sm = vertFlip ? destW - srcW : srcW + destW;
            }
            int s = srcY * srcW + srcX;
            if (!horzFlip) {
                for (int ty = destH; ty > 0; ty--) {
                    for (x = destW; x > 0; x--) {
                        int c = palette[data[s++]];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    pos += dMod;
                    s += sm;
                }
            } else {
                for (int ty = destH; ty > 0; ty--) {
                    for (x = destW; x > 0; x--) {
                        int c = palette[data[s--]];
                        if (c != 0) {
                            pixels[pos] = c;
                        }
                        pos++;
                    }
                    pos += dMod;
                    s += sm;
                }
            }
        }
        // Marks the buffer for the next drawPixels.
        dirty = true;
    }

    /**
     * Scales a srcW x srcH tile to destWidth x destHeight by nearest-pixel sampling with 16.16
     * fixed-point source steps, using the same clipping, transparency, palette and nibble layout
     * as drawPackedTile.
     */
    public void drawScaledTile(Graphics g, byte[] data, boolean alpha,
                               int srcW, int srcH,
                               int[] palette,
                               int destX, int destY, int destWidth, int destHeight,
                               boolean horzFlip, boolean vertFlip,
                               int clipX1, int clipY1, int clipX2, int clipY2) {
        int srcX = 0, srcY = 0, destW, destH;
        // Returning on a zero size also avoids a division by zero in the step calculation.
        if (destWidth == 0 || destHeight == 0) {
            return;
        }
        // 16.16 fixed point steps through the source
        int stepH = (srcH << 16) / destHeight;
        // e.g. srcW 16 and destWidth 32 give 0x8000, half a source pixel per output pixel.
        int stepW = (srcW << 16) / destWidth;
        // apply the translation of the graphics
        destX += g.getTranslateX();
        destY += g.getTranslateY();
        destX -= originX;       // convert coordinate to viewport coord
        destY -= originY;
        clipX1 -= originX;      // convert clip to viewport coord
        clipY1 -= originY;
        clipX2 -= originX;
        clipY2 -= originY;
        // first clip against the view port
        if (clipX1 < 0) {
            clipX1 = 0;
        }
        if (clipX2 > width) {
            clipX2 = width;
        }
        if (clipY1 < 0) {
            clipY1 = 0;
        }
        if (clipY2 > height) {
            clipY2 = height;
        }
        // make sure we at least need to draw a pixel or something
        if (destY < clipY1) {
            destHeight += destY - clipY1;
            if (destHeight <= 0) {
                return;
            }
            // Cut rows advance the source by whole steps, which keeps the sampling grid aligned
            // with the uncut tile.
            srcY += (clipY1 - destY) * stepH;
            destY = clipY1;
        }
        if (destY + destHeight > clipY2) {
            destH = clipY2 - destY;
            if (destH <= 0) {
                return;
            }
        } else {
            destH = destHeight;
        }
        if (destX < clipX1) {
            destWidth += destX - clipX1;
            if (destWidth <= 0) {
                return;
            }
            srcX += (clipX1 - destX) * stepW;
            destX = clipX1;
        }
        if (destX + destWidth > clipX2) {
            destW = clipX2 - destX;
            if (destW <= 0) {
                return;
            }
        } else {
            destW = destWidth;
        }

        // ok, now that the tile is cropped, fly
        int pos = destY*width + destX, x, y;
        int dMod = width - destW;
        // Mirroring starts at the far edge's last fixed-point position and steps backwards;
        // vertFlip only takes effect when horzFlip is false.
        if (horzFlip) {
            srcX = ((srcW - 1) << 16) + 0xFFFF - srcX;
            stepW = -stepW;
        } else if (vertFlip) {
            srcY = ((srcH - 1) << 16) + 0xFFFF - srcY;
            stepH = -stepH;
        }
        allocateBuffers();
        if (alpha) {
            int bpr = (srcW + 1) >> 1;
            for (y = destH; y > 0; y--) {
                // The source row is srcY>>16; each output pixel then samples the column sx>>16.
                int s = (srcY>>16)*bpr, sx = srcX;
                for (x = destW; x > 0; x--) {
                    int c;

                    // Bit 16 carries the column's parity, so even columns read the high nibble and
                    // odd columns the low one; sx>>17 is the byte, column / 2.
                    if ((sx & 0x10000) == 0) {   // alternate
                        c = palette[0xF0 & data[s + (sx>>17)]];
                    } else {
                        c = palette[0x0F & data[s + (sx>>17)]];
                    }
                    if (c != 0) {
                        pixels[pos] = c;
                    }
                    pos++;
                    sx += stepW;
                }
                srcY += stepH;
                pos += dMod;
            }
        } else {
            for (y = destH; y > 0; y--) {
                int s = (srcY>>16) * srcW, sx = srcX;
                for (x = destW; x > 0; x--) {
                    // Bytes are read signed here as well.
                    int c = palette[data[s + (sx>>16)]];
                    if (c != 0) {
                        pixels[pos] = c;
                    }
                    pos++;
                    sx += stepW;
                }
                srcY += stepH;
                pos += dMod;
            }
        }
        dirty = true;
    }

    /**
     * The overridden height is also the one the constructor passes to setViewport.
     */
    public int getHeight() {
        return 176;     // fixed screen height
    }

    public void vibrate(long length) {
        // Length is narrowed to int for Display.vibrate, which takes milliseconds.
        Display.getDisplay(midlet).vibrate((int) length);
    }

    public void setBacklight(int t, boolean on) {
        // Only t == 0 has any effect. on = true switches the light on, false switches it off.
        if (0 == t) {
            if (on) {
                Light.setLightOn();
            } else {
                Light.setLightOff();
            }
        }
    }
}
