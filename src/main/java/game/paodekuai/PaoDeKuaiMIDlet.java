/*
 * Builds a PlayTable and a GameCanvas connected to the Game-Server property on the first startApp,
 * shows the same canvas on later calls, and closes it on destroy.
 */
package game.paodekuai;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import engine.GameCanvas;

/**
 * Starts the game: the table on the engine's canvas, connected to the JAD's Game-Server.
 */
public final class PaoDeKuaiMIDlet extends MIDlet {
	PlayTable table;
	private GameCanvas canvas;

	protected void startApp() {
		if(canvas == null)
		{
			table = new PlayTable();
			canvas = new GameCanvas(this, table, getAppProperty("Game-Server"));
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.close();
	}
}
