/*
 * Checks the board rules by setting BoardCanvas's static grid and cursor directly and calling its
 * static methods through Phone.call, plus the level file reader, the empty save and the clock
 * text. Grids are indexed grid[row][col], while paths and the cursor use (column, row). Most tests
 * start the emulator only to get the game's class loader, without going through the menus.
 */
package elrerel;

import static elrerel.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest {

	/**
	 * Turns each digit character into its cell value, so "9120" becomes the row 9, 1, 2, 0.
	 */
	private static byte[][] grid(String[] rows) {
		byte[][] grid = new byte[rows.length][];
		for (int r = 0; r < rows.length; r++) {
			grid[r] = new byte[rows[r].length()];
			for (int c = 0; c < grid[r].length; c++)
				grid[r][c] = (byte) (rows[r].charAt(c) - '0');
		}
		return grid;
	}

	private static boolean canPlace(int col, int row) throws Exception {
		return (Boolean) call("BoardCanvas", "canPlace", col, row);
	}

	/**
	 * The casts to byte are needed because Field.set will not narrow an Integer into a byte field;
	 * toggleChain then adds or removes the cursor's cell.
	 */
	private static void moveTo(int col, int row) throws Exception {
		set("BoardCanvas", "cursorCol", (byte) col);
		set("BoardCanvas", "cursorRow", (byte) row);
		call("BoardCanvas", "toggleChain");
	}

	@Test
	public void failedFlipKeepsTheLevel() throws Exception {
		toMenu();
		key(DOWN);
		key(FIRE);
		key(FIRE);
		waitFor("BoardCanvas", "state", 0);
		String before = Arrays.deepToString((byte[][]) get("BoardCanvas", "grid"));
		// FIRE twice starts and at once flips a stroke that solves nothing, so the result is a
		// failure.
		key(FIRE);
		key(FIRE);
		waitFor("BoardCanvas", "state", 4);
		assertEquals(Boolean.FALSE, get("BoardCanvas", "solved"));
		assertEquals("失 败", text("titleLabel"));
		key(FIRE);
		assertEquals(1, get("BoardCanvas", "level"));
		// After a failure the same level comes back with its grid exactly as it was before.
		assertEquals(before, Arrays.deepToString((byte[][]) get("BoardCanvas", "grid")));
	}

	@Test
	public void goldGemsTakeTheColourOfAOneColouredRowOnly() throws Exception {
		start(false);
		set("BoardCanvas", "grid", grid(new String[] { "00000", "02320", "01320", "03130", "00000" }));
		call("BoardCanvas", "recolorGoldGems");
		call("BoardCanvas", "checkRows");
		byte[][] grid = (byte[][]) get("BoardCanvas", "grid");
		// Rows 1 (2,3,2) and 3 (3,1,3) each have one colour besides 3 and both become 8s; row 2
		// mixes 1 and 2 with its 3 and is kept, so the board is not solved.
		assertEquals("[0, 8, 8, 8, 0]", Arrays.toString(grid[1]));
		assertEquals("[0, 1, 3, 2, 0]", Arrays.toString(grid[2]));
		assertEquals("[0, 8, 8, 8, 0]", Arrays.toString(grid[3]));
		assertEquals(Boolean.FALSE, get("BoardCanvas", "solved"));
	}

	@Test
	public void strokeAvoidsLockedCellsAndItselfAndStepsBack() throws Exception {
		start(false);
		set("BoardCanvas", "grid", grid(new String[] { "0000", "9120", "0210", "0000" }));
		set("BoardCanvas", "chainLength", 0);
		moveTo(1, 1);
		// Cell (0,1) holds 9, and a stroke may not enter it.
		assertFalse(canPlace(0, 1));
		moveTo(2, 1);
		moveTo(2, 2);
		moveTo(1, 2);
		assertEquals(4, get("BoardCanvas", "chainLength"));
		// (1,1) is already in the chain, but (2,2) is the cell just before the end, and moving
		// there steps back, shortening the chain from 4 to 3 and freeing (1,2).
		assertFalse(canPlace(1, 1));
		assertTrue(canPlace(2, 2));
		moveTo(2, 2);
		assertEquals(3, get("BoardCanvas", "chainLength"));
		assertTrue(canPlace(1, 2));
	}

	@Test
	public void randomBoardsHoldOneStrokeThatPassesThem() throws Exception {
		start(false);
		// Each pass sets an empty grid of side 6, 7 or 8 before startChallenge, then checks that
		// the path avoids 9s, never repeats a cell and moves one step at a time.
		for (int n = 0; n < 300; n++) {
			int size = 6 + n % 3;
			set("BoardCanvas", "grid", new byte[size][size]);
			call("BoardCanvas", "startChallenge");
			byte[][] grid = (byte[][]) get("BoardCanvas", "grid");
			byte[][] path = (byte[][]) get("BoardCanvas", "targetPath");
			for (int i = 0; i < path.length; i++) {
				assertTrue(grid[path[i][1]][path[i][0]] != 9);
				for (int j = 0; j < i; j++)
					assertFalse(path[i][0] == path[j][0] && path[i][1] == path[j][1]);
				if (i > 0)
					assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
				// Flipping along the path swaps 1 and 2 (3 − 1 = 2, 3 − 2 = 1), which must leave a
				// solved board.
				if (grid[path[i][1]][path[i][0]] == 1 || grid[path[i][1]][path[i][0]] == 2)
					grid[path[i][1]][path[i][0]] = (byte) (3 - grid[path[i][1]][path[i][0]]);
			}
			call("BoardCanvas", "recolorGoldGems");
			call("BoardCanvas", "checkRows");
			assertEquals(Boolean.TRUE, get("BoardCanvas", "solved"));
		}
	}

	@Test
	public void levelFileLinesEndOnlyAtCrLf() throws Exception {
		// Only CR LF ends a line: a lone \n or \r stays in the text, CR LF CR LF gives an empty
		// line, the last line needs no ending and the end of input gives null.
		LineReader reader = new LineReader(new ByteArrayInputStream("4 4\r\n01\n2\r3\r\n\r\n9".getBytes()));
		assertEquals("4 4", reader.readLine());
		assertEquals("01\n2\r3", reader.readLine());
		assertEquals("", reader.readLine());
		assertEquals("9", reader.readLine());
		assertNull(reader.readLine());
	}

	@Test
	public void emptyRecordStoreLeavesTheFirstLevel() throws Exception {
		start(false);
		assertEquals(1, get("GameScreen", "bestLevel"));
		Object store = get(get(midlet, "canvas"), "store");
		// With an empty record store openInput returns null, and the best level stays at 1.
		assertNull(store.getClass().getMethod("openInput", new Class[0]).invoke(store));
	}

	@Test
	public void clockShowsMinutesAndSecondsLeft() throws Exception {
		start(false);
		// 61999 ms is 61 whole seconds, so the text is 1:01; negative time shows 0:00.
		assertEquals("剩余时间 1:01", call("BoardCanvas", "formatTime", 61999L));
		assertEquals("剩余时间 9:59", call("BoardCanvas", "formatTime", 599000L));
		assertEquals("剩余时间 0:00", call("BoardCanvas", "formatTime", -5L));
	}
}
