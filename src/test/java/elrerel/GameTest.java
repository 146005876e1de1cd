/*
 * Drives the whole game through Phone's emulated key presses and checks each screen by reading the
 * game's fields reflectively: start-up through the ad and title, menu movement, the tutorial, the
 * happy, timed and random boards, the help pages and quitting. Each test starts a fresh emulator
 * with an empty record store, and one restart keeps the store to check saved progress. Every key
 * waits 180 ms so the game's thread can react, and slow steps are polled with waitFor rather than
 * timed.
 */
package elrerel;

import static elrerel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job of the game, played by keys on the phone. */
public class GameTest {
	/**
	 * BoardCanvas state values that waitFor polls; the timed test waits for 5 directly instead.
	 */
	private static final int PLAYING = 0, RESULT = 4;

	/**
	 * The cast to Number lets one helper read a byte, short or int field as an int.
	 */
	private static int board(String name) throws Exception {
		return ((Number) get("BoardCanvas", name)).intValue();
	}

	@Test
	public void startShowsTheAdThenTheTitleThenTheMenu() throws Exception {
		start(false);
		assertEquals("AdvertTorpedoLi", current().getClass().getName());
		key(FIRE);
		Object screen = current();
		assertEquals("elrerel.GameScreen", screen.getClass().getName());
		// The title loads in the background, so this polls for up to 200 × 50 ms = 10 s until
		// pressKeyText is set before the state is checked.
		for (int i = 0; i < 200 && get(screen, "pressKeyText") == null; i++)
			Thread.sleep(50);
		assertEquals(0x100, state());
		assertSame(get(screen, "tiledBackground"), get(screen, "background"));
		key(FIRE);
		assertEquals(0x201, state());

		// A second start where BACK (-7) on the ad screen destroys the MIDlet, so after 500 ms the
		// emulator no longer holds it.
		start(false);
		key(BACK);
		Thread.sleep(500);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void mainMenuMovesOpensAndComesBack() throws Exception {
		toMenu();
		Object screen = current();
		key(UP);
		assertEquals(0, get(screen, "cursor"));
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		// The fourth DOWN must leave the cursor at 3, so it stops at the last entry rather than
		// wrapping.
		assertEquals(3, get(screen, "cursor"));
		key(UP);
		key(FIRE);
		assertEquals(0x211, state());
		key(BACK);
		assertEquals(0x201, state());
		key(DOWN);
		// Opens 0x311, a different submenu from 0x211; BACK from either must return to the main
		// menu state 0x201.
		key(FIRE);
		assertEquals(0x311, state());
		key(BACK);
		assertEquals(0x201, state());
	}

	@Test
	public void tutorialLaysItsAnswerAndGoesOn() throws Exception {
		toMenu();
		key(FIRE);
		waitFor("BoardCanvas", "state", PLAYING);
		assertEquals(-1, board("level"));
		// The '0' key lays the whole answer, so the chain is exactly as long as targetPath.
		key('0');
		assertEquals(((byte[][]) get("BoardCanvas", "targetPath")).length, board("chainLength"));
		key(FIRE);
		waitFor("BoardCanvas", "state", RESULT);
		assertEquals(Boolean.TRUE, get("BoardCanvas", "solved"));
		key(FIRE);
		assertEquals(-2, board("level"));
		assertEquals(0x321, state());
	}

	@Test
	public void happyLevelPassedRaisesTheBestLevelThatANewStartReads() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		key(FIRE);
		waitFor("BoardCanvas", "state", PLAYING);
		assertEquals(1, board("level"));
		// Level 1's stroke as (column, row) pairs; play walks the cursor from (1,1) to (2,4)
		// before drawing it.
		play(new byte[][] { { 2, 4 }, { 2, 5 }, { 3, 5 }, { 3, 4 }, { 3, 3 }, { 2, 3 }, { 1, 3 }, { 1, 2 },
				{ 1, 1 }, { 2, 1 } });
		assertEquals(Boolean.TRUE, get("BoardCanvas", "solved"));
		key(FIRE);
		assertEquals(2, board("level"));
		assertEquals(2, get("GameScreen", "bestLevel"));
		waitFor("BoardCanvas", "state", PLAYING);
		// Number keys step the level: '1' goes down to 1, and '3' twice comes back to 2, which is
		// also the best level reached.
		key('1');
		assertEquals(1, board("level"));
		waitFor("BoardCanvas", "state", PLAYING);
		key('3');
		key('3');
		assertEquals(2, board("level"));
		assertEquals("快乐关卡 2/40", text("timeLabel"));

		// Leaves the game through the menus so the restart below, which keeps the record store,
		// must read the best level 2 back from it.
		key(BACK);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		start(true);
		assertEquals(2, get("GameScreen", "bestLevel"));
	}

	@Test
	public void timedBoardCountsDownToTheResult() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertEquals(3, board("minutes"));
		waitFor("BoardCanvas", "state", PLAYING);
		Thread.sleep(200);
		assertTrue(text("timeLabel"), text("timeLabel").startsWith("剩余时间 2:5"));
		Object timer = get("BoardCanvas", "timer");
		// Moving the timer's endTime into the past ends the three-minute board at once instead of
		// waiting for it.
		timer.getClass().getField("endTime").setLong(timer, System.currentTimeMillis() - 1);
		waitFor("BoardCanvas", "state", 5);
		assertNotNull(get(get("BoardCanvas", "frameSprite"), "listener"));
		assertEquals("3分钟", text("titleLabel"));
		assertEquals("挑战0关", text("subLabel"));
		key(FIRE);
		assertEquals(0x201, state());
	}

	@Test
	public void randomBoardIsPassedByItsOwnStroke() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		waitFor("BoardCanvas", "state", PLAYING);
		assertEquals(7, ((byte[][]) get("BoardCanvas", "grid")).length);
		// The board's own targetPath is the stroke that passes it, so random boards need no fixed
		// answer.
		play((byte[][]) get("BoardCanvas", "targetPath"));
		assertEquals(Boolean.TRUE, get("BoardCanvas", "solved"));
		key(FIRE);
		assertEquals(2, board("level"));
		assertEquals("随机关卡 2", text("timeLabel"));
	}

	@Test
	public void othersShowHelpAndAbout() throws Exception {
		toMenu();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		Object screen = current();
		String[] items = (String[]) get(get(screen, "textViewer"), "items");
		// The help text has 19 lines and infoPage 2 marks the help page.
		assertEquals(19, items.length);
		assertEquals("游戏帮助", items[0]);
		assertEquals(2, get("GameScreen", "infoPage"));
		key(DOWN);
		// Each DOWN scrolls the help up by 18 pixels and UP brings it back to 0.
		assertEquals(-18, get("GameScreen2", "helpYOffset"));
		key(UP);
		assertEquals(0, get("GameScreen2", "helpYOffset"));
		key(BACK);
		assertEquals(0x211, state());
		// Leaving a page resets infoPage to 0; the next entry opens page 1.
		assertEquals(0, get("GameScreen", "infoPage"));
		key(DOWN);
		key(FIRE);
		assertEquals(1, get("GameScreen", "infoPage"));
		items = (String[]) get(get(screen, "textViewer"), "items");
		assertEquals("魔法一笔通", items[0]);
		key(BACK);
		key(BACK);
		assertEquals(0x201, state());
	}

	@Test
	public void quitEndsTheGameLoopAndTheMidlet() throws Exception {
		toMenu();
		Object screen = current();
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		Thread.sleep(500);
		// Choosing the fourth menu entry must stop the game loop and end the MIDlet.
		assertEquals(Boolean.FALSE, get(screen, "running"));
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
