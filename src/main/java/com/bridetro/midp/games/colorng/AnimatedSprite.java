package com.bridetro.midp.games.colorng;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite, extended from 
 * {@link com.bridetro.midp.games.colorng.AnimatedSprite2}.
 */
public class AnimatedSprite extends AnimatedSprite2 {
    boolean[] loops = {};
    boolean[][] flipX;
    boolean[][] flipY;
    byte[][] opacity;
    short[][] durations, offsetX2, offsetY2, frames;
    int sequence, frame2;
    int elapsed;

    AnimatedSprite() {}

    public AnimatedSprite(Image img, int frameWidth, int frameHeight) {
        super(img, frameWidth, frameHeight);
    }

    public AnimatedSprite(AnimatedSprite o) {
        super(o);
        loops = o.loops;
        // no need for cloning these, since we don't change anything in them
        opacity = o.opacity;
        frames = o.frames;
        offsetX2 = o.offsetX2;
        offsetY2 = o.offsetY2;
        durations = o.durations;
        flipX = o.flipX;
        flipY = o.flipY;
        // Applies the current frame right away, so the copy shows correctly before any time
        // passes.
        if (loops.length > 0) {
            advance(0);
        }
    }

    public synchronized void advance(long delta) {
        if (loops == null) {
            return;
        }
        elapsed += delta;
        // Durations must be above zero. Otherwise a zero-length final frame of a non-looping
        // sequence keeps this loop running forever.
        while (elapsed >= durations[sequence][frame2]) {
            elapsed -= durations[sequence][frame2];
            if (++frame2 == frames[sequence].length) {
                // Looping sequences wrap back to frame 0; others stay on their last frame.
                if (loops[sequence]) {
                    frame2 %= frames[sequence].length;
                } else {
                    frame2--;
                }
            }
        }
        // apply the changes:
        applyFrameImage(opacity[sequence][frame2]&0xFF);
        setFrame(frames[sequence][frame2]);
        setOffset(offsetX2[sequence][frame2], offsetY2[sequence][frame2]);
        setMirror(flipX[sequence][frame2], flipY[sequence][frame2]);
    }

    public void draw(Graphics g, int x, int y) {
        paintTiles(null, g, x, y);
    }

}
