/*
 * Runs one battle on a 128-pixel Nokia full canvas: a thread repaints about every 60 ms, and each
 * paint both draws and advances the game for the current screenState. Play goes from the vs intro
 * and the troops marching in, through boss taunts when the card has no troops, to a command screen
 * where a four-digit sequence must be keyed before a gauge fills. A completed sequence plays the
 * chosen tactic and then the enemy's reply (stateTactic); a wrong digit or a full gauge gives the
 * enemy its attack (stateAttack). Per-animation frame counters time both the motion and the damage
 * steps, and the methods that draw damage numbers raise resetPending or resultPending to move the
 * round on. Troops, reserve counts, turn and difficulty levels are read from and written back to
 * the shared battle object, and the win and loss screens hand control back to the controller.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BattleCanvas2 extends FullCanvas implements Runnable {
    GameMidlet controller;
    BattleCanvas battle;
    Thread gameThread;

    SpriteSheet soldierSheet;
    SpriteSheet effectSheet;
    SpriteSheet numberSheet;
    SpriteSheet vsSheet;

    Image enemyPortrait;
    Image playerPortrait;
    Image tileImage;

    /**
     * Intro portrait x positions. The constructor sets -28 and 128 so both start just off the
     * 128-px screen, and animateIntro and animateOutro move them.
     */
    int leftSlideX = 0;
    int rightSlideX = 0;

    boolean running;
    boolean stageDone;
    boolean disposed;
    boolean actionUsed;
    /**
     * Set by drawAttackLabel on the single frame that shows a round's label, after which
     * drawScreen runs the round itself; resetRound clears it for the next round.
     */
    boolean actionShown = false;
    boolean introDone;
    boolean introSlideDone;
    boolean introVisible = true;
    /**
     * In stateTactic, resetPending marks the enemy's reply to the player's move and resultPending
     * marks the end of the round; in stateAttack, resetPending alone ends the round. The
     * number-drawing methods raise them when their counters finish.
     */
    boolean resetPending;
    boolean resultPending;
    boolean attacking;
    boolean bossBattle;
    boolean victoryShown;
    boolean defeatShown;
    /**
     * Set on a press and cleared by keyReleased; together with actionUsed it lets the win and loss
     * exits fire once.
     */
    boolean keyHeld;
    /**
     * Toggled after each wind sprite so drawEffects alternates between its two draw calls; the
     * value carries over from one frame to the next.
     */
    boolean flip = true;

    /**
     * Current screen, compared against the six state fields below, which hold the fixed values 0
     * to 5.
     */
    byte screenState;
    byte stateIntro = 0;
    byte stateSelect = 1;
    byte stateWin = 2;
    byte stateLose = 3;
    byte stateTactic = 4;
    byte stateAttack = 5;

    /**
     * y of the vs image; animateIntro lowers it from 0 and stops it at 41.
     */
    int vsY = 0;

    /**
     * Frame counters of the four attack animations: phaseCounter for the player's plain charge,
     * waitCounter for the enemy lunge, frameCounter for the player's element and altFrameCounter
     * for the boss's element. Each animate method raises its own counter, damage is computed and
     * applied at fixed values of it, and the method that draws its damage numbers sets it back to
     * 0.
     */
    byte phaseCounter;
    byte waitCounter;
    byte frameCounter;
    byte altFrameCounter;
    /**
     * Frames the floating damage numbers have been shown; shared by the four number-drawing
     * methods, each of which resets it to 0 after five frames.
     */
    byte textFrame;
    /**
     * Living soldiers in slots 0 to 3, the front column, as counted by countAlive; the damage
     * formulas scale with these.
     */
    byte aliveAttackers;
    byte enemyAliveCount;
    /**
     * Round roll set by resetRound. A boss uses its element when the roll is below 25 + gameTurn,
     * and drawAttackLabel tests the same value, so the label and the attack agree within a round.
     */
    int randomRoll;

    /**
     * Highlighted tactic slot, 0 to 4. Slot 0 can always be selected; slots 1 to 4 only when their
     * element is unlocked.
     */
    int cursorIndex;
    Random random;

    String attributeText = "无";
    String bonusTroopText = "无";
    String generalName;

    /**
     * Digits of commandSequence entered correctly so far. 4 means the sequence is complete, and 5
     * locks entry while the screen switches to stateTactic.
     */
    byte commandIndex;
    byte keyIndex;
    /**
     * Four digits to key in, each in 0 to digitCount - 1; key 1 matches 0 and key 9 matches 8.
     */
    byte[] commandSequence;
    /**
     * Soldier kinds 0 to 2 for twelve slots indexed 4 × column + row, where column 0 is the front
     * one facing the other side. An empty player slot holds -1.
     */
    byte[] enemyKinds;
    byte[] playerKinds;
    /**
     * HP per slot, 100 at the start. A value of 0 or less counts as dead, and resolveRound clamps
     * negatives to 0.
     */
    byte[] enemyHp;
    byte[] playerHp;
    /**
     * soldierDamage holds the player's damage to each front enemy slot, and hitDamage the enemy's
     * damage to each front player slot. hitDamage[0] is also reused for the boss's area hit on
     * every player slot.
     */
    int[] soldierDamage;
    int[] hitDamage;
    /**
     * Positions of up to eight effect sprites (gusts, rocks, drops or flames); -50 parks a sprite
     * off-screen.
     */
    int[] soldierX;
    int[] soldierY;

    /**
     * enemyTotal is the card's troop count, 0 for a boss. totalSoldiers counts the player's
     * soldiers at the start and gives the losses on the result screen.
     */
    int enemyTotal;
    int totalSoldiers;
    int totalPlayerDamage = 0;

    /**
     * Boss HP: enemyTotalHp falls as the boss is hit, while enemyTotalHpCalc keeps the starting
     * value for the enemy's damage and the result screen.
     */
    int enemyTotalHp;
    int enemyTotalHpCalc;
    int damageTotal = 0;
    /**
     * Damage of the player's element on a boss: 150, or 300 when applyEnemyDamage finds that the
     * element beats the boss's.
     */
    int damageBase = 150;
    /**
     * 0 is the plain charge, and 1 to 4 are the wind, land, water and fire tactics. It follows
     * cursorIndex on the command screen.
     */
    int selectedTactic;
    /**
     * Number of times the current tactic's sequence has been completed, minus one; -1 means none
     * yet. The plain charge starts at 0, an element at 2.
     */
    int actionTimer;
    /**
     * The boss's element, 1 to 4, copied from the card's attr.
     */
    int tacticType;


    /**
     * Gauge ticks since the last resetRound. At -1 the bar is empty, and the next tick brings it
     * to 0.
     */
    int tickCount = -1;
    /**
     * Frames waited with the sequence locked before stateTactic is entered.
     */
    byte phaseCount = 0;
    /**
     * x of each side's front column. drawEntrance brings them to 38 and 66, attack animations push
     * them off, and the number-drawing methods put them back.
     */
    int enemyBaseX;
    int playerBaseX;
    int attackBoxX;
    int defeatBoxX;
    /**
     * slideX and calloutX are the x positions of the two taunt boxes in drawDuelTaunts, and later
     * of the two sprites in drawDefeatScene.
     */
    int slideX;
    int calloutX;
    int messageIndex = 0;

    /**
     * Set on every frame of the intro slide, so once the slide ends it holds the time it finished.
     */
    long introStartTime = 0;
    long lastTickTime;

    /**
     * Milliseconds per gauge tick.
     */
    int tickInterval = 0;
    int pendingSpawn = 0;
    /**
     * slideStep moves the intro images and shiftStep the marching troops, both per frame.
     */
    byte slideStep = 7;
    byte shiftStep = 8;
    byte stepSize;
    byte maxSoldiers = 12;
    /**
     * Modulus of the sequence digits, from digitLevel + 2 capped at 9; key 0 can raise it.
     */
    byte digitCount;
    /**
     * Gauge pixels per tick, set by setGaugeStep.
     */
    byte gaugeStep;
    /**
     * Typewriter state of the defeat text: the characters shown in the current line, that line's
     * y, and its index.
     */
    byte textCharIndex = 0;
    byte textY = 30;
    byte textLineIndex = 0;

    /**
     * Unlocked elements. They are static, so every instance shares them and they persist across
     * battles while the class stays loaded.
     */
    static boolean windUnlocked;
    static boolean landUnlocked;
    static boolean waterUnlocked;
    static boolean fireUnlocked;
    /**
     * Row of the tile sheet used for the battlefield floor.
     */
    byte terrainType;
    byte spareCounter;

    /**
     * y offset of the floating damage numbers. It starts at 28 and falls 2 px per frame, so the
     * numbers drift up.
     */
    int textOffsetY;
    /**
     * Frame count for drawTaunt, drawDuelTaunts and drawDefeatScene. drawTaunt and drawDuelTaunts
     * set it back to 0 when they end, so the next scene starts from 1.
     */
    int animTimer;
    
    Sound windSound;
    Sound landSound;
    Sound fireSound;
    Sound waterSound;
    Sound normalSound;
    Sound winSound;
    Sound confirmSound;


    BattleCanvas2(GameMidlet controller, BattleCanvas battle) {
        this.battle = battle;
        this.controller = controller;
        leftSlideX = -28;
        rightSlideX = 128;
        tickInterval = 600;
        // The card for the selected cell is battle.cards[cellGrid[selCol][selRow]]; the same
        // lookup supplies the troops and boss data in initSoldiers and applyBonus.
        generalName = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].text;
        commandSequence = new byte[4];
        enemyKinds = new byte[12];
        playerKinds = new byte[12];
        random = new Random();
        playerHp = new byte[12];
        enemyHp = new byte[12];
        soldierDamage = new int[4];
        hitDamage = new int[4];
        soldierX = new int[8];
        soldierY = new int[8];
        enemyTotal = 0;
        totalSoldiers = 0;
        selectedTactic = 0;
        cursorIndex = 0;
        actionTimer = -1;
        loadImages();
        textOffsetY = 28;
        // The gauge speed comes from speedLevel and is read once per battle.
        setGaugeStep();
        // digitCount is the modulus for the sequence digits, so it must be at least 1. The cap
        // of 9 keeps every digit reachable by keys 1..9.
        digitCount = (byte) (battle.digitLevel + 2);
        if (digitCount > 9) digitCount = 9;
        // resetRound needs digitCount already set to build the sequence.
        resetRound();
        initSoldiers();
        // Both front columns start off-screen, the player at 128 and the enemy at -24;
        // drawEntrance marches them to 66 and 38.
        playerBaseX = 128;
        enemyBaseX = -24;
        // Starting points for the boss taunt boxes: slideX -96 reaches 0 after two 48-px steps,
        // and calloutX 128 reaches 32.
        calloutX = 128;
        slideX = -96;
        attackBoxX = 128;
        defeatBoxX = -72;
        // The map tile under the selected cell picks the floor row. Tiles 0 and 2 share row 0, and
        // tiles 3 and 4 share row 4; any other value leaves terrainType at 0. This array is
        // indexed [selRow][selCol], the reverse of cellGrid.
        switch (battle.tileMap.tiles[battle.selRow][battle.selCol]) {
            case 0:
            case 2:
                terrainType = 0;
                break;
            case 1:
                terrainType = 1;
                break;
            case 3:
            case 4:
                terrainType = 4;
                break;
            case 5:
                terrainType = 5;
        }
     }

    /**
     * Sounds load first. vsSheet is loaded outside the try; an exception inside it skips the
     * remaining loads and is ignored, leaving those fields unset.
     */
    void loadImages() {
        loadSounds();
        vsSheet = new SpriteSheet();
        vsSheet.loadImage("vs.dat");
        try {
            SpriteSheet frameSheet = new SpriteSheet();
            frameSheet.loadImage("/f.dat");
            playerPortrait = frameSheet.extractFrame(28, 32, 0);
            this.enemyPortrait = battle.detailSprite.image;
            this.numberSheet = new SpriteSheet();
            this.numberSheet.loadImage("number.dat");
            this.effectSheet = new SpriteSheet();
            this.effectSheet.loadImage("fx.dat");
            this.soldierSheet = battle.soldierSprite;
        } catch (Exception ignored) {
        }
    }

    /**
     * Must follow construction; the paint loop runs only while running stays true.
     */
    void startThread() {
        this.screenState = stateIntro;
        this.running = true;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * A larger speedLevel fills the gauge faster and so gives less time to enter the sequence. See
     * the 68 px threshold in updateTick.
     */
    void setGaugeStep() {
        switch (battle.speedLevel) {
            case 1:
            case 2:
                gaugeStep = 6;
                break;
            case 3:
            case 4:
                gaugeStep = 8;
                break;
            case 5:
            case 6:
                gaugeStep = 9;
                break;
            case 7:
                gaugeStep = 10;
                break;
            default:
                gaugeStep = 12;
        }

    }

    void resetRound() {
        // Java uses only the low five bits of an int shift count, so << 1000 shifts by 8 before
        // the remainder by 100 is taken.
        randomRoll = Math.abs(random.nextInt() << 1000) % 100;
        // A new sequence is built from the current digitCount, so a raise made with key 0 takes
        // effect here.
        randomizeSequence(digitCount);
        // Restarting the gauge gives the player a full time window for the new sequence.
        tickCount = -1;
        commandIndex = 0;
        actionShown = false;
        // Parks all eight effect sprites before the next animation places them.
        for (int i = 0; i < 8; ++i) {
            soldierX[i] = -50;
            soldierY[i] = -50;
        }

    }

    void initSoldiers() {
        int i;
        // Each used formation slot (slotTypes 1 to 3) becomes kind 0 to 2 with 100 HP and is taken
        // off battle's reserve count of that kind; resolveRound adds survivors back on a win. An
        // empty slot gives kind -1 and no HP.
        for (i = 0; i < 12; ++i) {
            playerKinds[i] = (byte) (battle.slotTypes[i] - 1);
            if (playerKinds[i] == 0) {
                --battle.typeOneCount;
            }

            if (playerKinds[i] == 1) {
                --battle.typeTwoCount;
            }

            if (playerKinds[i] == 2) {
                --battle.typeThreeCount;
            }

            if (playerKinds[i] >= 0) {
                playerHp[i] = 100;
                ++totalSoldiers;
            }
        }

        byte typeOne = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].infantry;
        byte typeTwo = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].archers;
        byte typeThree = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].cavalry;
        enemyTotal = typeOne + typeTwo + typeThree;
        // A card with no troops is a boss battle with attrLevel × 100 HP and its element in
        // tacticType.
        if (enemyTotal != 0) {
            // Enemy HP fills slots from index 0, so the troop starts packed into the front column
            // first.
            for (i = 0; i < typeOne + typeTwo + typeThree; ++i) {
                enemyHp[i] = 100;
            }
        } else {
            bossBattle = true;
            enemyTotalHp = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].attrLevel * 100;
            enemyTotalHpCalc = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].attrLevel * 100;
            tacticType = battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].attr;
        }

        // Kinds are interleaved in both kinds of battle; with no troops, the loop in assignKinds
        // does nothing.
        this.assignKinds(typeOne, typeTwo, typeThree);
    }

    public void paint(Graphics g) {
        drawScreen(g);
    }

    /**
     * Six by three tiles of 24 px cover y 21 to 92; the sixth column falls past the 128-px clip.
     */
    void drawGrid(Graphics g) {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 3; j++) {
                battle.tileMap.tileSheet.drawClipped(g, 24 * i, 21 + 24 * j, 24, 24, 0, 24 * terrainType);
            }
        }
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            // A garbage collection is requested on every frame.
            System.gc();
            repaint();
            serviceRepaints();
            t = System.currentTimeMillis() - t;
            // Frames are paced to 60 ms: a 20 ms paint is followed by a 40 ms sleep, while a paint
            // of 60 ms or more only yields.
            if (t < 60L) {
                try {
                    synchronized (this) {
                        // Thread.sleep is static, so this sleeps the current thread, and the
                        // monitor on this stays held while it sleeps.
                        gameThread.sleep(60L - t);
                    }
                } catch (Exception ignored) {
                }
            } else {
                gameThread.yield();
            }
        }
    }

    /**
     * Runs once. enemyPortrait and soldierSheet belong to battle and are left alone.
     */
    void dispose() {
        if (! disposed) {
            // stopAllSounds calls stop on every sound field, so it has to run before they are
            // cleared; the disposed flag keeps a second call from reaching it with null fields.
            stopAllSounds();
            this.normalSound = null;
            this.windSound = null;
            this.landSound = null;
            this.waterSound = null;
            this.fireSound = null;
            this.winSound = null;
            this.confirmSound = null;
            this.numberSheet = null;
            this.vsSheet = null;
            this.effectSheet = null;
            this.playerPortrait = null;
            disposed = true;
            System.gc();
        }
    }

    void drawScreen(Graphics g) {
        // The screen is treated as 128 × 128 px.
        g.setClip(0, 0, 128, 128);
        if (this.screenState == this.stateIntro) {
            this.fillBlackRect(g, 0, 0, 128, 128);
            g.setColor(255, 220, 190);
            g.fillRect(0, 21, 128, 64);
            this.drawIntro(g);
            // Once animateOutro hides the vs images, the troops march in. After that, a boss
            // battle plays the taunts, while a normal battle goes straight to command entry.
            if (!this.introVisible) {
                try {
                    this.drawGrid(g);
                    this.drawSideCharacters(g);
                    if (this.stageDone) {
                        this.drawSoldiers(g);
                        if (this.bossBattle) {
                            this.drawDuelTaunts(g);
                        } else {
                            // These are the positions drawDefeatScene's sprites start from;
                            // drawDuelTaunts sets the same values when it ends.
                            this.calloutX = -24;
                            this.slideX = -24;
                            this.screenState = this.stateSelect;
                        }
                    } else {
                        this.drawEntrance(g);
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (this.screenState == this.stateSelect) {
            // Command entry clears only the icon strip and the digit panel, and updateTick can
            // switch to stateAttack or stateTactic during this paint.
            this.fillBlackRect(g, 0, 0, 128, 21);
            this.fillBlackRect(g, 29, 91, 70, 40);
            this.updateTick(g);
            this.drawProgressBar(g);
            this.drawTacticIcons(g);
        } else if (this.screenState == this.stateLose) {
            // A loss first shows the taunt over the field; drawTaunt sets defeatShown after 20
            // frames, and the defeat scene then plays on a blue fill.
            if (this.defeatShown) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(255);
                g.fillRect(0, 0, 128, 128);
                this.drawDefeatScene(g);
            } else {
                this.drawGrid(g);
                this.drawSoldiers(g);
                this.drawTaunt(g);
            }
        } else if (this.screenState == this.stateTactic) {
            // The first frame of a round only shows its label and the command bar. drawAttackLabel
            // sets actionShown, so later frames run the round; tickCount -1 empties the gauge
            // drawn here.
            if (!this.actionShown) {
                this.tickCount = -1;
                this.drawAttackLabel(g);
                this.drawTacticIcons(g);
                this.drawProgressBar(g);
                this.drawSideCharacters(g);
            } else {
                this.drawGrid(g);
                this.drawTacticRound(g);
            }
        } else if (this.screenState == this.stateAttack) {
            // The same single label frame as above, for the enemy's turn.
            if (!this.actionShown) {
                this.tickCount = -1;
                this.drawAttackLabel(g);
                this.drawTacticIcons(g);
                this.drawSideCharacters(g);
                this.drawProgressBar(g);
            } else {
                this.drawGrid(g);
                this.drawBattleRound(g);
            }
        } else if (this.screenState == this.stateWin) {
            // A win shows the taunt box for 20 frames before the result screen.
            if (this.victoryShown) {
                this.drawResult(g);
            } else {
                this.drawGrid(g);
                this.drawSoldiers(g);
                this.drawTaunt(g);
            }
        }

    }

    /**
     * Rebuilds battle.slotTypes from the reserve counts, packed by kind. With counts 3, 2 and 1,
     * slots 0 to 2 get 1, slots 3 and 4 get 2, slot 5 gets 3, and the other six get 0. A total
     * above 12 fills all twelve slots and leaves the counts unchanged.
     */
    void fillFormation() {
        byte typeOne = battle.typeOneCount;
        byte typeTwo = battle.typeTwoCount;
        byte typeThree = battle.typeThreeCount;

        for (int i = 0; i < 12; ++i) {
            if (i < typeOne) {
                battle.slotTypes[i] = 1;
            } else if (i < typeOne + typeTwo) {
                battle.slotTypes[i] = 2;
            } else if (i < typeOne + typeTwo + typeThree) {
                battle.slotTypes[i] = 3;
            } else {
                battle.slotTypes[i] = 0;
            }
        }

    }

    /**
     * Runs on every paint of the result screen, so the counts and fillFormation repeat each frame.
     */
    void drawResult(Graphics g) {
        int playerAlive = 0;
        int enemyAlive = 0;
        for (int i = 0; i < 12; ++i) {
            if (playerHp[i] > 0) {
                ++playerAlive;
            }

            if (enemyHp[i] > 0) {
                ++enemyAlive;
            }
        }

        g.setColor(255);
        g.fillRect(0, 0, 128, 128);
        g.setColor(16776960);
        g.drawRect(0, 23, 127, 67);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        int x = 15;
        int y = 25;
        int lineHeight = 13;
        if (!this.bossBattle) {
            // A normal battle reports 100 per enemy soldier; a boss reports its starting HP.
            g.drawString("剿灭敌人：" + String.valueOf(enemyTotal * 100), x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("剿灭敌人：" + String.valueOf(enemyTotalHpCalc), x, y, Graphics.TOP | Graphics.LEFT);
        }

        // Losses are (soldiers at the start - survivors) × 100, so 8 at the start with 5 alive
        // shows 300.
        g.drawString("损失士兵：" + String.valueOf((totalSoldiers - playerAlive) * 100), x, y + lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString("俘虏士兵：" + bonusTroopText, x, y + 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString("获得属性：" + attributeText, x, y + 3 * lineHeight, Graphics.TOP | Graphics.LEFT);
        // Completion is gameTurn × 2 %, with gameTurn already raised by resolveRound for this win.
        g.drawString("本关完成：" + String.valueOf(battle.gameTurn * 2) + "%", x, y + 4 * lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString("按任意键继续!", y, 113, Graphics.TOP | Graphics.LEFT);
        // By now the reserve counts include the survivors and any boss bonus, so the formation is
        // rebuilt from them.
        this.fillFormation();
    }

    /**
     * Only messageIndex 0 to 2 draws a line, with the text 4 px inside the box at x.
     */
    void drawCallout(Graphics g, String[] lines, int x) {
        switch (this.messageIndex) {
            case 0:
                g.drawString(lines[0], x + 4, 68, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawString(lines[1], x + 4, 68, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.drawString(lines[2], x + 4, 68, Graphics.TOP | Graphics.LEFT);
        }

    }

    void drawTaunt(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        // animTimer 0 marks a fresh taunt, so both boxes are placed off-screen first.
        if (this.animTimer == 0) {
            this.attackBoxX = 128;
            this.defeatBoxX = -96;
        }

        ++this.animTimer;
        // Three 32-px steps on frames 1 to 3 move the win box from 128 to 32 and the loss box from
        // -96 to 0.
        if (this.animTimer < 4) {
            if (this.screenState == this.stateWin) {
                this.attackBoxX -= 32;
            } else if (this.screenState == this.stateLose) {
                this.defeatBoxX += 32;
            }
        }

        if (this.animTimer < 20) {
            if (this.screenState == this.stateWin) {
                battle.drawFramedBox(g, this.attackBoxX, 64, 96, 24);
                g.setColor(0);
                g.drawString("不自量力！", this.attackBoxX + 4, 68, Graphics.TOP | Graphics.LEFT);
            } else if (this.screenState == this.stateLose) {
                battle.drawFramedBox(g, this.defeatBoxX, 64, 78, 24);
                g.setColor(0);
                g.drawString("真是找死！", this.defeatBoxX + 4, 68, Graphics.TOP | Graphics.LEFT);
            }
        }

        // At frame 20 the timer is cleared, and the matching shown flag moves drawScreen on to the
        // result or defeat scene.
        if (this.animTimer >= 20) {
            this.animTimer = 0;
            if (this.screenState == this.stateWin) {
                this.victoryShown = true;
            } else if (this.screenState == this.stateLose) {
                this.defeatShown = true;
            }
        }

    }

    void drawDuelTaunts(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        ++this.animTimer;
        if (this.animTimer == 1) {
            // One index picks the matching line from all three sets, so the exchange stays paired.
            this.messageIndex = Math.abs(random.nextInt()) % 3;
        }

        // Frames 1 and 2 slide the first box from -96 to 0.
        if (this.animTimer <= 2) {
            this.slideX += 48;
        }

        if (this.animTimer < 15) {
            battle.drawFramedBox(g, this.slideX, 64, 96, 24);
            g.setColor(0);
            this.drawCallout(g, new String[]{"来将何人?", "布阵！", "何人敢战我！"}, this.slideX);
        }

        // Frames 15 and 16 slide the second box from 128 to 32, where it stays for the third line.
        if (this.animTimer < 17 && this.animTimer >= 15) {
            this.calloutX -= 48;
        }

        if (this.animTimer > 15 && this.animTimer < 30) {
            battle.drawFramedBox(g, this.calloutX, 64, 102, 24);
            g.setColor(0);
            this.drawCallout(g, new String[]{"刀下亡魂", "区区小阵", "鼠辈焉敢猖狂！"}, this.calloutX);
        }

        // No box is drawn on frames 15 and 30, which leaves a blank beat between the lines.
        if (this.animTimer > 30 && this.animTimer < 45) {
            String[] lines = new String[]{"何须知我名", "岂奈我何！", "受死吧！"};
            battle.drawFramedBox(g, this.calloutX, 64, 102, 24);
            g.setColor(0);
            this.drawCallout(g, lines, this.calloutX);
        }

        // The positions are reset so later scenes start from known values; calloutX and slideX
        // also feed drawDefeatScene.
        if (this.animTimer == 45) {
            this.screenState = this.stateSelect;
            this.animTimer = 0;
            this.calloutX = -24;
            this.slideX = -24;
        }

    }

    void drawAttackLabel(Graphics g) {
        // The label index matches selectedTactic, and indices 1 to 4 also match the boss's
        // tacticType.
        String[] labels = new String[]{"冲   锋", "砂   暴", "落   石", "海   啸", "赤   焰"};
        if (this.screenState == this.stateTactic) {
            this.fillBlackRect(g, 29, 91, 70, 40);
            battle.drawFramedBox(g, 45, 92, 54, 24);
            g.setColor(138, 98, 54);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.drawString(labels[this.selectedTactic], 50, 95, Graphics.TOP | Graphics.LEFT);
            this.actionShown = true;
        } else if (this.screenState == this.stateAttack) {
            // In stateAttack, index 0 is relabelled for a plain enemy attack. A boss whose roll
            // lets it use its element shows that element instead, using the same test as
            // playEnemyTurn.
            int labelIndex = 0;
            this.fillBlackRect(g, 29, 91, 70, 40);
            battle.drawFramedBox(g, 29, 92, 54, 24);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            labels[0] = "攻   击";
            if (this.bossBattle && this.randomRoll < 25 + this.battle.gameTurn) {
                labelIndex = this.tacticType;
            }

            g.setColor(138, 98, 54);
            g.drawString(labels[labelIndex], 34, 95, Graphics.TOP | Graphics.LEFT);
            this.actionShown = true;
        }

    }

    void resolveRound(Graphics g) {
        int playerTotal = 0;
        int enemyRemaining = 0;

        int i;
        // Negative HP is clamped to 0 first, so the sums and later checks see dead slots as 0.
        for (i = 0; i < 12; ++i) {
            if (playerHp[i] < 0) {
                playerHp[i] = 0;
            }

            playerTotal += playerHp[i];
        }

        if (!this.bossBattle) {
            for (i = 0; i < 12; ++i) {
                if (enemyHp[i] < 0) {
                    enemyHp[i] = 0;
                }

                enemyRemaining += enemyHp[i];
            }
        } else {
            // A boss's remaining strength is its own HP pool.
            enemyRemaining = this.enemyTotalHp;
        }

        // Win branch, taken on the frame the enemy total reaches 0 or less.
        if (enemyRemaining <= 0) {
            playIfEnabled(winSound);
            this.fillBlackRect(g, 28, 91, 70, 28);

            // Survivors go back into battle.slotTypes and their reserve counts, and dead or empty
            // slots become 0. stateWin is set only when some soldier survived, so if none did, the
            // check below makes it a loss.
            for (i = 0; i < this.maxSoldiers; ++i) {
                if (playerHp[i] > 0) {
                    this.screenState = this.stateWin;
                    battle.slotTypes[i] = (byte) (playerKinds[i] + 1);
                    if (playerKinds[i] == 0) {
                        ++battle.typeOneCount;
                    }

                    if (playerKinds[i] == 1) {
                        ++battle.typeTwoCount;
                    }

                    if (playerKinds[i] == 2) {
                        ++battle.typeThreeCount;
                    }
                } else {
                    battle.slotTypes[i] = 0;
                }
            }

            // gameTurn rises on every win, boss or not.
            ++battle.gameTurn;
            // At these turns both levels grow. Next battle that means more digits in the sequence
            // (digitLevel), a faster gauge and harder boss hits (speedLevel).
            if (battle.gameTurn == 5 || battle.gameTurn == 10 || battle.gameTurn == 25 || battle.gameTurn == 45) {
                ++battle.digitLevel;
                ++battle.speedLevel;
            }

            this.applyBonus();
        }

        // Checked after the win branch, so when both sides are wiped out the loss takes
        // precedence.
        if (playerTotal <= 0) {
            this.screenState = this.stateLose;
        }

    }

    void applyBonus() {
        String[] attributes = new String[]{"无", "风", "土", "水", "火"};
        String[] troops = new String[]{"步", "弓", "骑"};
        // Only a boss win gives rewards; a normal win keeps both texts at their initial value.
        if (this.bossBattle) {
            switch (this.tacticType) {
                case 1:
                    // Each element unlocks once, and attributeText reports only a new unlock.
                    // Flags map to cursor slots: wind 1, land 2, water 3, fire 4.
                    if (!windUnlocked) {
                        windUnlocked = true;
                        attributeText = attributes[1];
                    }
                    break;
                case 2:
                    if (!landUnlocked) {
                        landUnlocked = true;
                        attributeText = attributes[2];
                    }
                    break;
                case 3:
                    if (!waterUnlocked) {
                        waterUnlocked = true;
                        attributeText = attributes[3];
                    }
                    break;
                case 4:
                    if (!fireUnlocked) {
                        fireUnlocked = true;
                        attributeText = attributes[4];
                    }
            }

            // A boss win also adds one reserve soldier of the card's attrBonus.
            switch (battle.cards[battle.cellGrid[battle.selCol][battle.selRow]].attrBonus) {
                case 0:
                    bonusTroopText = troops[0];
                    ++battle.typeOneCount;
                    break;
                case 1:
                    bonusTroopText = troops[1];
                    ++battle.typeTwoCount;
                    break;
                case 2:
                    bonusTroopText = troops[2];
                    ++battle.typeThreeCount;
            }
        }

    }

    /**
     * Plain charge of the player's line: it pulls back to 72 on frame 1, strikes in to 62 on frame
     * 3 and rests at 66 on frame 5. applyCounterAttack computes its damage on frame 3 and applies
     * it on frame 6.
     */
    void animatePlayerLunge() {
        ++phaseCounter;
        if (phaseCounter == 1) {
            playIfEnabled(this.normalSound);
            playerBaseX = 72;
        } else if (phaseCounter == 3) {
            playerBaseX = 62;
        } else if (phaseCounter == 5) {
            playerBaseX = 66;
        }
    }

    /**
     * Wind: frame 1 knocks the enemy line back 12 px and places five gusts at x 42 or 16; every
     * later odd frame moves them 3 px left. drawBonusValue returns enemyBaseX to 38 from frame 11.
     */
    void animateCharge() {
        ++frameCounter;
        if (frameCounter == 1) {
            playIfEnabled(windSound);
            enemyBaseX -= 12;
            soldierX[0] = 42;
            soldierX[1] = 16;
            soldierX[2] = 42;
            soldierX[3] = 16;
            soldierX[4] = 16;
            soldierY[0] = 56;
            soldierY[1] = 46;
            soldierY[2] = 32;
            soldierY[3] = 66;
            soldierY[4] = 26;
        } else if (frameCounter % 2 == 1) {
            for (int i = 0; i < 5; ++i) {
                soldierX[i] -= 3;
            }
        }
    }

    /**
     * Mirror of animateCharge for the boss: the player line is knocked 12 px right, and five gusts
     * start at x 70 or 96 and drift 3 px right on every later odd frame. drawHitLabel returns
     * playerBaseX to 66.
     */
    void animateChargeReverse() {
        ++altFrameCounter;
        if (altFrameCounter == 1) {
            playIfEnabled(windSound);
            playerBaseX += 12;
            soldierX[0] = 70;
            soldierX[1] = 96;
            soldierX[2] = 70;
            soldierX[3] = 96;
            soldierX[4] = 96;
            soldierY[0] = 56;
            soldierY[1] = 46;
            soldierY[2] = 32;
            soldierY[3] = 66;
            soldierY[4] = 26;
        } else if (altFrameCounter % 2 == 1) {
            for (int i = 0; i < 5; ++i) {
                soldierX[i] += 3;
            }
        }
    }

    /**
     * Land: two rocks fall on frames 1 to 5, from (48,24) and (48,48) through (42,27) and (42,51)
     * to (38,31) and (38,55). Three more appear at x 22 on frame 6 and reach x 12 by frame 10,
     * their y rising 3 then 4.
     */
    void animateSweep() {
        ++frameCounter;
        if (frameCounter == 1) {
            playIfEnabled(landSound);
            enemyBaseX -= 12;
            soldierX[0] = 48;
            soldierX[1] = 48;
            soldierY[0] = 24;
            soldierY[1] = 48;
        } else if (frameCounter <= 4 && frameCounter % 2 == 1) {
            soldierX[0] -= 6;
            soldierX[1] -= 6;
            soldierY[0] += 3;
            soldierY[1] += 3;
        } else if (frameCounter == 5) {
            soldierX[0] -= 4;
            soldierX[1] -= 4;
            soldierY[0] += 4;
            soldierY[1] += 4;
        } else if (frameCounter == 6) {
            soldierX[2] = soldierX[3] = soldierX[4] = 22;
            soldierY[2] = 38;
            soldierY[3] = 58;
            soldierY[4] = 18;
        } else if (frameCounter < 10 && frameCounter % 2 == 0) {
            soldierX[2] -= 6;
            soldierX[3] -= 6;
            soldierX[4] -= 6;
            soldierY[2] += 3;
            soldierY[3] += 3;
            soldierY[4] += 3;
        } else if (frameCounter == 10) {
            soldierX[2] -= 4;
            soldierX[3] -= 4;
            soldierX[4] -= 4;
            soldierY[2] += 4;
            soldierY[3] += 4;
            soldierY[4] += 4;
        }
    }

    /**
     * Mirror of animateSweep; the rocks start at x 64 and 90 and move right on the same frames,
     * with the same y steps.
     */
    void animateSweepReverse() {
        ++altFrameCounter;
        if (altFrameCounter == 1) {
            playIfEnabled(landSound);
            playerBaseX += 12;
            soldierX[0] = 64;
            soldierX[1] = 64;
            soldierY[0] = 24;
            soldierY[1] = 48;
        } else if (altFrameCounter <= 4 && altFrameCounter % 2 == 1) {
            soldierX[0] += 6;
            soldierX[1] += 6;
            soldierY[0] += 3;
            soldierY[1] += 3;
        } else if (altFrameCounter == 5) {
            soldierX[0] += 4;
            soldierX[1] += 4;
            soldierY[0] += 4;
            soldierY[1] += 4;
        } else if (altFrameCounter == 6) {
            soldierX[2] = soldierX[3] = soldierX[4] = 90;
            soldierY[2] = 38;
            soldierY[3] = 58;
            soldierY[4] = 18;
        } else if (altFrameCounter < 10 && altFrameCounter % 2 == 0) {
            soldierX[2] += 6;
            soldierX[3] += 6;
            soldierX[4] += 6;
            soldierY[2] += 3;
            soldierY[3] += 3;
            soldierY[4] += 3;
        } else if (altFrameCounter == 10) {
            soldierX[2] += 4;
            soldierX[3] += 4;
            soldierX[4] += 4;
            soldierY[2] += 4;
            soldierY[3] += 4;
            soldierY[4] += 4;
        }
    }

    /**
     * Water: the first four drops start at x 48, while the other four stay parked at -50. Drops
     * move 16 px left on odd frames, and the check on frames 5, 9 and 13 returns a column that has
     * passed x 0 to 48. On frame 5 the first column is at 16 and the second restarts at 48, giving
     * two staggered waves.
     */
    public void animateRain() {
        ++frameCounter;
        if (frameCounter == 1) {
            playIfEnabled(waterSound);
            enemyBaseX -= 12;
            soldierX[0] = soldierX[1] = soldierX[2] = soldierX[3] = 48;
            soldierY[0] = soldierY[4] = 24;
            soldierY[1] = soldierY[5] = 40;
            soldierY[2] = soldierY[6] = 56;
            soldierY[3] = soldierY[7] = 72;
        } else if (frameCounter % 2 == 1) {
            for (int i = 0; i < 8; ++i) {
                soldierX[i] -= 16;
            }
        }

        if (frameCounter % 4 == 1 && frameCounter != 1) {
            if (soldierX[0] < 0) {
                soldierX[0] = soldierX[1] = soldierX[2] = soldierX[3] = 48;
            }

            if (soldierX[4] < 0) {
                soldierX[4] = soldierX[5] = soldierX[6] = soldierX[7] = 48;
            }
        }
    }

    /**
     * Mirror of animateRain: columns start at x 64 and 128 and move 16 px right. On frame 5 the
     * second column at 160 wraps to 64 while the first is at 96.
     */
    void animateRainReverse() {
        ++altFrameCounter;
        if (altFrameCounter == 1) {
            playIfEnabled(waterSound);
            playerBaseX += 12;
            soldierX[0] = soldierX[1] = soldierX[2] = soldierX[3] = 64;
            soldierX[4] = soldierX[5] = soldierX[6] = soldierX[7] = 128;
            soldierY[0] = soldierY[4] = 24;
            soldierY[1] = soldierY[5] = 40;
            soldierY[2] = soldierY[6] = 56;
            soldierY[3] = soldierY[7] = 72;
        } else if (altFrameCounter % 2 == 1) {
            for (int i = 0; i < 8; ++i) {
                soldierX[i] += 16;
            }
        }

        if (altFrameCounter % 4 == 1 && altFrameCounter != 1) {
            if (soldierX[0] > 128) {
                soldierX[0] = soldierX[1] = soldierX[2] = soldierX[3] = 64;
            }

            if (soldierX[4] > 128) {
                soldierX[4] = soldierX[5] = soldierX[6] = soldierX[7] = 64;
            }
        }
    }

    /**
     * Fire: one flame appears on each odd frame from 1 to 9, at x 32 or 6, and none of them moves.
     */
    public void animateDash() {
        ++frameCounter;
        if (frameCounter == 1) {
            playIfEnabled(fireSound);
            enemyBaseX -= 12;
            soldierX[0] = 32;
            soldierY[0] = 56;
        } else if (frameCounter == 3) {
            soldierX[1] = 6;
            soldierY[1] = 46;
        } else if (frameCounter == 5) {
            soldierX[2] = 32;
            soldierY[2] = 32;
        } else if (frameCounter == 7) {
            soldierX[3] = 6;
            soldierY[3] = 66;
        } else if (frameCounter == 9) {
            soldierX[4] = 6;
            soldierY[4] = 26;
        }
    }

    /**
     * Mirror of animateDash, with the flames at x 80 or 106.
     */
    void animateDashReverse() {
        ++altFrameCounter;
        if (altFrameCounter == 1) {
            playIfEnabled(fireSound);
            playerBaseX += 12;
            soldierX[0] = 80;
            soldierY[0] = 56;
        } else if (altFrameCounter == 3) {
            soldierX[1] = 106;
            soldierY[1] = 46;
        } else if (altFrameCounter == 5) {
            soldierX[2] = 80;
            soldierY[2] = 32;
        } else if (altFrameCounter == 7) {
            soldierX[3] = 106;
            soldierY[3] = 66;
        } else if (altFrameCounter == 9) {
            soldierX[4] = 106;
            soldierY[4] = 26;
        }
    }

    /**
     * Enemy lunge: the line pulls back to 30 on frame 1, strikes to 42 on frame 3 and rests at 38
     * on frame 5. Its damage is computed on frame 3 and applied on frame 6.
     */
    public void animateEnemyLunge() {
        ++waitCounter;
        if (waitCounter == 1) {
            playIfEnabled(this.normalSound);
            enemyBaseX = 30;
        } else if (waitCounter == 3) {
            enemyBaseX = 42;
        } else if (waitCounter == 5) {
            enemyBaseX = 38;
        }

    }

    /**
     * Runs the animation of the selected tactic, with 0 as the plain charge.
     */
    void playTactic() {
        switch (selectedTactic) {
            case 0:
                animatePlayerLunge();
                break;
            case 1:
                animateCharge();
                break;
            case 2:
                animateSweep();
                break;
            case 3:
                animateRain();
                break;
            case 4:
                animateDash();
        }

    }

    void playEnemyTurn() {
        // Below 25 + gameTurn the boss uses its element and sets attacking, so its effect is
        // drawn; otherwise it lunges. A tacticType outside 1 to 4 takes the default case and
        // advances no counter.
        if (randomRoll < 25 + battle.gameTurn) {
            attacking = true;
            switch (tacticType) {
                case 1:
                    animateChargeReverse();
                    return;
                case 2:
                    animateSweepReverse();
                    return;
                case 3:
                    animateRainReverse();
                    return;
                case 4:
                    animateDashReverse();
                    return;
                default:
                    return;
            }
        } else {
            animateEnemyLunge();
            attacking = false;
        }

    }

    void drawBattleRound(Graphics g) {
        // resetPending here is raised by drawHitLabel or drawHitNumbers once the enemy's numbers
        // finish, and it sends play back to command entry with a new sequence.
        if (resetPending) {
            restartRound();
            resetPending = false;
        } else if (bossBattle) {
            playEnemyTurn();
            resetSoldierPositions();
        } else {
            animateEnemyLunge();
        }

        // The damage steps run after the animation, so they see this frame's counter values.
        runEnemyPhase();
        drawSoldiers(g);

        if (attacking) {
            this.drawEffects(g, this.tacticType);
        }

        this.drawRoundStatus(g);
        // Checked every frame, so the battle ends on the frame a side's total reaches 0.
        this.resolveRound(g);
    }

    /**
     * Frame 11 of either element animation is where its damage numbers begin, so the effect
     * sprites are parked off-screen then.
     */
    void resetSoldierPositions() {
        int i;
        if (this.altFrameCounter == 11) {
            for (i = 0; i < 8; ++i) {
                this.soldierX[i] = -50;
                this.soldierY[i] = -50;
            }
        }

        if (this.frameCounter == 11) {
            for (i = 0; i < 8; ++i) {
                this.soldierX[i] = -50;
                this.soldierY[i] = -50;
            }
        }

    }

    void drawTacticRound(Graphics g) {
        // Three phases: the player's tactic runs until its numbers finish and set resetPending,
        // then the enemy's reply runs until its numbers set resultPending, then one frame returns
        // to command entry.
        if (this.resetPending) {
            if (this.bossBattle) {
                this.playEnemyTurn();
                this.resetSoldierPositions();
            } else {
                this.animateEnemyLunge();
            }
        } else if (this.resultPending) {
            this.restartRound();
            this.resultPending = false;
        } else {
            this.playTactic();
            this.resetSoldierPositions();
        }

        // runPlayerPhase holds the damage steps of both the player's move and the enemy's reply,
        // and each step acts only at its own counter's values.
        runPlayerPhase();
        drawSoldiers(g);

        // The player's effect is drawn only in the first phase, and the boss's only during its
        // reply when it used its element.
        if (!this.resetPending && !this.resultPending) {
            this.drawEffects(g, this.selectedTactic);
        }

        if (this.resetPending && this.attacking) {
            this.drawEffects(g, this.tacticType);
        }

        this.drawRoundStatus(g);
        this.resolveRound(g);
    }

    /**
     * Effect sprites are 16 × 16 cells in one column of the sheet: wind at y 0, land at 16, water
     * at 32 and fire at 48. Tactic 0 draws nothing.
     */
    void drawEffects(Graphics g, int tactic) {
        int i;
        switch (tactic) {
            case 1:
                for (i = 0; i < 5; ++i) {
                    // Five toggles per frame is an odd number, so each gust switches between the
                    // two draw calls from one frame to the next.
                    if (this.flip) {
                        this.effectSheet.drawClipped(g, this.soldierX[i], this.soldierY[i], 16, 16, 0, 0);
                        this.flip = !this.flip;
                    } else {
                        this.effectSheet.drawClippedDirect(g, this.soldierX[i], this.soldierY[i], 16, 16, 0, 0);
                        this.flip = !this.flip;
                    }
                }
                break;
            case 2:
                for (i = 0; i < 5; ++i) {
                    this.effectSheet.drawClippedDirect(g, this.soldierX[i], this.soldierY[i], 16, 16, 0, 16);
                }
                break;
            case 3:
                // all eight drops are drawn once per pass, five passes
                for (int pass = 0; pass < 5; ++pass) {
                    for (i = 0; i < 8; ++i) {
                        this.effectSheet.drawClippedDirect(g, this.soldierX[i], this.soldierY[i], 16, 16, 0, 32);
                    }
                }
                break;
            case 4:
                for (i = 0; i < 5; ++i) {
                    this.effectSheet.drawClippedDirect(g, this.soldierX[i], this.soldierY[i], 16, 16, 0, 48);
                }
        }

    }

    void drawSoldiers(Graphics g) {
        // The boss is a single sprite at row 120 of the soldier sheet, drawn one cell left of
        // enemyBaseX while it has HP.
        if (this.bossBattle && this.enemyTotalHp > 0) {
            this.soldierSheet.drawClipped(g, this.enemyBaseX - 24, 38, 24, 24, 0, 120);
        }

        for (int col = 0; col < 3; ++col) {
            for (int row = 0; row < 4; ++row) {
                // shift survivors from the back column forward
                if (this.screenState != this.stateIntro && col < 2) {
                    // Column 0 pulls from column 1 before column 1 pulls from column 2, so a
                    // soldier two columns back needs two frames to reach the front. The kind moves
                    // with the HP, and the shift is skipped during the intro.
                    if (this.enemyHp[4 * col + row] <= 0 && this.enemyHp[4 * (col + 1) + row] > 0) {
                        enemyKinds[4 * col + row] = this.enemyKinds[4 * (col + 1) + row];
                        enemyHp[4 * col + row] = this.enemyHp[4 * (col + 1) + row];
                        this.enemyHp[4 * (col + 1) + row] = 0;
                    }

                    if (playerHp[4 * col + row] <= 0 && this.playerHp[4 * (col + 1) + row] > 0) {
                        playerKinds[4 * col + row] = this.playerKinds[4 * (col + 1) + row];
                        playerHp[4 * col + row] = this.playerHp[4 * (col + 1) + row];
                        this.playerHp[4 * (col + 1) + row] = 0;
                    }
                }

                // Enemy kinds use sheet rows 3 to 5 (y 72 to 120) and player kinds rows 0 to 2.
                // Enemy columns go left from enemyBaseX and player columns go right from
                // playerBaseX, 24 px apart, with rows 12 px apart.
                if (!this.bossBattle && this.enemyHp[4 * col + row] > 0) {
                    this.soldierSheet.drawClipped(g, this.enemyBaseX - 24 * col, 26 + 12 * row, 24, 24, 0, 24 * this.enemyKinds[4 * col + row] + 3 * 24);
                }

                if (this.playerHp[4 * col + row] > 0) {
                    this.soldierSheet.drawClipped(g, this.playerBaseX + 24 * col, 26 + 12 * row, 24, 24, 0, 24 * this.playerKinds[4 * col + row]);
                }
            }
        }

    }

    void drawTacticIcons(Graphics g) {
        // The clip limits drawing to the icon strip. Slot i's frame is at x 11 + 22 × i, with its
        // icon 2 px inside; the slot 0 icon comes from y 64.
        g.setClip(0, 0, 128, 21);
        effectSheet.drawClipped(g, 13, 3, 16, 16, 0, 64);
        if (windUnlocked) {
            effectSheet.drawClipped(g, 35, 3, 16, 16, 0, 0);
        }

        if (landUnlocked) {
            effectSheet.drawClipped(g, 57, 3, 16, 16, 0, 16);
        }

        if (waterUnlocked) {
            effectSheet.drawClipped(g, 79, 3, 16, 16, 0, 32);
        }

        if (fireUnlocked) {
            effectSheet.drawClipped(g, 101, 3, 16, 16, 0, 48);
        }

        for (int i = 0; i < 5; ++i) {
            if (this.cursorIndex == i) {
                g.setColor(16776960);
                g.drawRect(11 + 22 * i, 1, 19, 19);
            } else {
                g.setColor(134, 98, 54);
                g.drawRect(11 + 22 * i, 1, 19, 19);
            }
        }

        // On the command screen the selection follows the cursor, and a change clears actionTimer
        // so the new tactic's completions count from zero.
        if (this.screenState == this.stateSelect && this.selectedTactic != this.cursorIndex) {
            this.selectedTactic = this.cursorIndex;
            this.actionTimer = -1;
        }

    }

    void fillBlackRect(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /**
     * Scores the attacker's front column a against the defender's front column b over all 4 × 4
     * pairs. A dead attacker costs 3 per living defender. A living attacker gains 3 per dead
     * defender, gains 2 against a kind it beats and loses 2 against a kind that beats it: 0 beats
     * 1, 1 beats 2 and 2 beats 0, and equal kinds score 0. Empty slots have HP 0 and count as
     * dead. For example, four living kind-0 soldiers against four living kind-1 soldiers score 16
     * × 2 = 32.
     */
    byte computeMorale(byte[] a, byte[] b, byte[] typeA, byte[] typeB) {
        byte morale = 0;
        for (int i = 0; i < 4; i++) {
            if (a[i] <= 0) {
                for (int j = 0; j < 4; j++) {
                    if (b[j] > 0) {
                        morale = (byte) (morale - 3);
                    }
                }
                continue;
            }
            if (typeA[i] == 0) {
                for (int j = 0; j < 4; j++) {
                    if (b[j] > 0) {
                        if (typeB[j] == 1) {
                            morale = (byte) (morale + 2);
                        } else if (typeB[j] == 2) {
                            morale = (byte) (morale - 2);
                        }
                    } else {
                        morale = (byte) (morale + 3);
                    }
                }
            } else if (typeA[i] == 1) {
                for (int j = 0; j < 4; j++) {
                    if (b[j] > 0) {
                        if (typeB[j] == 0) {
                            morale = (byte) (morale - 2);
                        } else if (typeB[j] == 2) {
                            morale = (byte) (morale + 2);
                        }
                    } else {
                        morale = (byte) (morale + 3);
                    }
                }
            } else if (typeA[i] == 2) {
                for (int j = 0; j < 4; j++) {
                    if (b[j] > 0) {
                        if (typeB[j] == 0) {
                            morale = (byte) (morale + 2);
                        } else if (typeB[j] == 1) {
                            morale = (byte) (morale - 2);
                        }
                    } else {
                        morale = (byte) (morale + 3);
                    }
                }
            }
        }
        return morale;
    }

    /**
     * Fills out[0..n-1] with a random order of 0..n-1, redrawing on any repeat. Setting j to -1
     * restarts the scan (the loop's ++ makes it 0), so the new value is checked against all
     * earlier ones.
     */
    void fillRandomDistinct(int n, int[] out) {
        for (int i = 0; i < n; i++) {
            out[i] = Math.abs(random.nextInt()) % n;
            for (int j = 0; j < i; j++) {
                if (out[i] == out[j]) {
                    out[i] = Math.abs(random.nextInt()) % n;
                    j = -1;
                }
            }
        }
    }

    /**
     * Splits total among the living front slots of hp, n being how many live. With 4 the shares
     * are 10, 20, 30 and 40 % in random order; with 3 they are 20, 30 and 50 %; with 2, 40 and 60
     * %; with 1, the whole total capped at that slot's HP. Dead slots get 0, and integer division
     * rounds down, so a total of 158 over four gives 15, 31, 47 and 63. For n of 0 or above 4, out
     * keeps its earlier values.
     */
    void assignDamage(int n, int[] out, int total, byte[] hp) {
        int[] buf = new int[4];
        for (int i = 0; i < 4; i++) buf[i] = -1;
        if (n == 4) {
            fillRandomDistinct(4, out);
            for (int i = 0; i < 4; i++) {
                switch (out[i]) {
                    case 0:
                        out[i] = total * 10 / 100;
                        break;
                    case 1:
                        out[i] = total * 20 / 100;
                        break;
                    case 2:
                        out[i] = total * 30 / 100;
                        break;
                    case 3:
                        out[i] = total * 40 / 100;
                        break;
                }
            }
        } else if (n == 3) {
            fillRandomDistinct(3, out);
            int k = 0;
            // The random order is buffered and then handed out to the living slots in slot order,
            // while dead slots take -1 until the next loop sets them to 0.
            for (int i = 0; i < 3; i++) buf[i] = out[i];
            for (int i = 0; i < 4; i++) {
                if (hp[i] > 0) {
                    out[i] = buf[k];
                    k++;
                } else {
                    out[i] = -1;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (hp[i] > 0) {
                    switch (out[i]) {
                        case 0:
                            out[i] = total * 20 / 100;
                            break;
                        case 1:
                            out[i] = total * 30 / 100;
                            break;
                        case 2:
                            out[i] = total * 50 / 100;
                            break;
                    }
                } else {
                    out[i] = 0;
                }
            }
        } else if (n == 2) {
            fillRandomDistinct(2, out);
            int k = 0;
            for (int i = 0; i < 2; i++) buf[i] = out[i];
            for (int i = 0; i < 4; i++) {
                if (hp[i] > 0) {
                    out[i] = buf[k];
                    k++;
                } else {
                    out[i] = -1;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (hp[i] > 0) {
                    switch (out[i]) {
                        case 0:
                            out[i] = total * 40 / 100;
                            break;
                        case 1:
                            out[i] = total * 60 / 100;
                            break;
                    }
                } else {
                    out[i] = 0;
                }
            }
        } else if (n == 1) {
            for (int i = 0; i < 4; i++) {
                if (hp[i] > 0) {
                    out[i] = total;
                } else {
                    out[i] = 0;
                }

                if (total > hp[i] && hp[i] > 0) {
                    out[i] = hp[i];
                }
            }
        }
    }

    /**
     * Back to command entry with a new sequence and gauge; actionTimer -1 restarts the completion
     * count.
     */
    void restartRound() {
        actionTimer = -1;
        resetRound();
        screenState = stateSelect;
    }

    /**
     * Only slots 0 to 3, the front column, are counted.
     */
    void countAlive() {
        aliveAttackers = 0;
        enemyAliveCount = 0;
        for (int i = 0; i < 4; i++) {
            if (playerHp[i] > 0) aliveAttackers++;
            if (enemyHp[i] > 0) enemyAliveCount++;
        }
    }

    void applyEnemyDamage() {
        // On frame 11 against a boss the element's damage is set: 300 when it beats the boss's
        // element (wind over land, land over water, water over fire, fire over wind), else 150.
        if (frameCounter == 11 && bossBattle) {
            damageBase = 150;

            switch (selectedTactic) {
                case 1:
                    if (tacticType == 2) damageBase = 300;
                    break;
                case 2:
                    if (tacticType == 3) damageBase = 300;
                    break;
                case 3:
                    if (tacticType == 4) damageBase = 300;
                    break;
                case 4:
                    if (tacticType == 1) damageBase = 300;
                    break;
            }
        }
        // Frame 15 applies it: the boss loses damageBase, or every living enemy in all twelve
        // slots loses 20, the figure drawBonusValue shows.
        if (frameCounter == 15) {
            if (bossBattle) {
            	enemyTotalHp -= damageBase;
            } else {
                for (int i = 0; i < 12; i++) {
                    if (enemyHp[i] > 0) enemyHp[i] = (byte) (enemyHp[i] - 20);
                }
            }
        }
    }

    /**
     * Boss area damage per player soldier by speedLevel: 15, 20, 25, then 30 from level 7 on.
     */
    int damageForLevel() {
    	int n = 0;
        switch (battle.speedLevel) {
            case 1:
            case 2:
                n =  15;
                break;
            case 3:
            case 4:
                n =  20;
                break;
            case 5:
            case 6:
                n =  25;
                break;
            case 7:
                n =  30;
                break;
            default:
                n =  30;
        }
        return n;
    }

    void applyHitDamage() {
        if (altFrameCounter == 11) {
            hitDamage[0] = damageForLevel();
            // In stateTactic the boss's area hit is the reply to a completed command and is cut
            // to a third, so 25 becomes 8.
            if (screenState == stateTactic)
                hitDamage[0] /= 3;
        }
        // On frame 15 every living player soldier in all twelve slots loses hitDamage[0].
        if (altFrameCounter == 15) {
            for (int i = 0; i < 12; i++) {
                if (playerHp[i] > 0) playerHp[i] = (byte) (playerHp[i] - hitDamage[0]);
            }
        }
    }

    void applyBriefAttack() {
        // The enemy's reply after the player's move is a third of a full attack. A boss deals its
        // starting HP / 10 / 3, so 600 gives 20; troops deal (30 per living front enemy, adjusted
        // by the morale percent) / 3. The damage is split on frame 3 and applied on frame 6.
        if (waitCounter == 3) {
            if (bossBattle) {
                damageTotal = enemyTotalHpCalc / 10 / 3;
            } else {
                int m = computeMorale(enemyHp, playerHp, enemyKinds, playerKinds);
                damageTotal = (enemyAliveCount * 30 + enemyAliveCount * 30 * m / 100) / 3;
            }
            assignDamage(aliveAttackers, hitDamage, damageTotal, playerHp);
        }
        if (waitCounter == 6) {
            // Dead slots are not skipped here; assignDamage gave them 0 whenever fewer than four
            // were alive.
            for (int i = 0; i < 4; i++) {
                playerHp[i] = (byte) (playerHp[i] - hitDamage[i]);
            }
        }
    }

    void applyFullAttack() {
        // Four front enemies with morale 32 deal 120 + 120 × 32 / 100 = 158, split as 15, 31, 47
        // and 63 over four living soldiers. A boss deals a tenth of its starting HP.
        if (waitCounter == 3) {
            if (bossBattle) {
                damageTotal = enemyTotalHpCalc / 10;
            } else {
                int m = computeMorale(enemyHp, playerHp, enemyKinds, playerKinds);
                damageTotal = enemyAliveCount * 30 + enemyAliveCount * 30 * m / 100;
            }
            assignDamage(aliveAttackers, hitDamage, damageTotal, playerHp);
        }
        if (waitCounter == 6) {
            for (int i = 0; i < 4; i++) {
                if (playerHp[i] > 0) playerHp[i] = (byte) (playerHp[i] - hitDamage[i]);
            }
        }
    }

    void applyCounterAttack() {
        // The player's plain charge. Against a boss it is a flat 25 per living front soldier, so 3
        // alive give 75; against troops it is 30 per soldier adjusted by morale and split over the
        // living front enemies. It is computed on frame 3 and applied on frame 6.
        if (phaseCounter == 3) {
            if (bossBattle) {
                totalPlayerDamage = aliveAttackers * 25;
            } else {
                int m = computeMorale(playerHp, enemyHp, playerKinds, enemyKinds);
                totalPlayerDamage = aliveAttackers * 30 + aliveAttackers * 30 * m / 100;
                assignDamage(enemyAliveCount, soldierDamage, totalPlayerDamage, enemyHp);
            }
        }
        if (phaseCounter == 6) {
            if (bossBattle) {
                enemyTotalHp -= totalPlayerDamage;
            } else {
                for (int i = 0; i < 4; i++) {
                    if (enemyHp[i] > 0) enemyHp[i] = (byte) (enemyHp[i] - soldierDamage[i]);
                }

            }
        }
    }

    void drawRoundStatus(Graphics g) {
        g.setColor(16777215);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.drawHitLabel(g);
        this.drawHitNumbers(g);
        // Only the player's tactic damages the enemy, so those numbers are drawn in stateTactic
        // only.
        if (this.screenState == this.stateTactic) {
            this.drawBonusValue(g);
            this.drawDamageValue(g);
        }

    }

    void drawHitLabel(Graphics g) {
        // On frames 11 to 15 of the boss's element, the player line returns to 66 and the area hit
        // floats over each living soldier at x 76 + 24 × column. The fifth frame ends the boss's
        // turn.
        if (this.altFrameCounter >= 11 && this.altFrameCounter < 16) {
            ++this.textFrame;
            this.playerBaseX = 66;
            this.textOffsetY -= 2;
            if (this.textFrame <= 4) {
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 3; ++col) {
                        if (playerHp[row + 4 * col] > 0) {
                            g.drawString("" + hitDamage[0], 76 + 24 * col, 12 * row + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } else {
                this.altFrameCounter = 0;
                this.textFrame = 0;
                this.textOffsetY = 28;
                // In stateTactic, the enemy's reply ending means the round is over. In
                // stateAttack, it tells drawBattleRound to go back to the command screen.
                if (this.screenState == this.stateTactic) {
                    this.resetPending = false;
                    this.resultPending = true;
                } else if (this.screenState == this.stateAttack) {
                    this.resetPending = true;
                }
            }
        }

    }

    void drawHitNumbers(Graphics g) {
        // On frames 3 to 7 of the enemy lunge, each living front soldier's damage floats at x 76,
        // 10 px inside the player's front column at 66. The fifth frame ends the enemy's turn.
        if (this.waitCounter >= 3 && this.waitCounter < 8) {
            ++this.textFrame;
            this.textOffsetY -= 2;
            if (this.textFrame <= 4) {
                for (int i = 0; i < 4; ++i) {
                    if (playerHp[i] > 0) {
                        g.drawString("" + hitDamage[i], 76, 12 * i + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                this.waitCounter = 0;
                this.textFrame = 0;
                this.textOffsetY = 28;
                if (this.screenState == this.stateTactic) {
                    this.resetPending = false;
                    this.resultPending = true;
                } else if (this.screenState == this.stateAttack) {
                    this.resetPending = true;
                }
            }
        }

    }

    void drawBonusValue(Graphics g) {
        // On frames 11 to 15 of the player's element, the enemy line returns to 38 and 20 floats
        // over each living enemy, or damageBase over the boss. The fifth frame hands over to the
        // enemy's reply through resetPending.
        if (this.frameCounter >= 11 && this.frameCounter < 16) {
            ++this.textFrame;
            this.enemyBaseX = 38;
            this.textOffsetY -= 2;
            if (this.textFrame <= 4) {
                if (!this.bossBattle) {
                    for (int row = 0; row < 4; ++row) {
                        for (int col = 0; col < 3; ++col) {
                            if (enemyHp[row + 4 * col] > 0) {
                                g.drawString("20", 44 - 24 * col, 12 * row + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                } else {
                    g.drawString("" + damageBase, 28, 12 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                this.textFrame = 0;
                this.frameCounter = 0;
                this.textOffsetY = 28;
                this.resetPending = true;
            }
        }

    }

    void drawDamageValue(Graphics g) {
        // On frames 3 to 7 of the plain charge, each living front enemy's damage floats at x 44,
        // or the boss's total at x 28. The fifth frame hands over to the enemy's reply.
        if (this.phaseCounter >= 3 && this.phaseCounter < 8) {
            ++this.textFrame;
            this.textOffsetY -= 2;
            if (this.textFrame <= 4) {
                if (!this.bossBattle) {
                    for (int i = 0; i < 4; ++i) {
                        if (enemyHp[i] > 0) {
                            g.drawString("" + soldierDamage[i], 44, 12 * i + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    g.drawString("" + totalPlayerDamage, 28, 12 + this.textOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                this.textFrame = 0;
                this.phaseCounter = 0;
                this.textOffsetY = 28;
                this.resetPending = true;
            }
        }

    }

    /**
     * Every damage step is called each frame and acts only at its own counter's values, so which
     * step fires depends on the animation that is counting.
     */
    void runPlayerPhase() {
        countAlive();
        applyEnemyDamage();
        applyCounterAttack();
        applyBriefAttack();
        applyHitDamage();
    }

    /**
     * The enemy's turn in stateAttack: a boss's area hit or the full attack.
     */
    void runEnemyPhase() {
        countAlive();
        applyHitDamage();
        applyFullAttack();
    }

    void updateTick(Graphics g) {
        // Ticks follow wall time, not frames. lastTickTime is not reset by resetRound, so the
        // first tick after a reset can come sooner than 600 ms.
        if (System.currentTimeMillis() - lastTickTime > tickInterval) {
            lastTickTime = System.currentTimeMillis();
            tickCount++;
        }
        for (int i = 0; i < 4; i++) {
            // Entered digits use the highlighted frames nine frames further down the number sheet,
            // each 28 px tall.
            if (commandIndex > i) {
                this.numberSheet.drawClipped(g, 28 + i * 18, 91, 18, 28, 0, (commandSequence[i] + 9) * 28);
            } else {
                this.numberSheet.drawClipped(g, 28 + i * 18, 91, 18, 28, 0, commandSequence[i] * 28);
            }
        }
        // Both branches below move commandIndex off 4 in this same frame, so the confirm sound
        // plays once per completion.
        if (commandIndex == 4) {
            playIfEnabled(confirmSound);
            actionTimer++;
            // An element needs three completed sequences: actionTimer reaches 0 and then 1 with a
            // fresh sequence and gauge each time, and the third completion reaches 2. The plain
            // charge goes on the first completion.
            if (selectedTactic > 0 && actionTimer != 2) {
                resetRound();
            }
        }
        // commandIndex 5 stops commitCommand taking digits and keeps the block above from firing
        // again. With every digit drawn highlighted, phaseCount lets one frame pass before the
        // switch to stateTactic.
        if (actionTimer == 0 && selectedTactic == 0) {
            commandIndex = 5;
            textOffsetY = 28;
            for (int i = 0; i < 5; i++) {
                soldierX[i] = -50;
                soldierY[i] = -50;
            }
            phaseCount++;
            if (phaseCount == 2) {
                phaseCount = 0;
                actionTimer = -1;
                resetRound();
                screenState = stateTactic;
            }
        }
        // The same lock and handover for an element, which parks all eight sprites because the
        // water animation uses eight.
        if (selectedTactic > 0 && actionTimer == 2) {
            commandIndex = 5;
            textOffsetY = 28;
            for (int i = 0; i < 8; i++) {
                soldierX[i] = -50;
                soldierY[i] = -50;
            }
            phaseCount++;
            if (phaseCount == 2) {
                phaseCount = 0;
                actionTimer = -1;
                resetRound();
                screenState = stateTactic;
            }
        }
        // Time-out when the bar is full at 68 px. With gaugeStep 8 that is tickCount 9, about ten
        // 600-ms ticks after a reset; with 12 it is tickCount 6.
        if (gaugeStep * tickCount >= 68) {
            textOffsetY = 28;
            for (int i = 0; i < 8; i++) {
                soldierX[i] = -50;
                soldierY[i] = -50;
            }
            screenState = stateAttack;
        }
    }

    void drawProgressBar(Graphics g) {
        // The bar fills from x 31 inside a 67-px outline. At tickCount -1 the width is negative,
        // and fillRect draws nothing.
        g.setClip(28, 0, 70, 128);
        g.setColor(16776960);
        g.fillRect(31, 122, gaugeStep * tickCount, 4);
        g.setColor(65280);
        g.drawRect(30, 122, 67, 4);
    }

    void drawSideCharacters(Graphics g) {
        g.drawImage(this.playerPortrait, 100, 93, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.enemyPortrait, 0, 93, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each digit is in 0 to count - 1, so count must be at least 1 for the remainder.
     */
    void randomizeSequence(int count) {
        for (int i = 0; i < 4; i++) {
            commandSequence[i] = (byte) (Math.abs(random.nextInt()) % count);
        }
    }

    /**
     * Interleaves the enemy kinds by cycling r % 3 downward. If the chosen kind is used up it
     * falls through to the next, from kind 2 round to kind 0. For example, (2, 2, 2) gives 0, 2,
     * 1, 0, 2, 1, and (1, 3, 0) gives 1, 0, 1, 1.
     */
    void assignKinds(int n, int a, int b) {
        int t = n + a + b;
        int r = t;
        for (int i = 0; i < t; i++) {
            // r counts down from the total, so k cycles downward from total % 3.
            int k = r % 3;
            r -= 1;
            if (k == 0) {
                if (n > 0) {
                    enemyKinds[i] = 0;
                    n--;
                } else {
                    k++;
                }
            }
            if (k == 1) {
                if (a > 0) {
                    enemyKinds[i] = 1;
                    a--;
                } else {
                    k++;
                }
            }
            // When kind 2 is used up, the slot wraps round to kind 0, then kind 1.
            if (k == 2) {
                if (b > 0) {
                    enemyKinds[i] = 2;
                    b--;
                } else if (n > 0) {
                    enemyKinds[i] = 0;
                    n--;
                } else {
                    enemyKinds[i] = 1;
                    a--;
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        this.keyHeld = false;
    }

    /**
     * Steps back, wrapping from 0 to 4, and keeps stepping down past locked elements; slot 0 is
     * never skipped. With only wind unlocked, up from 0 goes 4 → 3 → 2 → 1 and stops on wind.
     */
    void moveCursorUp() {
        --this.cursorIndex;
        if (this.cursorIndex < 0) {
            this.cursorIndex = 4;
        }

        if (!fireUnlocked && this.cursorIndex == 4) {
            --this.cursorIndex;
        }

        if (!waterUnlocked && this.cursorIndex == 3) {
            --this.cursorIndex;
        }

        if (!landUnlocked && this.cursorIndex == 2) {
            --this.cursorIndex;
        }

        if (!windUnlocked && this.cursorIndex == 1) {
            --this.cursorIndex;
        }

    }

    /**
     * Steps forward past locked elements and wraps past 4 to 0. With only land unlocked, down from
     * 0 skips 1 to land at 2, and down again runs through 3, 4 and 5 and wraps to 0.
     */
    void moveCursorDown() {
        ++this.cursorIndex;
        if (!windUnlocked && this.cursorIndex == 1) {
            ++this.cursorIndex;
        }

        if (!landUnlocked && this.cursorIndex == 2) {
            ++this.cursorIndex;
        }

        if (!waterUnlocked && this.cursorIndex == 3) {
            ++this.cursorIndex;
        }

        if (!fireUnlocked && this.cursorIndex == 4) {
            ++this.cursorIndex;
        }

        if (this.cursorIndex > 4) {
            this.cursorIndex = 0;
        }

    }

    public void keyPressed(int keyCode) {
        // This guard makes the win and loss exits fire once per press and at most once per battle.
        if (! keyHeld && ! actionUsed) {
            keyHeld = true;
            if (screenState == stateWin && victoryShown) {
            	// Marks the fought cell with 100 before handing control back through endBattle.
            	battle.cellGrid[battle.selCol][battle.selRow] = 100;
            	actionUsed = true;
            	controller.endBattle();
            }
            // A loss exits on any key, even before the defeat scene has been shown.
            if (screenState == stateLose) {
            	actionUsed = true;
            	controller.returnToMenu();
            }
        }
        if (this.screenState == this.stateSelect) {
            switch (keyCode) {
                case KEY_NUM0:
                    // Key 0 raises digitCount for the next sequence, not the one on screen.
                    ++digitCount;
                    if (digitCount >= 9) {
                        digitCount = 9;
                    }
                    return;
                case KEY_NUM1:
                    // Keys 1 to 9 give keyIndex 0 to 8, which commitCommand compares with the next
                    // digit.
                    keyIndex = 0;
                    commitCommand();
                    return;
                case KEY_NUM2:
                    keyIndex = 1;
                    commitCommand();
                    return;
                case KEY_NUM3:
                    keyIndex = 2;
                    commitCommand();
                    return;
                case KEY_NUM4:
                    keyIndex = 3;
                    commitCommand();
                    return;
                case KEY_NUM5:
                    keyIndex = 4;
                    commitCommand();
                    return;
                case KEY_NUM6:
                    keyIndex = 5;
                    commitCommand();
                    return;
                case KEY_NUM7:
                    keyIndex = 6;
                    commitCommand();
                    return;
                case KEY_NUM8:
                    keyIndex = 7;
                    commitCommand();
                    return;
                case KEY_NUM9:
                    keyIndex = 8;
                    commitCommand();
                default:
                    break;
            }
        }
        // The cursor keys work in any state, but only the command screen copies the cursor into
        // selectedTactic.
        if (keyCode == KEY_STAR) {
            moveCursorUp();
        }

        if (keyCode == KEY_POUND) {
            moveCursorDown();
        }

    }

    /**
     * A wrong digit ends entry at once and gives the enemy its attack; a right one advances the
     * count. Digits are ignored once commandIndex reaches 4.
     */
    void commitCommand() {
        if (commandIndex < 4) {
            if (commandSequence[commandIndex] != keyIndex) {
                textOffsetY = 28;
                actionTimer = -1;
                for (int i = 0; i < 8; i++) {
                    soldierX[i] = -50;
                    soldierY[i] = -50;
                }
                screenState = stateAttack;
            } else {
                commandIndex++;
            }
        }
    }

    void drawIntro(Graphics g) {
        if (introVisible) {
            if (! introSlideDone) {
                animateIntro();
                // This is refreshed on every slide frame, so the 1000-ms hold below counts from
                // the end of the slide.
                introStartTime = System.currentTimeMillis();
            } else {
                g.setColor(255, 120, 0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("曹 操", 89, 58, Graphics.TOP | Graphics.LEFT);
                // Troop strength is shown as soldiers × 100; a boss shows its HP.
                g.drawString("兵力" + totalSoldiers * 100, 80, 71, Graphics.TOP | Graphics.LEFT);
                g.drawString(generalName, 10, 25, Graphics.TOP | Graphics.LEFT);
                if (bossBattle) {
                    g.drawString("兵力" + enemyTotalHp, 7, 38, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("兵力" + (enemyTotal * 100), 7, 38, Graphics.TOP | Graphics.LEFT);
                }
                // After the hold, animateOutro runs each frame until it clears introVisible.
                if (System.currentTimeMillis() - introStartTime > 1000) {
                    animateOutro();
                }
            }
            this.vsSheet.drawImage(g, 49, this.vsY, Graphics.TOP | Graphics.LEFT);
            if (introDone) {
                g.drawImage(this.enemyPortrait, this.leftSlideX, 50, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.playerPortrait, this.rightSlideX, 24, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Moves in steps of 7: vsY 0 → 41, then leftSlideX -28 → 13 and rightSlideX 128 → 87.
     * Each value is clamped on its last step.
     */
    void animateIntro() {
        introVisible = true;
        vsY += slideStep;
        if (vsY >= 41) {
            vsY = 41;
            introDone = true;
        }
        if (introDone) {
            if (leftSlideX < 13) {
                leftSlideX += slideStep;
            } else {
                leftSlideX = 13;
            }
            if (rightSlideX > 87) {
                rightSlideX -= slideStep;
            } else {
                rightSlideX = 87;
                introSlideDone = true;
            }
        }

    }

    /**
     * leftSlideX goes from 13 to -29 in six steps, and introVisible is cleared on the next frame;
     * rightSlideX keeps moving right until it passes 128.
     */
    void animateOutro() {
        if (leftSlideX >= -28) {
            leftSlideX -= slideStep;
        } else {
            introVisible = false;
        }

        if (rightSlideX <= 128) {
            rightSlideX += slideStep;
        }

    }

    /**
     * Copies the index-th frame of a vertical strip by drawing the source shifted up by height ×
     * index into a transparent width × height image; index 2 with height 32 draws the source at y
     * -64.
     */
    Image extractFrame(Image source, int width, int height, int index) {
        Image frame = DirectUtils.createImage(width, height, 0);
        Graphics g = frame.getGraphics();
        g.drawImage(source, 0, -height * index, Graphics.TOP | Graphics.LEFT);
        return frame;
    }

    /**
     * Copies source into a new image of the same size, drawn with a DirectGraphics manipulation
     * such as a flip or rotation.
     */
    Image transformImage(Image source, int manipulation) {
        Image result = DirectUtils.createImage(source.getWidth(), source.getHeight(), 0);
        DirectGraphics dg = DirectUtils.getDirectGraphics(result.getGraphics());
        dg.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT, manipulation);
        return result;
    }

    void drawEntrance(Graphics g) {
        if (playerBaseX > 66) {
            playerBaseX = playerBaseX - shiftStep;
        }
        if (enemyBaseX < 38) {
            enemyBaseX = enemyBaseX + shiftStep;
        }
        drawSoldiers(g);
        if (playerBaseX > 66 || enemyBaseX < 38) {
            return;
        }
        stageDone = true;
        playerBaseX = 66;
        enemyBaseX = 38;
    }

    /**
     * Timed by animTimer from 1. Frames 1 to 21 move an enemy soldier right 7 px a frame and
     * battle.playerSprite right 8 px from frame 7. Frame 22 puts both at 128, frames 23 to 43
     * bring them back left with the other draw call, and frame 44 resets them. Frames 45 to 74
     * walk the player sprite in and hold it, frames 75 to 104 sweep a 3 × 7 block of boss sprites
     * right, and from frame 106 the text types out.
     */
    void drawDefeatScene(Graphics g) {
        animTimer++;
        if (animTimer < 22) {
            slideX += 7;
            if (animTimer > 6)
                calloutX += 8;
            battle.playerSprite.drawClipped(g, calloutX, 52, 24, 24, 0, 120);
            soldierSheet.drawClipped(g, slideX, 52, 24, 24, 0, 72);
        } else if(animTimer == 22) {
            slideX = 128;
            calloutX = 128;
        } else if (animTimer < 44) {
            slideX -= 7;
            if (animTimer > 28)
                calloutX -= 8; 
            battle.playerSprite.drawClippedDirect(g, calloutX, 52, 24, 24, 0, 120);
            soldierSheet.drawClippedDirect(g, slideX, 52, 24, 24, 0, 96);
        } else if (animTimer < 45) {
            calloutX = -24;
            slideX = -72;
        } else if (animTimer < 63) {
            calloutX += 3;
            battle.playerSprite.drawClipped(g, calloutX, 52, 24, 24, 0, 120);
        } else if (animTimer < 75) {
            battle.playerSprite.drawClippedDirect(g, calloutX, 52, 24, 24, 0, 120);
        } else if (animTimer < 105) {
            calloutX += 5;
            slideX += 6;
            battle.playerSprite.drawClipped(g, calloutX, 52, 24, 24, 0, 120);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 7; j++) {
                    soldierSheet.drawClipped(g, slideX + 24 * i, 16 + 12 * j, 24, 24, 0, 120);
                }
            }
        } else if (animTimer > 105) {
            g.setColor(16777215);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            String[] texts = {"哇 哈 哈!!! 就这么点 ", "实力,简直就是找死!! ", ""};
            // typewriter effect: reveal one more character per frame
            if (textCharIndex != texts[textLineIndex].length()) {
                textCharIndex++;
            } else {
                // A finished line moves the typing row down 14 px to the next line.
                textCharIndex = 0;
                textY += 14;
                textLineIndex++;
                // The third entry is empty, so from here the index stays at 2, no line is typed,
                // and only the two full lines are drawn.
                if (textLineIndex > 2) {
                    textLineIndex = 2;
                }
            }
            for (int i = 0; i < textLineIndex; i++) {
                g.drawString(texts[i], 12, 30 + i * 14, Graphics.TOP | Graphics.LEFT);
            }
            if (textLineIndex < 2) {
                for (int i = 0; i <= textLineIndex; i++) {
                    g.drawString(texts[textLineIndex].substring(0, textCharIndex), 12, textY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
 
    /**
     * loadSound catches its own errors and returns null, so a missing file leaves that field null
     * rather than stopping the other loads.
     */
    void loadSounds() {
      try {
        this.windSound = loadSound("wind.ott");
        this.landSound = loadSound("land.ott");
        this.fireSound = loadSound("fire.ott");
        this.waterSound = loadSound("water.ott");
        this.normalSound = loadSound("normal.ott");
        this.winSound = loadSound("win.ott");
        this.confirmSound = loadSound("confirm.ott");
      } catch (Exception e) {}
    }

    /**
     * Reads the resource byte by byte into memory and builds a Nokia Sound of type 1 from it.
     */
    Sound loadSound(String fileName) {
        InputStream stream = null;
        Sound newSound = null;
        try {
            stream = getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int p;
            while ((p = stream.read()) != -1) {
                buffer.write(p);
            }
            stream.close();
            newSound = new Sound(buffer.toByteArray(), 1);
            buffer.close();
        } catch (Exception e) {}
        return newSound;
    }

    /**
     * Unlike playIfEnabled, this ignores the sound setting and lets exceptions through.
     */
    void playSoundExclusive(Sound sound) {
        stopAllSounds();
        playSound(sound);
    }

    void stopAllSounds() {
        this.normalSound.stop();
        this.windSound.stop();
        this.landSound.stop();
        this.waterSound.stop();
        this.fireSound.stop();
        this.winSound.stop();
        this.confirmSound.stop();
    }

    /**
     * Plays only when MenuCanvas.soundOn is 1, stopping every sound first so only one plays at a
     * time; any exception from stopping or playing is swallowed.
     */
    void playIfEnabled(Sound sound) {
        if (MenuCanvas.soundOn == 1) {
            try {
                stopAllSounds();
                playSound(sound);
            } catch (Exception e) {
            }
        }
    }

    void playSound(Sound sound) {
        // The argument is the loop count, so 1 plays the sound once.
        sound.play(1);
    }
}
