/*
 * Drives the real MIDlet in a headless MicroEmulator against a ServerSocket that takes the
 * server's part. Each test starts the emulator with a JAD pointing at a free local port, accepts
 * the phone's connection, writes server lines and reads what the phone sends. Input goes through
 * the emulator's display, and settle waits for each event to be handled before the test checks the
 * table's fields. waitFor polls those fields, since the table changes them on the reader and timer
 * threads.
 */
package game.paodekuai;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import engine.GameCanvas;

/**
 * Each job through the real MIDlet, started headless in MicroEmulator, against a server
 * socket of the test's own.
 */
public class GameTest {
	static {
		// Set before any class here loads, so AWT runs without a screen.
		System.setProperty("java.awt.headless", "true");
	}

	ServerSocket server;
	Socket phone;
	BufferedReader in;
	PrintWriter out;
	PaoDeKuaiMIDlet midlet;
	PlayTable table;

	// starts the MIDlet with Game-Server on a free port; listens there when listen
	void start(boolean listen) throws Exception {
		// Port 0 picks a free port; the loopback address keeps the socket local.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = server.getLocalPort();
		// Closed again when not listening, so the phone's connect is refused and it stays at
		// clientState -2 while it retries.
		if(!listen) server.close();
		File jad = File.createTempFile("paodekuai", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-1: PaoDeKuai, , game.paodekuai.PaoDeKuaiMIDlet\nMIDlet-Name: PaoDeKuai\n"
					+ "MIDlet-Vendor: PaoDeKuai\nMIDlet-Version: 1.0.0\nGame-Server: socket://127.0.0.1:" + port + "\n");
		}
		Headless.main(new String[] { "--appclassloader", "system", "game.paodekuai.PaoDeKuaiMIDlet",
				"--propertiesjad", jad.getPath() });
		midlet = (PaoDeKuaiMIDlet) MIDletBridge.getCurrentMIDlet();
		table = midlet.table;
		if(listen) accept();
	}

	void accept() throws Exception {
		// The phone retries every 3 seconds, so 10 seconds covers one reconnect; reads time out
		// after 5 seconds instead of hanging.
		server.setSoTimeout(10000);
		phone = server.accept();
		phone.setSoTimeout(5000);
		in = new BufferedReader(new InputStreamReader(phone.getInputStream(), "US-ASCII"));
		out = new PrintWriter(phone.getOutputStream(), true);
		// The phone sets -1 only after opening its output stream.
		waitFor(() -> table.clientState == -1);
	}

	@After
	public void stop() throws Exception {
		// destroyApp closes the canvas, so its timer and reconnect loop stop before the next test.
		if(midlet != null) midlet.destroyApp(true);
		if(server != null) server.close();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms and fails after 8 seconds.
		for(long end = System.currentTimeMillis() + 8000; !done.call(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// waits until the display has handled the events before
	void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the latch falls once those are
		// handled.
		display().getDisplay().callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	void action(int gameAction) throws Exception {
		// Maps a game action to the canvas's own key code, so the tests don't depend on the
		// device's keys.
		key(GameCanvas.getInstance().getKeyCode(gameAction));
	}

	void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		settle();
	}

	// taps card i of the hand's one row
	void tapCard(int i) throws Exception {
		// Hits 2 px into card i's step and 8 px above the menu image's top edge; with a
		// CardSpacing of 14, card 4 is hit at x 58.
		tap(i * table.CardSpacing + 2, GameCanvas.CANVAS_HEIGHT - table.menuHeight - 8);
	}

	void tapPlayButton() throws Exception {
		tap(GameCanvas.CANVAS_WIDTH / 2, GameCanvas.CANVAS_HEIGHT - 4);
	}

	String read() throws Exception {
		return in.readLine();
	}

	void assertNothingSent() throws Exception {
		// A line read within 300 ms, or end of stream read as null, fails the test; a timeout
		// passes, and the 5-second timeout then comes back.
		phone.setSoTimeout(300);
		try {
			fail("sent " + in.readLine());
		} catch (SocketTimeoutException e) {
		}
		phone.setSoTimeout(5000);
	}

	void assertRefused(String line1) throws Exception {
		assertEquals(line1, table.strMsgPopupLine1);
		assertNothingSent();
	}

	// 33, a pair of threes and a pair of aces among eight other singles, out of order
	static final String HAND = "141;33;30;31;40;50;60;70;80;90;100;110;140;";

	void deal(int dealer, int first, int delay) throws Exception {
		// Seat user ids 7 to 10, then a deal with the phone in seat 0, where zhuang is the seat to
		// move first and delay the seconds per turn.
		out.println("24&seat0=7&seat1=8&seat2=9&seat3=10");
		out.println("615&myTurn=0&ChuPaiMaxDelay=" + delay + "&PaiList=" + HAND + "&zhuang=" + dealer
				+ "&isFirstStage=" + first);
		waitFor(() -> table.clientState == 102 && table.myCards.size() == 13);
	}

	// another seat's play or pass, no round or stage end
	void play(int seat, String cards) throws Exception {
		out.println("616&idx=" + seat + "&cards=" + cards + "&isTrackEnd=0&isStageEnd=0");
		// Returns once the turn has passed to the next seat, which shows the move was handled.
		waitFor(() -> table.curWhosTurnIdx == (seat + 1) % 4);
	}

	static String codes(java.util.Vector cards) {
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < cards.size(); i++)
			s.append(((Card) cards.elementAt(i)).getCode()).append(';');
		return s.toString();
	}

	// the left edge of my played cards, as painted between the other seats and above my hand
	int playedLeft() throws Exception {
		// Paints the current screen into an image and returns the first column from x 20 with a
		// white pixel 50 to 90 pixels above the bottom, or -1 when there is none.
		int w = GameCanvas.CANVAS_WIDTH, h = GameCanvas.CANVAS_HEIGHT, rgb[] = new int[w * h];
		Image screen = Image.createImage(w, h);
		display().paint(screen.getGraphics());
		screen.getRGB(rgb, 0, w, 0, 0, w, h);
		for(int x = 20; x < w - 40; x++)
			for(int y = h - 90; y < h - 50; y++)
				if((rgb[y * w + x] & 0xffffff) == 0xffffff) return x;
		return -1;
	}

	@Test
	public void waitsForTheServerAndConnects() throws Exception {
		start(false);
		assertEquals(-2, table.clientState);
		// Before any deal, the right key leaves the cursor at card 0.
		action(Canvas.RIGHT);
		assertEquals(0, table.m_cursorCardCol);

		// Reopening the same port lets the phone's next retry connect.
		server = new ServerSocket(server.getLocalPort(), 1, InetAddress.getByName("127.0.0.1"));
		accept();
	}

	@Test
	public void dealsASortedHand() throws Exception {
		start(true);
		// Dealer 2, so seat 2 moves first; the 30-second turn counter starts falling on the canvas
		// timer.
		deal(2, 0, 30);
		assertEquals("30;31;33;40;50;60;70;80;90;100;110;140;141;", codes(table.myCards));
		assertEquals(2, table.curWhosTurnIdx);
		assertEquals(10, table.seatUsers[3]);
		waitFor(() -> table.counter < 30);
	}

	@Test
	public void selectsCards() throws Exception {
		start(true);
		deal(1, 0, 30);
		// Key 1 toggles the card under the cursor and key 3 clears all: 30 at card 0, then 33 two
		// cards to the right.
		key(Canvas.KEY_NUM1);
		action(Canvas.RIGHT);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM1);
		assertEquals("30;33;", codes(table.getSelectedCards()));
		key(Canvas.KEY_NUM3);
		assertEquals("", codes(table.getSelectedCards()));
		// A tap toggles a card; card 4 of the sorted hand is 50.
		tapCard(4);
		assertEquals("50;", codes(table.getSelectedCards()));
		tapCard(4);
		assertEquals("", codes(table.getSelectedCards()));
	}

	@Test
	public void playsAndIsRefused() throws Exception {
		start(true);
		// Dealer 0 on the first stage: a lone 30 is refused, 30 with 40 is refused as a set, and
		// only the lone 33 goes out.
		deal(0, 1, 30);
		key(Canvas.KEY_NUM1);
		action(Canvas.FIRE);
		assertRefused("第一盘先出牌");
		tapCard(3);
		action(Canvas.FIRE);
		assertRefused("出牌不符合");
		key(Canvas.KEY_NUM3);
		tapCard(2);
		action(Canvas.FIRE);
		// mycount is the hand before the echo; the echo then removes 33.
		assertEquals("616&mycount=13&count=1&cards=33;", read());
		out.println("616&idx=0&cards=33;&isTrackEnd=0&isStageEnd=0");
		waitFor(() -> table.curWhosTurnIdx == 1);
		assertEquals("30;31;40;50;60;70;80;90;100;110;140;141;", codes(table.myCards));

		// Card 2 is now 31, refused because the turn is seat 1's.
		tapCard(2);
		action(Canvas.FIRE);
		assertRefused("还没轮到我");
		// After a pair of sixes and two passes, the single 31 is refused for its count and the
		// pair of threes for its rank; cards 10 and 11 are the aces.
		play(1, "61;62;");
		play(2, "");
		play(3, "");
		action(Canvas.FIRE);
		assertRefused("出牌张数错误");
		key(Canvas.KEY_NUM3);
		tapCard(0);
		tapCard(1);
		action(Canvas.FIRE);
		assertRefused("您出牌太小");

		// a pending play is drawn where the echoed one then is
		key(Canvas.KEY_NUM3);
		tapCard(10);
		tapCard(11);
		tapPlayButton();
		assertEquals("616&mycount=12&count=2&cards=140;141;", read());
		// Measured before the echo and again once the hand has 10 cards, so the pending play must
		// be drawn in the same place.
		int pending = playedLeft();
		assertTrue(pending > 0);
		out.println("616&idx=0&cards=140;141;&isTrackEnd=0&isStageEnd=0");
		waitFor(() -> table.myCards.size() == 10);
		assertEquals(pending, playedLeft());
	}

	@Test
	public void passesAfterConfirming() throws Exception {
		start(true);
		// Seat 3 leads with 43, so seat 0 follows.
		deal(3, 0, 30);
		play(3, "43;");
		// FIRE with nothing selected opens the pass dialog; RIGHT then FIRE closes it.
		action(Canvas.FIRE);
		assertTrue(table.b_dialogOpen);
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertFalse(table.b_dialogOpen);
		action(Canvas.FIRE);
		// Tapping 60 and 25 px into the centred dialog also closes it, and neither close sends
		// anything; FIRE twice then confirms the pass, sent as count 0.
		int x = (GameCanvas.CANVAS_WIDTH - table.dialogWidth) / 2, y = (GameCanvas.CANVAS_HEIGHT - table.dialogHeight) / 2;
		tap(x + 60, y + 25);
		assertFalse(table.b_dialogOpen);
		assertNothingSent();
		action(Canvas.FIRE);
		action(Canvas.FIRE);
		assertEquals("616&mycount=13&count=0", read());

		// A new deal with seat 0 first: a pass is refused when leading.
		out.println("615&myTurn=0&ChuPaiMaxDelay=30&PaiList=" + HAND + "&zhuang=0&isFirstStage=0");
		waitFor(() -> table.curWhosTurnIdx == 0);
		action(Canvas.FIRE);
		assertRefused("首家必须出牌");
	}

	@Test
	public void playsForMeWhenTimeRunsOut() throws Exception {
		start(true);
		// A 2-second limit on the first stage makes the phone send the 33 by itself.
		deal(0, 1, 2);
		assertEquals("616&mycount=13&count=1&cards=33;", read());
	}

	@Test
	public void followsTheOtherSeats() throws Exception {
		start(true);
		deal(1, 0, 30);
		play(1, "143;");
		// Seat 1 holds 12 cards after playing one.
		assertEquals(12, table.cardsInHand[1]);
		// isTrackEnd with firstsite 1 ends the round: the played cards clear and seat 1 leads.
		out.println("616&idx=2&cards=&isTrackEnd=1&isStageEnd=0&firstsite=1");
		waitFor(() -> table.curWhosTurnIdx == 1 && table.playedTricks.isEmpty());
		assertEquals(1, table.leadSeat);
		// A stage end moves to state -4 and shows an alert with the scores; a new deal then starts
		// play again.
		out.println("616&idx=1&cards=150;&isTrackEnd=0&isStageEnd=1&score0=-13&score1=37&score2=-12&score3=-12");
		waitFor(() -> table.clientState == -4 && display().getCurrent() instanceof Alert);
		assertTrue(((Alert) display().getCurrent()).getString().indexOf("37") > 0);
		deal(2, 0, 30);
	}

	@Test
	public void restoresTheStageOnReconnect() throws Exception {
		start(true);
		out.println("24&seat0=7&seat1=8&seat2=9&seat3=10");
		// Message 25 rebuilds a stage: a hand given out of order, two plays where ",," after 52;
		// adds a pass, and each seat's card count.
		out.println("25&FirstSite=2&ZhuangJia_Idx=1&CurClientState=102&CurwhosTurn=0&isFirstStage=0"
				+ "&CurwhosTurnUseTime=4&myTurn=0&myCardsCount=3&myCards=110;30;40;&currTricksCount=2"
				+ "&currTricks=52;,,&CardsCountInHand0=3&CardsCountInHand1=5&CardsCountInHand2=6&CardsCountInHand3=7");
		waitFor(() -> table.clientState == 102);
		assertEquals("30;40;110;", codes(table.myCards));
		assertEquals(0, table.curWhosTurnIdx);
		assertEquals(2, table.playedTricks.size());
		assertEquals(0, ((Trick) table.playedTricks.elementAt(1)).getCount());
		assertEquals(7, table.cardsInHand[3]);
		// Card 0 is 30, too low to beat the 52 still on the table.
		tapCard(0);
		action(Canvas.FIRE);
		assertRefused("您出牌太小");
	}

	@Test
	public void opensTheMenuAndLeaves() throws Exception {
		start(true);
		deal(1, 0, 30);
		// Tapping inside the menu image opens the List; FIRE on its first entry returns to the
		// canvas.
		tap(table.menuX + 2, table.menuY + 2);
		waitFor(() -> display().getCurrent() instanceof List);
		action(Canvas.FIRE);
		waitFor(() -> display().getCurrent() == GameCanvas.getInstance());
		tap(table.menuX + 2, table.menuY + 2);
		waitFor(() -> display().getCurrent() instanceof List);
		// DOWN selects leaving; the phone then closes its connection, so the socket reads end of
		// stream.
		action(Canvas.DOWN);
		display().keyPressed(GameCanvas.getInstance().getKeyCode(Canvas.FIRE)); // the display ends with it
		assertNull(read());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
