/*
 * A plain stand-in for the game's server, not the real one: enough to play the client against.
 * Run: java stubs/GameServer.java PORT (listens on 127.0.0.1, one phone at a time).
 * Seat 0 is the phone; seats 1-3 are its own simple players. Every line sent and received is
 * printed.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class GameServer {
	Vector hands = new Vector(); // of Vectors of Integer card codes, each hand in order
	Vector tricks = new Vector(); // this round's plays and passes
	boolean underWay, firstStage = true;
	int dealer, leader, turn, lastSeat, passes, lastSingle, moves;
	long turnStart;
	PrintWriter phone;
	Timer timer = new Timer();

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer();
		ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening on 127.0.0.1:" + args[0]);
		while(true) {
			try (Socket socket = listener.accept()) {
				server.serve(socket);
			} catch (Exception e) {
				System.out.println("phone gone: " + e);
			}
			server.leave();
		}
	}

	void serve(Socket socket) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
		synchronized(this) {
			phone = new PrintWriter(socket.getOutputStream());
			send("24&seat0=0&seat1=1&seat2=2&seat3=3");
			if(underWay)
				send(state());
			else
				deal();
			next();
		}
		String line;
		while((line = in.readLine()) != null) {
			System.out.println("<- " + line);
			if(line.startsWith("616&"))
				phonePlays(line);
		}
	}

	synchronized void leave() {
		phone = null;
	}

	synchronized void send(String line) {
		System.out.println("-> " + line);
		if(phone != null) {
			phone.print(line + "\n"); // one line, the same on every platform
			phone.flush();
		}
	}

	// a card's order: rank, then suit
	static int order(int code) {
		return code / 10 * 4 + code % 10;
	}

	static String list(Vector cards) {
		StringBuffer s = new StringBuffer();
		for(int i = 0; i < cards.size(); i++) s.append(cards.elementAt(i)).append(';');
		return s.toString();
	}

	Vector hand(int seat) {
		return (Vector) hands.elementAt(seat);
	}

	synchronized void deal() {
		int deck[] = new int[52], n = 0;
		for(int rank = 3; rank <= 15; rank++)
			for(int suit = 0; suit < 4; suit++)
				deck[n++] = rank * 10 + suit;
		Random random = new Random();
		hands.removeAllElements();
		for(int seat = 0; seat < 4; seat++) {
			Vector hand = new Vector();
			for(int i = 0; i < 13; i++) {
				// draw a card left in the deck at random, and keep the hand in order
				int at = random.nextInt(n), card = deck[at], j = 0;
				deck[at] = deck[--n];
				while(j < hand.size() && order(((Integer) hand.elementAt(j)).intValue()) < order(card)) j++;
				hand.insertElementAt(Integer.valueOf(card), j);
			}
			hands.addElement(hand);
			if(firstStage && hand.contains(Integer.valueOf(33))) dealer = seat;
		}
		if(!firstStage) dealer = lastSeat; // the last winner leads
		newRound(dealer);
		underWay = true;
		send("615&myTurn=0&ChuPaiMaxDelay=30&PaiList=" + list(hand(0)) + "&zhuang=" + dealer
				+ "&isFirstStage=" + (firstStage ? 1 : 0));
	}

	void newRound(int seat) {
		leader = turn = lastSeat = seat;
		tricks.removeAllElements();
		passes = 0;
		lastSingle = 0;
		turnStart = System.currentTimeMillis();
	}

	// the stage again, for a phone that comes back
	String state() {
		StringBuffer s = new StringBuffer("25&FirstSite=" + leader + "&ZhuangJia_Idx=" + dealer
				+ "&CurClientState=102&CurwhosTurn=" + turn + "&isFirstStage=" + (firstStage ? 1 : 0)
				+ "&CurwhosTurnUseTime=" + (System.currentTimeMillis() - turnStart) / 1000
				+ "&myTurn=0&myCardsCount=" + hand(0).size() + "&myCards=" + list(hand(0))
				+ "&currTricksCount=" + tricks.size() + "&currTricks=");
		for(int i = 0; i < tricks.size(); i++) s.append(tricks.elementAt(i)).append(',');
		for(int seat = 0; seat < 4; seat++)
			s.append("&CardsCountInHand" + seat + "=" + hand(seat).size());
		return s.toString();
	}

	synchronized void phonePlays(String line) {
		if(!underWay || turn != 0) return;
		Vector cards = new Vector();
		int at = line.indexOf("&cards="), end;
		for(int start = at + 7; at >= 0 && (end = line.indexOf(';', start)) >= 0; start = end + 1)
			cards.addElement(Integer.valueOf(line.substring(start, end)));
		move(0, cards);
	}

	// one seat's play or pass, sent to the phone
	void move(int seat, Vector cards) {
		hand(seat).removeAll(cards);
		tricks.addElement(list(cards));
		moves++;
		if(cards.isEmpty())
			passes++;
		else {
			passes = 0;
			lastSeat = seat;
			lastSingle = cards.size() == 1 ? ((Integer) cards.elementAt(0)).intValue() : 0;
		}
		String msg = "616&idx=" + seat + "&cards=" + list(cards);
		if(hand(seat).isEmpty()) {
			int sum = 0;
			for(int s = 0; s < 4; s++) sum += hand(s).size();
			msg += "&isTrackEnd=0&isStageEnd=1";
			for(int s = 0; s < 4; s++)
				msg += "&score" + s + "=" + (s == seat ? sum : -hand(s).size());
			underWay = false;
			firstStage = false;
			send(msg);
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized(GameServer.this) {
						if(underWay || phone == null) return;
						deal();
						next();
					}
				}
			}, 3000);
			return;
		}
		if(passes == 3) {
			send(msg + "&isTrackEnd=1&isStageEnd=0&firstsite=" + lastSeat);
			newRound(lastSeat);
		} else {
			send(msg + "&isTrackEnd=0&isStageEnd=0");
			turn = (seat + 1) % 4;
			turnStart = System.currentTimeMillis();
		}
		next();
	}

	// one of its own seats moves about a second later
	void next() {
		if(!underWay || turn == 0) return;
		final int seat = turn, at = moves;
		timer.schedule(new TimerTask() {
			public void run() {
				synchronized(GameServer.this) {
					if(phone == null || !underWay || moves != at) return;
					move(seat, choose(seat));
				}
			}
		}, 1000);
	}

	// a leader plays its lowest card, the 33 on the first lead of the first stage; a follower
	// of a single its lowest higher single; else a pass
	Vector choose(int seat) {
		Vector hand = hand(seat), play = new Vector();
		Integer three = Integer.valueOf(33);
		if(tricks.isEmpty())
			play.addElement(firstStage && hand.size() == 13 && hand.contains(three) ? three : hand.elementAt(0));
		else if(lastSingle > 0)
			for(int i = 0; i < hand.size() && play.isEmpty(); i++)
				if(((Integer) hand.elementAt(i)).intValue() / 10 > lastSingle / 10)
					play.addElement(hand.elementAt(i));
		return play;
	}
}
