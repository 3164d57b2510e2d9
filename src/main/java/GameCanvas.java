/*
 * Drives the whole application through a state machine: update advances loading, title scroll,
 * wait, menu or game, and paint draws whichever state is current. Loading does one step per update
 * call, in order: string table, images, stored high scores, menu screen, then game. A failed load
 * step switches to an error screen, and the error state quits after one second. After the title
 * scrolls in and holds, the menu and game take over, and the public methods startNewGame,
 * showGame, showMainMenu and recordScore switch between them. Key events are folded into the
 * shared static keyStates array, and high scores persist as ten longs in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas {

	/**
	 * Indices 0 to 9 are the digit keys, and 10 to 13 are up, down, left and right.
	 * Indices 14 and 15 are each shared by several codes; see keyToIndex.
	 */
	public static boolean[] keyStates = new boolean[16];
	/**
	 * Screen size is captured once in the constructor; the halves come from a right shift, so odd
	 * sizes round down.
	 */
	public static int screenWidth, screenHeight, halfWidth, halfHeight;

	public Image splashImage, titleImage, tileImage;
	public Image borderTop, borderBottom;
	public Image arrowUpOn, arrowUpOff;
	public Image arrowDownOn, arrowDownOff;
	/**
	 * Negative values are device key codes for the direction, soft and call keys, while the digit
	 * keys use their character codes, e.g. '5' is 53.
	 */
	private final int keyFire = -26;
	private final int keyUp = -59;
	private final int keyDown = -60;
	private final int keyLeft = -61;
	private final int keyRight = -62;
	private final int keySoftLeft = -1;
	private final int keySoftRight = -4;
	private final int keyCall = -11;
	private final int keyEnd = -12;
	private final int keyDigit0 = '0';
	private final int keyDigit1 = '1';
	private final int keyDigit2 = '2';
	private final int keyDigit3 = '3';
	private final int keyDigit4 = '4';
	private final int keyDigit5 = '5';
	private final int keyDigit6 = '6';
	private final int keyDigit7 = '7';
	private final int keyDigit8 = '8';
	private final int keyDigit9 = '9';

	/**
	 * Values for state; update and paint both switch on it, and substate only matters while in
	 * STATE_LOADING.
	 */
	private final int STATE_ERROR = 0;
	private final int STATE_LOADING = 1;
	private final int STATE_SCROLLING = 2;
	private final int STATE_WAITING = 3;
	private final int STATE_MENU = 4;
	private final int STATE_GAME = 5;

	private final int MENU_ITEM_A = 0;
	private final int MENU_ITEM_B = 1;
	private final int MENU_ITEM_C = 2;
	private final int MENU_ITEM_D = 3;
	private final int MENU_ITEM_E = 4;
	private final int MENU_ITEM_F = 5;
	private final int MENU_ITEM_G = 6;

	private final int titleY = 16;
	/**
	 * All delays are in milliseconds and are compared against elapsedMs, which is reset at each
	 * timed transition.
	 */
	private final int fadeDelayMs = 300;
	private final int stateDelayMs = 1000;
	private final int longDelayMs = 1000;
	private final int scrollIntervalMs = 10;
	private final int scrollStepPx = 5;
	/**
	 * titleX and the splash position are set in loading substate 2, once image sizes are known;
	 * titleScrollX starts at screenWidth so the title enters from the right edge.
	 */
	private int titleX;
	private int splashX, splashY;
	private int titleScrollX;
	
	
	private final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	private GameMIDlet midlet;
	private PinballGame pinballGame;
	private MenuScreen menuScreen;

	private int state;
	private int substate;

	/**
	 * Shared timer accumulated from update's elapsed argument; reset to zero at each timed
	 * transition and by showError.
	 */
	private long elapsedMs;

	public long[] highScores;

	public GameCanvas(GameMIDlet midlet) {

		// Clear the key states
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = false;
		}

		highScores = new long[10];

		// ... and the scores!
		for (int i = 0; i < 10; i++) {
			highScores[i] = 0;
		}

		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		this.midlet = midlet;
		
		elapsedMs = 0;
		titleScrollX = screenWidth;
		state = STATE_LOADING;
		substate = 0;
		
	}

	public void update(long elapsed) {

		switch (state) {

			case STATE_ERROR: {
				// After longDelayMs (1000 ms) in the error state, quitApp destroys the MIDlet.
				elapsedMs += elapsed;
				if (elapsedMs >= longDelayMs) {
					quitApp();
				}
				break;
			}

			case STATE_LOADING: {

				// Init
				switch (substate) {

					case 0: {
						elapsedMs += elapsed;
						if (elapsedMs >= fadeDelayMs) {
							substate = 1;
							elapsedMs = 0;
						}
						break;
					}
					case 1: {
						try {
							StringTable.load("/ru.lng");
						} catch (Exception ex) {
							showError();
							break;
						}
						substate = 2;
						break;
					}

					case 2: {
						try {
							// Load images
							splashImage = Image.createImage("/splash.png");
							titleImage = Image.createImage("/title.png");
							tileImage = Image.createImage("/largetile.png");
							borderTop = Image.createImage("/border_top.png");
							borderBottom = Image.createImage("/border_bottom.png");
							arrowUpOn = Image.createImage("/arrow_up_on.png");
							arrowUpOff = Image.createImage("/arrow_up_off.png");
							arrowDownOn = Image.createImage("/arrow_down_on.png");
							arrowDownOff = Image.createImage("/arrow_down_off.png");

						} catch (Exception ex) {
							showError();
							break;
						}

						// Fill the title's X coordinate, and splash center coordinates.
						titleX = (screenWidth - titleImage.getWidth() >> 1);
						splashX = (screenWidth - splashImage.getWidth() >> 1);
						splashY = (screenHeight - splashImage.getHeight() >> 1);

						substate = 3;
						break;
					}
					case 3: {

						// On a storage error loadHighScores calls showError; substate still
						// advances, but update then stays in the STATE_ERROR branch.
						loadHighScores();	/*Load Highscore data from storage*/
						substate = 4;
						break;
					}
					case 4: {
						menuScreen = new MenuScreen(this);
						substate = 5;
						break;
					}
					case 5: {
						// pinballGame exists only from this step on, so showGame, startNewGame and
						// isGamePlaying rely on loading having reached it.
						pinballGame = new PinballGame(this);
						substate = 6;
						break;
					}

					case 6: {
						// A final fadeDelayMs pause with the full bar shown before the title
						// scroll begins.
						elapsedMs += elapsed;
						if (elapsedMs >= fadeDelayMs) {
							state = STATE_SCROLLING;
							elapsedMs = 0;
						}
						break;
					}

					default:
						break;
				}
				break;
			}

			case STATE_SCROLLING: {

				elapsedMs += elapsed;

				// Moves scrollStepPx each time at least scrollIntervalMs has built up, dropping
				// any extra time. E.g. with titleX 8 on a 176-px screen, 34 steps take
				// titleScrollX from 176 to 6, the next tick switches to STATE_WAITING, and that
				// state draws the title at titleX exactly.
				if (elapsedMs >= scrollIntervalMs) {
					elapsedMs = 0;
					// Title has scrolled as far as we wanted?
					// Drop out of the loop then.
					if (titleScrollX <= titleX) {
						state = STATE_WAITING;
						break;
					}
					// Scroll 5 pixels per 10 ms
					titleScrollX -= scrollStepPx;
				}
				break;
			}
			case STATE_WAITING: {

				elapsedMs += elapsed;
				if (elapsedMs >= stateDelayMs) {	/*wait delay*/
					elapsedMs = 0;
					state = STATE_MENU;
					// The splash and title images are released together with the switch to
					// STATE_MENU, so no later state paints them.
					splashImage = null;
					titleImage = null;
					System.gc();	/*dispose images*/
				}

				break;
			}
			case STATE_MENU: {
				menuScreen.update(elapsed);
				break;
			}

			case STATE_GAME:
				pinballGame.update(elapsed);
				break;
			default: {
				break;
			}

		}
	}

	public void paint(Graphics g) {

		int graphWidth;
		switch (state) {

			case STATE_ERROR: {

				// The string is anchored at its top, so placing the top half a font height above
				// the middle centers it vertically.
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.setFont(largeFont);
				g.setColor(0xff0000);
				g.drawString(StringTable.strings[19],
						(screenWidth >> 1), (screenHeight - largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
				break;
			}
			case STATE_LOADING: {

				// The bar is centered with 16 px spare on each side, and its fill grows by one
				// seventh per substate. E.g. on a 176-px screen the box is 144 px wide, each
				// segment is (144 - 2) / 7 = 20 px, and substate 6 fills 140 px.
				graphWidth = screenWidth - 32;

				final int graphHeight = smallFont.getHeight() + 4;
				final int graphX = screenWidth - graphWidth >> 1;
				final int graphY = screenHeight - graphHeight >> 1;

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setFont(smallFont);
				g.setColor(0xffffff);
				g.drawRect(graphX, graphY, graphWidth, graphHeight);

				// Substates 1 and 3 keep the white set for the outline, so the fill is drawn white
				// in those steps.
				switch (substate) {
					case 0:
						g.setColor(0xff0000);
						break;

					case 1: {
						//Here for readability
						break;
					}

					case 2:
						g.setColor(0xff8800);
						break;

					case 3:{
						//Here for readability
						break;
					}

					case 4:
						g.setColor(0xffff00);
						break;

					case 5:
						g.setColor(0x88ff00);
						break;

					case 6:
						g.setColor(0x00FF00);
						break;

					default:
						break;
				}
				
				
				
				graphWidth = (graphWidth - 2) / 7;	/*progress bar from 7*/
				g.fillRect(graphX + 1, graphY + 1, graphWidth * (substate + 1), graphHeight - 1);
				break;
			}

			case STATE_SCROLLING: {
				g.drawImage(splashImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
				g.drawImage(titleImage, titleScrollX, titleY, Graphics.LEFT | Graphics.TOP);
				break;
			}
			case STATE_WAITING: {
				g.drawImage(splashImage, splashX, splashY, Graphics.LEFT | Graphics.TOP);
				g.drawImage(titleImage, titleX, titleY, Graphics.LEFT | Graphics.TOP);
				break;
			}
			case STATE_MENU: {
				menuScreen.render(g);
				break;
			}

			case STATE_GAME:
				pinballGame.paint(g);
				break;

			default:
				break;
		}
	}

	public void keyPressed(int keyCode) {
		// Unmapped codes give -1 and are ignored; several codes share index 14 or 15, so releasing
		// any one of them clears the shared flag even if another is still held.
		final int key = keyToIndex(keyCode);
		if (key != -1) {
			keyStates[key] = true;
		}
	}

	public void keyReleased(int keyCode) {
		final int key = keyToIndex(keyCode);
		if (key != -1) {
			keyStates[key] = false;
		}
	}

	// Maps a device key code to an index into keyStates, or -1 if unmapped
	private int keyToIndex(int keyCode) {

		switch (keyCode) {

			case keyRight:
				return 13;
			case keyLeft:
				return 12;
			case keyDown:
				return 11;
			case keyUp:
				return 10;
			case keySoftLeft:
			case keyFire:
			case keyCall:
				return 14;
			case keyEnd:
			case keySoftRight:
				return 15;
			case keyDigit0:
				return 0;
			case keyDigit1:
				return 1;
			case keyDigit2:
				return 2;
			case keyDigit3:
				return 3;
			case keyDigit4:
				return 4;
			case keyDigit5:
				return 5;
			case keyDigit6:
				return 6;
			case keyDigit7:
				return 7;
			case keyDigit8:
				return 8;
			case keyDigit9:
				return 9;
			default:
				return -1;
		}
	}

	public void startNewGame() {

		// The game is restarted before showGame pauses it. It is resumed only after the state has
		// switched to STATE_GAME.
		pinballGame.newGame();
		showGame();
		pinballGame.resume();
	}

	/**
	 * This leaves pinballGame paused; startNewGame resumes it afterwards.
	 */
	public void showGame() {

		System.gc();
		pinballGame.markAllDirty();
		state = STATE_GAME;
		pinballGame.pause();
	}

	public void quitApp() {


		midlet.destroyApp(false);
	}
	
	/**
	 * This resets the timer that STATE_ERROR uses to quit after longDelayMs.
	 */
	public void showError() {
		elapsedMs = 0;
		state = STATE_ERROR;
	}
	public void showMainMenu() {
		menuScreen.showMainMenu();
		state = STATE_MENU;
	}
	
	public void recordScore(long score) {

		// Hands the finished score to menuScreen and switches back to STATE_MENU.
		menuScreen.recordScore(score);
		state = STATE_MENU;
	}

	public void loadHighScores() {
		// Scores are zeroed first so a new or empty store yields ten zeros.
		for (int i = 0; i < 10; i++) {
			highScores[i] = 0;
		}

		RecordStore store = null;
		try {
			// There's just one record to read
			// and write, so full access
			// rights should suffice...
			store = RecordStore.openRecordStore("IsoldStorage", true);

			if ((store != null) && (store.getNumRecords() > 0)) {
				// The record is read as ten longs, 80 bytes; a shorter record makes readLong
				// throw, which ends in showError.
				byte[] data = store.getRecord(1);

				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				for (int i = 0; i < 10; i++) {
					highScores[i] = dis.readLong();
				}

				data = null;dis = null;

				// ...and regain control of the systems resources.
				store.closeRecordStore();
				// Nulling store after closing keeps the finally block from closing it a second
				// time.
				store = null;
			}
		} catch (Exception ex) {
            // Any storage error ends in STATE_ERROR, which quits after longDelayMs.
            showError();
		} finally {
			// An empty store, or one that failed to read, is closed here.
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void saveHighScores() {
		RecordStore database = null;

		try {
			database = RecordStore.openRecordStore("IsoldStorage", true);

			if (database != null) {
				// Serializes the ten scores as 80 bytes with writeLong, the layout loadHighScores
				// reads back.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				for (int i = 0; i < 10; i++) {
					dos.writeLong(highScores[i]);
				}

				byte[] barr = baos.toByteArray();

				// A fresh store gets its first record, which takes id 1; later saves overwrite
				// record 1.
				if (database.getNumRecords() == 0) {
					database.addRecord(barr, 0, barr.length);
				} else {

					database.setRecord(1, barr, 0, barr.length);
				}

				barr = null;

				baos.close();
				dos.close();
				database.closeRecordStore();
				database = null;
				baos = null;
				dos = null;
			}
		} catch (Exception ex) {
            showError();
		} finally {
			// A store that failed to write is closed here.
			if (database != null) {
				try {
					database.closeRecordStore();
				} catch (Exception ex) {
				}
			}
		}
	}

	public void hideNotify() {

		if (state == STATE_GAME) {
			// Clears the flag shared by fire, soft left and call so none reads as held when play
			// resumes, then pauses the game.
			keyStates[14] = false;
			pinballGame.pause();
		}
	}

	public boolean isGamePlaying() {
		return pinballGame.playing;
	}
	
	
	
}
