/*
 * Wraps a MIDP Sprite with timed animation sequences and an optional software renderer. advance
 * adds elapsed time, steps through the per-sequence tables and pushes the chosen step into
 * applyFrameImage, setFrame, setOffset and setMirror. paintTiles then draws the frame in one of
 * two ways: it moves the Sprite to the offset position and paints it, or, when customDraw is set,
 * it clips against the Graphics clip and hands the frame's tile bytes and palette to a
 * BufferedCanvas. advance and paintTiles are synchronized on the sprite, so advance cannot change
 * the frame in the middle of a paint. Copies made with the copy constructor share the frame, tile
 * and sequence arrays with their source.
 */
package com.bridetro.midp.games.colorng;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite that draws either through the MIDP Sprite or, when customDraw is set, through
 * BufferedCanvas's packed tile routines using tileData, tileIndices and tileFlags.
 */
public class AnimatedSprite extends Sprite {

    /**
     * Slot index read by currentFrameWidth and currentFrameHeight; it is kept apart from
     * currentFrame.
     */
    int frame;
    /**
     * Frame index set by setFrame; in customDraw mode paintTiles uses it to index frameWidths,
     * frameHeights, tileData and tileIndices.
     */
    int currentFrame;
    int frameWidths[];
    int frameHeights[];
    int frameCounts[];
    int offsetX;
    int offsetY;
    Image images[];
    public int sharedTileIndices[];
    public int tileSizes[];
    public int tileIndices[][];
    public byte tileData[][];
    /**
     * Draw scale in 8.8 fixed point: 256 draws at 1:1 and 128 at half size; only customDraw
     * painting reads it.
     */
    int scale = 256;
    boolean mirrorX;
    boolean mirrorY;
    // whether drawing is done via BufferedCanvas's tile drawing routine:
    boolean customDraw;
    /**
     * When set, every frame uses sharedTileIndices as its palette and tileFlags[0] as its format
     * flag instead of the per-frame entries.
     */
    public boolean useSharedTiles;

    /**
     * Per frame, or entry 0 when tiles are shared: true selects BufferedCanvas's 4-bit packed
     * format, false one byte per pixel.
     */
    public boolean tileFlags[];

    /**
     * Copy of the last defineCollisionRectangle call, so copies can reuse it and the customDraw
     * collision test can read it.
     */
    int collisionX;
    int collisionY;
    int collisionWidth;
    int collisionHeight;

    /**
     * Empty by default, so the copy constructor skips advance for sprites without sequences.
     */
    boolean[] loops = {};
    boolean[][] flipX;
    boolean[][] flipY;
    /**
     * Indexed by sequence, then step: image slot (read unsigned), frame index, draw offset, mirror
     * flags and the duration advance consumes.
     */
    byte[][] imageSlots;
    short[][] durations, frameOffsetX, frameOffsetY, frames;
    int sequence, sequenceFrame;
    /**
     * Time carried into the current step, in the same units as durations.
     */
    int elapsed;

    /**
     * The 1x1 image only satisfies the Sprite constructor; the frame arrays stay null until
     * allocateFrames is called.
     */
    AnimatedSprite(){
        super(Image.createImage(1, 1));
    }

    public AnimatedSprite(Image image, int frameWidth, int frameHeight){
        super(Image.createImage(1, 1));
        allocateFrames(1);
        // The frame count is the image width divided by frameWidth, e.g. 64 / 16 = 4;
        // setFrameImage takes the count before the height.
        setFrameImage(0,image,frameWidth,image.getWidth()/frameWidth,frameHeight);
    }

    public AnimatedSprite(AnimatedSprite s){
        // The source must have slot 0 filled, since that image seeds the Sprite.
        super(s.images[0],s.frameWidths[0],s.frameHeights[0]);

        images = s.images;
        frameWidths = s.frameWidths;
        frameHeights = s.frameHeights;
        frameCounts = s.frameCounts;

        // Skipped when either size is zero, which leaves the Sprite's default collision area.
        if (s.collisionWidth!=0&&s.collisionHeight!=0)
        defineCollisionRectangle(s.collisionX,s.collisionY,s.collisionWidth,s.collisionHeight);

        sharedTileIndices = s.sharedTileIndices;
        tileSizes = s.tileSizes;
        tileIndices = s.tileIndices;
        tileData = s.tileData;
        scale = s.scale;
        customDraw = s.customDraw;
        useSharedTiles = s.useSharedTiles;
        tileFlags = s.tileFlags;
        loops = s.loops;
        // no need for cloning these, since we don't change anything in them
        imageSlots = s.imageSlots;
        frames = s.frames;
        frameOffsetX = s.frameOffsetX;
        frameOffsetY = s.frameOffsetY;
        durations = s.durations;
        flipX = s.flipX;
        flipY = s.flipY;
        // advance(0) applies step 0 of sequence 0, which sets the image, frame, offset and
        // mirroring that were not copied.
        if (loops.length > 0) {
            advance(0);
        }
    }



    protected void allocateFrames(int i){

        images = new Image[i];
        frameWidths = new int[i];
        frameHeights = new int[i];
        frameCounts = new int[i];

    }

    /**
     * Each call also makes this image the active Sprite image, so the last slot set is shown until
     * applyFrameImage switches it.
     */
    protected void setFrameImage(int frame, Image image, int frameWidth, int frameCount, int frameHeight){

        super.setImage(image,frameWidth,frameHeight);
        
        images[frame] = image;
        frameWidths[frame] = frameWidth;
        frameHeights[frame] = frameHeight;
        frameCounts[frame] = frameCount;
    }


    public void setFrame(int i){
        currentFrame = i;
        // currentFrame is always kept; the Sprite's own frame only changes when the Sprite does
        // the drawing.
        if (!customDraw)
        super.setFrame(i);
    }

    public int currentFrameWidth(){
        return frameWidths[frame];
    }

    public int currentFrameHeight(){
        return frameHeights[frame];
    }

    // draws tiles /w custom drawing routine instead raw-image:
    public synchronized void paintTiles(BufferedCanvas canvas, Graphics g, int x, int y) {

        // verify visibility:
        if (!isVisible())  return;
        // get clip rectangle:
        int clipX      = g.getClipX();
        int clipY      = g.getClipY();
        int clipWidth  = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // x and y become absolute: the caller's offset plus the layer position plus the frame
        // offset set by advance.
        x += getX()+offsetX;
        y += getY()+offsetY;

        if (customDraw) {
            
            int width = frameWidths[currentFrame];
            int height = frameHeights[currentFrame];
            
            // e.g. width 16 at scale 128 gives 16*128>>8 = 8 pixels.
            int scaledWidth = width * scale >> 8;
            int scaledHeight= height * scale >> 8;
            int absX1 = x;
            int absY1 = y;
            int absX2 = x + scaledWidth;
            int absY2 = y + scaledHeight;
            int maxX = clipX + clipWidth;
            int maxY = clipY + clipHeight;

            // The frame box is cut to the Graphics clip; an empty result returns before any tile
            // routine runs.
            if (absX1 < clipX) absX1 = clipX;
            if (absY1 < clipY) absY1 = clipY;
            if (absX2 > maxX)  absX2 = maxX;
            if (absY2 > maxY)  absY2 = maxY;
            if (absX1 >= absX2 || absY1 >= absY2) return;
            if (scale==256) {
                // x and y are passed uncut; the clipped box travels separately as the last four
                // arguments.
                canvas.drawPackedTile(g, tileData[currentFrame], tileFlags[useSharedTiles?0:currentFrame], width, 
                    height, useSharedTiles?sharedTileIndices:tileIndices[currentFrame], x, y, mirrorX, mirrorY, absX1, absY1, absX2, absY2);

            } else {
                canvas.drawScaledTile(g, tileData[currentFrame], tileFlags[useSharedTiles?0:currentFrame], width, height, useSharedTiles?sharedTileIndices:tileIndices[currentFrame], x, y, 
                    scaledWidth, scaledHeight, mirrorX, mirrorY, absX1, absY1, absX2, absY2);
            }
        } else {
            // save layer's position:
           int ox = getX();
           int oy = getY();
            // set current frame position:
           setPosition(x,y);
           super.paint(g);
            // restore layer position:
           setPosition(ox,oy);
        }
    }

    /**
     * Switches the Sprite to the image slot; customDraw sprites ignore slots and draw by
     * currentFrame.
     */
    void applyFrameImage(int frame){

        if (!customDraw)
        super.setImage(images[frame],frameWidths[frame],frameHeights[frame]);
        
    }


    void setOffset(int x, int y){

        offsetX = x;
        offsetY = y;

    }

    void setMirror(boolean x, boolean y){

        mirrorX = x;
        mirrorY = y;
        if (!customDraw){

            // setTransform can shift the layer position, so the position is saved and restored
            // around it. Both mirrors together are a half turn.
            int ox = getX();
            int oy = getY();
            if (x)
                setTransform(y ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR);
            else
                if (y)
                    setTransform(Sprite.TRANS_MIRROR_ROT180);
                else
                    setTransform(Sprite.TRANS_NONE);
            setPosition(ox,oy);
        }

    }



    public void defineCollisionRectangle(int x, int y, int w, int h) {

        super.defineCollisionRectangle(x,y,w,h);
        collisionX = x;
        collisionY = y;
        collisionWidth = w;
        collisionHeight = h;
        
    }

    public boolean collidesWithSprite(AnimatedSprite s, boolean selectiveCollisionCheck){

        // The Sprite test works on layer positions, so both sprites are shifted by their frame
        // offsets for the check and then moved back.
        if (!customDraw){

            int tempX = getX();
            int tempY = getY();
            int tempSX = s.getX();
            int tempSY = s.getY();

            setPosition(tempX+offsetX,tempY+offsetY);
            s.setPosition(tempSX+s.offsetX,tempSY+s.offsetY);

            boolean result = collidesWith(s,selectiveCollisionCheck);

            setPosition(tempX,tempY);
            s.setPosition(tempSX,tempSY);
            return result;

        } else {

            // An axis-aligned test on the stored collision rectangles, without frame offsets;
            // touching edges do not count, e.g. x1 = 0, w1 = 10 and x2 = 10 is no hit.
            int x1,x2,y1,y2,w1,w2,h1,h2;

            x1 = getX() + collisionX;
            y1 = getY() + collisionY;

            x2 = s.getX() + s.collisionX;
            y2 = s.getY() + s.collisionY;

            w1 = collisionWidth;
            h1 = collisionHeight;

            w2 = s.collisionWidth;
            h2 = s.collisionHeight;

            if (x2 + w2 <= x1) return false;
            if (x2 >= x1 + w1) return false;

            if (y2 + h2 <= y1) return false;
            if (y2 >= y1 + h1) return false;

            return true;

        }

    }

    public synchronized void advance(long delta) {
        if (loops == null) {
            return;
        }
        // The compound assignment narrows the long delta to int.
        elapsed += delta;
        // Consumes whole step durations: with durations 100 and 50, elapsed 0 and delta 120, step
        // 0 is consumed and 20 is left, which is below 50, so step 1 shows.
        while (elapsed >= durations[sequence][sequenceFrame]) {
            elapsed -= durations[sequence][sequenceFrame];
            // Past the end, a looping sequence wraps to step 0; a non-looping one falls back to
            // its last step, which keeps absorbing that step's duration until elapsed drops below
            // it.
            if (++sequenceFrame == frames[sequence].length) {
                if (loops[sequence]) {
                    sequenceFrame %= frames[sequence].length;
                } else {
                    sequenceFrame--;
                }
            }
        }
        // apply the changes:
        applyFrameImage(imageSlots[sequence][sequenceFrame]&0xFF);
        setFrame(frames[sequence][sequenceFrame]);
        setOffset(frameOffsetX[sequence][sequenceFrame], frameOffsetY[sequence][sequenceFrame]);
        setMirror(flipX[sequence][sequenceFrame], flipY[sequence][sequenceFrame]);
    }

    public void draw(Graphics g, int x, int y) {
        // Passes no canvas; paintTiles only reads the canvas on the customDraw path.
        paintTiles(null, g, x, y);
    }
}
