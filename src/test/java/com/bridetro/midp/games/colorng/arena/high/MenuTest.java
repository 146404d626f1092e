/*
 * Walks the game's screens through the real display and the running loop thread. The class setup
 * checks the title screen and the main menu's six items; before each test the menu is shown again
 * on the event thread. Tests then choose items as a player does and read what the display shows
 * after it settles; play starts or continues a match and checks that frames advance. The world is
 * shared, so a match started in one test is still there, paused or running, in the next.
 */
package com.bridetro.midp.games.colorng.arena.high;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's screens, each reached as a player reaches it. */
public class MenuTest {
    static ArenaWorld world;

    @BeforeClass
    public static void start() throws Exception {
        world = Arena.start();
        assertSame(world, Arena.shown());
        // KEY_NUM5 leaves the title screen for the main list.
        Arena.key(Canvas.KEY_NUM5);
        assertMenu();
        String[] items = { "Start", "About", "Options", "Scores", "Help", "Exit" };
        assertEquals(items.length, world.mainList.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], world.mainList.getString(i));
        }
    }

    @Before
    public void toMenu() throws Exception {
        Arena.onEventThread(new Runnable() {
            public void run() {
                // State 1 shows the main list; it runs on the event thread as the game's own
                // screen changes do.
                world.setState(1);
            }
        });
        Arena.shown();
    }

    /** The main list is shown (each showing builds it anew). */
    static void assertMenu() throws InterruptedException {
        Displayable shown = Arena.shown();
        assertSame(world.mainList, shown);
    }

    static String text(Displayable form) {
        // The forms keep their text in a StringItem at index 0.
        return ((StringItem) ((Form) form).get(0)).getText();
    }

    /** Starts or continues the match, and waits for its frames to run. */
    static void play() throws Exception {
        // Item 0 is Start or Continue, whichever the menu shows.
        assertSame(world, Arena.choose(world.mainList.getString(0)));
        int frame = world.frameCount;
        // After 300 ms the loop thread must have run at least one frame.
        Thread.sleep(300);
        assertTrue(world.frameCount > frame);
    }

    @Test
    public void aboutHelpAndScoresShowTheirForms() throws Exception {
        Displayable about = Arena.choose("About");
        assertEquals("About", about.getTitle());
        assertEquals(Arena.midlet.getText(200), text(about));
        world.commandAction(world.backCommand, about);
        assertMenu();

        Displayable help = Arena.choose("Help");
        assertEquals("Help", help.getTitle());
        assertEquals(Arena.midlet.getText(42), text(help));

        world.creatures[0].kills = 1;
        world.creatures[1].kills = 0;
        world.creatures[2].kills = 3;
        world.creatures[3].kills = 0;
        Displayable scores = Arena.choose("Scores");
        assertEquals("Scores", scores.getTitle());
        // Sorted by kills, highest first, with ties in creature order: Blue, index 2, with 3, then
        // You, index 0, with 1, then Red, index 1, and Yellow, index 3, both with 0.
        assertEquals("1. Blue 3\n2. You 1\n3. Red 0\n4. Yellow 0\n", text(scores));
        world.commandAction(world.backCommand, scores);
        assertMenu();
    }

    @Test
    public void optionsToggleTakeEffectAndAreSaved() throws Exception {
        List options = (List) Arena.choose("Options");
        assertSame(world.optionsList, options);
        boolean light = Arena.midlet.lightEnabled;
        // Item 3 toggles the light, item 2 the vibration; each toggle takes effect at once.
        options.setSelectedIndex(3, true);
        world.commandAction(List.SELECT_COMMAND, options);
        assertEquals(!light, Arena.midlet.lightEnabled);
        // Reads the stub's private flag to see that the light was really switched.
        java.lang.reflect.Field on = com.siemens.mp.game.Light.class.getDeclaredField("on");
        on.setAccessible(true);
        assertEquals(!light, on.getBoolean(null));

        boolean vibration = world.getOptionValues()[2];
        options.setSelectedIndex(2, true);
        world.commandAction(List.SELECT_COMMAND, options);
        assertEquals(!vibration, Arena.midlet.vibrationEnabled);
        assertEquals(!vibration, world.getOptionValues()[2]);

        // The cfg record keeps one character per option, '1' on and '0' off: index 2 is vibration,
        // 3 the light.
        String saved = Arena.midlet.readRecord("cfg");
        assertEquals(vibration ? '0' : '1', saved.charAt(2));
        assertEquals(light ? '0' : '1', saved.charAt(3));

        // cancelCommand leaves the options for the menu.
        world.commandAction(world.cancelCommand, options);
        assertMenu();
    }

    @Test
    public void pauseKeepsTheMatchAndContinueResumesIt() throws Exception {
        play();
        world.creatures[1].kills = 4;
        // -6 pauses: the menu offers Continue and New game, and the match is saved.
        Arena.key(-6);
        assertMenu();
        assertEquals("Continue", world.mainList.getString(0));
        assertEquals("New game", world.mainList.getString(1));
        assertTrue(world.hasSavedState());
        // frameCount standing still for 200 ms shows the loop has stopped.
        int frame = world.frameCount;
        Thread.sleep(200);
        assertEquals(frame, world.frameCount);

        play();
        assertEquals(4, world.creatures[1].kills);
    }

    @Test
    public void newGameAsksFirst() throws Exception {
        play();
        Arena.key(-6);
        Arena.shown();
        // Kills set during the pause show whether the match was kept or replaced.
        world.player.kills = 2;
        Displayable confirm = Arena.choose("New game");
        assertEquals("New game", confirm.getTitle());
        // cancelCommand keeps the match; backCommand, below, confirms the new one, which clears
        // the kills and the saved state.
        world.commandAction(world.cancelCommand, confirm);
        assertMenu();
        assertEquals(2, world.player.kills);

        confirm = Arena.choose("New game");
        world.commandAction(world.backCommand, confirm);
        assertSame(world, Arena.shown());
        assertEquals(0, world.player.kills);
        assertFalse(world.hasSavedState());
    }

    @Test
    public void anotherScreenDuringPlayStopsItAndComesBackToTheMenu() throws Exception {
        play();
        // Any other screen stops the loop thread; showing the world again gives the menu with
        // Continue.
        Display.getDisplay(Arena.midlet).setCurrent(new Form("Call"));
        Arena.shown();
        assertNull(world.loopThread);
        Display.getDisplay(Arena.midlet).setCurrent(world);
        assertMenu();
        assertEquals("Continue", world.mainList.getString(0));
    }

    @Test
    public void theLastLifeEndsTheMatchWithTheScores() throws Exception {
        play();
        // On the last life, a death ends the match with the scores, and the lives are back at 3
        // for the next one.
        world.playerLives = 1;
        world.player.takeDamage(1000);
        Displayable scores = Arena.shown();
        assertEquals("Scores", scores.getTitle());
        world.commandAction(world.backCommand, scores);
        assertMenu();
        assertEquals(3, world.playerLives);
        assertFalse(world.hasSavedState());
        // and the next match plays
        play();
    }

    @Test
    public void aFailingFrameIsShownToThePlayer() throws Exception {
        play();
        // A null player makes the next frame throw; the loop shows the exception as an Alert whose
        // text starts with "update: ".
        world.player = null;
        Displayable error = Arena.shown();
        // Restored at once, so that later frames and tests have a player again.
        world.player = world.creatures[0];
        assertTrue(((Alert) error).getString().startsWith("update: "));
        // once the alert is gone, the game is paused
        Display.getDisplay(Arena.midlet).setCurrent(world);
        assertMenu();
    }
}
