/*
 * Runs a side-on arena match on a tile level where creatures walk, jump and shoot. loadLevel turns
 * the level text into cells, tile kinds and a graph of standing nodes with walk and jump links;
 * initGameData loads the images and creates the four creatures. Each loop pass goes to updateGame,
 * which steps one 50 ms frame at a time. The player follows the keys and the others think and
 * fire; then all move, are stopped by tiles, resupply and score, while shots, effects and supply
 * timers age. The match is saved as a comma-separated record on the way to the menu and restored
 * on the first entry into play.
 */
package com.bridetro.midp.games.colorng.arena.high;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bridetro.midp.games.GameMidlet;
import com.bridetro.midp.games.colorng.AnimatedSprite;
import com.bridetro.midp.games.colorng.DefaultTileLayer;
import com.bridetro.midp.games.colorng.GameScreen;

/**
 * The arena: the level, the creatures, their shots and effects, the match's rules, and the game's
 * screens.
 */
public class ArenaWorld extends GameScreen {
    /** Milliseconds of one frame of the match. */
    static final int FRAME_TIME = 50;
    /** Frames between the points for holding the goal area (mode 3) or the flag (mode 4). */
    static final int POINT_FRAMES = 100;
    /** Frames before a used supply is back. */
    static final int SUPPLY_FRAMES = 300;
    /** Frames that an effect shows, two a sprite frame. */
    static final int EFFECT_FRAMES = 8;
    /** Image ids: the tileset, the creatures' legs, their bodies (one a creature), the six weapons' shots, the death and spawn effects. */
    static final int TILES_IMAGE = 0x10, BOTTOM_IMAGE = 0x11, TOP_IMAGE = 0x12, BULLET_IMAGE = 0x16, EFFECT_IMAGE = 0x1C;
    /** The level's resource id. */
    static final int LEVEL = 0x20;
    /** Texts: the creatures' names from 50, and the status labels. */
    static final int NAME_TEXT = 50, KILLS_TEXT = 60, LIVES_TEXT = 61;
    /** Settings: the game mode, the player's lives, whether computer players aim for the player. */
    static final int MODE_SETTING = 400, LIVES_SETTING = 401, TARGET_SETTING = 402;
    /** The sub-state that the world reports when the match is over. */
    static final int MATCH_OVER = 0;
    /** Key bits (see ScreenBase's key slots). */
    static final long LEFT = 1 << 16, RIGHT = 1 << 17, UP = 1 << 18, DOWN = 1 << 19, FIRE = 3 << 20;
    /** Rows that a creature fills, and rows that it can jump up. */
    static final int BODY_ROWS = 3, JUMP_ROWS = 4;
    /** The record that keeps a saved match. */
    static final String SAVE = "game";

    // the level; cells holds each cell's tile, 1 is solid
    int tileSize = 16, mapWidth, mapHeight, mapLayer;
    byte[] cells;
    /**
     * tileTypes marks slopes, water, retreat and special cells. tileNodes gives each open cell the
     * node it stands over, or -1. nodeTiles gives each node's cell.
     */
    int[] tileTypes, tileNodes, nodeTiles;
    int nodeCount;
    /**
     * linkTypes[a][b] is 0 for no way from a to b, 1 for a walk or drop, and 2 for a jump up.
     */
    byte[][] nodeLinks, linkTypes;
    boolean[][] stopLinks;
    int[] spawnTiles, supplyTiles, supplyTimers, shelterTiles, retreatTiles;
    ArenaArea[] shelterAreas;
    Hashtable specialAreas = new Hashtable();
    boolean sheltersEnabled;
    /**
     * Pixel bounds of the 'G' cells. goalTop is the bottom of the lowest 'G' row, the floor a
     * creature must stand on. goalLeft stays Integer.MAX_VALUE when the level has none.
     */
    int goalLeft = Integer.MAX_VALUE, goalRight, goalTop;

    // the creatures; creature 0 is the player
    ArenaCreature[] creatures = new ArenaCreature[4];
    ArenaCreature player;
    /**
     * thinkingIndex cycles through the computer players, one each frame. frameCount counts match
     * frames.
     */
    int thinkingIndex, frameCount;
    boolean statusChanged, playerRespawned, debug, targetPlayer;
    /**
     * flagHolder is the index of the creature holding the flag in mode 4, and -1 otherwise.
     * playerLives matters only in mode 5.
     */
    int gameMode, flagHolder = -1, playerLives;
    int leapPower = 20;

    // shots and effects
    AnimatedSprite[] bulletSprites = new AnimatedSprite[6];
    /**
     * A null slot in bullets is empty, and updateGame and render skip it.
     */
    Bullet[] bullets = new Bullet[16], freeBullets = new Bullet[16];
    int bulletIndex, freeBulletCount;
    AnimatedSprite[] effectSprites = new AnimatedSprite[3];
    int[] effectHeights = new int[3];
    /**
     * A ring of eight effects. Type 0 means none, types 1 and 2 index effectSprites, and the age
     * counts frames up to EFFECT_FRAMES.
     */
    int[] effectTypes = new int[8], effectX = new int[8], effectY = new int[8], effectAge = new int[8];
    int effectIndex;

    // play
    boolean playing, matchOver;
    /**
     * frameTime collects loop milliseconds toward the next frame. tappedKeys keeps presses made
     * between frames.
     */
    long frameTime, tappedKeys;
    /**
     * The view's top-left corner in level pixels.
     */
    int viewX, viewY;
    String status = "";

    public ArenaWorld(ArenaMidlet midlet) throws IOException {
        super(midlet);
    }

    public void initGameData() throws IOException {
        gameMode = getConfigInt(MODE_SETTING);
        targetPlayer = getConfigInt(TARGET_SETTING) == 1;
        loadLevel();
        setMode(30);
        addToLayer(mapLayer = addLayer(), new DefaultTileLayer(mapWidth, mapHeight, loadImage(TILES_IMAGE), tileSize, tileSize, cells));
        for (int i = 0; i < bulletSprites.length; i++) {
            // Image ids 0x16 to 0x1B give the six weapons' shots, indexed by Bullet.weapon.
            bulletSprites[i] = new AnimatedSprite(loadImage(BULLET_IMAGE + i), 6, 4);
        }
        // Slot 0 stays null because effect type 0 means none. Types 1 and 2 use images 0x1C and
        // 0x1D.
        for (int i = 1; i < effectSprites.length; i++) {
            effectSprites[i] = new AnimatedSprite(loadImage(EFFECT_IMAGE + i - 1), 10, 44);
            effectHeights[i] = 44;
        }
        setMode(60);
        // A creature is 6 x 44 (body 6 x 16, legs 6 x 28): narrow enough that its left edge comes
        // within aimRange of a goal that its middle walks to, and tall enough that its middle is
        // the middle of the tile above its node, where ArenaCreature puts the goal.
        AnimatedSprite bottom = new AnimatedSprite(loadImage(BOTTOM_IMAGE), 6, 28);
        // All four creatures share one legs sprite, and each gets its own body image, 0x12 to
        // 0x15.
        for (int i = 0; i < creatures.length; i++) {
            creatures[i] = new ArenaCreature(new AnimatedSprite(loadImage(TOP_IMAGE + i), 6, 16), bottom, 0, 0, 100, 6, 20, 3);
        }
        player = creatures[0];
        // the computer players' minds: aggression, caution and how they answer an attack
        creatures[1].setHit(60, 0, 2);
        creatures[2].setHit(90, 1, 3);
        creatures[3].setHit(120, 2, 4);
        setMode(90);
        // The constructor's initOptionIndices has already sized the option array, so it can be
        // filled here.
        loadOptions();
        setMode(101);
    }

    /**
     * Reads the level: rows of characters, one a cell. '#' solid, '/' and '\' slopes, '~' water,
     * '+' supply, 'H' shelter, 'R' retreat, '*' special, 'G' goal area, '.' empty, and 'S' a solid
     * cell that a creature spawns on. The node graph follows from it: a node is each cell that a
     * creature can stand in with its feet, and the cells above it up to the next solid one belong
     * to it.
     */
    void loadLevel() throws IOException {
        byte[] data = GameMidlet.loadResource(LEVEL);
        if (data == null) {
            throw new IOException("Level is missing!");
        }
        // The first row's length up to its '\n' sets the width. Every row must be that long plus
        // its '\n'.
        mapWidth = 0;
        while (data[mapWidth] != '\n') {
            mapWidth++;
        }
        // A last row without its '\n' is dropped: three rows of 20 with two newlines make 62
        // bytes, and 62 / 21 = 2.
        mapHeight = data.length / (mapWidth + 1);
        cells = new byte[mapWidth * mapHeight];
        tileTypes = new int[cells.length];
        tileNodes = new int[cells.length];
        Vector spawns = new Vector(), supplies = new Vector(), shelters = new Vector(), retreats = new Vector();
        // Cells start open (0) with tile type 0. Characters not listed here, '.' among them, leave
        // them that way.
        for (int t = 0; t < cells.length; t++) {
            int col = t % mapWidth, row = t / mapWidth;
            Integer tile = new Integer(t);
            switch (data[row * (mapWidth + 1) + col]) {
                case '#': cells[t] = 1; break;
                case '/': cells[t] = 2; tileTypes[t] = 7; break;
                case '\\': cells[t] = 3; tileTypes[t] = 8; break;
                case '~': tileTypes[t] = 75; break;
                case 'S': cells[t] = 1; spawns.addElement(tile); break;
                case '+': supplies.addElement(tile); break;
                case 'H': shelters.addElement(tile); break;
                case 'R': retreats.addElement(tile); tileTypes[t] = 68; break;
                // Each special cell gets a one-cell narrow area keyed by its cell index.
                case '*': tileTypes[t] = 71; specialAreas.put(tile, new ArenaArea(col, row, col, row, false)); break;
                case 'G':
                    goalLeft = Math.min(goalLeft, col * tileSize);
                    goalRight = Math.max(goalRight, (col + 1) * tileSize);
                    goalTop = (row + 1) * tileSize;
                    break;
            }
        }
        spawnTiles = toArray(spawns);
        supplyTiles = toArray(supplies);
        supplyTimers = new int[supplyTiles.length];
        shelterTiles = toArray(shelters);
        retreatTiles = toArray(retreats);
        sheltersEnabled = shelterTiles.length > 0;
        shelterAreas = new ArenaArea[shelterTiles.length];
        // Shelters are nodes, numbered first.
        Vector nodes = shelters;
        // Shelter i is node i, whether or not a creature fits there, and it also gets a one-cell
        // wide area.
        for (int i = 0; i < shelterTiles.length; i++) {
            int t = shelterTiles[i];
            shelterAreas[i] = new ArenaArea(t % mapWidth, t / mapWidth, t % mapWidth, t / mapWidth, true);
        }
        // Starting at row BODY_ROWS keeps fits from reading above row 0, and stopping one row
        // early ensures a cell below. A node needs a type 1 cell under it ('#' or 'S'); slopes do
        // not count.
        for (int t = BODY_ROWS * mapWidth; t < cells.length - mapWidth; t++) {
            if (fits(t) && cells[t + mapWidth] == 1 && !nodes.contains(new Integer(t))) {
                nodes.addElement(new Integer(t));
            }
        }
        nodeTiles = toArray(nodes);
        nodeCount = nodeTiles.length;
        // -1 marks a cell with no node.
        for (int t = 0; t < cells.length; t++) {
            tileNodes[t] = -1;
        }
        for (int n = 0; n < nodeCount; n++) {
            tileNodes[nodeTiles[n]] = n;
        }
        // every open cell belongs to the node below it
        for (int col = 0; col < mapWidth; col++) {
            int below = -1;
            // Scans each column from the bottom up: a solid cell ends the run, a node starts one,
            // and the open cells above take that node. A node at row 10 with open rows 7 to 9 and
            // a solid row 6 gives rows 7 to 9 that node, and row 6 and above start again from -1.
            for (int t = cells.length - mapWidth + col; t >= 0; t -= mapWidth) {
                if (cells[t] == 1) {
                    below = -1;
                } else if (tileNodes[t] >= 0) {
                    below = tileNodes[t];
                } else {
                    tileNodes[t] = below;
                }
            }
        }
        // Walking to the next cell, or off an edge, down to the node below it; the way back up is
        // a jump while it is at most JUMP_ROWS.
        linkTypes = new byte[nodeCount][nodeCount];
        stopLinks = new boolean[nodeCount][nodeCount];
        for (int n = 0; n < nodeCount; n++) {
            int t = nodeTiles[n];
            // side is -1 and then +1, the cells left and right of the node. m is the node that
            // cell belongs to, which lies lower when the step leads off an edge.
            for (int side = -1; side <= 1; side += 2) {
                int m = tileNodes[t + side];
                if (fits(t + side) && m >= 0) {
                    // rows is how far the neighbour's node lies below: 0 is level ground, and more
                    // is a drop. A drop of 3 links back as a jump (2), while a drop of 5 has no
                    // way back.
                    int rows = nodeTiles[m] / mapWidth - t / mapWidth;
                    linkTypes[n][m] = 1;
                    if (rows <= JUMP_ROWS) {
                        linkTypes[m][n] = (byte) (rows == 0 ? 1 : 2);
                    }
                }
            }
        }
        // nodeLinks[n]: the nodes from which a creature can go to n
        nodeLinks = new byte[nodeCount][];
        for (int n = 0; n < nodeCount; n++) {
            Vector from = new Vector();
            for (int m = 0; m < nodeCount; m++) {
                if (m != n && linkTypes[m][n] != 0) {
                    from.addElement(new Integer(m));
                }
            }
            nodeLinks[n] = new byte[from.size()];
            for (int i = 0; i < from.size(); i++) {
                nodeLinks[n][i] = (byte) ((Integer) from.elementAt(i)).intValue();
            }
            // Every node gets linkTypes[n][n] = 1, while m != n above keeps a node from listing
            // itself in nodeLinks.
            linkTypes[n][n] = 1;
        }
    }

    /** Whether a creature fits with its feet in cell t. */
    boolean fits(int t) {
        // Checks the feet cell and the two above it. Only type 1 blocks, so slopes and water do
        // not.
        for (int row = 0; row < BODY_ROWS; row++) {
            if (cells[t - row * mapWidth] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies a Vector of Integers into an int array in the same order.
     */
    static int[] toArray(Vector v) {
        int[] a = new int[v.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return a;
    }

    /** Whether a cell under the w x h box at (x, y) is solid; beyond the map counts as solid. */
    boolean solidAt(int x, int y, int w, int h) {
        // Covers every tile the box touches: a box 6 wide at x = 14 spans columns 0 and 1, since
        // (14 + 6 - 1) / 16 = 1.
        for (int row = y / tileSize; row <= (y + h - 1) / tileSize; row++) {
            for (int col = x / tileSize; col <= (x + w - 1) / tileSize; col++) {
                if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth || cells[row * mapWidth + col] == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops a creature that update() moved from (oldX, oldY) at the walls, the floor and the
     * ceiling, and tells it whether it stands on solid ground.
     */
    void standOnTiles(ArenaCreature c, int oldX, int oldY) {
        int w = c.widthTotal, h = c.heightTotal, x = c.posX, y = c.posY;
        // Horizontal motion is checked first, at the old height, so a wall stops sideways motion
        // without cancelling a fall. Moving right, x = 28 with width 6 becomes (28 + 5) / 16 * 16
        // - 6 = 26, flush with the tile at 32.
        if (x != oldX && solidAt(x, oldY, w, h)) {
            x = x > oldX ? (x + w - 1) / tileSize * tileSize - w : (x / tileSize + 1) * tileSize;
            c.speedX = 0;
        }
        // Vertical motion is checked next, at the corrected x.
        if (solidAt(x, y, w, h)) {
            // under a ceiling when its head is in it on the way up, else on the floor
            y = y < oldY && solidAt(x, y, w, 1) ? (y / tileSize + 1) * tileSize : (y + h - 1) / tileSize * tileSize - h;
            c.speedY = 0;
        }
        // onSurface counts as ground even without a solid row beneath. Otherwise the check is the
        // one-pixel row under the feet.
        c.onGround = c.onSurface || solidAt(x, y + h, w, 1);
        c.posX = x;
        c.posY = y;
        c.centerX = x + w / 2;
        // tileIndex is the cell of the body's middle column in the lowest row it fills. tileUnder
        // is that cell's node, or -1.
        c.tileIndex = c.centerX / tileSize + (y + h - 1) / tileSize * mapWidth;
        c.tileUnder = tileNodes[c.tileIndex];
    }

    /**
     * Advances the match by one frame once FRAME_TIME has passed; keys tapped in between count.
     */
    public void updateGame(long delta) {
        tappedKeys |= pressedKeys;
        // Time past FRAME_TIME is dropped when frameTime resets to 0, so a 70 ms pass runs one
        // frame, not more.
        if ((frameTime += delta) < FRAME_TIME) {
            return;
        }
        frameTime = 0;
        // Held keys and taps since the last frame both count, so a key pressed and released
        // between frames still acts once.
        long keys = heldKeys | tappedKeys;
        tappedKeys = 0;
        frameCount++;
        // Gives 1, 2, 3, 1 and so on: % yields 0 to 2 and +1 skips the player. Starting from 0,
        // the first value is 1.
        thinkingIndex = thinkingIndex % (creatures.length - 1) + 1;
        for (int i = 0; i < creatures.length; i++) {
            ArenaCreature c = creatures[i];
            int oldX = c.posX, oldY = c.posY;
            // Creatures out of play get no input or thinking, but update() below still runs for
            // them.
            if (inPlay(c)) {
                if (c != player) {
                    c.think();
                    if (c.wantsFire) {
                        c.fire();
                    }
                } else {
                    // Left wins when both are held.
                    if ((keys & LEFT) != 0) {
                        c.moveLeft();
                    } else if ((keys & RIGHT) != 0) {
                        c.moveRight();
                    }
                    if ((keys & UP) != 0) {
                        c.jump();
                    }
                    if ((keys & DOWN) != 0) {
                        c.crouch();
                    }
                    // FIRE is bits 20 and 21, slots 20 and 21, both with key code -5. Either bit
                    // fires.
                    if ((keys & FIRE) != 0) {
                        c.fire();
                    }
                }
            }
            c.update();
            if (inPlay(c)) {
                // a respawn puts the creature down, it does not move it
                standOnTiles(c, c.justDied ? c.posX : oldX, c.justDied ? c.posY : oldY);
                resupply(c);
                // points for holding the goal area or the flag
                if (frameCount % POINT_FRAMES == 0 && (gameMode == 4 ? i == flagHolder : gameMode == 3
                        && c.posX >= goalLeft && c.posX + c.widthTotal <= goalRight && c.posY + c.heightTotal == goalTop)) {
                    // A point counts as a kill. In mode 3, the creature must lie wholly within the
                    // goal's columns and stand exactly on its floor. Once every POINT_FRAMES
                    // frames (5 seconds at 50 ms a frame), it gains one.
                    c.kills++;
                    statusChanged = true;
                }
            }
            // The legs go right under the body, even for creatures out of play.
            c.topSprite.setPosition(c.posX, c.posY);
            c.bottomSprite.setPosition(c.posX, c.posY + c.topSprite.getHeight());
        }
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i] != null) {
                bullets[i].update();
            }
        }
        for (int i = 0; i < effectTypes.length; i++) {
            // At EFFECT_FRAMES (8), the type resets to 0, which frees the slot.
            if (effectTypes[i] != 0 && ++effectAge[i] >= EFFECT_FRAMES) {
                effectTypes[i] = 0;
            }
        }
        for (int i = 0; i < supplyTimers.length; i++) {
            if (supplyTimers[i] > 0) {
                supplyTimers[i]--;
            }
        }
        // The text is rebuilt only after a change. It shows kills, plus lives in mode 5.
        if (statusChanged) {
            statusChanged = false;
            status = getText(KILLS_TEXT) + " " + player.kills + (gameMode == 5 ? "  " + getText(LIVES_TEXT) + " " + playerLives : "");
        }
        // the view follows the player, and jumps to it at a respawn
        int tx = Math.max(0, Math.min(player.centerX - getWidth() / 2, mapWidth * tileSize - getWidth()));
        int ty = Math.max(0, Math.min(player.posY + player.heightTotal / 2 - getHeight() / 2, mapHeight * tileSize - getHeight()));
        viewX = playerRespawned ? tx : viewX + (tx - viewX) / 4;
        viewY = playerRespawned ? ty : viewY + (ty - viewY) / 4;
        playerRespawned = false;
        // matchOver keeps this from repeating. gameLoop then leaves play for state 3, the
        // standings.
        if (gameMode == 5 && playerLives <= 0 && !matchOver) {
            matchOver = true;
            screenChangeRequested = true;
        }
    }

    /**
     * Whether c is put down and alive. Its active flag says the same only after its update(): it
     * is still false on the frame of a respawn, and still true after a shot has killed it.
     */
    static boolean inPlay(ArenaCreature c) {
        return c.alive && c.health > 0;
    }

    /** A creature on an unused supply gets its health back and a weapon with a full load. */
    void resupply(ArenaCreature c) {
        for (int i = 0; i < supplyTiles.length; i++) {
            // A supply serves one creature and then waits SUPPLY_FRAMES, 15 seconds at 50 ms a
            // frame.
            if (supplyTimers[i] == 0 && c.tileIndex == supplyTiles[i]) {
                supplyTimers[i] = SUPPLY_FRAMES;
                c.health = c.maxHealth;
                c.weaponIndex = 1 + ArenaCreature.random(5);
                // The load is the weapon's entry in reloadCount.
                c.ammoLeft = ArenaCreature.reloadCount[c.weaponIndex];
                statusChanged = true;
            }
        }
    }

    public void spawnEffect(int type, int x, int y) {
        effectTypes[effectIndex] = type;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        effectAge[effectIndex] = 0;
        // Slots are reused in turn, so a ninth effect replaces the first even if it is still
        // showing.
        effectIndex = (effectIndex + 1) % effectTypes.length;
    }

    public synchronized void render(Graphics g) {
        // Outside play, the base class draws the title screen.
        if (!playing) {
            super.render(g);
            return;
        }
        // The view is copied once, so the whole frame uses one offset even if updateGame moves it
        // meanwhile.
        int vx = viewX, vy = viewY;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        paintLayer(mapLayer, g, -vx, -vy);
        g.setColor(0x0000C0);
        for (int t = 0; t < tileTypes.length; t++) {
            // Tile types 75 to 78 are filled blue. loadLevel sets 75 for '~'.
            if (tileTypes[t] >= 75 && tileTypes[t] <= 78) {
                g.fillRect(t % mapWidth * tileSize - vx, t / mapWidth * tileSize - vy, tileSize, tileSize);
            }
        }
        if (gameMode == 3) {
            g.setColor(0xFFFF00);
            // The box spans the goal's width and the three body rows above its floor.
            g.drawRect(goalLeft - vx, goalTop - BODY_ROWS * tileSize - vy, goalRight - goalLeft - 1, BODY_ROWS * tileSize - 1);
        }
        g.setColor(0x00FF00);
        for (int i = 0; i < supplyTiles.length; i++) {
            if (supplyTimers[i] == 0) {
                // An 8 by 8 square, 4 in from the cell's left and 8 down from its top, marks an
                // unused supply.
                g.fillRect(supplyTiles[i] % mapWidth * tileSize + 4 - vx, supplyTiles[i] / mapWidth * tileSize + 8 - vy, 8, 8);
            }
        }
        // ArenaCreature.slot is the layer index that ArenaMidlet passed to bind.
        paintLayer(ArenaCreature.slot, g, -vx, -vy);
        for (int i = 0; i < creatures.length; i++) {
            ArenaCreature c = creatures[i];
            if (inPlay(c)) {
                g.setColor(c == player ? 0x00FF00 : 0xFF0000);
                // The bar starts 6 pixels left of the creature's middle and 4 above its head.
                g.fillRect(c.posX + c.widthTotal / 2 - 6 - vx, c.posY - 4 - vy, c.healthBarWidth, 2);
                if (i == flagHolder) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(c.posX + c.widthTotal / 2 - 2 - vx, c.posY - 10 - vy, 4, 4);
                }
            }
        }
        for (int i = 0; i < bullets.length; i++) {
            Bullet b = bullets[i];
            if (b != null) {
                // b.weapon picks one of the six shot sprites.
                bulletSprites[b.weapon].draw(g, b.x - vx, b.y - vy);
            }
        }
        for (int i = 0; i < effectTypes.length; i++) {
            if (effectTypes[i] != 0) {
                AnimatedSprite effect = effectSprites[effectTypes[i]];
                // Each sprite frame shows for two match frames: ages 0 to 7 show frames 0 to 3.
                effect.setFrame(effectAge[i] / 2);
                effect.draw(g, effectX[i] - vx, effectY[i] - vy);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawString(status, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Every creature respawns with no kills; the mode's state starts again. */
    void newMatch() {
        for (int i = 0; i < creatures.length; i++) {
            creatures[i].kills = 0;
            creatures[i].alive = false;
            // one a frame, so that they are not all put down at once
            creatures[i].respawnTimer = i;
        }
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = null;
        }
        for (int i = 0; i < supplyTimers.length; i++) {
            supplyTimers[i] = 0;
        }
        // An absent lives setting gives -1, which in mode 5 ends the match on the first frame.
        playerLives = getConfigInt(LIVES_SETTING);
        // In mode 4, creature 1 starts with the flag.
        flagHolder = gameMode == 4 ? 1 : -1;
        matchOver = false;
        statusChanged = true;
    }

    public void createNewGame() {
        // An empty record means no save, so hasSavedState then returns false.
        newMatch();
        ((GameMidlet) midlet).writeRecord(SAVE, "", true);
    }

    public boolean hasSavedState() {
        String saved = ((GameMidlet) midlet).readRecord(SAVE);
        return saved != null && saved.length() > 0;
    }

    /** Keeps the player's lives, the flag holder and every creature's kills. */
    void saveGame() {
        // The format is lives, flag holder and then the four kills, all comma-separated, for
        // example "3,-1,5,2,0,1".
        String saved = playerLives + "," + flagHolder;
        for (int i = 0; i < creatures.length; i++) {
            saved += "," + creatures[i].kills;
        }
        ((GameMidlet) midlet).writeRecord(SAVE, saved, true);
    }

    public void continueGame() {
        // newMatch resets everything else first. The saved fields then replace lives, flag holder
        // and kills.
        newMatch();
        String saved = ((GameMidlet) midlet).readRecord(SAVE);
        int[] values = new int[2 + creatures.length];
        // Splits on commas. The record must hold all six numbers, since each one is parsed in
        // turn.
        for (int i = 0, start = 0, end; i < values.length; i++, start = end + 1) {
            if ((end = saved.indexOf(',', start)) < 0) {
                end = saved.length();
            }
            values[i] = Integer.parseInt(saved.substring(start, end));
        }
        playerLives = values[0];
        flagHolder = values[1];
        for (int i = 0; i < creatures.length; i++) {
            creatures[i].kills = values[2 + i];
        }
    }

    /** On the way to the menu: a match that is over is followed by a new one, else it is kept. */
    public void resetGame() {
        if (matchOver) {
            createNewGame();
        } else if (playing) {
            saveGame();
        }
    }

    public void prepareGameLoop() {
        // playing switches render to the match view, and frameTime 0 makes the first frame wait a
        // full FRAME_TIME.
        playing = true;
        frameTime = 0;
        showCurrentScreen();
    }

    public int getNextSubStateId() {
        // Always MATCH_OVER, which ArenaMidlet maps to state 3.
        return MATCH_OVER;
    }

    public void resetMenu() {
        buildMainList();
        showMainList();
    }

    /** State 3, the main list's text 1: the standings, highest kills first. */
    public void showScores() {
        GameMidlet m = (GameMidlet) midlet;
        m.scoreCount = creatures.length;
        m.scoreNames = new String[creatures.length];
        m.scoreValues = new int[creatures.length];
        // An insertion sort by kills, highest first. The shift stops at ties, so a lower creature
        // index stays ahead: kills 2, 5, 5, 1 give 5 (creature 1), 5 (creature 2), 2, 1.
        for (int i = 0; i < creatures.length; i++) {
            int j = i;
            for (; j > 0 && m.scoreValues[j - 1] < creatures[i].kills; j--) {
                m.scoreValues[j] = m.scoreValues[j - 1];
                m.scoreNames[j] = m.scoreNames[j - 1];
            }
            m.scoreValues[j] = creatures[i].kills;
            // The names are texts 50 to 53, one for each creature index.
            m.scoreNames[j] = getText(NAME_TEXT + i);
        }
        showScoreList();
    }

    /** State 4, the main list's text 2. */
    public void showAbout() {
        showAboutForm();
    }

    /** State 5, the main list's text 10. */
    public void showHelp() {
        showHelpForm();
    }

    /** State 6, the main list's text 19. */
    public void showOptions() {
        showOptionsList();
    }

    /** The game plays no sound or music, so there is nothing to stop. */
    public void onOptionChanged(int option) {
    }
}
