/*
 * Unit tests for Deck's static helpers over a per-deck answer state of characters: read rejects
 * any malformed state string and returns a blank one instead, count tallies entries, and next
 * picks the following question index with wrap-around or returns -1 when none qualifies.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeckTest {
  private static final char[] BLANK = "------------".toCharArray();

  @Test
  public void readFallsBackToBlankForAnyBadState() {
    assertArrayEquals("13----------".toCharArray(), Deck.read(0, "13----------"));
    // Each string differs from the accepted sample in one way: null, empty, too short, one
    // character too long, a '4' where the sample has '3', or a letter.
    for (String bad : new String[] {null, "", "13", "13----------0", "14----------", "1a----------"}) {
      assertArrayEquals(String.valueOf(bad), BLANK, Deck.read(0, bad));
    }
    // Deck 2's fallback is as long as pack(2), so the blank's length depends on the deck rather
    // than being fixed at twelve.
    assertEquals(Deck.pack(2).length, Deck.read(2, null).length);
  }

  @Test
  public void countTalliesAnsweredAndCorrect() {
    char[] answers = "13-3--------".toCharArray();
    // In "13-3" three entries are not dashes; with the flag set, the test expects only two of them
    // to count.
    assertEquals(3, Deck.count(0, answers, false));
    assertEquals(2, Deck.count(0, answers, true));
    assertEquals(0, Deck.count(0, BLANK, false));
  }

  @Test
  public void nextWrapsAroundInBothModes() {
    assertEquals(1, Deck.next(0, Deck.read(0, "1-----------"), 0, false));
    // Question 0 holds '1', questions 1 to 10 hold '0' and question 11 is still a dash.
    char[] answers = Deck.read(0, "1" + "0".repeat(10) + "-");
    assertEquals(11, Deck.next(0, answers, 1, false));
    assertEquals(11, Deck.next(0, answers, 11, false));
    assertEquals(2, Deck.next(0, answers, 11, true));
    assertEquals(-1, Deck.next(0, Deck.read(0, "1-----------"), 0, true));
    assertEquals(-1, Deck.next(0, Deck.read(0, "0".repeat(12)), 5, false));
  }
}
