package game.paodekuai;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.GameCanvas;
import engine.GameTable;
import engine.Message;

public final class PlayTable extends GameTable {
	int m_turnStartCounter = 0;
		
	public Vector myCards = new Vector(); // the cards in my hand
	public Vector playedTricks = new Vector(); // tricks played in the current round
	public int cardsInHand[] = new int[num_players];
	
	// seat of the dealer
	public int dealer = -1;
	public int leadSeat = -1; // seat that led the current round
	// is first stage
	boolean b_firstStage = true;
	
	/**************** Card rendering **************/
	int CardHeight;
	int CardWidth;
	public Image cardsImage;
	public int m_cursorCardRow = 0, m_cursorCardCol = 0; // cursor position in the hand
	int playButtonY;
	Image playImage, passImage; // button images
	int playImageHeight, playImageWidth;
	
	Vector pendingTricks; // my own plays not yet confirmed by the server
	
	/*************** Dialog that asks if user REALLY wants to pass ***********/
	boolean b_dialogOpen = false;
	int m_dialogIndex = 0; // when open, either pass (0), or not pass (1)
	Image dialogImage;
	int dialogWidth, dialogHeight;

	static int m_messageTimeout = 0; // ticks left for the popup message
	
	int CardSpacing = 13;
	int CardsPerRow = 7; // how many cards on each row
	/**
	 * This initializer runs while CardHeight is still 0, so the value only becomes meaningful once
	 * loadImages overwrites it.
	 */
	int rowHeight = CardHeight + 2;
	
	public static int maxChuPaiDelay = 64;
	
	boolean hasPlayedThisTurn;
	
	public PlayTable() {	
		IMAGE_PATH = "/g/";
	}
	
	public final void init() {
		pendingTricks = new Vector();
		loadImages();
		reset();
	}

	public final void reset() {
		dealer = -1;
		leadSeat = -1;
		
		curWhosTurnIdx = -1;
		
		this.b_firstStage = true;
		clearRound();
	}

	private final void clearRound() {
		pendingTricks.removeAllElements();
		
		counter = -1;
		m_turnStartCounter = counter;
		m_cursorCardRow = 0;
		m_cursorCardCol = 0;
		b_dialogOpen = false;
		m_dialogIndex = 0; //pass
		myCards.removeAllElements();
		playedTricks.removeAllElements();
		for(int i = 0; i < num_players; i++)
			cardsInHand[i] = 13;
		m_messageTimeout = -1;
	}

	// new deal from the server
	protected final void applyDeal(Message msg) {
		clearRound();
		
		myTurnIdx = Integer.parseInt(msg.getString("myTurn"));
		
		maxChuPaiDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
		
		String cardList = msg.getString("PaiList");
		String[] cards = new String[13];
		splitCards(cardList, cards, 13);
		
		dealer = Integer.parseInt(msg.getString("zhuang"));
		leadSeat = dealer;
		curWhosTurnIdx = dealer;
		b_firstStage = (Integer.parseInt(msg.getString("isFirstStage")) == 1);
		
		// copy to our hand
		for(int i = 0; i < 13; i++)
		{
			Card card = new Card(cards[i]);
			insertCard(myCards, card);
		}
		
		clientState = 102;
		counter = maxChuPaiDelay;
		m_turnStartCounter = counter;
	
		flush();
	}
	
	// Splits a ';'-separated list into count entries
	private final static void splitCards(String cards, String[] ret, int count)
	{
		int offset = 0, oldOffset = 0;
		for(int i = 0; i < count; i++)
		{
			offset = cards.indexOf(';', offset);
			String item;
			if(offset == -1) {
				item = cards.substring(oldOffset);
			}
			else
				item = cards.substring(oldOffset, offset);
			ret[i] = item;
			// Setting offset and oldOffset together skips past the separator. For "a;b;c" with
			// count 3 this yields "a", "b", "c"; the last entry needs no trailing ';' because
			// indexOf returns -1 and the rest of the string is taken. ret must hold at least count
			// entries.
			offset = oldOffset = offset + 1;
		}
		
	}
	
	/**
	 * Inserts the card so that the hand stays sorted.
	 */
	public final void insertCard(Vector cards, Card card)
	{
		if(cards.size() > 0)
		{
			for(int i = 0; i < cards.size(); i++)
			{
				// is our card smaller at one place in the vector than another card?
				if(card.compareOrder((Card) cards.elementAt(i)) <= 0)
				{
					// yes: hence insert it before that card
					cards.insertElementAt(card, i);
					return;
				}
			}
			cards.addElement(card);
		}
		else {
			cards.addElement(card);
		}
	}
	
	private final void loadImages()
	{
		try {
			cardsImage = Image.createImage(IMAGE_PATH + "cards.png");
		} catch (IOException e) {
		}
		
		// cards.png is a grid of 13 columns by 4 rows, one tile per card.
		CardHeight = cardsImage.getHeight() / 4;
		CardWidth = cardsImage.getWidth() / 13;
		if(CardWidth < 13)
		{
			// Narrow tiles overlap by a fifth of their width; a width of 10 gives a spacing of 8.
			CardSpacing = CardWidth - CardWidth / 5;
		}
		// Rows overlap by a tenth of the card height; a height of 40 gives a row step of 36.
		// CardsPerRow is how many spacings fit across the screen, so 176 / 13 gives 13 cards per
		// row.
		rowHeight = CardHeight - CardHeight / 10;
		CardsPerRow = GameCanvas.CANVAS_WIDTH / CardSpacing;
		
		if(GameCanvas.hasPointer) {
			try {
				playImage = Image.createImage(IMAGE_PATH + "play.png");
				playImageHeight = playImage.getHeight();
				playImageWidth = playImage.getWidth();
				playButtonY = GameCanvas.CANVAS_HEIGHT - 2 - playImageHeight;
			} catch (Exception e) {
			}
		}
		try {
			passImage = Image.createImage(IMAGE_PATH + "pass.png");
			dialogImage = Image.createImage(IMAGE_PATH + "confirmpass.png");
			dialogWidth = dialogImage.getWidth();
			dialogHeight = dialogImage.getHeight();
		} catch (IOException e) {
		}
	}

	final void selectDialog(int x, int y)
	{
		// where the dialog is
		int dialogX = (GameCanvas.CANVAS_WIDTH - dialogWidth) / 2;
		int dialogY = (GameCanvas.CANVAS_HEIGHT - dialogHeight) / 2;
		
		if(isInArea(x, y, dialogX + 6, dialogY + 20, 38, 16))
		{
			// Leaves the dialog flagged open so that play() takes its confirm branch and sends the
			// pass. The button areas must match the rectangles drawn in paintConfirmButtons.
			b_dialogOpen = true;
			m_dialogIndex = 0;
			flush();
			play(getSelectedCards());
			return;
		}
		else if(isInArea(x, y, dialogX + 54, dialogY + 20, 38, 16))
		{
			m_dialogIndex = 1;
			b_dialogOpen = false;
			flush();
			return;
		}
	}
	
	public final void pointerPressed(int x, int y) {
		m_messageTimeout = -1;
		
		// The menu button takes priority over cards and dialogs, and it works while waiting (-2)
		// as well as in play.
		if((clientState == 102 || clientState == -2)
				&& isInArea(x, y, menuX, menuY, menuWidth, menuHeight))
		{
			pressMenu();
			return;
		}

		if(clientState == 102)
		{
			if(curWhosTurnIdx == myTurnIdx)
			{
				// are we in a dialog box?
				if(b_dialogOpen)
				{
					selectDialog(x, y);
					return;
				}
				if(isInArea(x, y, (GameCanvas.CANVAS_WIDTH - playImageWidth) / 2, playButtonY, playImageWidth, playImageHeight))
				{
					play(getSelectedCards());
					return;
				}
			}
			if(hitCard(x, y))
			{
				flush();
				return;
			}
		}
	}

	private final int getCardX(int cardIndex)
	{
		return (cardIndex % CardsPerRow) * CardSpacing;
	}
	
	private final int getCardY(int cardIndex)
	{
		int Y = 0;
		// The last row sits at the bottom, each earlier row rowHeight higher.
		int rowCount = getRowCount();
		// Row r lies (rowCount - r - 1) row steps above the bottom row. With 14 cards at 13 per
		// row, card 0 sits one rowHeight above card 13.
		Y += rowHeight * (rowCount - cardIndex / CardsPerRow - 1);
		Y = (GameCanvas.CANVAS_HEIGHT - CardHeight) - Y;
		if(GameCanvas.hasPointer)
			Y -= menuHeight + 2;
		return Y;
	}
	
	// Toggles the card under the pointer; returns true if one was hit
	final boolean hitCard(int x, int y)
	{
		Card card;

		int rowCount = getRowCount();
		
		try {
			for (int i = 0; i < myCards.size(); i++)
			{
				card = (Card) myCards.elementAt(i);
				if (card == null)
					continue;

				int X = getCardX(i);
				int Y = getCardY(i);
				// A selected card is drawn 5 pixels higher, so its hit box moves with it.
				if(card.selected) Y -= 5;

				// the last card of a row is not covered by a neighbour
				int width = CardSpacing;
				// Every card except the last in its row is covered by its right neighbour, so only
				// its CardSpacing-wide strip can be hit.
				if((i + 1) % CardsPerRow == 0 || i == myCards.size() - 1)
					width = CardWidth;

				// only the bottom row shows the full card height
				int height = rowHeight;
				// Upper rows are partly covered by the row below, so only rowHeight of them counts
				// as a hit.
				if(rowCount == i / CardsPerRow + 1)
					height = CardHeight;

				if (isInArea(x, y, X, Y, width, height))
				{
					m_cursorCardRow = i / CardsPerRow;
					m_cursorCardCol = i % CardsPerRow;
					card.selected = !card.selected;
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public final void keyPressed(int keyCode, int gameAction) {
		m_messageTimeout = -1;
		
		switch(keyCode)
		{
		case Canvas.KEY_NUM1:
			onSelectKey(keyCode, gameAction);
			break;
		case Canvas.KEY_NUM3:
			onDeselectKey(keyCode, gameAction);
			break;
		}
		// This switch runs after the key-code switch, so one key press can toggle a card and also
		// move or play.
		switch (gameAction)
		{
		case Canvas.UP:
			m_cursorCardRow--;
			if(m_cursorCardRow < 0)
				m_cursorCardRow = getRowCount() - 1;
			
			// The new row may be the shorter last row, so the column is pulled back onto its last
			// card.
			if(m_cursorCardCol > cardsInCurrentRow() - 1)
				m_cursorCardCol = cardsInCurrentRow() - 1;
			
			flush();
			return;
		case Canvas.DOWN:
			m_cursorCardRow++;
			if(m_cursorCardRow >= getRowCount())
				m_cursorCardRow = 0;
			
			if(m_cursorCardCol > cardsInCurrentRow() - 1)
				m_cursorCardCol = cardsInCurrentRow() - 1;
			
			flush();
			return;
		case Canvas.LEFT:
			moveLeft();
			return;
		case Canvas.RIGHT:
			moveRight();
			return;
		case Canvas.FIRE:
			playSelected();
			return;
		}

	}

	final void playSelected()
	{
		if(clientState != 102) return;
		
		play(getSelectedCards());
	}
	
	// The last trick in this round that was not a pass
	final Trick getLastNonEmptyTrick()
	{
		if(playedTricks.size() == 0) return null;
		
		Trick trick;
		for(int i = playedTricks.size() - 1; i >= 0; i--) {
			trick = (Trick) playedTricks.elementAt(i);
			if(trick.getCount() > 0) return trick;
		}
		return null;
	}
	
	public final void showMessage(int who, int lineCount, String line1, String line2, String line3)
	{
		GameCanvas.setNotice(1);
		
		// The popup lasts 10 ticks, since tick decrements m_messageTimeout, and any key or pointer
		// press clears it at once.
		m_messageTimeout = 10;
		
		// msgPopupLineCount sets how many popup lines paintPlayer draws and sizes the box for.
		msgPopupLineCount = lineCount;
		strMsgPopupLine1 = line1;
		strMsgPopupLine2 = line2;
		strMsgPopupLine3 = line3;
		flush();
	}
	
	/**
	 * Checks the selected cards against the rules and sends them if they may be played.
	 */
	private final void play(Vector cards)
	{
		if(curWhosTurnIdx != myTurnIdx) {
			b_dialogOpen = false;
			showMessage(myTurnIdx, 2, "还没轮到我", "出牌！", null);
			return;
		}
		
		final Trick trick = new Trick(cards, false);
		if(!trick.isValid()) {
			showMessage(myTurnIdx, 2, "出牌不符合", "规则,请重选！", null);
			return;
		}
		
		if(playedTricks.isEmpty())
		{
			if(cards.size() == 0) {
				showMessage(myTurnIdx, 2, "首家必须出牌", "不能通过！", null);
				return;
			}
			
			if(b_firstStage && cardsInHand[myTurnIdx] == 13) {
				if ( !trick.containsDiamondThree() ) {
					showMessage(myTurnIdx, 3, "第一盘先出牌", "必须含方块3", "请重新选牌");
					return;
				}
			}
		}
		else {
			final Trick last = getLastNonEmptyTrick();
			if(cards.size() == 0)//we "pass"
			{
				final int nextIndex = nextSeat(myTurnIdx);
				
				// If the next seat holds one card and the last real play was a single, passing is
				// refused while my highest card outranks that single.
				if(cardsInHand[nextIndex] == 1 && last.getCount() == 1)//he only has one card...
				{
					if(((Card) myCards.lastElement()).compareRank((Card) last.cards.firstElement()) > 0) {
						showMessage(myTurnIdx, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
						return;
					}
				}
				
				// A pass takes two calls. The first opens the confirm dialog, and the second, made
				// while the dialog is open, sends the empty trick only if "pass" (index 0) is
				// chosen.
				if(!b_dialogOpen)
				{
					b_dialogOpen = true;
					m_dialogIndex = 0;//assume pass
					flush();
					return;
				}
				b_dialogOpen = false;
				
				if(m_dialogIndex == 0)
					sendPlay(trick);
				return;
			}
			
			// A trick that does not beat the last non-pass trick is rejected. The message depends
			// on whether the card count, or only the type or rank, was wrong.
			if(trick.compareTo( last ) <= 0) //dominant?
			{
				if(trick.getCount() != last.getCount()) {
					showMessage(myTurnIdx, 2, "出牌张数错误", "需要出" + last.getCount() + "张", null);
				}
				else
				{
					if(trick.type == last.type)
					{
						showMessage(myTurnIdx, 2, "您出牌太小", "请重新选牌！", null);
					}
					else
						showMessage(myTurnIdx, 2, "出牌类型不匹", "配,请重新选牌！", null);
					return;
				}
				return;
			}
		}

		// When the next seat holds one card, a single may only be played if it has the same rank
		// as the last card of my sorted hand, the highest.
		int nextIndex = nextSeat(myTurnIdx);
		if(cards.size() == 1 && cardsInHand[nextIndex] == 1)
		{
			Card lastCard = (Card) myCards.lastElement();
			Card card = (Card) cards.firstElement();
			// not the dominant card
			if(card.compareRank( lastCard ) != 0)
			{
				showMessage(myTurnIdx, 3, "请重新选牌!", "下家只剩一张牌", "你必须出最大牌");
				return;
			}
		}
		
		sendPlay(trick);
	}
	
	public final void sendPlay(Trick trick)
	{
		GameCanvas.setNotice(0);
		
		// send to server
		final StringBuffer str = new StringBuffer();
		// Builds "616&mycount=N&count=K", then "&cards=" with each card code followed by ';' when
		// K > 0. A pass sends count=0 and no cards field.
		str.append(616);
		
		str.append("&mycount=" + myCards.size());
		str.append("&count=" + trick.getCount());
		
		if(trick.getCount() > 0)
		{
			str.append("&cards=");
			for(int i = 0; i < trick.getCount(); i++)
			{	
				final Card card = (Card) trick.cards.elementAt(i);
				
				str.append( card.getCode() );
				str.append( ";" );
			}
		}
	
		// The trick stays in pendingTricks until the server echoes it in onPlayMessage. The cards
		// leave myCards only then, which is why mycount reports the hand size before this play.
		pendingTricks.addElement( trick );
		
		m_cursorCardRow = 0;
		m_cursorCardCol = 0;
		
		// No seat has the turn until the server answers, so the play button, FIRE and autoPlay all
		// stay idle meanwhile.
		curWhosTurnIdx = -1;
		
		counter = 5;
		m_turnStartCounter = counter;
		
		// While set, my entry in playedTricks is not painted, so only the pending trick in
		// pendingTricks shows for my seat.
		hasPlayedThisTurn = true;
		
		GameCanvas.getInstance().send( str.toString() );
		flush();
	}

	public final void removeCards(Vector cards, Vector cardsToRemove)
	{
		for(int i = 0; i < cardsToRemove.size(); i++)
		{
			cards.removeElement(cardsToRemove.elementAt(i));
		}
	}
	
	public final Vector getSelectedCards()
	{
		Vector selectedCards = new Vector();
		Card card;
		for(int i = 0; i < myCards.size(); i++)
		{
			card = (Card) myCards.elementAt(i);
			if(card.selected) selectedCards.addElement(card);
		}
		return selectedCards;
	}
	
	final void moveRight()
	{
		if(b_dialogOpen)
			m_dialogIndex = m_dialogIndex == 0 ? 1 : 0;
		else
		{
			m_cursorCardCol++;
			if(m_cursorCardCol >= cardsInCurrentRow())
				m_cursorCardCol = 0;
		}
		
		flush();
	}
	
	final void moveLeft()
	{
		if(b_dialogOpen )
			m_dialogIndex = m_dialogIndex == 0 ? 1 : 0;
		else
		{
			m_cursorCardCol--;
			if(m_cursorCardCol < 0) {
				m_cursorCardCol = cardsInCurrentRow() - 1;
			}
		}
		
		flush();
	}
	
	public final int cardsInCurrentRow()
	{
		int rowCount = getRowCount();
		// Every row but the last is full. With 13 cards at 7 per row, the last row holds 13 - 7 =
		// 6.
		return m_cursorCardRow < rowCount - 1 ? CardsPerRow : myCards.size() - (rowCount - 1) * CardsPerRow;
	}
	
	private final void onSelectKey(int keyCode, int gameAction) {
		if(clientState != 102) return;
		
		toggleCurrentCard();
	}
	
	private final void onDeselectKey(int keyCode, int gameAction) {
		if(clientState != 102) return;
		
		deselectAll();
	}

	private final void deselectAll() {
		Card card;
		for(int i = 0; i < myCards.size(); i++)
		{
			card = (Card) myCards.elementAt(i);
			if(card == null) return;
			card.selected = false;
		}
		flush();
	}
	
	private final void toggleCurrentCard()
	{
		Card card;
		if((card = getCurrentCard()) == null) return;
		
		if(card.selected) card.selected = false;
		else card.selected = true;
		
		flush();
	}
	
	public final void dispatchKey(int keyCode, int gameAction)
	{
		if(clientState == -2) return;
		
		keyPressed(keyCode, gameAction);
	}
	
	public final void paintTable(Graphics g)
	{
		g.setColor(0x29750B);
		g.fillRect(0, 0, GameCanvas.CANVAS_WIDTH, GameCanvas.CANVAS_HEIGHT);
		
		if(clientState == -2)
		{
			paintWaiting(g);
			return;
		}
		for(int i = 0; i < num_players; i++)
		{
			paintPlayer(g, i, 0);
		}
		
		if(GameCanvas.hasPointer)
			g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
		
		if(clientState != 102) return;
		
		paintPlayedHands( g );
		paintCards( g );
		paintCursor( g );
		paintCardCounts(g);
		
		// the play button only shows on our turn and when no dialog is open
		if(GameCanvas.hasPointer && curWhosTurnIdx == myTurnIdx && !b_dialogOpen)
			g.drawImage(playImage, (GameCanvas.CANVAS_WIDTH - playImageWidth) / 2, 
					playButtonY, Graphics.LEFT | Graphics.TOP);

		if(b_dialogOpen)
			paintConfirmButtons( g );
		
		if(msgPopupLineCount >= 1 && m_messageTimeout > 0)
			paintPlayer( g, myTurnIdx, 1 );
	}
	
	final void paintConfirmButtons(Graphics g)
	{
		// where the dialog is
		int dialogX = (GameCanvas.CANVAS_WIDTH - dialogWidth) / 2;
		int dialogY = (GameCanvas.CANVAS_HEIGHT - dialogHeight) / 2;
		
		g.drawImage(dialogImage, dialogX, dialogY, Graphics.LEFT | Graphics.TOP);
		
		g.setColor(255, 0, 0);
		if(m_dialogIndex == 0) // pass
		{
			g.drawRect(dialogX + 6, dialogY + 20, 38, 16);
			g.drawRect(dialogX + 6 + 1, dialogY + 20 + 1, 38 - 2, 16 - 2);
		}
		else
		{
			g.drawRect(dialogX + 54, dialogY + 20, 38, 16);
			g.drawRect(dialogX + 54 + 1, dialogY + 20 + 1, 38 - 2, 16 - 2);
		}
	}
	
	private final void paintPlayedHands(Graphics g)
	{
		if(leadSeat < 0) return;
		
		int X = 10, Y = 10, width;
		
		int limit = 0;
		// Only the last four entries are drawn, one for each seat's latest play.
		if((limit = playedTricks.size() - num_players) < 0) limit = 0;
		for(int i = limit; i < playedTricks.size(); i++)
		{
			Trick trick = (Trick) playedTricks.elementAt(i);
			if(trick == null) continue;
			
			width = (trick.cards.size() + 1) * CardSpacing;
			
			// Entry i was played by seat (leadSeat + i) % 4, so playedTricks must hold one entry
			// per turn in seat order, passes included, and be cleared at each round start. With
			// leadSeat 2, entry 3 belongs to seat 1.
			int index = (leadSeat + i) % num_players;
			if(index == myTurnIdx)
			{
				X = (GameCanvas.CANVAS_WIDTH - width) / 2; // align bottom
				Y = GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE - (getRowCount() + 1) * rowHeight - 3;
				
				if(GameCanvas.hasPointer) Y -= menuHeight;
			}
			
			if(index % 2 == myTurnIdx % 2 && index != myTurnIdx)
			{
				X = (GameCanvas.CANVAS_WIDTH - width) / 2;
				Y = MARGIN_SIZE + 2;
			}
			
			// to the right
			if(nextSeat(myTurnIdx) == index) {
				X = GameCanvas.CANVAS_WIDTH - width - 5;
				Y = GameCanvas.CANVAS_HEIGHT / 2 - MARGIN_SIZE - 9;
			}
			if(nextSeat(index) == myTurnIdx) {
				X = 2;
				Y = (GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE) / 2 + MARGIN_SIZE;
			}

			if(hasPlayedThisTurn && index == myTurnIdx)
			{
				continue;
			}
			
			if(index == curWhosTurnIdx) continue; // don't paint if turn
			
			paintHand( g, trick, X, Y );
		}
		
		for(int i = 0; i < pendingTricks.size(); i++)
		{
			final Trick trick = (Trick) pendingTricks.elementAt(i);
			// Each pending trick is centred above my hand and moved above the menu bar on pointer
			// devices.
			X = (GameCanvas.CANVAS_WIDTH - (trick.cards.size() + 1) * CardSpacing) / 2;
			Y = GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE - 2;
			Y -= rowHeight * getRowCount();
			if(GameCanvas.hasPointer) Y -= menuHeight;
			paintHand(g, trick, X, Y);
		}
	}
	
	final void paintHand(Graphics g, final Trick trick, int x, int y)
	{
		if(trick.getCount() == 0)
		{
			g.drawImage(passImage, x, y  , Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			for(int j = 0; j < trick.getCount(); j++) {
				x += CardSpacing;
				paintCard((Card) trick.cards.elementAt(j), g, x, y);
			}
		}
	}
	
	private final void paintCursor(Graphics g)
	{
		// paint the cursor
		g.setColor(0, 0, 255);
		Card card;
		if((card = getCurrentCard()) != null) {
			int index = m_cursorCardRow * CardsPerRow + m_cursorCardCol;
			paintSelectionBox( card, g, getCardX(index), getCardY(index), CardWidth, CardHeight );
		}
	}
	
	// Paint the little box around a card
	public final void paintSelectionBox(Card card, Graphics g, int X, int Y, int width, int height ) {
		// a selected card is drawn higher
		if(card.selected)
		{
			g.drawRect( X  , Y - 5, width, height );
			g.drawRect( X - 1 , Y - 5 - 1 , width + 2, height + 2 );
		}
		else
		{
			g.drawRect( X  , Y, width, height );
			g.drawRect( X - 1 , Y - 1, width + 2, height + 2 );
		}
	}
	
	private final Card getCurrentCard() {
		int index;
		try {
			if (myCards.size() == 0)
				return null;
			if ((index = m_cursorCardRow * CardsPerRow + m_cursorCardCol) > myCards.size() - 1
					|| index < 0)
			{
				return null;
			}
			return ((Card)myCards.elementAt(index));
		} catch (Exception e) {
			return null;
		}
	}
	
	// paints a two-digit number
	private final void paintNumber(Graphics g, int i, int x, int y)
	{
		if(clientState != 102) return;
		
		char a = '0', b = '0';
		String str = Integer.toString( i );
		// Only two characters are drawn: 7 shows as "07", and -5 as "05". For values of 100 or
		// more only the first two digits appear.
		if( i >= 10 )
		{
			a = str.charAt( 0 );
			b = str.charAt( 1 );
		}
		else if( i >= 0 )
		{	
			b = str.charAt( 0 );
		}
		else
		{
			b = str.charAt( 1 );
		}
		
		GameTable.drawChar(a, x, y, 7, digitHeight, 0xff0000, true, true, g);
		GameTable.drawChar(b, x + 9, y, 7, digitHeight, 0xff0000, true, true, g);
	}
	
	public final int getRowCount()
	{
		// Rounds up: 13 cards at 7 per row give 2 rows.
		int fullRows = myCards.size() / CardsPerRow;  
		return fullRows + (myCards.size() % CardsPerRow > 0? 1 : 0);
	}
	
	private final void paintCards(Graphics g)
	{
		try {
			Card card;
			for (int i = 0; i < myCards.size(); i++)
			{
				card = (Card) myCards.elementAt(i);
				if (card == null)
					continue;

				paintCard(card, g, getCardX(i), getCardY(i));
			}
		} catch (Exception e) {
			// this may happen when the polling results in invalid data
			return;
		}
	}
	
	public final int cardValue(Card card)
	{
		int column;
		// The tile column puts ace at 0, two at 1 and rank r at r - 1, and the row is the suit.
		// Rank 3 of suit 2 gives 2 + 26 = 28, so column 2, row 2.
		if(card.rank == 14) column = 0; // ace
		else if(card.rank == 15) column = 1; // two
		else column = card.rank - 1;
		return column + card.suit * 13;
	}

	public final void paintCard(Card card, Graphics g, int X, int Y) {	
		// for safety
		if(card == null) return;
		try {
			
			int value = cardValue(card); 
			
			if(card.selected)
				Y -= 5;
			
			int num_rows = cardsImage.getHeight() / CardHeight;
			GameTable.drawTile(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, 
					X, Y, 13, num_rows, value % 13, value / 13);
		} catch (Exception e) {
		}
	}

	public final void tick() {
		m_messageTimeout--;
		
		if(clientState < 0) return;
		if(counter < 0) return;
		
		if(clientState == 102)
		{
			// autoPlay fires once the turn counter reaches 0, and only on my own turn.
			if(counter == 0)
			{
				if(curWhosTurnIdx == myTurnIdx)
					autoPlay();
			}
			
			flush();
		}
	}
	
	// when we've had long enough time, put something down
	final void autoPlay()
	{
		final Vector cards = new Vector();
		
		// the first play of the first stage must contain the diamond 3
		if(playedTricks.isEmpty())
		{
			// "33" is the diamond three that the first-stage opening requires. Otherwise the last
			// card of the sorted hand is led, because a lead may not be a pass.
			if(b_firstStage && cardsInHand[myTurnIdx] == 13)
				cards.addElement(new Card("33"));
			else
				cards.addElement(myCards.lastElement());
			
			b_dialogOpen = false;
			sendPlay(new Trick(cards, false));
			return;
		}
		
		final Trick last = getLastNonEmptyTrick();
		final int nextIndex = nextSeat(myTurnIdx);
		if(last != null && last.getCount() == 1 && (cardsInHand[nextIndex] == 1 || myCards.size() == 1))
		{
			Vector highest = new Vector();
			highest.addElement(myCards.lastElement());
			Trick maxTrick = new Trick(highest, false); // highest card
			if(maxTrick.compareTo( last ) > 0) {
				cards.addElement(myCards.lastElement());
			}
		}
		
		b_dialogOpen = false;
		sendPlay(new Trick(cards, false));
	}
	
	private final void onPlayMessage(Message msg)
	{
		pendingTricks.removeAllElements();
		
		counter = -1;
		m_turnStartCounter = counter;

		GameCanvas.setNotice(0);

		final int idx = Integer.parseInt(msg.getString( "idx" ));

		final Vector cards = split(msg.getString( "cards" ), ';');
		
		Trick t = new Trick(cards, true);
		
		// remove from myCards
		if(idx == myTurnIdx)
		{
			hasPlayedThisTurn = false;
			playedTricks.addElement(t);
			cardsInHand[myTurnIdx] -= t.getCount();
			removeCards( myCards , t.cards );
		}
		else if(idx != myTurnIdx)
		{
			playedTricks.addElement(new Trick(cards, true));
			cardsInHand[idx] -= t.getCount();
		}
		
		final boolean b_isTrackEnd = msg.getString( "isTrackEnd" ).equals("1");
		final boolean b_isStageEnd = msg.getString( "isStageEnd" ).equals("1");

		// The sleep blocks the calling thread so the play stays on screen for a second before the
		// turn moves to the next seat.
		if( !(b_isTrackEnd || b_isStageEnd) )
		{
			flush();
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
	
			curWhosTurnIdx = nextSeat( idx );
			counter = maxChuPaiDelay;
			m_turnStartCounter = counter;
			flush();
			return;
		}
	
		// Both flags may be set together. The round-end step runs first, then the stage end resets
		// the seats and moves clientState to -4.
		if(b_isTrackEnd)
		{
			// show the finished round for a moment
			curWhosTurnIdx = -1;
			flush();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
			
			// The server names the seat that leads the next round, and the trick list is cleared
			// so seat indexing restarts from it.
			leadSeat = Integer.parseInt( msg.getString( "firstsite" ) );
			curWhosTurnIdx = leadSeat;

			playedTricks.removeAllElements();
			counter = maxChuPaiDelay;
			m_turnStartCounter = counter;
		}
		
		if(b_isStageEnd)
		{
			curWhosTurnIdx = -1;
			leadSeat = -1;
			dealer = -1;
			counter = -1;
			m_turnStartCounter = counter;
			
			flush();
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
			}
			
			playedTricks.removeAllElements();
			
			onStageEnd( msg );
			
			clientState = -4;
		}
		flush();
	}
	
	public final void paintPlayer(Graphics g, int idx, int paintMode)
	{
		if(idx < 0) return;
		if(seatUsers[idx] < 0) return;
		
		int X = 0, Y = 0, X2 = 0, Y2 = 0; // X2, Y2: message box position
		
		int width = 0, height = 0;
		if(msgPopupLineCount > 0)
		{
			width = g.getFont().stringWidth(strMsgPopupLine1);
			
			if(strMsgPopupLine2 != null)
				width = Math.max(g.getFont().stringWidth(strMsgPopupLine2), width);

			if(strMsgPopupLine3 != null)
				width = Math.max(g.getFont().stringWidth(strMsgPopupLine3), width);
			
			width += 2 * 2;
			
			// Each line takes one font height, plus 2 pixels of padding on each side.
			height = g.getFont().getHeight() * msgPopupLineCount + 2 * 2;
		}
		
		if(idx == myTurnIdx) {
			X = (GameCanvas.CANVAS_WIDTH - playerStripWidth / 8) / 2; Y = GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE - 2;
			X2 = (GameCanvas.CANVAS_WIDTH - width) / 2;
			
			// moved above the cards while playing
			if(clientState == 102)
				Y -= rowHeight * getRowCount();
			if(GameCanvas.hasPointer)
				Y -= menuHeight;
			Y2 = Y - height;
		}
		else if(idx == (myTurnIdx + 1) % num_players) {
			X = GameCanvas.CANVAS_WIDTH - playerStripWidth / 8; Y = (GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE) / 2;
			X2 = X - width - 2; Y2 = Y;	
		}
		else if(idx == (myTurnIdx + 2) % num_players) {
			X = (GameCanvas.CANVAS_WIDTH - playerStripWidth / 8) / 2; Y = 0;
			X2 = (GameCanvas.CANVAS_WIDTH - width) / 2; Y2 = Y + MARGIN_SIZE + 2;
		}
		else if(idx == (myTurnIdx - 1 + num_players) % num_players) {
			X = 0; Y = (GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE) / 2;
			X2 = X + playerStripWidth / 8 + 2; Y2 = Y;
		}
		
		// paintMode 0 paints only the icon, 1 only my message box, and 2 both.
		if(paintMode != 1)
			paintPlayerIcon(g, idx, X, Y);
		
		if(paintMode != 0 && msgPopupLineCount > 0 && m_messageTimeout >= 0 && idx == myTurnIdx)
		{
			GameTable.drawBox(g, X2, Y2, width, height);
			
			g.setColor(0);
			int offset = 2;
			int X3 = X2 + offset, Y3 = Y2 + offset;
			if(msgPopupLineCount > 0 && strMsgPopupLine1 != null)
			{
				g.drawString(strMsgPopupLine1, X3, Y3, Graphics.TOP | Graphics.LEFT);
				Y3 += g.getFont().getHeight();
			}
			if(msgPopupLineCount > 1 && strMsgPopupLine2 != null)
			{
				g.drawString(strMsgPopupLine2, X3, Y3, Graphics.TOP | Graphics.LEFT);
				Y3 += g.getFont().getHeight();
			}
			if(msgPopupLineCount > 2 && strMsgPopupLine3 != null)
				g.drawString(strMsgPopupLine3, X3, Y3, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	// Paints the other players' card counts and the turn countdown
	final void paintCardCounts(Graphics g)
	{
		if(clientState != 102) return;
		
		for(int i = 0; i < cardsInHand.length; i++)
		{
			int cardCount = cardsInHand[i];
			
			if(i != myTurnIdx && cardCount <= 50)
			{
				g.setColor(255, 0, 0);
				final String showString = "[" + cardCount + "]";
				if(nextSeat(myTurnIdx) == i)
				{
					final int X = GameCanvas.CANVAS_WIDTH - playerStripWidth / 8 - g.getFont().stringWidth(showString);
					final int Y = (GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE) / 2;
					g.drawString(showString, X, Y, Graphics.TOP | Graphics.LEFT);
					if(curWhosTurnIdx == i)
					{
						paintNumber(g, counter,
								GameCanvas.CANVAS_WIDTH - 2 - g.getFont().stringWidth("00"), Y - digitHeight);
					}
				}
				else if(nextSeat(i) == myTurnIdx) {
					int X = playerStripWidth / 8, Y = (GameCanvas.CANVAS_HEIGHT - MARGIN_SIZE) / 2;
					g.drawString(showString, X, Y, Graphics.TOP | Graphics.LEFT);
					if(curWhosTurnIdx == i) {
						paintNumber(g, counter,
								1, Y - digitHeight);							
					}
				}
				// across us
				else {
					int X = (GameCanvas.CANVAS_WIDTH - playerStripWidth / 8) / 2 + playerStripWidth / 8;
					g.drawString(showString, X, 1, Graphics.TOP | Graphics.LEFT);
					if(curWhosTurnIdx == i) // if there, paint
					{
						paintNumber(g, counter, X - playerStripWidth / 8 - digitHeight - 5, 1);
					}
				}
			}
			else// display by ourself
			{
				int X = (GameCanvas.CANVAS_WIDTH - playerStripWidth / 8) / 2 - g.getFont().stringWidth("00");
				int Y = GameCanvas.CANVAS_HEIGHT - digitHeight - 2;
				if(clientState == 102)
					Y -= rowHeight * getRowCount();
				if(GameCanvas.hasPointer)
					Y -= menuHeight;
				if(curWhosTurnIdx == i) {	
					paintNumber(g, counter, X - 5, Y);
				}
			}
		}
	}
	
	final void paintWaiting(Graphics g)
	{
		int width = g.getFont().stringWidth(msgCannotConnect) + 4;
		int height = g.getFont().getHeight() + 4;
		int x = (GameCanvas.CANVAS_WIDTH - width) / 2, y = (GameCanvas.CANVAS_HEIGHT - height) / 2;
		GameTable.drawBox(g, x, y, width, height);
	
		g.setColor(0);
		g.drawString(msgCannotConnect, x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
		
		if(GameCanvas.hasPointer)
			g.drawImage(menuImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
		
		for(int i = 0; i < num_players; i++)
			paintPlayer(g, i, 2);
	}
	
	private final void restoreState( Message msg )
	{
		leadSeat = msg.getInt("FirstSite");
		dealer = msg.getInt("ZhuangJia_Idx");
		clientState = msg.getInt("CurClientState");
		curWhosTurnIdx = msg.getInt("CurwhosTurn");
		b_firstStage = "1".equals( msg.getString("isFirstStage") );
		
		int usedTime = msg.getInt("CurwhosTurnUseTime");
		// The remaining turn time is derived from the maxChuPaiDelay already held, either the last
		// dealt value or the default 64.
		counter = maxChuPaiDelay - usedTime;
		m_turnStartCounter = counter;
		
		myTurnIdx = msg.getInt("myTurn");
		
		// replace the hand
		myCards.removeAllElements();
		final int cardsCount = msg.getInt("myCardsCount");
		final String cardList = msg.getString("myCards");
		String cards[] = new String[cardsCount];
		splitCards(cardList, cards, cardsCount);
		for(int i = 0; i < cards.length; i++)
		{
			// add card as normal
			Card card = new Card( cards[i] );
			insertCard(myCards, card);
		}
		
		playedTricks.removeAllElements();
		
		// set all the played cards
		int tricksCount;
		if ((tricksCount = msg.getInt("currTricksCount")) > 0) {
			String currTricks = msg.getString("currTricks");
			// Played tricks arrive as ','-separated tricks, each a ';'-separated card list.
			Vector tricks = split(currTricks, ',');
			for (int i = 0; i < tricks.size(); i++) {
				Vector trick = split((String) tricks.elementAt(i), ';');
				playedTricks.addElement( new Trick(trick, true) );
			}
		}
		
		for( int i = 0; i < cardsInHand.length; i++ )
		{
			cardsInHand[ i ] = msg.getInt("CardsCountInHand" + i);
		}
		
		flush();
	}
	
	public final void onMessage(Message msg) {
		final int cmd = msg.getCommand();
		
		if( cmd == 25 )
		{
			restoreState( msg );
			return;
		}
		
		switch(cmd) {
		case 616:
			onPlayMessage(msg);
			break;
		default:
			break;
		}
	}
	
	public final void releaseImages()
	{
		cardsImage = null;
		playImage = null;
		dialogImage = null;
		passImage = null;
	}
	
	// Total cards in all hands once another player has used at least 10 ticks of their turn
	public final int getCardsLeft()
	{
		// m_turnStartCounter - counter is the number of ticks used in the current turn, since both
		// are set to the same value when the turn starts.
		if(curWhosTurnIdx == -1 || curWhosTurnIdx == myTurnIdx
				|| m_turnStartCounter - counter < 10) return 0;
		
		int count = 0;
		if(cardsInHand != null) {
			for(int i = 0; i < cardsInHand.length; i++)
				count += cardsInHand[i];
		}
		return count;
	}
}
