/*
 * Drives the game through Phone, which runs it in a headless emulator and reaches its members by
 * reflection, and checks each job from the point a player would start it. Most tests use
 * Phone.atMenu, which stops the MIDlet's own loop so that the test itself steps every key press
 * and update tick. The start and exit tests instead let the loop run and poll its fields with
 * short sleeps. The missing-file test runs this class's main in a child JVM and reads back what
 * that child printed on exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in shared/JOBS.md, each driven from the job's start. */
public class GameJobsTest {
	// GameCanvas states and MenuScreen modes.
	static final int ERROR_PAGE = 0, MENU_SCREEN = 4, TABLE = 5;
	/**
	 * Values of the menu's mode field, compared against what mode() reads after each key.
	 */
	static final int MAIN = 0, SUB = 1, SCORES = 2, HELP = 3, EXIT = 4, ABOUT = 5;

	static int mode(Phone p) {
		return Phone.getInt(p.menu(), "mode");
	}

	static String[] strings(Phone p) throws Exception {
		// StringTable is looked up through the MIDlet's class loader, because a direct class
		// reference here would name a different copy of the class.
		return (String[]) Phone.getStatic(p.type("StringTable"), "strings");
	}

	@Test
	public void startRunsLoadingAndTitleIntoTheMainMenu() throws Exception {
		Phone p = Phone.start();
		// A LinkedHashSet keeps each state once, in the order first seen, so the assertion checks
		// both which loading states appear and their order.
		Set<Integer> seen = new LinkedHashSet<Integer>();
		// The ten-second deadline keeps a stuck loop from hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (p.state() != MENU_SCREEN && System.currentTimeMillis() < end) {
			seen.add(Integer.valueOf(p.state()));
			Thread.sleep(1);
		}
		// The loop is stopped before the menu is read, so the menu cannot change while the test
		// reads it.
		p.stopLoop();
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Integer>(seen));
		String[] s = strings(p);
		// The five main-menu items are table strings 0, 3, 4, 5 and 6, in that order.
		assertEquals(Arrays.asList(s[0], s[3], s[4], s[5], s[6]), Phone.get(p.menu(), "items"));
	}

	@Test
	public void menuSelectionWrapsAndOpensItems() throws Exception {
		Phone p = Phone.atMenu();
		// UP from the first of five items wraps to index 4, and DOWN from there wraps back to 0.
		p.press(Phone.UP);
		assertEquals(4, Phone.getInt(p.menu(), "selectedIndex"));
		p.press(Phone.DOWN);
		assertEquals(0, Phone.getInt(p.menu(), "selectedIndex"));
		p.press(Phone.DOWN);
		// With the selection moved to index 1, key '5' opens that item, which is the scores page.
		p.press('5');
		assertEquals(SCORES, mode(p));
		p.press(Phone.SOFT_RIGHT);
		assertEquals(MAIN, mode(p));
	}

	@Test
	public void scoresPageScrollsTenRowsAndGoesBack() throws Exception {
		Phone p = Phone.atMenu();
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(SCORES, mode(p));
		int rows = Phone.getInt(p.menu(), "visibleRows");
		assertTrue(rows < 10);
		// Twelve presses are more than the ten rows need, so the offset must stop at 10 - rows;
		// for example, with 7 visible rows it stops at 3, and one UP brings it to 2.
		for (int i = 0; i < 12; i++) {
			p.press(Phone.DOWN);
		}
		assertEquals(10 - rows, Phone.getInt(p.menu(), "scrollOffset"));
		p.press(Phone.UP);
		assertEquals(9 - rows, Phone.getInt(p.menu(), "scrollOffset"));
		p.press(Phone.SOFT_RIGHT);
		assertEquals(MAIN, mode(p));
	}

	@Test
	public void helpAndAboutAreWrappedScrollingPages() throws Exception {
		Phone p = Phone.atMenu();
		Font font = (Font) Phone.getStatic(p.type("MenuScreen"), "font");
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(HELP, mode(p));
		Vector lines = (Vector) Phone.get(p.menu(), "items");
		// The help page must hold more lines than fit on screen, or there would be nothing to
		// scroll.
		assertTrue(lines.size() > Phone.getInt(p.menu(), "visibleRows"));
		for (Object line : lines) {
			// Each wrapped line must fit 132 pixels in the menu's own font.
			assertTrue((String) line, font.stringWidth((String) line) <= 132);
		}
		p.press(Phone.DOWN);
		assertEquals(1, Phone.getInt(p.menu(), "scrollOffset"));
		p.press(Phone.SOFT_RIGHT);
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(ABOUT, mode(p));
		Vector<String> about = (Vector<String>) Phone.get(p.menu(), "items");
		// Rejoining the about lines with spaces must give back string 40, with its newlines turned
		// into spaces, so wrapping loses no words.
		assertEquals(strings(p)[40].replace('\n', ' '), String.join(" ", about));
		p.press(Phone.SOFT_RIGHT);
		assertEquals(MAIN, mode(p));
	}

	@Test
	public void exitPageNoReturnsAndYesStopsSavesAndDestroys() throws Exception {
		Phone p = Phone.start();
		assertTrue(p.waitFor(MENU_SCREEN, 10000));
		((long[]) Phone.get(p.canvas, "highScores"))[0] = 777;
		// The second argument is the key-state slot that tap waits on until the game clears it, so
		// the running loop takes each press before the key is released.
		p.tap(Phone.SOFT_RIGHT, 15);
		assertEquals(EXIT, mode(p));
		// Soft-right on the exit page answers no and returns to the main menu.
		p.tap(Phone.SOFT_RIGHT, 15);
		assertEquals(MAIN, mode(p));
		// UP from the first item wraps to the exit item.
		p.tap(Phone.UP, 10);
		p.tap(Phone.FIRE, 14);
		assertEquals(EXIT, mode(p));
		// FIRE answers yes, which should stop the loop, save the scores and destroy the MIDlet.
		p.tap(Phone.FIRE, 14);
		// The loop object is fetched before the wait, while the MIDlet is still reachable.
		Object loop = Phone.get(p.midlet, "gameLoop");
		// Waits up to about a second for the emulator to drop this MIDlet as the current one.
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == p.midlet; i++) {
			Thread.sleep(2);
		}
		assertFalse(((Boolean) Phone.get(loop, "running")).booleanValue());
		assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
		RecordStore store = RecordStore.openRecordStore("IsoldStorage", false);
		// Record 1 of the store must start with the seeded score, read back as an 8-byte long.
		assertEquals(777, new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readLong());
	}

	@Test
	public void playOpensTheTableWithTheBallOnThePlunger() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		assertEquals(TABLE, p.state());
		assertTrue(((Boolean) Phone.get(game, "playing")).booleanValue());
		// State 14 is the ball waiting on the plunger, at (118, 141).
		assertEquals(14, p.gameInt("gameState"));
		assertEquals(1, p.gameInt("ballNumber"));
		assertEquals(118, p.gameInt("ballX"));
		assertEquals(141, p.gameInt("ballY"));
	}

	@Test
	public void plungerBuildsPowerAndTheBallLeavesThroughTheGate() throws Exception {
		Phone p = Phone.atMenu();
		p.play();
		p.hold('5');
		// One 1 ms tick after the key goes down begins the charge.
		p.update(5, 1);
		List<Integer> power = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			p.update(5, 50);
			power.add(Integer.valueOf(p.gameInt("plungerPower")));
		}
		// Each 50 ms of holding adds one step of power, from 3 up to a cap of 6.
		assertEquals(Arrays.asList(3, 4, 5, 6, 6), power);
		p.release('5');
		p.update(5, 10);
		// Releasing launches the ball into free flight, state 0, at a vertical speed of -3072.
		assertEquals(0, p.gameInt("gameState"));
		assertEquals(-3072, p.gameInt("ballSpeedY"));
		p.update(5, 45);
		assertFalse(((Boolean) Phone.get(p.game(), "ballInLauncher")).booleanValue());
		assertTrue(p.gameInt("ballSpeedX") < 0);
		// After 45 more ticks the ball has turned left out of the launcher lane, below x 112.
		assertTrue(p.gameInt("ballX") < 112);
	}

	@Test
	public void flippersSwingKickWallsBounceAndGravityPulls() throws Exception {
		Phone p = Phone.atMenu();
		p.play();
		// The test keeps this array and rereads it after each update, so it sees the game's live
		// flipper frames.
		int[] frames = (int[]) Phone.get(p.game(), "flipperFrame");
		// The ball starts just above the left flipper, falling, so the raised flipper kicks it
		// upward faster than -2000.
		p.place(50, 151, 0, 400);
		p.hold('4');
		p.update(5, 5);
		assertArrayEquals(new int[] { 3, 0 }, frames);
		assertTrue(p.gameInt("ballSpeedY") < -2000);
		p.release('4');
		p.hold('6');
		p.update(5, 5);
		assertArrayEquals(new int[] { 0, 3 }, frames);
		p.release('6');
		p.update(5, 5);
		assertArrayEquals(new int[] { 0, 0 }, frames);

		// A ball left on the lowered left flipper rolls off it into the drain.
		p.place(45, 153, 0, 0);
		// Up to 2000 one-millisecond ticks are allowed for the ball to roll into the drain, which
		// is state 15.
		for (int i = 0; i < 2000 && p.gameInt("gameState") != 15; i++) {
			p.update(5, 1);
		}
		assertEquals(15, p.gameInt("gameState"));

		// A ball moving left at x 14 meets the left wall and bounces back to the right.
		p.place(14, 60, -2000, 0);
		p.update(5, 5);
		assertTrue(p.gameInt("ballSpeedX") > 0);

		p.place(60, 100, 500, 0);
		p.update(5, 3);
		// With no collision in the way, three 5 ms ticks of gravity take the vertical speed from 0
		// to 48.
		assertEquals(48, p.gameInt("ballSpeedY"));

		// A passage tile centres the ball on its column and sends it on down that column.
		byte[][] map = (byte[][]) Phone.get(p.game(), "collisionMap");
		for (int y = 90; y < 120; y++) {
			// A column of passage tiles, code 34, is painted at x 66 over rows 90 to 119.
			map[y][66] = 34;
		}
		p.place(60, 100, 500, 300);
		p.update(5, 20);
		// ballX 64 lies two left of column 66, the same offset placeOn uses between a tile's
		// middle and ballX.
		assertEquals(64, p.gameInt("ballX"));
		assertTrue(p.gameInt("ballY") > 100);
	}

	@Test
	public void targetsAndBumpersScoreAndFeedTheBonus() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		p.hit(7);
		// Target code 7 pays 500 and leaves the bonus at 62.
		assertEquals(500, p.score());
		assertEquals(62L, Phone.get(game, "bonus"));
		p.hit(18);
		assertEquals(1500, p.score());
		// The three top circles light double score.
		for (int code = 26; code <= 28; code++) {
			p.hit(code);
		}
		assertEquals(1, p.gameInt("doubleScoreState"));
		long score = p.score();
		p.hit(8);
		// With double score lit, a 500 target pays 1000.
		assertEquals(score + 2 * 500, p.score());
		p.hit(9);
		p.hit(11);
		// The fourth vertical target raises the multiplier and pays 1000 times it, doubled.
		assertEquals(2, p.gameInt("multiplier"));
		// The total is the double-score 500 of code 8, plus the 500 of code 9 doubled, plus code
		// 11's doubled 500 and its 1000 times the new multiplier of 2.
		assertEquals(score + 2 * 500 + 2 * 500 + 2 * (500 + 2000), p.score());

		// The three diagonal targets light the extra-ball target, which gives a ball.
		for (int code = 29; code <= 31; code++) {
			p.hit(code);
		}
		p.hit(25);
		assertEquals(1, p.gameInt("extraBalls"));

		// The lit left kickback throws a ball in its outlane straight back up.
		p.place(12, 149, 0, 1000);
		// Two ticks in the left outlane are enough for the kickback to send the ball straight up
		// with no sideways speed.
		p.update(5, 2);
		assertEquals(0, p.gameInt("ballSpeedX"));
		assertTrue(p.gameInt("ballSpeedY") < -3000);
	}

	@Test
	public void holesCountTheBonusRollAPrizeOrStartMultiball() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		Phone.set(game, "score", Long.valueOf(10000));
		Phone.set(game, "holeArrowState", Integer.valueOf(1));
		p.placeOn(6);
		// With the hole arrow lit, the hole adds 1000, giving 11000, and opens the bonus count:
		// state 1, sub-state 7.
		p.update(5, 2);
		assertEquals(1, p.gameInt("gameState"));
		assertEquals(7, p.gameInt("subState"));
		assertEquals(11000, p.score());

		// newGame resets the table between the three scenarios of this test.
		Phone.call(game, "newGame");
		Phone.set(game, "bonusHoleArrowState", Integer.valueOf(1));
		p.placeOn(16);
		p.update(5, 2);
		assertEquals(12, p.gameInt("subState"));
		// Sub-state 12 is the prize roll; forcing choice 6 and pressing FIRE awards an extra ball.
		Phone.set(game, "currentChoice", Integer.valueOf(6));
		p.press(Phone.FIRE);
		assertEquals(1, p.gameInt("extraBalls"));
		// After 1100 ticks of 5 ms the ball is back in free flight.
		p.update(5, 600 + 500);
		assertEquals(0, p.gameInt("gameState"));

		Phone.call(game, "newGame");
		Phone.set(game, "multiballArrowState", Integer.valueOf(1));
		p.hit(32);
		assertTrue(((Boolean) Phone.get(game, "multiballActive")).booleanValue());
		// Multiball puts another ball on the plunger, so the state returns to 14.
		assertEquals(14, p.gameInt("gameState"));
	}

	@Test
	public void nudgesShakeAndFourQuickRepeatsTilt() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		p.place(60, 110, 0, 300);
		p.press('7');
		assertTrue(((boolean[]) Phone.get(game, "nudging"))[1]);
		// Forty ticks of 5 ms, 200 ms in all, end the shake.
		p.update(5, 40);
		assertFalse(((boolean[]) Phone.get(game, "nudging"))[1]);
		// With the 350 ms wait added, the loop's first nudge comes 560 ms after the last one, so
		// it starts a fresh count; the next three bring it to 3, and the fifth press makes 4 and
		// tilts.
		p.update(5, 70);
		p.place(60, 110, 0, 300);
		// Each nudge within 500 ms of the one before counts, on either key; a count of four tilts.
		for (int i = 0; i < 4; i++) {
			p.press(i % 2 == 0 ? '7' : '9');
		}
		assertFalse(((Boolean) Phone.get(game, "tilted")).booleanValue());
		p.press('7');
		assertTrue(((Boolean) Phone.get(game, "tilted")).booleanValue());
		p.hold(Phone.LEFT);
		// While tilted, holding a flipper key leaves the flipper down.
		p.update(5, 5);
		assertEquals(0, ((int[]) Phone.get(game, "flipperFrame"))[0]);
	}

	@Test
	public void pauseKeyAndHidingTheCanvasStopTheBall() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		p.place(60, 110, 1000, 0);
		// FIRE pauses play: fifty ticks leave ballX where it was, and soft-left resumes play.
		p.press(Phone.FIRE);
		int x = p.gameInt("ballX");
		p.update(5, 50);
		assertEquals(x, p.gameInt("ballX"));
		p.press(Phone.SOFT_LEFT);
		p.update(5, 5);
		assertTrue(p.gameInt("ballX") > x);
		// Hiding the canvas must pause the game as well.
		Phone.call(p.canvas, "hideNotify");
		assertTrue(((Boolean) Phone.get(game, "paused")).booleanValue());
	}

	@Test
	public void menuKeyLeavesTheGameAndContinueReturnsPaused() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		p.place(60, 110, 1000, 0);
		p.press(Phone.SOFT_RIGHT);
		assertEquals(MENU_SCREEN, p.state());
		assertEquals(MAIN, mode(p));
		int x = p.gameInt("ballX");
		// FIRE on the first menu item opens the sub menu; its first entry continues the game,
		// still paused, with the ball where it stopped.
		p.press(Phone.FIRE);
		assertEquals(SUB, mode(p));
		p.press(Phone.FIRE);
		assertEquals(TABLE, p.state());
		assertTrue(((Boolean) Phone.get(game, "paused")).booleanValue());
		assertEquals(x, p.gameInt("ballX"));
		p.press(Phone.SOFT_RIGHT);
		// The second sub-menu entry starts a new game, unpaused, with the ball back on the plunger
		// at x 118.
		p.press(Phone.FIRE);
		p.press(Phone.DOWN);
		p.press(Phone.FIRE);
		assertEquals(TABLE, p.state());
		assertFalse(((Boolean) Phone.get(game, "paused")).booleanValue());
		assertEquals(14, p.gameInt("gameState"));
		assertEquals(118, p.gameInt("ballX"));
	}

	/** Drains the ball and steps the ball-lost screen and the bonus count. */
	static void drain(Phone p) {
		// Tile 33 drains the ball into the ball-lost state 15; one FIRE starts the bonus count,
		// state 1, and the next two FIREs and a tick step past it.
		p.placeOn(33);
		p.update(5, 2);
		assertEquals(15, p.gameInt("gameState"));
		p.press(Phone.FIRE);
		assertEquals(1, p.gameInt("gameState"));
		p.press(Phone.FIRE);
		p.press(Phone.FIRE);
		p.update(5, 2);
	}

	@Test
	public void drainCountsTheBonusThenUsesExtraBallsFirst() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		Phone.set(game, "bonus", Long.valueOf(1000));
		Phone.set(game, "multiplier", Integer.valueOf(2));
		Phone.set(game, "extraBalls", Integer.valueOf(1));
		drain(p);
		assertEquals(14, p.gameInt("gameState"));
		// A bonus of 1000 times a multiplier of 2 adds 2000 to a score of 0.
		assertEquals(2000, p.score());
		// The extra ball is used first, so the ball number stays 1.
		assertEquals(1, p.gameInt("ballNumber"));
		assertEquals(0, p.gameInt("extraBalls"));
		drain(p);
		assertEquals(2, p.gameInt("ballNumber"));
	}

	@Test
	public void lastBallEndsTheGameAndTheScoreGoesIntoTheTable() throws Exception {
		Phone p = Phone.atMenu();
		Object game = p.play();
		long[] scores = (long[]) Phone.get(p.canvas, "highScores");
		// With 9000 on top, the final score of 5000 belongs in row 1 of the table.
		scores[0] = 9000;
		drain(p);
		drain(p);
		// The score is set before the third drain, so it is the score that the end of the game
		// records.
		Phone.set(game, "score", Long.valueOf(5000));
		drain(p);
		// State 5 ends the game; FIRE then opens the scores page with the new row highlighted.
		assertEquals(5, p.gameInt("gameState"));
		assertFalse(((Boolean) Phone.get(game, "playing")).booleanValue());
		p.press(Phone.FIRE);
		assertEquals(MENU_SCREEN, p.state());
		assertEquals(SCORES, mode(p));
		assertEquals(1, Phone.getInt(p.menu(), "highlightIndex"));
		assertEquals(5000, scores[1]);
		p.press(Phone.SOFT_RIGHT);
		// From the main menu, FIRE on the first item starts a new game at ball 1.
		p.press(Phone.FIRE);
		assertEquals(TABLE, p.state());
		assertEquals(1, p.gameInt("ballNumber"));
	}

	@Test
	public void scoresAreSavedOnExitAndReadAtStart() throws Exception {
		Phone p = Phone.atMenu();
		long[] scores = (long[]) Phone.get(p.canvas, "highScores");
		scores[0] = 555;
		scores[9] = 11;
		// Soft-right opens the exit page and FIRE confirms it, which saves the table.
		p.press(Phone.SOFT_RIGHT);
		p.press(Phone.FIRE);
		// Clearing the array before reloading proves that the values come back from the record
		// store.
		Arrays.fill(scores, 0);
		Phone.call(p.canvas, "loadHighScores");
		assertEquals(555, scores[0]);
		assertEquals(11, scores[9]);
	}

	@Test
	public void aMissingDataFileShowsTheErrorAndQuits() throws Exception {
		// The game runs in its own JVM, from a copy of its classes and data without map.map.
		Path classes = Paths.get("target/classes");
		// The copy holds every class and data file except map.map.
		Path copy = Files.createTempDirectory("phone");
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Each path is rebuilt under the copy from its path relative to target/classes.
				Path to = copy.resolve(classes.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else if (!f.getFileName().toString().equals("map.map")) {
					Files.copy(f, to);
				}
			}
		}
		// The copy goes first on the child's classpath, and target/classes is dropped, so the
		// child can find only the copy.
		StringBuilder cp = new StringBuilder(copy.toString());
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!new File(entry).getAbsoluteFile().equals(classes.toFile().getAbsoluteFile())) {
				cp.append(File.pathSeparator).append(entry);
			}
		}
		File out = copy.resolve("out.log").toFile();
		Process game = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647", "-cp", cp.toString(),
				GameJobsTest.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
		// The child gets at most 30 seconds to quit on its own; it is destroyed in any case, and
		// the log is read before the copy is deleted.
		boolean quit = game.waitFor(30, TimeUnit.SECONDS);
		game.destroyForcibly();
		String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		deleteAll(copy);
		assertTrue(log, quit);
		// The child's exit line gives the error text, which must be an actual string, and how long
		// the page showed, which must be at least 900 ms.
		Matcher shown = Pattern.compile("error page \\[(.+)\\] for (\\d+) ms").matcher(log);
		assertTrue(log, shown.find());
		assertFalse(log, shown.group(1).equals("null"));
		assertTrue(log, Integer.parseInt(shown.group(2)) >= 900);
		assertTrue(log, log.contains("notifyDestroyed"));
		// No exception may appear anywhere in the child's output.
		assertFalse(log, log.contains("Exception"));
	}

	/** The game of the missing-file test, in its own JVM: tells how long the error page showed. */
	public static void main(String[] args) throws Exception {
		// Polls until the canvas reaches the error page, then notes the time and string 19.
		Phone p = Phone.start("--quit");
		while (p.state() != ERROR_PAGE) {
			Thread.sleep(1);
		}
		final long shown = System.currentTimeMillis();
		final String text = strings(p)[19];
		// The hook runs as the JVM exits, so the time it prints runs from the error page appearing
		// to the game quitting.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("error page [" + text + "] for " + (System.currentTimeMillis() - shown) + " ms");
			}
		});
	}

	static void deleteAll(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse order puts each path before its parent directory, so every directory is
			// already empty when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
	}
}
