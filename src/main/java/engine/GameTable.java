/*
 * Holds the state and drawing helpers shared by a card table, and leaves the game's own rules,
 * drawing and input to a subclass through the abstract methods. GameCanvas calls loadEngineImages
 * and then init once, passes every server line to handle, and forwards ticks, paints, keys and
 * pointer presses to the abstract methods. handle processes the seat list (command 24) and the
 * deal (615) itself and gives every other command to onMessage. onStageEnd and pressMenu switch
 * the display through the GameCanvas instance.
 */
package engine;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

/**
 * A card table: the game's state, drawing and input. The GameCanvas shows it and feeds it
 * the server's messages, the keys, the pointer and the ticks.
 */
public abstract class GameTable {
	/**
	 * The prefix of every image name, so it must be set before loadEngineImages runs.
	 */
	public String IMAGE_PATH;

	// -2 not connected, -1 connected and waiting for a deal, 102 playing, -4 stage over
	public int clientState = -2;
	public int curWhosTurnIdx = -1;
	public int myTurnIdx;
	/**
	 * The canvas timer lowers it once a second and stops at 0, so -1 stays -1.
	 */
	public int counter = -1; // seconds left in the turn
	/**
	 * paintPlayerIcon picks icon seatUsers[seat] % 8, so user 10 gets icon 2.
	 */
	public int seatUsers[] = { -1, -1, -1, -1 }; // user id in each seat
	public int num_players = 4;

	// popup message: its lines and how many of them show
	public int msgPopupLineCount;
	public String strMsgPopupLine1, strMsgPopupLine2, strMsgPopupLine3;

	public Image menuImage;
	public int menuX, menuY, menuWidth, menuHeight;
	Image playersImage;
	public int playerStripWidth; // players.png holds 8 icons side by side
	public int MARGIN_SIZE = 16; // icon height
	public int digitHeight = 13;
	public String msgCannotConnect = "无法连接服务器";

	public abstract void init();

	public abstract void reset();

	protected abstract void applyDeal(Message msg);

	public abstract void onMessage(Message msg);

	public abstract void tick();

	public abstract void paintTable(Graphics g);

	public abstract void dispatchKey(int keyCode, int gameAction);

	public abstract void pointerPressed(int x, int y);

	public abstract void releaseImages();

	// the engine's own images, loaded before init()
	final void loadEngineImages() {
		try {
			// A failed load is not reported and leaves the remaining fields unset; if menu.png
			// fails, players.png is not loaded either.
			menuImage = Image.createImage(IMAGE_PATH + "menu.png");
			menuWidth = menuImage.getWidth();
			menuHeight = menuImage.getHeight();
			// A 24 x 24 menu image on a 240 x 320 canvas gives menuX 216 and menuY 296.
			menuX = GameCanvas.CANVAS_WIDTH - menuWidth;
			menuY = GameCanvas.CANVAS_HEIGHT - menuHeight;
			playersImage = Image.createImage(IMAGE_PATH + "players.png");
			playerStripWidth = playersImage.getWidth();
		} catch (IOException e) {
		}
	}

	// hands one message from the server on
	final void handle(Message msg) {
		switch(msg.getCommand()) {
		case 24:
			// A missing or non-numeric seat value makes Integer.parseInt throw, which leaves the
			// later seats unchanged and skips the repaint.
			for(int i = 0; i < num_players; i++)
				seatUsers[i] = msg.getInt("seat" + i);
			flush();
			break;
		case 615:
			applyDeal(msg);
			break;
		default:
			onMessage(msg);
		}
	}

	public final void flush() {
		// repaint only queues a paint, so the reader and timer threads may call this.
		GameCanvas.getInstance().repaint();
	}

	public static boolean isInArea(int x, int y, int ax, int ay, int w, int h) {
		// The area is half-open: with ax 10 and w 20, x 10 through 29 is inside and 30 is not.
		return x >= ax && x < ax + w && y >= ay && y < ay + h;
	}

	public final int nextSeat(int seat) {
		return (seat + 1) % num_players;
	}

	/**
	 * The pieces between separators. A trailing separator adds no empty piece, so "33;,," on ','
	 * gives "33;" and "" (a pass), and "" gives none.
	 */
	public static Vector split(String str, char sep) {
		Vector ret = new Vector();
		int start = 0, end;
		// Consecutive separators give empty pieces and a leading one gives an empty first piece,
		// so ";a" gives "" and "a".
		while(start < str.length())
		{
			end = str.indexOf(sep, start);
			if(end < 0) end = str.length();
			ret.addElement(str.substring(start, end));
			start = end + 1;
		}
		return ret;
	}

	// draws tile (col, row) of an image cut into cols x rows
	public static void drawTile(Graphics g, int imgW, int imgH, Image img, int x, int y,
			int cols, int rows, int col, int row) {
		// Integer division: a 128-pixel strip in 8 columns gives 16-pixel tiles, and col 2 starts
		// at x 32 in the image.
		int w = imgW / cols, h = imgH / rows;
		g.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// a white box with a black border
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		// drawRect covers w + 1 by h + 1 pixels, so the border runs one pixel past the fill on the
		// right and bottom.
		g.drawRect(x, y, w, h);
	}

	public static void drawChar(char c, int x, int y, int w, int h, int color, boolean bold,
			boolean center, Graphics g) {
		Font old = g.getFont();
		Font font = Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if(center)
		{
			// Centres by the font's char width and line height; with w 16 and a char 8 wide, x
			// moves by 4.
			x += (w - font.charWidth(c)) / 2;
			y += (h - font.getHeight()) / 2;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
		// Only the font is restored; the colour stays as set.
		g.setFont(old);
	}

	public final void paintPlayerIcon(Graphics g, int seat, int x, int y) {
		// The strip is one row of 8 tiles, each MARGIN_SIZE high.
		drawTile(g, playerStripWidth, MARGIN_SIZE, playersImage, x, y, 8, 1, seatUsers[seat] % 8, 0);
	}

	// shows the scores score0..3 over the canvas
	public final void onStageEnd(Message msg) {
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < num_players; i++)
			text.append("座位" + (i + 1) + (i == myTurnIdx ? "(我)" : "") + ": " + msg.getString("score" + i) + "\n");
		GameCanvas canvas = GameCanvas.getInstance();
		// The alert shows over the canvas, and the display returns to the canvas when the alert is
		// dismissed.
		canvas.display.setCurrent(new Alert("本局得分", text.toString(), null, AlertType.INFO), canvas);
	}

	// back to the table, or leave the game
	public final void pressMenu() {
		GameCanvas canvas = GameCanvas.getInstance();
		List menu = new List("菜单", List.IMPLICIT, new String[] { "返回牌桌", "离开游戏" }, null);
		// The canvas listens, so its commandAction receives this List as d and acts on the
		// selected index.
		menu.setCommandListener(canvas);
		canvas.display.setCurrent(menu);
	}
}
