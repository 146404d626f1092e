/*
 * Runs game-loop passes by hand, each an updateGame with the same delta followed by zeroing
 * pressedKeys.
 */
package com.bridetro.midp.games.colorng;

/** Passes of ScreenBase's game loop, without its thread and its clock. */
public class Loop {
    public static void run(ScreenBase screen, int passes, long delta) {
        for (int i = 0; i < passes; i++) {
            screen.updateGame(delta);
            screen.pressedKeys = 0L;
        }
    }
}
