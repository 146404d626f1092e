package com.bridetro.midp.games.colorng;

/** Passes of GameScreen2's game loop, without its thread and its clock. */
public class Loop {
    public static void run(GameScreen2 screen, int passes, long delta) {
        for (int i = 0; i < passes; i++) {
            screen.updateGame(delta);
            screen.pressedKeys = 0L;
        }
    }
}
