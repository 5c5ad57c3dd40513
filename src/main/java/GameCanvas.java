/*
 * Runs a grid-based real-time battle on a MIDP canvas: startGame builds the level grid and starts
 * the game thread, whose run method loads map blocks and images, then loops through input, unit
 * AI, movement, combat, base capture, spawning and the win check. Game code never draws directly;
 * the add*Cmd methods queue commands in drawCmds, and repaint plus serviceRepaints hands them to
 * paint, which replays and empties the queue. Units and bases live in arrays indexed
 * [field][slot], the map in byte layers indexed [x][y], and occupancy links the two. Key events
 * only set keyCode and flags, which the game thread consumes.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    // === SCREEN ===
    int screenHeight;
    int screenWidth;

    // === COMMAND ARGUMENTS ===
    short argX;
    /**
     * Scratch copies of the last queued command's arguments, written as shorts by each add*Cmd
     * method before they go into drawCmds; values outside the short range wrap when cast.
     */
    short argY;
    short argW;
    short argH;

    boolean halted;
    boolean doubleBuffered;
    boolean running;
    /**
     * Countdown slots for updateMinimap, which plots one base and one unit per call from the top
     * slot downward and resets both to the last slot once a pass is finished.
     */
    int minimapBaseIndex;
    int minimapUnitIndex;
    /**
     * Cycles 3, 2, 1, 0 once per drawWorld; when it is 0, drawUnit lifts selected, standing player
     * units by two pixels.
     */
    byte bobPhase;
    /**
     * Index passed to pseudoRandom by nextRandom, so the values drawn depend only on the level
     * number and on how many were drawn before.
     */
    int randomCounter;
    /**
     * Highlighted pause-menu row, kept in 0..4 and wrapped by the up and down keys.
     */
    int menuSel;
    boolean menuOpen;
    /**
     * Set by loadSave when a stored game for the current level was restored; handleTurn then keeps
     * the restored units and bases instead of placing new ones, and setupLevelGrid clears it.
     */
    boolean resumed;
    byte[][] unitSheetData;
    int cursorShiftX;
    int cursorShiftY;
    int selectIndex;
    /**
     * Picks the plain terrain image: drawSprite turns type 0 into terrainVariant - 3. A new level
     * sets it to 3 + nextRandom() / 34, and since nextRandom returns 0..100 the result is 3, 4 or
     * 5, i.e. images 0..2, which markUsedImages keeps loaded.
     */
    static byte terrainVariant;
    long frameStamp;
    int iconCount;
    boolean showHealth = true;
    boolean shuttingDown;
    Image footerImage;
    boolean blinkToggle;
    /**
     * Enemy units skip their AI while the current time is before this moment.
     */
    long cooldownUntil;
    /**
     * Position and size unpacked from the drawCmds column that paint is replaying; curH comes from
     * row 4.
     */
    int curX;
    int curY;
    int curW;
    int curH;
    /**
     * Type and first three arguments of the command being replayed; for type 8 the third argument
     * is used as the image anchor.
     */
    int cmdType;
    int cmdArgA;
    int cmdArgB;
    int cmdArgC;
    /**
     * While true paint draws nothing; initLevel clears it after the level grid exists.
     */
    boolean notLoaded;
    PlannerThread planner;
    /**
     * With this set, losing every unit and base counts as a win in checkWinLose.
     */
    static boolean lossCountsAsWin = false;
    /**
     * Enemy shots deal no damage while this is set.
     */
    static boolean harmlessEnemy = false;
    /**
     * Enemy units skip their AI entirely while this is set; initLevel vibrates at level start if
     * any of these three flags is on.
     */
    static boolean frozenEnemy = false;
    /**
     * Base slot tried next by stepBaseSpawn, advancing by one per spawn tick and wrapping past
     * baseCap; it is saved with the game.
     */
    int spawnerIndex;
    boolean flashOn;
    long lastFlashTime;
    /**
     * First 160 bytes of the "hd" resource; playSound reads four bytes per sound from its start.
     */
    byte[] hudData;
    int baseCap;
    /**
     * Occupancy value of a neutral base: markBase stores tileBase + owner (121..123 with the
     * default uiBaseIndex of 57), drawTiles adds 3 while flashOn, and subtracting 64 gives the
     * cellImages index, so base icons come from uiBaseIndex upward.
     */
    int tileBase;
    long lastSpawnTime;
    /**
     * Base slot examined next by updateBaseOwner, one per frame.
     */
    int baseScan;
    boolean resetRequested;
    /**
     * keyPressed ignores every key until run has finished loading.
     */
    boolean inputLocked;
    boolean drawDisabled;
    /**
     * Current key as a keypad code; 126 means no key is held, and run sets 127 for the first turn
     * so that it matches no action.
     */
    int keyCode;
    /**
     * Last key seen by keyPressed, used to drop repeats of the same key within 100 ms.
     */
    int lastKey;
    boolean gameOver;
    int spritesPerSheet;
    int sheetCount;
    byte defaultGlyph;
    /**
     * Bottom pixel row of the map area; sprites whose top lies at or below it are not drawn, and
     * on screens taller than 100 pixels drawWorld moves it up to where the footer starts.
     */
    int clipBottom;
    /**
     * keyHandled, releasePending and keyPending carry key state from the event thread to the game
     * thread: a release that comes before the game thread has seen the key is deferred until after
     * that turn, and action keys are flagged for a single processInput.
     */
    boolean keyHandled;
    boolean releasePending;
    boolean keyPending;
    /**
     * Number of map blocks in the level, each cellStepX by cellStepY cells; it is the first part
     * of the loading bar total.
     */
    int tileTotal;
    int imageCount;
    /**
     * Number of blocks stored in the "obg" resource, which fixes how many bytes loadTiles reads.
     */
    byte tileBlockCount;
    byte[] timeBytes;
    static int spareLimit;
    /**
     * Loading bar position and end value, set by computeLoadTotal and advanced by each
     * drawLoadingBar call.
     */
    int loadProgress;
    int loadTotal;
    /**
     * Highest level number; winning past it ends the campaign with a full win.
     */
    static int levelCount = 10;
    int missionNumber;
    /**
     * Bytes copied from each resource into resourceBytes by loadResource.
     */
    int levelDataSize;
    Image levelImage;
    long startTime = 0L;
    byte[] soundData;
    boolean needsInit;

    // === MAP LAYERS ===
    byte[][] floorLayer;
    /**
     * floorLayer, objectLayer and effectLayer hold one byte per map cell indexed [x][y]; values
     * 64..126 name a cellImages index plus 64, and effectLayer values 32..63 mark a fallen unit
     * that advanceScan ages.
     */
    byte[][] objectLayer;
    byte[][] effectLayer;

    // === COMMAND BUFFER ===
    short[][] drawCmds;
    /**
     * drawCmds holds one command per column: row 0 its type, rows 1..4 its arguments. cmdCount is
     * the next free column and cmdIndex the one paint is replaying; the buffer grows by 16 columns
     * when full.
     */
    int cmdCount;
    int cmdIndex;
    int cmdCapacity;

    // bases[field][index]: 0=active, 1=x, 2=y, 5=owner team, 6=spawning
    int[][] bases;
    /**
     * Level table loaded by setupLevelGrid, 56 bytes per level: bytes 0 and 1 give the map size in
     * blocks and bytes from 7 on give the block id of each block in row order.
     */
    byte[][] mapData;
    byte[] resourceBytes;
    /**
     * Row 1 counts fallen units per unit type and feeds the kill display in drawHud; both rows are
     * saved and restored with the game.
     */
    int[][] missionStats;
    /**
     * Waypoint cells indexed [step][unit]; updateUnitAi reads the entry at the unit's path step,
     * units field 12.
     */
    byte[][] pathX;
    byte[][] pathY;
    // units[field][index]: 0=type, 1=x, 2=y, 3=pixel offset x, 4=pixel offset y,
    //   5=animation frame, 6=wait counter, 7=attack target + 1, 8=team,
    //   9=direction (+8 while moving), 10=hp, 11=step size, 12=path step,
    //   13=goal x, 14=goal y, 15=selected
    int[][] units;
    /**
     * Save record of 611 bytes: byte 8 flags a saved game, byte 9 holds its level, and from byte
     * 10 come 6 stat bytes, 8 fields per base, 15 fields per unit, 3 time bytes, then cursor, view
     * and spawner, ending at byte 447 with the default caps.
     */
    byte[] saveBytes;
    /**
     * One byte per cell: 1..unitCap is the slot plus one of the unit standing or walking there,
     * tileBase..tileBase+5 a base icon, and other values of 64 and up tiles written by loadTiles;
     * any value above 0 blocks movement.
     */
    byte[][] occupancy;
    int peakCmdCount;
    /**
     * Half-cell pixel shift added to all world drawing during the in-between frame of a one-cell
     * scroll.
     */
    int camOffX;
    int camOffY;
    long lastKeyTime;
    SplashCanvas splashCanvas;
    boolean spareFlag;
    byte[][] uiSprites;
    byte[] tileData;
    int uiRows;
    private Random rng;
    int uiBaseIndex;
    /**
     * Set once drawWorld finds the screen taller than 100 pixels and reserves a footer.
     */
    boolean wideScreen;
    /**
     * Waypoints per unit; pathX and pathY have two spare rows beyond it.
     */
    int maxPathLength;
    int spareCounter;
    /**
     * Unit slots; occupancy marks units by slot plus one, so 1..24 by default.
     */
    int unitCap;
    /**
     * Cell images by index; null entries are skipped when drawing.
     */
    Image[] cellImages;
    /**
     * Block size in cells, used by setupLevelGrid, buildMap and loadTiles.
     */
    int cellStepX;
    int cellStepY;
    long lastBackdropTime;
    long pauseStart = 0L;
    static Player musicPlayer;
    /**
     * Runs 0..halfCellW-1; unit i acts in updateUnitAi and attackNearby only on frames where i
     * equals aiTick or aiTick + halfCellW, so with 24 slots and a half cell of 12 each unit acts
     * once every 12 frames.
     */
    int aiTick;
    boolean spawnPending;
    boolean quitRequested;
    /**
     * Cells scanned by attackNearby; a target counts only when its distance is below this, so 3
     * means up to 2 cells.
     */
    int attackRange;
    /**
     * False while processInput or processInputNow runs, so a call made during another returns at
     * once.
     */
    boolean frameIdle;
    boolean overlayShown;
    /**
     * checkWinLose runs only when at least 1777 ms have passed since this time; attackUnit sets it
     * 777 ms into the future after a kill, which pushes the next check back.
     */
    long lastStatusTime;
    Image messageImage;
    boolean redrawQueued;
    /**
     * handleTurn ignores input until run clears this after loading.
     */
    boolean suspended;
    Graphics bufferGraphics;
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int visRight;
    int visBottom;
    /**
     * resetGame stores settings only while this is true; saveState clears it.
     */
    boolean saveOnExit;
    /**
     * Three minimap bitmaps: the blank frame, the pass being drawn and the pass on display.
     */
    Image[] minimapImages;
    int minimapH;
    /**
     * Pixels per map cell in the minimap, 1 or 2.
     */
    int minimapScale;
    boolean firstRun;
    int minimapW;
    /**
     * Offscreen copy of the map area, created and used only while doubleBuffered is set.
     */
    Image offscreenImage;
    /**
     * Screen area paint uses to skip clip commands that lie wholly off screen.
     */
    int visibleWidth;
    int visibleHeight;
    /**
     * Per cell image, whether loadUiImages should keep it; it exists only during loading.
     */
    boolean[] usedImages;
    /**
     * Set by attackUnit to 0 for a player shot and 1 for an enemy shot, and by updateBaseOwner to
     * 4 or 3 when a base changes to player or enemy; -1 until then.
     */
    int soundCue;
    /**
     * Game speed, 0 or 1: at 1 units move twice as far per frame, bases spawn every 2 s instead of
     * 4 s and single-step scrolling skips its in-between frame.
     */
    static byte speed = 0;
    int cellH;
    int halfCellH;
    int cellW = 24;
    int halfCellW;
    /**
     * Makes drawWorld draw the footer and shrink the view height; cleared after the first full
     * draw on tall screens.
     */
    boolean redrawAll;
    /**
     * phase 0 makes the next handleTurn set up or restore the level; startPhase 0 makes run issue
     * that first turn.
     */
    byte phase;
    byte startPhase;
    boolean bufferNeedsInit;
    /**
     * run spins until setupLevelGrid has allocated the map layers and cleared this.
     */
    boolean gridPending;
    Thread gameThread;
    Image sheetImage;
    GameSave save;
    Image[] unitSprites;
    Runtime runtime;
    boolean playerKilled;
    /**
     * -1 when nothing is selected, a unit slot while one unit is selected, 77 while a box
     * selection waits for its second corner, and 120 once a box has selected units.
     */
    int dragTarget;
    boolean minimapOn;
    boolean onScreen;

    // === CURSOR & VIEW ===
    int scanX;
    /**
     * Map cell under the cursor; prevCursorX and prevViewX hold the values of the last drawn frame
     * so followCursor can tell a one-cell step from a jump.
     */
    int cursorX;
    int prevCursorX;
    int viewCols;
    /**
     * Whole cells the view scrolls by, while viewCols adds a partly visible column; screenCols is
     * the count that fits fully.
     */
    int viewWidthCells;
    int screenCols;
    int mapMaxX;
    /**
     * First corner of a box selection, -1 when none is pending.
     */
    int dragStartX;
    int viewX;
    int prevViewX;
    int scanY;
    int cursorY;
    int prevCursorY;
    int viewRows;
    int viewHeightCells;
    int viewHeightCopy;
    int screenRows;
    int mapMaxY;
    int dragStartY;
    int viewY;
    int prevViewY;

    static {
        terrainVariant = 3;
        spareLimit = 6;
    }

    /**
     * Sets defaults for a 32 by 32 map of 24-pixel cells; setupLevelGrid later replaces the map
     * layers, view sizes and units array, and nothing runs until startGame.
     */
    public GameCanvas() {
        cellH = 24;
        halfCellW = cellW / 2;
        halfCellH = cellH / 2;
        camOffX = 0;
        camOffY = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        resumed = false;
        halted = false;
        inputLocked = true;
        drawDisabled = true;
        resetRequested = false;
        overlayShown = false;
        saveBytes = new byte[611];
        frameStamp = 0L;
        notLoaded = true;
        shuttingDown = false;
        menuOpen = false;
        menuSel = 0;
        needsInit = true;
        visibleWidth = screenWidth;
        visibleHeight = screenHeight;
        onScreen = true;
        mapMaxX = 31;
        mapMaxY = 31;
        unitCap = 24;
        baseCap = 8;
        cmdCapacity = 16;
        cmdCount = 0;
        cmdIndex = 0;
        peakCmdCount = 1;
        levelDataSize = GameSave.maxBytes;
        resourceBytes = new byte[levelDataSize + 2];
        floorLayer = new byte[2][2];
        objectLayer = new byte[2][2];
        effectLayer = new byte[2][2];
        occupancy = new byte[2][2];
        // Five rows, the type plus four arguments, with two spare columns beyond the capacity.
        drawCmds = new short[5][cmdCapacity + 2];
        uiRows = 36;
        // 18 fields per unit here; setupLevelGrid reallocates the array with 27.
        units = new int[18][unitCap + 2];
        bases = new int[8][baseCap + 2];
        missionStats = new int[2][4];
        timeBytes = new byte[3];
        maxPathLength = 47;
        pathX = new byte[maxPathLength + 2][unitCap + 2];
        pathY = new byte[maxPathLength + 2][unitCap + 2];
        phase = 0;
        startPhase = 0;
        screenCols = screenWidth / cellW;
        screenRows = screenHeight / cellH;
        viewCols = screenCols;
        viewRows = screenRows;
        viewX = 0;
        viewY = 0;
        prevViewX = viewX;
        prevViewY = viewY;
        cursorX = 0;
        cursorY = 0;
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        keyCode = 0;
        curX = 0;
        curY = 0;
        curW = 128;
        curH = 128;
        clipX = curX;
        clipY = curY;
        clipW = curW;
        clipH = curH;
        cmdType = 0;
        cmdArgA = 0;
        cmdArgB = 0;
        cmdArgC = 20;
        rng = new Random();
        sheetImage = null;
        levelImage = null;
        runtime = Runtime.getRuntime();
        running = false;
        frameIdle = true;
        suspended = true;
        gridPending = true;
        defaultGlyph = 33;
        blinkToggle = false;
        gameOver = false;
        firstRun = true;
        scanX = 0;
        scanY = 0;
        aiTick = 0;
        spawnPending = false;
        playerKilled = false;
        cooldownUntil = 0L;
        attackRange = 3;
        spareCounter = 0;
        lastStatusTime = 0L;
        missionNumber = 1;
        saveOnExit = true;
        quitRequested = false;
        minimapScale = 1;
        minimapW = 0;
        minimapH = 0;
        minimapOn = false;
        // The minimap pass starts from the last base and unit slot.
        minimapBaseIndex = baseCap - 1;
        minimapUnitIndex = unitCap - 1;
        iconCount = 16;
        uiBaseIndex = 57;
        // 57 + 16 = 73 cell images: indices below 57 come from the first sheet and 57..72 from the
        // second.
        imageCount = uiBaseIndex + iconCount;
        sheetCount = 2;
        spritesPerSheet = 14;
        loadProgress = 0;
        loadTotal = 100;
        redrawQueued = false;
        viewWidthCells = viewCols;
        viewHeightCells = viewRows;
        viewHeightCopy = viewHeightCells;
        doubleBuffered = false;
        bufferNeedsInit = true;
        cursorShiftX = 0;
        cursorShiftY = 0;
        lastBackdropTime = 0L;
        redrawAll = true;
        wideScreen = false;
        clipBottom = screenHeight;
        selectIndex = 0;
        dragTarget = -1;
        dragStartX = -1;
        dragStartY = -1;
        bobPhase = 0;
        soundCue = -1;
        lastSpawnTime = 0L;
        spawnerIndex = 0;
        baseScan = 0;
        flashOn = false;
        lastFlashTime = 0L;
        // tileBase = 57 + 64 = 121, so base icons are cellImages 57 onward.
        tileBase = uiBaseIndex + 64;
        randomCounter = 0;
        tileBlockCount = 65;
        cellStepX = 6;
        cellStepY = 6;
        tileTotal = 49;
        spareFlag = false;
        keyHandled = true;
        releasePending = false;
        keyPending = false;
        lastKey = 126;
        lastKeyTime = 0L;
        notLoaded = true;
        System.gc();
        needsInit = true;
        phase = 0;
        startPhase = 0;
        // The thread is only started by startGame.
        gameThread = new Thread(this);
    }

    /**
     * Advances and draws one frame: unless the pause menu is open it updates the game, queues a
     * world redraw and lets due units fire. repaint plus serviceRepaints then waits until paint
     * has replayed the queue, and the rest of a 99 ms frame is slept off, e.g. 30 ms of work is
     * followed by 69 ms of sleep. While shutting down it only flushes what is queued, such as the
     * message box.
     */
    private final void renderFrame() {
        if (shuttingDown) {
            repaint();
            serviceRepaints();
            return;
        }

        long frameStart = System.currentTimeMillis();

        if (!menuOpen) {
            updateFrame();
            // redrawQueued avoids queuing the world twice when the turn already did.
            if (!redrawQueued) {
                requestRedraw();
            }
            for (int i = 0; i < unitCap; i++) {
                if (units[0][i] > 0) {
                    attackNearby(i);
                }
            }
        } else {
            // With the menu open only the pause menu is queued, over a full-screen clip.
            addClearCmd(0, 0, screenWidth, screenHeight);
            addRectCmd(9, 0, 0, 20);
        }
        repaint();
        serviceRepaints();

        // sleep the rest of a 99 ms frame
        long elapsed = System.currentTimeMillis() - frameStart;
        long frameBudget = 99L;
        if (elapsed < frameBudget) {
            try {
                Thread.sleep(frameBudget - elapsed);
            } catch (Exception e) {}
        }
    }

    /**
     * Grows drawCmds by 16 columns while keeping the queued commands: callers invoke it as soon as
     * cmdCount reaches the capacity, so with 16 the commands in columns 0..15 are copied, the
     * buffer becomes 32 columns plus two spare and the next command lands in column 16.
     */
    final void growCmdBuffer() {
        int oldCount = cmdCapacity;
        short[][] oldCmds = new short[5][cmdCapacity + 2];

        for (int i = 0; i < oldCount; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                oldCmds[j][i] = drawCmds[j][i];
            }
        }

        cmdCapacity = cmdCapacity + 16;
        drawCmds = new short[5][cmdCapacity + 2];

        for (int i = 0; i < oldCount; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                drawCmds[j][i] = oldCmds[j][i];
            }
        }
    }

    /**
     * Reads a byte as 0..255, so -1 becomes 255 and 127 stays 127.
     */
    final int toUnsigned(byte b) {
        int result = b;
        if (b < 0)
        {
            result = 256 + b;
        }
        return result;
    }

    /**
     * Draws the next value, 0..100, of the level-seeded sequence.
     */
    final byte nextRandom() {
        randomCounter++;
        return pseudoRandom(randomCounter, 1);
    }

    /**
     * Turns hours, minutes and seconds bytes into milliseconds, e.g. {1, 2, 3} gives 3 723 000;
     * millisToBytes does the reverse.
     */
    static final long timeToMillis(byte[] b) {
        return (3600 * b[0] + 60 * b[1] + b[2]) * 1000L;
    }

    /**
     * Drops cell, unit and minimap images so the next draw reloads them through loadUiImages or
     * loadUnitSprites.
     */
    private final void releaseImages() {
        cellImages = null;
        unitSprites = null;
        minimapImages = null;
        System.gc();
    }

    /**
     * Draws the five pause-menu rows one font height plus 2 pixels apart at (x + ox, y + oy) with
     * anchor 20, top left. Row 1 shows "Sound Off" while sound is off, row 2 appends the current
     * speed, and only a pass with shadow false draws the selected row in white; drawPauseMenu
     * calls it nine times as a shadow and once on top.
     */
    public final void drawMenu(Graphics g, Font font, int x, int y, boolean soundOn, int selected, short r, short gr, short b, int ox, int oy, boolean shadow) {
        String[] textMenu = {"Resume", "Sound On", "Speed ", "Menu", "Exit", "Sound Off"};
        String textLine = "";

        for (int i = 0; i < 5; i++) {
            if (!shadow && selected == i) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(r, gr, b);
            }

            textLine = textMenu[i];
            if (!soundOn & i == 1) {
                textLine = textMenu[5];
            }

            if (i == 2) {
                textLine = new StringBuffer().append(textMenu[i]).append(speed).toString();
            }

            g.drawString(textLine, x + ox, y + oy, 20);
            y = y + font.getHeight() + 2;
        }
    }

    /**
     * Housekeeps one map cell per frame, walking row by row and wrapping to (0,0), so a 36 by 36
     * map is visited once every 1296 frames. It clears occupancy entries of units that are dead,
     * more than one cell away, or stopped on another cell, clears negative values, and ages
     * fallen-unit marks.
     */
    private final void advanceScan() {
        byte occupantId = occupancy[scanX][scanY];
        if (occupantId > 0 & occupantId <= unitCap) {
            int unitIdx = occupantId - 1;
            int ux = units[1][unitIdx];
            int uy = units[2][unitIdx];
            int direction = units[9][unitIdx];
            // A walking unit holds a neighbouring cell as well, so only a stopped unit must stand
            // on the cell itself.
            if (1 < Math.abs(ux - scanX) || 1 < Math.abs(uy - scanY) || (!(ux == scanX && uy == scanY) & direction < 8)) {
                occupancy[scanX][scanY] = 0;
            }

            if (units[0][unitIdx] <= 0) {
                occupancy[scanX][scanY] = 0;
            }
        }

        if (occupantId < 0) {
            occupancy[scanX][scanY] = 0;
        }

        byte effect = effectLayer[scanX][scanY];
        // Fallen marks age in one step: an offset below 4 gets 4 added and any higher offset is
        // cleared, e.g. 32 becomes 36 on one visit and 0 on the next; drawFallenUnit shows a
        // different sprite for offsets 4 and up.
        if (effect >= 32 & effect < 64) {
            if (effect - 32 < 4) {
                effectLayer[scanX][scanY] = (byte) (effect + 4);
            } else {
                effectLayer[scanX][scanY] = 0;
            }
        }

        scanX++;
        if (scanX > mapMaxX) {
            scanX = 0;
            scanY++;
            if (scanY > mapMaxY) {
                scanY = 0;
            }
        }
    }

    /**
     * Reads six bytes per cell image from the "cc" resource, image after image: source x and y
     * (unsigned), width, height and the x and y draw offsets used by drawSprite; imageCount + 2
     * records, 450 bytes with the defaults. A non-null uiSprites skips the load.
     */
    private final void loadUiSheetData() {
        if (uiSprites != null) {
            return;
        }
        loadResource("cc");

        uiRows = imageCount + 2;
        uiSprites = new byte[6][uiRows + 2];
        int pos = 0;

        for (int i = 0; i < uiRows; i++)
        {
            for (int j = 0; j < 6; j++)
            {
                uiSprites[j][i] = resourceBytes[pos];
                pos++;
            }
        }
    }

    /**
     * Reads the same six-byte records for sheetCount * spritesPerSheet unit sprites from the "cu"
     * resource; fields 2 and 3 also centre units in a cell and fields 4 and 5 place kill icons.
     */
    private final void loadUnitSheetData() {
        if (unitSheetData != null) {
            return;
        }
        int base = sheetCount * spritesPerSheet;
        unitSheetData = new byte[6][base];
        loadResource("cu");

        int pos = 0;

        for (int i = 0; i < base; i++)
        {
            for (int field = 0; field < 6; field++)
            {
                unitSheetData[field][i] = resourceBytes[pos];
                pos++;
            }
        }
    }

    /**
     * Counts the drawLoadingBar calls still ahead: one per map block plus each image and sprite
     * not yet loaded, e.g. 36 + 73 + 28 = 137 for a 6 by 6 block map loaded from scratch.
     */
    private final void computeLoadTotal() {
        loadProgress = 0;
        loadTotal = tileTotal;

        if (cellImages == null)
        {
            loadTotal = loadTotal + imageCount;
        }

        if (unitSprites == null)
        {
            loadTotal = loadTotal + sheetCount * spritesPerSheet;
        }
    }

    /**
     * Cuts every cell image from its sheet using the uiSprites rectangles: indices below
     * uiBaseIndex from "/l.png", the rest from "/wp.png", which replaces the first sheet when the
     * loop reaches that index. Images with no width or height, images markUsedImages did not flag
     * and any that fail stay null, and each image advances the loading bar.
     */
    private final void loadUiImages() {
        loadUiSheetData();

        // The sheet data is loaded first even when the images exist, since drawing reads the
        // offsets from it.
        if (cellImages != null) {
            return;
        }
        int total = imageCount;
        int base = uiBaseIndex;
        levelImage = null;
        sheetImage = null;
        System.gc();
        cellImages = new Image[total];

        try
        {
            levelImage = Image.createImage("/l.png");
        }
        catch (Exception e)
        {
        }

        for (int i = 0; i < total; i++) {
            try
            {
                int ix = toUnsigned(uiSprites[0][i]);
                int iy = toUnsigned(uiSprites[1][i]);
                byte iw = uiSprites[2][i];
                byte ih = uiSprites[3][i];
                // the images from this index on live in the second sheet
                if (i == base)
                {
                    levelImage = null;
                    System.gc();
                    levelImage = Image.createImage("/wp.png");
                }

                if (iw > 0 & ih > 0)
                {
                    cellImages[i] = Image.createImage(levelImage, ix, iy, iw, ih, 0);
                }
                else
                {
                    cellImages[i] = null;
                }

                if (usedImages != null && !usedImages[i])
                {
                    cellImages[i] = null;
                }
            }
            catch (Exception e)
            {
                cellImages[i] = null;
            }

            drawLoadingBar();
        }

        levelImage = null;
        System.gc();
    }

    /**
     * Allocates the three minimap bitmaps at one or two pixels per cell plus a one-pixel border,
     * e.g. 38 by 38 for a 36-cell map at scale 1. It turns the minimap off instead when free
     * memory is below 9 bytes per pixel plus 7700, here 12 996 + 7700. Image 0 is the blank frame
     * with a green border, and images 1 and 2 start as copies of it.
     */
    private final void createMinimap() {
        int tileBufferSize = minimapScale * (mapMaxX + 1) + 2;
        int tileBufferHeight = minimapScale * (mapMaxY + 1) + 2;
        int memoryCost = tileBufferSize * tileBufferHeight * 3 * 3;
        System.gc();
        if (runtime.freeMemory() < memoryCost + 7700) {
            minimapOn = false;
            return;
        }
        minimapW = tileBufferSize;
        minimapH = tileBufferHeight;
        minimapImages = new Image[3];

        for (int i = 0; i < 3; i++) {
            minimapImages[i] = Image.createImage(tileBufferSize, tileBufferHeight);
        }
        Graphics g = minimapImages[0].getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, tileBufferSize, tileBufferHeight);
        g.setColor(0, 139, 13);
        g.drawRect(0, 0, tileBufferSize - 1, tileBufferHeight - 1);
        minimapImages[1].getGraphics().drawImage(minimapImages[0], 0, 0, 20);
        minimapImages[2].getGraphics().drawImage(minimapImages[1], 0, 0, 20);
    }

    /**
     * Flags the cell images the map refers to so loadUiImages can skip the rest: each layer value
     * minus 64 is an image index, and values giving negative or too-large indices throw and are
     * skipped. If more than 47 images are in use, the highest-numbered ones are dropped and erased
     * from all three layers until 47 remain. The three terrain images and the 16 images from
     * uiBaseIndex are kept in any case.
     */
    private final void markUsedImages() {
        int maxUsed = 47;
        int cnt = imageCount;
        usedImages = new boolean[cnt];

        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                int floorIdx = floorLayer[x][y] - 64;
                try
                {
                    usedImages[floorIdx] = true;
                }
                catch (Exception e)
                {
                }

                int objectIdx = objectLayer[x][y] - 64;
                try
                {
                    usedImages[objectIdx] = true;
                }
                catch (Exception e)
                {
                }

                int occupantIdx = occupancy[x][y] - 64;
                try
                {
                    usedImages[occupantIdx] = true;
                }
                catch (Exception e)
                {
                }
            }
        }

        int usedCount = 0;
        for (int i = 0; i < cnt; i++) {
            if (usedImages[i]) {
                usedCount++;
            }
        }

        // too many images: drop the highest ones and clear them from the map
        if (usedCount > maxUsed) {
            int excess = usedCount - maxUsed;

            // Walks from the highest index down, so lower-numbered images survive the cut.
            for (int idx = cnt - 1; idx >= 0 & excess > 0; idx--) {
                if (usedImages[idx]) {
                    usedImages[idx] = false;

                    for (int y = 0; y <= mapMaxY; y++) {
                        for (int x = 0; x <= mapMaxX; x++) {
                            if (floorLayer[x][y] == idx + 64) {
                                floorLayer[x][y] = 0;
                            }

                            if (objectLayer[x][y] == idx + 64) {
                                objectLayer[x][y] = 0;
                            }

                            if (occupancy[x][y] == idx + 64) {
                                occupancy[x][y] = 0;
                            }
                        }
                    }

                    excess--;
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            usedImages[i] = true;
        }

        for (int i = 0; i < iconCount; i++) {
            usedImages[i + tileBase - 64] = true;
        }
    }

    /**
     * Loads one sheet per unit type, "/u0.png", "/u1.png" and so on, and cuts spritesPerSheet
     * sprites from each as index sheet * spritesPerSheet + position; a missing sheet or empty
     * rectangle leaves nulls, and each sprite advances the loading bar.
     */
    private final void loadUnitSprites() {
        loadUnitSheetData();

        if (unitSprites != null) {
            return;
        }
        unitSprites = new Image[sheetCount * spritesPerSheet];

        for (int i = 0; i < sheetCount; i++) {
            sheetImage = null;
            levelImage = null;
            System.gc();

            try
            {
                sheetImage = Image.createImage(new StringBuffer().append("/u").append(i).append(".png").toString());
            }
            catch (Exception e)
            {
            }

            for (int j = 0; j < spritesPerSheet; j++) {
                int spriteIdx = i * spritesPerSheet + j;
                try {
                    byte sx = unitSheetData[0][spriteIdx];
                    byte sy = unitSheetData[1][spriteIdx];
                    byte uw = unitSheetData[2][spriteIdx];
                    byte uh = unitSheetData[3][spriteIdx];
                    if (uw > 0 & uh > 0) {
                        unitSprites[spriteIdx] = Image.createImage(sheetImage, sx, sy, uw, uh, 0);
                    } else {
                        unitSprites[spriteIdx] = null;
                    }
                } catch (Exception e) {
                    unitSprites[spriteIdx] = null;
                }

                drawLoadingBar();
            }
        }

        sheetImage = null;
        System.gc();
    }

    /**
     * Handles the select key as a state machine on dragTarget. With nothing selected, a live
     * player unit under the cursor is selected and any non-unit cell starts a box there. With a
     * box pending, the second press selects live player units inside the corners, e.g. (2,3) and
     * (5,1) cover x 2..5 and y 1..3. With a unit or group selected, the press sends it to the
     * cursor cell with a path request, and a live unit under the cursor becomes its target.
     */
    private final void handleSelect() {
        int owner = occupantAt(cursorX, cursorY);
        if (dragTarget < 0) {
            if (owner > 0 & owner <= unitCap) {
                int unitIdx = owner - 1;
                if (units[0][unitIdx] > 0 & units[8][unitIdx] == 1) {
                    dragTarget = unitIdx;
                    units[15][unitIdx] = 1;
                }
            } else {
                // start a box selection
                dragStartX = cursorX;
                dragStartY = cursorY;
                // 77 is at least unitCap and below 100, which marks a pending box here and in
                // drawSelection.
                dragTarget = 77;
            }
        } else {
            if (dragTarget >= unitCap) {
                if (dragTarget < 100) {
                    int smallerX = dragStartX;
                    int smallerY = dragStartY;
                    if (cursorX < smallerX) {
                        smallerX = cursorX;
                    }

                    if (cursorY < smallerY) {
                        smallerY = cursorY;
                    }

                    int rangeX = Math.abs(cursorX - dragStartX);
                    int rangeY = Math.abs(cursorY - dragStartY);
                    int largerX = smallerX + rangeX;
                    int largerY = smallerY + rangeY;
                    boolean hasHits = false;

                    for (int u = 0; u < unitCap; u++) {
                        if ((units[0][u] > 0 & units[8][u] == 1) && (units[1][u] >= smallerX & units[1][u] <= largerX) && (units[2][u] >= smallerY & units[2][u] <= largerY)) {
                            units[15][u] = 1;
                            hasHits = true;
                        }
                    }

                    dragTarget = -1;
                    if (hasHits) {
                        // 120 marks a selected group: at least unitCap and not below 100.
                        dragTarget = 120;
                    }

                    dragStartX = -1;
                    dragStartY = -1;
                    return;
                }

                for (int u = 0; u < unitCap; u++) {
                    if (units[0][u] > 0 & units[8][u] == 1 & units[15][u] > 0) {
                        units[13][u] = cursorX;
                        units[14][u] = cursorY;
                        // A path step of -10 makes updateUnitAi stop following the old path;
                        // following resumes only once the step is 0 or more.
                        units[12][u] = -10;
                        units[15][u] = 0;
                        assignTarget(u, owner);
                    }
                }

                // A group order sets the request index to 0, a single order to that unit's slot.
                PlannerThread.requestIndex = 0;
                dragTarget = -1;
                dragStartX = -1;
                dragStartY = -1;
                return;
            }
            units[13][dragTarget] = cursorX;
            units[14][dragTarget] = cursorY;
            units[12][dragTarget] = -10;
            PlannerThread.requestIndex = dragTarget;
            units[15][dragTarget] = 0;
            assignTarget(dragTarget, owner);
            dragTarget = -1;
        }
    }

    /**
     * Moves the cursor to the next live unit of type 1 after the current slot, the type spawnUnit
     * gives team 1, wrapping to slot 0; if none is found the index falls back to 0 and the cursor
     * moves only if that slot holds a live player unit.
     */
    private final void cycleSelection() {
        selectIndex++;
        if (selectIndex >= unitCap) {
            selectIndex = 0;
        }

        while (selectIndex < unitCap && !(units[0][selectIndex] > 0 & units[0][selectIndex] == 1)) {
            selectIndex++;
        }

        if (selectIndex >= unitCap) {
            selectIndex = 0;
        }

        if (units[0][selectIndex] > 0 && units[8][selectIndex] == 1) {
            cursorX = units[1][selectIndex];
            cursorY = units[2][selectIndex];
        }
    }

    /**
     * Cycles the minimap through off, scale 1 and scale 2; clearing minimapImages makes
     * updateMinimap rebuild the bitmaps at the new scale.
     */
    private final void toggleZoom() {
        if (minimapOn) {
            if (minimapScale == 1) {
                minimapOn = false;
                minimapImages = null;
                minimapScale = 2;
                minimapOn = true;
            } else {
                minimapOn = false;
                minimapImages = null;
                minimapScale = 1;
            }
        } else {
            minimapScale = 1;
            minimapOn = true;
        }
    }

    /**
     * Brings the drawn position in line with the cursor and view. With no change it only redraws.
     * A jump of two or more cells on any axis, e.g. from (0,0) to (5,3), is replayed from the old
     * position one cell per axis per rendered frame, five frames here, moving the view along. A
     * one-cell step at speed 0 first renders an in-between frame with map and cursor shifted half
     * a cell back toward the old position, then queues the normal redraw.
     */
    private final void followCursor() {
        if (cursorX == prevCursorX && cursorY == prevCursorY && viewX == prevViewX && viewY == prevViewY) {
            requestRedraw();
        } else {
            if (!(Math.abs(cursorX - prevCursorX) < 2 & Math.abs(cursorY - prevCursorY) < 2 & Math.abs(viewX - prevViewX) < 2 & Math.abs(viewY - prevViewY) < 2)) {
                // big jump: walk the cursor there step by step
                int targetX = cursorX;
                int targetY = cursorY;
                cursorX = prevCursorX;
                cursorY = prevCursorY;
                viewX = prevViewX;
                viewY = prevViewY;

                while (cursorX != targetX || cursorY != targetY) {
                    if (cursorX < targetX) {
                        cursorX++;
                    }

                    if (cursorX > targetX) {
                        cursorX--;
                    }

                    if (cursorY < targetY) {
                        cursorY++;
                    }

                    if (cursorY > targetY) {
                        cursorY--;
                    }

                    followViewport();
                    renderFrame();
                }
            } else {
                // one step: draw a half-way frame first
                if (speed < 1) {
                    if (viewX < prevViewX) {
                        // After the view moved, a shift of plus or minus halfCellW draws the map
                        // half-way between the old and new view origins for this frame.
                        camOffX = -halfCellW;
                    }

                    if (viewX > prevViewX) {
                        camOffX = halfCellW;
                    }

                    if (viewY < prevViewY) {
                        camOffY = -halfCellH;
                    }

                    if (viewY > prevViewY) {
                        camOffY = halfCellH;
                    }

                    if (cursorX < prevCursorX) {
                        cursorShiftX = halfCellW;
                    }

                    if (cursorX > prevCursorX) {
                        cursorShiftX = -halfCellW;
                    }

                    if (cursorY < prevCursorY) {
                        cursorShiftY = halfCellH;
                    }

                    if (cursorY > prevCursorY) {
                        cursorShiftY = -halfCellH;
                    }

                    renderFrame();
                    camOffX = 0;
                    camOffY = 0;
                    cursorShiftX = 0;
                    cursorShiftY = 0;
                }

                requestRedraw();
            }

            // The remembered positions are updated last, since both branches compare against them.
            prevCursorX = cursorX;
            prevCursorY = cursorY;
            prevViewX = viewX;
            prevViewY = viewY;
        }
    }

    /**
     * Draws the selection overlay. While a box is pending it outlines the cells from the first
     * corner to the cursor inclusive, black and then yellow one pixel inside. Otherwise it draws
     * cursor images at the cursor cell: 129 on an empty cell, or 133 under 135 while something is
     * selected; over a unit 128 goes under 131, or under 133 while selected. 1 is added to the top
     * image (and to the 133 underlay) while flashOn, so the cursor alternates.
     */
    private final void drawSelection(Graphics g) {
        int originalColor = g.getColor();
        if (dragTarget > unitCap & dragTarget < 100) {
            if (dragStartX >= 0 & dragStartY >= 0) {
                int startX = (dragStartX - viewX) * cellW + camOffX;
                int startY = (dragStartY - viewY) * cellH + camOffY;
                int endX = (cursorX - viewX) * cellW + camOffX + cursorShiftX;
                int endY = (cursorY - viewY) * cellH + camOffY + cursorShiftY;
                int drawStartX = startX;
                int drawStartY = startY;
                if (endX < drawStartX) {
                    drawStartX = endX;
                }

                if (endY < drawStartY) {
                    drawStartY = endY;
                }

                g.setColor(0);

                for (int i = 0; i < 2; i++) {
                    if (i == 1) {
                        g.setColor(255, 255, 50);
                    }

                    // The width spans both corner cells: corners 3 cells apart at 24 pixels give
                    // 72 + 24 = 96 pixels, and 94 for the inner rectangle.
                    g.drawRect(drawStartX + i, drawStartY + i, Math.abs(endX - startX) + cellW - i - i, Math.abs(endY - startY) + cellH - i - i);
                }
            }
        } else {
            boolean hasUnit = occupancy[cursorX][cursorY] > 0 & occupancy[cursorX][cursorY] <= unitCap;
            boolean isDragging = dragTarget >= 0;
            int drawPosX = (cursorX - viewX) * cellW + cursorShiftX;
            int drawPosY = (cursorY - viewY) * cellH + cursorShiftY;
            int blinkAnim = 0;

            if (flashOn) {
                blinkAnim = 1;
            }

            int spriteId = 129;
            if (isDragging) {
                spriteId = 135;
            }

            if (hasUnit) {
                drawSpriteAt(g, 128, drawPosX, drawPosY);
                spriteId = 131;
                if (isDragging) {
                    spriteId = 133;
                }
            } else if (isDragging) {
                drawSpriteAt(g, 133 + blinkAnim, drawPosX, drawPosY);
            }

            drawSpriteAt(g, spriteId + blinkAnim, drawPosX, drawPosY);
        }

        g.setColor(originalColor);
    }

    /**
     * Row 4 is left as an earlier command set it; the types queued this way, 5 arrow, 7 world, 8
     * message, 9 pause menu and 77 loading screen, read at most rows 1..3.
     */
    private final void addRectCmd(int x, int y, int w, int h) {
        // command whose type is x, with y, w and h as its arguments
        argX = (short) x;
        argY = (short) y;
        argW = (short) w;
        argH = (short) h;
        drawCmds[0][cmdCount] = argX;
        drawCmds[1][cmdCount] = argY;
        drawCmds[2][cmdCount] = argW;
        drawCmds[3][cmdCount] = argH;
        cmdCount++;
        if (cmdCount >= cmdCapacity) {
            growCmdBuffer();
        }
    }

    /**
     * Queues an outline rectangle, type -4, in screen pixels.
     */
    private final void addRectOutlineCmd(int x, int y, int w, int h) {
        argX = (short) x;
        argY = (short) y;
        argW = (short) w;
        argH = (short) h;
        drawCmds[0][cmdCount] = -4;
        drawCmds[1][cmdCount] = argX;
        drawCmds[2][cmdCount] = argY;
        drawCmds[3][cmdCount] = argW;
        drawCmds[4][cmdCount] = argH;
        cmdCount++;
        if (cmdCount >= cmdCapacity) {
            growCmdBuffer();
        }
    }

    /**
     * Ends play with a centred message box: it sets shuttingDown so frames and AI stop, frees map
     * images, shows the empty box, then draws the text at the top and the HUD. The box spans the
     * screen width and is 65 pixels tall, or four text lines plus a cell plus 5 if taller, e.g. 13
     * * 4 + 24 + 5 = 81 for a 12-pixel font. Afterwards select or exit reaches resetGame through
     * handleTurn.
     */
    private final void showMessage(String text) {
        MenuCanvas.recordsRequested = true;
        repaint();
        serviceRepaints();
        shuttingDown = true;
        minimapOn = false;
        minimapImages = null;
        cellImages = null;
        Font font = Font.getFont(0, 0, 8);
        int fontHeight = (font.getHeight() + 1) * 4 + cellH + 5;
        int rectW = screenWidth;
        int rectH = 65;
        if (fontHeight > rectH) {
            rectH = fontHeight;
        }

        messageImage = Image.createImage(rectW, rectH);

        // Twenty 30 ms frames, about 0.6 s, show the empty box before its text is drawn.
        for (int i = 0; i < 20; i++) {
            addClearCmd(0, 0, screenWidth, screenHeight);
            addRectCmd(8, (screenWidth - rectW) / 2, (screenHeight - rectH) / 2, 20);
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(30L);
            } catch (Exception e) {}
        }

        messageImage = Image.createImage(rectW, rectH);
        Graphics g = messageImage.getGraphics();
        g.setColor(0, 0, 0);
        MenuCanvas.drawCentered(g, text, 3);
        drawHud(g, font, rectW, rectH);
        addClearCmd(0, 0, screenWidth, screenHeight);
        addRectCmd(8, (screenWidth - rectW) / 2, (screenHeight - rectH) / 2, 20);
        repaint();
        serviceRepaints();
        System.gc();
    }

    /**
     * Leaves the game: stops PlannerThread and busy-waits until it reports inactive, stops music,
     * stores settings unless a save already did, and drops the map, units, images and buffers.
     * Unless quitRequested is set it then opens a new SplashCanvas menu. Afterwards the game
     * arrays and drawCmds are null, so nothing on this canvas may queue commands or touch units
     * again.
     */
    private final void resetGame() {
        shuttingDown = true;
        PlannerThread.running = false;

        while (PlannerThread.active) {
        }

        stopMusic();
        musicPlayer = null;
        running = false;
        tileData = null;
        releaseImages();

        if (saveOnExit)
        {
            storeSettings();
        }

        notLoaded = true;
        drawDisabled = true;
        unitSheetData = null;
        uiSprites = null;
        usedImages = null;
        floorLayer = null;
        objectLayer = null;
        effectLayer = null;
        mapData = null;
        resourceBytes = null;
        occupancy = null;
        drawCmds = null;
        units = null;
        bases = null;
        missionStats = null;
        timeBytes = null;
        drawCmds = null;
        runtime = null;
        soundData = null;
        hudData = null;
        save = null;
        gameThread = null;
        offscreenImage = null;
        bufferGraphics = null;
        footerImage = null;
        planner = null;
        System.gc();

        if (quitRequested) {
            return;
        }
        splashCanvas = new SplashCanvas();
        splashCanvas.startMenu();
        splashCanvas = null;
    }

    /**
     * Queues a filled rectangle, type -8.
     */
    private final void addFillRectCmd(int x, int y, int w, int h) {
        argX = (short) x;
        argY = (short) y;
        argW = (short) w;
        argH = (short) h;
        drawCmds[0][cmdCount] = -8;
        drawCmds[1][cmdCount] = argX;
        drawCmds[2][cmdCount] = argY;
        drawCmds[3][cmdCount] = argW;
        drawCmds[4][cmdCount] = argH;
        cmdCount++;
        if (cmdCount >= cmdCapacity) {
            growCmdBuffer();
        }
    }

    /**
     * Resolves one shot. If attacker or target lies within two cells of the view, a tracer is
     * queued from a muzzle point chosen by team and facing to the target cell centre. Damage is
     * 10, and for enemies 10 + (level - 3) / 2 - 1 with truncating division: 8 at level 1, 9 at
     * levels 2 to 4, 10 at level 5, 11 at level 7; harmlessEnemy makes it 0. A target reaching 0
     * hp is removed from every structure.
     */
    private final void attackUnit(int attackerIdx, int targetIdx) {
        int attackerScreenX = units[1][attackerIdx] - viewX;
        int attackerScreenY = units[2][attackerIdx] - viewY;
        int targetScreenX = units[1][targetIdx] - viewX;
        int targetScreenY = units[2][targetIdx] - viewY;
        int attackerType = units[8][attackerIdx];
        int facing = units[9][attackerIdx];
        if (facing > 7) {
            facing -= 8;
        }

        int pMin = -2;
        int pMaxX = viewWidthCells + 2;
        int pMinY = -2;
        int pMaxY = viewHeightCells + 2;
        if ((attackerScreenX > pMin & attackerScreenX < pMaxX & attackerScreenY > pMinY & attackerScreenY < pMaxY)
                || (targetScreenX > pMin & targetScreenX < pMaxX & targetScreenY > pMinY & targetScreenY < pMaxY)) {
            int attackerPixelX = attackerScreenX * cellW + units[3][attackerIdx];
            int attackerPixelY = attackerScreenY * cellH + units[4][attackerIdx];
            int targetPixelX = targetScreenX * cellW + units[3][targetIdx];
            int targetPixelY = targetScreenY * cellH + units[4][targetIdx];
            int tracerStartX;
            int tracerStartY;
            // muzzle position depends on team and facing
            if (attackerType == 1) {
                switch (facing) {
                case 0:
                    tracerStartX = attackerPixelX + 0;
                    tracerStartY = attackerPixelY + 3;
                    break;
                case 1:
                    tracerStartX = attackerPixelX + 19;
                    tracerStartY = attackerPixelY + 9;
                    break;
                case 2:
                    tracerStartX = attackerPixelX + 9;
                    tracerStartY = attackerPixelY + 0;
                    break;
                case 3:
                    tracerStartX = attackerPixelX + 3;
                    tracerStartY = attackerPixelY + 13;
                    break;
                default:
                    tracerStartX = attackerPixelX + halfCellW;
                    tracerStartY = attackerPixelY + halfCellH;
                    break;
                }
            } else {
                switch (facing) {
                case 0:
                    tracerStartX = attackerPixelX + 0;
                    tracerStartY = attackerPixelY + 4;
                    break;
                case 1:
                    tracerStartX = attackerPixelX + 19;
                    tracerStartY = attackerPixelY + 6;
                    break;
                case 2:
                    tracerStartX = attackerPixelX + 8;
                    tracerStartY = attackerPixelY + 0;
                    break;
                case 3:
                    tracerStartX = attackerPixelX + 4;
                    tracerStartY = attackerPixelY + 14;
                    break;
                default:
                    tracerStartX = attackerPixelX + halfCellW;
                    tracerStartY = attackerPixelY + halfCellH;
                    break;
                }
            }

            int centerOffsetX = targetPixelX + halfCellW;
            int centerOffsetY = targetPixelY + halfCellH;
            int tracerEndY;
            // odd end rows mark player fire, even ones enemy fire
            if (attackerType == 1) {
                // The end row is forced odd for player shots and even for enemy shots, e.g. a
                // centre at y 37 gives 37 or 36; drawTrail reads the parity back to pick the
                // colour.
                tracerEndY = centerOffsetY / 2 * 2 + 1;
                soundCue = 0;
            } else {
                tracerEndY = centerOffsetY / 2 * 2;
                soundCue = 1;
            }

            addLineCmd(tracerStartX, tracerStartY, centerOffsetX, tracerEndY);
        }

        int baseDamage = 10;

        if (attackerType == 2) {
            baseDamage = baseDamage + (GameSave.level - 3) / 2 - 1;
        }

        if (harmlessEnemy && attackerType == 2) {
            baseDamage = 0;
        }

        if (attackerType == 1 && (units[8][targetIdx] == 2 & !(units[10][targetIdx] <= units[10][attackerIdx] && units[7][targetIdx] <= 0))) {
            units[7][targetIdx] = attackerIdx + 1;
            // A player hit makes the enemy target the attacker unless it has no target and no more
            // hp than the attacker; path step -1 ends its current path.
            units[12][targetIdx] = -1;
        }

        int newHp = units[10][targetIdx] - baseDamage;
        if (newHp < 0) {
            newHp = 0;
        }

        units[10][targetIdx] = newHp;
        if (newHp <= 0) {
            int mark = targetIdx + 1;
            // Deaths are counted per unit type in row 1; a negative count is held at 127.
            missionStats[1][units[0][targetIdx] - 1]++;

            if (missionStats[1][units[0][targetIdx] - 1] < 0) {
                missionStats[1][units[0][targetIdx] - 1] = 127;
            }

            int deadX = units[1][targetIdx];
            int deadY = units[2][targetIdx];
            // Leaves a fallen mark of type + 31, 32 for type 1, which advanceScan ages and
            // drawTiles draws.
            effectLayer[deadX][deadY] = (byte) (Math.abs(units[0][targetIdx]) + 32 - 1);
            if (occupancy[deadX][deadY] == mark) {
                occupancy[deadX][deadY] = 0;
            }

            try
            {
                // A walking unit marks two neighbouring cells, so each of the four neighbours is
                // cleared if it carries this unit's mark; neighbours off the map throw and are
                // skipped.
                if (occupancy[deadX - 1][deadY] == mark) {
                    occupancy[deadX - 1][deadY] = 0;
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (occupancy[deadX + 1][deadY] == mark) {
                    occupancy[deadX + 1][deadY] = 0;
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (occupancy[deadX][deadY - 1] == mark) {
                    occupancy[deadX][deadY - 1] = 0;
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (occupancy[deadX][deadY + 1] == mark) {
                    occupancy[deadX][deadY + 1] = 0;
                }
            }
            catch (Exception e)
            {
            }

            units[0][targetIdx] = 0;
            units[3][targetIdx] = 0;
            units[4][targetIdx] = 0;
            units[5][targetIdx] = 0;
            units[9][targetIdx] = 0;

            // Units aiming at the dead slot lose their target, so a unit later spawned into that
            // slot is not inherited as a target.
            for (int u = 0; u < unitCap; u++) {
                if (units[7][u] == targetIdx + 1) {
                    units[7][u] = 0;
                }
            }

            if (dragTarget == targetIdx) {
                dragTarget = -1;
            }

            // The win check then waits until 1777 ms after this moment, about 2.5 s after the
            // kill.
            lastStatusTime = System.currentTimeMillis() + 777L;

            if (attackerType == 2) {
                playerKilled = true;
            }
        }
    }

    /**
     * Starts a new campaign at level 1: shows this canvas, builds the level grid through
     * initIfNeeded, which also clears gridPending, and starts the game thread. It can run only
     * once per instance, as a Thread may be started only once.
     */
    final void startGame() {
        notLoaded = true;
        needsInit = true;
        phase = 0;
        startPhase = 0;
        GameSave.level = 1;
        GameSave.highestLevel = 1;
        Display.getDisplay(AppMidlet.instance).setCurrent(this);
        if (needsInit) {
            initIfNeeded();
        }
        drawDisabled = false;
        running = true;
        gameThread.start();
    }

    /**
     * Activates a base slot at (x, y) or, if that cell is occupied, at the first free cell in
     * squares of radius 1 to 6 scanned row by row from the top-left, e.g. (9,9), (10,9), (11,9),
     * (9,10) around (10,10). If none is free the slot stays inactive. The base is flagged as
     * spawning and its icon goes into occupancy. The starting cell must lie on the map; only the
     * search catches off-map cells.
     */
    private final void placeBase(int slot, int owner, int x, int y) {
        int tryX = x;
        int tryY = y;
        if (occupancy[tryX][tryY] > 0) {
            // look for a free cell in growing squares around the spot
            search:
            for (int radius = 1; radius < 7; radius++) {
                for (int sy = y - radius; sy <= y + radius; sy++) {
                    for (int sx = x - radius; sx <= x + radius; sx++) {
                        try
                        {
                            if (occupancy[sx][sy] <= 0) {
                                tryX = sx;
                                tryY = sy;
                                break search;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }

        if (occupancy[tryX][tryY] > 0) {
            return;
        }
        bases[0][slot] = 1;
        bases[1][slot] = tryX;
        bases[2][slot] = tryY;
        bases[5][slot] = owner;
        bases[6][slot] = 1;
        markBase(slot);
    }

    /**
     * Writes the icon of an active base, tileBase plus its owner (0 neutral, 1 player, 2 enemy),
     * into occupancy; slots out of range or inactive are ignored.
     */
    private final void markBase(int i) {
        if (i >= 0 && i < baseCap) {
            if (bases[0][i] <= 0) {
                return;
            }
            int owner = bases[5][i];
            int x = bases[1][i];
            int y = bases[2][i];
            int tile = tileBase + owner;
            occupancy[x][y] = (byte) tile;
        }
    }

    private final void markBases() {
        for (int i = 0; i < baseCap; i++) {
            markBase(i);
        }
    }

    /**
     * Flips flashOn at most every 333 ms, about every fourth 99 ms frame; drawTiles and
     * drawSelection use it to alternate base icons and cursor images.
     */
    private final void toggleFlash() {
        long now = System.currentTimeMillis();
        if (now - lastFlashTime < 333L) {
            return;
        }
        lastFlashTime = now;

        flashOn = !flashOn;
    }

    /**
     * Spawns at one base per call, taking the bases in turn; only active, owned, spawning bases
     * give a unit to their owner, owner 1 being spawnUnit's player 0.
     */
    private final void stepBaseSpawn() {
        if (spawnerIndex < 0 || spawnerIndex >= baseCap) {
            spawnerIndex = 0;
        }

        if (bases[0][spawnerIndex] > 0 & bases[5][spawnerIndex] > 0 & bases[6][spawnerIndex] > 0) {
            spawnUnit(bases[5][spawnerIndex] - 1, true, bases[1][spawnerIndex], bases[2][spawnerIndex]);
        }

        spawnerIndex++;
    }

    /**
     * Every 4 s, or 2 s at speed 1, triggers one base spawn; spawnPending then makes
     * updateBaseOwner and the minimap skip this frame and is cleared at the start of the next
     * updateFrame. With 8 bases each one gets a turn every 32 s at speed 0.
     */
    private final void checkSpawnTimer() {
        int delay = 4000;
        if (speed == 1) {
            delay = 2000;
        }

        long now = System.currentTimeMillis();
        if (now - lastSpawnTime >= delay && !spawnPending) {
            spawnPending = true;
            lastSpawnTime = now;
            stepBaseSpawn();
        }
    }

    /**
     * Checks one base per frame for capture by looking for live units of each team in the 3 by 3
     * square around it, counting presence only. Player units alone give owner 1, enemy units alone
     * owner 2, and both together keep the owner, except that a neutral base goes to the enemy. A
     * change sets soundCue, and markBase refreshes the icon.
     */
    private final void updateBaseOwner() {
        if (spawnPending) {
            return;
        }

        if (baseScan < 0 || baseScan >= baseCap) {
            baseScan = 0;
        }

        if (bases[0][baseScan] > 0) {
            int ex = bases[1][baseScan];
            int ey = bases[2][baseScan];
            int currentOwner = bases[5][baseScan];
            int newOwner = currentOwner;
            int radius = 1;
            int pCount1 = 0;
            int pCount2 = 0;

            for (int sy = ey - radius; sy <= ey + radius; sy++) {
                for (int sx = ex - radius; sx <= ex + radius; sx++) {
                    try
                    {
                        if (occupancy[sx][sy] > 0) {
                            int unitIdx = occupancy[sx][sy] - 1;
                            if ((unitIdx >= 0 & unitIdx < unitCap) && units[0][unitIdx] > 0) {
                                if (units[8][unitIdx] == 1) {
                                    pCount1++;
                                }

                                if (units[8][unitIdx] == 2) {
                                    pCount2++;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (pCount1 > 0) {
                pCount1 = 1;
            }

            if (pCount2 > 0) {
                pCount2 = 1;
            }

            if (pCount1 > 0 || pCount2 > 0) {
                if (pCount1 != pCount2) {
                    if (pCount1 > pCount2) {
                        newOwner = 1;
                    } else {
                        newOwner = 2;
                    }
                } else if (newOwner == 0) {
                    newOwner = 2;
                }

                bases[5][baseScan] = newOwner;
                if (newOwner != currentOwner) {
                    if (newOwner == 1) {
                        soundCue = 4;
                    }

                    if (newOwner == 2) {
                        soundCue = 3;
                    }
                }
            }
        }

        markBase(baseScan);
        baseScan++;
    }

    /**
     * Runs on the event thread and only records the key: it drops keys while input is locked and
     * repeats of one key within 100 ms, maps the configured direction, select and fire keys onto
     * keypad 2, 8, 4, 6 and 5, and flags select, pound, exit, 0 and star, or any key while the
     * menu is open, for one processInput by run. Movement keys stay in keyCode and run repeats
     * them until release. run stops handling keys once shuttingDown is set, so then the key is
     * processed here.
     */
    protected final void keyPressed(int key) {
        if (inputLocked) {
            return;
        }

        if (System.currentTimeMillis() - lastKeyTime < 100L & key == lastKey) {
            return;
        }
        lastKey = key;
        // map device keys to the number pad
        if (key == GameSave.keyUp) {
            key = KEY_NUM2;
        }

        if (key == GameSave.keyDown) {
            key = KEY_NUM8;
        }

        if (key == GameSave.keyLeft) {
            key = KEY_NUM4;
        }

        if (key == GameSave.keyRight) {
            key = KEY_NUM6;
        }

        if (key == GameSave.keySelect || key == GameSave.keyFire) {
            key = KEY_NUM5;
        }

        keyCode = key;
        keyHandled = false;

        if (menuOpen || keyCode == KEY_NUM5 || keyCode == KEY_POUND || keyCode == GameSave.keyExit || keyCode == KEY_NUM0 || keyCode == KEY_STAR) {
            keyPending = true;
        }

        if (shuttingDown) {
            processInput();
        }

        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * If the game thread already processed the key it is cleared now; otherwise the release is
     * deferred until after that turn so a short tap still acts once.
     */
    protected final void keyReleased(int i) {
        if (keyHandled) {
            keyCode = 126;
        } else {
            releasePending = true;
        }
    }

    /**
     * Processes one turn and draws it; a call made while another is running returns at once, and a
     * release that arrived during the turn is applied afterwards.
     */
    private final void processInput() {
        if (!frameIdle) {
            return;
        }
        frameIdle = false;
        handleTurn();
        if (releasePending) {
            keyCode = 126;
            releasePending = false;
        }
        renderFrame();
        frameIdle = true;
    }

    /**
     * Applies keyCode to the game. Exit, or pound, first cancels a selection, otherwise toggles
     * the pause menu, whose open time is kept out of the clock by pauseStart and accumulatePause.
     * In the menu 2 and 8 move the highlight and 5 runs the item. Outside it 5 selects or orders,
     * star cycles the minimap, 0 jumps between units and 1..9 move the cursor one cell inside the
     * map, diagonals included. The first turn also creates or restores the level; every turn ends
     * by scrolling and checking for a win or loss.
     */
    public final void handleTurn() {
        keyHandled = true;

        // gameOver also blocks the shutting-down keys until run clears it, one second after the
        // message box.
        if (suspended || gameOver) {
            return;
        }

        if (keyCode == 126) {
            return;
        }

        if (keyCode == KEY_POUND) {
            keyCode = GameSave.keyExit;
        }

        // Once shutting down, only select or exit does anything, and both leave the game.
        if (shuttingDown) {
            if (keyCode != KEY_NUM5 && keyCode != GameSave.keyExit) {
                return;
            }
            resetGame();
            return;
        }

        if (!gameOver) {
            if (keyCode == GameSave.keyExit) {
                if (dragTarget >= 0) {
                    dragTarget = -1;
                    dragStartX = -1;
                    dragStartY = -1;

                    for (int i = 0; i < unitCap; i++) {
                        units[15][i] = 0;
                    }
                } else {
                    menuOpen = !menuOpen;
                    if (!menuOpen) {
                        accumulatePause();
                        requestRedraw();
                        return;
                    }
                    pauseStart = System.currentTimeMillis();
                }
            }

            if (menuOpen) {
                switch (keyCode) {
                case KEY_NUM2:
                    menuSel--;
                    if (menuSel < 0) {
                        menuSel = 4;
                    }
                    break;
                case KEY_NUM5:
                    switch (menuSel) {
                    case 0:
                        accumulatePause();
                        menuOpen = false;
                        requestRedraw();
                        return;
                    case 1:
                        GameSave.soundOn = !GameSave.soundOn;
                        break;
                    case 2:
                        speed++;
                        if (speed > 1) {
                            speed = 0;
                        }
                        break;
                    case 3:
                        accumulatePause();
                        saveState();
                        // Item 3 saves and ends the level with a message rather than a result, so
                        // no next level is offered.
                        MenuCanvas.offerNextLevel = false;
                        gameOver = true;
                        showMessage("INTERRUPTED");
                        return;
                    case 4:
                        accumulatePause();
                        saveState();
                        quitRequested = true;
                        resetGame();
                        // Item 4 saves, tears down and closes the application; quitRequested stops
                        // resetGame from opening the menu.
                        AppMidlet.shutDown();
                        return;
                    default:
                        break;
                    }
                    break;
                case KEY_NUM8:
                    menuSel++;
                    if (menuSel > 4) {
                        menuSel = 0;
                    }
                    break;
                default:
                    break;
                }

                if (keyCode == KEY_NUM5) {
                    requestRedraw();
                }

                // The menu is queued again after every key while it is open.
                addClearCmd(0, 0, screenWidth, screenHeight);
                addRectCmd(9, 0, 0, 20);
                return;
            }
        }

        if (!gameOver) {
            if (keyCode == KEY_NUM5) {
                handleSelect();
            }

            if (keyCode == KEY_STAR) {
                toggleZoom();
            }

            if (keyCode == KEY_NUM0) {
                cycleSelection();
            }

            boolean moveLeft = false;
            boolean moveRight = false;
            boolean moveUp = false;
            boolean moveDown = false;

            switch (keyCode) {
            case KEY_NUM1:
                moveLeft = true;
                moveUp = true;
                break;
            case KEY_NUM2:
                moveUp = true;
                break;
            case KEY_NUM3:
                moveRight = true;
                moveUp = true;
                break;
            case KEY_NUM4:
                moveLeft = true;
                break;
            case KEY_NUM6:
                moveRight = true;
                break;
            case KEY_NUM7:
                moveLeft = true;
                moveDown = true;
                break;
            case KEY_NUM8:
                moveDown = true;
                break;
            case KEY_NUM9:
                moveRight = true;
                moveDown = true;
                break;
            default:
                break;
            }

            if (moveLeft && cursorX > 0) {
                cursorX--;
            }

            if (moveUp && cursorY > 0) {
                cursorY--;
            }

            if (moveRight && cursorX < mapMaxX) {
                cursorX++;
            }

            if (moveDown && cursorY < mapMaxY) {
                cursorY++;
            }
        }

        // First turn of a level: restore the saved game if it matches this level, otherwise start
        // fresh.
        if (phase == 0) {
            loadSave();
            long nowMillis = System.currentTimeMillis();
            lastSpawnTime = nowMillis;

            if (!resumed) {
                startTime = nowMillis;
                nextRandom();
                nextRandom();
                // nextRandom gives 0..100, so the terrain variant becomes 3, 4 or 5.
                terrainVariant = (byte) (3 + nextRandom() / 34);

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 2; j++) {
                        missionStats[j][i] = 0;
                    }
                }

                placeBases();
                spawnStartingUnits();
                // The cursor goes to unit slot 0 while the remembered cursor sits at the map
                // centre, e.g. (17,17) on a 36-cell map, so followCursor replays a walk from the
                // centre to that unit as the opening scroll.
                cursorX = units[1][0];
                cursorY = units[2][0];
                prevCursorX = mapMaxX / 2;
                prevCursorY = mapMaxY / 2;
                prevViewX = prevCursorX - screenCols / 2;
                prevViewY = prevCursorY - screenRows / 2;
                if (prevViewX < 0) {
                    prevViewX = 0;
                }

                if (prevViewY < 0) {
                    prevViewY = 0;
                }
            } else {
                prevCursorX = cursorX;
                prevCursorY = cursorY;
                prevViewX = viewX;
                prevViewY = viewY;
            }

            // Base icons and unit marks are written after setup or restore, since restoring fills
            // only the unit and base arrays.
            markBases();
            rebuildOccupancy();
            missionNumber = GameSave.level;
        }

        followViewport();
        followCursor();

        // phase becomes 1 so later turns skip the setup.
        if (phase == 0) {
            prevViewX = viewX;
            prevViewY = viewY;
            requestRedraw();
            phase = 1;
        }

        checkWinLose();
    }

    /**
     * Same turn-and-draw sequence as processInput; run uses it for held movement keys.
     */
    final void processInputNow() {
        if (!frameIdle) {
            return;
        }
        frameIdle = false;
        handleTurn();
        if (releasePending) {
            keyCode = 126;
            releasePending = false;
        }
        renderFrame();
        frameIdle = true;
    }

    /**
     * Returns the slot of the live unit of the given team nearest to (targetX, targetY) by the
     * larger of its x and y gaps, or -1 if none; ties keep the lower slot. Units whose field 17 is
     * above 0 are skipped unless includeHiddenTargets is true.
     */
    final int findNearestUnit(int targetX, int targetY, int teamFilter, boolean includeHiddenTargets) {
        int best = -1;
        int bestScore = 2000;

        for (int i = 0; i < unitCap; i++) {
            if (units[0][i] > 0 & units[8][i] == teamFilter & !(!includeHiddenTargets && units[17][i] > 0)) {
                int dx = Math.abs(units[1][i] - targetX);
                int dy = Math.abs(units[2][i] - targetY);

                if (dy > dx) {
                    dx = dy;
                }

                if (dx < bestScore) {
                    bestScore = dx;
                    best = i;
                }
            }
        }

        return best;
    }

    /**
     * Picks a coordinate in 0..extent near one end: spread = 1 + (extent/2 - 1) * (base * r / 100)
     * / 100 with r from nextRandom, turned into extent - spread when a second draw is below 50.
     * With extent 35, base 5 and r 80 give 1 or 34, base 100 and r 50 give 9 or 26, so small bases
     * hug an edge and 100 reaches toward the middle.
     */
    private final int randomCoord(int base, int extent) {
        int half = extent / 2;
        int low = 1;
        int spread = low + (half - low) * (base * nextRandom() / 100) / 100;
        if (nextRandom() < 50) {
            spread = extent - spread;
        }

        if (spread < 0) {
            spread = 0;
        }

        if (spread > extent) {
            spread = extent;
        }

        return spread;
    }

    /**
     * Splits a duration into hours, minutes and seconds bytes, e.g. 3 723 000 ms gives {1, 2, 3};
     * hours above 127 wrap when cast.
     */
    static final byte[] millisToBytes(long ms) {
        byte[] bytes = new byte[3];
        long totalSeconds = ms / 1000L;
        long totalMinutes = totalSeconds / 60L;
        long hours = totalMinutes / 60L;
        long minutes = totalMinutes - 60L * hours;
        long seconds = totalSeconds - 3600L * hours - 60L * minutes;
        bytes[0] = (byte) hours;
        bytes[1] = (byte) minutes;
        bytes[2] = (byte) seconds;
        return bytes;
    }

    /**
     * While the light option is on, asks the display to keep the backlight on for another second;
     * run calls it every frame.
     */
    final void keepLightOn() {
        if (GameSave.lightOn) {
            Display.getDisplay(AppMidlet.instance).flashBacklight(1000);
        }
    }

    /**
     * Copies the first levelDataSize bytes of the named resource, as decoded into GameSave's
     * pngBuffer by loadPng, into resourceBytes, recreating that buffer if resetGame dropped it.
     * Each call overwrites the previous resource, so callers copy out what they need before
     * loading another.
     */
    private final void loadResource(String name) {
        if (resourceBytes == null) {
            resourceBytes = new byte[levelDataSize + 2];
        }

        save = new GameSave();
        save.loadPng(name);

        for (int i = 0; i < levelDataSize; i++) {
            resourceBytes[i] = save.pngBuffer[i];
        }

        save = null;
        System.gc();
    }

    /**
     * Keeps the first 160 bytes of the "hd" resource in hudData; later calls reuse them.
     */
    final void loadHudData() {
        if (hudData == null) {
            int hudSize = 160;
            hudData = new byte[hudSize];
            loadResource("hd");

            for (int i = 0; i < hudSize; i++) {
                hudData[i] = resourceBytes[i];
            }
        }
    }

    private final void loadSettings() {
        minimapImages = null;
        GameSave.loadSaveData();
        System.gc();
    }

    /**
     * Restores a saved game when saveBytes, after GameSave.copyToState, has the saved flag in byte
     * 8 and the current level in byte 9. Fields are read back in the order saveState writes them;
     * only the first 15 unit fields are stored, so selection flags stay as setupLevelGrid left
     * them. The clock continues by moving startTime back by the saved elapsed time.
     */
    final void loadSave() {
        minimapImages = null;

        save = new GameSave(this);
        save.copyToState();

        if (saveBytes[9] == GameSave.level && saveBytes[8] != 0) {
            resumed = true;
            int pos = 10;

            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    missionStats[j][i] = saveBytes[pos];
                    pos++;
                }
            }

            for (int row = 0; row < baseCap; row++) {
                for (int field = 0; field < 8; field++) {
                    bases[field][row] = saveBytes[pos];
                    pos++;
                }
            }

            for (int row = 0; row < unitCap; row++) {
                for (int field = 0; field < 15; field++) {
                    units[field][row] = saveBytes[pos];
                    pos++;
                }
            }

            byte[] timerBytes = new byte[3];
            for (int i = 0; i < 3; i++) {
                timerBytes[i] = saveBytes[pos];
                pos++;
            }

            long millis = timeToMillis(timerBytes);
            startTime = System.currentTimeMillis() - millis;
            cursorX = saveBytes[pos];
            pos++;
            cursorY = saveBytes[pos];
            pos++;
            viewX = saveBytes[pos];
            pos++;
            viewY = saveBytes[pos];
            pos++;
            spawnerIndex = saveBytes[pos];
            pos++;
            save = null;
            return;
        }
        save = null;
    }

    /**
     * Loads settings, applies the backlight option, vibrates if any of the three enemy or loss
     * flags is on and builds the grid; clearing notLoaded then lets paint draw.
     */
    private final void initLevel() {
        loadSettings();
        keepLightOn();

        if (lossCountsAsWin || harmlessEnemy || frozenEnemy) {
            vibrate();
        }

        setupLevelGrid();
        notLoaded = false;
    }

    /**
     * Sizes the view and allocates the map for GameSave.level. viewCols and viewRows round up to
     * cover partly visible cells, e.g. 176 / 24 = 7 columns, and 168 < 176 gives 8, while
     * viewWidthCells keeps 7 whole cells for scrolling. The map is the level's block count times 6
     * cells, e.g. 6 by 6 blocks give mapMaxX 35 and tileTotal 36. Clearing gridPending releases
     * run.
     */
    private final void setupLevelGrid() {
        resumed = false;
        screenCols = screenWidth / cellW;
        screenRows = screenHeight / cellH;
        viewCols = screenCols;
        viewRows = screenRows;
        if (viewCols * cellW < screenWidth) {
            viewCols++;
        }

        if (viewRows * cellH < screenHeight) {
            viewRows++;
        }

        viewWidthCells = screenCols;
        viewHeightCells = screenRows;
        viewHeightCopy = viewHeightCells;
        mapData = new byte[56][11];
        loadResource("ll");
        int idx = 0;

        // Ten levels are read, 56 bytes each, level by level.
        for (int level = 0; level < 10; level++) {
            for (int field = 0; field < 56; field++) {
                mapData[field][level] = resourceBytes[idx];
                idx++;
            }
        }

        int levelIndex = GameSave.level - 1;
        mapMaxX = cellStepX * mapData[0][levelIndex] - 1;
        mapMaxY = cellStepY * mapData[1][levelIndex] - 1;
        tileTotal = (mapMaxX + 1) * (mapMaxY + 1) / (cellStepX * cellStepY);
        floorLayer = new byte[mapMaxX + 1][mapMaxY + 1];
        objectLayer = new byte[mapMaxX + 1][mapMaxY + 1];
        effectLayer = new byte[mapMaxX + 1][mapMaxY + 1];
        occupancy = new byte[mapMaxX + 1][mapMaxY + 1];
        gridPending = false;
        units = new int[27][unitCap + 2];
    }

    /**
     * Returns the facing for a one-axis step, 0 left, 1 right, 2 up, 3 down, matching moveUnit and
     * attackNearby; diagonal or equal cells give 0.
     */
    private final byte directionBetween(int sx, int sy, int tx, int ty) {
        byte d = 0;
        if (sy == ty && sx < tx) {
            d = 1;
        }

        if (sy == ty && sx > tx) {
            d = 0;
        }

        if (sx == tx && sy < ty) {
            d = 3;
        }

        if (sx == tx && sy > ty) {
            d = 2;
        }

        if (d > 3) {
            d = (byte) (d - 4);
        }

        return d;
    }

    /**
     * Moves a walking unit, facing 8 or more, by pixels toward its next cell: cellW / 4 per frame
     * by default or field 11 when positive, 1 for spawned units, doubled at speed 1. Once the
     * offset reaches a full cell the unit moves into that cell, the offset resets and the facing
     * loses its +8, so it stops, and the old cell is released if it still holds this unit. At 1
     * pixel per frame a 24-pixel step takes 24 frames, about 2.4 s.
     */
    private final void moveUnit(int unitIdx) {
        int frame = units[9][unitIdx];
        if (frame > 7) {
            int direction = frame - 8;
            int tileX = units[1][unitIdx];
            int tileY = units[2][unitIdx];
            int px = units[3][unitIdx];
            int py = units[4][unitIdx];
            int queueSteps = units[11][unitIdx];
            int stepSize = cellW / 4;
            if (direction > 1) {
                stepSize = cellH / 4;
            }

            if (queueSteps > 0) {
                stepSize = queueSteps;
            }

            if (speed > 0) {
                stepSize *= 2;
            }

            for (int step = 0; step < stepSize; step++) {
                switch (direction) {
                case 0:
                    px--;
                    break;
                case 1:
                    px++;
                    break;
                case 2:
                    py--;
                    break;
                case 3:
                    py++;
                    break;
                default:
                    break;
                }
            }

            stepWalkFrame(unitIdx);
            // Still short of a full cell: the +8 is kept so the unit keeps walking next frame.
            if (px < cellW && px > -cellW && py < cellH && py > -cellH) {
                direction += 8;
            } else {
                // crossed into the next cell
                int oldTileX = tileX;
                int oldTileY = tileY;
                // Adding the offset to the cell's pixel origin and dividing gives the new cell,
                // e.g. cell 4 with px -24 gives 72 / 24 = 3.
                int totalPixelX = tileX * cellW + px;
                int totalPixelY = tileY * cellH + py;
                tileX = totalPixelX / cellW;
                tileY = totalPixelY / cellH;
                px = 0;
                py = 0;
                if (occupancy[oldTileX][oldTileY] == unitIdx + 1) {
                    occupancy[oldTileX][oldTileY] = 0;
                }
            }

            units[9][unitIdx] = direction;
            units[1][unitIdx] = tileX;
            units[2][unitIdx] = tileY;
            units[3][unitIdx] = px;
            units[4][unitIdx] = py;
        }
    }

    /**
     * Decides where a standing unit goes next, on its tick only. Enemies may wander one cell at
     * random or, with a player within Manhattan distance 2, chase the nearest player 95% of the
     * time, and a unit with a target steps toward it. A unit with a path follows its waypoints,
     * waiting or replanning around blockers. The step is made orthogonal; if the cell is free the
     * unit starts walking, else an idle chaser may request a path to its target.
     */
    private final void updateUnitAi(int i) {
        if (shuttingDown) {
            return;
        }
        // each unit thinks only on its own ticks
        if (i != aiTick & i != aiTick + halfCellW) {
            return;
        }
        int team = units[8][i];
        if (team == 2) {
            if (frozenEnemy) {
                return;
            }

            if (System.currentTimeMillis() < cooldownUntil) {
                return;
            }
        }

        if (units[9][i] > 7) {
            return;
        }

        int tx = units[1][i];
        int ty = units[2][i];
        int nx = tx;
        int ny = ty;
        int distance = 0;
        int seekTargetIdx = -1;
        boolean lockedCheck = units[7][i] > 0 & units[7][i] <= unitCap;
        boolean okToDefend = units[7][i] <= 0 & units[8][i] == 2 & units[12][i] < 0 & units[12][i] > -11;
        if (team == 2 || lockedCheck) {
            if (okToDefend) {
                // 2 * r / 70 is 0, 1 or 2 for r in 0..99, so the wander step is -1, 0 or +1 on
                // each axis.
                nx = tx + 2 * randomPercent() / 70 - 1;
                ny = ty + 2 * randomPercent() / 70 - 1;
            }

            if (team == 2) {
                int nearest = findNearestUnit(tx, ty, 1, true);

                if (nearest >= 0 && Math.abs(units[1][nearest] - tx) + Math.abs(units[2][nearest] - ty) < 3) {
                    distance = 95;
                }

                seekTargetIdx = -1;
            }

            if (randomPercent() < distance || lockedCheck) {
                seekTargetIdx = findNearestUnit(tx, ty, 1, true);
                if (lockedCheck) {
                    nx = tx;
                    ny = ty;
                    // A stored target overrides the nearest one; a dead target is dropped.
                    seekTargetIdx = units[7][i] - 1;
                    if (units[0][seekTargetIdx] <= 0) {
                        seekTargetIdx = -1;
                        units[7][i] = 0;
                    }
                }

                if (seekTargetIdx >= 0) {
                    int xDiff = units[1][seekTargetIdx] - tx;
                    int yDiff = units[2][seekTargetIdx] - ty;
                    // The step toward the target is clamped to one cell on each axis.
                    if (xDiff < -1) {
                        xDiff = -1;
                    }

                    if (xDiff > 1) {
                        xDiff = 1;
                    }

                    if (yDiff < -1) {
                        yDiff = -1;
                    }

                    if (yDiff > 1) {
                        yDiff = 1;
                    }

                    nx = tx + xDiff;
                    ny = ty + yDiff;
                }
            }
        }

        // follow the planned path
        if (team < 3 & units[12][i] >= 0) {
            // A waypoint that is not orthogonally adjacent is approached one cell at a time,
            // diagonals broken at random, and the step index is held so the same waypoint is used
            // again next tick.
            boolean forceStep = false;
            int waypointIdx = units[12][i];

            try
            {
                nx = pathX[waypointIdx][i];
                ny = pathY[waypointIdx][i];
            }
            catch (Exception e)
            {
            }

            if (Math.abs(nx - tx) > 1) {
                forceStep = true;
            }

            if (Math.abs(ny - ty) > 1) {
                forceStep = true;
            }

            if (nx != tx & ny != ty) {
                forceStep = true;
            }

            if (forceStep) {
                if (nx > tx) {
                    nx = tx + 1;
                }

                if (nx < tx) {
                    nx = tx - 1;
                }

                if (ny > ty) {
                    ny = ty + 1;
                }

                if (ny < ty) {
                    ny = ty - 1;
                }

                if (nx != tx & ny != ty) {
                    if (randomPercent() < 50) {
                        nx = tx;
                    } else {
                        ny = ty;
                    }
                }

                waypointIdx--;
            }

            waypointIdx++;

            // Reaching the goal ends the path; if another unit stands on the goal the unit only
            // turns to face it.
            if (nx == units[13][i] & ny == units[14][i]) {
                waypointIdx = -1;
                if (occupantAt(nx, ny) > 0) {
                    if (nx != tx || ny != ty) {
                        units[9][i] = directionBetween(tx, ty, nx, ny);
                    }

                    nx = tx;
                    ny = ty;
                }
            }

            // Blocked by an occupant the unit stays put. If the blocked waypoint is the goal the
            // path ends; if a unit blocks a later waypoint the unit waits two ticks, its wait
            // counter going 0 to 2 and 2 to 1, and on the third sets -10 to request a new path;
            // other blockers request one at once.
            if (waypointIdx >= 0 & occupantAt(nx, ny) > 0 & !(tx == nx && ty == ny)) {
                int blockerIdx = occupantAt(nx, ny) - 1;
                int savedWaypoint = waypointIdx;
                nx = tx;
                ny = ty;

                try
                {
                    if (pathX[savedWaypoint][i] == units[13][i] & pathY[savedWaypoint][i] == units[14][i]) {
                        waypointIdx = -1;
                    } else {
                        boolean doRepath = true;
                        if (waypointIdx > 0 & blockerIdx >= 0 & blockerIdx < unitCap) {
                            switch (units[6][i]) {
                            case 0:
                                units[6][i] = 2;
                                doRepath = false;
                                break;
                            case 1:
                                units[6][i]--;
                                break;
                            case 2:
                                units[6][i]--;
                                doRepath = false;
                                break;
                            default:
                                break;
                            }
                        }

                        if (doRepath) {
                            waypointIdx = -10;
                        } else {
                            waypointIdx--;
                        }
                    }
                }
                catch (Exception e)
                {
                    waypointIdx = -10;
                }
            } else {
                units[6][i] = 0;
            }

            units[12][i] = waypointIdx;
        }

        // A step below -11 holds the unit in place while its walk frame keeps changing.
        if (team < 3 & units[12][i] < -11) {
            nx = tx;
            ny = ty;
            stepWalkFrame(i);
        }

        if (nx < 0) {
            nx = 0;
        }

        if (nx > mapMaxX) {
            nx = mapMaxX;
        }

        if (ny < 0) {
            ny = 0;
        }

        if (ny > mapMaxY) {
            ny = mapMaxY;
        }

        // Diagonal moves are cut to one axis at random because units walk in four directions only.
        if (tx != nx & ty != ny) {
            if (randomPercent() < 50) {
                nx = tx;
            } else {
                ny = ty;
            }
        }

        // The unit claims both its target cell and its current cell until moveUnit arrives and
        // releases the old one.
        if (occupantAt(nx, ny) < 1 & !(tx == nx && ty == ny)) {
            int newFacing = 8 + directionBetween(tx, ty, nx, ny);
            units[9][i] = newFacing;
            units[3][i] = 0;
            units[4][i] = 0;
            occupancy[nx][ny] = (byte) (i + 1);
            occupancy[tx][ty] = (byte) (i + 1);
        } else if (seekTargetIdx >= 0) {
            int approxDist = approxDistance(Math.abs(units[1][seekTargetIdx] - tx), Math.abs(units[2][seekTargetIdx] - ty));
            // Blocked while chasing with no path: with 12% chance, or 80% when the approximate
            // distance exceeds 5, the target's cell becomes the goal and a path is requested.
            if (units[12][i] == -1 & (randomPercent() < 12 || (approxDist > 5 & randomPercent() < 80))) {
                nx = tx;
                ny = ty;
                units[13][i] = units[1][seekTargetIdx];
                units[14][i] = units[2][seekTargetIdx];
                units[12][i] = -10;
            }
        }

        if (nx == tx & ny == ty) {
            units[5][i] = 0;
        }
    }

    /**
     * Alternates the walk frame 1, 2, 1, 2; a standing frame of 0 goes to 1.
     */
    private final void stepWalkFrame(int i) {
        int dir = units[5][i];
        int next;
        if (dir != 0 && dir != 2) {
            next = 2;
        } else {
            next = 1;
        }
        units[5][i] = next;
    }

    /**
     * Fills the map layers block by block in row order from byte 7 of the level's table entry;
     * each non-zero id names block id - 1 of the tile resource, and each block advances the
     * loading bar. An error stops the fill, leaving later blocks empty.
     */
    private final void buildMap() {
        try
        {
            int levelIndex = GameSave.level - 1;
            int mapIdx = 7;

            for (int y = 0; y <= mapMaxY; y += cellStepY) {
                for (int x = 0; x <= mapMaxX; x += cellStepX) {
                    byte tileIdx = mapData[mapIdx][levelIndex];
                    mapIdx++;
                    if (tileIdx > 0) {
                        loadTiles(tileIdx - 1, x, y);
                    }

                    drawLoadingBar();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * On the unit's tick, looks along its facing, or all four ways when standing without a path,
     * up to attackRange cells. Obstacles and the map edge, where occupantAt returns 100, stop the
     * look, but base icons do not. The first unit met ends that direction: a live unit of the
     * other team closer than attackRange in a straight line, e.g. 2 cells away with range 3, is
     * faced and shot, while a friendly unit blocks the shot.
     */
    private final void attackNearby(int defIdx) {
        if (defIdx != aiTick & defIdx != aiTick + halfCellW) {
            return;
        }
        int range = attackRange;

        int facing = units[9][defIdx];
        boolean isMoving = false;
        if (facing > 7) {
            facing -= 8;
            isMoving = true;
        }

        // idle units look in all four directions
        boolean scanAll = !isMoving & units[12][defIdx] < 0;
        int startX = units[1][defIdx];
        int startY = units[2][defIdx];
        int defType = units[8][defIdx];
        if (defType > 2) {
            return;
        }

        int checkDirections = 1;
        if (scanAll) {
            checkDirections = 4;
        }

        for (int dir = 0; dir < checkDirections; dir++) {
            if (scanAll) {
                facing = dir;
            }

            int nx = startX;
            int ny = startY;

            for (int step = 0; step < range; step++) {
                switch (facing) {
                case 0:
                    nx--;
                    break;
                case 1:
                    nx++;
                    break;
                case 2:
                    ny--;
                    break;
                case 3:
                    ny++;
                    break;
                default:
                    break;
                }

                int occUnitId = occupantAt(nx, ny);
                // Values above unitCap other than the six base icons are solid; the 100 returned
                // off the map falls here too.
                if (occUnitId > unitCap && (occUnitId < tileBase || occUnitId >= tileBase + 6)) {
                    break;
                }

                if (occUnitId > 0 & occUnitId <= unitCap) {
                    int otherIdx = occUnitId - 1;
                    if (otherIdx != defIdx) {
                        if (units[0][otherIdx] > 0 & units[8][otherIdx] < 3 & units[8][otherIdx] != defType) {
                            int enemyX = units[1][otherIdx];
                            int enemyY = units[2][otherIdx];
                            int dx = Math.abs(startX - enemyX);
                            int dy = Math.abs(startY - enemyY);
                            if ((dx == 0 || dy == 0) & (dx < range & dy < range)) {
                                if (scanAll) {
                                    units[9][defIdx] = facing;
                                }

                                attackUnit(defIdx, otherIdx);
                                return;
                            }
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds the time the menu was open to startTime so the mission clock skips it; pauseStart 0
     * means no pause is pending.
     */
    private final void accumulatePause() {
        if (pauseStart > 0L) {
            startTime += System.currentTimeMillis() - pauseStart;
            pauseStart = 0L;
        }
    }

    /**
     * Returns a value in 0..100 that depends only on GameSave.level, index and factor, so equal
     * arguments give equal values. The mixed value is cut to a byte, folded over index + factor +
     * 1 steps and taken as 0..128; values above 100 are rescaled by 11 * (v - 100) / 3, e.g. 110
     * gives 36, and anything still above 100 becomes 100.
     */
    final byte pseudoRandom(int index, int factor) {
        int mask = 1365;
        int value = (byte) ((GameSave.level ^ mask) * GameSave.level + (index ^ mask) * factor + (factor ^ mask) * index);

        int max = Math.abs(index + factor);
        for (int j = 0; j <= max; j++) {
            value ^= j ^ mask;
        }

        int result = Math.abs((byte) value);

        if (result > 100) {
            result = 11 * (result - 100) / 3;
        }

        int r = Math.abs(result);
        if (r > 100) {
            r = 100;
        }

        return (byte) r;
    }

    /**
     * Replays every queued command in order and then empties the queue. Negative types are plain
     * Graphics calls and positive ones draw larger parts; an exception skips only that command.
     * While drawDisabled or notLoaded is set nothing is drawn and the queue is kept.
     */
    public final void paint(Graphics g) {
        if (drawDisabled) {
            return;
        }
        if (notLoaded) {
            return;
        }

        if (cmdCount > peakCmdCount) {
            peakCmdCount = cmdCount;
        }

        cmdIndex = 0;
        while (cmdCount > cmdIndex) {
            cmdType = drawCmds[0][cmdIndex];
            cmdArgA = drawCmds[1][cmdIndex];
            cmdArgB = drawCmds[2][cmdIndex];
            cmdArgC = drawCmds[3][cmdIndex];
            curX = cmdArgA;
            curY = cmdArgB;
            curW = cmdArgC;
            curH = drawCmds[4][cmdIndex];

            // type 0 sets the clip rectangle for the commands that follow
            if (cmdType == 0) {
                visRight = curX + curW - 1;
                visBottom = curY + curH - 1;
                // A clip rectangle lying completely outside the visible area turns drawing off
                // until the next type 0 command.
                onScreen = !(visRight < 0 || curX > visibleWidth || visBottom < 0 || curY > visibleHeight);
                clipX = curX;
                clipY = curY;
                clipW = curW;
                clipH = curH;
            }

            // The clip is reapplied before every command, so a routine that changes it does not
            // affect the next command.
            g.setClip(clipX, clipY, clipW, clipH);

            if (onScreen) {
                try
                {
                    switch (cmdType) {
                    case -12:
                        g.setFont(Font.getFont(curX, curY, curW));
                        break;
                    case -8:
                        g.fillRect(curX, curY, curW, curH);
                        break;
                    case -6:
                        g.drawLine(curX, curY, curW, curH);
                        break;
                    case -4:
                        g.drawRect(curX, curY, curW, curH);
                        break;
                    case -2:
                        g.setColor(curX, curY, curW);
                        break;
                    case 5:
                        drawArrow(g);
                        break;
                    case 7:
                        drawWorld(g);
                        break;
                    case 8:
                        g.drawImage(messageImage, cmdArgA, cmdArgB, cmdArgC);
                        break;
                    case 9:
                        drawPauseMenu(g, menuSel);
                        break;
                    case 35:
                        drawTrail(g, cmdArgA, cmdArgB, cmdArgC, curH);
                        break;
                    case 77:
                        MenuCanvas.drawLoading(g);
                        break;
                    default:
                        break;
                    }
                }
                catch (Exception e) {
                }
            }
            cmdIndex++;
        }

        cmdCount = 0;
    }

    /**
     * Returns {player units, player bases, enemy bases, enemy units}, the left-to-right order of
     * drawStatNumbers; one loop covers both arrays up to the larger cap.
     */
    private final int[] countUnits() {
        int[] counts = new int[4];
        int scanLimit = unitCap;
        if (baseCap > scanLimit) {
            scanLimit = baseCap;
        }

        for (int idx = 0; idx < scanLimit; idx++) {
            if (idx < unitCap && units[0][idx] > 0) {
                if (units[8][idx] == 1) {
                    counts[0]++;
                }

                if (units[8][idx] == 2) {
                    counts[3]++;
                }
            }

            if (idx < baseCap && bases[0][idx] > 0) {
                if (bases[5][idx] == 1) {
                    counts[1]++;
                }

                if (bases[5][idx] == 2) {
                    counts[2]++;
                }
            }
        }

        return counts;
    }

    /**
     * One frame of game state: AI and movement for each live unit, one cell of housekeeping, the
     * spawn timer, one base capture check, flash timing and, unless a spawn just happened, one
     * minimap step; aiTick then advances, wrapping at halfCellW.
     */
    private final void updateFrame() {
        if (!menuOpen && !shuttingDown) {
            spawnPending = false;

            for (int i = 0; i < unitCap; i++) {
                if (units[0][i] > 0) {
                    updateUnitAi(i);
                    moveUnit(i);
                }
            }

            advanceScan();
            checkSpawnTimer();
            updateBaseOwner();
            toggleFlash();

            if (minimapOn & !spawnPending) {
                updateMinimap();
            }

            aiTick++;
            if (aiTick >= halfCellW) {
                aiTick = 0;
            }
        }
    }

    /**
     * Makes unit i aim at the occupant when it is a live unit's slot plus one; any other occupant
     * leaves the target unchanged.
     */
    private final void assignTarget(int i, int occupant) {
        if (occupant > 0 & occupant <= unitCap) {
            int targetIdx = occupant - 1;
            if (units[0][targetIdx] > 0) {
                units[7][i] = targetIdx + 1;
            }
        }
    }

    /**
     * Distance estimate scaled by 5: (minor * 7 + (major - minor) * 5) / 5, e.g. gaps 3 and 4 give
     * (21 + 5) / 5 = 5.
     */
    final int approxDistance(int ax, int ay) {
        int major = ax;
        int minor = ay;
        if (ay > ax) {
            major = ay;
            minor = ax;
        }

        return (minor * 7 + (major - minor) * 5) / 5;
    }

    /**
     * Draws the footer below the map on tall screens: black fill, the footer image tiled across,
     * the base image at the centre, one unit sprite on each side and the four counts from
     * drawStatNumbers. A missing image only skips its part.
     */
    private final void drawBackdrop(Graphics g, int startY) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, startY, screenWidth, screenHeight - startY);

        try
        {
            if (footerImage == null) {
                footerImage = Image.createImage("/f.png");
            }

            int tileWidth = footerImage.getWidth();

            for (int repeatX = 0; repeatX < screenWidth; repeatX += tileWidth) {
                g.drawImage(footerImage, repeatX, startY, 20);
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            int logoX = screenWidth / 2 - halfCellW;
            int logoY = startY + (screenHeight - startY) / 2 - halfCellH;
            int logoIdx = tileBase - 64;
            g.drawImage(cellImages[logoIdx], logoX, logoY, 20);
            int margin = 7;
            int sideX = margin + (screenWidth / 6 - margin) / 2;
            int[] statusPositionX = {sideX, screenWidth - sideX};
            int centerY = startY + (screenHeight - startY) / 2;
            int[] statusSprites = {9, 23};

            for (int statusIndex = 0; statusIndex < 2; statusIndex++) {
                int sprite = statusSprites[statusIndex];
                int spriteX = statusPositionX[statusIndex] - unitSheetData[2][sprite] / 2;
                int spriteY = centerY - unitSheetData[3][sprite] / 2;
                g.drawImage(unitSprites[sprite], spriteX, spriteY, 20);
            }
        }
        catch (Exception e)
        {
        }

        drawStatNumbers(g, startY);
    }

    /**
     * Redraws the footer at most every 738 ms, so counts refresh without drawing it on every
     * frame.
     */
    private final void drawBackdropThrottled(Graphics g, int startY) {
        long nowMillis = System.currentTimeMillis();
        if (nowMillis - lastBackdropTime < 738L) {
            return;
        }
        lastBackdropTime = nowMillis;
        drawBackdrop(g, startY);
    }

    /**
     * Prints the four counts on small dark boxes: player units at a sixth of the width, the two
     * base counts either side of the central icon and enemy units mirrored on the right; unit
     * counts get two digit widths.
     */
    private final void drawStatNumbers(Graphics g, int startY) {
        int[] counts = countUnits();
        Font font = Font.getFont(0, 0, 8);
        g.setFont(font);
        int boxHeight = font.getHeight() + 1;
        int charWidth = font.charWidth('0');
        int gap = 2;
        int playerSideX = screenWidth / 6;
        int[] positionsX = {playerSideX, screenWidth / 2 - halfCellW - charWidth - gap, screenWidth / 2 + halfCellW + gap, screenWidth - playerSideX - 2 * charWidth};
        int textY = startY + (screenHeight - startY) / 2 + 2 - boxHeight / 2;

        g.setClip(0, 0, screenWidth, screenHeight);

        for (int index = 0; index < 4; index++) {
            int boxWidth = charWidth;
            if (index == 0 || index == 3) {
                boxWidth = 2 * charWidth;
            }

            g.setColor(15, 35, 7);
            g.fillRect(positionsX[index] - 1, textY - 1, boxWidth + 2, boxHeight + 1);
            g.setColor(255, 255, 255);
            g.drawString(String.valueOf(counts[index]), positionsX[index], textY, 20);
        }
    }

    /**
     * Queues a full-screen clip and the world command; redrawQueued tells renderFrame one is
     * pending until drawWorld clears it.
     */
    final void requestRedraw() {
        addClearCmd(0, 0, screenWidth, screenHeight);
        addRectCmd(7, 0, 0, 20);
        redrawQueued = true;
    }

    /**
     * Draws the minimap incrementally: each call plots one live unit, red for the player and blue
     * for the enemy, and one active base in green into image 1, stepping down the slots and
     * skipping empty ones. When both counters fall below 0 the finished image goes to image 2 for
     * display and image 1 is reset from the blank frame, so the shown map lags by up to one pass.
     * Errors skip the step.
     */
    private final void updateMinimap() {
        if (minimapImages == null) {
            createMinimap();
        }

        try {
            if (minimapUnitIndex < 0) {
                minimapUnitIndex = 0;
            }

            while (units[0][minimapUnitIndex] <= 0 & minimapUnitIndex > 0) {
                minimapUnitIndex--;
            }

            Graphics g = minimapImages[1].getGraphics();
            if (units[8][minimapUnitIndex] == 1) {
                g.setColor(255, 0, 0);
            } else {
                g.setColor(0, 0, 255);
            }

            if (units[0][minimapUnitIndex] > 0) {
                g.fillRect(minimapScale * units[1][minimapUnitIndex] + 1, minimapScale * units[2][minimapUnitIndex] + 1, minimapScale, minimapScale);
            }

            if (minimapBaseIndex < 0) {
                minimapBaseIndex = 0;
            }

            while (bases[0][minimapBaseIndex] <= 0 & minimapBaseIndex > 0) {
                minimapBaseIndex--;
            }

            g.setColor(0, 255, 0);
            if (bases[0][minimapBaseIndex] > 0) {
                g.fillRect(minimapScale * bases[1][minimapBaseIndex] + 1, minimapScale * bases[2][minimapBaseIndex] + 1, minimapScale, minimapScale);
            }

            minimapBaseIndex--;
            minimapUnitIndex--;
            // a full pass is done: show it and start a fresh one
            if (minimapUnitIndex < 0 & minimapBaseIndex < 0) {
                minimapUnitIndex = unitCap - 1;
                minimapBaseIndex = baseCap - 1;
                minimapImages[2].getGraphics().drawImage(minimapImages[1], 0, 0, 20);
                minimapImages[1].getGraphics().drawImage(minimapImages[0], 0, 0, 20);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a rectangle of view cells starting at column and row -1, so cells moved in by camOffX
     * and camOffY are covered. Each cell is painted bottom up: floor, or the terrain image for
     * values below 64, then object, effect, fallen marks, occupancy tiles and units. Base icons
     * switch to their flashing images while flashOn. Cells outside the map are filled with the
     * current colour.
     */
    private final void drawTiles(Graphics g, int startCol, int startRow, int colCount, int rowCount) {
        if (shuttingDown) {
            return;
        }

        for (int row = startRow; row < startRow + rowCount; row++) {
            int worldY = viewY + row;
            int nextWorldY = worldY + 1;
            if (nextWorldY > mapMaxY) {
                nextWorldY = 0;
            }

            for (int col = startCol; col < startCol + colCount; col++) {
                int worldX = viewX + col;
                if (worldX >= 0 & worldX <= mapMaxX & worldY >= 0 & worldY <= mapMaxY) {
                    int occ = occupancy[worldX][worldY];
                    byte effect = effectLayer[worldX][worldY];
                    byte floor = floorLayer[worldX][worldY];
                    byte obj = objectLayer[worldX][worldY];
                    if (flashOn && (occ >= tileBase & occ <= tileBase + 2)) {
                        occ += 3;
                    }

                    if (floor < 64) {
                        drawSprite(g, 0, col, row);
                    }

                    if (floor >= 64 & floor < 127) {
                        drawSprite(g, floor, col, row);
                    }

                    if (obj >= 64 & obj < 127) {
                        drawSprite(g, obj, col, row);
                    }

                    if (effect >= 64 & effect < 127) {
                        drawSprite(g, effect, col, row);
                    }

                    if (effect > 0 & effect <= unitCap) {
                        drawUnitIndex(g, effect - 1);
                    }

                    if (effect >= 32 & effect < 64) {
                        drawFallenUnit(g, effect, col, row);
                    }

                    if (occ >= 64 & occ < 127) {
                        drawSprite(g, occ, col, row);
                    }

                    // a unit spanning two rows is drawn from the lower one
                    if ((occ > 0 & occ <= unitCap) && occ != occupancy[worldX][nextWorldY]) {
                        // nextWorldY wraps to 0 on the bottom map row, so there the comparison is
                        // made with the top row.
                        drawUnitIndex(g, occ - 1);
                    }

                    if (occ >= 32 & occ < 64) {
                        drawFallenUnit(g, occ, col, row);
                    }
                } else {
                    g.fillRect(col * cellW + camOffX, row * cellH + camOffY, cellW, cellH);
                }
            }
        }
    }

    /**
     * Draws the map view for a type 7 command. Screens taller than 100 pixels keep the bottom rows
     * for the footer: at 208 pixels and 24-pixel cells viewRows is 9 and the map ends at 7 * 24 -
     * 2 = 166. Tiles, selection and minimap go straight to the screen or, when doubleBuffered, to
     * an offscreen image copied over at the end. The minimap sits bottom left with the view
     * outlined in cyan and hides while the cursor cell reaches into it.
     */
    private final void drawWorld(Graphics g) {
        redrawQueued = false;
        if (shuttingDown) {
            return;
        }

        Graphics drawGraphics = g;
        int startCol = -1;
        int startRow = -1;
        int worldRows = viewRows + 2;
        int extraHeight = 0;

        if (screenHeight > 100) {
            extraHeight = 2;
            wideScreen = true;
        }

        int worldCols = viewCols + 2;
        int bufferedHeight = worldRows - extraHeight;
        if (bufferedHeight < worldRows) {
            int tailHeight = (viewRows - extraHeight) * cellH - 2;
            clipBottom = tailHeight;

            if (redrawAll) {
                drawBackdrop(drawGraphics, tailHeight);
                // The view height loses the footer rows on the full redraw, so scrolling keeps the
                // cursor above the footer.
                viewHeightCells = viewHeightCopy - extraHeight;
            }

            drawBackdropThrottled(drawGraphics, tailHeight);
        }

        if (doubleBuffered) {
            if (bufferNeedsInit) {
                offscreenImage = Image.createImage(screenWidth, clipBottom);
                bufferGraphics = offscreenImage.getGraphics();
                bufferNeedsInit = false;
            }

            drawGraphics = bufferGraphics;
        }

        drawGraphics.setClip(0, 0, screenWidth, clipBottom);

        if (terrainVariant >= 3) {
            drawGraphics.setColor(0, 0, 0);
        }

        drawTiles(drawGraphics, startCol, startRow, worldCols, bufferedHeight);
        drawSelection(drawGraphics);

        if (minimapOn) {
            try
            {
                int minimapX = 0;
                int selectedX = (cursorX - viewX) * cellW + camOffX + cursorShiftX;
                int selectedYBelow = (cursorY - viewY + 1) * cellH + camOffY + cursorShiftY;
                int minimapY = clipBottom - minimapH;
                boolean minimapVisible = true;
                // hide the minimap while the cursor is under it
                if (selectedX < minimapW & selectedYBelow > minimapY) {
                    minimapVisible = false;
                }

                if (minimapVisible) {
                    drawGraphics.setClip(0, 0, screenWidth, clipBottom);
                    drawGraphics.drawImage(minimapImages[2], minimapX, minimapY, 20);
                    int savedColor = drawGraphics.getColor();
                    drawGraphics.setColor(0, 255, 255);
                    drawGraphics.drawRect(minimapX + minimapScale * viewX + 1, minimapScale * viewY + minimapY + 1, minimapScale * viewWidthCells - 1, minimapScale * viewHeightCells - 1);
                    drawGraphics.setColor(savedColor);
                }
            }
            catch (Exception e)
            {
            }
        }

        bobPhase--;
        if (bobPhase < 0) {
            bobPhase = 3;
        }

        if (doubleBuffered) {
            g.setClip(0, 0, screenWidth, clipBottom);
            g.drawImage(offscreenImage, 0, 0, 20);
        }

        if (redrawAll && wideScreen) {
            redrawAll = false;
        }
    }

    /**
     * Compares the elapsed level time with the best stored for this level, whose fourth byte is 0
     * or less when there is none, and on a better time stores hours, minutes, seconds and the save
     * slot plus one. Returns whether a record was set.
     */
    private final boolean checkBestTime() {
        byte[] bestData = GameSave.readBestTime(GameSave.level);
        boolean isBest = bestData[3] <= 0;

        long solveTime = System.currentTimeMillis() - startTime;
        if (!isBest) {
            isBest = solveTime < timeToMillis(bestData);
        }

        if (isBest) {
            byte[] timeToSave = millisToBytes(solveTime);

            for (int i = 0; i < 3; i++) {
                bestData[i] = timeToSave[i];
            }

            bestData[3] = (byte) (GameSave.saveSlot + 1);

            GameSave.writeBestTime(GameSave.level, bestData);
            GameSave.saveTable();
            return isBest;
        }

        return isBest;
    }

    /**
     * Checks for the end of the level at most every 1777 ms by counting live units and owned
     * bases. A player with neither loses, unless lossCountsAsWin turns that into a win. An enemy
     * with neither means a win: the level and highest level advance, and passing levelCount ends
     * the campaign with a full win, clamps the level and clears the saved game. The records flag
     * tells MenuCanvas whether to show records.
     */
    private final void checkWinLose() {
        if (shuttingDown) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastStatusTime < 1777L) {
            return;
        }
        lastStatusTime = now;

        boolean showRecords = false;
        byte playerUnits = 0;
        byte enemyUnits = 0;
        byte playerBases = 0;
        byte enemyBases = 0;

        for (int i = 0; i < unitCap; i++) {
            if (units[0][i] > 0) {
                if (units[8][i] == 1) {
                    playerUnits++;
                }

                if (units[8][i] == 2) {
                    enemyUnits++;
                }
            }
        }

        for (int i = 0; i < baseCap; i++) {
            if (bases[0][i] > 0) {
                if (bases[5][i] == 1) {
                    playerBases++;
                }

                if (bases[5][i] == 2) {
                    enemyBases++;
                }
            }
        }

        if (playerUnits == 0 & playerBases == 0) {
            MenuCanvas.offerNextLevel = false;

            if (lossCountsAsWin) {
                enemyUnits = 0;
                enemyBases = 0;
            } else {
                showRecords = true;
                gameOver = true;
                playSound(2);
                showMessage("YOU LOST");
            }
        }

        if (enemyUnits == 0 & enemyBases == 0) {
            if (mapMaxX == 0 & mapMaxY == 0) {
                levelCount = GameSave.level;
            }

            gameOver = true;
            MenuCanvas.offerNextLevel = true;
            playSound(5);
            showRecords = checkBestTime();
            GameSave.level++;
            if (GameSave.level > GameSave.highestLevel) {
                GameSave.highestLevel = GameSave.level;
            }

            if (GameSave.highestLevel > levelCount) {
                MenuCanvas.offerNextLevel = false;
                GameSave.highestLevel = levelCount;
                GameSave.level = GameSave.highestLevel;
                GameSave.savedGame = 0;
                showMessage("FULL WIN!");
            } else {
                showMessage("YOU WIN");
            }
        }

        MenuCanvas.recordsRequested = showRecords;
    }

    /**
     * Draws into the message image, for each of the three unit types that lost units, its kill
     * count and icon a third of the width apart near the bottom, and the mission number and
     * elapsed time centred near the top.
     */
    private final void drawHud(Graphics g, Font font, int width, int height) {
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);

        byte[] killCounts = new byte[3];
        int killX = width / 3 - halfCellW - 5;
        int killY = height - cellH - 3;
        int fontHeight = font.getHeight() + 1;
        int textStatY = killY + (cellH - fontHeight) / 2;
        int killGap = width / 3 + 14;

        for (int i = 0; i < 3; i++) {
            killCounts[i] = (byte) missionStats[1][i];
        }

        for (int i = 1; i <= 3; i++) {
            byte kills = killCounts[i - 1];
            String killText = String.valueOf(kills);
            int killTextWidth = MenuCanvas.measureTextWidth(killText) + 3;
            if (kills > 0) {
                drawKillIcon(g, i, killX, killY);
                g.setClip(0, 0, width, height);
                g.drawString(killText, killX - killTextWidth, textStatY, 20);
            }

            killX += killGap;
        }

        fontHeight++;
        int lineY = 3 + fontHeight;
        lineY++;

        MenuCanvas.drawCentered(g, new StringBuffer().append("MISSION: ").append(missionNumber).toString(), lineY);
        MenuCanvas.drawCentered(g, new StringBuffer().append("TIME ").append(GameSave.formatTime(millisToBytes(System.currentTimeMillis() - startTime))).toString(), lineY + fontHeight);
    }

    /**
     * Queues a tracer, type 35 replayed by drawTrail, from (x1, y1) to (x2, y2) in view pixels.
     */
    private final void addLineCmd(int x1, int y1, int x2, int y2) {
        argX = (short) x1;
        argY = (short) y1;
        argW = (short) x2;
        argH = (short) y2;
        drawCmds[0][cmdCount] = 35;
        drawCmds[1][cmdCount] = argX;
        drawCmds[2][cmdCount] = argY;
        drawCmds[3][cmdCount] = argW;
        drawCmds[4][cmdCount] = argH;
        cmdCount++;
        if (cmdCount >= cmdCapacity) {
            growCmdBuffer();
        }
    }

    /**
     * Draws a tracer within the map area, yellow for an odd end row and cyan for an even one as
     * set by attackUnit, shifted like the map during a half-cell scroll frame.
     */
    private final void drawTrail(Graphics g, int startX, int startY, int endX, int endY) {
        g.setClip(0, 0, screenWidth, clipBottom);
        g.setColor(255, 255, 0);
        if (endY / 2 * 2 == endY) {
            g.setColor(0, 250, 255);
        }

        g.drawLine(startX + camOffX, startY + camOffY, endX + camOffX, endY + camOffY);
    }

    /**
     * Queues a progress bar at the bottom of the screen, paints it at once and advances
     * loadProgress. The fill is loadProgress * (screenWidth - 23) / (loadTotal - 1) pixels, e.g.
     * 68 * 153 / 136 = 76 on a 176-pixel screen with 137 steps; screens under 81 pixels get a
     * thinner bar.
     */
    private final void drawLoadingBar() {
        int barHeight = 17;
        int squash = 0;

        if (screenHeight < 81) {
            barHeight = 8;
            squash = 6;
        }

        addClearCmd(0, 0, screenWidth, screenHeight);
        addColorCmd(255, 255, 0);
        addRectOutlineCmd(10, screenHeight - barHeight - 2, screenWidth - 20, 10 - squash);
        addFillRectCmd(12, screenHeight - barHeight, loadProgress * (screenWidth - 23) / (loadTotal - 1), 7 - squash);
        repaint();
        serviceRepaints();

        try
        {
            Thread.sleep(3L);
        }
        catch (Exception e)
        {
        }

        loadProgress++;
    }

    /**
     * Draws the pause menu centred: nine black passes at offsets 12..14 on each axis form an
     * outline, then the blue text with the white highlight is drawn at (13, 13), the middle of
     * that outline.
     */
    public final void drawPauseMenu(Graphics g, int selected) {
        g.setClip(0, 0, screenWidth, screenHeight);
        Font font = Font.getFont(0, 0, 8);
        g.setFont(font);
        int boardHeight = (font.getHeight() + 2) * 5;
        int textWidth = MenuCanvas.measureWidth(font, "Sound on");
        int red = 0;
        int green = 0;
        int blue = 0;
        int xStart = (screenWidth - textWidth) / 2 - 12;
        int yStart = (screenHeight - boardHeight) / 2 - 12;
        int row = 12;
        int yPos = row;
        int col = 12;
        int xPos = col;
        boolean shadow = true;

        // dark outline drawn at small offsets, then the text on top
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                drawMenu(g, font, xPos, yPos, GameSave.soundOn, selected, (short) red, (short) green, (short) blue, xStart, yStart, shadow);
                xPos++;
                yPos = row;
            }

            xPos = col;
            row++;
            yPos = row;
        }

        drawMenu(g, font, xPos + 1, yPos - 2, GameSave.soundOn, selected, (short) 20, (short) 30, (short) 255, xStart, yStart, false);
    }

    /**
     * Draws a cell image at view cell (x, y): type 0 means the current terrain, types from 64 lose
     * 64, and the stored offsets, scroll shift and clipBottom apply. Images are loaded on first
     * use and bad indices are skipped.
     */
    private final void drawSprite(Graphics g, int type, int x, int y) {
        if (cellImages == null) {
            loadUiImages();
        }

        if (type == 0) {
            type = terrainVariant - 3;
        }

        int idx = type;
        if (type >= 64) {
            idx = type - 64;
        }

        try
        {
            int px = x * cellW + uiSprites[4][idx];
            int py = y * cellH + uiSprites[5][idx];
            px += camOffX;
            py += camOffY;
            if (py < clipBottom) {
                g.drawImage(cellImages[idx], px, py, 20);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Like drawSprite but at pixel coordinates; drawSelection uses it for the cursor.
     */
    private final void drawSpriteAt(Graphics g, int type, int x, int y) {
        if (cellImages == null) {
            loadUiImages();
        }

        if (type == 0) {
            type = terrainVariant - 3;
        }

        int idx = type;
        if (type >= 64) {
            idx = type - 64;
        }

        try
        {
            int px = x + uiSprites[4][idx];
            int py = y + uiSprites[5][idx];
            px += camOffX;
            py += camOffY;
            if (py < clipBottom) {
                g.drawImage(cellImages[idx], px, py, 20);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Turns a unit's cell and pixel offset into screen pixels relative to the view, including the
     * scroll shift, and draws it.
     */
    private final void drawUnitAt(Graphics g, int unitIdx, int wx, int wy, int px, int py) {
        int worldX = (wx - viewX) * cellW;
        int worldY = (wy - viewY) * cellH;
        drawUnit(g, unitIdx, worldX + (px + camOffX), worldY + (py + camOffY));
    }

    /**
     * Draws a live unit centred in its cell with sprite (type - 1) * spritesPerSheet + facing * 3
     * + walk frame, e.g. type 2 facing 3 frame 1 is 14 + 9 + 1 = 24, and a health bar above it
     * while selected or while showHealth is on. The bar is cellW - 2 pixels wide with a fill of
     * (cellW - 4) * hp / 100, e.g. 10 pixels at 50 hp, red for the player and blue for the enemy.
     */
    private final void drawUnit(Graphics g, int i, int px, int py) {
        if (unitSprites == null) {
            loadUnitSprites();
        }

        try
        {
            int unitType = units[0][i];
            int team = units[8][i];
            if (unitType <= 0) {
                return;
            }

            int direction = units[9][i];
            if (direction > 7) {
                direction -= 8;
            }

            int frame = units[5][i];
            int spriteIdx = (unitType - 1) * spritesPerSheet + direction * 3 + frame;
            int bob = 0;
            // selected idle player units bob up and down
            if (team == 1 && (bobPhase == 0 & frame == 0 & units[15][i] > 0)) {
                bob = -2;
            }

            int drawX = px + (cellW - unitSheetData[2][spriteIdx]) / 2;
            int drawY = py + (cellH - unitSheetData[3][spriteIdx]) / 2 + bob;
            if (drawY < clipBottom) {
                g.drawImage(unitSprites[spriteIdx], drawX, drawY, 20);
            }

            if (units[15][i] > 0 || showHealth) {
                int unitHealth = units[10][i];
                int healthBarHeight = 4;
                int healthBarWidth = cellW - 2;
                int healthBarX = drawX - (cellW - unitSheetData[2][spriteIdx]) / 2 + 1;
                int healthBarY = drawY - healthBarHeight - 1;
                int savedColor = g.getColor();
                g.setColor(0);
                g.fillRect(healthBarX, healthBarY, healthBarWidth, healthBarHeight);
                if (team == 1) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(0, 0, 255);
                }

                g.fillRect(healthBarX + 1, healthBarY + 1, (healthBarWidth - 2) * unitHealth / 100, healthBarHeight - 2);
                g.setColor(savedColor);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws a fallen-unit mark: offsets 0..3 above 32 use sprite 12 of the matching type's sheet
     * and offsets 4 and up sprite 13, e.g. 36 is type 1's sprite 13.
     */
    private final void drawFallenUnit(Graphics g, int i, int x, int y) {
        if (unitSprites == null) {
            loadUnitSprites();
        }

        int digit = i - 1;
        if (i >= 32) {
            digit = i - 32;
        }

        int spriteIdx = 12 + digit * spritesPerSheet;
        if (digit >= 4) {
            spriteIdx = 13 + (digit - 4) * spritesPerSheet;
        }

        try
        {
            int px = x * cellW;
            int py = y * cellH;
            px += (cellW - unitSheetData[2][spriteIdx]) / 2;
            py += (cellH - unitSheetData[3][spriteIdx]) / 2;
            px += camOffX;
            py += camOffY;
            if (py < clipBottom) {
                g.drawImage(unitSprites[spriteIdx], px, py, 20);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draws sprite 12 of the given unit type's sheet, with its stored offsets, as the kill icon.
     */
    private final void drawKillIcon(Graphics g, int type, int px, int py) {
        if (unitSprites == null) {
            loadUnitSprites();
        }

        try
        {
            int spriteIdx = (type - 1) * spritesPerSheet + 12;
            px += unitSheetData[4][spriteIdx];
            py += unitSheetData[5][spriteIdx];
            g.drawImage(unitSprites[spriteIdx], px, py, 20);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns 0..99 from rng: the remainder lies in -99..99 and its absolute value is taken.
     */
    final int randomPercent() {
        return Math.abs(rng.nextInt() % 100);
    }

    private final void drawUnitIndex(Graphics g, int unitIndex) {
        drawUnitAt(g, unitIndex, units[1][unitIndex], units[2][unitIndex], units[3][unitIndex], units[4][unitIndex]);
    }

    /**
     * Reads two bytes as a big-endian unsigned 16-bit value, e.g. 1 and -1 give 256 + 255 = 511.
     */
    final int combineBytes(byte b1, byte b2) {
        return 256 * toUnsigned(b1) + toUnsigned(b2);
    }

    /**
     * Game thread: waits for the level grid, shows the loading screen and fills the map, loads the
     * needed images and sprites, then unlocks input and runs the first turn, which sets up or
     * restores the level. It then starts PlannerThread and loops: held movement keys are processed
     * every pass, flagged action keys once, otherwise a plain frame is rendered, and the win check
     * runs each pass. Once shuttingDown is set it waits a second, clears gameOver so a key can
     * leave the message, queues the arrow and ends.
     */
    public final void run() {
        // wait until the level grid is set up
        while (gridPending) {
        }

        addRectCmd(77, 0, 0, 20);
        computeLoadTotal();
        buildMap();
        // The level table and tile data are no longer needed once the layers are filled.
        mapData = null;
        tileData = null;
        markUsedImages();
        loadUiImages();
        // usedImages is only needed while images are cut, so it is dropped after loadUiImages.
        usedImages = null;
        loadUnitSprites();
        inputLocked = false;
        suspended = false;
        if (startPhase == 0) {
            startPhase = 1;
            // 127 matches no key action, so this turn only performs the level setup.
            keyCode = 127;
            processInput();
        }

        PlannerThread.level = GameSave.level;
        planner = new PlannerThread(this);
        long loopStart = System.currentTimeMillis();

        while (running) {
            boolean handled = false;
            blinkToggle = !blinkToggle;
            if (!shuttingDown) {
                if (keyCode < 126 & frameIdle & !menuOpen) {
                    // Action keys are left to keyPending so they act once instead of repeating.
                    if (keyCode != KEY_NUM5 & keyCode != KEY_POUND & keyCode != GameSave.keyExit & keyCode != KEY_NUM0 & keyCode != KEY_STAR) {
                        handled = true;
                        processInputNow();
                    }

                    try
                    {
                        Thread.sleep(3L);
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (keyPending) {
                    if (menuOpen) {
                        redrawAll = true;
                    }

                    processInput();
                    keyPending = false;
                    blinkToggle = true;
                }

                if (!menuOpen && !handled) {
                    keepLightOn();
                    renderFrame();
                }

                // The minimap switches itself on 1777 ms after the loop starts.
                if (firstRun && System.currentTimeMillis() - loopStart > 1777L) {
                    minimapOn = true;
                    firstRun = false;
                }

                try
                {
                    Thread.sleep(3L);
                }
                catch (Exception e)
                {
                }

                checkWinLose();
                continue;
            }

            try
            {
                Thread.sleep(1000L);
            }
            catch (Exception e)
            {
            }

            gameOver = false;
            addClearCmd(0, 0, screenWidth, screenHeight);
            addRectCmd(5, 0, 0, 20);
            repaint();
            serviceRepaints();
            break;
        }
    }

    /**
     * Packs the game into saveBytes in the layout loadSave reads and passes it to
     * GameSave.importSave, marking this level as saved. Every value is cast to a byte, so fields
     * outside -128..127 wrap. Settings are not stored again on exit once this has run.
     */
    final void saveState() {
        saveOnExit = false;
        minimapImages = null;

        for (int i = 0; i < saveBytes.length; i++) {
            saveBytes[i] = 0;
        }

        saveBytes[8] = 1;
        saveBytes[9] = (byte) GameSave.level;
        int pos = 10;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                saveBytes[pos] = (byte) missionStats[j][i];
                pos++;
            }
        }

        for (int row = 0; row < baseCap; row++) {
            for (int field = 0; field < 8; field++) {
                saveBytes[pos] = (byte) bases[field][row];
                pos++;
            }
        }

        for (int row = 0; row < unitCap; row++) {
            // paths are not saved, so units replan after loading
            if (units[0][row] > 0 & units[12][row] >= 0) {
                units[12][row] = -10;
            }

            for (int field = 0; field < 15; field++) {
                saveBytes[pos] = (byte) units[field][row];
                pos++;
            }
        }

        byte[] timerBytes = millisToBytes(System.currentTimeMillis() - startTime);
        for (int i = 0; i < 3; i++) {
            saveBytes[pos] = timerBytes[i];
            pos++;
        }

        saveBytes[pos] = (byte) cursorX;
        pos++;
        saveBytes[pos] = (byte) cursorY;
        pos++;
        saveBytes[pos] = (byte) viewX;
        pos++;
        saveBytes[pos] = (byte) viewY;
        pos++;
        saveBytes[pos] = (byte) spawnerIndex;
        pos++;
        GameSave.savedLevel = GameSave.level;
        GameSave.savedGame = 1;
        save = new GameSave(this);
        save.importSave();
    }

    private final void storeSettings() {
        minimapImages = null;
        GameSave.storeSaveData();
        System.gc();
    }

    /**
     * Queues a type 0 command: the clip for the commands after it and the screen test that decides
     * whether they are drawn.
     */
    private final void addClearCmd(int x, int y, int w, int h) {
        argX = (short) x;
        argY = (short) y;
        argW = (short) w;
        argH = (short) h;
        drawCmds[0][cmdCount] = 0;
        drawCmds[1][cmdCount] = argX;
        drawCmds[2][cmdCount] = argY;
        drawCmds[3][cmdCount] = argW;
        drawCmds[4][cmdCount] = argH;
        cmdCount++;
        if (cmdCount >= cmdCapacity) {
            growCmdBuffer();
        }
    }

    /**
     * Queues a colour change, type -2; row 4 is left as it was.
     */
    private final void addColorCmd(int r, int g, int bl) {
        argX = (short) r;
        argY = (short) g;
        argW = (short) bl;
        drawCmds[0][cmdCount] = -2;
        drawCmds[1][cmdCount] = argX;
        drawCmds[2][cmdCount] = argY;
        drawCmds[3][cmdCount] = argW;
        cmdCount++;
        if (cmdCount >= cmdCapacity) {
            growCmdBuffer();
        }
    }

    /**
     * Copies one 6 by 6 block from the tile resource to the map at (baseX, baseY). Each block is
     * 72 bytes, e.g. block 2 starts at byte 144: 36 floor values, then 36 object values, row by
     * row, and values of 93 and above go to occupancy instead, where they block movement. The
     * resource is read once and kept in tileData for all blocks.
     */
    private final void loadTiles(int idx, int baseX, int baseY) {
        int blockSize = cellStepX * cellStepY * 2;

        try
        {
            if (tileData == null) {
                save = new GameSave();
                tileData = save.readPng("obg", tileBlockCount * blockSize);
                save = null;
            }

            int pos = idx * blockSize;

            // two layers per block: floor first, then objects
            for (int layer = 0; layer < 2; layer++) {
                for (int ty = baseY; ty < baseY + cellStepY; ty++) {
                    for (int tx = baseX; tx < baseX + cellStepX; tx++) {
                        byte value = tileData[pos];
                        if (layer == 0)
                        {
                            if (value < 93)
                            {
                                floorLayer[tx][ty] = value;
                            }
                            else
                            {
                                occupancy[tx][ty] = value;
                            }
                        }
                        else if (value < 93)
                        {
                            objectLayer[tx][ty] = value;
                        }
                        else
                        {
                            occupancy[tx][ty] = value;
                        }
                        pos++;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Scrolls the view by the least amount that keeps the cursor inside viewWidthCells by
     * viewHeightCells cells, e.g. width 7, viewX 0 and cursorX 7 give viewX 1.
     */
    private final void followViewport() {
        if (cursorX < viewX) {
            viewX = cursorX;
        }

        if (cursorY < viewY) {
            viewY = cursorY;
        }

        if (cursorX > viewX + viewWidthCells - 1) {
            viewX = cursorX - viewWidthCells + 1;
        }

        if (cursorY > viewY + viewHeightCells - 1) {
            viewY = cursorY - viewHeightCells + 1;
        }
    }

    /**
     * Replaces any playing tune with a MIDI player built from the bytes; a failure leaves no
     * sound.
     */
    public static final void playMidi(byte[] data) {
        try
        {
            stopMusic();
            musicPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            musicPlayer.realize();
            musicPlayer.prefetch();
            musicPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Plays sound i if sound is on: four bytes at i * 4 in hudData give its start and length in
     * the 3523-byte sound resource, e.g. sound 2 reads bytes 8..11.
     */
    final void playSound(int i) {
        if (!GameSave.soundOn) {
            return;
        }
        if (soundData == null) {
            save = new GameSave();
            soundData = save.readPng("snd", 3523);
            save = null;
        }

        loadHudData();

        try
        {
            // each sound has a 2-byte offset and a 2-byte length
            int idx = i * 4;
            byte b1 = hudData[idx];
            idx++;
            byte b2 = hudData[idx];
            idx++;
            int start = combineBytes(b1, b2);
            byte b3 = hudData[idx];
            idx++;
            int length = combineBytes(b3, hudData[idx]);
            playMidi(copyBytes(soundData, start, length));
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stops and closes the current player and forgets it, ignoring errors.
     */
    public static final void stopMusic() {
        try
        {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Places bases in pairs mirrored through the map centre, 4 plus one per 64 cells capped at
     * baseCap, e.g. 4 + 1296 / 64 = 24 capped to 8 on a 36-cell map. The first pair puts the
     * player base near an edge, re-randomises one of its coordinates freely and gives the mirror
     * to the enemy; later pairs are neutral and spread freely. An error stops placement with the
     * bases made so far.
     */
    private final void placeBases() {
        try
        {
            int baseCount = 4 + (mapMaxX + 1) * (mapMaxY + 1) / 64;
            if (baseCount > baseCap) {
                baseCount = baseCap;
            }

            int slot = 0;
            int pairCount = baseCount / 2;
            int owner = 1;
            // Level 1 gives 5, keeping the player's base close to an edge; the cap of 70 is
            // reached at level 14.
            int spread = 5 * GameSave.level;
            if (spread > 70) {
                spread = 70;
            }

            // bases are placed in mirrored pairs
            for (int pair = 0; pair < pairCount; pair++) {
                if (pair > 0) {
                    spread = 100;
                    owner = 0;
                }

                int x = randomCoord(spread, mapMaxX);
                int y = randomCoord(spread, mapMaxY);
                if (pair == 0) {
                    spread = 100;
                    if (nextRandom() < 50) {
                        x = randomCoord(spread, mapMaxX);
                    } else {
                        y = randomCoord(spread, mapMaxY);
                    }
                }

                placeBase(slot, owner, x, y);
                slot++;
                int mirroredX = mapMaxX - x;
                int mirroredY = mapMaxY - y;

                if (pair <= 0) {
                    owner = 2;
                }

                placeBase(slot, owner, mirroredX, mirroredY);
                slot++;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Gives each spawning base units for its owner, 3 per player base and the level number per
     * enemy base. If either side got none, spawnWave scatters units at random instead.
     */
    private final void spawnStartingUnits() {
        int[] unitCounts = {3, 1};
        unitCounts[1] = GameSave.level;
        int[] spawned = new int[2];

        for (int team = 1; team <= 2; team++) {
            for (int i = 0; i < baseCap; i++) {
                if (bases[0][i] > 0 & bases[5][i] == team & bases[6][i] > 0) {
                    for (int j = 0; j < unitCounts[team - 1]; j++) {
                        spawnUnit(team - 1, true, bases[1][i], bases[2][i]);
                        spawned[team - 1]++;
                    }
                }
            }
        }

        if (spawned[0] <= 0 || spawned[1] <= 0) {
            spawnWave();
        }
    }

    /**
     * Runs initLevel once; startGame sets needsInit just before, so each new campaign rebuilds the
     * grid.
     */
    private final void initIfNeeded() {
        if (needsInit) {
            needsInit = false;
            initLevel();
        }
    }

    /**
     * Draws a small red triangle with a black outline in the bottom-left corner, queued as type 5
     * when the game thread ends.
     */
    private final void drawArrow(Graphics g) {
        g.setColor(255, 20, 20);
        int size = 7;
        int bottom = screenHeight - 1;
        int top = bottom - size;

        int x;
        for (x = 0; x < size * 2; x++) {
            g.drawLine(x, top, size, bottom);
        }

        g.setColor(0, 0, 0);
        g.drawLine(x, top, size, bottom);
        g.drawLine(0, top, size, bottom);
        g.drawLine(0, top, x, top);
    }

    /**
     * Puts a unit for player 0 (team 1) or 1 (team 2) into the first free slot, if that team has
     * fewer than unitCap - 2 live units. With nearby set it takes the first free cell in squares
     * of radius 0..6 around (sx, sy); otherwise it tries random cells, up to 100. Without a cell
     * it gives up. The unit starts with 100 hp, 1 pixel per frame, no target and path step -1.
     */
    private final void spawnUnit(int player, boolean nearby, int sx, int sy) {
        int playerUnits = 0;

        for (int i = 0; i < unitCap; i++) {
            if (units[0][i] > 0 & units[8][i] == player + 1) {
                playerUnits++;
            }
        }

        if (playerUnits >= unitCap - 2) {
            return;
        }

        int px = 0;
        int py = 0;

        int slot;
        for (slot = 0; slot < unitCap && units[0][slot] > 0; slot++) {
        }

        if (slot >= unitCap) {
            return;
        }

        int unitType = 1 + player;
        int stepSize = 1;
        int health = 100;
        int owner = 1;
        int frame = 0;
        if (player > 0) {
            owner = 2;
            frame = 1;
        }

        boolean blocked = true;
        int maxTries = 100;

        if (nearby) {
            maxTries = 7;
            int radius = 0;

            search:
            for (; maxTries > 0; maxTries--) {
                for (int searchY = sy - radius; searchY <= sy + radius; searchY++) {
                    for (int searchX = sx - radius; searchX <= sx + radius; searchX++) {
                        try {
                            if (occupancy[searchX][searchY] <= 0) {
                                px = searchX;
                                py = searchY;
                                break search;
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                radius++;
            }
        } else {
            // Random cells fall in 0..mapMaxX-1 and 0..mapMaxY-1, since randomPercent stays below
            // 100, e.g. 35 * 99 / 100 = 34.
            for (; blocked & maxTries > 0; blocked = occupancy[px][py] > 0, maxTries--) {
                px = mapMaxX * randomPercent() / 100;
                py = mapMaxY * randomPercent() / 100;
            }
        }

        if (maxTries <= 0) {
            return;
        }

        units[0][slot] = unitType;
        units[1][slot] = px;
        units[2][slot] = py;
        units[3][slot] = 0;
        units[4][slot] = 0;
        units[5][slot] = frame;
        units[7][slot] = 0;
        units[8][slot] = owner;
        units[10][slot] = health;
        units[11][slot] = stepSize;
        units[12][slot] = -1;
        occupancy[px][py] = (byte) (slot + 1);
    }

    /**
     * Scatters 5 player units and 5 plus the level number enemy units on random cells.
     */
    private final void spawnWave() {
        for (int team = 0; team < 2; team++) {
            int count = 5;
            if (team > 0) {
                count += GameSave.level;
            }

            for (int j = 0; j < count; j++) {
                spawnUnit(team, false, 0, 0);
            }
        }
    }

    /**
     * Writes each live unit's mark into occupancy from the unit array, as after loading; a walking
     * unit also marks the neighbouring cell in its walking direction, the cell it is moving into.
     * Off-map cells throw and are skipped.
     */
    private final void rebuildOccupancy() {
        for (int i = 0; i < unitCap; i++) {
            try {
                if (units[0][i] > 0) {
                    byte mark = (byte) (i + 1);
                    int savedCol = units[1][i];
                    int savedRow = units[2][i];
                    occupancy[savedCol][savedRow] = mark;

                    // a moving unit also holds the cell it came from
                    int facing = units[9][i];
                    if (facing > 7) {
                        switch (facing - 8) {
                            case 0:
                                savedCol--;
                                break;
                            case 1:
                                savedCol++;
                                break;
                            case 2:
                                savedRow--;
                                break;
                            case 3:
                                savedRow++;
                                break;
                            default:
                                break;
                        }

                        occupancy[savedCol][savedRow] = mark;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the occupancy at (x, y), or 100 off the map, so callers treat the edge as blocked.
     */
    final int occupantAt(int x, int y) {
        byte occupant = 100;

        try {
            occupant = occupancy[x][y];
        } catch (Exception e) {
        }

        return occupant;
    }

    /**
     * Vibrates for 200 ms if the vibration option is on.
     */
    final void vibrate() {
        if (GameSave.vibrateOn) {
            Display.getDisplay(AppMidlet.instance).vibrate(200);
        }
    }

    /**
     * Returns len bytes of src from offset on; if src ends early the remaining bytes stay 0.
     */
    private final byte[] copyBytes(byte[] src, int offset, int len) {
        byte[] out = new byte[len];

        try {
            for (int i = 0; i < len; i++) {
                out[i] = src[i + offset];
            }
            return out;
        } catch (Exception e) {
        }
        return out;
    }
}
