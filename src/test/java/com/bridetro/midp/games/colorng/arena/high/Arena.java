/*
 * Drives the game inside headless MicroEmulator for the tests. start launches the MIDlet and fills
 * the static midlet and world fields, which every other method reads, so start must run first.
 * restart runs startApp again on the same MIDlet and waits for the new world. key goes through the
 * display's serial queue and waits for it; choose selects an item and fires its command on the
 * caller's thread; shown waits, then reads the current screen; frames steps the loop on the
 * caller's thread.
 */
package com.bridetro.midp.games.colorng.arena.high;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.bridetro.midp.games.colorng.Loop;

/**
 * The game started as a player starts it, in MicroEmulator's headless mode: once a JVM (each test
 * class has its own), up to the end of the title screen's loading.
 */
public class Arena {
    public static ArenaMidlet midlet;
    public static ArenaWorld world;

    public static ArenaWorld start() throws Exception {
        if (world == null) {
            // The memory record store lives as long as the JVM, so records saved before restart
            // are still there after it; the system class loader gives the MIDlet the same classes
            // the tests see, so the cast below holds.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", ArenaMidlet.class.getName() });
            midlet = (ArenaMidlet) MIDletBridge.getCurrentMIDlet();
            world = waitForLoading(midlet);
        }
        return world;
    }

    /** The next start, as the phone makes it: a new MIDlet's first startApp. */
    static ArenaWorld restart() throws InterruptedException {
        // Counting restarts from zero, as in a fresh JVM; world is cleared so that waitForLoading
        // waits for the new world instead of returning the loaded old one at once.
        ArenaCreature.instanceCount = 0;
        midlet.world = null;
        midlet.startApp();
        return world = waitForLoading(midlet);
    }

    static ArenaWorld waitForLoading(ArenaMidlet m) throws InterruptedException {
        // Polls every 50 ms, at most 200 times (about 10 s), until loadProgress reaches 101; on
        // timeout it returns whatever world there is, possibly null.
        for (int i = 0; i < 200 && (m.world == null || m.world.loadProgress < 101); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return m.world;
    }

    /** What the phone shows, once it has settled. */
    public static Displayable shown() throws InterruptedException {
        // A setCurrent call may take effect later, so this waits before reading the screen.
        Thread.sleep(400);
        return Display.getDisplay(midlet).getCurrent();
    }

    /** A key pressed and let go. */
    public static void key(final int code) throws InterruptedException {
        // Press and release run in one event, so no other event falls between them.
        onEventThread(new Runnable() {
            public void run() {
                world.keyPressed(code);
                world.keyReleased(code);
            }
        });
    }

    /** Runs r where the phone runs its key and command events, and waits for it. */
    static void onEventThread(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                r.run();
                done.countDown();
            }
        });
        // Returns only once r has finished normally; if r throws, countDown is not reached.
        done.await();
    }

    /** Chooses the main list's item with this label. */
    static Displayable choose(String label) throws InterruptedException {
        List list = world.mainList;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                // The item is selected before SELECT_COMMAND is sent, as on a phone; the command
                // runs on the caller's thread, not the event thread.
                list.setSelectedIndex(i, true);
                world.commandAction(List.SELECT_COMMAND, list);
                return shown();
            }
        }
        // A label missing from the list fails the test here.
        throw new AssertionError("no item " + label);
    }

    /** Frames of the match, as the game loop runs them. */
    static void frames(int n) {
        // Uses the fixed FRAME_TIME delta, so results do not hang on the clock.
        Loop.run(world, n, ArenaWorld.FRAME_TIME);
    }
}
