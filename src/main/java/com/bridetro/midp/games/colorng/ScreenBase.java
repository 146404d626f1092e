/*
 * Runs a screen through numbered states. setState stops both threads, clears keys, calls the
 * handler for the new state, and only then records it: 7 is the title, 1 and 8 the menu, 2 play,
 * and 3 to 6 the menu's forms. Two threads share run(). The init thread loads the title, calls
 * initGameData and blinks the hint. The loop thread drops the title images and calls updateGame on
 * each pass until setState or hideNotify clears its field. Key codes become bit masks through
 * keyCodes and keyMasks and are collected in heldKeys and pressedKeys. Options live in a boolean
 * array whose slots initOptionIndices assigns; it is stored in the "cfg" record.
 */
package com.bridetro.midp.games.colorng;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bridetro.midp.games.GameMidlet;
import com.bridetro.midp.games.StateMidlet;

/**
 * The base of the engine's screens: the screen states (title, menu, play and the menu's forms), the
 * game loop and its threads, the keys, and the options.
 */
public abstract class ScreenBase extends BufferedCanvas implements Runnable, CommandListener {
    /**
     * Bit i belongs to slot i of keyCodes, so both arrays must keep the same length of 25.
     */
    private static final int[] keyMasks = new int[]{
		1, 2, 4, 8, 16, 32, 64, 128, 256, 512,
		1024, 2048, 4096, 8192, 16384, 32768, 65536,
		131072, 262144, 524288, 1048576, 2097152,
		4194304, 8388608, 16777216
	};
    /**
     * Set only by setState(2). stopThreads clears it, which is how play stops.
     */
    public Thread loopThread;
    /**
     * The target milliseconds for one loop pass. It stays 0 here, so each pass sleeps the 5 ms
     * minimum.
     */
    private int frameDelay = 0;
    /**
     * Static and polled by gameLoop. Setting it from any thread makes the next pass leave play for
     * the state that StateMidlet.resolveState gives.
     */
    public static boolean screenChangeRequested = false;
    private boolean hasExtendedKeys;
    public byte[] sineTable;
    private boolean needsRedraw = true;
    private boolean autoRepeat = true;
    public boolean hasBackgroundOption = false;
    /**
     * Loads the game and then blinks the hint. It keeps running only while this field still holds
     * it.
     */
    Thread initThread;
    /**
     * Drawn centred in state 7. The loop thread and setState(1 or 8) drop it to free memory.
     */
    public Image titleImage = null;
    public Image progressBarImage;
    public Image hintImage;
    public int loadProgress = 0;
    /**
     * Set by the init thread once initGameData returns. Until then, releasing a key on the title
     * does nothing.
     */
    boolean initialized;
    /**
     * Starts at 7, the title, and setState updates it only as its last step.
     */
    int state = 7;
    /**
     * The state that restartState goes back to. setState stores the old state here, entering play
     * overrides it with 8, and gameLoop overrides it with 1.
     */
    int returnState = 7;
    /**
     * False until the first entry into play. It decides whether setState(2) builds a game or
     * restores a saved one.
     */
    boolean gameStarted;
    boolean soundEnabled = true;
    private Display display;
    /**
     * Packed as 0xRRGGBB; 16777215 is white. Settings 5040 to 5042 replace it.
     */
    public int highlightColor = 16777215;
    /**
     * The progress bar's default position and size is the middle third of the width, 20 pixels
     * above the bottom. Settings 5036 to 5039 each override one value.
     */
    public int progressX = this.getWidth() / 3;
    public int progressY = this.getHeight() - 20;
    public int progressWidth = this.getWidth() / 3;
    public int progressHeight = 6;
    /**
     * Black until settings 5043 to 5045 replace it.
     */
    public int shadowColor = 0;
    /**
     * The hint area's top-left corner: 10 pixels in from the right edge and 7 up from the bottom.
     */
    int hintX = this.getWidth() - 10;
    int hintY = this.getHeight() - 7;
    /**
     * The init thread flips this every 250 ms to blink the hint.
     */
    boolean blinkOn;
    /**
     * Slots 0 to 11 are the keys '0' to '9', '*' and '#', slots 12 to 15 come from settings, and
     * slots 22 to 24 repeat '*', '0' and '#'. A key can therefore match several slots: '0' yields
     * bits 0 and 23.
     */
    private int[] keyCodes = {
        KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8,
        KEY_NUM9, KEY_STAR, KEY_POUND, 0, 0, 0, 0, -3, -4,
        -1, -2, -5, -5, '*', '0', '#'
    };
    /**
     * Used only for keyCodes slots 0 to 11, and only when extended keys are on. Settings store
     * their value shifted up by 16 bits, so these masks overlap bits 16 and above of keyMasks.
     */
    private int[] extraKeyMasks = {
        8388608, 327680, 262144, 393216, 65536,
        1048576, 131072, 589824, 524288, 655360,
        4194304, 16777216
    };
    /**
     * Made only when setting 5051 is 1. While it exists, the hint arrow is not drawn.
     */
    Command actionCommand;
    /**
     * True for any nonzero option flags, even when none of the four standard bits is set.
     */
    public boolean optionsEnabled = false;
    /**
     * Each standard option's slot in optionValues, or -1 when optionFlags leaves that option out.
     */
    public int firstOptionIndex = -1;
    public int secondOptionIndex = -1;
    public int thirdOptionIndex = -1;
    public int fourthOptionIndex = -1;
    /**
     * Bits 1, 2, 4 and 8 enable the four standard options in that order.
     */
    public int optionFlags;
    /**
     * Each name adds one slot to optionValues, after the standard ones.
     */
    String[] extraOptionNames;
    boolean[] optionValues;
    /**
     * A Vector of Vectors. addLayer returns the index that the other layer methods take.
     */
    private Vector layers = new Vector();
    /**
     * Bits of the keys that are down now. keyReleased clears them key by key, and setState clears
     * them all.
     */
    protected long heldKeys;
    /**
     * Bits of the keys pressed since the last loop pass, so a tap between two updates is not lost.
     */
    protected long pressedKeys;
    /**
     * Set by hideNotify when it suspends play, and used up by showNotify.
     */
    private boolean resumeOnShow;

    public ScreenBase(AppContext midlet) throws IOException {
        super(midlet);
        int value;
        // Each setting that is present (not -1) replaces the default derived from the screen size.
        if ((value = this.getConfigInt(5036)) != -1) {
            this.progressX = value;
        }
        if ((value = this.getConfigInt(5037)) != -1) {
            this.progressY = value;
        }
        if ((value = this.getConfigInt(5038)) != -1) {
            this.progressWidth = value;
        }
        if ((value = this.getConfigInt(5039)) != -1) {
            this.progressHeight = value;
        }
        int r = this.getConfigInt(5040);
        int g = this.getConfigInt(5041);
        int b = this.getConfigInt(5042);
        if (r != -1) {
            // Only the red value is checked for presence. Components are packed as 0xRRGGBB, so
            // 255, 128, 0 gives 0xFF8000.
            this.highlightColor = r << 16 | g << 8 | b;
        }
        r = this.getConfigInt(5043);
        g = this.getConfigInt(5044);
        b = this.getConfigInt(5045);
        if (r != -1) {
            this.shadowColor = r << 16 | g << 8 | b;
        }
        if ((value = this.getConfigInt(5046)) != -1) {
            this.soundEnabled = value == 1;
        }

        this.display = Display.getDisplay(midlet);
        this.sineTable = GameMidlet.loadResource(5);
        if (this.sineTable == null) {
            throw new IOException("Sine table (ID " + 5 + ") is missing!");
        }
        // An absent setting (-1) also turns extended keys on.
        this.hasExtendedKeys = this.getConfigInt(5000) != 0;
        // Settings 5001 to 5012 give the extra masks of slots 0 to 11, in slot order.
        int i = 0;
        while (i < this.extraKeyMasks.length) {
            if ((value = this.getConfigInt(5001 + i)) != -1) {
                // A setting of 5 becomes 5 << 16 = 327680.
                this.extraKeyMasks[i] = value << 16;
            }
            i++;
        }
        // Settings 5013 to 5025 map to slots 12 to 24, continuing the 5001-based numbering after
        // the twelve extra masks.
        i = 12;
        while (i < this.keyCodes.length) {
            if ((value = this.getConfigInt(5001 + i)) != -1) {
                this.keyCodes[i] = value;
            }
            i++;
        }
        // As in the loop above, an absent setting (-1, which is also UP's code) leaves these two
        // slots without a key.
        if ((value = this.getConfigInt(5015)) != -1) {
            this.keyCodes[14] = value;
        }
        if ((value = this.getConfigInt(5016)) != -1) {
            this.keyCodes[15] = value;
        }
        // This must be set before initOptionIndices, which gives the second option a slot only
        // when it is true.
        this.hasBackgroundOption = ((GameMidlet)midlet).getIntProperty(5032) == 1;

        // The command's label is text 43, and the screen listens for it itself. run adds the
        // command only after loading.
        if (((GameMidlet)midlet).getIntProperty(5051) == 1) {
            this.actionCommand = new Command(((GameMidlet)midlet).getText(43), Command.OK, 0);
            this.setCommandListener(this);
        }
        this.initOptionIndices();
    }

    /**
     * Option slots are numbered consecutively in bit order, skipping absent options, and extra
     * options follow them. With flags 13 and no background option, the first option gets 0, the
     * third 1 and the fourth 2, and the array has 3 entries. A missing setting means 15, which
     * enables all four.
     */
    int initOptionIndices() {
        if ((this.optionFlags = ((GameMidlet)super.midlet).getIntProperty(5030)) == -1) {
            this.optionFlags = 15;
        }
        // Only the four standard bits get slots, but any nonzero value turns options on.
        this.optionsEnabled = this.optionFlags != 0;
        int n = 0;
        if ((this.optionFlags & 1) != 0) {
            this.firstOptionIndex = n++;
        }
        if (this.hasBackgroundOption && (this.optionFlags & 2) != 0) {
            this.secondOptionIndex = n++;
        }
        if ((this.optionFlags & 4) != 0) {
            this.thirdOptionIndex = n++;
        }
        if ((this.optionFlags & 8) != 0) {
            this.fourthOptionIndex = n++;
        }
        if (this.extraOptionNames != null) {
            n += this.extraOptionNames.length;
        }
        // The array is new, so any values set before are lost, and loadOptions must follow a call.
        this.optionValues = new boolean[n];
        return n;
    }

    public boolean[] getOptionValues() {
        return this.optionValues;
    }

    public void loadOptions() {
        String s;
        // Without a saved record, all four standard options start on. Slots beyond the stored
        // string stay false.
        if ((s = ((GameMidlet)super.midlet).readRecord("cfg")) == null) {
            s = "1111";
        }
        // Any character other than '1' reads as off. A stored string longer than the array is cut
        // short, as happens after the option flags change.
        for (int i = 0; i < Math.min(s.length(), this.optionValues.length); ++i) {
            this.optionValues[i] = (s.charAt(i) == '1');
        }
        // Only the four standard options are applied here. Extra options keep just their stored
        // value.
        this.applyOptions(this.optionValues);
    }

    /**
     * Stores one '1' or '0' per option in slot order, the format loadOptions reads back.
     */
    public void saveOptions() {
        // writeRecord creates "cfg" if it is missing, and only logs a failed write.
        String s = "";
        for (int i = 0; i < this.optionValues.length; ++i) {
            s = s + (this.optionValues[i] ? '1' : '0');
        }
        ((GameMidlet)super.midlet).writeRecord("cfg", s, true);
    }

    /**
     * values must have a slot for every assigned index. setOption copies each value into
     * optionValues, so optionValues itself can be passed.
     */
    public void applyOptions(boolean[] values) {
        if (this.firstOptionIndex != -1) {
            this.setOption(this.firstOptionIndex, values[this.firstOptionIndex]);
        }
        if (this.secondOptionIndex != -1) {
            this.setOption(this.secondOptionIndex, values[this.secondOptionIndex]);
        }
        if (this.thirdOptionIndex != -1) {
            this.setOption(this.thirdOptionIndex, values[this.thirdOptionIndex]);
        }
        if (this.fourthOptionIndex != -1) {
            this.setOption(this.fourthOptionIndex, values[this.fourthOptionIndex]);
        }
    }

    /**
     * An index outside the four standard slots only stores the value and has no other effect.
     */
    public void setOption(int index, boolean value) {
        this.optionValues[index] = value;
        if (index == this.firstOptionIndex) {
            ((GameMidlet)super.midlet).soundEnabled = value;
            // Without a separate background option, the first option also controls music, and
            // turning it off reports both change 0 and change 1.
            if (!this.hasBackgroundOption) {
                ((GameMidlet)super.midlet).musicEnabled = value;
                if (!value) {
                    this.onOptionChanged(0);
                }
            }
            if (!value) {
                this.onOptionChanged(1);
            }
        }
        else if (index == this.secondOptionIndex) {
            ((GameMidlet)super.midlet).musicEnabled = value;
            if (!value) {
                this.onOptionChanged(0);
            }
        }
        else if (index == this.thirdOptionIndex) {
            ((GameMidlet)super.midlet).vibrationEnabled = value;
        }
        else if (index == this.fourthOptionIndex) {
            ((GameMidlet)super.midlet).lightEnabled = value;
            this.setBacklight(0, value);
        }
    }

    public boolean getOption(int index) {
        return this.optionValues[index];
    }

    public abstract void onOptionChanged(int option);

    public Image loadImage(int id) throws IOException {
        try {
            // Looks for a standalone file before the packed resource; id 26 becomes "/_1A.png".
            return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
        }
        catch (Exception ex) {
            // fall back to the packed resource data
            byte[] data;
            if ((data = GameMidlet.loadResource(id)) != null) {
                return Image.createImage(data, 0, data.length);
            }
            throw new IOException("Image 0x" + Integer.toHexString(id) + " not found!");
        }
    }

    /**
     * Layers are never removed, so their indices stay valid for the screen's lifetime.
     */
    public int addLayer() {
        this.layers.addElement(new Vector());
        return this.layers.size() - 1;
    }

    public void addToLayer(int index, Object obj) {
        ((Vector)this.layers.elementAt(index)).addElement(obj);
    }

    public void removeFromLayer(int index, Object obj) {
        ((Vector)this.layers.elementAt(index)).removeElement(obj);
    }

    /**
     * Removes elements from the front until the layer is empty. The layer keeps its index.
     */
    public void clearLayer(int index) {
        Vector layerVector;
        for (layerVector = (Vector)this.layers.elementAt(index); layerVector.size() > 0; layerVector.removeElementAt(0)) {}
    }

    public void paintLayer(int layerIndex, Graphics g, int xOffset, int yOffset) {
        Vector layer = (Vector)this.layers.elementAt(layerIndex);
        // Elements are drawn from last to first, so the element added first ends up on top.
        for (int i = layer.size() - 1; i >= 0; --i) {
            Object element = layer.elementAt(i);
            if (element instanceof AnimatedSprite) {
                ((AnimatedSprite)element).draw(g, xOffset, yOffset);
            }
            else if (element instanceof DefaultTileLayer) {
                ((DefaultTileLayer)element).paintOffset(g, xOffset, yOffset);
            }
        }
        // dirty and drawBuffer belong to BufferedCanvas. When dirty is set, the buffer is drawn
        // after the layer's elements.
        if (this.dirty) {
            this.drawBuffer(g);
        }
    }

    public void restartState() {
        // While a game runs, returnState is 8, so a screen hidden during play comes back through
        // state 8 rather than straight into the loop.
        this.setState(this.returnState);
    }

    /**
     * Both threads compare themselves with these fields and stop on their own once they no longer
     * match. Nothing is interrupted or joined.
     */
    public void stopThreads() {
        this.loopThread = null;
        this.initThread = null;
    }

    @Override
    public void run() {
        Thread currentThread;
        // One Runnable serves both threads, and the branch is chosen by which field holds the
        // current thread.
        if ((currentThread = Thread.currentThread()) == this.initThread) {
            // Runs before initGameData. A missing title image is only logged and does not stop
            // loading.
            this.loadTitleImages();
            try {
                // Any exception here shows an error alert and ends the init thread without setting
                // initialized, so the title never accepts a key.
                this.initGameData();
                this.initialized = true;
                if (this.actionCommand != null) {
                    // The command appears only once loading has finished.
                    this.addCommand(this.actionCommand);
                }
                // blink the "continue" hint until the state changes
                while (this.initThread != null) {
                    // The loop ends when setState or stopThreads clears initThread, at most 250 ms
                    // later.
                    try {
                        Thread.sleep(250L);
                    }
                    catch (Exception ex) {}
                    this.blinkOn = !this.blinkOn;
                    this.flush();
                }
            }
            catch (Exception ex2) {
                ((GameMidlet)super.midlet).showError("initGame: " + ex2);
            }
        }
        else if (currentThread == this.loopThread) {
            // This is locked because render is synchronized and may be reading these images at the
            // same time.
            synchronized (this) {
                this.titleImage = null;
                this.hintImage = null;
                this.progressBarImage = null;
                System.gc();
            }
            // Runs on this thread until loopThread no longer holds it.
            this.gameLoop();
        }
    }

    /**
     * Synchronized with the image drop in run. It draws only in state 7; in any other state it
     * just sets the clip.
     */
    public synchronized void render(Graphics g) {
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        if (this.state == 7) {
            if (this.titleImage != null) {
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(this.titleImage, (this.getWidth() - this.titleImage.getWidth()) / 2, (this.getHeight() - this.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            // After loading, the saved background covers the bar and the hint blinks. Before
            // loading, the bar shows progress.
            if (this.initialized) {
                if (this.progressBarImage != null) {
                    g.drawImage(this.progressBarImage, this.progressX, this.progressY, Graphics.TOP | Graphics.LEFT);
                }
                // The arrow is five shadowed lines of widths 9, 7, 5, 3 and 1, a downward triangle
                // inside the 10 by 10 hint area. It is drawn only when there is no soft-key
                // command. Otherwise the saved background is pasted back, which erases the arrow.
                if (this.blinkOn && this.actionCommand == null) {
                    for (int i = 0; i < 5; ++i) {
                        g.setColor(this.shadowColor);
                        g.drawLine(this.hintX + i + 1, this.hintY + i + 1, this.hintX + 9 - i, this.hintY + i + 1);
                        g.setColor(this.highlightColor);
                        g.drawLine(this.hintX + i, this.hintY + i, this.hintX + 8 - i, this.hintY + i);
                    }
                }
                else if (this.hintImage != null) {
                    g.drawImage(this.hintImage, this.hintX, this.hintY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (this.loadProgress > 0) {
                g.setColor(this.highlightColor);
                // The fill covers (loadProgress - 1) percent of the width. With a width of 96, a
                // value of 51 fills 48 pixels, and a value of 0 draws nothing at all.
                g.fillRect(this.progressX, this.progressY, (this.loadProgress - 1) * this.progressWidth / 100, this.progressHeight);
                g.setColor(this.shadowColor);
                g.drawRect(this.progressX, this.progressY, this.progressWidth - 1, this.progressHeight - 1);
            }
        }
    }

    public void loadTitleImages() {
        try {
            // If image 0 is missing, the two-second wait is skipped as well, since the sleep is in
            // the same try.
            this.titleImage = this.loadImage(0);
            this.flush();
            // The first image is a two-second splash, and any failure here is ignored.
            Thread.sleep(2000L);
        }
        catch (Exception ex) {}
        // The title is drawn into each small image at its own offset minus the area's position.
        // With a 176 by 208 screen and title, the bar at (58, 188) gets the title at (-58, -188),
        // so the bar's pixel (0, 0) is the title's pixel (58, 188).
        try {
            // The bar and hint areas are cut from the title image at their screen positions, so
            // drawing them later restores the background underneath.
            this.titleImage = this.loadImage(2);
            // copy the background under the progress bar and the hint arrow
            (this.progressBarImage = Image.createImage(this.progressWidth, this.progressHeight)).getGraphics().drawImage(this.titleImage, (this.getWidth() - this.titleImage.getWidth()) / 2 - this.progressX, (this.getHeight() - this.titleImage.getHeight()) / 2 - this.progressY, Graphics.TOP | Graphics.LEFT);
            (this.hintImage = Image.createImage(10, 10)).getGraphics().drawImage(this.titleImage, (this.getWidth() - this.titleImage.getWidth()) / 2 - this.hintX, (this.getHeight() - this.titleImage.getHeight()) / 2 - this.hintY, Graphics.TOP | Graphics.LEFT);
            this.flush();
        }
        catch (Exception ex2) {
            // After a failure, the bar and hint images may be null, and render checks each one
            // before drawing it.
            System.out.println("ERROR: Title picture not found: " + ex2);
        }
    }

    public abstract void initGameData() throws IOException;

    public void gameLoop() {
        long previousTimeMillis = System.currentTimeMillis();
        while (Thread.currentThread() == this.loopThread) {
            long now;
            // The delta is the wall time in milliseconds since the previous pass.
            int delta = (int)((now = System.currentTimeMillis()) - previousTimeMillis);
            previousTimeMillis = now;
            if (screenChangeRequested) {
                screenChangeRequested = false;
                // setState stops this thread by clearing loopThread, so the loop ends after this
                // pass. returnState is then forced to 1, whatever setState stored.
                this.setState(((StateMidlet)this.midlet).resolveState(this.getNextSubStateId()));
                this.returnState = 1;
            }
            else {
                try {
                    // delta is passed whole, so after a long stall updateGame sees one large step.
                    this.updateGame(delta);
                }
                catch (Exception ex) {
                    ((GameMidlet)super.midlet).showError("update: " + ex);
                    // Any exception from updateGame ends the loop after it is reported.
                    break;
                }
                // pressedKeys is cleared after each update, so it holds only presses since the
                // previous frame, while heldKeys lasts until release.
                this.pressedKeys = 0L;
                this.flush();
                try {
                    // Sleeps at least 5 ms so that other threads get time.
                    Thread.sleep(Math.max(5L, frameDelay - (System.currentTimeMillis() - now)));
                }
                catch (Exception ex2) {}
            }
        }
    }

    public abstract int getNextSubStateId();

    public abstract void resetMenu();

    public abstract void showScores();

    public abstract void resetGame();

    public abstract void prepareGameLoop();

    public abstract void showAbout();

    public abstract void showHelp();

    public abstract void showOptions();

    public void setDisplayable(Displayable displayable) {
        Display display;
        if ((display = Display.getDisplay(super.midlet)) != null) {
            display.setCurrent(displayable);
        }
    }

    public void setState(int nextState) {
        // The previous state is remembered for restartState. Threads are stopped and keys cleared
        // before the new state starts, so nothing carries over.
        this.returnState = this.state;
        this.stopThreads();
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
        // Any other number runs no handler, but after the threads are stopped it still becomes the
        // state.
        switch (nextState) {
            case 2: {
                // Only the first entry into play chooses between a new game and a saved one. Later
                // entries keep the current game.
                if (!this.gameStarted) {
                    if (!this.hasSavedState()) {
                        this.createNewGame();
                    }
                    else {
                        this.continueGame();
                    }
                }
                this.returnState = 8;
                // prepareGameLoop runs before the thread starts, so the first pass finds it done.
                // stopThreads above has already told any old loop thread to end.
                this.prepareGameLoop();
                (this.loopThread = new Thread(this)).start();
                this.gameStarted = true;
                break;
            }
            case 6: {
                this.showOptions();
                break;
            }
            // 1 and 8 both lead to the menu. resetGame runs after resetMenu, and dropping
            // titleImage frees its memory.
            case 1:
            case 8: {
                this.titleImage = null;
                this.resetMenu();
                this.resetGame();
                break;
            }
            // Only the title state puts this canvas on the display itself. The other handlers
            // choose their own displayable.
            case 7: {
                this.setDisplayable(this);
                (this.initThread = new Thread(this)).start();
                break;
            }
            case 4: {
                this.showAbout();
                break;
            }
            case 5: {
                this.showHelp();
                break;
            }
            case 3: {
                this.showScores();
                break;
            }
        }
        // The state changes only after the handlers above have run, so they still see the old
        // state.
        this.state = nextState;
    }

    public abstract void updateGame(long delta);

    public abstract boolean hasSavedState();

    public abstract void createNewGame();

    public void continueGame() {}

    public void onKeyPressed(long keyMask) {
    }

    /**
     * On the title, the release of any mapped key opens the menu once loading is done. In play, a
     * release that includes bit 14 (0x4000, slot 14) goes to state 8.
     */
    public void onKeyReleased(long keyMask) {
        if (this.state == 7) {
            if (this.initialized) {
                this.setState(1);
            }
        }
        else if (this.state == 2 && (keyMask & 0x4000L) > 0L && this.initialized) {
            this.setState(8);
        }
    }

    /**
     * '5' (KEY_NUM5) matches slot 5 and gives 32. With extended keys, its extra mask 1048576 is
     * added, for 1048608.
     */
    int mapKeyToMask(int keyCode) {
        int mask = 0;
        for (int i = 0; i < this.keyCodes.length; ++i) {
            if (keyCode == this.keyCodes[i]) {
                mask |= keyMasks[i];
            }
        }
        if (this.hasExtendedKeys) {
            // number keys, '*' and '#' may carry additional direction masks
            for (int i = 0; i < this.extraKeyMasks.length; ++i) {
                if (keyCode == this.keyCodes[i]) {
                    mask |= this.extraKeyMasks[i];
                }
            }
        }
        return mask;
    }

    @Override
    public void keyPressed(int keyCode) {
        int mappedKey = this.mapKeyToMask(keyCode);
        // The same mask goes into both sets. gameLoop clears pressedKeys after each update, and
        // keyReleased clears heldKeys.
        this.pressedKeys |= mappedKey;
        this.heldKeys |= mappedKey;
        if (mappedKey != 0) {
            this.onKeyPressed(mappedKey);
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        int mappedKey = this.mapKeyToMask(keyCode);
        // The complement is taken as an int and then widened, so sign extension keeps every bit of
        // heldKeys above bit 31, and only the released key's bits are cleared.
        this.heldKeys &= ~mappedKey;
        if (mappedKey != 0) {
            this.onKeyReleased(mappedKey);
        }
    }

    @Override
    public void showNotify() {
        // The flag is cleared after restartState, so a second showNotify does not restart again.
        if (this.resumeOnShow) {
            this.restartState();
            this.resumeOnShow = false;
        }
    }

    @Override
    public void hideNotify() {
        // Only play is suspended on hide. showNotify then comes back through restartState. A loop
        // that setState has already stopped (the loop thread leaving play itself, while the state
        // still reads 2) is not suspended.
        if (this.state == 2 && this.loopThread != null) {
            this.resumeOnShow = true;
            this.stopThreads();
        }
    }

    public String getText(int textId) {
        return ((GameMidlet)super.midlet).getText(textId);
    }

    /**
     * Every setting that ScreenBase reads goes through here, so -1 means absent throughout.
     */
    public int getConfigInt(int key) {
        return ((GameMidlet)super.midlet).getIntProperty(key);
    }

    @Override
    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.actionCommand) {
            // Reports the same bit 14 as the key in slot 14, but as a press, which the base class
            // ignores.
            this.onKeyPressed(16384);
        }
    }
}
