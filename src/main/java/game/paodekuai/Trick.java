/*
 * Classifies a set of cards into a play type with a deciding rank, and compares two plays by
 * those. The constructor counts the cards per rank and then picks the type; compareTo and isValid
 * read only the type, the rank and the card count.
 */
package game.paodekuai;

import java.util.Vector;

/**
 * The cards one seat plays at once; no cards is a pass.
 */
public final class Trick {
	static final int INVALID = -1, PASS = 0, SINGLE = 1, PAIR = 2, TRIPLE = 3, BOMB = 4,
			TRIPLE_PAIR = 5, STRAIGHT = 6, PAIRS = 7;

	public Vector cards = new Vector(); // of Card
	public int type;
	int rank; // the rank that decides: the triple's, or the top one

	// cards holds Cards, or code Strings when codes
	public Trick(Vector cards, boolean codes) {
		// Indexed by rank 3..15; low and rank track the lowest and highest rank, and kinds counts
		// distinct ranks.
		int count[] = new int[16];
		int low = 15, kinds = 0;
		rank = 0;
		for(int i = 0; i < cards.size(); i++)
		{
			Card card = codes ? new Card((String) cards.elementAt(i)) : (Card) cards.elementAt(i);
			this.cards.addElement(card);
			if(count[card.rank]++ == 0) kinds++;
			low = Math.min(low, card.rank);
			rank = Math.max(rank, card.rank);
		}
		int n = cards.size();

		// a run: consecutive ranks up to the ace, each as often
		boolean run = rank <= 14 && rank - low + 1 == kinds;
		// Each rank of a run must occur n / kinds times: for 50;51;60;61 kinds is 2 and n is 4, so
		// each occurs twice.
		for(int r = low; run && r <= rank; r++)
			run = count[r] * kinds == n;

		// With one kind, the n cards are all equal, so n serves as the type; no cards gives PASS.
		if(kinds <= 1)
			type = n; // pass, single, pair, triple or bomb
		else if(n == 5 && kinds == 2 && (count[low] == 3 || count[low] == 2))
		{
			type = TRIPLE_PAIR;
			// With the pair low, rank already holds the triple's rank: 40;41;80;81;82 gives 8.
			if(count[low] == 3) rank = low;
		}
		else if(run && n == kinds && n >= 5)
			type = STRAIGHT;
		else if(run && n == 2 * kinds)
			type = PAIRS;
		else
			type = INVALID;
	}

	public final int getCount() {
		return cards.size();
	}

	public final boolean isValid() {
		return type != INVALID;
	}

	public final boolean containsDiamondThree() {
		return cards.contains(new Card("33"));
	}

	// > 0 when this trick beats last
	public final int compareTo(Trick last) {
		if(type == BOMB && last.type != BOMB)
			return 1;
		// Types and counts must both match, so straights of different lengths never beat each
		// other.
		if(type != last.type || getCount() != last.getCount())
			return -1;
		return rank - last.rank;
	}
}
