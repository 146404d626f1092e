/*
 * Gives screens a MIDlet type whose destroyApp they can call. GameMidlet supplies its body.
 */
package com.bridetro.midp.games.colorng;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the engine's screens belong to. destroyApp is public and throws nothing checked,
 * so a screen can end the MIDlet itself.
 */
public abstract class AppContext extends MIDlet {
    public abstract void destroyApp(boolean unconditional);
}
