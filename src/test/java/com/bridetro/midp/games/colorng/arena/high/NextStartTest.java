/*
 * Checks what survives a restart on the same MIDlet and JVM: vibration is switched off and a match
 * is left paused with set kills and lives, then restart reloads both, and the last menu item,
 * Exit, ends the MIDlet.
 */
package com.bridetro.midp.games.colorng.arena.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a start keeps for the next one: the saved match and the options. Then Exit. */
public class NextStartTest {
    @Test
    public void theNextStartContinuesTheSavedMatchWithTheOptionsAsLeft() throws Exception {
        ArenaWorld world = Arena.start();
        Arena.key(Canvas.KEY_NUM5);
        List options = (List) Arena.choose("Options");
        // Item 2 toggles vibration, which after the restart reads false.
        options.setSelectedIndex(2, true);
        world.commandAction(List.SELECT_COMMAND, options);
        world.commandAction(world.cancelCommand, options);
        Arena.shown();
        Arena.choose("Start");
        world.creatures[2].kills = 5;
        world.playerLives = 2;
        // Pausing saves the match, kills and lives, to the record store.
        Arena.key(-6);
        Arena.shown();

        world = Arena.restart();
        Arena.key(Canvas.KEY_NUM5);
        assertSame(world.mainList, Arena.shown());
        // With a saved match, item 0 is text 13, and choosing it loads the kills and lives set
        // before.
        assertEquals(Arena.midlet.getText(13), world.mainList.getString(0));
        assertEquals(false, world.getOptionValues()[2]);
        assertEquals(true, world.getOptionValues()[1]);

        Arena.choose(Arena.midlet.getText(13));
        assertEquals(5, world.creatures[2].kills);
        assertEquals(2, world.playerLives);

        Arena.key(-6);
        Arena.shown();
        // The last item is Exit.
        world.mainList.setSelectedIndex(world.mainList.size() - 1, true);
        world.commandAction(List.SELECT_COMMAND, world.mainList);
        // After Exit, the bridge no longer names this MIDlet as current.
        assertNotSame(Arena.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
