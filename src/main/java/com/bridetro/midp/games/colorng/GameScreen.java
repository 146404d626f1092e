/*
 * Abstract MenuScreen base for game screens, built from the app context.
 */
package com.bridetro.midp.games.colorng;

import java.io.IOException;

/**
 * Abstract game screen.
 */
public abstract class GameScreen extends MenuScreen {
    public GameScreen(AppContext midlet) throws IOException {
        super(midlet);
    }
}
