/*
 * Loads the suite's resources and two number-keyed string tables when constructed, and keeps
 * single strings in record stores. readFile does the raw reading for both loadResource and
 * readTable. Settings are parsed as ints on every lookup through getIntProperty, while texts are
 * returned as read. The public sound, music, vibration, light and score fields hold no logic here:
 * screens write and read them. readRecord and writeRecord use only record 1 of a store, so each
 * store holds one string.
 */
package com.bridetro.midp.games;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import com.bridetro.midp.games.colorng.AppContext;

/**
 * The framework MIDlet: the suite's resources, its int settings and texts, the record store, and
 * the option and score values that the screens share.
 */
public abstract class GameMidlet extends AppContext {
    /**
     * ScreenBase.setOption writes these from the option slots.
     */
    public boolean soundEnabled, musicEnabled, vibrationEnabled, lightEnabled;
    /**
     * A screen fills these before it shows the standings. The two arrays stay in step, one name
     * and one value for each place.
     */
    public int scoreCount;
    public String[] scoreNames;
    public int[] scoreValues;
    /** Settings and texts by number, read from "/settings.txt" and "/texts.txt". */
    private Hashtable settings, texts;

    /**
     * The tables are read once, so later lookups never see a null table. readTable returns an
     * empty table when a file is absent.
     */
    protected GameMidlet() {
        settings = readTable("/settings.txt");
        texts = readTable("/texts.txt");
    }

    /**
     * The bytes of resource id, the suite's file "/_" and the id in upper-case hex (5 is "/_5"),
     * or null when there is none.
     */
    public static byte[] loadResource(int id) {
        return readFile("/_" + Integer.toHexString(id).toUpperCase());
    }

    static byte[] readFile(String name) {
        // A null stream means the suite has no resource of that name.
        InputStream in = GameMidlet.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop stops at the first read that returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads lines of "number=text"; a '|' in the text stands for a line break.
     */
    static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        byte[] data = readFile(name);
        if (data == null) {
            return table;
        }
        String s;
        // UTF-8 is tried first. If the platform rejects that encoding name, the platform default
        // decodes the bytes.
        try {
            s = new String(data, "UTF-8");
        } catch (IOException e) {
            s = new String(data);
        }
        // Walks the text line by line: end is the next '\n' or the end of the text, and start
        // moves past it. trim also drops the '\r' left by CRLF line ends.
        for (int start = 0, end; start < s.length(); start = end + 1) {
            if ((end = s.indexOf('\n', start)) < 0) {
                end = s.length();
            }
            String line = s.substring(start, end).trim();
            int eq = line.indexOf('=');
            // eq > 0 skips blank lines, lines without '=' and lines that start with '='. The part
            // before '=' must be a decimal number, or parseInt throws and the table is not built.
            // A repeated key keeps the last line's text. "12=Hi|there" gives key 12 and the text
            // "Hi\nthere".
            if (eq > 0) {
                table.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1).replace('|', '\n'));
            }
        }
        return table;
    }

    /** The int setting key, or -1 when it is absent. */
    public int getIntProperty(int key) {
        // A setting stored as -1 looks the same as an absent one. A text that is not a number
        // makes parseInt throw.
        String value = (String) settings.get(new Integer(key));
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    /**
     * Returns the same value as getIntProperty.
     */
    public int getSetting(int key) {
        return getIntProperty(key);
    }

    /**
     * Returns null when texts.txt has no line for the id.
     */
    public String getText(int id) {
        return (String) texts.get(new Integer(id));
    }

    /** The string kept in the record store name, or null when there is none. */
    public String readRecord(String name) {
        try {
            // With false, a store that does not exist throws, and the catch below turns that into
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // An existing but empty store also reads as null, while a record with no data
                // reads as "".
                if (store.getNumRecords() == 0) {
                    return null;
                }
                byte[] data = store.getRecord(1);
                return data == null ? "" : new String(data, "UTF-8");
            } finally {
                // The store is closed on every way out of the inner try, including both returns.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a missing store, is reported as null.
            // ArenaWorld.hasSavedState treats that as no save.
            return null;
        }
    }

    /** Keeps value in the record store name, which is made when create is set. */
    public void writeRecord(String name, String value, boolean create) {
        try {
            // With create false and no store, openRecordStore throws and the value is only logged.
            RecordStore store = RecordStore.openRecordStore(name, create);
            byte[] data = value.getBytes("UTF-8");
            // The first write adds the store's first record, and later writes replace record 1, so
            // the store keeps a single record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Failures are only logged, so the caller is never told that nothing was written.
            System.out.println("ERROR: record " + name + ": " + e);
        }
    }

    public void showError(String message) {
        System.out.println("ERROR: " + message);
        // The alert stays until the user dismisses it, and it replaces whatever the display
        // showed.
        Alert alert = new Alert(null, message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet at once, whatever unconditional says. Nothing is saved here.
        notifyDestroyed();
    }
}
