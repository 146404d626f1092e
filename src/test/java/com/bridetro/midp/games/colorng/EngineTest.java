/*
 * Exercises the screen returned by Arena.start, across several areas. It draws software pixels
 * into the screen's int buffer and pushes that buffer to a Graphics. It also covers sprite
 * animation and collision, tile-layer painting, key masks and option toggles. buffer() resets the
 * viewport to 4 x 3 and refills every pixel with MARK, so any entry still equal to MARK after a
 * draw was left untouched. One screen and MIDlet are shared by all tests, set up once in start.
 */
package com.bridetro.midp.games.colorng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridetro.midp.games.GameMidlet;
import com.bridetro.midp.games.colorng.arena.high.Arena;

/** The engine's drawing, sprites, tile layers, keys and options, on the game's own screen. */
public class EngineTest {
    /**
     * MARK is a colour none of the palettes use, so it shows where nothing was drawn.
     */
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, MARK = 0xFF123456;
    static ScreenBase screen;
    static GameMidlet midlet;
    /**
     * g is an off-screen Graphics passed to the draw calls; the asserts read screen.pixels
     * instead.
     */
    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        screen = Arena.start();
        midlet = Arena.midlet;
        g = Image.createImage(8, 8).getGraphics();
    }

    /** A fresh 4 x 3 buffer filled with MARK. */
    static void buffer() {
        screen.setViewport(0, 0, 4, 3);
        screen.allocateBuffers();
        java.util.Arrays.fill(screen.pixels, MARK);
    }

    /**
     * Copies out row y, assuming the 4-pixel width that buffer() sets.
     */
    static int[] row(int y) {
        int[] row = new int[4];
        System.arraycopy(screen.pixels, y * 4, row, 0, 4);
        return row;
    }

    @Test
    public void bytePixelsAreCopiedFlippedAndClippedWithColourZeroClear() {
        int[] palette = { 0, R, G, B };
        byte[] tile = { 1, 2, 0, 3 };
        buffer();
        // The 2 x 2 tile at (1,1): its top row maps through the palette to R and G at x 1 and 2 of
        // row 1; its bottom row has colour 0, which is skipped so MARK stays, then B.
        screen.drawPackedTile(g, tile, false, 2, 2, palette, 1, 1, false, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] { MARK, R, G, MARK }, row(1));
        assertArrayEquals(new int[] { MARK, MARK, B, MARK }, row(2));
        assertTrue(screen.dirty);

        buffer();
        // Flipping both ways at (0,0) moves byte 3 (B) to the top left and reverses R,G into G,R
        // on row 1, while the zero stays clear.
        screen.drawPackedTile(g, tile, false, 2, 2, palette, 0, 0, true, true, 0, 0, 4, 3);
        assertArrayEquals(new int[] { B, MARK, MARK, MARK }, row(0));
        assertArrayEquals(new int[] { G, R, MARK, MARK }, row(1));

        // the viewport crops the left column, the clip the lower row
        buffer();
        // At x -1 the tile's first column falls outside the viewport, so only G lands at x 0; the
        // clip height of 1 drops the tile's second row.
        screen.drawPackedTile(g, tile, false, 2, 2, palette, -1, 0, false, false, 0, 0, 4, 1);
        assertArrayEquals(new int[] { G, MARK, MARK, MARK }, row(0));
        assertArrayEquals(new int[] { MARK, MARK, MARK, MARK }, row(1));
    }

    @Test
    public void nibblePixelsAreReadHighFirstAndFlipped() {
        int[] palette = new int[256];
        // Each colour sits at both the nibble value and that value shifted up four bits, so the
        // asserts hold whichever form a high nibble is looked up by.
        palette[1] = palette[0x10] = R;
        palette[2] = palette[0x20] = G;
        palette[3] = palette[0x30] = B;
        // Each 3-pixel row takes two bytes, with the last low nibble unused: row 0 reads 1,2,3
        // from 0x12 0x30, and row 1 reads 0,1,2 from 0x01 0x20.
        byte[] tile = { 0x12, 0x30, 0x01, 0x20 };
        buffer();
        screen.drawPackedTile(g, tile, true, 3, 2, palette, 0, 0, false, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] { R, G, B, MARK }, row(0));
        assertArrayEquals(new int[] { MARK, R, G, MARK }, row(1));

        buffer();
        // Flipped in x at x 1: row 0 reads 3,2,1 into x 1 to 3, and row 1 reads 2,1,0, with the 0
        // left as MARK.
        screen.drawPackedTile(g, tile, true, 3, 2, palette, 1, 0, true, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] { MARK, B, G, R }, row(0));
        assertArrayEquals(new int[] { MARK, G, R, MARK }, row(1));

        buffer();
        // Both flips swap the rows and reverse each one, so row 0 becomes G,R with a clear pixel,
        // and row 1 becomes B,G,R.
        screen.drawPackedTile(g, tile, true, 3, 2, palette, 0, 0, true, true, 0, 0, 4, 3);
        assertArrayEquals(new int[] { G, R, MARK, MARK }, row(0));
        assertArrayEquals(new int[] { B, G, R, MARK }, row(1));
    }

    @Test
    public void scaledTilesStretchAndFlip() {
        int[] palette = { 0, R, G };
        byte[] tile = { 1, 2 };
        buffer();
        // The 2 x 1 tile is stretched to 4 x 2, so each source pixel covers a 2 x 2 block.
        screen.drawScaledTile(g, tile, false, 2, 1, palette, 0, 0, 4, 2, false, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] { R, R, G, G }, row(0));
        assertArrayEquals(new int[] { R, R, G, G }, row(1));
        buffer();
        screen.drawScaledTile(g, tile, false, 2, 1, palette, 0, 0, 4, 1, true, false, 0, 0, 4, 3);
        assertArrayEquals(new int[] { G, G, R, R }, row(0));
    }

    @Test
    public void theBufferGoesToTheScreenCroppedAndIsThenCleared() {
        Image image = Image.createImage(4, 3);
        buffer();
        screen.drawPackedTile(g, new byte[] { 1, 2 }, false, 2, 1, new int[] { 0, R, G }, 0, 0, false, false, 0, 0, 4, 3);
        // Drawing at x -1 shifts the buffer left, so buffer column 1 (G) shows at screen x 0;
        // afterwards dirty is cleared and the buffer is zeroed.
        screen.drawPixels(image.getGraphics(), -1, 0);
        int[] shown = new int[4];
        image.getRGB(shown, 0, 4, 0, 0, 4, 1);
        assertEquals(G, shown[0]);
        assertFalse(screen.dirty);
        assertEquals(0, screen.pixels[1]);
    }

    @Test
    public void sequencesLoopOrStopOnTheirLastFrame() {
        AnimatedSprite sprite = new AnimatedSprite(Image.createImage(8, 2), 2, 2);
        sprite.loops = new boolean[] { true, false };
        sprite.durations = new short[][] { { 10, 10 }, { 10, 10 } };
        sprite.frames = new short[][] { { 1, 2 }, { 3, 0 } };
        sprite.frameOffsetX = sprite.frameOffsetY = new short[][] { { 0, 0 }, { 0, 0 } };
        sprite.flipX = sprite.flipY = new boolean[][] { { false, false }, { false, false } };
        sprite.imageSlots = new byte[][] { { 0, 0 }, { 0, 0 } };
        // Sequence 0 loops two 10-tick frames, so 25 ticks wrap to 5 ticks into its first entry,
        // frame 1.
        sprite.advance(25);
        assertEquals(1, sprite.getFrame());
        sprite.sequence = 1;
        sprite.sequenceFrame = 0;
        // Sequence 1 does not loop, so 35 ticks run past its 20 ticks and stop on its last entry,
        // frame 0, where 100 more ticks leave it.
        sprite.advance(35);
        assertEquals(0, sprite.getFrame());
        sprite.advance(100);
        assertEquals(0, sprite.getFrame());
    }

    @Test
    public void spritesCollideByImageWithOffsetsOrByTheirRectangles() {
        AnimatedSprite a = new AnimatedSprite(Image.createImage(2, 2), 2, 2);
        AnimatedSprite b = new AnimatedSprite(Image.createImage(2, 2), 2, 2);
        a.defineCollisionRectangle(0, 0, 2, 2);
        b.defineCollisionRectangle(0, 0, 2, 2);
        b.setPosition(4, 0);
        // The rectangles span x 0 to 1 and 4 to 5, so they miss.
        assertFalse(a.collidesWithSprite(b, false));
        // The offset of 3 moves a's test rectangle onto b, but getX stays 0.
        a.setOffset(3, 0);
        assertTrue(a.collidesWithSprite(b, false));
        assertEquals(0, a.getX());

        a.customDraw = true;
        a.defineCollisionRectangle(0, 0, 4, 2);
        // With customDraw set, the miss shows the offset is no longer added: the 4-wide rectangle
        // covers x 0 to 3 and only reaches b's edge at 4.
        assertFalse(a.collidesWithSprite(b, false));
        a.setPosition(1, 1);
        // At (1,1) a covers x 1 to 4 and y 1 to 2, which overlaps b's x 4 and y 1.
        assertTrue(a.collidesWithSprite(b, false));
    }

    @Test
    public void aTileLayerIsBuiltFromBytesAndPaintedShifted() {
        DefaultTileLayer wide = new DefaultTileLayer(2, 1, Image.createImage(200, 1), 1, 1, new byte[] { (byte) 200, 5 });
        // Byte 200 reads back as 200, so cells are taken unsigned rather than as the signed -56.
        assertEquals(200, wide.getCell(0, 0));
        assertEquals(5, wide.getCell(1, 0));

        DefaultTileLayer layer = new DefaultTileLayer(2, 1, Image.createRGBImage(new int[] { R }, 1, 1, false), 1, 1, new byte[] { 1, 0 });
        screen.dirty = false;
        int index = screen.addLayer();
        screen.addToLayer(index, layer);
        Image image = Image.createImage(8, 1);
        // Painting at (3,0) puts the red cell at x 3 and leaves x 4 white from the empty cell,
        // without moving the layer, whose getX stays 0.
        screen.paintLayer(index, image.getGraphics(), 3, 0);
        int[] shown = new int[8];
        image.getRGB(shown, 0, 8, 0, 0, 8, 1);
        assertEquals(R, shown[3]);
        assertEquals(0xFFFFFFFF, shown[4]);
        assertEquals(0, layer.getX());
    }

    @Test
    public void keysMapToTheirSlotsWithTheExtendedKeys() {
        assertEquals(1 << 14, screen.mapKeyToMask(-6));
        assertEquals(1 << 15, screen.mapKeyToMask(-7));
        assertEquals(1 << 18, screen.mapKeyToMask(-1));
        assertEquals(1 << 5 | 1 << 20, screen.mapKeyToMask(Canvas.KEY_NUM5));
        // A key can set several bits: digit keys set their digit's bit, and some also set bits
        // from 16 up, as KEY_NUM1 does with 16 and 18.
        assertEquals(1 << 1 | 1 << 16 | 1 << 18, screen.mapKeyToMask(Canvas.KEY_NUM1));
        assertEquals(1 << 0 | 1 << 23, screen.mapKeyToMask(Canvas.KEY_NUM0));
        // keyPressed adds the key's mask to heldKeys, and keyReleased takes it away again.
        screen.keyPressed(-4);
        assertEquals(1 << 17, screen.heldKeys);
        screen.keyReleased(-4);
        assertEquals(0, screen.heldKeys);
    }

    @Test
    public void eachOptionSlotSwitchesItsOwnFlag() {
        assertArrayEquals(new int[] { 0, 1, 2, 3 }, new int[] { screen.firstOptionIndex, screen.secondOptionIndex,
                screen.thirdOptionIndex, screen.fourthOptionIndex });
        // Each setOption call switches only the one flag its slot maps to, leaving the others as
        // they were.
        screen.setOption(1, false);
        assertFalse(midlet.musicEnabled);
        assertTrue(midlet.soundEnabled);
        screen.setOption(0, false);
        assertFalse(midlet.soundEnabled);
        screen.setOption(2, false);
        assertFalse(midlet.vibrationEnabled);
        assertFalse(screen.getOptionValues()[2]);
        screen.setOption(3, true);
        assertTrue(midlet.lightEnabled);
        // After loadOptions the sound, music and vibration flags are all true again, so the false
        // values set above do not survive it.
        screen.loadOptions();
        assertTrue(midlet.soundEnabled && midlet.musicEnabled && midlet.vibrationEnabled);
    }
}
