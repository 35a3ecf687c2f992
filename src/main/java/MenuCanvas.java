/*
 * Draws a 128×128 start-up sequence and a game menu on a Nokia full-screen canvas, and turns key
 * presses into menu moves or calls back into the midlet. With splash set, a background thread
 * repaints every 50 ms. paint shows a logo for three seconds, then drawMenu plays a staged piece
 * animation until a key press releases its images, stops the thread and shows the six-row list.
 * keyPressed moves menuIndex and sets inSubMenu, after which paint hands drawing to
 * drawCurrentPage for settings, help, credits, exit, or a midlet call. The mainMenu flag picks
 * title or in-game menu, and noSaveData, probed once at construction, greys and blocks the load
 * row.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MenuCanvas extends FullCanvas implements Runnable {
    RecordStore recordStore;
    String[] menuItems;
    String[] soundOptions;
    /**
     * Selected settings row; the highlight bar is drawn at y = 50 + settingRow * 14, so row 0 lies
     * over the sound label at y = 50.
     */
    byte settingRow;
    /**
     * Current help page, kept within 0..6 by keyPressed and reset to 0 when help is left with the
     * right soft key.
     */
    byte helpPage;
    /**
     * Index into soundOptions for the current sound state, toggled between 1 and 2 by
     * handleSoundKey; being static, it keeps its value across every MenuCanvas built during the
     * run.
     */
    static byte soundOn = 1;
    static byte soundOff = 2;
    GameMidlet midlet;
    /**
     * False while the six-row list is shown; true once a row is chosen, which makes paint use
     * drawCurrentPage and keyPressed route keys by menuIndex.
     */
    boolean inSubMenu;
    /**
     * Highlighted row, wrapped within 0..5 by the arrow keys; while inSubMenu is set it also
     * selects the page drawCurrentPage shows.
     */
    byte menuIndex;
    /**
     * True while the start-up animation owns the screen; the first key press after the logo clears
     * it.
     */
    boolean splash;
    /**
     * Logo phase flag, cleared by paint after 3000 ms or at once by any key.
     */
    boolean showingLogo;
    boolean pending;
    /**
     * Set when record 1 cannot be read; it also doubles as the "confirmed overwrite" signal for
     * row 0.
     */
    boolean noSaveData;
    Image logoImage;
    SpriteSheet spriteSheet;
    Image pieceLeft, pieceRight, pieceBack, pieceLow, pieceFar, pieceCenter;
    /**
     * True for the title menu; false for the menu opened during play, whose rows 0 and 1 are
     * relabelled and whose right soft key resumes the game.
     */
    boolean mainMenu;
    /**
     * Splash animation stage 0..2, advanced by drawMenu; animStep is the pixels moved per frame.
     */
    byte animStage = 0;
    byte animStep = 5;
    /**
     * Position of spriteSheet's image; sceneY starts above the screen when splash is set.
     */
    int sceneX = 0;
    int sceneY = 0;
    /**
     * Top edge of pieceCenter as it drops.
     */
    int dropY;
    int titleX;
    /**
     * Start values equal the fixed positions stage 1 draws, so stage 2 flies each piece outward
     * from where it rested.
     */
    int pieceLeftX;
    int pieceLeftY;
    int pieceRightX;
    int pieceRightY;
    int pieceBackX;
    int pieceBackY;
    int pieceLowX;
    int pieceLowY;
    int pieceFarX;
    int pieceFarY;
    /**
     * Pixels each credit line rises per frame.
     */
    byte scrollSpeed;
    /**
     * Ensures the exit screen's timer is started only on its first frame.
     */
    boolean thanksStarted;
    Thread thread;
    /**
     * Current y of each credit line, one entry per creditLines element.
     */
    int[] textY;
    Font font;
    String[] creditLines;
    /**
     * Loop condition read by run and cleared by stopThread.
     */
    boolean running;
    /**
     * Shared timer start, used first for the logo phase and later for the exit screen.
     */
    long startTime;

    MenuCanvas(GameMidlet midlet, boolean splash, boolean mainMenu) {
        // Six rows, indexed 0..5 by menuIndex and laid out 14 px apart by drawMenu.
        menuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u5b58\u6863", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u79bb\u5f00\u6e38\u620f"};
        menuIndex = 1;
        pieceLeftX = 36;
        pieceLeftY = 56;
        pieceRightX = 64;
        pieceRightY = 56;
        pieceBackX = 22;
        pieceBackY = 88;
        pieceLowX = 50;
        pieceLowY = 88;
        pieceFarX = 78;
        pieceFarY = 88;
        scrollSpeed = 2;
        // drawCredits parks the last two entries in the middle of its band; the empty entries add
        // blank lines between groups.
        creditLines = new String[]{"\u53d1\u884c\uff1a\u793a\u4f8b\u793e", "www.pub.example", "\u6837\u672c\u5de5\u4f5c\u5ba4\u8363\u8a89\u51fa\u54c1", "", "", "Fly with your dream", "www.dev.example"};
        this.mainMenu = mainMenu;
        soundOptions = new String[]{"\u97f3\u6548", "\u5f00", "\u5173"};
        this.splash = splash;
        this.midlet = midlet;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (splash) {
            showingLogo = true;
            try {
                logoImage = Image.createImage("/l.png");
            } catch (Exception e) {
            }
            // The caption starts 43 px left of the screen; stage 2 slides it in 5 px a frame,
            // reaching x = 22 after 13 frames.
            titleX = -43;
            spriteSheet = new SpriteSheet();
            spriteSheet.loadImage("i.s");
            // The six frames are cut once and the sheet reference dropped, so only the extracted
            // images stay held.
            SpriteSheet frameSheet = new SpriteSheet();
            frameSheet.loadImage("f.dat");
            pieceCenter = frameSheet.extractFrame(28, 32, 0);
            pieceLeft = frameSheet.extractFrame(28, 32, 1);
            pieceRight = frameSheet.extractFrame(28, 32, 2);
            pieceBack = frameSheet.extractFrame(28, 32, 3);
            pieceLow = frameSheet.extractFrame(28, 32, 4);
            pieceFar = frameSheet.extractFrame(28, 32, 5);
            frameSheet = null;
            // The scene starts 60 px above the top; stage 0 lowers it 5 px a frame and reaches 0
            // after 12 frames.
            sceneX = 4;
            sceneY = -60;
            dropY = -28;
            // Started only after every image is loaded, because the thread's repaints draw them at
            // once.
            startThread();
        }
        // The in-game menu gives rows 0 and 1 different labels; the cursor set here is overwritten
        // below.
        if (!mainMenu) {
            menuIndex = 1;
            menuItems[0] = "\u91cd\u73a9\u672c\u5173";
            menuItems[1] = "\u56de\u5230\u6e38\u620f";
        }
        // Starts the three-second logo timer.
        startTime = System.currentTimeMillis();
        try {
            // Failures are absorbed inside checkSaveData; only a close error can reach this catch,
            // and it is ignored.
            checkSaveData();
        } catch (Exception e) {
        }
        // textY must exist before initTextPositions fills it.
        textY = new int[creditLines.length];
        initTextPositions();
        // The cursor opens on row 0 when there is no save to load, otherwise on row 1.
        if (noSaveData) {
            menuIndex = 0;
        } else {
            menuIndex = 1;
        }
    }

    /**
     * running is set before start so the new thread's first loop test passes.
     */
    void startThread() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only clears the flag; run notices it at its next loop test, after at most one more repaint
     * and sleep.
     */
    void stopThread() {
        running = false;
        thread = null;
    }

    /**
     * Requests a repaint and a garbage collection every 50 ms while running; any exception from
     * the sleep is ignored and the loop goes on.
     */
    public void run() {
        while (this.running) {
            repaint();
            System.gc();
            try {
                synchronized (this) {
                    this.thread.sleep(50);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops every splash image reference so the images become collectable by run's System.gc
     * calls; keyPressed clears splash right after, so drawMenu's animation branch, which needs
     * them, does not run again.
     */
    void releaseImages() {
        if (spriteSheet != null) {
            spriteSheet = null;
        }
        if (pieceLeft != null) {
            pieceLeft = null;
        }
        if (pieceRight != null) {
            pieceRight = null;
        }
        if (pieceBack != null) {
            pieceBack = null;
        }
        if (pieceLow != null) {
            pieceLow = null;
        }
        if (pieceFar != null) {
            pieceFar = null;
        }
        if (pieceCenter != null) {
            pieceCenter = null;
        }
        if (logoImage != null) {
            logoImage = null;
        }
    }

    public void paint(Graphics graphics) {
        // Drawing assumes a fixed 128×128 screen; the clip is reset because drawing code elsewhere
        // may narrow it.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(font);
        // While the logo shows, nothing else is drawn.
        if (showingLogo) {
            if (System.currentTimeMillis() - startTime > 3000) {
                showingLogo = false;
                startTime = System.currentTimeMillis();
            }
            // The shift binds after the subtraction, so this centres the logo vertically: a
            // 40-pixel-tall logo is drawn at y = 44.
            graphics.drawImage(logoImage, 0, 128 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // The list is drawn until a row is chosen; drawMenu itself decides between list and
        // animation through splash.
        if (!inSubMenu) {
            drawMenu(graphics);
        } else {
            drawCurrentPage(graphics);
        }
    }

    /**
     * Keys are handled in priority order: logo phase, splash animation, menu list, then the open
     * sub-page; each press ends in a repaint.
     */
    public void keyPressed(int keyCode) {
        // Any key cuts the logo short; the animation then plays.
        if (showingLogo) {
            showingLogo = false;
        } else if (splash) {
            releaseImages();
            stopThread();
            splash = false;
            repaint();
        } else if (!inSubMenu) {
            // Right soft key (-7): on the in-game menu it selects row 1 and opens it, which
            // drawCurrentPage turns into resumeFromMenu; on the title menu it does nothing.
            switch (keyCode) {
                case -7:
                    if (!mainMenu) {
                        menuIndex = 1;
                        inSubMenu = true;
                        break;
                    } else {
                        break;
                    }
            }
            // Left soft key (-6) opens the highlighted row.
            switch (keyCode) {
                case -6:
                    if (!inSubMenu) {
                        // In the main menu with no save data, the left soft key on row 1 does
                        // nothing, which matches the greyed entry drawn by drawMenu.
                        if (menuIndex != 1 || !noSaveData || !mainMenu) {
                            inSubMenu = true;
                            break;
                        } else {
                            inSubMenu = false;
                            break;
                        }
                    } else {
                        break;
                    }
            }
            // Codes -2 and -4 step to the next row and -1 and -3 to the previous one, wrapping:
            // next from 5 gives 0, previous from 0 gives 5.
            switch (keyCode) {
                case -4:
                case -2:
                    if (menuIndex != 5) {
                        menuIndex = (byte) (menuIndex + 1);
                        break;
                    } else {
                        menuIndex = 0;
                        break;
                    }
                case -3:
                case -1:
                    if (menuIndex != 0) {
                        menuIndex = (byte) (menuIndex - 1);
                        break;
                    } else {
                        menuIndex = 5;
                        break;
                    }
            }
        } else {
            // Rows 1 and 5 have no key handling because their pages act during paint.
            switch (menuIndex) {
                case 0:
                    switch (keyCode) {
                        case -7:
                            inSubMenu = false;
                            break;
                        case -6:
                            // Confirming the overwrite prompt only sets noSaveData. On the next
                            // paint, case 0 sees no save and either starts the game (main menu) or
                            // calls restartLevel (in-game menu).
                            noSaveData = true;
                            break;
                    }
                    break;
                case 2:
                    handleSoundKey(keyCode);
                    break;
                // Codes -2 and -1 step pages within 0..6 without wrapping; the right soft key
                // leaves and resets to page 0.
                case 3:
                    switch (keyCode) {
                        case -7:
                            helpPage = 0;
                            inSubMenu = false;
                            break;
                        case -2:
                            if (helpPage != 6) {
                                helpPage = (byte) (helpPage + 1);
                                break;
                            }
                            break;
                        case -1:
                            if (helpPage != 0) {
                                helpPage = (byte) (helpPage - 1);
                                break;
                            }
                            break;
                    }
                    break;
                // Leaving credits stops the scroll thread and resets textY, so the next visit
                // scrolls in from the bottom again.
                case 4:
                    switch (keyCode) {
                        case -7:
                            stopThread();
                            initTextPositions();
                            inSubMenu = false;
                            break;
                    }
                    break;
            }
        }
        // Outside the splash, credits and exit screen no thread runs, so this repaint is the only
        // redraw trigger.
        repaint();
    }

    void drawSettings(Graphics graphics) {
        drawBackground(graphics);
        graphics.setFont(font);
        graphics.setColor(120, 200, 240);
        graphics.drawRoundRect(34, 41, 60, 30, 10, 10);
        graphics.drawRect(4, 4, 120, 120);
        graphics.drawRect(8, 8, 112, 112);
        // The bar is outlined and filled in the same colour; the white label drawn next sits on
        // it.
        graphics.drawRoundRect(36, 50 + (settingRow * 14), 56, 12, 7, 10);
        graphics.fillRoundRect(36, 50 + (settingRow * 14), 56, 12, 7, 10);
        graphics.setColor(16777215);
        // The label is soundOptions[0] followed by soundOptions[1] or [2], as chosen by soundOn.
        graphics.drawString(new StringBuffer().append(soundOptions[0]).append(":").append(soundOptions[soundOn]).toString(), 45, 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("选择", 4, 115, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", 100, 115, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Seven pages selected by helpPage; page 0 shows only the lower marker, page 6 only the upper
     * one and pages 1..5 both, matching where keyPressed allows moving.
     */
    void drawHelp(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(120, 200, 240);
        graphics.drawRect(2, 2, 124, 124);
        graphics.drawRect(4, 4, 120, 120);
        graphics.setColor(16777215);
        graphics.drawString("返回", 100, 115, Graphics.TOP | Graphics.LEFT);
        if (helpPage == 0) {
            graphics.drawString("游戏简介", 8, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("扮演曹操征战沙场.", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("挑战多场著名战役.", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("实现一统天下的壮举.", 8, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("规则说明", 8, 90, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("控制曹操在地图", 8, 106, Graphics.TOP | Graphics.LEFT);
            // DirectGraphics takes ARGB colours: -1 outlines each marker in opaque white and
            // -16711936 (0xFF00FF00) fills it opaque green.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 122, 70, 122, 65, 127, -1);
            directGraphics.fillTriangle(60, 122, 70, 122, 65, 127, -16711936);
        } else if (helpPage == 1) {
            graphics.drawString("行走并找寻敌人.", 8, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("调查敌人并调整己方", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("阵型后便可与之战斗.", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("战斗中打对数字便可", 8, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("进行攻击.", 8, 74, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("敌方全灭胜利.", 8, 90, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("己方全灭失败.", 8, 106, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 122, 70, 122, 65, 127, -1);
            directGraphics.fillTriangle(60, 122, 70, 122, 65, 127, -16711936);
            directGraphics.drawTriangle(60, 5, 70, 5, 65, 0, -1);
            directGraphics.fillTriangle(60, 5, 70, 5, 65, 0, -16711936);
        } else if (helpPage == 2) {
            graphics.drawString("战胜武将可获得技能", 8, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("或兵力奖励.", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("获得技能后可在战斗", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("中使用,威力更强.", 8, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("战胜最后敌将则赢得", 8, 74, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("关卡胜利.", 8, 90, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 122, 70, 122, 65, 127, -1);
            directGraphics.fillTriangle(60, 122, 70, 122, 65, 127, -16711936);
            directGraphics.drawTriangle(60, 5, 70, 5, 65, 0, -1);
            directGraphics.fillTriangle(60, 5, 70, 5, 65, 0, -16711936);
        } else if (helpPage == 3) {
            graphics.drawString("地图界面操作介绍", 8, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("方向键行走", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("左软键调出主菜单", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("右软键返回游戏", 8, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("*键调出指令菜单", 8, 74, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("*键确认指令", 8, 90, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("#键取消操作", 8, 106, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 122, 70, 122, 65, 127, -1);
            directGraphics.fillTriangle(60, 122, 70, 122, 65, 127, -16711936);
            directGraphics.drawTriangle(60, 5, 70, 5, 65, 0, -1);
            directGraphics.fillTriangle(60, 5, 70, 5, 65, 0, -16711936);
        } else if (helpPage == 4) {
            graphics.drawString("战斗操作介绍", 8, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("数字键消去显示数字", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("*键向左切换技能", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("#键向右切换技能", 8, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("技能攻击需打三组数", 8, 74, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 122, 70, 122, 65, 127, -1);
            directGraphics.fillTriangle(60, 122, 70, 122, 65, 127, -16711936);
            directGraphics.drawTriangle(60, 5, 70, 5, 65, 0, -1);
            directGraphics.fillTriangle(60, 5, 70, 5, 65, 0, -16711936);
        } else if (helpPage == 5) {
            graphics.drawString("相克说明 ", 8, 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("步兵克弓兵", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("弓兵克骑兵", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("骑兵克步兵", 8, 58, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("风克土,土克水", 8, 74, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("水克火,火克风", 8, 90, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 5, 70, 5, 65, 0, -1);
            directGraphics.fillTriangle(60, 5, 70, 5, 65, 0, -16711936);
            directGraphics.drawTriangle(60, 122, 70, 122, 65, 127, -1);
            directGraphics.fillTriangle(60, 122, 70, 122, 65, 127, -16711936);
        } else {
            graphics.drawString("客服电话：", 8, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("0000 00000000", 8, 42, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("客服Email：", 8, 74, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("help@pub.example", 8, 90, Graphics.TOP | Graphics.LEFT);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawTriangle(60, 5, 70, 5, 65, 0, -1);
            directGraphics.fillTriangle(60, 5, 70, 5, 65, 0, -16711936);
        }
    }

    void drawBackground(Graphics graphics) {
        graphics.setColor(0, 80, 120);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws the six-row list, or, while splash is set, one frame of the start-up animation.
     */
    void drawMenu(Graphics graphics) {
        if (!splash) {
            drawBackground(graphics);
            graphics.setFont(font);
            graphics.setColor(120, 200, 240);
            graphics.drawRoundRect(30, 23, 68, 92, 10, 10);
            graphics.drawRect(2, 2, 124, 124);
            graphics.drawRect(4, 4, 120, 120);
            // The bar uses the same y formula as the row text below, so row 0 sits at y = 28 and
            // row 5 at y = 98.
            graphics.drawRoundRect(36, 70 + ((menuIndex - 3) * 14), 55, 12, 10, 10);
            graphics.fillRoundRect(36, 70 + ((menuIndex - 3) * 14), 56, 12, 10, 10);
            graphics.setColor(16777215);
            graphics.drawString("范例-三国群英传正版", 10, 7, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < menuItems.length; i++) {
                // The main menu's row 1 entry is greyed when no save exists.
                if (i != 1 || !noSaveData || !mainMenu) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(200, 180, 180);
                }
                graphics.drawString(menuItems[i], 40, 70 + ((i - 3) * 14), Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString("选择", 4, 115, Graphics.TOP | Graphics.LEFT);
            // The right soft label is shown only on the in-game menu, the one case where -7 acts
            // in the list.
            if (!mainMenu) {
                graphics.drawString("返回", 102, 128 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }
            return;
        }
        // Each call advances the animation by one step, so its speed is tied to the thread's 50 ms
        // repaints.
        graphics.setColor(120, 200, 240);
        graphics.fillRect(0, 0, 128, 128);
        switch (animStage) {
            // Trace: sceneY runs -60, -55, ... 0 over 12 frames; the 13th frame sees 0 and
            // switches to stage 1.
            case 0:
                if (sceneY < 0) {
                    sceneY += animStep;
                } else {
                    animStage = 1;
                }
                spriteSheet.drawImage(graphics, sceneX, sceneY, Graphics.TOP | Graphics.LEFT);
                return;
            // Trace: dropY runs -28, -23, ... 27 over 11 frames; the next frame sees 27 + 32 = 59
            // >= 56, switches to stage 2 and leaves the centre piece undrawn for that one frame.
            case 1:
                spriteSheet.drawImage(graphics, sceneX, sceneY, Graphics.TOP | Graphics.LEFT);
                if (dropY + 32 >= 56) {
                    animStage = 2;
                } else {
                    dropY += animStep;
                    graphics.drawImage(pieceCenter, 50, dropY, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(pieceLeft, 36, 56, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(pieceRight, 64, 56, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(pieceBack, 22, 88, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(pieceLow, 50, 88, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(pieceFar, 78, 88, Graphics.TOP | Graphics.LEFT);
                return;
            // Trace: dropY keeps rising from 27 in 5 px steps to 77, where 77 + 32 = 109 >= 105
            // stops it; only then do the caption and the prompt appear.
            case 2:
                spriteSheet.drawImage(graphics, sceneX, sceneY, Graphics.TOP | Graphics.LEFT);
                if (dropY + 32 < 105) {
                    dropY += animStep;
                    if (dropY >= 105) {
                        dropY = 105;
                    }
                } else {
                    if (titleX < 22) {
                        titleX += animStep;
                        if (titleX >= 22) {
                            titleX = 22;
                        }
                    }
                    graphics.setColor(16777215);
                    graphics.drawString("样本工作室软件", titleX, 60, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("按任意键继续...", 25, 112, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(pieceCenter, 50, dropY, Graphics.TOP | Graphics.LEFT);
                // Each outer piece moves until it passes a screen edge, then stays parked
                // off-screen; the left one stops at x = -34, y = 28 after 14 frames.
                if (pieceLeftX > -32) {
                    pieceLeftY -= 2;
                    pieceLeftX -= animStep;
                }
                graphics.drawImage(pieceLeft, pieceLeftX, pieceLeftY, Graphics.TOP | Graphics.LEFT);
                if (pieceRightX < 128) {
                    pieceRightY -= 2;
                    pieceRightX += animStep;
                }
                graphics.drawImage(pieceRight, pieceRightX, pieceRightY, Graphics.TOP | Graphics.LEFT);
                if (pieceBackX > -32) {
                    pieceBackY += 2;
                    pieceBackX -= animStep;
                }
                graphics.drawImage(pieceBack, pieceBackX, pieceBackY, Graphics.TOP | Graphics.LEFT);
                // The low piece falls 8 px a frame from 88 and stops at exactly 128 after 5
                // frames.
                if (pieceLowY < 128) {
                    pieceLowY += 8;
                }
                graphics.drawImage(pieceLow, pieceLowX, pieceLowY, Graphics.TOP | Graphics.LEFT);
                if (pieceFarX < 128) {
                    pieceFarY += 2;
                    pieceFarX += animStep;
                }
                graphics.drawImage(pieceFar, pieceFarX, pieceFarY, Graphics.TOP | Graphics.LEFT);
                return;
            default:
                return;
        }
    }

    /**
     * Called from paint, so every midlet call here runs inside a paint pass.
     */
    void drawCurrentPage(Graphics graphics) {
        if (inSubMenu) {
            switch (menuIndex) {
                // Without a save, or after the overwrite prompt set noSaveData, row 0 starts the
                // game (title menu) or restarts the level (in-game menu); with a save, the prompt
                // is shown first.
                case 0:
                    if (!mainMenu && noSaveData) {
                        midlet.restartLevel();
                        return;
                    } else if (noSaveData) {
                        midlet.startGame();
                        inSubMenu = false;
                        return;
                    } else {
                        drawOverwriteConfirm(graphics);
                        return;
                    }
                // On the title menu a missing save makes this a no-op; keyPressed already keeps
                // row 1 from opening in that case.
                case 1:
                    if (mainMenu && !noSaveData) {
                        midlet.loadSavedGame();
                    }
                    if (!mainMenu) {
                        midlet.resumeFromMenu();
                        return;
                    }
                    return;
                case 2:
                    drawSettings(graphics);
                    return;
                case 3:
                    drawHelp(graphics);
                    return;
                case 4:
                    // Credits scroll only while the repaint thread runs, so it is restarted here
                    // if stopped.
                    if (!running) {
                        startThread();
                    }
                    drawCredits(graphics, creditLines);
                    return;
                case 5:
                    if (!running) {
                        startThread();
                    }
                    // Reuses startTime, which the logo phase no longer needs, to time three
                    // seconds of the exit screen.
                    if (!thanksStarted) {
                        startTime = System.currentTimeMillis();
                        thanksStarted = true;
                    }
                    drawThanks(graphics);
                    // After three seconds the images are dropped and the midlet asked to end.
                    if (System.currentTimeMillis() - startTime > 3000) {
                        releaseImages();
                        midlet.notifyDestroyed();
                        return;
                    }
                    return;
                case 6:
                    midlet.notifyDestroyed();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Right soft key returns to the list; left soft key flips soundOn between 1 and 2; other keys
     * are ignored.
     */
    void handleSoundKey(int keyCode) {
        switch (keyCode) {
            case -7:
                inSubMenu = false;
                return;
            case -6:
                if (soundOn == 1) {
                    soundOn = 2;
                    return;
                } else {
                    soundOn = 1;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * The prompt only draws; keyPressed handles its confirm (left soft key) and cancel (right soft
     * key).
     */
    void drawOverwriteConfirm(Graphics graphics) {
        drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.drawString("确定要覆盖原有的存档?", 2, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("确定", 4, 115, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("取消", 100, 115, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens, creating it if absent, the record store named "STORE" and probes record 1; any
     * exception, including a missing record in a new store, counts as no save. The store is closed
     * again afterwards; a close failure propagates to the constructor.
     */
    void checkSaveData() throws Exception {
        try {
            recordStore = RecordStore.openRecordStore("STORE", true);
            recordStore.getRecord(1);
            noSaveData = false;
        } catch (Exception e) {
            noSaveData = true;
        }
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }

    /**
     * Scrolls the credit lines up through a band from y = 32 to y = 96, one scrollSpeed step per
     * call, and leaves the last two lines resting at its centre.
     */
    void drawCredits(Graphics graphics, String[] lines) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(font);
        graphics.setColor(120, 200, 240);
        graphics.drawRect(0, 32, 128, 64);
        graphics.fillRect(0, 32, 128, 64);
        graphics.setColor(16777215);
        for (int i = 0; i < lines.length; i++) {
            // Each call moves every line up by scrollSpeed, so the scroll advances only when paint
            // runs.
            textY[i] = textY[i] - scrollSpeed;
            // The last two lines stop so they end stacked on the band's middle: the second-to-last
            // ends just above y = 64, the last starting at 64.
            if (textY[lines.length - 2] <= 64 - font.getHeight()) {
                textY[lines.length - 2] = 64 - font.getHeight();
            }
            if (textY[lines.length - 1] <= 64) {
                textY[lines.length - 1] = 64;
            }
            // Only lines at least partly inside the band are drawn; x = (128 - width) >> 1 centres
            // each one.
            if (textY[i] > 32 - font.getHeight() && textY[i] < 96) {
                graphics.drawString(lines[i], 128 - font.stringWidth(lines[i]) >> 1, textY[i], Graphics.TOP | Graphics.LEFT);
            }
        }
        // The black bars drawn over the top and bottom 32 px hide any line straddling the band's
        // edges.
        graphics.setColor(0);
        graphics.drawRect(0, 0, 128, 32);
        graphics.fillRect(0, 0, 128, 32);
        graphics.drawRect(0, 96, 128, 32);
        graphics.fillRect(0, 96, 128, 32);
        graphics.setColor(120, 200, 240);
        graphics.drawString("返回", 98, 110, Graphics.TOP | Graphics.LEFT);
    }

    void initTextPositions() {
        textY[0] = 111;
        for (int i = 1; i < textY.length; i++) {
            textY[i] = textY[0] + (i * font.getHeight()) + 5;
        }
    }

    /**
     * Sets its own full-screen clip and background, so it draws correctly whatever paint did
     * before it.
     */
    void drawThanks(Graphics graphics) {
        graphics.setColor(120, 200, 240);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        graphics.drawString("感谢使用示例社产品", 10, 36, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("请访问", 45, 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("www.pub.example", 25, 64, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("获得更多娱乐！", 25, 78, Graphics.TOP | Graphics.LEFT);
    }
}
