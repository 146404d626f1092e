/*
 * Checks, against the MIDlet that Arena.start leaves running, how integer settings, texts, stored
 * records and bundled resources behave, including what each lookup returns for a missing key. All
 * tests share the one MIDlet made in start.
 */
package com.bridetro.midp.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bridetro.midp.games.colorng.arena.high.Arena;

/** The framework MIDlet's settings, texts, records and resources, in the started game. */
public class GameMidletTest {
    static GameMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        Arena.start();
        midlet = Arena.midlet;
    }

    @Test
    public void settingsAreIntsAndAbsentOnesAreMinusOne() {
        assertEquals(-6, midlet.getIntProperty(5015));
        assertEquals(1, midlet.getSetting(5033));
        // An id with no setting gives -1 from both getIntProperty and getSetting.
        assertEquals(-1, midlet.getIntProperty(5030));
        assertEquals(-1, midlet.getSetting(5030));
    }

    @Test
    public void textsKeepTheirLineBreaks() {
        assertEquals("New game", midlet.getText(40));
        assertEquals("Arena\n", midlet.getText(200).substring(0, 6));
        assertNull(midlet.getText(7));
    }

    @Test
    public void aRecordIsKeptAndReadBack() {
        // The record must start absent, so the test relies on no earlier "test" record.
        assertNull(midlet.readRecord("test"));
        midlet.writeRecord("test", "1,2", true);
        assertEquals("1,2", midlet.readRecord("test"));
        midlet.writeRecord("test", "", false);
        assertEquals("", midlet.readRecord("test"));
        // As the asserts show, false replaces an existing record's value but does not create a
        // missing one.
        midlet.writeRecord("absent", "x", false);
        assertNull(midlet.readRecord("absent"));
    }

    @Test
    public void resourcesComeFromTheSuiteAndMissingOnesAreNull() throws Exception {
        // The asserts pin the table to 256 entries: 0 at index 0, 127 at a quarter, -127 at three
        // quarters.
        byte[] sine = GameMidlet.loadResource(5);
        assertEquals(256, sine.length);
        assertEquals(0, sine[0]);
        assertEquals(127, sine[64]);
        assertEquals(-127, sine[192]);
        assertNull(GameMidlet.loadResource(0x777));
        try {
            // A missing image is reported by an IOException naming the id in hex, unlike
            // loadResource, which returns null.
            Arena.world.loadImage(0x777);
            fail();
        } catch (IOException e) {
            assertEquals("Image 0x777 not found!", e.getMessage());
        }
    }
}
