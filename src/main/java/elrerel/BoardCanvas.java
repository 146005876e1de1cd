/*
 * Runs a gem-flipping board puzzle on a grid of blue and green gems, gold gems and locked cells,
 * with an empty or locked border around the playable interior. All game state is static and
 * shared. Each start method fills grid, either from a "/map/<n>.s" resource or from generateBoard.
 * It then clears the chain, sets tick to 0 and state to -1. onFrame advances state once per frame:
 * intro (-1), play (0), the flip and recolour animations (1, 2), row clearing (3), then the result
 * (4) or time-up (5) windows. paint draws whichever state is current, and copyBoard saves the
 * previous board in snapshot so paint can animate each cell that changed.
 */
package elrerel;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardCanvas extends Widget {
	
	/** 顶部标题或剩余时间 */
	static TextLabel2 timeLabel = new TextLabel2();
	
	/**
	 * Backdrop window that onFrame centres on the board and adds to listener, behind titleLabel,
	 * for both the pass/fail result and the time-up summary.
	 */
	static ImageSprite frameSprite = new ImageSprite(ResourceUtil.loadImage("/kuang.png"));
	
	/**
	 * Carries the pass/fail text after row checking, or the minute count when time runs out.
	 */
	static TextLabel2 titleLabel = new TextLabel2();
	
	/**
	 * Used only on the time-up window, where it shows level minus one.
	 */
	private static TextLabel2 subLabel = new TextLabel2();
	
	/** 底部帮助提示 */
	static TextLabel[] hintLabels = new TextLabel[3];
	static {
		// Each hint label gets the small system font once at class load; refreshLabels later sets
		// its text and position.
		for (int i = 0; i < hintLabels.length; ++i) {
			hintLabels[i] = new TextLabel();
			hintLabels[i].setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		}
	}
	
	/**
	 * Rows are picked with -level - 1, so tutorial levels -1 to -4 map to rows 0 to 3. A row has
	 * two or three lines, and any hint label past the row's length is blanked.
	 */
	private static final String[][] HINTS = {
		{"将蓝色宝石连在一起", "就会翻转成同一颜色过关", "按0显示答案"},
		{"周围锁住的格子不能通过的", "按0显示答案"},
		{"不需要全部为一色,只要", "每横排颜色相同也可过关", "按0显示答案"},
		{"金色宝石不需要翻转", "按0显示答案"}
	};
	
	/** 开局方式 1~4, 由各 start 方法设置 */
	public static int mode = 0;
	
	/** 0 普通关卡 1 限时 2 随机 */
	static int gameType = 0;
	
	/**
	 * Read here only to print "N分钟" on the time-up window.
	 */
	static int minutes = 1;
	
	/**
	 * Its paused, remainingTime and endTime fields are read directly. While paused, the time left
	 * is held in remainingTime, and the intro's end resumes it by setting endTime to now plus
	 * remainingTime.
	 */
	static CountdownTimer timer = new CountdownTimer();
	
	/**
	 * A negative value marks a tutorial level. loadLevel then reads "/map/-n.s", expects a
	 * solution line in it, and refreshLabels shows the tutorial hints.
	 */
	static int level = 0;
	
	/** 格子值: 1 蓝 2 绿 3 金色 9 锁住 8 已完成的行 */
	static byte[][] grid = null;
	
	/**
	 * Serves two purposes. After copyBoard it holds the board from before a change, so paint can
	 * animate cells whose value differs. Inside generateBoard it is zeroed and then used by
	 * addChainCell to mark cells the random walk has visited with 1.
	 */
	private static byte[][] snapshot = null;
	
	/**
	 * Column index into grid. loadLevel and generateBoard reset the cursor to (1,1), the top-left
	 * interior cell.
	 */
	static byte cursorCol;

	static byte cursorRow;
	
	/** 闪光位置 */
	private static int flashCol, flashRow;
	
	/**
	 * Solution path as [col,row] pairs. It is filled for tutorial maps and generated boards and
	 * set to null for non-tutorial map levels.
	 */
	static byte[][] targetPath;
	
	/**
	 * Each entry is [col,row]; only the first chainLength entries are valid. addChainCell and
	 * toggleChain double the capacity when it is full.
	 */
	static byte[][] chainCells = new byte[16][2];
	
	static int chainLength = 0;
	
	/**
	 * Set by checkRows; it decides whether the result window says pass or fail, using the zi.png
	 * or zi2.png glyphs.
	 */
	static boolean solved = false;
	
	/**
	 * -1 intro drop-in, 0 play, 1 flip animation, 2 gold recolour animation, 3 row clearing, 4
	 * result window, 5 time-up window.
	 */
	static int state;
	/**
	 * Frames counted since the current state began; every state change here resets it to 0. During
	 * play it is taken mod 120 for the flash and mod 12 for gem animation.
	 */
	static int tick = 0;
	/**
	 * The last constructed canvas. Static methods use it to repaint and resize, and do nothing
	 * when it is null.
	 */
	private static BoardCanvas instance;
	private static Random random = new Random();
	
	/**
	 * Indices 0 to 3 hold the blue, green, gold and lock tiles; 4 and 5 hold the border and
	 * interior backgrounds.
	 */
	private static Image[] tileImages;
	
	/**
	 * Values 0 (empty border) and 8 (cleared row) fall to the default and give null. Every painter
	 * skips null, so those cells show only their background.
	 */
	private static Image tileImage(int key) {
		switch (key) {
		case 1: return tileImages[0];
		case 2: return tileImages[1];
		case 3: return tileImages[2];
		case 9: return tileImages[3];
		default: return null;
		}
	}
	
	BoardCanvas() {
		instance = this;
	}
	
	static {
		tileImages = new Image[6];
		/** 0~3 宝石与锁格 4 边缘格背景 5 内部格背景 */
		for (int i = 0, n = tileImages.length; i < n; ++i) {
			tileImages[i] = null;
		}
		System.gc();
		// The tile images are loaded in the index order that tileImage maps the grid values 1, 2,
		// 3 and 9 onto.
		tileImages[0] = ResourceUtil.loadImage("/0.png");
		tileImages[1] = ResourceUtil.loadImage("/1.png");
		tileImages[2] = ResourceUtil.loadImage("/2.png");
		tileImages[3] = ResourceUtil.loadImage("/3.png");
		tileImages[4] = ResourceUtil.loadImage("/4.png");
		tileImages[5] = ResourceUtil.loadImage("/5.png");
	}
	
	/**
	 * Looks only at interior cells. The inner loop breaks at the first 3, so x stopping short of
	 * the last interior column means a gold gem was found. In a 6-wide grid, a gold gem at column
	 * 2 stops x at 2, which is below 5, so the method returns true.
	 */
	private static boolean hasGoldGem() {
		for (int r = 1, x; r < grid.length - 1; ++r) {
			for (x = 1; x < grid[r].length - 1; ++x)
				if (grid[r][x] == 3)
					break;
			if (x < grid[r].length - 1)
				return true;
		}
		return false;
	}
	
	/**
	 * Last remaining time written to timeLabel; comparing whole seconds keeps the label from being
	 * rebuilt every frame.
	 */
	private long lastRemaining = 0L;
	/**
	 * Added to a cell's top-left corner to give the point where tiles drawn with HCENTER|VCENTER
	 * are centred. It also sets animation lengths: TILE_PAD * 2 / 5 = 6 ticks for states 1 and 2,
	 * and TILE_PAD / 5 = 3 ticks for state 3.
	 */
	public static final int TILE_PAD = 15;
	
	/**
	 * Negative input is clamped to zero. For example, 125000 ms gives minute 2, tens digit 125 /
	 * 10 % 6 = 0 and units digit 5, so the result is "剩余时间 2:05".
	 */
	private static String formatTime(long millis) {
		if (millis < 0L)
			millis = 0L;
		StringBuffer buf = new StringBuffer("剩余时间 ");
		// Only one minute digit is kept (mod 10), so 11 minutes prints as 1.
		buf.append(millis / 60L / 1000L % 10L);
		buf.append(':');
		buf.append(millis / 1000L / 10L % 6L);
		buf.append(millis / 1000L % 10L);
		return buf.toString();
	}
	
	/**
	 * The -1 and 0 blocks are separate ifs, so the frame that ends the intro also runs the play
	 * logic. States 1 to 5 are handled by the else-if chain that follows.
	 */
	protected final void onFrame() {
		if (state == -1) {
			++tick;
			/** 入场动画播放完毕 */
			if (tick
					>= grid.length * grid[0].length / 2
							+ grid.length * 20 / 16) {
				state = 0;
				tick = 0;
				randomizeFlash();
				// A timed game counts down only after the intro has finished.
				if (gameType == 1 && timer.paused) {
					timer.endTime = System.currentTimeMillis()
							+ timer.remainingTime;
					timer.paused = false;
				}
			}
			repaint();
		}
		if (state == 0) {
			// Time is up in timed play when a paused timer has nothing left, or when a running
			// timer's end time has passed. Other game types never time out.
			if ((gameType == 1 ? (timer.paused ? timer.remainingTime <= 0L
					: (timer.endTime <= System.currentTimeMillis())) : false)) {// 时间到
				state = 5;
				/** 结算窗口 */
				frameSprite.setCenter(posX + width / 2, posY + height / 2);
				listener.addChild(frameSprite);
				/** 结算文字 */
				titleLabel.setGlyphImage(ResourceUtil.loadImage("/zi.png"));
				titleLabel.setText(new StringBuffer()
						.append(BoardCanvas.minutes).append("分钟").toString());
				titleLabel.setCenter(posX + width / 2,
						posY + height / 2 - titleLabel.height / 2 - 2);
				listener.addChild(titleLabel);

				BoardCanvas.subLabel.setGlyphImage(ResourceUtil
						.loadImage("/zi.png"));
				BoardCanvas.subLabel.setText(new StringBuffer().append("挑战")
						.append(BoardCanvas.level - 1).append("关").toString());
				BoardCanvas.subLabel.setCenter(posX + width / 2,
						posY + height / 2 + BoardCanvas.subLabel.height / 2 + 2);
				listener.addChild(BoardCanvas.subLabel);
				return;
			}
			if (gameType == 1) {
				long remaining = timer.getRemaining();
				if (remaining < 0L) {
					remaining = 0L;
				}
				// Integer division compares whole seconds, so the label changes once per second
				// rather than every frame.
				if (this.lastRemaining / 1000L != remaining / 1000L) {
					this.lastRemaining = remaining;
					BoardCanvas.timeLabel.setText(formatTime(remaining));
				}
			}
			// Within the first 41 ticks of each 120-tick cycle, every fourth tick (0, 4, ..., 40,
			// eleven in all) repaints the flash cell. At tick % 120 == 0 a new flash cell is
			// picked first.
			if (++tick % 120 < 41 && tick % 120 % 4 == 0) {
				if (tick % 120 == 0)
					randomizeFlash();

				// The cell size is the width of /4.png, so cell (c, r) covers the square starting
				// at c*w, r*w.
				repaintRegion(flashCol * ResourceUtil.loadImage("/4.png").getWidth(), flashRow
						* ResourceUtil.loadImage("/4.png").getWidth(), ResourceUtil.loadImage("/4.png").getWidth(),
						ResourceUtil.loadImage("/4.png").getWidth());
			}
			// The cursor cell is redrawn every other frame and gold cells every fourth frame,
			// matching the 4-tick frame step of tick % 12 / 4 used in paint.
			if (tick % 2 == 0)
				repaintRegion(cursorCol * ResourceUtil.loadImage("/4.png").getWidth(), cursorRow
						* ResourceUtil.loadImage("/4.png").getWidth(), ResourceUtil.loadImage("/4.png").getWidth(),
						ResourceUtil.loadImage("/4.png").getWidth());
			if (tick % 4 == 0)
				for (int y = 1; y < grid.length - 1; ++y)
					for (int x = 1; x < grid[y].length - 1; ++x)
						if (grid[y][x] == 3)
							repaintRegion(x * ResourceUtil.loadImage("/4.png").getWidth(), y
									* ResourceUtil.loadImage("/4.png").getWidth(),
									ResourceUtil.loadImage("/4.png").getWidth(), ResourceUtil.loadImage("/4.png").getWidth());
		}
		if (state == 1) {
			++tick;
			// The flip runs until tick reaches 7 (more than 6). When gold gems remain, state 2
			// plays their recolouring before the rows are checked.
			if (tick > TILE_PAD * 2 / 5) {
				if (hasGoldGem()) {
					recolorGoldGems();
					state = 2;
					tick = 0;
				} else {
					// checkRows sets solved and marks uniform rows as cleared; state 3 then
					// animates those rows away.
					checkRows();
					state = 3;
					tick = 0;
				}
			}
			repaint();
		} else if (state == 2) {
			++tick;
			if (tick > TILE_PAD * 2 / 5) {
				checkRows();
				state = 3;
				tick = 0;
			}
			repaint();
		} else if (state == 3) {
			++tick;
			// Rows finish clearing after 3 ticks, and then the result window is shown.
			if (tick > TILE_PAD / 5) {
				/** 过关窗口 */
				frameSprite.setCenter(posX + width / 2, posY + height / 2);
				listener.addChild(frameSprite);
				/** 过关文字 */
				titleLabel.setText(solved ? "过 关" : "失 败");
				titleLabel.setCenter(posX + width / 2,
						posY + height / 2);
				if (solved)
					titleLabel.setGlyphImage(ResourceUtil.loadImage("/zi.png"));
				else
					titleLabel
							.setGlyphImage(ResourceUtil.loadImage("/zi2.png"));
				listener.addChild(titleLabel);
				state = 4;
				tick = 0;
			}
			repaint();
		} else if (state == 4) {
			++tick;
		} else if (state == 5) {
			++tick;
		}
	}
	
	/**
	 * Tutorial levels show "n/4" and normal levels "level/40", both right-aligned 5 px from the
	 * top of listener. Timed games show the remaining time at (5,5), and challenge games show the
	 * bare level number.
	 */
	final void refreshLabels() {
		timeLabel.setGlyphImage(ResourceUtil.loadImage("/zi.png"));
		if (gameType == 0 && level < 0) {
			timeLabel.setText(new StringBuffer().append("教学关卡 ").append(-level)
					.append("/").append(4).toString());
			timeLabel.setPosition(listener.getWidth() - timeLabel.width,
					5);
		} else if (gameType == 1) {
			timeLabel.setText(formatTime(timer.getRemaining()));
			timeLabel.setPosition(5, 5);
		} else if (gameType == 0) {
			timeLabel.setText(new StringBuffer().append("快乐关卡 ").append(level)
					.append("/").append(40).toString());
			timeLabel.setPosition(listener.getWidth() - timeLabel.width,
					5);
		} else if (gameType == 2) {
			timeLabel.setText(new StringBuffer().append("随机关卡 ").append(level)
					.toString());
			timeLabel.setPosition(listener.getWidth() - timeLabel.width,
					5);
		}
		if (gameType == 0 && level < 0) {
			for (int i = 0; i < hintLabels.length; ++i) {
				// Lines of the tutorial's hint row are stacked 21 px apart, starting just below
				// the board's bottom edge.
				if (HINTS[-level - 1].length > i) {
					hintLabels[i].setText(HINTS[-level - 1][i]);
					hintLabels[i].setColor(0xffffff);
					hintLabels[i].setCenter(posX + width / 2,
							posY
									+ height
									+ hintLabels[i].height / 2 + 21 * i);
				} else {
					hintLabels[i].setText("");
				}
			}
		} else {
			for (int i = 0; i < hintLabels.length; ++i)
				hintLabels[i].setText("");
		}
	}
	
	/**
	 * Resizes the widget to cols*w by rows*w, where w is the width of /4.png, keeping its centre
	 * fixed. It returns early when the size already matches.
	 */
	public final void fitToGrid() {
		if (width == grid[0].length * ResourceUtil.loadImage("/4.png").getWidth()
				&& height == grid.length * ResourceUtil.loadImage("/4.png").getWidth())
			return;
		int cx = posX + width / 2, cy = posY + height / 2;
		setSize(grid[0].length * ResourceUtil.loadImage("/4.png").getWidth(), grid.length
				* ResourceUtil.loadImage("/4.png").getWidth());
		super.setCenter(cx, cy);
	}
	
	/**
	 * The >>> 1 clears the sign bit, so the modulo falls in 0..n-3, and adding 1 keeps the flash
	 * on interior cells. A 6-wide grid gives columns 1 to 4.
	 */
	private static void randomizeFlash() {
		flashCol = (random.nextInt() >>> 1) % (grid[0].length - 2) + 1;
		flashRow = (random.nextInt() >>> 1) % (grid.length - 2) + 1;
	}
	
	/**
	 * Clips to the board, draws every background cell, then draws tiles the way the current state
	 * needs.
	 */
	protected final void paint(Graphics graphics) {
		if (grid == null)
			return;
		graphics.clipRect(posX, posY, width, height);
		/** 背景格子 */
		for (int y = 0; y < grid.length; ++y) {
			for (int x = 0; x < grid[y].length; ++x) {
				// Outer-ring cells use the border background (index 4); all others use the
				// interior background (index 5).
				if (y == 0 || y == grid.length - 1 || x == 0
						|| x == grid[y].length - 1)
					graphics.drawImage(tileImages[4], posX + ResourceUtil.loadImage("/4.png").getWidth()
							* x, posY + ResourceUtil.loadImage("/4.png").getWidth() * y, 0);
				else
					graphics.drawImage(tileImages[5], posX + ResourceUtil.loadImage("/4.png").getWidth()
							* x, posY + ResourceUtil.loadImage("/4.png").getWidth() * y, 0);
			}
		}
		
		if (state == -1) {
			for (int y = 0; y < grid.length; ++y) {
				for (int x = 0; x < grid[y].length; ++x) {
					// dy grows with tick and is larger for larger y and x, so those tiles reach 0
					// first. For a 6x6 grid, dy = tick - 18 + 3y + x - 4w/16.
					int dy = (tick - grid.length * grid[y].length / 2) + y
							* grid[y].length / 2 + x
							- (grid.length - 2) * ResourceUtil.loadImage("/4.png").getWidth() / 16;
					// A tile is drawn only once dy passes -rows*w/16. While dy is negative the
					// tile is raised 16 px per unit of dy and nudged 2 px left or right by its
					// parity; at dy >= 0 it sits in place.
					if (dy > -grid.length * ResourceUtil.loadImage("/4.png").getWidth() / 16
							&& tileImage(grid[y][x]) != null) {
						int offset_y = 0;
						if (dy < 0) {
							offset_y = dy << 4;
						}
						if (offset_y == 0) {
							AnchorDrawer.drawAnchored(
									graphics,
									tileImage(grid[y][x]),
									0,
									0,
									ResourceUtil.loadImage("/3.png").getWidth(),
									ResourceUtil.loadImage("/3.png").getWidth(),
									0,
									posX + ResourceUtil.loadImage("/4.png").getWidth() * x
											+ TILE_PAD,
									posY + ResourceUtil.loadImage("/4.png").getWidth() * y
											+ TILE_PAD + offset_y, Graphics.HCENTER | Graphics.VCENTER);
						} else {
							AnchorDrawer
									.drawAnchored(graphics,
											tileImage(grid[y][x]),
											0,
											0,
											ResourceUtil.loadImage("/3.png").getWidth(),
											ResourceUtil.loadImage("/3.png").getWidth(),
											0,
											posX + ResourceUtil.loadImage("/4.png").getWidth() * x
													+ TILE_PAD
													+ (dy % 2 != 0 ? 2 : -2),
											posY + ResourceUtil.loadImage("/4.png").getWidth() * y
													+ TILE_PAD + offset_y, Graphics.HCENTER | Graphics.VCENTER);
						}
					}
				}
			}

		} else if (state == 0) {
			for (int y = 0; y < grid.length; ++y) {
				for (int x = 0; x < grid[y].length; ++x) {
					if (tileImage(grid[y][x]) != null) {
						// The cursor tile and gold gems cycle through frames 0, 1 and 2, changing
						// every 4 ticks. The frames are w3-wide squares laid side by side in the
						// tile image, where w3 is the width of /3.png.
						if ((y == cursorRow && x == cursorCol)
								|| grid[y][x] == 3) {
							AnchorDrawer.drawAnchored(
									graphics,
									tileImage(grid[y][x]),
									tick % 12 / 4
											* ResourceUtil.loadImage("/3.png").getWidth(),
									0,
									ResourceUtil.loadImage("/3.png").getWidth(),
									ResourceUtil.loadImage("/3.png").getWidth(),
									0,
									posX + ResourceUtil.loadImage("/4.png").getWidth() * x + TILE_PAD,
									posY + ResourceUtil.loadImage("/4.png").getWidth() * y
											+ TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
						} else
							AnchorDrawer.drawAnchored(graphics, tileImage(grid[y][x]), 0, 0,
                                    ResourceUtil.loadImage("/3.png").getWidth(), ResourceUtil
                                            .loadImage("/3.png").getWidth(), 0, posX + ResourceUtil
                                            .loadImage("/4.png").getWidth() * x + TILE_PAD, posY + ResourceUtil
                                            .loadImage("/4.png").getWidth() * y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			// Three 16-tick bursts start at f = 0, 12 and 24 and overlap by 4 ticks. Each shows
			// four 13x13 frames from flash.png, one every 4 ticks: first along the cell's top,
			// then its left side, then its bottom-right corner.
			if (tick % 120 < 40) {
				/** 绘制图片闪烁 */
				Image flashImage = ResourceUtil.loadImage("/flash.png");
				int f = tick % 120;
				if (f < 16) {
					AnchorDrawer.drawAnchored(graphics, flashImage, f / 4 * 13, 0, 13,
							13, 0, posX + flashCol
									* ResourceUtil.loadImage("/4.png").getWidth()
									+ TILE_PAD - 6, posY + flashRow
									* ResourceUtil.loadImage("/4.png").getWidth(), 0);
				}
				if (f >= 12 && f < 28) {
					AnchorDrawer.drawAnchored(graphics, flashImage, (f - 12) / 4 * 13, 0,
							13, 13, 0, posX + flashCol * ResourceUtil.loadImage("/4.png").getWidth(),
							posY + flashRow * ResourceUtil.loadImage("/4.png").getWidth()
                                    + TILE_PAD - 6, 0);
				}
				if (f >= 24 && f < 40) {
					AnchorDrawer.drawAnchored(
                            graphics,
                            flashImage,
                            (f - 24) / 4 * 13,
                            0,
                            13,
                            13,
                            0,
                            posX
                                    + flashCol * ResourceUtil.loadImage("/4.png").getWidth()
                                    + ResourceUtil.loadImage("/4.png").getWidth() - 13,
                            posY
                                    + flashRow * ResourceUtil.loadImage("/4.png").getWidth()
                                    + ResourceUtil.loadImage("/4.png").getWidth() - 13, 0);
				}
			}
			// Outlines each chain cell, leaving open the sides that touch its neighbours in the
			// chain.
			for (int c = 0; c < chainLength; ++c) {
				int x = posX + ResourceUtil.loadImage("/4.png").getWidth() * chainCells[c][0];
				int y = posY + ResourceUtil.loadImage("/4.png").getWidth() * chainCells[c][1];
				/** 计算链接方向 1:下 2:上 4:右 8:左 0:孤立 */
				int face = 0;
				if (c >= 0 && c < chainLength) {
					face = 0;
					// Compares with the previous cell. If the cell is (3,5) and the previous one
					// is (3,4), its neighbour lies above it, so bit 2 (up) is set. The next cell
					// is tested the same way below.
					if (c > 0) {
						if (chainCells[c][0] == chainCells[c - 1][0]
								&& chainCells[c][1]
								== chainCells[c - 1][1] + 1)
							face |= 1 << 1;
						else if (chainCells[c][0] == chainCells[c - 1][0]
								&& chainCells[c][1]
								== chainCells[c - 1][1] - 1)
							face |= 1 << 0;
						else if (chainCells[c][1] == chainCells[c - 1][1]
								&& chainCells[c][0]
								== chainCells[c - 1][0] + 1)
							face |= 1 << 3;
						else if (chainCells[c][1] == chainCells[c - 1][1]
								&& chainCells[c][0]
								== chainCells[c - 1][0] - 1)
							face |= 1 << 2;
					}
					if (c < chainLength - 1) {
						if (chainCells[c][0] == chainCells[c + 1][0]
								&& chainCells[c][1]
								== chainCells[c + 1][1] + 1)
							face |= 1 << 1;
						else if (chainCells[c][0] == chainCells[c + 1][0]
								&& chainCells[c][1]
								== chainCells[c + 1][1] - 1)
							face |= 1 << 0;
						else if (chainCells[c][1] == chainCells[c + 1][1]
								&& chainCells[c][0]
										== chainCells[c + 1][0] + 1)
							face |= 1 << 3;
						else if (chainCells[c][1] == chainCells[c + 1][1]
								&& chainCells[c][0]
										== chainCells[c + 1][0] - 1)
							face |= 1 << 2;
					}
				} else {
					face = -1;
				}
				// A straight piece gets two full-length edges. A turn gets its two outer edges,
				// one outer corner and an inner dot at the opposite corner. An end cell gets three
				// sides and two corners, and an isolated cell gets the full box.
				switch (face) {
				case 0:
					drawEdge(graphics, x + 3, y, 25, 0);
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y + 3,
							0, 25);
					drawEdge(graphics, x + 3, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							25, 0);
					drawEdge(graphics, x, y + 3, 0, 25);
					drawCorner(graphics, x + 2, y + 2, 90);
					drawCorner(graphics, x + 2, y + ResourceUtil.loadImage("/4.png").getWidth()
							- 2, 180);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							y + 2, 0);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y
							+ ResourceUtil.loadImage("/4.png").getWidth() - 2, 270);
					break;
				case 1 << 0:
					drawEdge(graphics, x, y + 3, 0, 28);
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y + 3,
							0, 28);
					drawEdge(graphics, x + 3, y, 25, 0);
					drawCorner(graphics, x + 2, y + 2, 90);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth()
							- 2, y + 2, 0);
					break;
				case 1 << 1:
					drawEdge(graphics, x, y, 0, 28);
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y, 0,
							28);
					drawEdge(graphics, x + 3, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							25, 0);
					drawCorner(graphics, x + 2, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							180);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y
							+ ResourceUtil.loadImage("/4.png").getWidth() - 2, 270);
					break;
				case (1 << 0) | (1 << 1):
					drawEdge(graphics, x, y, 0, ResourceUtil.loadImage("/4.png").getWidth());
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y, 0,
							ResourceUtil.loadImage("/4.png").getWidth());
					break;
				case 1 << 2:
					drawEdge(graphics, x + 3, y, 28, 0);
					drawEdge(graphics, x, y + 3, 0, 25);
					drawEdge(graphics, x + 3, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							28, 0);
					drawCorner(graphics, x + 2, y + 2, 90);
					drawCorner(graphics, x + 2, y + ResourceUtil.loadImage("/4.png").getWidth()
							- 2, 180);
					break;
				case 1 << 2 | 1 << 0:
					drawEdge(graphics, x, y + 3, 0, 28);
					drawEdge(graphics, x + 3, y, 28, 0);
					drawCorner(graphics, x + 2, y + 2, 90);
					drawDot(graphics, x
							+ ResourceUtil.loadImage("/4.png").getWidth() - 1, y
							+ ResourceUtil.loadImage("/4.png").getWidth() - 1, 270);
					break;
				case 1 << 2 | 1 << 1:
					drawEdge(graphics, x, y, 0, 28);
					drawEdge(graphics, x + 3, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							28, 0);
					drawCorner(graphics, x + 2, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							180);
					drawDot(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 1, y + 1,
							0);
					break;
				case 1 << 3:
					drawEdge(graphics, x, y, 28, 0);
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y + 3,
							0, 25);
					drawEdge(graphics, x, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							28, 0);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							y + 2, 0);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y
							+ ResourceUtil.loadImage("/4.png").getWidth() - 2, 270);
					break;
				case 1 << 3 | 1 << 0:
					drawEdge(graphics, x, y, 28, 0);
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y + 3,
							0, 28);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							y + 2, 0);
					drawDot(graphics, x + 1, y + ResourceUtil.loadImage("/4.png").getWidth() - 1,
							180);
					break;
				case 1 << 3 | 1 << 1:
					drawEdge(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y, 0,
							28);
					drawEdge(graphics, x, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							28, 0);
					drawCorner(graphics, x + ResourceUtil.loadImage("/4.png").getWidth() - 2, y
							+ ResourceUtil.loadImage("/4.png").getWidth() - 2, 270);
					drawDot(graphics, x + 1, y + 1, 90);
					break;
				case (1 << 3) | (1 << 2):
					drawEdge(graphics, x, y, ResourceUtil.loadImage("/4.png").getWidth(), 0);
					drawEdge(graphics, x, y + ResourceUtil.loadImage("/4.png").getWidth() - 2,
							ResourceUtil.loadImage("/4.png").getWidth(), 0);
					break;
				}
			}
			// Four 6x6 corner brackets, cut at x = 0, 6, 12 and 18 from xuankuang.png. The offset
			// alternates between 7 and 6 every 2 ticks, so the brackets pulse by one pixel.
			Image cursorFrame = ResourceUtil.loadImage("/xuankuang.png");
			int offset = tick / 2 % 2 == 0 ? 7 : 6;
			AnchorDrawer.drawAnchored(graphics, cursorFrame, 0, 0, 6, 6, 0, posX
					+ cursorCol * ResourceUtil.loadImage("/4.png").getWidth() + offset, posY
					+ cursorRow * ResourceUtil.loadImage("/4.png").getWidth() + offset, Graphics.BOTTOM | Graphics.RIGHT);
			AnchorDrawer.drawAnchored(graphics, cursorFrame, 6, 0, 6, 6, 0, posX
					+ cursorCol * ResourceUtil.loadImage("/4.png").getWidth()
					+ ResourceUtil.loadImage("/4.png").getWidth() - offset, posY
					+ cursorRow * ResourceUtil.loadImage("/4.png").getWidth() + offset, Graphics.BOTTOM | Graphics.LEFT);
			AnchorDrawer.drawAnchored(graphics, cursorFrame, 12, 0, 6, 6, 0, posX
					+ cursorCol * ResourceUtil.loadImage("/4.png").getWidth() + offset, posY
					+ cursorRow * ResourceUtil.loadImage("/4.png").getWidth()
					+ ResourceUtil.loadImage("/4.png").getWidth() - offset, Graphics.TOP | Graphics.RIGHT);
			AnchorDrawer.drawAnchored(graphics, cursorFrame, 18, 0, 6, 6, 0, posX
					+ cursorCol * ResourceUtil.loadImage("/4.png").getWidth()
					+ ResourceUtil.loadImage("/4.png").getWidth() - offset, posY
					+ cursorRow * ResourceUtil.loadImage("/4.png").getWidth()
					+ ResourceUtil.loadImage("/4.png").getWidth() - offset, Graphics.TOP | Graphics.LEFT);
			
		} else if (state == 1 || state == 2) {
			// Cells equal to snapshot are drawn still. Changed cells show the old tile at frames
			// 0, 3 and 4 for ticks 0 to 2, nothing at tick 3, then the new tile at frames 4 and 3
			// for ticks 4 and 5, and frame 0 at tick 6.
			for (byte y = 0; y < grid.length; ++y) {
				for (byte x = 0; x < grid[y].length; ++x) {
					if (tileImage(grid[y][x]) != null) {
						if (grid[y][x] == snapshot[y][x])
							AnchorDrawer.drawAnchored(graphics, tileImage(grid[y][x]), 0, 0, ResourceUtil
									.loadImage("/3.png").getWidth(), ResourceUtil.loadImage("/3.png")
									.getWidth(), 0, posX + ResourceUtil.loadImage("/4.png").getWidth()
									* x + TILE_PAD, posY + ResourceUtil.loadImage("/4.png").getWidth()
									* y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
						else if (tick < 3)
							AnchorDrawer.drawAnchored(graphics, tileImage(snapshot[y][x]),
									(tick != 0 ? tick + 2 : 0) * ResourceUtil.loadImage("/3.png").getWidth(),
									0, ResourceUtil.loadImage("/3.png").getWidth(), ResourceUtil
											.loadImage("/3.png").getWidth(), 0, posX + ResourceUtil
											.loadImage("/4.png").getWidth() * x + TILE_PAD, posY + ResourceUtil
											.loadImage("/4.png").getWidth() * y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
						else if (tick > 3)
							AnchorDrawer.drawAnchored(graphics, tileImage(grid[y][x]), (tick != TILE_PAD * 2 / 5 ? 8
									- tick : 0)
									* ResourceUtil.loadImage("/3.png").getWidth(), 0, ResourceUtil
									.loadImage("/3.png").getWidth(), ResourceUtil.loadImage("/3.png")
									.getWidth(), 0, posX + ResourceUtil.loadImage("/4.png").getWidth() * x
									+ TILE_PAD, posY + ResourceUtil.loadImage("/4.png").getWidth() * y
									+ TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			
		} else if (state == 3) {
			// Rows that checkRows turned to 8 differ from snapshot, so they play the old tile at
			// frames 0, 3 and 4 for ticks 0 to 2 and then disappear.
			for (byte y = 0; y < grid.length; ++y)
				for (byte x = 0; x < grid[y].length; ++x) {
					if (grid[y][x] == snapshot[y][x]) {
						if (tileImage(snapshot[y][x]) != null)
							AnchorDrawer.drawAnchored(graphics, tileImage(grid[y][x]), 0, 0, ResourceUtil
									.loadImage("/3.png").getWidth(), ResourceUtil.loadImage("/3.png")
									.getWidth(), 0, posX + ResourceUtil.loadImage("/4.png").getWidth()
									* x + TILE_PAD, posY + ResourceUtil.loadImage("/4.png").getWidth()
									* y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
					} else if (tileImage(snapshot[y][x]) != null && tick < 3) {
						AnchorDrawer.drawAnchored(graphics, tileImage(snapshot[y][x]),
								(tick != 0 ? tick + 2 : 0) * ResourceUtil.loadImage("/3.png").getWidth(),
								0, ResourceUtil.loadImage("/3.png").getWidth(), ResourceUtil
										.loadImage("/3.png").getWidth(), 0, posX + ResourceUtil
										.loadImage("/4.png").getWidth()
										* x + TILE_PAD, posY + ResourceUtil.loadImage("/4.png").getWidth()
										* y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			
		} else if (state == 4) {
			// The result and time-up states draw the board still, behind the window that was added
			// to listener.
			for (byte y = 0; y < grid.length; ++y) {
				for (byte x = 0; x < grid[y].length; ++x) {
					if (tileImage(grid[y][x]) != null)
						AnchorDrawer.drawAnchored(graphics, tileImage(grid[y][x]), 0, 0, ResourceUtil
								.loadImage("/3.png").getWidth(), ResourceUtil.loadImage("/3.png")
								.getWidth(), 0, posX + ResourceUtil.loadImage("/4.png").getWidth()
								* x + TILE_PAD, posY + ResourceUtil.loadImage("/4.png").getWidth()
								* y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			
		} else if (state == 5) {
			for (byte y = 0; y < grid.length; ++y)
				for (byte x = 0; x < grid[y].length; ++x)
					if (tileImage(grid[y][x]) != null)
						AnchorDrawer.drawAnchored(graphics, tileImage(grid[y][x]), 0, 0, ResourceUtil
								.loadImage("/3.png").getWidth(), ResourceUtil.loadImage("/3.png")
								.getWidth(), 0, posX + ResourceUtil.loadImage("/4.png").getWidth()
								* x + TILE_PAD, posY + ResourceUtil.loadImage("/4.png").getWidth()
								* y + TILE_PAD, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	/**
	 * Draws a 3-pixel band: yellow outer lines and a red centre line. drawLine includes both ends,
	 * so a length of 25 covers 26 pixels. The band is drawn only when width or height is 0.
	 */
	private static void drawEdge(Graphics graphics, int x, int y, int width,
			int height) {
		if (height == 0) {/* 水平线 */
			graphics.setColor(0xffff00);
			graphics.drawLine(x, y, x + width, y);
			graphics.drawLine(x, y + 2, x + width, y + 2);
			graphics.setColor(0xff0000);
			graphics.drawLine(x, y + 1, x + width, y + 1);
		} else if (width == 0) {/* 竖直线 */
			graphics.setColor(0xffff00);
			graphics.drawLine(x, y, x, y + height);
			graphics.drawLine(x + 2, y, x + 2, y + height);
			graphics.setColor(0xff0000);
			graphics.drawLine(x + 1, y, x + 1, y + height);
		}
	}
	
	/**
	 * Draws a red pixel at (x,y) with a yellow hook toward the named corner: 90 top-left, 0
	 * top-right, 180 bottom-left and 270 bottom-right, matching where paint calls it.
	 */
	private static void drawCorner(Graphics graphics, int x, int y, int face) {
		graphics.setColor(0xff0000);
		graphics.drawLine(x, y, x, y);
		graphics.setColor(0xffff00);
		switch (face) {
		case 270:
			graphics.drawLine(x, y + 1, x + 1, y + 1);
			graphics.drawLine(x + 1, y + 1, x + 1, y);
			break;
		case 180:
			graphics.drawLine(x - 1, y, x - 1, y + 1);
			graphics.drawLine(x - 1, y + 1, x, y + 1);
			break;
		case 90:
			graphics.drawLine(x, y - 1, x - 1, y - 1);
			graphics.drawLine(x - 1, y - 1, x - 1, y);
			break;
		case 0:
			graphics.drawLine(x + 1, y, x + 1, y - 1);
			graphics.drawLine(x + 1, y - 1, x, y - 1);
			break;
		}
	}
	
	/**
	 * Uses the corner's colours inverted, a yellow centre with two red pixels, to close the inner
	 * corner of a turning chain piece.
	 */
	private static void drawDot(Graphics graphics, int x, int y, int face) {
		graphics.setColor(0xffff00);
		graphics.drawLine(x, y, x, y);
		graphics.setColor(0xff0000);
		switch (face) {
		case 270:
			graphics.drawLine(x, y + 1, x, y + 1);
			graphics.drawLine(x + 1, y, x + 1, y);
			break;
		case 180:
			graphics.drawLine(x - 1, y, x - 1, y);
			graphics.drawLine(x, y + 1, x, y + 1);
			break;
		case 90:
			graphics.drawLine(x, y - 1, x, y - 1);
			graphics.drawLine(x - 1, y, x - 1, y);
			break;
		case 0:
			graphics.drawLine(x + 1, y, x + 1, y);
			graphics.drawLine(x, y - 1, x, y - 1);
			break;
		}
	}
	
	/**
	 * Rejects cells outside the grid, border included, and cells snapshot marks with 1. Because
	 * generateBoard zeroes snapshot first, that mark means "already visited", so the random walk
	 * never repeats a cell.
	 */
	private static void addChainCell(int col, int row) {
		if (row < 0 || row >= snapshot.length || col < 0
				|| col >= snapshot[0].length || snapshot[row][col] == 1)
			return;
		// When full, the array is copied into one twice as large; 16 entries become 32.
		if (chainCells.length == chainLength) {
			/** 容量不足 加倍 */
			byte[][] cp = new byte[chainCells.length << 1][2];
			for (int i = 0; i < chainCells.length; ++i)
				System.arraycopy(chainCells[i], 0, cp[i], 0, 2);
			chainCells = null;
			chainCells = cp;
		}
		chainCells[chainLength][0] = (byte) col;
		chainCells[chainLength][1] = (byte) row;
		snapshot[row][col] = 1;
		++chainLength;
	}
	
	/**
	 * If the cursor is on the second-to-last chain cell, the last cell is removed, and backing up
	 * to a single cell empties the chain. For example, chain (1,1),(2,1) with the cursor on (1,1)
	 * becomes empty. Any other cursor position is appended as is.
	 */
	static void toggleChain() {
		if (chainLength > 1
				&& chainCells[chainLength - 2][0] == cursorCol
				&& chainCells[chainLength - 2][1] == cursorRow) {
			if (--chainLength == 1) {
				chainLength -= 1;
			}
		} else {
			if (chainCells.length == chainLength) {
				/** 容量不足 加倍 */
				byte[][] cp = new byte[chainCells.length << 1][2];
				for (int i = 0; i < chainCells.length; ++i)
					System.arraycopy(chainCells[i], 0, cp[i], 0, 2);
				chainCells = null;
				chainCells = cp;
			}
			chainCells[chainLength][0] = cursorCol;
			chainCells[chainLength][1] = cursorRow;
			++chainLength;
		}
	}
	
	/**
	 * Empties the chain first, then repaints the cells it covered. Each region is one pixel larger
	 * than a cell because outline bands drawn at x + w - 2 reach x + w.
	 */
	static void flushChain() {
		int len = chainLength;
		chainLength = 0;
		if (instance == null || !instance.visible)
			return;
		for (int c = 0; c < len; ++c) {
			instance.repaintRegion(chainCells[c][0]
					* ResourceUtil.loadImage("/4.png").getWidth(), chainCells[c][1]
					* ResourceUtil.loadImage("/4.png").getWidth(), ResourceUtil.loadImage("/4.png")
					.getWidth() + 1, ResourceUtil.loadImage("/4.png").getWidth() + 1);
		}
	}
	
	/**
	 * Saves snapshot first so state 2 can animate the change. A row that lacks either blue or
	 * green turns its gold gems to the colour present: row 1,3,1 becomes all blue, while row 1,3,2
	 * keeps its gold. An all-gold row turns blue.
	 */
	private static void recolorGoldGems() {
		BoardCanvas.copyBoard();
		for (int row = 1; row < grid.length - 1; ++row) {
			boolean blue = false, green = false;
			for (int col = 1; col < grid[row].length - 1; ++col) {
				if (grid[row][col] == 1) {
					blue = true;
				} else if (grid[row][col] == 2) {
					green = true;
				}
			}
			if (!blue || !green) {
				/** 整行单色时金色宝石随之变色 */
				for (int col = 1; col < grid[row].length - 1; ++col) {
					if (grid[row][col] == 3) {
						grid[row][col] = (byte) (green ? 2 : 1);
					}
				}
			}
		}
	}
	
	/**
	 * Saves snapshot first so state 3 can animate the cleared rows. solved stays true only if
	 * every interior row matches its first interior cell.
	 */
	private static void checkRows() {
		BoardCanvas.copyBoard();
		solved = true;
		for (int row = 1, col; row < grid.length - 1; ++row) {
			col = 2;
			while (col < grid[row].length - 1
					&& grid[row][col] == grid[row][1])
				++col;
			if (col < grid[row].length - 1) {
				solved = false;
				continue;
			}
			// A uniform row is set to 8, which tileImage draws as nothing, so the row vanishes
			// from the board.
			for (int c = 1; c < grid[row].length - 1; ++c)
				grid[row][c] = 8;
		}
	}
	
	/**
	 * Bounds include the border. Chain cells other than the last two are refused, which still
	 * allows stepping back onto the second-to-last cell as toggleChain expects. With a chain of 4,
	 * only entries 0 and 1 are checked. Locked cells (9) are refused.
	 */
	static boolean canPlace(int col, int row) {
		if (row < 0 || row >= grid.length || col < 0
				|| col >= grid[0].length)
			return false;
		for (int i = 0, len = chainLength; i < len - 2; ++i)
			if (chainCells[i][0] == col && chainCells[i][1] == row)
				return false;
		return grid[row][col] != 9;
	}
	
	/**
	 * Allocates a new array each time, so snapshot never shares rows with grid.
	 */
	static void copyBoard() {
		snapshot = new byte[grid.length][grid[0].length];
		for (int i = 0, n = grid.length; i < n; ++i)
			System.arraycopy(grid[i], 0, snapshot[i], 0, snapshot[i].length);
	}
	
	/**
	 * The header's third-to-last and last characters are the interior row and column counts; each
	 * is given a border of 2. Digits '5' and '6' give an 7x8 grid, reused if it already has that
	 * size. Each following line gives one digit per cell.
	 */
	private static void loadLevel(int mapIndex) {
		try {
			LineReader reader = new LineReader(
					"".getClass().getResourceAsStream(
							new StringBuffer().append("/map/").append(mapIndex)
									.append(".s").toString()));
			byte c;
			String s = reader.readLine();
			if (grid == null
					|| grid.length != s.charAt(s.length() - 3) - 48 + 2
					|| grid[0].length != s.charAt(s.length() - 1) - 48 + 2)
				grid = new byte[s.charAt(s.length() - 3) - 48 + 2][s
						.charAt(s.length() - 1) - 48 + 2];
			for (int r = 0, len; r < grid.length; ++r) {
				s = reader.readLine();
				for (c = 0, len = grid[r].length; c < len; ++c)
					grid[r][c] = (byte) (s.charAt(c) - 48);
			}
			cursorRow = cursorCol = 1;
			// The tutorial check reads the level field, not mapIndex. The next line holds
			// [col,row] digit pairs, so a 10-character line gives 5 path cells.
			if (level < 0) {/* 教学关 解 */
				s = reader.readLine();
				if (targetPath == null
						|| targetPath.length != s.length() >> 1)
					targetPath = new byte[s.length() >> 1][2];
				for (int r = 0, len; r < targetPath.length; ++r)
					for (c = 0, len = targetPath[r].length; c < len; ++c)
						targetPath[r][c] = (byte) (s
								.charAt((r << 1) + c) - 48);
			} else
				targetPath = null;
			// Any exception while reading is caught and ignored, and grid keeps whatever had been
			// read.
			reader.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Resets the chain and tick, enters the intro state, and loads the map numbered by level,
	 * which is negative for tutorials. It then resizes the widget to fit.
	 */
	static void startTutorialLevel() {
		mode = 1;
		chainLength = 0;
		state = -1;
		tick = 0;
		gameType = 0;
		loadLevel(level);
		if (instance != null)
			instance.fitToGrid();
	}

	/**
	 * Same as the tutorial start apart from mode; whether a solution line is read still depends on
	 * the sign of level.
	 */
	static void startLevel() {
		mode = 2;
		chainLength = 0;
		state = -1;
		tick = 0;
		gameType = 0;
		loadLevel(level);
		if (instance != null)
			instance.fitToGrid();
	}
	
	/**
	 * Builds a solvable board. Every interior row starts as one colour, a random walk flips the
	 * cells it passes, and flipping that walk again restores uniform rows, so the walk is stored
	 * as targetPath.
	 */
	private static void generateBoard(int rows, int cols) {
		if (grid == null || rows != grid.length
				|| cols != grid[0].length)
			grid = new byte[rows][cols];
		snapshot = new byte[rows][cols];
		for (int col = 0; col < grid[0].length; ++col)
			grid[rows - 1][col] = grid[0][col] = 0;
		for (int row = 0; row < grid.length; ++row)
			grid[row][cols - 1] = grid[row][0] = 0;
		boolean uniform;
		byte color;
		while (true) {
			for (int row = 1; row < rows - 1; ++row) {
				color = (byte) ((random.nextInt() >>> 1) % 2);
				color = (byte) (color == 0 ? 1 : 2);
				for (int col = 1; col < cols - 1; ++col) {
					grid[row][col] = color;
				}
			}
			// Cleared here because addChainCell treats a 1 in snapshot as a visited cell.
			for (int r = 0; r < snapshot.length; ++r)
				for (int c = 0; c < snapshot[r].length; ++c)
					snapshot[r][c] = 0;
			addChainCell((random.nextInt() >>> 1) % (cols - 2) + 1,
					(random.nextInt() >>> 1) % (rows - 2) + 1);
			int face;
			// Each step continues with 90% chance in a random direction. A rejected step adds
			// nothing, but the walk keeps trying.
			while ((random.nextInt() >>> 1) % 100 < 90) {
				face = (random.nextInt() >>> 1) % 4;
				switch (face) {
				case 0:
					addChainCell(chainCells[chainLength - 1][0],
							chainCells[chainLength - 1][1] - 1);
					break;
				case 1:
					addChainCell(chainCells[chainLength - 1][0],
							chainCells[chainLength - 1][1] + 1);
					break;
				case 2:
					addChainCell(chainCells[chainLength - 1][0] - 1,
							chainCells[chainLength - 1][1]);
					break;
				case 3:
					addChainCell(chainCells[chainLength - 1][0] + 1,
							chainCells[chainLength - 1][1]);
					break;
				}
			}
			// Only trailing border cells are dropped. Earlier border cells stay in the chain, but
			// the flip below changes only values 1 and 2, so the border's zeros are untouched.
			while (chainLength > 0
					&& (chainCells[chainLength - 1][1] < 1//边界处检测
							|| chainCells[chainLength - 1][1] >= grid.length - 1
							|| chainCells[chainLength - 1][0] < 1 || chainCells[chainLength - 1][0] >= grid[0].length - 1))
				if (chainLength > 0)
					--chainLength;
			// 3 - v swaps blue (1) and green (2).
			for (int i = 0; i < chainLength; ++i)
				if (grid[chainCells[i][1]][chainCells[i][0]] == 1
						|| grid[chainCells[i][1]][chainCells[i][0]] == 2)
					grid[chainCells[i][1]][chainCells[i][0]] = (byte) (3 - grid[chainCells[i][1]][chainCells[i][0]]);
			uniform = false;
			int row = 1, col;
			/** 简单过关检测 */
			for (; !uniform && row < grid.length - 1; ++row) {
				col = 2;
				while (col < grid[row].length - 1
						&& grid[row][col] == grid[row][1])
					++col;
				if (col >= grid[row].length - 1) {
					uniform = true;
					break;
				}
			}
			if (uniform) {/* 快速进入下一个迭代 */
				flushChain();
				continue;
			}
			// Each border cell not on the chain becomes a lock with 5% chance, so the stored path
			// never crosses a lock.
			for (col = 0; col < grid[0].length; ++col) {//障碍出现
				if (!isChainCell(col, 0)
						&& (random.nextInt() >>> 1) % 100 < 5)
					grid[0][col] = 9;
				if (!isChainCell(col, rows -1)
						&& (random.nextInt() >>> 1) % 100 < 5)
					grid[rows -1][col] = 9;
			}
			for (int r = 0;  r < grid.length; ++r) {
				if (!isChainCell(0, r) && (random.nextInt() >>> 1) % 100 < 5)
					grid[r][0] = 9;
				if (!isChainCell(cols - 1, r) && (random.nextInt() >>> 1) % 100 < 5)
					grid[r][cols - 1] = 9;
			}
			// Any interior cell becomes gold with 2% chance, and each interior chain cell gets a
			// further 5% chance.
			for (int r = 1; r < grid.length - 1; ++r)
				for (col = 1; col < grid[r].length - 1; ++col) {
					if ((random.nextInt() >>> 1) % 100 < 2)
						grid[r][col] = 3;
				}
			for (int i = 0; i < chainLength; ++i)
				if (chainCells[i][1] > 0
						&& chainCells[i][1] < grid.length - 1
						&& chainCells[i][0] > 0
						&& chainCells[i][0] < grid[0].length - 1)
					if ((random.nextInt() >>> 1) % 100 < 5)
						grid[chainCells[i][1]][chainCells[i][0]] = 3;
			// The path is copied before flushChain empties the chain.
			targetPath = new byte[chainLength][2];
			for (int i = 0; i < chainLength; ++i)
				System.arraycopy(chainCells[i], 0, targetPath[i], 0, 2);
			flushChain();
			cursorCol = cursorRow = 1;
			return;
		}
	}

	/**
	 * Linear scan of the first chainLength chain entries.
	 */
	private static boolean isChainCell(int col, int row) {
		for (int i = 0; i < chainLength; ++i)
			if (chainCells[i][0] == col && chainCells[i][1] == row)
				return true;
		return false;
	}

	/**
	 * Despite its name, this sets gameType 1, the timed game. In 20% of starts a fixed map is
	 * loaded: maps 1 to 10 below level 10, and 10 to 39 from level 10 on. Otherwise a board of
	 * 6x6, 7x7 or 8x8 including the border is generated, growing at levels 10 and 20.
	 */
	static void startRandomLevel() {
		mode = 3;
		chainLength = 0;
		state = -1;
		tick = 0;
		gameType = 1;
		if ((random.nextInt() >>> 1) % 100 < 20) {
			int useIndex = 0;
			if (level < 10)
				useIndex = (random.nextInt() >>> 1) % 10 + 1;
			else
				useIndex = (random.nextInt() >>> 1) % 30 + 10;
			loadLevel(useIndex);
		} else if (level < 10)
			generateBoard(6, 6);
		else if (level < 20)
			generateBoard(7, 7);
		else
			generateBoard(8, 8);
		if (instance != null)
			instance.fitToGrid();
	}

	/**
	 * Reuses the current grid's dimensions, so grid must already exist. The size is unchanged and
	 * fitToGrid is not called.
	 */
	static void startChallenge() {
		mode = 4;
		chainLength = 0;
		state = -1;
		tick = 0;
		gameType = 2;
		generateBoard(grid.length, grid[0].length);
	}
	
}
