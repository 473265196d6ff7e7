/*
 * Checks Trick's classification and compareTo on card codes split as the server sends them, and
 * Card's parsing and equality.
 */
package game.paodekuai;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import engine.GameTable;

/**
 * The rules: which sets may be played, and which beats which.
 */
public class TrickTest {
	static Trick trick(String codes) {
		// Split on ';' gives one code per piece; the trailing ';' adds none.
		return new Trick(GameTable.split(codes, ';'), true);
	}

	@Test
	public void tellsTheTypes() {
		assertEquals(Trick.PASS, trick("").type);
		assertEquals(Trick.SINGLE, trick("150;").type);
		assertEquals(Trick.PAIR, trick("33;30;").type);
		assertEquals(Trick.TRIPLE, trick("70;71;72;").type);
		assertEquals(Trick.BOMB, trick("90;91;92;93;").type);
		assertEquals(Trick.TRIPLE_PAIR, trick("40;41;80;81;82;").type);
		// The ace counts as 14, so 10 to ace is a straight.
		assertEquals(Trick.STRAIGHT, trick("143;100;110;120;130;").type);
		assertEquals(Trick.PAIRS, trick("50;51;60;61;").type);
		assertTrue(trick("").isValid());

		assertFalse(trick("30;40;50;60;80;").isValid()); // broken straight
		// Rank 15 is above 14, so no run may hold the two.
		assertFalse(trick("110;120;130;140;150;").isValid()); // through the two
		assertFalse(trick("30;50;").isValid());
		assertFalse(trick("30;31;32;40;").isValid()); // a triple and one
		assertFalse(trick("40;41;42;43;50;").isValid()); // a bomb and one
	}

	@Test
	public void beatsOnlyWhatTheRulesAllow() {
		assertTrue(trick("40;").compareTo(trick("33;")) > 0);
		// The same rank ties at 0, so an equal single doesn't beat; suit is ignored.
		assertTrue(trick("41;").compareTo(trick("43;")) <= 0);
		assertTrue(trick("33;").compareTo(trick("150;")) <= 0);
		assertTrue(trick("140;141;").compareTo(trick("40;")) <= 0);
		// Triple-pairs compare by the triple: 8 beats 4 even though the pair is lower.
		assertTrue(trick("80;81;82;30;31;").compareTo(trick("40;41;42;100;101;")) > 0);
		// Counts 6 and 5 differ, so the longer straight doesn't beat.
		assertTrue(trick("30;40;50;60;70;80;").compareTo(trick("40;50;60;70;80;")) <= 0);
		assertTrue(trick("100;110;120;130;140;").compareTo(trick("30;31;32;40;41;")) <= 0);
		// A bomb beats any non-bomb, even a higher five-card play, while a two doesn't beat a
		// bomb.
		assertTrue(trick("30;31;32;33;").compareTo(trick("140;141;142;150;151;")) > 0);
		assertTrue(trick("50;51;52;53;").compareTo(trick("40;41;42;43;")) > 0);
		assertTrue(trick("150;").compareTo(trick("30;31;32;33;")) <= 0);
	}

	@Test
	public void readsCodesAndFindsTheEchoedCard() {
		Card two = new Card("150");
		assertEquals(15, two.rank);
		assertEquals(0, two.suit);
		assertEquals("150", two.getCode());
		assertTrue(trick("30;33;").containsDiamondThree());
		assertFalse(trick("30;31;").containsDiamondThree());

		Vector hand = new Vector();
		hand.addElement(new Card("33"));
		hand.addElement(two);
		// removeElement uses Card.equals, so a new card with the same code removes two.
		hand.removeElement(new Card("150"));
		assertEquals(1, hand.size());
		// Rank comes first: 143 is an ace, below the two 150 whatever the suits.
		assertTrue(new Card("143").compareOrder(new Card("150")) < 0);
		assertTrue(new Card("142").compareOrder(new Card("143")) < 0);
	}
}
