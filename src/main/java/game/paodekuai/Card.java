/*
 * Models one playing card parsed from a server code, and keeps whether the player has it selected.
 */
package game.paodekuai;

/**
 * One card, from its code: the rank's digits, then the suit's digit. Rank 3..13, 14 the ace,
 * 15 the two; suit 0..3, 3 the diamonds, so "33" is the diamond three.
 */
public final class Card {
	public int rank;
	public int suit;
	public boolean selected;

	public Card(String code) {
		rank = Integer.parseInt(code.substring(0, code.length() - 1));
		// The last character is the suit and the rest the rank, so "141" gives rank 14, suit 1,
		// and getCode rebuilds "141".
		suit = code.charAt(code.length() - 1) - '0';
	}

	public final String getCode() {
		return "" + rank + suit;
	}

	// the hand's order: rank, then suit
	public final int compareOrder(Card c) {
		return rank != c.rank ? rank - c.rank : suit - c.suit;
	}

	public final int compareRank(Card c) {
		return rank - c.rank;
	}

	// by code, so a card the server echoes finds the same card in the hand
	public boolean equals(Object o) {
		return o instanceof Card && ((Card) o).rank == rank && ((Card) o).suit == suit;
	}
}
