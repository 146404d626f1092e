/*
 * Checks a start from a smaller settings table. It reaches into GameMidlet's private settings
 * Hashtable, removes three entries, restarts on the same MIDlet, starts a match and presses up;
 * then it shows another screen and the world again and reads the match's menu.
 */
package com.bridetro.midp.games.colorng.arena.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.bridetro.midp.games.GameMidlet;

/** A start whose settings leave out the soft keys (5015, 5016) and the saved match (5033). */
public class FewerSettingsTest {
    @Test
    public void upKeepsTheMatchAndItsMenuHasNoNewGame() throws Exception {
        Arena.start();
        Arena.key(Canvas.KEY_NUM5);
        Field field = GameMidlet.class.getDeclaredField("settings");
        field.setAccessible(true);
        Hashtable settings = (Hashtable) field.get(Arena.midlet);
        // Hashtable finds entries by equals, so a new Integer with the same value removes the
        // stored key.
        settings.remove(new Integer(5015));
        settings.remove(new Integer(5016));
        settings.remove(new Integer(5033));
        ArenaWorld world = Arena.restart();
        Arena.key(Canvas.KEY_NUM5);
        Arena.choose("Start");
        // Up, with the soft-key settings gone, must leave the match on screen.
        Arena.key(-1);
        assertSame(world, Arena.shown());

        // back from a call, the match's menu
        Display.getDisplay(Arena.midlet).setCurrent(new Form("Call"));
        Arena.shown();
        Display.getDisplay(Arena.midlet).setCurrent(world);
        List menu = (List) Arena.shown();
        // With entry 5033 gone, the menu has only these two items, and New game is not among them.
        assertEquals("Continue", menu.getString(0));
        assertEquals("About", menu.getString(1));
    }
}
