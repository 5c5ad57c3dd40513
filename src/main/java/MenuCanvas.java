/*
 * Runs the game's front-end menu on a full-screen MIDP canvas: splash images, a bottom-bar menu
 * showing one label at a time, option toggles, level choice, player slot choice with
 * letter-by-letter name entry, and word-wrapped text pages. All drawing goes into backBuffer, and
 * paint only copies it out. keyPressed records the key; the thread launched by start() shows the
 * splash, then polls that key to emulate auto-repeat and calls handleKey. handleKey's dispatchKey
 * routes the key to handleInput for an open page or to the screen/menuIndex state. Leaving the
 * menu goes through freeResources, which saves and sets finished, after which handleKey starts a
 * SplashCanvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so its own thread can run the splash and poll held keys; the constructor
 * creates that thread but only start() launches it.
 */
public class MenuCanvas extends Canvas implements Runnable
{

    /**
     * Sets defaults for menu and page state, then reads the real canvas size and allocates the
     * off-screen buffer every frame is drawn into. measureColumns runs here only while the static
     * splashPhase is still set, that is, before any run() has cleared it.
     */
    public MenuCanvas()
    {
        finished = false;
        headerMode = 1;
        needsRepaint = true;
        savedIndex = -1;
        fireKey = 512;
        slots = new byte[4][16];
        needsClear = true;
        maxLines = 100;
        // Two spare slots beyond maxLines; the same array holds wrapped page rows and the labels
        // buildMenu copies in.
        lines = new String[maxLines + 2];
        // Starts on CONTINUE (index 1); updateState may move this to NEW GAME or SELECT PLAYER.
        menuIndex = 1;
        screen = 0;
        pendingOption = -1;
        maxIndex = 6;
        splashPending = true;
        // Face 0, style 0 and size 8 are the system face, plain style and small size, the font
        // used for all menu text.
        font = Font.getFont(0, 0, 8);
        charWidth = 6;
        lineHeight = 10;
        // Uses the static screenWidth as it stands here, 128 before any canvas has stored its
        // size; resetLayout recomputes it from the real width before a page is laid out.
        charsPerLine = screenWidth / charWidth - 1;
        originX = 0;
        originY = 1;
        visibleCount = 10;
        scrollOffset = 0;
        lineCount = 1;
        scrollPercent = 100;
        currentLine = null;
        currentTitle = null;
        menuLabels = (new String[] {
            "HELP", "CREDITS", "INTRODUCTION", "RECORDS"
        });
        menuType = 0;
        needsLayout = true;
        pageShown = false;
        runtime = Runtime.getRuntime();
        tickCounter = 0;
        lossCountsAsWinCode = false;
        harmlessEnemyCode = false;
        frozenEnemyCode = false;
        codePending = false;
        keyCode = 0;
        // Repeat timing in 7 ms ticks used by run(): the first repeat comes after holdTicks (about
        // 490 ms), later ones after idleTicks (about 140 ms).
        waitTicks = 7L;
        holdTicks = 70L;
        idleTicks = 20L;
        flashUntil = 0L;
        flashPending = false;
        running = false;
        barHeight = 20;
        autoScroll = true;
        scrollTick = 0;
        handlingKey = false;
        pendingKey = 0;
        repeating = false;
        releasePending = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = backBuffer.getGraphics();
        if(splashPhase)
            measureColumns();
        // Created here but started only by start().
        thread = new Thread(this);
    }

    /**
     * Ends the menu. It draws the LOADING splash and flushes it to the screen before the buffer is
     * dropped, and locks input so handleKey ignores further keys. It then stores the save data,
     * clears the image, text and layout references, and sets finished. Clearing running stops the
     * run loop at its next check, and clearing pendingKey stops key repeat.
     */
    private final void freeResources()
    {
        pendingKey = 0;
        flashPending = false;
        running = false;
        drawLoading(bufferGraphics);
        repaint();
        serviceRepaints();
        inputLocked = true;
        GameSave.storeSaveData();
        backBuffer = null;
        bufferGraphics = null;
        logoImage = null;
        logoSmall = null;
        barImage = null;
        titleImage = null;
        pageText = null;
        currentTitle = null;
        currentLine = null;
        menuLabels = null;
        lines = null;
        slots = null;
        font = null;
        runtime = null;
        System.gc();
        finished = true;
    }

    /**
     * Applies a left or up move to the value of the current screen, using the keyCode already
     * mapped by dispatchKey. On the level screen the level wraps from 1 to highestLevel, and on
     * the slot screen saveSlot stops at 0. On the name screen, up steps the letter under the
     * cursor down and left moves the cursor, which stops at 0.
     */
    private final void decreaseValue()
    {
        if(screen == 1)
        {
            GameSave.level--;
            if(GameSave.level < 1)
                GameSave.level = GameSave.highestLevel;
        }
        if(screen == 7 && GameSave.saveSlot > 0)
            GameSave.saveSlot--;
        if(screen == 8)
        {
            if(keyCode == KEY_NUM2)
            {
                // Each slot owns nameLength letter codes after namesStart; with nameLength 6, slot
                // 2 and letterIndex 3 this is namesStart + 15.
                int index = GameSave.nameLength * GameSave.saveSlot + GameSave.namesStart + GameSave.letterIndex;
                GameSave.table[index]--;
                if(GameSave.table[index] < 0)
                    GameSave.table[index] = GameSave.lastLetter;
            }
            if(keyCode == KEY_NUM4 && GameSave.letterIndex > 0)
                GameSave.letterIndex--;
        }
    }

    /**
     * Mirror of decreaseValue. The level wraps from highestLevel back to 1, and saveSlot stops at
     * playerCount - 1. Down steps the letter up and wraps past lastLetter to 0, and right moves
     * the cursor up to nameLength - 1.
     */
    private final void increaseValue()
    {
        if(screen == 1)
        {
            GameSave.level++;
            if(GameSave.level > GameSave.highestLevel)
                GameSave.level = 1;
        }
        if(screen == 7 && GameSave.saveSlot < GameSave.playerCount - 1)
            GameSave.saveSlot++;
        if(screen == 8)
        {
            if(keyCode == KEY_NUM8)
            {
                int index = GameSave.nameLength * GameSave.saveSlot + GameSave.namesStart + GameSave.letterIndex;
                GameSave.table[index]++;
                if(GameSave.table[index] > GameSave.lastLetter)
                    GameSave.table[index] = 0;
            }
            if(keyCode == KEY_NUM6 && GameSave.letterIndex < GameSave.nameLength - 1)
                GameSave.letterIndex++;
        }
    }

    /**
     * Only records the key; the run thread does the work. Clearing repeating marks the press as
     * not yet handled, and waitTicks gets the longer first-repeat delay.
     */
    protected final void keyPressed(int key)
    {
        repeating = false;
        pendingKey = key;
        waitTicks = holdTicks;
    }

    /**
     * Runs one key through dispatchKey and flushes the buffer to the screen. Keys are ignored
     * during the splash and after freeResources has locked input, and handlingKey stops a nested
     * call from starting while one is in progress. run() passes key 0 to redraw without any key
     * action.
     */
    protected final void handleKey(int key)
    {
        if(splashPhase || inputLocked)
            return;
        if(handlingKey)
            return;
        handlingKey = true;
        keyCode = key;
        dispatchKey();
        repaint();
        serviceRepaints();
        handlingKey = false;
        // The menu has ended. Codes entered on the credits page are copied into GameCanvas's
        // static flags, and the static requests are cleared so the next menu starts plain. A new
        // SplashCanvas then takes over.
        if(finished)
        {
            restartPending = false;
            if(lossCountsAsWinCode)
                GameCanvas.lossCountsAsWin = true;
            if(harmlessEnemyCode)
                GameCanvas.harmlessEnemy = true;
            if(frozenEnemyCode)
                GameCanvas.frozenEnemy = true;
            offerNextLevel = false;
            recordsRequested = false;
            (new SplashCanvas()).startGame();
        }
    }

    /**
     * keyCode is cleared only between dispatches, so a key being handled keeps its value. If run()
     * has already handled the press, repeat stops at once; otherwise releasePending lets run() act
     * on the tap once and then clear it.
     */
    protected final void keyReleased(int key)
    {
        if(!handlingKey)
            keyCode = 0;
        if(repeating)
            pendingKey = 0;
        else
            releasePending = true;
    }

    /**
     * Chooses GameSave.nameLength from the screen width. The loop stops at the smallest count of
     * 'A' characters whose width reaches half the screen, and four is taken off: half of 128 is
     * 64, 7 px letters reach 70 at ten letters, so the count is 6. Only results under 7 are
     * applied, raised to at least 5 with GameSave.spaced cleared; wider screens keep the stored
     * length.
     */
    final void measureColumns()
    {
        int half = screenWidth / 2;
        int count = 0;
        String text = "";
        do
        {
            if(measureTextWidth(text) >= half)
                break;
            text = (new StringBuffer()).append(text).append("A").toString();
            count++;
        } while(true);
        count -= 4;
        if(count < 7)
        {
            if(count < 5)
            {
                count = 5;
                GameSave.spaced = false;
            }
            GameSave.nameLength = (byte)count;
        }
    }

    /**
     * Handles a key while a text page is open and redraws the page into gr. Auto-scrolling pages
     * advance a whole page per call and close on the first call after the last page. Manual pages
     * scroll one line at a time. The text is fetched and wrapped once per opening, because
     * needsLayout stays false until resetLayout sets it again.
     */
    private final void handleInput(Graphics gr, int key)
    {
        if(autoScroll)
        {
            if(scrollPercent < 100)
                scrollOffset += visibleCount;
            else
            if(scrollTick > 0)
                key = GameSave.keyExit;
            scrollTick++;
        } else
        {
            switch(key)
            {
            case KEY_NUM2:
                if(scrollOffset > 0)
                    scrollOffset--;
                break;

            case KEY_NUM8:
                // Scrolling stops once the last line is in view.
                if(scrollPercent < 100)
                    scrollOffset++;
                break;

            case KEY_NUM5:
                key = GameSave.keyExit;
                break;
            }
        }
        // setupScreen closes the page; dispatchKey then sees pageShown cleared and redraws the
        // menu.
        if(key == GameSave.keyExit)
        {
            setupScreen();
            return;
        }
        // Key codes typed on the credits page (menuType 1): '#' arms a code. A following 2 raises
        // highestLevel to GameCanvas.levelCount and leaves the code armed, while 9, 8 or 7 set one
        // flag and disarm. Any other key, including the redraw key 0, disarms and also drops the 7
        // flag. The flags reach GameCanvas only when handleKey ends the menu.
        if(menuType == 1)
            switch(key)
            {
            case KEY_POUND:
                codePending = true;
                break;

            case KEY_NUM2:
                if(codePending)
                    GameSave.highestLevel = GameCanvas.levelCount;
                break;

            case KEY_NUM9:
                if(codePending)
                    frozenEnemyCode = true;
                codePending = false;
                break;

            case KEY_NUM8:
                if(codePending)
                    harmlessEnemyCode = true;
                codePending = false;
                break;

            case KEY_NUM7:
                if(codePending)
                    lossCountsAsWinCode = true;
                codePending = false;
                break;

            default:
                codePending = false;
                lossCountsAsWinCode = false;
                break;
            }
        if(needsClear)
        {
            gr.setColor(255, 255, 255);
            gr.setClip(0, 0, screenWidth, screenHeight);
            gr.fillRect(0, 0, screenWidth, screenHeight);
            needsClear = false;
        }
        // menuType indexes menuLabels: 0 HELP, 1 CREDITS, 2 INTRODUCTION, 3 RECORDS.
        currentTitle = menuLabels[menuType];
        if(needsLayout)
        {
            GameSave gameSave = new GameSave();
            if(menuType != 3)
                pageText = gameSave.readText(currentTitle);
            else
                pageText = gameSave.formatRecords();
            // With no text the layout stays pending, so a later call tries again, and drawList is
            // skipped.
            if(pageText == null)
            {
                screenWidth = getWidth();
                return;
            }
            // charsPerLine sets only the first row's width; later rows are measured inside
            // layoutText.
            layoutText(pageText, charsPerLine, originX, originY);
            needsLayout = false;
        }
        drawList(gr, headerMode, currentTitle, charWidth, lineHeight, originX, originY);
    }

    /**
     * Copies one screen's labels into lines and returns how many there are; callers use count - 1
     * as maxIndex. The main menu, meaning any screen not listed, gets entries 0 to 7 in the order
     * of dispatchKey's menuIndex cases. The options screen gets the four entries from index 8. The
     * level, slot and name screens each get one line built from the current value.
     */
    private final byte buildMenu(int forScreen)
    {
        int count = 8;
        int first = 0;
        int last = 8;
        String labels[] = {
            "NEW GAME", "CONTINUE", "OPTIONS", menuLabels[0], menuLabels[1], menuLabels[3], "EXIT", "SELECT PLAYER", "SOUND OFF", "VIBRO OFF", 
            "LIGHT OFF", "BACK", "SOUND ON", "VIBRO ON", "LIGHT ON"
        };
        if(screenWidth < 120)
            labels[7] = "SEL. PLAYER";
        switch(forScreen)
        {
        case 1: // '\001'
            first = 0;
            last = 0;
            count = 1;
            lines[0] = (new StringBuffer()).append("Level ").append(GameSave.level).toString();
            break;

        case 2: // '\002'
            first = 8;
            last = 12;
            count = 4;
            break;

        case 7: // '\007'
        case 8: // '\b'
            first = 0;
            last = 0;
            count = 1;
            lines[0] = (new StringBuffer()).append(GameSave.saveSlot + 1).append(". ").append(GameSave.formatName(GameSave.saveSlot)).toString();
            break;
        }
        // Each toggle label shows the current state; with sound on, entry 8 reads SOUND ON.
        if(GameSave.soundOn)
            labels[8] = labels[12];
        if(GameSave.vibrateOn)
            labels[9] = labels[13];
        if(GameSave.lightOn)
            labels[10] = labels[14];
        int line = 0;
        for(int i = first; i < last; i++)
        {
            lines[line] = labels[i];
            line++;
        }
        return (byte)count;
    }

    /**
     * Fills the screen black, centres the /or_f.png image near the top, and writes text in yellow
     * with a "Level N" line below it. Under 81 px high, the text starts at mid-height with 10 px
     * spacing and the image moves up 8 px; otherwise the text starts 20 px above mid-height with
     * 15 px spacing. Spacing is kept above the font height: a 15 px font gives minSpacing 16, so
     * 15 becomes 17.
     */
    public static final void drawSplash(Graphics gr, String text)
    {
        gr.setClip(0, 0, screenWidth, screenHeight);
        gr.setColor(0);
        gr.fillRect(0, 0, screenWidth, screenHeight);
        gr.setColor(255, 255, 0);
        int offsetY = 0;
        int y = screenHeight / 2;
        int spacing = 15;
        int minSpacing = Font.getFont(0, 0, 8).getHeight() + 1;
        if(screenHeight < 81)
        {
            y = screenHeight / 2;
            spacing = 10;
            offsetY = 8;
        } else
        {
            y = screenHeight / 2 - 20;
            spacing = 15;
        }
        if(spacing <= minSpacing)
            spacing = minSpacing + 1;
        try
        {
            Image image = Image.createImage("/or_f.png");
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; if the image cannot be loaded it is
            // skipped and the text is still drawn.
            gr.drawImage(image, (screenWidth - image.getWidth()) / 2, 8 - offsetY, 20);
            image = null;
        }
        catch(Exception e) { }
        // Pass 0 draws the caller's text; pass 1 moves down one spacing and draws the current
        // level.
        for(int pass = 0; pass < 2; pass++)
        {
            if(pass == 1)
            {
                y += spacing;
                text = (new StringBuffer()).append("Level ").append(String.valueOf(GameSave.level)).toString();
            }
            drawCentered(gr, text, y);
        }

    }

    /**
     * Used by freeResources before the save data is stored.
     */
    public static final void drawLoading(Graphics gr)
    {
        drawSplash(gr, "LOADING");
    }

    /**
     * Plays nothing while sound is off; otherwise reads the music bytes through GameSave.readPng
     * and hands them to GameCanvas.playMidi.
     */
    private final void playMusic()
    {
        if(!GameSave.soundOn)
            return;
        GameSave gameSave = new GameSave();
        byte data[] = gameSave.readPng("mm", 3227);
        GameCanvas.playMidi(data);
    }

    /**
     * Loads the saved table and settings once; needsRepaint is cleared first, so paint and start
     * do not repeat this. It also picks the first highlighted entry. With no progress the menu
     * opens on NEW GAME instead of CONTINUE. If every letter of the current slot's name is 0,
     * SELECT PLAYER wins, because that check comes last.
     */
    final void updateState()
    {
        needsRepaint = false;
        GameSave.loadTable();
        GameSave.loadSaveData();
        if((GameSave.level < 2) & (GameSave.savedGame == 0))
            menuIndex = 0;
        boolean empty = true;
        for(int i = 0; i < GameSave.nameLength; i++)
            if(GameSave.table[GameSave.nameLength * GameSave.saveSlot + GameSave.namesStart + i] != 0)
                empty = false;

        if(empty)
            menuIndex = 7;
    }

    /**
     * Draws the bottom bar behind the menu label. The full background with both logos is redrawn
     * only while splashPending is set, on the first draw and after a page closes, so ordinary
     * moves repaint just the bar. A failed image load is swallowed and leaves the frame partly
     * drawn.
     */
    private final void drawMenuFrame(Graphics gr)
    {
        gr.setClip(0, 0, screenWidth, screenHeight);
        try
        {
            if(splashPending)
            {
                splashPending = false;
                gr.setColor(190, 190, 0);
                gr.fillRect(0, 0, screenWidth, screenHeight);
                if(logoImage == null)
                    logoImage = Image.createImage("/or.png");
                gr.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 0, 20);
                if(screenHeight > 80)
                {
                    if(logoSmall == null)
                        logoSmall = Image.createImage("/or_f.png");
                    int top = logoSmall.getHeight() + font.getHeight() + 10;
                    gr.drawImage(logoSmall, (screenWidth - logoSmall.getWidth()) / 2, screenHeight - top, 20);
                }
            }
            int barSize = font.getHeight() + 4;
            // The bar is at least the font height plus 4. barHeight stays 20 until the bar image
            // is loaded below, then follows the image's height.
            if(barSize < barHeight)
                barSize = barHeight;
            gr.setColor(8388479);
            gr.fillRect(0, screenHeight - barSize, screenWidth, barSize);
            if(barImage == null)
            {
                barImage = Image.createImage("/or_m.png");
                barHeight = barImage.getHeight();
            }
            int width = barImage.getWidth();
            int left = (screenWidth - width) / 2;
            int right = left + width;
            int barTop = screenHeight - barHeight;
            gr.drawImage(barImage, left, barTop, 20);
            boolean pressed = false;
            // keyCode is already mapped, so left or right from any key source lights the matching
            // arrow: a 6 x 6 square in the bar fill colour, 7 px in from that edge of the bar
            // image. flashUntil tells run() to redraw 333 ms later without it.
            if(keyCode == KEY_NUM4)
            {
                gr.fillRect(left + 7, barTop + 7, 6, 6);
                pressed = true;
            }
            if(keyCode == KEY_NUM6)
            {
                gr.fillRect(right - 13, barTop + 7, 6, 6);
                pressed = true;
            }
            if(pressed)
            {
                flashUntil = System.currentTimeMillis() + 333L;
                flashPending = true;
            }
        }
        catch(Exception e) { }
        gr.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Central key handler. It maps the configured keys onto keypad codes, then sends the key to an
     * open page, the next-level prompt or a records request. Otherwise it moves menuIndex or acts
     * on FIRE for the current screen and redraws the bar with the selected label. Screens: 0 main
     * menu, 1 level choice, 2 options, 7 player slot, 8 name entry.
     */
    final void dispatchKey()
    {
        if(splashPhase)
            return;
        if(keyCode == GameSave.keyUp)
            keyCode = KEY_NUM2;
        if(keyCode == GameSave.keyDown)
            keyCode = KEY_NUM8;
        if(keyCode == GameSave.keyLeft)
            keyCode = KEY_NUM4;
        if(keyCode == GameSave.keyRight)
            keyCode = KEY_NUM6;
        if(keyCode == GameSave.keyFire || keyCode == GameSave.keySelect)
            keyCode = KEY_NUM5;
        // '#' works as exit everywhere except on the open credits page, where handleInput reads it
        // as the start of a code.
        if(!pageShown || menuType != 1)
        {
            if(keyCode == KEY_POUND)
                keyCode = GameSave.keyExit;
        }
        // Exit and FIRE act once and do not repeat while held.
        if(keyCode == GameSave.keyExit || keyCode == KEY_NUM5)
            pendingKey = 0;
        // If the page closed inside handleInput, control falls through, so the menu is redrawn in
        // the same call.
        if(pageShown)
        {
            handleInput(bufferGraphics, keyCode);
            if(pageShown)
                return;
        }
        // While the prompt is up, every key only redraws it; FIRE goes on into the normal handling
        // below.
        if(offerNextLevel)
        {
            drawSplash(bufferGraphics, "Press FIRE to");
            if(keyCode != KEY_NUM5)
                return;
        }
        // A records request opens the RECORDS page once and is then cleared.
        if(recordsRequested)
        {
            recordsRequested = false;
            menuType = 3;
            resetLayout();
            handleInput(bufferGraphics, 0);
            return;
        }
        // Computed before the switch so wrapping uses the current screen's count.
        maxIndex = buildMenu(screen) - 1;
        boolean backFromSlots = false;
        // Exit differs by screen. On the level screen it becomes FIRE and opens the introduction
        // just as FIRE would. On options it becomes selecting BACK, and on the main menu it quits.
        // On the slot screen it becomes FIRE with backFromSlots set, and on the name screen it
        // does nothing.
        if(keyCode == GameSave.keyExit)
            switch(screen)
            {
            case 1: // '\001'
                menuIndex = 3;
                keyCode = KEY_NUM5;
                break;

            case 2: // '\002'
                menuIndex = 3;
                keyCode = KEY_NUM5;
                break;

            case 0: // '\0'
                GameCanvas.stopMusic();
                AppMidlet.shutDown();
                break;

            case 7: // '\007'
                keyCode = KEY_NUM5;
                backFromSlots = true;
                break;

            default:
                break;
            }
        // Under 80 px high, up and down also move through the menu; taller screens use them only
        // to change values. Left and right always move and wrap.
        boolean smallScreen = screenHeight < 80;
        switch(keyCode)
        {
        case KEY_NUM4:
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = maxIndex;
            decreaseValue();
            break;

        case KEY_NUM6:
            menuIndex++;
            if(menuIndex > maxIndex)
                menuIndex = 0;
            increaseValue();
            break;

        case KEY_NUM2:
            if(smallScreen)
                menuIndex--;
            if(menuIndex < 0)
                menuIndex = maxIndex;
            decreaseValue();
            break;

        case KEY_NUM8:
            if(smallScreen)
                menuIndex++;
            if(menuIndex > maxIndex)
                menuIndex = 0;
            increaseValue();
            break;

        case KEY_NUM5:
            switch(screen)
            {
            case 0: // '\0'
                switch(menuIndex)
                {
                // setupScreen sets -1 after the introduction closes; it ends the menu, and
                // handleKey then starts the game.
                case -1: 
                    freeResources();
                    break;

                case 0: // '\0'
                    resetLevel();
                    screen = 1;
                    menuIndex = 0;
                    break;

                // CONTINUE acts only when there is progress, and sets savedGame to 1 before ending
                // the menu.
                case 1: // '\001'
                    if(GameSave.level > 1 || GameSave.savedGame != 0)
                    {
                        GameSave.savedGame = 1;
                        freeResources();
                    }
                    break;

                case 2: // '\002'
                    screen = 2;
                    menuIndex = 0;
                    break;

                // The slot screen has a single line, so the redraw below resets menuIndex to 0
                // whenever saveSlot is above 0.
                case 7: // '\007'
                    screen = 7;
                    menuIndex = GameSave.saveSlot;
                    break;

                // Each page entry sets menuType, resets the layout and draws the page, returning
                // before the bar is drawn over it.
                case 3: // '\003'
                    menuType = 0;
                    resetLayout();
                    handleInput(bufferGraphics, 0);
                    return;

                case 4: // '\004'
                    menuType = 1;
                    resetLayout();
                    handleInput(bufferGraphics, 0);
                    return;

                case 5: // '\005'
                    menuType = 3;
                    resetLayout();
                    handleInput(bufferGraphics, 0);
                    return;

                case 6: // '\006'
                    GameCanvas.stopMusic();
                    AppMidlet.shutDown();
                    break;
                }
                break;

            // FIRE on the level screen opens the auto-scrolling introduction (menuType 2); when it
            // closes, setupScreen sets menuIndex to -1, which ends the menu.
            case 1: // '\001'
                menuType = 2;
                resetLayout();
                handleInput(bufferGraphics, 0);
                return;

            case 2: // '\002'
                switch(menuIndex)
                {
                // Each toggle is stored at once; the sound toggle also stops or restarts the
                // music.
                case 0: // '\0'
                    GameSave.soundOn = !GameSave.soundOn;
                    pendingOption = -1;
                    GameSave.storeSaveData();
                    if(!GameSave.soundOn)
                        GameCanvas.stopMusic();
                    else
                        playMusic();
                    break;

                case 1: // '\001'
                    GameSave.vibrateOn = !GameSave.vibrateOn;
                    pendingOption = -1;
                    GameSave.storeSaveData();
                    break;

                case 2: // '\002'
                    GameSave.lightOn = !GameSave.lightOn;
                    pendingOption = -1;
                    GameSave.storeSaveData();
                    break;

                case 3: // '\003'
                    screen = 0;
                    menuIndex = 2;
                    break;
                }
                break;

            // Stores the table and reloads the save data. Exit returns to the main menu on SELECT
            // PLAYER; FIRE goes on to name entry at the first letter.
            case 7: // '\007'
                GameSave.saveTable();
                GameSave.loadSaveData();
                if(backFromSlots)
                {
                    screen = 0;
                    menuIndex = 7;
                    break;
                }
                screen = 8;
                menuIndex = 0;
                GameSave.letterIndex = 0;
                break;

            case 8: // '\b'
                // FIRE moves the cursor right. On the last letter the name is padded, stored and
                // reloaded, and the menu returns on NEW GAME.
                if(GameSave.letterIndex >= GameSave.nameLength - 1)
                {
                    padName();
                    GameSave.saveTable();
                    GameSave.loadSaveData();
                    GameSave.letterIndex = -1;
                    screen = 0;
                    menuIndex = 0;
                    break;
                }
                GameSave.letterIndex++;
                break;
            }
            break;
        }
        // freeResources has nulled bufferGraphics and font, so nothing more may be drawn.
        if(finished)
            return;
        drawMenuFrame(bufferGraphics);
        // Rebuilt because the switch may have changed screen; the index then wraps into the new
        // range.
        maxIndex = buildMenu(screen) - 1;
        if(menuIndex < 0)
            menuIndex = maxIndex;
        if(menuIndex > maxIndex)
            menuIndex = 0;
        bufferGraphics.setFont(Font.getFont(0, 0, 8));
        String label = lines[menuIndex];
        // When the font fits in the bar, the label is centred vertically in it; otherwise it sits
        // font height + 3 above the bottom. With bar 20 and font 13, textY is screenHeight - 20 +
        // 4.
        int textHeight = font.getHeight() + 3;
        int textY = screenHeight - textHeight;
        if(textHeight <= barHeight)
            textY = (screenHeight - barHeight) + (barHeight - font.getHeight() + 2) / 2;
        // A black copy 2 px right and 2 px down gives the yellow label a shadow.
        bufferGraphics.setColor(0);
        drawCenteredOffset(bufferGraphics, label, textY + 2, 2);
        bufferGraphics.setColor(255, 255, 5);
        // "CONTINUE" is greyed out when there is no game to continue
        boolean continueSelected = (1 == menuIndex) & (screen == 0);
        if(continueSelected & (GameSave.level < 2 & GameSave.savedGame == 0))
            bufferGraphics.setColor(170, 170, 170);
        drawCentered(bufferGraphics, label, textY);
    }

    /**
     * Starts a fresh game at level 1, with no saved game and no saved level.
     */
    private final void resetLevel()
    {
        GameSave.level = 1;
        GameSave.savedGame = 0;
        GameSave.savedLevel = 0;
    }

    /**
     * Only copies the off-screen buffer to the screen; the first paint also loads the save data.
     * Exceptions are swallowed, including those from the null buffer left by freeResources.
     */
    public void paint(Graphics gr)
    {
        if(needsRepaint)
            updateState();
        try
        {
            gr.setClip(0, 0, screenWidth, screenHeight);
            gr.drawImage(backBuffer, 0, 0, 20);
        }
        catch(Exception e) { }
    }

    /**
     * Draws the visible window of rows, from scrollOffset for visibleCount rows but no further
     * than lineCount, under an optional header. It then updates scrollPercent and draws the scroll
     * bar for manual pages. Manual pages draw each row at once. Auto-scrolling pages and RECORDS
     * are typed out in short pieces, each flushed to the screen with a 7 ms pause while autoScroll
     * is set.
     */
    private final void drawList(Graphics gr, byte header, String title, int colWidth, int rowHeight, byte colOffset, byte rowOffset)
    {
        int red = 206;
        int green = 165;
        int blue = 12;
        boolean instant = !autoScroll;
        if(menuType == 3)
            instant = false;
        Font listFont = Font.getFont(0, 0, 8);
        gr.setFont(listFont);
        int fontHeight = listFont.getHeight();
        String exitLabel = "exit";
        int exitWidth = measureWidth(listFont, exitLabel);
        int visibleDrawn = 0;
        int y = rowOffset * rowHeight;
        // The header repaints the whole background, then adds a black title strip at the top and a
        // black box with "exit" in the bottom-right corner.
        if(header != 0)
            try
            {
                gr.setClip(0, 0, screenWidth, screenHeight);
                gr.setColor(red, green, blue);
                gr.fillRect(0, 0, screenWidth, screenHeight);
                gr.setColor(0, 0, 0);
                gr.fillRect(0, 0, screenWidth, fontHeight + 2);
                gr.fillRect(screenWidth - (exitWidth + 2), screenHeight - (fontHeight + 2), exitWidth + 2, fontHeight + 2);
                gr.setColor(255, 255, 255);
                gr.drawString(title, 4, 2, 20);
                gr.drawString(exitLabel, (screenWidth - (exitWidth + 1)), (screenHeight - (fontHeight + 2)) + 2, 20);
            }
            catch(Exception e) { }
        gr.setColor(0);
        int drawn = 0;
        for(int line = scrollOffset; (line < scrollOffset + visibleCount) & (line < lineCount); line++)
        {
            currentLine = lines[line];
            try
            {
                if(!instant)
                {
                    // Typewriter output; records are split into two columns at the first digit past the middle
                    int length = currentLine.length();
                    int x = colWidth * colOffset + 1;
                    // Rows are rowHeight apart, starting rowOffset rows down; each string is
                    // placed so its middle sits near 9 px below the row top.
                    int textY = (y + 9) - fontHeight / 2;
                    int step = 1;
                    int middle = screenWidth / 2;
                    boolean splitColumns = false;
                    // Normal rows come out three characters per piece. For RECORDS the first piece
                    // is eight characters, then single characters until x passes the middle and a
                    // digit appears. That digit starts a second column at middle + 7, and pieces
                    // are eight characters again.
                    int chunk = 2;
                    if(menuType == 3)
                    {
                        chunk = 7;
                        splitColumns = true;
                    }
                    for(int pos = 0; pos < length; pos += step)
                    {
                        step = 1;
                        if(splitColumns && chunk > 0 && pos > 0)
                            chunk = 0;
                        // step grows by up to chunk but never past the end of the row.
                        for(int n = 0; n < chunk; n++)
                            if(pos + step < length)
                                step++;

                        String piece = currentLine.substring(pos, pos + step);
                        if(splitColumns && x >= middle)
                        {
                            char ch = piece.charAt(0);
                            if((ch >= '0') & (ch <= '9'))
                            {
                                x = middle + 7;
                                splitColumns = false;
                                chunk = 7;
                            }
                        }
                        gr.drawString(piece, x, textY, 20);
                        x += measureWidth(listFont, piece);
                        if(autoScroll)
                        {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(7L);
                        }
                    }

                } else
                {
                    gr.drawString(currentLine, colWidth * colOffset + 1, (y + 9) - fontHeight / 2, 20);
                }
            }
            catch(Exception e) { }
            y += rowHeight;
            drawn++;
            if(drawn - scrollOffset < visibleCount)
                visibleDrawn++;
        }

        // Thumb size is the visible share of the rows, and its position follows scrollPercent.
        // Example: 25 rows, 10 visible, offset 5, 128 px screen. The thumb is 40% of 97 px, or 38
        // px, scrollPercent is 5 * 100 / 15 = 33, and thumbY is 33 * 59 / 100 = 19.
        int total = lineCount;
        int thumbPercent = (visibleCount * 100) / total;
        if(thumbPercent > 100)
            thumbPercent = 100;
        int thumbSize = (thumbPercent * ((screenHeight - 30) - 1)) / 100;
        int track = ((screenHeight - 30) - 1) - thumbSize;
        // handleInput reads this value to tell whether more rows remain.
        if(total > visibleCount)
            scrollPercent = (scrollOffset * 100) / (total - visibleCount);
        else
            scrollPercent = 100;
        if(scrollPercent < 0)
            scrollPercent = 0;
        if(scrollPercent > 100)
            scrollPercent = 100;
        int thumbY = (scrollPercent * track) / 100;
        if(!autoScroll)
        {
            gr.setClip(0, 0, screenWidth, screenHeight);
            gr.setColor(0, 0, 0);
            gr.drawRect(screenWidth - 5, 15, 3, screenHeight - 30);
            gr.fillRect(screenWidth - 5, 16 + thumbY, 3, thumbSize);
        }
    }

    /**
     * Centres text horizontally on the static screen width using the summed character widths, then
     * shifts it by offsetX; anchor 20 puts y at the top of the text.
     */
    public static void drawCenteredOffset(Graphics gr, String text, int y, int offsetX)
    {
        Font textFont = Font.getFont(0, 0, 8);
        gr.setFont(textFont);
        int width = measureWidth(textFont, text);
        gr.drawString(text, ((screenWidth - width) / 2) + offsetX, y, 20);
    }

    public static void drawCentered(Graphics gr, String text, int y)
    {
        drawCenteredOffset(gr, text, y, 0);
    }

    /**
     * Prepares state for opening a page: layout defaults, scroll at the top, layout pending, and
     * pageShown set so dispatchKey sends keys to handleInput. INTRODUCTION and RECORDS (menuType 2
     * and 3) scroll on their own.
     */
    private final void resetLayout()
    {
        font = Font.getFont(0, 0, 8);
        charWidth = 6;
        lineHeight = 10;
        charsPerLine = screenWidth / charWidth - 1;
        originX = 0;
        originY = 1;
        visibleCount = 10;
        scrollOffset = 0;
        lineCount = 1;
        scrollPercent = 100;
        currentLine = null;
        headerMode = 1;
        needsLayout = true;
        pageShown = true;
        autoScroll = menuType >= 2;
        scrollTick = 0;
    }

    /**
     * Closes a page and returns to the main menu with the logos redrawn. HELP and CREDITS return
     * highlighted on their own entry and RECORDS on index 1, with keyCode cleared so dispatchKey
     * only redraws. After the introduction, menuIndex -1 and FIRE are set instead, so the same
     * dispatchKey call ends the menu.
     */
    private final void setupScreen()
    {
        splashPending = true;
        screen = 0;
        pendingOption = 0;
        pageShown = false;
        if(menuType != 2)
        {
            menuIndex = 1;
            if(menuType == 0)
                menuIndex = 3;
            if(menuType == 1)
                menuIndex = 4;
            screen = 0;
            pendingOption = -1;
            pageShown = false;
            needsClear = true;
            keyCode = 0;
        } else
        {
            menuIndex = -1;
            keyCode = KEY_NUM5;
        }
    }

    /**
     * Background thread started by start(). While splashPhase is set, it shows two splash screens
     * of 1.5 s each: an image built from bytes read through GameSave.readPngXor, then /or_f.png on
     * black. If either fails, the application shuts down. It then unlocks input, draws the first
     * menu with key 0, and loops every 3 ms until freeResources clears running.
     */
    public final void run()
    {
        playMusic();
        if(splashPhase)
            try
            {
                GameSave gameSave = new GameSave();
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                byte data[] = gameSave.readPngXor("lz", 759, 42);
                Image image = Image.createImage(data, 0, data.length);
                int height = image.getHeight();
                bufferGraphics.drawImage(image, (screenWidth - image.getWidth() + 10) / 2, (screenHeight - height) / 2, 20);
                image = null;
                bufferGraphics.setFont(font);
                int fontHeight = font.getHeight();
                // The text line along the bottom is drawn only when it fits below the centred
                // image.
                if(height + fontHeight < screenHeight)
                    drawCentered(bufferGraphics, "www.gamestudio.example", (screenHeight - fontHeight) - 1);
                repaint();
                serviceRepaints();
                Thread.sleep(1500L);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                Image image1 = Image.createImage("/or_f.png");
                bufferGraphics.drawImage(image1, (screenWidth - image1.getWidth()) / 2, (screenHeight - image1.getHeight()) / 2, 20);
                repaint();
                serviceRepaints();
                Thread.sleep(1500L);
                image = null;
                image1 = null;
                gameSave = null;
            }
            catch(Exception e)
            {
                AppMidlet.shutDown();
            }
        splashPhase = false;
        inputLocked = false;
        handleKey(0);
        running = true;
        do
        {
            if(!running)
                break;
            try
            {
                // Ends an arrow highlight from drawMenuFrame by redrawing with key 0 once its 333
                // ms have passed.
                if(flashPending && System.currentTimeMillis() >= flashUntil)
                {
                    handleKey(0);
                    flashPending = false;
                }
                // Auto-repeat: the held key is handled once per pass, then the thread waits up to
                // waitTicks * 7 ms and breaks early on release. The first wait uses holdTicks from
                // keyPressed and later waits use idleTicks. Holding a key therefore gives one
                // action, a pause of about 490 ms, then one action about every 140 ms.
                if(pendingKey != 0)
                {
                    repeating = true;
                    handleKey(pendingKey);
                    // A release that arrived before this first handling is applied now, so a tap
                    // acts exactly once.
                    if(releasePending)
                    {
                        pendingKey = 0;
                        releasePending = false;
                    }
                    for(int i = 0; i < waitTicks; i++)
                    {
                        Thread.sleep(7L);
                        if(pendingKey == 0)
                            break;
                    }

                    waitTicks = idleTicks;
                }
                Thread.sleep(3L);
            }
            catch(Exception e) { }
        } while(true);
    }

    /**
     * Word-wraps text into lines, storing at most maxLines rows and measuring with font. At the
     * start of each row it looks ahead for the last break character that still fits. The main loop
     * then counts characters up to that width and cuts the row there. A CR LF pair, a lone CR or
     * '{' forces a break and is left out of the stored row.
     */
    private final void layoutText(String text, int firstWidth, byte marginX, byte marginY)
    {
        int lastRowY = -1;
        int length = text.length();
        // Metrics come from the font, with 'W' as the character width. A 13 px font and a 9 px W
        // on a 128 x 128 screen give lineHeight 14, visibleCount 128 / 14 - 1 - 1 = 7, columns 128
        // / 9 - 0 - 1 = 13, and maxWidth 117.
        lineHeight = font.getHeight() + 1;
        charWidth = font.charWidth('W');
        visibleCount = (screenHeight / lineHeight - marginY) - 1;
        int columns = screenWidth / charWidth - marginX - 1;
        // -1 drops the line break character from the stored line
        int breakAdjust = 0;
        int maxWidth = charWidth * columns;
        int visibleBefore = 0;
        int visibleAfter = 0;
        int lineWidth = firstWidth;
        int column = marginX;
        int rowY = marginY * lineHeight;
        int firstRowY = rowY;
        int lineStart = 0;
        lineCount = 0;
        int line = 0;
        for(int pos = 0; pos < length; pos++)
        {
            if((line >= scrollOffset) & (line - scrollOffset < visibleCount))
                visibleBefore++;
            column++;
            // Row complete: store the text from lineStart through pos, one character shorter when
            // the row ended on a forced break.
            if(column >= lineWidth)
            {
                column = 0;
                rowY += lineHeight;
                lineWidth = columns;
                currentLine = text.substring(lineStart, (pos + 1) + breakAdjust);
                lines[line] = currentLine;
                breakAdjust = 0;
                line++;
                lineCount++;
                lineStart = pos + 1;
                if(line - scrollOffset < visibleCount)
                    visibleAfter++;
                // Stops once maxLines rows are stored; lines has room for two more.
                if(lineCount >= maxLines)
                    break;
            }
            if(lastRowY != rowY)
            {
                // New row: look ahead for the last break point that still fits
                lastRowY = rowY;
                lineWidth = columns;
                int rowWidth = 0;
                // rowWidth adds pixel widths from the next character on, skipping '{'. Each break
                // character found while rowWidth is under maxWidth moves the cut to just after it,
                // and the scan ends once the row is too wide.
                for(int next = pos + 1; next < length; next++)
                {
                    String single = text.substring(next, next + 1);
                    int width = font.charWidth(single.charAt(0));
                    char ch = single.charAt(0);
                    if(ch != '{')
                        rowWidth += width;
                    if((ch == ' ' || ch == '\r' || ch == '\n' || ch == '!' || ch == ')' || ch == '?' || ch == '.' || ch == ',' || ch == ':' || ch == ';') && rowWidth < maxWidth)
                    {
                        lineWidth = next - pos;
                        // On the first row the column count already includes position 0 when this
                        // runs, so the width gets one extra to end on the same character.
                        if(rowY == firstRowY)
                            lineWidth++;
                    }
                    // A CR followed by LF ends the row at the CR and drops it; a CR alone is
                    // handled like '{'.
                    if(ch == '\r')
                        if(next < length - 1 && text.charAt(next + 1) == '\n')
                        {
                            lineWidth = next - pos;
                            breakAdjust = -1;
                            next++;
                            if(rowY == firstRowY)
                                lineWidth++;
                            break;
                        } else
                        {
                            ch = '{';
                        }
                    if(ch == '{')
                    {
                        lineWidth = next - pos;
                        breakAdjust = -1;
                        if(rowY == firstRowY)
                            lineWidth++;
                        break;
                    }
                    if(rowWidth > maxWidth)
                        break;
                }

            }
        }

        // scrollPercent here uses the number of stored rows; drawList recomputes it after each
        // draw.
        int thumbPercent = (visibleCount * 100) / line;
        if(thumbPercent > 100)
            thumbPercent = 100;
        if(line > visibleCount)
            scrollPercent = (scrollOffset * 100) / (line - visibleCount);
        else
            scrollPercent = 100;
        if(scrollPercent < 0)
            scrollPercent = 0;
        if(scrollPercent > 100)
            scrollPercent = 100;
    }

    /**
     * Makes this canvas current on the display of AppMidlet.instance, loads the save data if that
     * is still pending, draws once and starts the thread. A second call would throw
     * IllegalThreadStateException from Thread.start.
     */
    final void start()
    {
        Display display = Display.getDisplay(AppMidlet.instance);
        display.setCurrent(this);
        if(needsRepaint)
            updateState();
        repaint();
        serviceRepaints();
        thread.start();
    }

    /**
     * Sums each character's width from textFont.
     */
    static final int measureWidth(Font textFont, String text)
    {
        int width = 0;
        int length = text.length();
        for(int i = 0; i < length; i++)
            width += textFont.charWidth(text.charAt(i));

        return width;
    }

    static final int measureTextWidth(String text)
    {
        return measureWidth(Font.getFont(0, 0, 8), text);
    }

    /**
     * If the first letter is set, trailing letters that are still 0 become lastLetter, stopping at
     * the first non-zero letter from the end. With L = lastLetter, codes 3,5,0,0,0,0 become
     * 3,5,L,L,L,L. A name whose first letter is 0 is left alone.
     */
    private final void padName()
    {
        int base = GameSave.nameLength * GameSave.saveSlot + GameSave.namesStart;
        if(GameSave.table[base] != 0)
        {
            for(int i = GameSave.nameLength - 1; i > 0 && GameSave.table[base + i] == 0; i--)
                GameSave.table[base + i] = GameSave.lastLetter;

        }
    }

    /**
     * Class-wide defaults; static drawing uses the 128 x 128 size until a constructor stores the
     * real one.
     */
    static 
    {
        screenWidth = 128;
        screenHeight = 128;
        restartPending = false;
        offerNextLevel = false;
        recordsRequested = false;
    }

    /**
     * Set until run() finishes the splash and set again by freeResources; handleKey ignores keys
     * while it is set.
     */
    boolean inputLocked = true;
    boolean finished;
    byte headerMode;
    byte menuType;
    boolean needsRepaint;
    /**
     * Current menu screen: 0 main, 1 level, 2 options, 7 player slot, 8 name entry.
     */
    int screen;
    /**
     * Selected entry of the current screen, kept between 0 and maxIndex when drawn; -1 asks for
     * the menu to end.
     */
    int menuIndex;
    int pendingOption;
    int maxIndex;
    boolean splashPending;
    Image logoImage;
    Image logoSmall;
    private String currentTitle;
    private String pageText;
    String currentLine;
    /**
     * Holds either wrapped page rows or the current screen's menu labels.
     */
    private String lines[];
    Font font;
    int charWidth;
    int lineHeight;
    int charsPerLine;
    byte originX;
    byte originY;
    int visibleCount;
    int scrollOffset;
    int lineCount;
    int scrollPercent;
    boolean needsLayout;
    boolean needsClear;
    int maxLines;
    /**
     * Static, so the splash shows only until the first run() clears it.
     */
    static boolean splashPhase = true;
    boolean pageShown;
    static boolean restartPending = false;
    int barHeight;
    Image barImage;
    Runtime runtime;
    int tickCounter;
    byte slots[][];
    /**
     * Set by key codes on the credits page and copied into GameCanvas when the menu ends.
     */
    boolean lossCountsAsWinCode;
    boolean harmlessEnemyCode;
    boolean frozenEnemyCode;
    boolean codePending;
    /**
     * The key being handled, already mapped to keypad codes by dispatchKey.
     */
    int keyCode;
    long waitTicks;
    long holdTicks;
    long idleTicks;
    long flashUntil;
    boolean flashPending;
    boolean running;
    Thread thread;
    /**
     * Static so drawSplash and the centring helpers can use the size without an instance.
     */
    static int screenWidth = 128;
    static int screenHeight = 128;
    Image backBuffer;
    Graphics bufferGraphics;
    Graphics spareGraphics;
    Image titleImage;
    /**
     * offerNextLevel shows a FIRE prompt before the menu, and recordsRequested opens RECORDS
     * directly; handleKey clears both when the menu ends.
     */
    static boolean offerNextLevel = false;
    static boolean recordsRequested = false;
    int fireKey;
    /**
     * Set by resetLayout for menuType 2 and 3; such pages advance a page per key and type their
     * text out.
     */
    boolean autoScroll;
    int scrollTick;
    boolean handlingKey;
    /**
     * Key held for auto-repeat; 0 means none.
     */
    int pendingKey;
    boolean repeating;
    boolean releasePending;
    int savedIndex;
    private String menuLabels[];

}
