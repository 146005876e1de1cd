/*
 * Runs the game as a per-frame state machine. update() splits the shared static state into a
 * screen group and a step. It builds each screen once on a setup step, then polls the inherited
 * key buffer on the next step, usually reached in the same frame by falling through. The splash
 * images, title screen, main, help, mode, timed and grid-size menus, text viewer and board screen
 * are all reached by writing new values into state. Menus share the menuBgs and menuItems arrays,
 * and the layout methods reposition them when cursor or subCursor changes. Play is driven through
 * BoardCanvas's static fields, and the best level is loaded from the record store at construction
 * and saved at the exit state only after a new record.
 */
package elrerel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

public final class GameScreen extends GameScreen2 {
	/**
	 * Installed as the inherited background when the title screen is built; the identity check
	 * there keeps it from being repainted again when it is already in place.
	 */
	private Widget tiledBackground = new TiledBackground(this);
	/**
	 * Starts at 0, so the first update shows the first splash image; every screen change is a
	 * write to this field.
	 */
	static int state;
	// high byte of state selects the screen, low byte the step within it
	private static int stateGroup;
	/**
	 * Most setup steps are followed by an input step one higher (0/1, 16/17, 20/21, 22/23, 32/33),
	 * reached by state += 1.
	 */
	private static int stateSub;
	/**
	 * 2 while the help text is shown, 1 for the about text, 0 otherwise; it is reset when the
	 * viewer is left.
	 */
	public static int infoPage = 0;
	/**
	 * Selected row of the main and help menus, 0 being the top row.
	 */
	private int cursor = 0;
	/**
	 * Selected row of the mode, timed and grid-size menus; the timed and size menus set it to 0 on
	 * setup, the mode menu does not.
	 */
	private int subCursor = 0;
	private ImageSprite logo = new ImageSprite(ResourceUtil
			.loadImage("/logo_small.png"));
	/**
	 * Slot 0 is the highlight background that follows the selection, slots 1 to 3 plain row
	 * backgrounds; each is created once and reused by every menu.
	 */
	private ImageSprite[] menuBgs = new ImageSprite[4];
	private TextLabel2[] menuItems = new TextLabel2[4];
	private BoardCanvas board = new BoardCanvas();
	/**
	 * Highest unlocked level of level play; it is loaded in the constructor, raised when a level
	 * is solved and saved on exit.
	 */
	static int bestLevel = 1;
	private RecordStorage store = new RecordStorage("MgoLink");
	/**
	 * Counted only on the title screen, where it drives the ten-frame delay and the prompt blink.
	 */
	private int frameCount;
	private ImageSprite currentImage;
	private TextLabel pressKeyText;
	/**
	 * Set when bestLevel rises; the exit state writes the store only when this is true.
	 */
	static boolean newRecord = false;
	/**
	 * Full-screen text viewer inset 5 px on every side, shared by the help and about pages.
	 */
	private ListBox textViewer;

	public GameScreen() {
		try {
			// Reads the saved best level as one int; any exception, such as an empty store, leaves
			// bestLevel at 1, and commit runs either way.
			bestLevel = store.openInput().readInt();
		} catch (Exception ex) {
		} finally {
			store.commit();
		}
		this.frameCount = 0;
		this.textViewer = new ListBox(getWidth() - 10, getHeight() - 10);
		this.textViewer.setPosition(5, 5);
		// 16777215 is 0xFFFFFF, white text.
		this.textViewer.setColor(16777215);
		this.textViewer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	private void layoutMainMenu() {
		// Rows are 45 px apart from y=80. The highlight takes the selected row and that row's
		// plain background moves up into row 0's slot, so each row keeps one background; with
		// cursor 2, slot 0 sits at y=170, slot 2 at y=80, slots 1 and 3 at 125 and 215.
		this.menuBgs[0].setPosition(8, 80 + 45 * this.cursor);
		for (int i = 1; i < 4; i++)
			if (i == this.cursor)
				this.menuBgs[i].setPosition(8, 80);
			else
				this.menuBgs[i].setPosition(8, 80 + 45 * i);
		// The selected label uses the zi.png glyph image and is left-aligned at x=18; the others
		// use zi2.png and are right-aligned so their right edge is at x=158, each 8 px below its
		// background.
		for (int i = 0; i < 4; i++)
			if (i == this.cursor) {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi.png"));
				this.menuItems[i].setPosition(18, 88 + 45 * i);
			} else {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi2.png"));
				this.menuItems[i].setPosition(158 - this.menuItems[i].width,
						88 + 45 * i);
			}
	}

	private void layoutHelpMenu() {
		this.menuBgs[0].setPosition(8, 80 + 45 * this.cursor);
		// The loop runs once, for slot 1, which goes to y=80 when the second row is selected and
		// to y=125, its own row, otherwise.
		for (int i = 1; i < 2; i++)
			if (1 == this.cursor)
				this.menuBgs[1].setPosition(8, 80);
			else
				this.menuBgs[1].setPosition(8, 125);
		for (int i = 0; i < 2; i++)
			if (i == this.cursor) {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi.png"));
				this.menuItems[i].setPosition(18, 88 + 45 * i);
			} else {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi2.png"));
				this.menuItems[i].setPosition(158 - this.menuItems[i].width,
						88 + 45 * i);
			}
	}

	private void layoutModeMenu() {
		// Same swap scheme as the main menu, for three rows selected by subCursor.
		this.menuBgs[0].setPosition(8, 80 + 45 * this.subCursor);
		for (int i = 1; i < 3; i++)
			if (i == this.subCursor)
				this.menuBgs[i].setPosition(8, 80);
			else
				this.menuBgs[i].setPosition(8, 80 + 45 * i);
		for (int i = 0; i < 3; i++)
			if (i == this.subCursor) {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi.png"));
				this.menuItems[i].setPosition(18, 88 + 45 * i);
			} else {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi2.png"));
				this.menuItems[i].setPosition(158 - this.menuItems[i].width,
						88 + 45 * i);
			}
	}

	private void layoutTimedMenu() {
		// Same three-row swap scheme for the timed menu, also driven by subCursor.
		this.menuBgs[0].setPosition(8, 80 + 45 * this.subCursor);
		for (int i = 1; i < 3; i++)
			if (i == this.subCursor)
				this.menuBgs[i].setPosition(8, 80);
			else
				this.menuBgs[i].setPosition(8, 80 + 45 * i);
		for (int i = 0; i < 3; i++)
			if (i == this.subCursor) {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi.png"));
				this.menuItems[i].setPosition(18, 88 + 45 * i);
			} else {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi2.png"));
				this.menuItems[i].setPosition(158 - this.menuItems[i].width,
						88 + 45 * i);
			}
	}

	private void addLogo() {
		super.addChild(this.logo);
		// Pins the small logo to the top-right corner using its own width.
		this.logo.setPosition(getWidth() - this.logo.width, 0);
	}

	/**
	 * Same three-row scheme as the mode menu, with labels shifted 30 px right: the selected one at
	 * x=48, the others right-aligned to x=188.
	 */
	private void layoutSizeMenu() {
		this.menuBgs[0].setPosition(8, 80 + 45 * this.subCursor);
		for (int i = 1; i < 3; i++)
			if (i == this.subCursor)
				this.menuBgs[i].setPosition(8, 80);
			else
				this.menuBgs[i].setPosition(8, 80 + 45 * i);
		for (int i = 0; i < 3; i++)
			if (i == this.subCursor) {
				this.menuItems[i].setPosition(48, 88 + 45 * i);
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi.png"));
			} else {
				this.menuItems[i].setGlyphImage(ResourceUtil
						.loadImage("/zi2.png"));
				this.menuItems[i].setPosition(188 - this.menuItems[i].width,
						88 + 45 * i);
			}
	}

	/**
	 * Called once per frame. Group and step are decoded before the switch, so a state written here
	 * is decoded next frame, except where a case falls through with the old stateSub.
	 */
	protected final void update() {
		stateGroup = state & 0xFF00;
		stateSub = state & 0xFF;
		switch (stateGroup) {
		case 0:
			this.currentImage = new ImageSprite(ResourceUtil
					.loadImage("/logo1.png"));
			this.currentImage.setCenter(getWidth() / 2, getHeight() / 2);
			super.addChild(this.currentImage);
			// 3000 masks to group 2816, so the next frame shows the second splash; 2000 leads
			// likewise to group 1792, and 256 to the title screen.
			state = 3000;
			break;
		case 2816:
			this.currentImage = new ImageSprite(ResourceUtil
					.loadImage("/logo2.png"));
			this.currentImage.setCenter(getWidth() / 2, getHeight() / 2);
			super.addChild(this.currentImage);
			state = 2000;
			try {
				// Holds each later splash on screen for two seconds by blocking the calling
				// thread.
				Thread.sleep(2000L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 1792:
			this.currentImage = new ImageSprite(ResourceUtil
					.loadImage("/logo3.png"));
			this.currentImage.setCenter(getWidth() / 2, getHeight() / 2);
			super.addChild(this.currentImage);
			state = 256;
			try {
				Thread.sleep(2000L);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		case 256:
			this.frameCount += 1;
			// The first nine title frames only return, leaving the last splash visible.
			if (this.frameCount < 10)
				return;
			if (this.frameCount == 10) {
				// Runs once, on frame 10: the reset clears the splash images, then the tiled
				// background, title image and prompt are put in place.
				super.reset();
				if (super.background != this.tiledBackground) {
					super.background = this.tiledBackground;
					this.tiledBackground.repaint();
				}
				this.currentImage = new ImageSprite(ResourceUtil
						.loadImage("/logo.png"));
				this.currentImage.setCenter(getWidth() / 2, getHeight() / 2);
				super.addChild(this.currentImage);
				this.pressKeyText = new TextLabel("按任意键进入游戏");
				this.pressKeyText.setCenter(getWidth() / 2, getHeight()
						- this.pressKeyText.height / 2);
				this.pressKeyText.setColor(16777215);
				super.addChild(this.pressKeyText);
				// Discards keys pressed during the splashes so they cannot skip the title.
				super.keyCount = 0;
			}
			// The prompt blinks with a four-frame period: hidden on frames 10-11, shown on 12-13,
			// hidden on 14-15, and so on.
			if (this.frameCount / 2 % 2 == 0)
				this.pressKeyText.setVisible(true);
			else
				this.pressKeyText.setVisible(false);
			updateKeyTimeout();
			if (super.keyCount <= 0)
				return;
			super.keyCount = 0;
			// Frees the splash and title images, then falls into group 512 with stateSub still 0
			// from the decoded 256, so the main menu is built in this same frame.
			ResourceUtil.evictImage("/logo1.png");
			ResourceUtil.evictImage("/logo2.png");
			ResourceUtil.evictImage("/logo3.png");
			ResourceUtil.evictImage("/logo.png");
			state = 512;
		case 512:
			switch (stateSub) {
			case 0:
				this.cursor = 0;
				super.reset();
				addLogo();
				// Backgrounds are created only when their slot is empty, then added again after
				// every reset.
				if (this.menuBgs[0] == null)
					this.menuBgs[0] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg1.png"));
				if (this.menuBgs[1] == null)
					this.menuBgs[1] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				if (this.menuBgs[2] == null)
					this.menuBgs[2] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				if (this.menuBgs[3] == null)
					this.menuBgs[3] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				super.addChild(this.menuBgs[0]);
				super.addChild(this.menuBgs[1]);
				super.addChild(this.menuBgs[2]);
				super.addChild(this.menuBgs[3]);
				this.menuItems[0] = new TextLabel2("教学关卡");
				this.menuItems[1] = new TextLabel2("挑战关卡");
				this.menuItems[2] = new TextLabel2("其  它");
				this.menuItems[3] = new TextLabel2("退出游戏");
				super.addChild(this.menuItems[0]);
				super.addChild(this.menuItems[1]);
				super.addChild(this.menuItems[2]);
				super.addChild(this.menuItems[3]);
				layoutMainMenu();
				// Advances to step 1 and falls through, so the new menu polls input at once with
				// an emptied key count.
				state += 1;
				super.keyCount = 0;
			case 1:
				// Keys 12 and 13 move within rows 0-3; key 16 goes to 768 (tutorial), 784 (group
				// 768 step 16, mode menu), 528 (group 512 step 16, help menu) or 65280 (exit).
				if (super.wasKeyPressed(12) && this.cursor > 0) {
					this.cursor -= 1;
					layoutMainMenu();
				} else if (super.wasKeyPressed(13) && this.cursor < 3) {
					this.cursor += 1;
					layoutMainMenu();
				} else if (super.wasKeyPressed(16))
					if (this.cursor == 0)
						state = 768;
					else if (this.cursor == 1)
						state = 784;
					else if (this.cursor == 2)
						state = 528;
					else if (this.cursor == 3)
						state = 65280;
				// Every input step empties the inherited key count after polling, so each key
				// press is handled once.
				super.keyCount = 0;
				break;
			case 16:
				super.reset();
				this.cursor = 0;
				addLogo();
				if (this.menuBgs[0] == null)
					this.menuBgs[0] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg1.png"));
				if (this.menuBgs[1] == null)
					this.menuBgs[1] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				super.addChild(this.menuBgs[0]);
				super.addChild(this.menuBgs[1]);
				this.menuItems[0] = new TextLabel2("帮  助");
				this.menuItems[1] = new TextLabel2("关  于");
				super.addChild(this.menuItems[0]);
				super.addChild(this.menuItems[1]);
				layoutHelpMenu();
				state += 1;
				super.keyCount = 0;
			case 17:
				// Key 18 returns to the main menu. Key 16 replaces the menu with the viewer loaded
				// from help.txt or about.txt, read as UTF-8, and advances to step 18.
				if (super.wasKeyPressed(12) && this.cursor > 0) {
					this.cursor -= 1;
					layoutHelpMenu();
				} else if (super.wasKeyPressed(13) && this.cursor < 1) {
					this.cursor += 1;
					layoutHelpMenu();
				} else if (super.wasKeyPressed(18))
					state = 512;
				else if (super.wasKeyPressed(16)) {
					super.reset();
					if (this.cursor == 0) {
						this.textViewer.setItems(ResourceUtil.readLines(
								"/help.txt", "UTF-8"));
						infoPage = 2;
					} else {
						this.textViewer.setItems(ResourceUtil.readLines(
								"/about.txt", "UTF-8"));
						infoPage = 1;
					}
					super.addChild(this.textViewer);
					state += 1;
				}
				super.keyCount = 0;
				break;
			case 18:
				// helpYOffset moves in 18 px steps between 0 and -90, six positions, alongside the
				// viewer's own scrolling; key 18 resets it and infoPage and returns to the help
				// menu at 528.
				if (super.wasKeyPressed(12)) {
					this.textViewer.scrollUp();
					if (helpYOffset < 0)
						helpYOffset += 18;
				} else if (super.wasKeyPressed(13)) {
					if (helpYOffset > -90)
						helpYOffset -= 18;
					this.textViewer.scrollDown();
				} else if (super.wasKeyPressed(18)) {
					state = 528;
					infoPage = 0;
					helpYOffset = 0;
				}
				// Repaints on every frame of this step, whether or not a key moved the text.
				repaint();
				super.keyCount = 0;
			}
			break;
		case 768:
			switch (stateSub) {
			case 0:
				// Tutorial levels count downward from -1; state 800 is group 768 step 32, which
				// builds the board next frame.
				BoardCanvas.level = -1;
				BoardCanvas.startTutorialLevel();
				state = 800;
				return;
			case 16:
				super.reset();
				addLogo();
				if (this.menuBgs[0] == null)
					this.menuBgs[0] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg1.png"));
				if (this.menuBgs[1] == null)
					this.menuBgs[1] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				if (this.menuBgs[2] == null)
					this.menuBgs[2] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				super.addChild(this.menuBgs[0]);
				super.addChild(this.menuBgs[1]);
				super.addChild(this.menuBgs[2]);
				this.menuItems[0] = new TextLabel2("快乐笔通");
				this.menuItems[1] = new TextLabel2("时间笔通");
				this.menuItems[2] = new TextLabel2("随机笔通");
				super.addChild(this.menuItems[0]);
				super.addChild(this.menuItems[1]);
				super.addChild(this.menuItems[2]);
				layoutModeMenu();
				state += 1;
				super.keyCount = 0;
			case 17:
				// The combined test accepts a move only within rows 0-2, then re-checks key 13 to
				// choose the direction.
				if (((super.wasKeyPressed(12)) && (this.subCursor > 0))
						|| ((super.wasKeyPressed(13)) && (this.subCursor < 2))) {
					if (super.wasKeyPressed(13))
						this.subCursor += 1;
					else
						this.subCursor -= 1;
					layoutModeMenu();
					super.keyCount = 0;
				} else if (super.wasKeyPressed(16)) {
					// Row 0 starts level play at bestLevel; rows 1 and 2 open step 20 (788, timed
					// menu) and step 22 (790, grid-size menu); key 18 goes back to the main menu.
					if (this.subCursor == 0) {
						BoardCanvas.level = bestLevel;
						state = 800;
						BoardCanvas.startLevel();
					} else {
						if (this.subCursor == 1)
							state = 788;
						else
							state = 790;
					}
					super.keyCount = 0;
				} else if (super.wasKeyPressed(18)) {
					state = 512;
				}
				return;
			case 20:
				super.reset();
				this.subCursor = 0;
				addLogo();
				if (this.menuBgs[0] == null)
					this.menuBgs[0] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg1.png"));
				if (this.menuBgs[1] == null)
					this.menuBgs[1] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				if (this.menuBgs[2] == null)
					this.menuBgs[2] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				super.addChild(this.menuBgs[0]);
				super.addChild(this.menuBgs[1]);
				super.addChild(this.menuBgs[2]);
				this.menuItems[0] = new TextLabel2("1分钟轻松赛");
				this.menuItems[1] = new TextLabel2("3分钟健康赛");
				this.menuItems[2] = new TextLabel2("5分钟脑力赛");
				super.addChild(this.menuItems[0]);
				super.addChild(this.menuItems[1]);
				super.addChild(this.menuItems[2]);
				layoutTimedMenu();
				state += 1;
				super.keyCount = 0;
			case 21:
				if (((super.wasKeyPressed(12)) && (this.subCursor > 0))
						|| ((super.wasKeyPressed(13)) && (this.subCursor < 2))) {
					if (super.wasKeyPressed(13))
						this.subCursor += 1;
					else
						this.subCursor -= 1;
					layoutTimedMenu();
				} else if (super.wasKeyPressed(16)) {
					state = 800;
					// Rows 0, 1, 2 give 1, 3 and 5 minutes; row 1, for example, gives 3 minutes, a
					// duration of 180000 ms.
					BoardCanvas.minutes = 1 + 2 * this.subCursor;
					BoardCanvas.timer.pause();
					long duration = BoardCanvas.minutes * 60 * 1000L;
					// With the timer paused the duration is kept as remaining time; otherwise an
					// end time is set from the current clock.
					if (BoardCanvas.timer.paused)
						BoardCanvas.timer.remainingTime = duration;
					else
						BoardCanvas.timer.endTime = (System.currentTimeMillis() + duration);
					BoardCanvas.level = 1;
					BoardCanvas.startRandomLevel();
				} else if (super.wasKeyPressed(18))
					state = 784;
				super.keyCount = 0;
				return;
			case 22:
				super.reset();
				this.subCursor = 0;
				addLogo();
				if (this.menuBgs[0] == null)
					this.menuBgs[0] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg1.png"));
				if (this.menuBgs[1] == null)
					this.menuBgs[1] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				if (this.menuBgs[2] == null)
					this.menuBgs[2] = new ImageSprite(ResourceUtil
							.loadImage("/menuBg2.png"));
				super.addChild(this.menuBgs[0]);
				super.addChild(this.menuBgs[1]);
				super.addChild(this.menuBgs[2]);
				this.menuItems[0] = new TextLabel2("4x4简单难度");
				this.menuItems[1] = new TextLabel2("5x5中等难度");
				this.menuItems[2] = new TextLabel2("6x6高手难度");
				super.addChild(this.menuItems[0]);
				super.addChild(this.menuItems[1]);
				super.addChild(this.menuItems[2]);
				layoutSizeMenu();
				state += 1;
				super.keyCount = 0;
			case 23:
				if (((super.wasKeyPressed(12)) && (this.subCursor > 0))
						|| ((super.wasKeyPressed(13)) && (this.subCursor < 2))) {
					if (super.wasKeyPressed(13))
						this.subCursor += 1;
					else
						this.subCursor -= 1;
					layoutSizeMenu();
				} else if (super.wasKeyPressed(16)) {
					state = 800;
					// Rows 0, 1, 2 allocate a 6x6, 7x7 or 8x8 grid before the challenge is started
					// at level 1.
					BoardCanvas.grid = new byte[6 + this.subCursor][6 + this.subCursor];
					BoardCanvas.level = 1;
					BoardCanvas.startChallenge();
				} else if (super.wasKeyPressed(18))
					state = 784;
				super.keyCount = 0;
				return;
			case 32:
				super.reset();
				// The board widget is reused between games; fitToGrid sizes it to the current grid
				// before it is centred.
				if (this.board == null)
					this.board = new BoardCanvas();
				this.board.fitToGrid();
				this.board.setCenter(getWidth() >> 1, getHeight() >> 1);
				super.addChild(this.board);
				super.addChild(BoardCanvas.timeLabel);
				for (int i = 0; i < BoardCanvas.hintLabels.length; i++)
					super.addChild(BoardCanvas.hintLabels[i]);
				this.board.refreshLabels();
				state += 1;
				super.keyCount = 0;
			case 33:
				updateKeyTimeout();
				// Only the newest key in the inherited history is used; -1 means no key this
				// frame.
				int key = super.keyCount <= 0 ? -1
						: super.keyHistory[super.keyIndex];
				if (key >= 0)
					if (BoardCanvas.state == 0) {
						if (BoardCanvas.gameType == 0)
							if ((key == 1) && (BoardCanvas.level > 1)) {
								BoardCanvas.level -= 1;
								BoardCanvas.startLevel();
								this.board.refreshLabels();
							} else if ((key == 3) && (BoardCanvas.level < bestLevel)
									&& (BoardCanvas.level > 0)) {
								BoardCanvas.level += 1;
								BoardCanvas.startLevel();
								this.board.refreshLabels();
							}
						// The old cursor cell is kept so it can be redrawn after a move.
						byte prevCol = BoardCanvas.cursorCol;
						byte prevRow = BoardCanvas.cursorRow;
						// Keys 14, 15, 12 and 13 move left, right, up and down only when canPlace
						// accepts the target; while a chain exists toggleChain is applied at the
						// new cell, and both the old and new cells are repainted.
						if (key == 14) {
							if (BoardCanvas.canPlace(BoardCanvas.cursorCol - 1,
									BoardCanvas.cursorRow)) {
								BoardCanvas.cursorCol = (byte) (BoardCanvas.cursorCol - 1);
								if (BoardCanvas.chainLength > 0)
									BoardCanvas.toggleChain();
								// Cell size is the width of /4.png, plus one pixel to cover the
								// cell edge; with 24 px tiles, cell (2,3) repaints a 25x25 region
								// at (48,72).
								this.board.repaintRegion(
										prevCol * ResourceUtil.loadImage("/4.png").getWidth(),
										prevRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
								this.board.repaintRegion(
										BoardCanvas.cursorCol * ResourceUtil.loadImage("/4.png").getWidth(),
										BoardCanvas.cursorRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
							}
						} else if (key == 15) {
							if (BoardCanvas.canPlace(BoardCanvas.cursorCol + 1,
									BoardCanvas.cursorRow)) {
								BoardCanvas.cursorCol = (byte) (BoardCanvas.cursorCol + 1);
								if (BoardCanvas.chainLength > 0)
									BoardCanvas.toggleChain();
								this.board.repaintRegion(
										prevCol * ResourceUtil.loadImage("/4.png").getWidth(),
										prevRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
								this.board.repaintRegion(
										BoardCanvas.cursorCol * ResourceUtil.loadImage("/4.png").getWidth(),
										BoardCanvas.cursorRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
							}
						} else if (key == 12) {
							if (BoardCanvas.canPlace(BoardCanvas.cursorCol,
									BoardCanvas.cursorRow - 1)) {
								BoardCanvas.cursorRow = (byte) (BoardCanvas.cursorRow - 1);
								if (BoardCanvas.chainLength > 0)
									BoardCanvas.toggleChain();
								this.board.repaintRegion(
										prevCol * ResourceUtil.loadImage("/4.png").getWidth(),
										prevRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
								this.board.repaintRegion(
										BoardCanvas.cursorCol * ResourceUtil.loadImage("/4.png").getWidth(),
										BoardCanvas.cursorRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
							}
						} else if (key == 13) {
							if (BoardCanvas.canPlace(BoardCanvas.cursorCol,
									BoardCanvas.cursorRow + 1)) {
								BoardCanvas.cursorRow = (byte) (BoardCanvas.cursorRow + 1);
								if (BoardCanvas.chainLength > 0)
									BoardCanvas.toggleChain();
								this.board.repaintRegion(
										prevCol * ResourceUtil.loadImage("/4.png").getWidth(),
										prevRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
								this.board.repaintRegion(
										BoardCanvas.cursorCol * ResourceUtil.loadImage("/4.png").getWidth(),
										BoardCanvas.cursorRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
							}
						} else if (key == 16) {
							// Key 16 starts a chain at the cursor when none exists, otherwise
							// commits the current one.
							if (BoardCanvas.chainLength == 0) {
								BoardCanvas.toggleChain();
								this.board.repaintRegion(
										BoardCanvas.cursorCol * ResourceUtil.loadImage("/4.png").getWidth(),
										BoardCanvas.cursorRow * ResourceUtil.loadImage("/4.png").getWidth(),
										ResourceUtil.loadImage("/4.png").getWidth() + 1,
										ResourceUtil.loadImage("/4.png").getWidth() + 1);
							} else {
								BoardCanvas.timer.pause();
								// copyBoard runs before any cell changes. grid is indexed
								// [row][col], so each chainCells entry holds the column then the
								// row, and cells holding neither 1 nor 2 stay unchanged.
								BoardCanvas.copyBoard();
								// flip every cell of the chain between the two colours
								for (int i = 0; i < BoardCanvas.chainLength; i++) {
									if (BoardCanvas.grid[BoardCanvas.chainCells[i][1]][BoardCanvas.chainCells[i][0]] == 1)
										BoardCanvas.grid[BoardCanvas.chainCells[i][1]][BoardCanvas.chainCells[i][0]] = 2;
									else if (BoardCanvas.grid[BoardCanvas.chainCells[i][1]][BoardCanvas.chainCells[i][0]] == 2)
										BoardCanvas.grid[BoardCanvas.chainCells[i][1]][BoardCanvas.chainCells[i][0]] = 1;
								}
								// After the flip the chain is emptied and BoardCanvas.state
								// becomes 1 with tick 0, which ends normal play input until the
								// board returns to state 0.
								BoardCanvas.flushChain();
								BoardCanvas.state = 1;
								BoardCanvas.tick = 0;
							}
						} else if (key == 0) {
							// With a targetPath and mode 1, key 0 empties the chain and rebuilds
							// it by moving the cursor onto each path cell and toggling it, leaving
							// the cursor on the last cell; the start cell and every path cell are
							// repainted.
							if (BoardCanvas.state == 0)
								if ((BoardCanvas.targetPath != null)
										&& (BoardCanvas.mode == 1)) {
									BoardCanvas.flushChain();
									byte startCol = BoardCanvas.cursorCol;
									byte startRow = BoardCanvas.cursorRow;
									for (int i = 0; i < BoardCanvas.targetPath.length; i++) {
										BoardCanvas.cursorCol = BoardCanvas.targetPath[i][0];
										BoardCanvas.cursorRow = BoardCanvas.targetPath[i][1];
										BoardCanvas.toggleChain();
									}
									this.board.repaintRegion(
											startCol * ResourceUtil.loadImage("/4.png").getWidth(),
											startRow * ResourceUtil.loadImage("/4.png").getWidth(),
											ResourceUtil.loadImage("/4.png").getWidth() + 1,
											ResourceUtil.loadImage("/4.png").getWidth() + 1);
									for (int i = 0; i < BoardCanvas.targetPath.length; i++)
										this.board.repaintRegion(
												BoardCanvas.targetPath[i][0] * ResourceUtil.loadImage("/4.png").getWidth(),
												BoardCanvas.targetPath[i][1] * ResourceUtil.loadImage("/4.png").getWidth(),
												ResourceUtil.loadImage("/4.png").getWidth() + 1,
												ResourceUtil.loadImage("/4.png").getWidth() + 1);
								}
						} else if (key == 2)
							BoardCanvas.flushChain();
					} else if (BoardCanvas.state == 4) {
						// State 4 waits for key 16 after a level ends; the frame and title sprites
						// are taken off the board's listener first.
						if (key == 16) {
							this.board.listener
									.removeChild(BoardCanvas.frameSprite);
							this.board.listener
									.removeChild(BoardCanvas.titleLabel);
							// Tutorial levels run from -1 to -4: a solved one opens the next, a
							// solved -4 returns to the main menu, an unsolved one restarts. This
							// branch returns early, so BoardCanvas.state is not set to -1 and
							// keyCount is not emptied here.
							if (BoardCanvas.level < 0) {
								if (BoardCanvas.solved) {
									if (BoardCanvas.level > -4) {
										BoardCanvas.level -= 1;
										BoardCanvas.startTutorialLevel();
										this.board.refreshLabels();
									} else {
										state = 512;
									}
								} else
									BoardCanvas.startTutorialLevel();
								return;
							}
							// Solving level 40 ends at the main menu; below that the next level
							// opens and, if it passes bestLevel, raises bestLevel and sets
							// newRecord. A failed level is restarted.
							if (BoardCanvas.gameType == 0) {
								if (BoardCanvas.solved)
									if (BoardCanvas.level >= 40) {
										state = 512;
									} else {
										BoardCanvas.level += 1;
										if (BoardCanvas.level > bestLevel) {
											newRecord = true;
											bestLevel = BoardCanvas.level;
										}
										BoardCanvas.startLevel();
										this.board.refreshLabels();
									}
								else
									BoardCanvas.startLevel();
							} else if (BoardCanvas.gameType == 1) {
								// Random and challenge play raise level only on success and always
								// start a fresh board.
								if (BoardCanvas.solved)
									BoardCanvas.level += 1;
								BoardCanvas.startRandomLevel();
							} else if (BoardCanvas.gameType == 2) {
								if (BoardCanvas.solved)
									BoardCanvas.level += 1;
								BoardCanvas.startChallenge();
								this.board.refreshLabels();
							}
							BoardCanvas.state = -1;
							BoardCanvas.tick = 0;
						}
					} else if (BoardCanvas.state == 5) {
						// State 5 returns to the main menu on key 16 and resets tick whenever any
						// key arrives.
						if (key == 16)
							state = 512;
						BoardCanvas.tick = 0;
					}
				// Key 18 leaves the board for the main menu from any board state.
				if ((super.wasKeyPressed(18))
						|| ((BoardCanvas.state == 5) && (super
								.wasKeyPressed(16)))) {
					state = 512;
				}
				super.keyCount = 0;
				return;
			// Every step of this group returns, so control never falls into the exit case below.
			default:
				return;
			}
		case 65280:
			// Writes bestLevel as one int, creating the output stream over the store's byte buffer
			// if needed, then commits; a failure is printed and the exit goes on.
			if (newRecord)
				try {
					if (this.store.output == null)
						this.store.output = new DataOutputStream(
								this.store.buffer = new ByteArrayOutputStream());
					this.store.output.writeInt(bestLevel);
					this.store.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			// Clears the inherited running flag whether or not a save was attempted or succeeded.
			super.running = false;
		}
	}
}
