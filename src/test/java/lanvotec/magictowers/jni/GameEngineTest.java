/*
 * Drives the shared game engine through whole games, with createNewGame dealing afresh before each
 * test. layout walks the three tower roots breadth-first and lists a card shared by two parents
 * only once. The tests check the shape of a deal, that a played card scores and undo restores it,
 * and how deck draws and the wild card change the hole card and the bonuses. They also check the
 * time bonus. clear is a bounded depth-first search that plays a deal through cardSelected,
 * showNextDeckCard and revertLastMove, with one static step budget shared by all its recursive
 * calls, and playRound redeals until the search succeeds.
 */
package lanvotec.magictowers.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest
{
	private GameEngine mEngine;

	@Before
	public void newGame()
	{
		mEngine = GameEngine.getInstance();
		mEngine.createNewGame();
	}

	private List<Node> allNodes()
	{
		return layout(mEngine);
	}

	/** The layout cards left, each once. */
	public static List<Node> layout(GameEngine aEngine)
	{
		List<Node> nodes = new ArrayList<Node>();
		LinkedList<Node> toDo = new LinkedList<Node>();
		for (Node root : new Node[] { aEngine.rootLeftNode(), aEngine.rootCenterNode(), aEngine.rootRightNode() })
		{
			// A cleared tower has a null root and is skipped, so a cleared game gives an empty
			// list.
			if (root != null)
				toDo.add(root);
		}
		while (!toDo.isEmpty())
		{
			Node node = toDo.pop();
			// Bottom cards lie under two towers and are reached twice; this check keeps each to
			// one entry, which the count of 28 relies on.
			if (!nodes.contains(node))
			{
				nodes.add(node);
				toDo.addAll(node.children());
			}
		}
		return nodes;
	}

	/** Suit and value, read from the engine now. */
	public static String key(Card aCard)
	{
		return aCard.suit() + " " + aCard.value();
	}

	private static int rank(Card aCard)
	{
		return aCard.value().Index();
	}

	private static boolean adjoins(Card a, Card b)
	{
		int d = Math.abs(rank(a) - rank(b));
		// Indexes that differ by 12 also adjoin: 3 and 4 give d = 1, 0 and 12 give d = 12, while 2
		// and 5 give 3 and don't adjoin.
		return d == 1 || d == 12;
	}

	/** True when the card may go onto the hole card: next in rank, or any after the wild card. */
	public static boolean follows(Card aCard, Card aHole)
	{
		return aHole.value() == Card.Value.ECardWild || adjoins(aCard, aHole);
	}

	/** A face-up layout card that may go to the hole now, or null. */
	private Node playable()
	{
		for (Node node : allNodes())
		{
			// A node with children is still covered by them, so only childless nodes are
			// candidates, and the first match in walk order is returned.
			if (!node.hasChildren() && follows(node.card(), mEngine.holeCard()))
				return node;
		}
		return null;
	}

	@Test
	public void aNewGameIsDealtIntoThreeTowers()
	{
		List<Node> nodes = allNodes();
		assertEquals(28, nodes.size());
		Set<String> cards = new HashSet<String>();
		int faceUp = 0;
		for (Node node : nodes)
		{
			cards.add(key(node.card()));
			assertEquals(!node.hasChildren(), node.card().faceUp());
			assertEquals(node.hasChildren(), !node.children().isEmpty());
			if (node.card().faceUp())
				faceUp++;
		}
		assertEquals(28, cards.size());
		// Ten cards have no children and so are face up.
		assertEquals(10, faceUp);
		assertEquals(23, mEngine.remainingDeck().length);
		assertTrue(mEngine.holeCard().faceUp());
		assertFalse(cards.contains(key(mEngine.holeCard())));
		assertEquals(Card.Suit.ESuitNone, mEngine.wildCard().suit());
		assertEquals(Card.Value.ECardWild, mEngine.wildCard().value());

		Node left = mEngine.rootLeftNode();
		assertSame(left, mEngine.rootLeftNode());
		assertEquals(0, left.row());
		assertEquals(2, left.children().size());
		Node bottom = left.children().get(1).children().get(1).children().get(1);
		assertEquals(3, bottom.row());
		// The bottom row's fourth card lies under both the left and the centre towers.
		assertEquals(2, bottom.parents().size());
		assertSame(bottom, mEngine.rootCenterNode().children().get(0).children().get(0).children().get(0));
		assertEquals(1, mEngine.gameRound());
		assertEquals(0, mEngine.gameScore());
	}

	@Test
	public void movesScoreAndUndoRestores()
	{
		Node node = playable();
		while (node == null)
		{
			mEngine.showNextDeckCard();
			node = playable();
		}
		Card hole = mEngine.holeCard();
		String holeBefore = key(hole);
		Card card = node.card();
		int runBefore = mEngine.cardRun();
		assertTrue(mEngine.cardSelected(card));
		assertEquals(runBefore + 1, mEngine.cardRun());
		// Each layout move lengthens the run and scores 100 times the new run: with runBefore 0,
		// the run becomes 1 and the score 100.
		assertEquals(100L * (runBefore + 1), mEngine.gameScore());
		assertEquals(key(card), key(mEngine.holeCard()));

		mEngine.revertLastMove();
		// Undo brings back a score of 0 and the old hole card, and returns the played card to the
		// layout face up.
		assertEquals(0, mEngine.gameScore());
		assertEquals(holeBefore, key(mEngine.holeCard()));
		assertTrue(card.faceUp());

		// A covered card is refused.
		Node covered = mEngine.rootCenterNode();
		assertFalse(mEngine.cardSelected(covered.card()));
		assertEquals(holeBefore, key(mEngine.holeCard()));
	}

	@Test
	public void theDeckAndTheWildCard()
	{
		Card[] deck = mEngine.remainingDeck();
		mEngine.showNextDeckCard();
		assertEquals(key(deck[0]), key(mEngine.holeCard()));
		assertEquals(22, mEngine.remainingDeck().length);
		assertEquals(0, mEngine.cardRun());
		// The deck bonus is 500 per card left, so one draw leaves 22 × 500 = 11000; a draw also
		// resets the run to 0.
		assertEquals(22 * 500, mEngine.deckCardsLeftBonus());

		assertEquals(5000, mEngine.wildCardBonus());
		assertTrue(mEngine.cardSelected(mEngine.wildCard()));
		assertEquals(Card.Value.ECardWild, mEngine.holeCard().value());
		assertEquals(0, mEngine.wildCardBonus());
		assertEquals(0, mEngine.gameScore());
		// The wild card can be played once: afterwards its bonus is 0, it has added nothing to the
		// score, and a second play is refused.
		assertFalse(mEngine.cardSelected(mEngine.wildCard()));
		// Any face-up card follows the wild card.
		for (Node node : allNodes())
		{
			if (!node.hasChildren())
			{
				assertTrue(mEngine.cardSelected(node.card()));
				break;
			}
		}
		// Undos go back in reverse order: first the layout move, then the wild play, which
		// restores its 5000 bonus, then the draw, which puts the same card back on top of 23.
		mEngine.revertLastMove();
		mEngine.revertLastMove();
		assertEquals(5000, mEngine.wildCardBonus());
		mEngine.revertLastMove();
		assertEquals(23, mEngine.remainingDeck().length);
		assertEquals(key(deck[0]), key(mEngine.remainingDeck()[0]));

		while (!mEngine.isDeckEmpty())
			mEngine.showNextDeckCard();
		assertEquals(0, mEngine.remainingDeck().length);
	}

	/**
	 * Shared by every call of one search, so it limits the total steps over all branches, not the
	 * depth; the public clear resets it.
	 */
	private static int sBudget;

	/**
	 * Depth-first search, with undo, for moves that clear every tower: layout moves are tried
	 * first, the wild card and the deck only when none is left. The search gives up after
	 * aBudget steps. The moves found are a card's key, "wild" or "deck".
	 */
	public static boolean clear(GameEngine aEngine, int aBudget, LinkedList<String> aMoves)
	{
		sBudget = aBudget;
		return clear(aEngine, aMoves);
	}

	private static boolean clear(GameEngine e, LinkedList<String> aMoves)
	{
		if (layout(e).isEmpty())
			return true;
		// Each visited position costs one step, and once the budget is spent every deeper call
		// fails and its caller undoes its move.
		if (--sBudget < 0)
			return false;
		boolean moved = false;
		for (Node node : layout(e))
		{
			if (!node.hasChildren() && follows(node.card(), e.holeCard()))
			{
				moved = true;
				aMoves.add(key(node.card()));
				e.cardSelected(node.card());
				if (clear(e, aMoves))
					return true;
				// Undo and removeLast keep the engine and the move list in step, so after a failed
				// branch the position is as before and the next candidate is still valid.
				e.revertLastMove();
				aMoves.removeLast();
			}
		}
		// The wild card and a draw are tried only when no layout card could be played at all, not
		// when layout branches merely failed; the wild card is tried before the deck.
		if (!moved && e.wildCardBonus() > 0)
		{
			aMoves.add("wild");
			e.cardSelected(e.wildCard());
			if (clear(e, aMoves))
				return true;
			e.revertLastMove();
			aMoves.removeLast();
		}
		if (!moved && !e.isDeckEmpty())
		{
			aMoves.add("deck");
			e.showNextDeckCard();
			if (clear(e, aMoves))
				return true;
			e.revertLastMove();
			aMoves.removeLast();
		}
		// Every branch tried has been undone, so the engine is back where this call found it.
		return false;
	}

	/** Deals until the search clears a deal. */
	static boolean playRound(GameEngineTest aTest)
	{
		for (int tries = 0; tries < 40; tries++)
		{
			if (clear(aTest.mEngine, 3000, new LinkedList<String>()))
				return true;
			aTest.mEngine.createNewGame();
		}
		return false;
	}

	@Test
	public void towersClearAndRoundsComplete()
	{
		assertTrue(playRound(this));
		assertNull(mEngine.rootLeftNode());
		assertNull(mEngine.rootCenterNode());
		assertNull(mEngine.rootRightNode());
		int bonus = mEngine.timeBonus();
		long score = mEngine.gameScore();
		// The round bonus is 1000 per round: 1000 in round 1 and 2000 after createNextLevel, which
		// keeps the score and deals 28 new cards.
		assertEquals(1000, mEngine.roundNumberBonus());

		mEngine.createNextLevel();
		assertEquals(2, mEngine.gameRound());
		assertEquals(score, mEngine.gameScore());
		assertEquals(2000, mEngine.roundNumberBonus());
		assertEquals(28, allNodes().size());
		// The bonus was read without the timer being started in this test, so it was still 20000.
		assertEquals(20000, bonus);
	}

	@Test
	public void theTimeBonusFallsOnlyWhileRunning() throws Exception
	{
		assertEquals(20000, mEngine.timeBonus());
		mEngine.restartGameTimer();
		Thread.sleep(1100);
		// After just over a second of running, the bonus has fallen by at least 100 from 20000.
		assertTrue(mEngine.timeBonus() <= 19900);
		mEngine.pauseGame();
		assertTrue(mEngine.isGamePaused());
		int paused = mEngine.timeBonus();
		Thread.sleep(1100);
		assertEquals(paused, mEngine.timeBonus());
		mEngine.resumeGame();
		assertFalse(mEngine.isGamePaused());
	}
}
