/*
 * Creates the canvas and starts its game loop at construction; startApp shows the canvas and
 * resumes the loop, and destroyApp stops it, saves high scores, then exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public GameCanvas canvas;
	public GameLoop gameLoop;

	public GameMIDlet() {

		canvas = new GameCanvas(this);
		gameLoop = new GameLoop(canvas);
		gameLoop.start();
	}

	public void startApp() {

		Display.getDisplay(this).setCurrent(canvas);
		gameLoop.requestResume();
	}

	public void pauseApp() {
		// Not used
	}

	public void destroyApp(boolean unconditional) {

		gameLoop.requestStop();
		canvas.saveHighScores();
		notifyDestroyed();
	}
}
