/*
 * Runs one MIDP canvas that shows a GameTable and drives it from three sources. The UI thread
 * delivers paint, key, pointer and command callbacks. A reader thread opens the Game-Server
 * connection and hands each received line to the table as a Message. A timer fires once a second.
 * The constructor must run first, because it sets the static size, the pointer flag and the
 * instance that the table and getInstance rely on, and it loads images and calls init before the
 * reader and timer start.
 */
package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The one canvas: shows the table, hands it keys, the pointer, ticks and the server's lines.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
	/**
	 * Set once by the constructor; loadEngineImages reads them to place the menu image in the
	 * bottom-right corner.
	 */
	public static int CANVAS_WIDTH, CANVAS_HEIGHT;
	public static boolean hasPointer;
	private static GameCanvas instance;

	final Display display;
	private final MIDlet midlet;
	private final GameTable table;
	private final String url;
	private final Timer timer = new Timer();
	private StreamConnection connection;
	private OutputStream out;
	/**
	 * Cleared only by close; run checks it after each lost connection to choose between
	 * reconnecting and returning.
	 */
	private boolean running = true;

	public GameCanvas(MIDlet midlet, final GameTable table, String url) {
		instance = this;
		this.midlet = midlet;
		this.table = table;
		this.url = url;
		display = Display.getDisplay(midlet);

		// The sizes must be stored before loadEngineImages runs, since it computes menuX and menuY
		// from them.
		CANVAS_WIDTH = getWidth();
		CANVAS_HEIGHT = getHeight();
		hasPointer = hasPointerEvents();
		// Without a pointer the menu image cannot be tapped, so a screen command opens the menu
		// instead, and commandAction then gets d == this.
		if(!hasPointer)
			addCommand(new Command("菜单", Command.SCREEN, 1));
		setCommandListener(this);

		table.loadEngineImages();
		table.init();

		// The reader starts only after init, so the first server line meets an initialised table.
		new Thread(this).start();
		// once a second: the turn counter goes down, then the table ticks
		timer.schedule(new TimerTask() {
			public void run() {
				if(table.counter > 0) table.counter--;
				table.tick();
			}
		}, 1000, 1000);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	// vibrates on 1, stops on 0
	public static void setNotice(int n) {
		// Any n other than 1 also stops it; vibrate takes milliseconds, so 1 gives one second of
		// vibration.
		instance.display.vibrate(n == 1 ? 1000 : 0);
	}

	// writes one line to the server
	public synchronized void send(String line) {
		// synchronized keeps lines from the reader and timer threads from interleaving; a write
		// error is dropped here, and a dead connection is instead noticed by the reader loop,
		// which reconnects.
		try {
			out.write((line + "\n").getBytes());
			out.flush();
		} catch (IOException e) {
		}
	}

	// connects, reads lines for the table, and connects again when the connection drops
	public void run() {
		while(running)
		{
			try {
				connection = (StreamConnection) Connector.open(url);
				InputStream in = connection.openInputStream();
				out = connection.openOutputStream();
				// clientState -1 is set only after out exists, so anything that waits for it can
				// send at once.
				table.clientState = -1;
				table.flush();

				StringBuffer line = new StringBuffer();
				int c;
				// Each byte becomes one char, so lines are read as single-byte text; the newline
				// is not kept, and text after the last newline when the stream ends is never
				// handled.
				while((c = in.read()) != -1)
				{
					if(c != '\n')
						line.append((char) c);
					else
					{
						table.handle(new Message(line.toString()));
						line.setLength(0);
					}
				}
			} catch (IOException e) {
			}
			// Reached on end of stream or any IOException; running is false only after close,
			// which also closed the connection, so the loop then ends instead of reconnecting.
			closeConnection();
			if(!running) return;

			// The table is cleared and shown as not connected, and a new attempt follows every 3
			// seconds until one succeeds.
			table.reset();
			table.clientState = -2;
			table.flush();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}
	}

	private void closeConnection() {
		try {
			if(connection != null) connection.close();
		} catch (IOException e) {
		}
	}

	// releases the images and closes the connection
	public void close() {
		// running is cleared before the connection closes, so the read failure this causes makes
		// run return rather than retry.
		running = false;
		timer.cancel();
		table.releaseImages();
		table.menuImage = null;
		table.playersImage = null;
		closeConnection();
	}

	protected void paint(Graphics g) {
		table.paintTable(g);
	}

	protected void keyPressed(int keyCode) {
		table.dispatchKey(keyCode, getGameAction(keyCode));
	}

	protected void pointerPressed(int x, int y) {
		table.pointerPressed(x, y);
	}

	// the menu command, and the menu's choices: back to the table, or leave
	public void commandAction(Command c, Displayable d) {
		// d is this canvas only for the menu command; any other source is the List from pressMenu,
		// whose entry 0 returns to the table and whose other entry leaves.
		if(d == this)
			table.pressMenu();
		else if(((List) d).getSelectedIndex() == 0)
			display.setCurrent(this);
		else
		{
			close();
			midlet.notifyDestroyed();
		}
	}
}
