/*
 * Runs the map stage of the game on a 128×128 full-screen canvas. paint() does most of the work: a
 * staged loading screen, then the level's story text, then a player sprite walking over a 30×12
 * cell grid split into ten screens of 6×6 cells. keyPressed and keyReleased mostly set direction
 * flags, hold counts and menu or cursor modes, and the next paint() acts on them. run() on a
 * background thread asks for a repaint every 5 ms. Level data comes from resource files through
 * loadMap, and serializeState and deserializeState save and restore record 1 of the "STORE" record
 * store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 此类用于实现
 * 完整的游戏需要的所有功能
 */
class BattleCanvas extends FullCanvas implements Runnable {
	/**
	 * Frame 0 of /f.dat, cut at 28×32 during loading step 1 and cleared again by releaseSprites.
	 */
	Image frameImage;
	/**
	 * run() reads this flag too: when it is set, only the info panel rectangle (1,27,126,78) is
	 * repainted, and paint skips drawing the back buffer.
	 */
	boolean partialRepaint; //是否刷新状态信息栏的标志
	boolean restartPending;  //重新开始标志
	GameMidlet midlet; //主程序
	boolean finished; //游戏是否结束
	/**
	 * A step of the selection or scout cursor records the time here; paint acts on that step once
	 * more than 50 ms have passed.
	 */
	long moveStartTime; //移动开始时系统时间
	boolean scoutMoveTimed; //侦查光标是否已移动
	boolean selMoveTimed; //战斗光标是否已移动
	String[] levelNames = {"第一关","第二关", "第三关", "第四关", "第五关", "第六关", "第七关", "第八关", "第九关", "第十关"};
	String[] levelDescs= {"平黄巾.曹孟德出世", "报父仇.刘曹初见阵", "平北寇.曹袁大交兵", "战官渡.火计显奇功", "攻新野.遇火纵玄德", "打荆州.刘表助刘备", "三江口.孙刘定联盟", "战赤壁.华容走枭雄", "破联盟.收取东吴地", "取西川.三分归一统"};
	boolean moveAllowed; //是否可按键
	byte goalCol; //通关列坐标
	byte goalRow; //通关行坐标
	/**
	 * Set from loadMap's arguments and carried through save and restore, together with speedLevel.
	 */
	byte digitLevel;
	byte speedLevel;
	String levelText; //剧情描述
	boolean advanceLevel; //是否进入新关卡
	boolean showIntro = true; //是否显示剧情描述引导
	boolean gameWon; //是否到达通关地点
	boolean resumeFromSave;  //是否利用存档恢复游戏
	/**
	 * Runs from 1 to 10 and indexes levelNames and levelDescs as levelNo - 1.
	 */
	byte levelNo = 1; //当前关卡索引号
	RecordStore recordStore = null; //游戏存档
	TileMap tileMap;
	/**
	 * Offset of the 144-pixel back buffer on the 128-pixel screen, kept between 0 and -16 so the
	 * buffer's extra 16 pixels can be scrolled into view.
	 */
	int scrollX; //背景滚动偏移
	int scrollY;
	int pixelX; //人物显示坐标
	int pixelY;
	/**
	 * Set to 24 in initGame, so six cells fill exactly the 144-pixel back buffer.
	 */
	byte cellSize; //栅格大小
	/**
	 * Once the sprite crosses this pixel position, further steps scroll the buffer until scroll
	 * reaches 0 or -16, and then the sprite moves again.
	 */
	byte moveLimitX = 50; //最大移动区域
	byte moveLimitY = 50;
	/**
	 * Set to 2 in loadPlayerSprite, so one cell step takes 24 / 2 = 12 painted frames.
	 */
	byte moveStep; //移动时栅格内步进像素数
	/**
	 * Vertical pixel offset of the current frame in the player sheet: 0 to 48 for up, 72 to 120
	 * for sideways, 144 to 192 for down.
	 */
	int frameOffset; //图片偏移量
	boolean movingUp; //移动方向标志
	boolean movingDown;
	boolean movingLeft;
	boolean movingRight;
	boolean running; //底层线程状态
	Thread gameThread;  //底层线程
	boolean moveInProgress; //正在移动标志
	/**
	 * Raised by each direction key press and lowered on release while moving. A positive value
	 * when a cell step ends starts another step.
	 */
	byte keyHoldCount; //按键响应连续次数
	byte[] validTiles;
	/**
	 * Frames left in the current cell step; while it is non-zero, keyPressed ignores most keys.
	 */
	byte moveFrames; //图片移动次数
	boolean atCellBoundary;  //是否达到栅格边界标志
	byte cellCol; //所在列
	byte cellRow;  //所在行
	byte savedCell; //移动前的行或列
	/**
	 * Direction code from keyPressed: 1 up, 2 down, 3 left, 4 right, 0 none.
	 */
	byte lastDirection; //按键方向代码
	byte animPhase; //行走动画帧索引
	Card[] cards; //当前关卡当前轮兵阵卡牌
	/**
	 * Indexed [column][row] over 30×12 cells. 100 marks an empty cell; any other value is an index
	 * into cards.
	 */
	byte[][] cellGrid;
	boolean selecting; //选择单位标志
	int selStartX; //选择单位显示坐标
	int selStartY;
	byte selCol; //选择单位行列索引号
	byte selRow;
	boolean scoutSelecting; //侦查光标标志
	int scoutStartX; //侦查光标显示坐标
	int scoutStartY;
	byte scoutCol; //选中的单位栅格索引号
	byte scoutRow;
	String[] modeNames = {"战斗", "侦查", "队形"};
	byte menuIndex = 0; //菜单索引
	boolean menuOpen; //菜单显示标志
	SpriteSheet soldierSprite; //双人人物模型
	boolean infoPanelOpen; //状态信息面板显示标志
	Image backBuffer;  //背景图片缓冲区
	Graphics backGraphics;
	/**
	 * Grid column of the current screen's top-left cell, always a multiple of 6 here. mapOffsetY
	 * is the same for rows.
	 */
	byte mapOffsetX;
	byte mapOffsetY;
	/**
	 * Screens are numbered row by row: 1 to 5 across the top half of the grid, 6 to 10 across the
	 * bottom half.
	 */
	byte mapIndex; //当前屏索引号，从1-10
	SpriteSheet playerSprite; //单人人物模型
	/**
	 * Twelve entries filled by fillSlotTypes from the three type counts and saved with the game.
	 */
	byte[] slotTypes;
	byte typeOneCount;
	byte typeTwoCount;
	byte typeThreeCount;
	SpriteSheet detailSprite; //要显示的单位图片
	boolean loading; //加载界面显示标志
	/**
	 * Starts at -1 so that the first loading paint runs loadFromRecord before initGame.
	 */
	byte loadStep = -1; //加载步骤标志
	SpriteSheet outlineSprite;
	SpriteSheet edgeSprite;
	boolean facingLeft; //是否朝向左方标志
	byte gameTurn;
	byte cardCount;
	int totalTicks;
	Font font;

	/**
	 * Starts in the loading state, so the first paint runs the staged load instead of drawing the
	 * map.
	 */
	BattleCanvas(GameMidlet midlet) {
		loading = true;
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * 根据当前关卡号加载剧情、卡牌数据、卡牌名称及关卡参数
	 */
	void loadLevelConfig() {
		// Each case hands loadMap the level's story, card and name resources, the three slot-type
		// counts, two level values, the starting screen, the goal cell and the start cell. For
		// level 1, the player starts at cell (0,1) on screen 1 and the goal is cell (29,10). A
		// levelNo outside 1 to 10 loads nothing.
		switch (levelNo) {
			case 1:
				loadMap("s1.s", "p1.s", "n1.s", 6, 0, 0, 1, 1, 1, 29, 10, 0, 1);
				break;
			case 2:
				loadMap("s2.s", "p2.s", "n2.s", 8, 2, 0, 1, 1, 1, 3, 8, 0, 1);
				break;
			case 3:
				loadMap("s3.s", "p3.s", "n3.s", 8, 2, 2, 2, 2, 5, 0, 10, 29, 1);
				break;
			case 4:
				loadMap("s4.s", "p4.s", "n4.s", 8, 4, 2, 2, 2, 6, 29, 1, 0, 10);
				break;
			case 5:
				loadMap("s5.s", "p5.s", "n5.s", 10, 4, 2, 3, 3, 5, 1, 11, 28, 0);
				break;
			case 6:
				loadMap("s6.s", "p6.s", "n6.s", 10, 4, 4, 3, 3, 5, 0, 10, 29, 1);
				break;
			case 7:
				loadMap("s7.s", "p7.s", "n7.s", 8, 8, 4, 3, 3, 6, 29, 1, 0, 10);
				break;
			case 8:
				loadMap("s8.s", "p8.s", "n8.s", 10, 10, 10, 4, 4, 10, 2, 2, 27, 11);
				break;
			case 9:
				loadMap("s9.s", "p9.s", "n9.s", 12, 12, 12, 4, 4, 1, 19, 10, 2, 0);
				break;
			case 10:
				loadMap("s10.s", "p10.s", "n10.s", 14, 14, 14, 5, 5, 5, 0, 10, 29, 1);
		}
	}

	/**
	 * 初始化关卡数据，或从存档恢复
	 */
	void initGame() {
		// Loading step 0. The slot and grid arrays are allocated before either branch runs,
		// because both loadCardData and deserializeState write into them.
		slotTypes = new byte[12];
		cellGrid = new byte[30][12];
		cellSize = 24;
		// A new game clears the four BattleCanvas2 flags and the turn counter before loading the
		// level.
		if (!resumeFromSave) {
			gameTurn = 0;
			BattleCanvas2.fireUnlocked = false;
			BattleCanvas2.landUnlocked = false;
			BattleCanvas2.waterUnlocked = false;
			BattleCanvas2.windUnlocked = false;
			loadLevelConfig();
			if (menuOpen) {
				menuOpen = false;
			}
		} else {
			// If loadGame throws, the exception is swallowed and resumeFromSave stays true.
			try {
				loadGame();
				resumeFromSave = false;
			} catch (Exception exception) {
			}
		}
		// Each loading method raises loadStep itself, so the next paint moves on to the following
		// stage.
		++loadStep;
	}

	/**
	 * 装载头像框图片
	 */
	void loadFrameImage() {
		SpriteSheet tempSheet = new SpriteSheet();
		tempSheet.loadImage("/f.dat");
		frameImage = tempSheet.extractFrame(28, 32, 0);
		tempSheet = null;
		// Clears both cursor modes each time loading passes this step.
		scoutSelecting = false;
		selecting = false;
		++loadStep;
	}

	/**
	 * 装载单人人物动画图片
	 */
	void loadPlayerSprite() {
		// 168 is the middle down-facing frame, so the player starts out facing down.
		frameOffset = 168;
		moveStep = 2;
		playerSprite = new SpriteSheet();
		playerSprite.loadImage("playerimg.dat");
		++loadStep;
	}

	/**
	 * 装载双人人物动画图片
	 */
	void loadSoldierSprite() {
		// This step also builds the passable tile list and a new TileMap, which loadMapTiles needs
		// in the next step.
		initValidTiles();
		infoPanelOpen = false;
		soldierSprite = new SpriteSheet();
		soldierSprite.loadImage("soldier.dat");
		++loadStep;
		tileMap = new TileMap();
	}

	/**
	 * 装载地图文件，生成背景图片
	 */
	void loadMapTiles() {
		// One screen of 6×6 cells at 24 px fits the 144×144 buffer, which is 16 px larger than the
		// screen on each axis.
		backBuffer = Image.createImage(144, 144);
		backGraphics = backBuffer.getGraphics();
		switch (levelNo) {
			case 1:
				tileMap.loadMap("m1.s");
				break;
			case 2:
				tileMap.loadMap("m2.s");
				break;
			case 3:
				tileMap.loadMap("m3.s");
				break;
			case 4:
				tileMap.loadMap("m4.s");
				break;
			case 5:
				tileMap.loadMap("m5.s");
				break;
			case 6:
				tileMap.loadMap("m6.s");
				break;
			case 7:
				tileMap.loadMap("m7.s");
				break;
			case 8:
				tileMap.loadMap("m8.s");
				break;
			case 9:
				tileMap.loadMap("m9.s");
				break;
			case 10:
				tileMap.loadMap("m10.s");
		}
		// Draws the screen chosen by mapOffsetX and mapOffsetY, which placePlayerForMap or
		// deserializeState set earlier.
		drawMapTiles();
		++loadStep;
	}

	/**
	 * 装载边框装饰用的角和边图片
	 */
	void loadOutlineSprites() {
		// Corner tile is frame 0 and edge tile is frame 1 of outline.dat, each 6×6. The player
		// sheet is loaded again at the end of this step.
		SpriteSheet tempSheet = new SpriteSheet();
		tempSheet.loadImage("outline.dat");
		outlineSprite = new SpriteSheet();
		outlineSprite.image = tempSheet.extractFrame(6, 6, 0);
		edgeSprite = new SpriteSheet();
		edgeSprite.image = tempSheet.extractFrame(6, 6, 1);
		tempSheet.image = null;
		tempSheet = null;
		playerSprite = new SpriteSheet();
		playerSprite.loadImage("playerimg.dat");
		++loadStep;
	}

	/**
	 * Rebuilds the buffer for the current screen after loadUnitDetail dropped it to show the info
	 * panel.
	 */
	void renderBackBuffer() {
		backBuffer = Image.createImage(144, 144);
		backGraphics = backBuffer.getGraphics();
		tileMap.drawMap(backGraphics, 0, 0, mapOffsetX, mapOffsetY);
	}

	void releaseBackBuffer() {
		backBuffer = null;
		backGraphics = null;
	}

	/**
	 * 根据传递的坐标画装饰用的图片
	 * @param g
	 * @param loc_x
	 * @param loc_y
	 * @param width
	 * @param height
	 */
	void drawFramedBox(Graphics g, int loc_x, int loc_y, int width, int height) {
		// Draws four 6×6 corners, rotating the corner tile for each. The edges between them are
		// tiled with 6-px pieces. For width 126 that is 126 / 6 - 2 = 19 top tiles at x offsets 6
		// to 114, with the right corner at 120.
		outlineSprite.drawImage(g, loc_x, loc_y, Graphics.TOP | Graphics.LEFT);
		outlineSprite.drawClippedDirect(g, loc_x + width - 6, loc_y, 6, 6, 0, 0);
		outlineSprite.drawRotated(g, loc_x + width - 6, loc_y + height - 6, 180);
		outlineSprite.drawRotated(g, loc_x, loc_y + height - 6, 90);
		for (int indc = 1; indc <= width / 6 - 2; indc++) {
			edgeSprite.drawImage(g, loc_x + indc * 6, loc_y, Graphics.TOP | Graphics.LEFT);
		}

		for (int indc = 1; indc <= width / 6 - 2; indc++) {
			edgeSprite.drawRotated(g, loc_x + indc * 6, loc_y + height - 6, 180);
		}

		for (int indc = 1; indc <= height / 6 - 2; indc++) {
			edgeSprite.drawRotated(g, loc_x + width - 6, loc_y + indc * 6, 270);
		}

		for (int indc = 1; indc <= height / 6 - 2; indc++) {
			edgeSprite.drawRotated(g, loc_x, loc_y + indc * 6, 90);
		}

		// Fills the inside white, inset 5 px, so the border tiles frame a blank panel.
		g.setColor(255, 255, 255);
		g.fillRect(loc_x + 5, loc_y + 5, width - 11, height - 11);
		g.drawRect(loc_x + 5, loc_y + 5, width - 11, height - 11);
	}

	/**
	 * The highlight for item i sits at y = 28 + (i+1)*5 + i*12, which gives 33, 50 and 67. The
	 * text loop reaches the same values by adding 5 and then 12 for each item.
	 */
	void drawMenu(Graphics g) {
		drawFramedBox(g, 44, 28, 42, 60);
		int indc = 28;
		g.setColor(200, 130, 15);
		g.drawRoundRect(46, 28 + (menuIndex + 1) * 5 + menuIndex * 12, 37, 12, 13, 13);
		g.fillRoundRect(46, 28 + (menuIndex + 1) * 5 + menuIndex * 12, 37, 12, 10, 10);
		g.setColor(0);

		for (int indc2 = 0; indc2 < 3; ++indc2) {
			indc += 5;
			g.drawString(modeNames[indc2], 54, indc, Graphics.TOP | Graphics.LEFT);
			indc += 12;
		}
	}

	/**
	 * 按屏幕宽度分行绘制字符串
	 * @param font
	 * @param graphics
	 * @param str
	 */
	void drawWrappedText(Font font, Graphics graphics, String str) {
		// Characters per line come from the width of the first character. For example, at 12 px a
		// line holds 128 / 12 = 10 characters, so a 25-character string prints as substrings 0-10,
		// 10-20 and 20-25 on three lines spaced font height + 2 apart.
		graphics.setColor(0, 0, 0);
		int char_width = font.charWidth(str.charAt(0));
		int height = font.getHeight();
		int line_width = 128 / char_width;
		int  num_lines = str.length() / line_width;
		if (str.length() % line_width != 0) {
			++num_lines;
		}
		int loc_x = 4;
		int loc_y = 4;
		int ta = 0;
		int tb = line_width;
		for (int indc = 0; indc < num_lines; ++indc) {
			graphics.drawString(str.substring(ta, tb), loc_x, loc_y, Graphics.TOP | Graphics.LEFT);
			ta += line_width;
			tb += line_width;
			if (tb > str.length()) {
				tb = str.length();
			}
			loc_y = loc_y + height + 2;
		}
	}

	/**
	 * 根据传递的坐标位置画加载界面或背景图片或地图模式
	 * @param graphic
	 */
	public void paint(Graphics graphic) {
		// Everything is clipped to the 128×128 screen, because the back buffer and the sprites can
		// extend past it.
		graphic.setClip(0, 0, 128, 128);
		if (!finished) {
			// Once the goal cell is selected, only the end panel is drawn. The next key press
			// clears gameWon and sets advanceLevel.
			if (gameWon) {
				graphic.setColor(0, 0, 0);
				graphic.fillRect(0, 0, 128, 128);
				drawFramedBox(graphic, 1, 50, 126, 24);
				graphic.setColor(0, 0, 0);
				graphic.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE));
				graphic.drawString("战役结束", 32, 55, Graphics.TOP | Graphics.LEFT);
			} else {
				graphic.setFont(font);
				// Moving on to a new level frees the sprites and restarts loading at step 0 with
				// the next levelNo. initGame then loads that level's data, because resumeFromSave
				// is false.
				if (advanceLevel) {
					advanceLevel = false;
					showIntro = true;
					releaseSprites();
					++levelNo;
					loading = true;
					loadStep = 0;
				}

				// Set by requestRestart: loading restarts at step 0 with the same levelNo.
				if (restartPending) {
					restartPending = false;
					showIntro = true;
					loading = true;
					loadStep = 0;
				}

				// Each paint runs exactly one loading stage. The yellow progress bar grows 12 px
				// per stage, from 12 px at step 1 to the full 72 px at step 6.
				if (loading) {
					//显示加载界面
					graphic.setColor(0);
					graphic.fillRect(0, 0, 128, 128);
					graphic.setColor(255, 255, 0);
					switch (loadStep) {
						case -1:
							loadFromRecord();
							break;
						case 0:
							initGame();
							break;
						case 1:
							loadFrameImage();
							graphic.fillRect(29, 100, 12, 15);
							break;
						case 2:
							loadPlayerSprite();
							graphic.fillRect(29, 100, 24, 15);
							break;
						case 3:
							loadSoldierSprite();
							graphic.fillRect(29, 100, 36, 15);
							break;
						case 4:
							loadMapTiles();
							graphic.fillRect(29, 100, 48, 15);
							break;
						case 5:
							loadOutlineSprites();
							graphic.fillRect(29, 100, 60, 15);
							break;
						// Step 6 ends loading. The next paint shows the story text, because
						// showIntro is still true.
						case 6:
							loading = false;
							graphic.fillRect(29, 100, 72, 15);
							break;
					}

					graphic.setColor(0, 0xff, 0);
					graphic.drawRect(29, 100, 72, 15);
					graphic.setColor(255, 255, 255);
					// Centering assumes 10 px per character. For example, a three-character title
					// gives (128 - 30) / 2 = 49.
					int num = (128 - levelNames[levelNo - 1].length() * 10) / 2;
					graphic.drawString(levelNames[levelNo - 1], num, 10, Graphics.TOP | Graphics.LEFT);
					num = (128 - levelDescs[levelNo - 1].length() * 10) / 2;
					graphic.drawString(levelDescs[levelNo - 1], num, 30, Graphics.TOP | Graphics.LEFT);
				} else if (showIntro) {
					//显示剧情描述
					drawFramedBox(graphic, 1, 1, 126, 126);
					// While the story text is on screen, every paint saves the game to the record
					// store and ignores any failure.
					drawWrappedText(font, graphic, levelText);
					try {
						saveToRecord();
					} catch (Exception exception) {
					}
				} else {
					//剧情描述完毕后进入的画面
					graphic.setColor(255, 255, 255);
					graphic.fillRect(0, 0, 128, 128);
					//画背景图
					if (backBuffer != null && !partialRepaint) {
						graphic.drawImage(backBuffer, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
					}
					//根据不同的地图索引号画不同的地图模式
					switch (mapIndex) {
						case 1:
							drawCards(graphic, 0, 0, 0, 0);
							break;
						case 2:
							drawCards(graphic, 6, 0, 6, 0);
							break;
						case 3:
							drawCards(graphic, 12, 0, 12, 0);
							break;
						case 4:
							drawCards(graphic, 18, 0, 18, 0);
							break;
						case 5:
							drawCards(graphic, 24, 0, 24, 0);
							break;
						case 6:
							drawCards(graphic, 0, 6, 0, 6);
							break;
						case 7:
							drawCards(graphic, 6, 6, 6, 6);
							break;
						case 8:
							drawCards(graphic, 12, 6, 12, 6);
							break;
						case 9:
							drawCards(graphic, 18, 6, 18, 6);
							break;
						case 10:
							drawCards(graphic, 24, 6, 24, 6);
					}
					// Counts down the frames of a cell step. At zero, if a direction key is still
					// held, a new 12-frame step starts in lastDirection (decremented once for this
					// frame). Otherwise movement stops at the cell boundary.
					if (moveFrames != 0) {
						--moveFrames;
					} else if (keyHoldCount > 0) {
						moveFrames = (byte) (cellSize / moveStep);
						--moveFrames;
						atCellBoundary = true;
						resumeMovement();
					} else {
						moveInProgress = false;
						stopMovement();
						atCellBoundary = true;
					}

					// Every third frame the walk animation advances, cycling the offsets 0, 24,
					// 48, 24.
					if (movingUp) {
						if (moveFrames % 3 == 0) {
							if (animPhase == 0) {
								frameOffset = 0; //动画帧偏移量
								++animPhase;
							} else if (animPhase == 1) {
								frameOffset = 24; //动画帧偏移量
								++animPhase;
							} else if (animPhase == 2) {
								frameOffset = 48; //动画帧偏移量
								++animPhase;
							} else if (animPhase == 3) {
								frameOffset = 24; //动画帧偏移量
								animPhase = 0;
							}
						}
						// At the start of a step, the row is tentatively moved. If the target cell
						// holds a card (any value other than 100), the move is undone, the player
						// is drawn and paint returns early, so cards block walking.
						if (atCellBoundary) {
							//达到栅格边界，将光标对齐下一个栅格（边缘或不可通过）
							savedCell = cellRow;
							if (cellRow != 0) {
								--cellRow;
							}
							atCellBoundary = false;
							if (cellGrid[cellCol][cellRow] != 100) {
								moveFrames = 0;
								cellRow = savedCell;
								stopMovement();
								resetMoveState();
								drawPlayer(graphic);
								return;
							}
						}
						//目标栅格可通过时移动人物或滚动背景
						if (isValidTile(cellCol, cellRow)) {
							// Walking off the top of a bottom-half screen switches to the screen
							// above (for example 7 to 2) and redraws the buffer. The sprite is
							// placed at 128 with the buffer fully scrolled, so it re-enters from
							// the bottom edge.
							if (pixelY == 0 && mapIndex >= 6) {
								mapOffsetY -= 6;
								mapIndex -= 5;
								drawMapTiles();
								pixelY = 128;
								scrollY = -16;
							}
							// The sprite moves until it reaches moveLimitY, then the buffer
							// scrolls until scrollY is 0, and only then does the sprite move on
							// toward the top edge.
							if (pixelY > moveLimitY) {
								pixelY -= moveStep;
							} else if (scrollY < 0) {
								scrollY += moveStep;
							} else if (pixelY > 0) {
								pixelY -= moveStep;
							}
						} else {
							moveFrames = 0;
							cellRow = savedCell;
						}
					}
					// Mirrors the up case, with row 11 as the last row of the grid.
					if (movingDown) {
						if (moveFrames % 3 == 0) {
							if (animPhase == 0) {
								frameOffset = 144;
								++animPhase;
							} else if (animPhase == 1) {
								frameOffset = 168;
								++animPhase;
							} else if (animPhase == 2) {
								frameOffset = 192;
								++animPhase;
							} else if (animPhase == 3) {
								frameOffset = 168;
								animPhase = 0;
							}
						}

						if (atCellBoundary) {
							savedCell = cellRow;
							++cellRow;
							if (cellRow > 11) {
								--cellRow;
							}

							atCellBoundary = false;
							if (cellGrid[cellCol][cellRow] != 100) {
								moveFrames = 0;
								stopMovement();
								cellRow = savedCell;
								resetMoveState();
								drawPlayer(graphic);
								return;
							}
						}

						if (isValidTile(cellCol, cellRow)) {
							// 104 is 128 - 24, the lowest full-cell position. A top-half screen
							// switches to the one 5 below, and the sprite restarts at -24 so it
							// slides in from the top.
							if (pixelY == 104 && mapIndex < 6) {
								mapOffsetY += 6;
								mapIndex += 5;
								drawMapTiles();
								pixelY = -24;
								scrollY = 0;
							}
							if (pixelY < moveLimitY) {
								pixelY += moveStep;
							} else if (128 - scrollY < 6 * cellSize) {
								scrollY -= moveStep;
							} else if (pixelY < 128 - cellSize) {
								pixelY += moveStep;
							}
						} else {
							moveFrames = 0;
							cellRow = savedCell;
						}
					}

					// Left and right share frames 72 to 120. drawPlayer uses a different drawing
					// call when facingLeft is set.
					if (movingLeft) {
						if (moveFrames % 3 == 0) {
							if (animPhase == 0) {
								frameOffset = 72;
								++animPhase;
							} else if (animPhase == 1) {
								frameOffset = 96;
								++animPhase;
							} else if (animPhase == 2) {
								frameOffset = 120;
								++animPhase;
							} else if (animPhase == 3) {
								frameOffset = 96;
								animPhase = 0;
							}
						}

						if (atCellBoundary) {
							savedCell = cellCol;

							if (cellCol != 0) {
								--cellCol;
							}

							atCellBoundary = false;
							if (cellGrid[cellCol][cellRow] != 100) {
								moveFrames = 0;
								stopMovement();
								cellCol = savedCell;
								resetMoveState();
								drawPlayer(graphic);
								return;
							}
						}
						if (isValidTile(cellCol, cellRow)) {
							// Screens 1 and 6 are the leftmost column, so only the other screens
							// switch to their left neighbour when the sprite reaches x 0.
							if (pixelX == 0 && mapIndex != 1 && mapIndex != 6) {
								mapOffsetX -= 6;
								--mapIndex;
								drawMapTiles();
								pixelX = 128;
								scrollX = -16;
							}
							if (pixelX > moveLimitX) {
								pixelX -= moveStep;
							} else if (scrollX < 0) {
								scrollX += moveStep;
							} else if (pixelX > 0) {
								pixelX -= moveStep;
							}
						} else {
							moveFrames = 0;
							cellCol = savedCell;
						}
					}

					if (movingRight) {
						if (moveFrames % 3 == 0) {
							if (animPhase == 0) {
								frameOffset = 72;
								++animPhase;
							} else if (animPhase == 1) {
								frameOffset = 96;
								++animPhase;
							} else if (animPhase == 2) {
								frameOffset = 120;
								++animPhase;
							} else if (animPhase == 3) {
								frameOffset = 96;
								animPhase = 0;
							}
						}

						if (atCellBoundary) {
							savedCell = cellCol;
							++cellCol;
							if (cellCol > 29) {
								--cellCol;
							}

							atCellBoundary = false;
							if (cellGrid[cellCol][cellRow] != 100) {
								moveFrames = 0;
								stopMovement();
								cellCol = savedCell;
								resetMoveState();
								drawPlayer(graphic);
								return;
							}
						}
						if (isValidTile(cellCol, cellRow)) {
							// Screens 5 and 10 are the rightmost column, so only the other screens
							// switch right when the sprite reaches x 104.
							if (pixelX == 104 && mapIndex != 5 && mapIndex != 10) {
								mapOffsetX += 6;
								++mapIndex;
								drawMapTiles();
								pixelX = -24;
								scrollX = 0;
							}
							if (pixelX < moveLimitX) {
								pixelX += moveStep;
							} else if (128 - scrollX < 6 * cellSize) {
								scrollX -= moveStep;
							} else if (pixelX < 104) {
								pixelX += moveStep;
							}
						} else {
							moveFrames = 0;
							cellCol = savedCell;
						}
					}


					// The player is drawn after the position update, so the cursor frames and
					// panels drawn below appear on top of it.
					drawPlayer(graphic);
					graphic.setColor(-1);
					// Once the selection cursor has stepped onto a card and 50 ms have passed, the
					// card's portrait is loaded and midlet.startBattle is called. If the selected
					// cell is the goal cell, gameWon is set, so the next paint shows the end
					// panel.
					if (selecting) { //选择单位时为图画一个白色边框
						graphic.drawLine(selStartX, selStartY, selStartX + cellSize, selStartY);
						graphic.drawLine(selStartX, selStartY, selStartX, selStartY + cellSize);
						graphic.drawLine(selStartX + cellSize, selStartY, selStartX + cellSize, selStartY + cellSize);
						graphic.drawLine(selStartX, selStartY + cellSize, selStartX + cellSize, selStartY + cellSize);
						if (System.currentTimeMillis() - moveStartTime > 50L && selMoveTimed) {
							loadUnitDetail(selCol, selRow);
							resetMoveState();
							selecting = false;
							menuOpen = false;
							midlet.startBattle();
							if (selCol == goalCol && selRow == goalRow) { //是否达到通关地点的标志
								gameWon = true;
							}
							return;
						}
					}

					// The scout cursor works like the selection cursor, but it opens the info
					// panel for the scouted card instead of starting a battle.
					if (scoutSelecting) { //选择单位时为图画一个白色边框
						graphic.drawLine(scoutStartX, scoutStartY, scoutStartX + cellSize, scoutStartY);
						graphic.drawLine(scoutStartX, scoutStartY, scoutStartX, scoutStartY + cellSize);
						graphic.drawLine(scoutStartX + cellSize, scoutStartY, scoutStartX + cellSize, scoutStartY + cellSize);
						graphic.drawLine(scoutStartX, scoutStartY + cellSize, scoutStartX + cellSize, scoutStartY + cellSize);
						if (System.currentTimeMillis() - moveStartTime > 50L && scoutMoveTimed) {
							loadUnitDetail(scoutCol, scoutRow);
							resetMoveState();
							scoutSelecting = false;
							scoutMoveTimed = false;
							infoPanelOpen = true; //显示状态栏
							return;
						}
					}

					// The panel shows the card under the scout cursor: its name, its portrait and
					// its three troop counts. Each count sits next to an icon cut from
					// soldierSprite rows 0, 24 and 48.
					if (infoPanelOpen) {
					//显示状态栏
						drawFramedBox(graphic, 1, 27, 126, 78);
						graphic.setColor(0);
						graphic.drawString(cards[cellGrid[scoutCol][scoutRow]].text, 55, 32, Graphics.TOP | Graphics.LEFT);
						drawDetailIcon(graphic);
						soldierSprite.drawClipped(graphic, 8, 75, 24, 24, 0, 0);
						soldierSprite.drawClipped(graphic, 45, 75, 24, 24, 0, 24);
						soldierSprite.drawClipped(graphic, 82, 75, 24, 24, 0, 48);
						String str = "";
						graphic.drawString(str + cards[cellGrid[scoutCol][scoutRow]].infantry, 33, 86, Graphics.TOP | Graphics.LEFT);
						graphic.drawString(str + cards[cellGrid[scoutCol][scoutRow]].archers, 70, 86, Graphics.TOP | Graphics.LEFT);
						graphic.drawString(str + cards[cellGrid[scoutCol][scoutRow]].cavalry, 107, 86, Graphics.TOP | Graphics.LEFT);
						// hasAttr is 1 only for cards read after the 127 marker in loadCardData.
						// attr values 1 to 4 each pick a colored one-character label, and other
						// values draw only the caption.
						if (cards[cellGrid[scoutCol][scoutRow]].hasAttr != 0) {
							graphic.drawString(str + "属性  ", 50, 50,
									Graphics.TOP | Graphics.LEFT);
							if (cards[cellGrid[scoutCol][scoutRow]].attr == 1) {
								graphic.setColor(175, 175, 175);
								graphic.drawString(str + "风", 83, 50 , Graphics.TOP | Graphics.LEFT);
							} else if (cards[cellGrid[scoutCol][scoutRow]].attr == 2) {
								graphic.setColor(161, 105, 16);
								graphic.drawString(str + "土", 83, 50,
										Graphics.TOP | Graphics.LEFT);
							} else if (cards[cellGrid[scoutCol][scoutRow]].attr == 3) {
								graphic.setColor(22, 132, 255);
								graphic.drawString(str + "水", 83, 50, Graphics.TOP | Graphics.LEFT);
							} else if (cards[cellGrid[scoutCol][scoutRow]].attr == 4) {
								graphic.setColor(255, 0, 0);
								graphic.drawString(str + "火", 83, 50, Graphics.TOP | Graphics.LEFT);
							}
						}
					}

					// The menu is drawn last, so it stays above the map, the cursors and the
					// player.
					if (menuOpen) {
						drawMenu(graphic);
					}
				}
			}
		}
	}

	/**
	 * Drawing is skipped while playerSprite is null, as it is between releaseSprites and the next
	 * load.
	 */
	void drawPlayer(Graphics graphic) {
		if (playerSprite != null) {
			if (facingLeft) {
				playerSprite.drawClippedDirect(graphic, pixelX, pixelY, cellSize, cellSize, 0, frameOffset);
			} else {
				playerSprite.drawClipped(graphic, pixelX, pixelY, cellSize, cellSize, 0, frameOffset);
			}
		}
	}

	/**
	 * Depends on loadUnitDetail having set detailSprite. Otherwise the call has no sprite to draw.
	 */
	void drawDetailIcon(Graphics graphic) {
		detailSprite.drawImage(graphic, 11, 33, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loads only when detailSprite is null; the # key clears it when the panel closes. It switches
	 * run() to partial repaints and drops the back buffer while the panel is open. A card kind
	 * from 1 to 8 picks the matching 28×32 frame of f.dat, and any other kind leaves the image
	 * unset.
	 */
	void loadUnitDetail(int tempC, int tempR) {
		if (detailSprite == null) {
			partialRepaint = true;
			releaseBackBuffer();
			detailSprite = new SpriteSheet();
			SpriteSheet tempSheet = new SpriteSheet();
			tempSheet.loadImage("f.dat");
			switch (cards[cellGrid[tempC][tempR]].kind) {
				case 1:
					detailSprite.image = tempSheet.extractFrame(28, 32, 1);
					break;
				case 2:
					detailSprite.image = tempSheet.extractFrame(28, 32, 2);
					break;
				case 3:
					detailSprite.image = tempSheet.extractFrame(28, 32, 3);
					break;
				case 4:
					detailSprite.image = tempSheet.extractFrame(28, 32, 4);
					break;
				case 5:
					detailSprite.image = tempSheet.extractFrame(28, 32, 5);
					break;
				case 6:
					detailSprite.image = tempSheet.extractFrame(28, 32, 6);
					break;
				case 7:
					detailSprite.image = tempSheet.extractFrame(28, 32, 7);
					break;
				case 8:
					detailSprite.image = tempSheet.extractFrame(28, 32, 8);
				default:
			}
			tempSheet = null;
		}
	}

	/**
	 * 重置所有移动相关参数
	 */
	void resetMoveState() {
		// atCellBoundary is left true, so the next step checks its target cell before moving.
		keyHoldCount = 0;
		moveInProgress = false;
		atCellBoundary = true;
		animPhase = 0;
		lastDirection = 0;
		savedCell = 0;
		running = true;
		movingUp = false;
		movingDown = false;
		movingLeft = false;
		movingRight = false;
		moveFrames = 0;
	}

	/**
	 * 移动中放开按键时减少按键次数
	 * @param keyCode
	 */
	public void keyReleased(int keyCode) {
		// Releases only count while a step is in progress, so a release after movement has stopped
		// does not push the count below zero.
		if (moveInProgress) {
			--keyHoldCount;
		}
	}

	void stopMovement() {
		movingUp = false;
		movingDown = false;
		movingLeft = false;
		movingRight = false;
	}

	/**
	 * Keys are ignored during loading and while selMoveTimed is set. The first key press dismisses
	 * the story text. On the end panel, a key press moves on to the next level, or ends the game
	 * after level 10.
	 */
	public void keyPressed(int keyCode) {
		if (!selMoveTimed && !loading) {
			if (showIntro) {
				showIntro = false;
				levelText = "";
				return;
			} else if (gameWon) {
				advanceLevel = true;
				gameWon = false;
				if (levelNo == 10) {
					finished = true;
					midlet.showEnding();
				}

				return;
			} else {
				// The mode keys act only between cell steps, while moveFrames is zero.
				if (moveFrames == 0) {
					switch (keyCode) {
						// Key code -6 hands over to the midlet's menu unless the info panel is
						// open.
						case -6:
							if (!infoPanelOpen) {
								stopMovement();
								midlet.showMenu();
							}
							return;
						// # steps back to the menu from either cursor or from the info panel.
						// Closing the panel also drops the portrait, restores full-screen repaints
						// and rebuilds the back buffer.
						case KEY_POUND: //#键
							if (menuOpen) {
								menuOpen = false;
								return;
							}

							if (selecting) {
								selecting = false;
								menuOpen = true;
							}

							if (scoutSelecting) {
								scoutSelecting = false;
								menuOpen = true;
							}

							if (infoPanelOpen) {
								detailSprite = null;
								infoPanelOpen = false;
								menuOpen = true;
								partialRepaint = false;
								renderBackBuffer();
							}
							return;
						// * opens the menu only when no cursor or panel is active. With the menu
						// already open, control falls through to the menu switch below, where *
						// chooses the highlighted item.
						case KEY_STAR: //*键
							if (scoutSelecting) {
								return;
							}

							if (selecting) {
								return;
							}

							if (infoPanelOpen) {
								return;
							}

							if (!menuOpen) {
								menuOpen = true;
								return;
							}
					}
				}

				if (infoPanelOpen) {
					return;
				}

				// Up and down wrap the highlight within the three items: down from 2 goes to 0,
				// and up from 0 goes to 2.
				if (menuOpen) {
					switch (keyCode) {
						case -2: //下键
							if (menuIndex == 2) {
								menuIndex = 0;
							} else {
								++menuIndex;
							}
							break;
						case -1: //上键
							if (menuIndex == 0) {
								menuIndex = 2;
							} else {
								--menuIndex;
							}
							break;
						// Choosing battle or scout places that cursor on the player's own cell and
						// stops any movement. The formation item opens the formation screen.
						// menuIndex is reset to 0 after any choice.
						case KEY_STAR:
							menuOpen = false;
							switch (menuIndex) {
								case 0:
									selecting = true;
									selStartX = pixelX;
									selStartY = pixelY;
									stopMovement();
									resetMoveState();
									selCol = cellCol;
									selRow = cellRow;
									break;
								case 1:
									scoutSelecting = true;
									scoutStartX = pixelX;
									scoutStartY = pixelY;
									stopMovement();
									resetMoveState();
									scoutCol = cellCol;
									scoutRow = cellRow;
									break;
								case 2:
									stopMovement();
									resetMoveState();
									midlet.showFormation();
									// The formation entry opens the formation screen and leaves the menu open for
									// the return.
									menuOpen = true;
							}
							menuIndex = 0;
					}

					return;
				}

				// The cursor may move one cell from the player, in line with the player, and only
				// onto a cell holding a card. For example, with the player at x 48, a right press
				// moves the cursor to 72, and a second right press fails because 72 - 48 is not
				// below 24.
				if (selecting) {
					switch (keyCode) {
						case -4: //右键
							if (selStartX != 128 - cellSize && selStartX - pixelX < cellSize && selStartY == pixelY) {
								selStartX += cellSize;
								++selCol;
								if (cellGrid[selCol][selRow] == 100) {
									selStartX -= cellSize;
									--selCol;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								selMoveTimed = true;
							}
							break;
						case -3: //左键
							if (selStartX != 0 && pixelX - selStartX < cellSize && selStartY == pixelY) {
								selStartX -= cellSize;
								--selCol;
								if (cellGrid[selCol][selRow] == 100) {
									selStartX += cellSize;
									++selCol;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								selMoveTimed = true;
							}
							break;
						case -2:
							if (selStartY != 128 - cellSize && selStartY - pixelY < cellSize && selStartX == pixelX) {
								selStartY += cellSize;
								++selRow;
								if (cellGrid[selCol][selRow] == 100) {
									selStartY -= cellSize;
									--selRow;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								selMoveTimed = true;
							}
							break;
						case -1:
							if (selStartY != 0 && pixelY - selStartY < cellSize && selStartX == pixelX) {
								selStartY -= cellSize;
								--selRow;
								if (cellGrid[selCol][selRow] == 100) {
									selStartY += cellSize;
									++selRow;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								selMoveTimed = true;
							}
					}

					return;
				}

				if (scoutSelecting) {
					switch (keyCode) {
						case -4:
							if (scoutStartX != 128 - cellSize && scoutStartX - pixelX < cellSize && scoutStartY == pixelY) {
								scoutStartX += cellSize;
								++scoutCol;
								if (cellGrid[scoutCol][scoutRow] == 100) {
									scoutStartX -= cellSize;
									--scoutCol;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								scoutMoveTimed = true;
							}
							break;
						case -3:
							if (scoutStartX != 0 && pixelX - scoutStartX < cellSize && scoutStartY == pixelY) {
								scoutStartX -= cellSize;
								--scoutCol;
								if (cellGrid[scoutCol][scoutRow] == 100) {
									scoutStartX += cellSize;
									++scoutCol;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								scoutMoveTimed = true;
							}
							break;
						case -2:
							if (scoutStartY != 128 - cellSize && scoutStartY - pixelY < cellSize && scoutStartX == pixelX) {
								scoutStartY += cellSize;
								++scoutRow;
								if (cellGrid[scoutCol][scoutRow] == 100) {
									scoutStartY -= cellSize;
									--scoutRow;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								scoutMoveTimed = true;
							}
							break;
						case -1:
							if (scoutStartY != 0 && pixelY - scoutStartY < cellSize && scoutStartX == pixelX) {
								scoutStartY -= cellSize;
								--scoutRow;
								if (cellGrid[scoutCol][scoutRow] == 100) {
									scoutStartY += cellSize;
									++scoutRow;
									return;
								}

								moveStartTime = System.currentTimeMillis();
								scoutMoveTimed = true;
							}
					}

					return;
				}

				// The first direction press sets the direction, the sprite frame and the hold
				// count, and starts a 12-frame cell step.
				if (!moveInProgress) {
					moveAllowed = false;
					switch (keyCode) {
						case -4: //右键
							stopMovement();
							movingRight = true;
							facingLeft = false;
							frameOffset = 72;
							lastDirection = 4;
							++keyHoldCount;
							moveInProgress = true;
							moveFrames = (byte) (cellSize / moveStep);
							break;
						case -3: //左键
							stopMovement();
							facingLeft = true;
							movingLeft = true;
							frameOffset = 72;
							lastDirection = 3;
							++keyHoldCount;
							moveInProgress = true;
							moveFrames = (byte) (cellSize / moveStep); //移动帧
							break;
						case -2: //下键
							stopMovement();
							facingLeft = false;
							movingDown = true;
							frameOffset = 144;
							lastDirection = 2;
							++keyHoldCount;
							moveInProgress = true;
							moveFrames = (byte) (cellSize / moveStep); //移动帧
							break;
						case -1: //上键
							stopMovement();
							movingUp = true;
							facingLeft = false;
							frameOffset = 0;
							lastDirection = 1;
							++keyHoldCount;
							moveInProgress = true;
							moveFrames = (byte) (cellSize / moveStep); //移动帧
					}
				} else {
					switch (keyCode) {
						case -4:
							++keyHoldCount;
							lastDirection = 4;
							break;
						case -3:
							++keyHoldCount;
							lastDirection = 3;
							break;
						case -2:
							++keyHoldCount;
							lastDirection = 2;
							break;
						case -1:
							++keyHoldCount;
							lastDirection = 1;
					}

				}
			}
		}
	}

	/**
	 * Frees the sprites now, and lets the next paint reload the current level from loading step 0.
	 */
	void requestRestart() {
		releaseSprites();
		restartPending = true;
		selecting = false;
		scoutSelecting = false;
		infoPanelOpen = false;
		menuOpen = false;
	}

	/**
	 * Restores the direction flag, facing and base frame for lastDirection. A code of 0 leaves
	 * every direction flag cleared.
	 */
	void resumeMovement() {
		stopMovement();
		if (lastDirection == 1) {
			frameOffset = 0;
			facingLeft = false;
			movingUp = true;
		}
		if (lastDirection == 2) {
			frameOffset = 144;
			facingLeft = false;
			movingDown = true;
		}
		if (lastDirection == 3) {
			frameOffset = 72;
			facingLeft = true;
			movingLeft = true;
		}
		if (lastDirection == 4) {
			frameOffset = 72;
			facingLeft = false;
			movingRight = true;
		}
	}

	/**
	 * running must be true before the thread starts, or run() would exit at once. stopGameThread
	 * ends the loop by clearing it.
	 */
	void startGameThread() {
		running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	void stopGameThread() {
		running = false;
	}

	/**
	 * 返回栅格是否可通过
	 * @param width 列坐标
	 * @param height 行坐标
	 * @return
	 */
	boolean isValidTile(int width, int height) {
		// A cell is passable when its tile id is one of the six entries in validTiles, which
		// initValidTiles sets to 0 through 5.
		for (int indc = 0; indc < 6; ++indc) {
			if (tileMap.getTile(width, height) == validTiles[indc]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 读取各关卡说明文本
	 * @param str
	 * @return
	 */
	String readTextResource(String str) {
		// Reads the whole resource as UTF-8. It returns "" if the resource is missing or reading
		// fails.
		String text = "";
		InputStream iStream = this.getClass().getResourceAsStream(str);
		if (iStream != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			int ch = 0;
			try {
				while ((ch = iStream.read()) != -1) {
					outputStream.write(ch);
				}
				byte[] data = outputStream.toByteArray();
				text = new String(data, "UTF-8");
				iStream.close();
				outputStream.close();
			} catch (Exception exception) {

			}
		}
		return text;
	}

	/**
	 * 读取各关卡兵阵卡牌的名字
	 * @param str
	 */
	void readCardNames(String str) {
		// Reads cardCount names, each ending with '&'. For example, "A&B&" with cardCount 2 names
		// cards 0 and 1 "A" and "B". This needs cards to exist, so it runs after loadCardData.
		InputStream iStream = this.getClass().getResourceAsStream(str);
		if (iStream != null) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			int ch = 0;
			try {
				//各名称以'&'分隔
				for (int indc = 0; indc < cardCount; ++indc) {
					ch = iStream.read();
					while(ch != '&') {
						outputStream.write(ch);
						ch = iStream.read();
					}
					byte[] data = outputStream.toByteArray();
					outputStream = null;
					outputStream = new ByteArrayOutputStream();
					cards[indc].text = new String(data, "UTF-8");
				}
				iStream.close();
				outputStream.close();
			} catch (Exception exception) {

			}
		}
	}

	/**
	 * 读取各关卡兵阵卡牌的属性
	 * @param str
	 */
	void loadCardData(String str) {
		// The first character gives the card count. Each following record is seven values: kind,
		// frame, column, row, then either three troop counts or an attribute, its level and its
		// bonus. Everything is read as characters through a UTF-8 reader.
		InputStream iStream = null;
		try {
			iStream = this.getClass().getResourceAsStream(str);
			InputStreamReader reader = new InputStreamReader(iStream, "utf-8");
			cardCount = (byte) reader.read();
			cards = new Card[cardCount];
			for (int indc = 0; indc < cardCount; ++indc) {
				cards[indc] = new Card();
			}

			// Every cell is reset to 100 (empty) before the cards are placed, so cards from the
			// previous level do not remain.
			for (int indc = 0; indc < 30; ++indc) {
				for (int indc2 = 0; indc2 < 12; ++indc2) {
					cellGrid[indc][indc2] = 100;
				}
			}

			byte t_i = 0;
			int data;
			//127之前为无属性卡牌，之后为有属性卡牌
			while ((data = reader.read()) != 127) {
				cards[t_i].kind = (byte) data;
				cards[t_i].frame = (byte) reader.read();
				cards[t_i].cellCol = (byte) reader.read();
				cards[t_i].cellRow = (byte) reader.read();
				// The grid cell at the card's column and row holds the card's index into cards.
				cellGrid[cards[t_i].cellCol][cards[t_i].cellRow] = t_i;
				cards[t_i].infantry = (byte) reader.read();
				cards[t_i].archers = (byte) reader.read();
				cards[t_i].cavalry = (byte) reader.read();
				cards[t_i].hasAttr = 0;
				++t_i;
			}

			// Records after the marker, up to end of stream, carry attribute values and hasAttr 1.
			while ((data = reader.read()) != -1) {
				cards[t_i].kind = (byte) data;
				cards[t_i].frame = (byte) reader.read();
				cards[t_i].cellCol = (byte) reader.read();
				cards[t_i].cellRow = (byte) reader.read();
				cellGrid[cards[t_i].cellCol][cards[t_i].cellRow] = t_i;
				cards[t_i].attr = (byte) reader.read();
				cards[t_i].attrLevel = (byte) reader.read();
				cards[t_i].attrBonus = (byte) reader.read();
				cards[t_i].hasAttr = 1;
				++t_i;
			}
			reader.close();
			reader = null;
			iStream = null;
		} catch (Exception ex) {

		}
	}

	/**
	 * 卡牌类型计数
	 */
	void fillSlotTypes() {
		// Fills the 12 slots in order: type 1 first, then type 2, then type 3, then 0. Level 2
		// passes 8, 2, 0, which gives eight 1s, two 2s and two 0s. Level 10 passes 14, 14, 14,
		// which fills all twelve slots with 1.
		int count_one = typeOneCount;
		int count_two = typeTwoCount;
		int count_three = typeThreeCount;

		for (int indc = 0; indc < 12; ++indc) {
			if (count_one != 0) {
				slotTypes[indc] = 1;
				--count_one;
			} else if (count_two != 0) {
				slotTypes[indc] = 2;
				--count_two;
			} else if (count_three != 0) {
				slotTypes[indc] = 3;
				--count_three;
			} else {
				slotTypes[indc] = 0;
			}
		}
	}

	/**
	 * 放置单人
	 * @param offsetCol
	 * @param offsetRow
	 */
	void placePlayer(int offsetCol, int offsetRow) {
		// The buffer is scrolled -16 on an axis when the start cell is past the screen's first
		// column or row on that axis. For level 1, start cell (0,1) on screen 1 gives scrollX 0
		// and scrollY -16, so pixelX = 0 and pixelY = 1*24 - 16 = 8.
		if (cellCol >= offsetCol + 1 && cellRow >= offsetRow + 1) {
			scrollX = -16;
			scrollY = -16;
		}
		if (cellCol < offsetCol + 1 && cellRow >= offsetRow + 1) {
			scrollX = 0;
			scrollY = -16;
		}
		if (cellCol < offsetCol + 1 && cellRow < offsetRow + 1) {
			scrollX = 0;
			scrollY = 0;
		}

		if (cellCol >= offsetCol + 1 && cellRow < offsetRow + 1) {
			scrollX = -16;
			scrollY = 0;
		}

		pixelX = cellCol % 6 * cellSize + scrollX;
		pixelY = cellRow % 6 * cellSize + scrollY;
	}

	/**
	 * 针对地图不同设置各屏单人横纵坐标
	 */
	void placePlayerForMap() {
		// The offsets follow from the screen number: column offset ((mapIndex - 1) % 5) * 6, and
		// row offset 0 for screens 1 to 5 or 6 for screens 6 to 10.
		switch (mapIndex) {
			case 1:
				mapOffsetX = 0;
				mapOffsetY = 0;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 2:
				mapOffsetX = 6;
				mapOffsetY = 0;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 3:
				mapOffsetX = 12;
				mapOffsetY = 0;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 4:
				mapOffsetX = 18;
				mapOffsetY = 0;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 5:
				mapOffsetX = 24;
				mapOffsetY = 0;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 6:
				mapOffsetX = 0;
				mapOffsetY = 6;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 7:
				mapOffsetX = 6;
				mapOffsetY = 6;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 8:
				mapOffsetX = 12;
				mapOffsetY = 6;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 9:
				mapOffsetX = 18;
				mapOffsetY = 6;
				placePlayer(mapOffsetX, mapOffsetY);
				break;
			case 10:
				mapOffsetX = 24;
				mapOffsetY = 6;
				placePlayer(mapOffsetX, mapOffsetY);
		}
	}

	/**
	 * 读取关卡资源并设置关卡参数
	 * @param storyFile
	 * @param cardFile
	 * @param nameFile
	 * @param typeOne
	 * @param typeTwo
	 * @param typeThree
	 * @param digits
	 * @param speed
	 * @param screen
	 * @param goalC
	 * @param goalR
	 * @param startCol
	 * @param startRow
	 */
	void loadMap(String storyFile, String cardFile, String nameFile, int typeOne, int typeTwo, int typeThree, int digits, int speed, int screen, int goalC, int goalR, int startCol, int startRow) {
		// Card data must load before the names, because readCardNames writes into the cards array
		// that loadCardData creates.
		levelText = readTextResource(storyFile);
		loadCardData(cardFile);
		readCardNames(nameFile);
		resetMoveState();
		typeOneCount = (byte) typeOne;
		typeTwoCount = (byte) typeTwo;
		typeThreeCount = (byte) typeThree;
		fillSlotTypes();
		digitLevel = (byte) digits;
		speedLevel = (byte) speed;
		mapIndex = (byte) screen;
		goalCol = (byte) goalC;
		goalRow = (byte) goalR;
		cellCol = (byte) startCol;
		cellRow = (byte) startRow;
		placePlayerForMap();
	}

	/**
	 * 设置可通过地形为0，1，2，3，4，5
	 */
	void initValidTiles() {
		// Tile ids 0 to 5 are passable. isValidTile checks exactly these six entries.
		validTiles = new byte[6];
		validTiles[0] = 0;
		validTiles[1] = 1;
		validTiles[2] = 2;
		validTiles[3] = 3;
		validTiles[4] = 4;
		validTiles[5] = 5;
	}

	/**
	 * 根据partialRepaint标志确定是重绘状态信息框区域或全屏区域
	 */
	public void run() {
		// The thread holds this object's lock for the whole loop, requesting either the panel area
		// or the full screen every 5 ms until running is cleared.
		synchronized (this) {
			while (running) {
				if (partialRepaint) {
					repaint(1, 27, 126, 78);
				} else {
					repaint(0, 0, 128, 128);
				}

				try {
					Thread.sleep(5L);
				} catch (Exception exception) {
				}
			}

		}
	}

	/**
	 * Any failure while saving is ignored, and the store is closed either way.
	 */
	void saveToRecord() {
		try {
			recordStore = RecordStore.openRecordStore("STORE", true);
			writeRecord(serializeState());
		} catch (Exception exception) {
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception exception) {
			}
			recordStore = null;
		}
	}
	/**
	 * Record 1 is overwritten if it exists. If setRecord throws, for example when the store is new
	 * and empty, the data is added as a new record, which MIDP numbers 1 in a fresh store.
	 */
	void writeRecord(byte[] data) throws Exception {
		try {
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception exception) {
			recordStore.addRecord(data, 0, data.length);
		}
	}

	/**
	 * Loading step -1. Only the first saved byte, the level number, is read here, so the loading
	 * screen can show the right title. Any failure falls back to level 1.
	 */
	void loadFromRecord() {
		try {
			if (resumeFromSave) {
				recordStore = RecordStore.openRecordStore("STORE", true);
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
				levelNo = new DataInputStream(inputStream).readByte();
			}
		} catch (Exception exception) {
			levelNo = 1;
		}
		++loadStep;
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception exception) {
			}
			recordStore = null;
		}
	}

	/**
	 * Restores the full saved state. If that fails, the game falls back to a new level 1 game, and
	 * the store is closed in both cases.
	 */
	void loadGame() throws Exception {
		try {
			recordStore = RecordStore.openRecordStore("STORE", true);
			byte[] data = recordStore.getRecord(1);
			deserializeState(data);
		} catch (Exception exception) {
			gameTurn = 0;
            BattleCanvas2.fireUnlocked = false;
            BattleCanvas2.landUnlocked = false;
            BattleCanvas2.waterUnlocked = false;
            BattleCanvas2.windUnlocked = false;
			// Falls back to a new level 1 game with the same arguments as case 1 of
			// loadLevelConfig.
			loadMap("s1.s", "p1.s", "n1.s", 6, 0, 0, 1, 1, 1, 29, 10, 0, 1);
		}

		if (recordStore != null) {
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	/**
	 * The layout is: three level bytes, the frame offset int, a facing byte, four position bytes,
	 * two scroll ints, the screen byte, 360 grid bytes, 12 slot bytes, three counts, four flags,
	 * the turn byte and the tick int. That is 405 bytes in total.
	 */
	byte[] serializeState() throws Exception {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream dStream = new DataOutputStream(outputStream);
		dStream.writeByte(levelNo);
		dStream.writeByte(digitLevel);
		dStream.writeByte(speedLevel);
		dStream.writeInt(frameOffset);
        if (facingLeft) {
            dStream.writeByte(1);
        } else {
            dStream.writeByte(0);
        }

        dStream.writeByte(cellCol);
        dStream.writeByte(cellRow);
        dStream.writeByte(mapOffsetX);
        dStream.writeByte(mapOffsetY);
        dStream.writeInt(scrollX);
        dStream.writeInt(scrollY);
        dStream.writeByte(mapIndex);

		for (int indc = 0; indc < 30; ++indc) {
			for (int indc2 = 0; indc2 < 12; ++indc2) {
				dStream.writeByte(cellGrid[indc][indc2]);
			}
		}
		for (int indc = 0; indc < 12; ++indc) {
			dStream.writeByte(slotTypes[indc]);
		}

		dStream.writeByte(typeOneCount);
		dStream.writeByte(typeTwoCount);
		dStream.writeByte(typeThreeCount);
        // Flags are written wind, land, water, fire, and deserializeState reads them in that
        // order.
        if (BattleCanvas2.windUnlocked) {
            dStream.writeByte(1);
        } else {
            dStream.writeByte(0);
        }

        if (BattleCanvas2.landUnlocked) {
            dStream.writeByte(1);
        } else {
            dStream.writeByte(0);
        }

        if (BattleCanvas2.waterUnlocked) {
            dStream.writeByte(1);
        } else {
            dStream.writeByte(0);
        }

        if (BattleCanvas2.fireUnlocked) {
            dStream.writeByte(1);
        } else {
            dStream.writeByte(0);
        }
		dStream.writeByte(gameTurn);
		dStream.writeInt(totalTicks);
		dStream.flush();
		byte[] data = outputStream.toByteArray();
		dStream.close();
		outputStream.close();
		return data;
	}

	/**
	 * levelNo is read first and loadLevelConfig runs before anything else, which reloads the
	 * level's story, cards and names. The saved values then replace the defaults. If the record
	 * ends early, the exception is swallowed and the fields not yet read keep their
	 * loadLevelConfig values.
	 */
	void deserializeState(byte[] data) {
		try {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
			DataInputStream dStream = new DataInputStream(inputStream);
			levelNo = dStream.readByte();
			loadLevelConfig();
			digitLevel = dStream.readByte();
			speedLevel = dStream.readByte();
			frameOffset = dStream.readInt();
			if (dStream.readByte() == 1) {
				facingLeft = true;
			} else {
				facingLeft = false;
			}
			cellCol = dStream.readByte();
			cellRow = dStream.readByte();
			mapOffsetX = dStream.readByte();
			mapOffsetY = dStream.readByte();
			scrollX = dStream.readInt();
			scrollY = dStream.readInt();
			// The sprite position is rebuilt from the cell and the saved scroll, the same formula
			// placePlayer uses with 24-px cells.
			pixelX = scrollX + cellCol % 6 * 24;
			pixelY = scrollY + cellRow % 6 * 24;
			mapIndex = dStream.readByte();

			for (int indc = 0; indc < 30; ++indc) {
				for (int indc2 = 0; indc2 < 12; ++indc2) {
					cellGrid[indc][indc2] = dStream.readByte();
				}
			}

			for (int indc = 0; indc < 12; ++indc) {
				slotTypes[indc] = dStream.readByte();
			}

			typeOneCount = dStream.readByte();
			typeTwoCount = dStream.readByte();
			typeThreeCount = dStream.readByte();
			if (dStream.readByte() == 1) {
				BattleCanvas2.windUnlocked = true;
			} else {
				BattleCanvas2.windUnlocked = false;
			}
			if (dStream.readByte() == 1) {
				BattleCanvas2.landUnlocked = true;
			} else {
				BattleCanvas2.landUnlocked = false;
			}
			if (dStream.readByte() == 1) {
				BattleCanvas2.waterUnlocked = true;
			} else {
				BattleCanvas2.waterUnlocked = false;
			}
			if (dStream.readByte() == 1) {
				BattleCanvas2.fireUnlocked = true;
			} else {
				BattleCanvas2.fireUnlocked = false;
			}

			gameTurn = dStream.readByte();

			totalTicks = dStream.readInt();
			dStream.close();
			inputStream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Redraws the back buffer for the current map offsets. It requires backGraphics to be set.
	 */
	void drawMapTiles() {
		tileMap.drawMap(backGraphics, 0, 0, mapOffsetX, mapOffsetY);
	}

	/**
	 * Clears each sprite's image and then the reference. This requires every sprite to be loaded,
	 * so it is used between a completed load and the next one.
	 */
	void releaseSprites() {
		playerSprite.image = null;
		playerSprite = null;
		backGraphics = null;
		backBuffer = null;
		frameImage = null;
		soldierSprite.image = null;
		soldierSprite = null;
		outlineSprite.image = null;
		outlineSprite = null;
		edgeSprite.image = null;
		edgeSprite = null;
	}

	/**
	 * 根据传递的坐标位置和地图模式画精灵图片
	 * @param graphic
	 * @param col
	 * @param row
	 * @param offsetCol
	 * @param offsetRow
	 */
	void drawCards(Graphics graphic, int col, int row, int offsetCol, int offsetRow) {
		// col and row are the screen's top-left cell, and the offsets equal them, so cell (col,
		// row) draws at screen position (scrollX, scrollY). Each card is drawn with the
		// soldierSprite frame its frame field selects, at 24-px steps.
		for (int indc = col; indc < col + 6; ++indc) {
			for (int indc2 = row; indc2 < row + 6; ++indc2) {
				if (cellGrid[indc][indc2] != 100) {
					soldierSprite.drawClipped(graphic, (indc - offsetCol) * cellSize + scrollX, (indc2 - offsetRow) * cellSize + scrollY, cellSize, cellSize, 0, cards[cellGrid[indc][indc2]].frame * cellSize);
				}
			}
		}

	}
}
