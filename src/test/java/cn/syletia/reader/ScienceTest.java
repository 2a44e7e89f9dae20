/*
 * Checks Science.evaluate's grammar, its degree and radian modes and its error messages, and
 * Science.format's rounding. Several results are compared with zero tolerance.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ScienceTest {
  /**
   * The second argument true selects degrees, so sin(180) is exactly 0; false, as in the radian
   * cases below, reads angles as radians.
   */
  private static double deg(String expression) {
    return Science.evaluate(expression, true);
  }

  private static String error(String expression) {
    return assertThrows(IllegalArgumentException.class, () -> deg(expression)).getMessage();
  }

  @Test
  public void precedenceAssociativityAndSigns() {
    assertEquals(14, deg("2+3×4"), 0);
    assertEquals(5, deg("10 - 2 - 3"), 0);
    // ^ is right-associative and binds tighter than a leading minus: 2^3^2 is 2^9 = 512, −2^2 is
    // −4, and 8÷2^3 is 8÷8 = 1.
    assertEquals(512, deg("2^3^2"), 0);
    assertEquals(-4, deg("−2^2"), 0);
    assertEquals(0.5, deg("2^-1"), 0);
    assertEquals(64, deg("(−8)^2"), 0);
    assertEquals(1, deg("8÷2^3"), 0);
    assertEquals(0.003, deg("1.5e-3*2"), 1e-15);
    assertEquals(Math.PI * Math.E, deg("π×（e）"), 0);
  }

  @Test
  public void functionsInDegreesAndRadiansHitQuarterTurnsExactly() {
    // Math.sin(Math.PI) alone gives about 1.2e-16, so these zero-tolerance checks need exact
    // values at multiples of 90 degrees or of π/2.
    assertEquals(0, deg("sin(180)"), 0);
    assertEquals(0, deg("cos(90)"), 0);
    assertEquals(-1, deg("sin(270)"), 0);
    assertEquals(0, deg("tan(-180)"), 0);
    assertEquals(0.5, deg("sin(30)"), 1e-15);
    assertEquals(0, Science.evaluate("sin(pi)", false), 0);
    assertEquals(0, Science.evaluate("cos(π/2)", false), 0);
    assertEquals(Math.sin(90), Science.evaluate("sin(90)", false), 0);
    assertEquals(90, deg("asin(1)"), 0);
    assertEquals(Math.PI / 4, Science.evaluate("atan(1)", false), 0);
    // log is base 10, so the sum is 3 + 1 − 1 = 3.
    assertEquals(3, deg("log(1000)") + deg("ln(e)") - deg("abs(−1)"), 0);
    assertEquals(3, deg("√(9)") * deg("sqrt(1)") * deg("exp(0)"), 0);
  }

  @Test
  public void errorsNameTheirPositionWhereTheyHaveOne() {
    // Positions are 1-based and may lie one past the end, as 5 for the unclosed (1+2. Forty
    // opening parentheses fail at the 35th.
    assertTrue(error("2 3").startsWith("\u7b2c 3 \u4f4d"));
    assertTrue(error("(1+2").startsWith("\u7b2c 5 \u4f4d"));
    assertTrue(error("√9").startsWith("\u7b2c 2 \u4f4d"));
    assertTrue(error("1+sin").startsWith("\u7b2c 6 \u4f4d"));
    assertTrue(error("2e+").startsWith("\u7b2c 4 \u4f4d"));
    assertTrue(error("1+.").startsWith("\u7b2c 4 \u4f4d"));
    assertTrue(error("1+*").startsWith("\u7b2c 3 \u4f4d"));
    assertTrue(error("(".repeat(40) + "1").startsWith("\u7b2c 35 \u4f4d"));
    // These errors carry no position. There are twelve inputs but eleven distinct messages, so
    // exactly two of them share one.
    String[] plain = {" ", "1".repeat(179), "1/0", "0^-1", "(−8)^0.5", "tan(90)", "asin(2)", "sqrt(−1)", "ln(0)",
        "foo(1)", "1e400", "exp(1000)"};
    Set<String> messages = new HashSet<>();
    for (String expression : plain) {
      String message = error(expression);
      assertTrue(expression, !message.startsWith("\u7b2c "));
      messages.add(message);
    }
    assertEquals(11, messages.size());
  }

  @Test
  public void formatRoundsToTwelveDigits() {
    // Results keep twelve significant digits: 0.30000000000000004 becomes 0.3, and 123456789012.3
    // becomes 123456789012. 1e12 needs a thirteenth digit and turns to E notation; 1e-8 does too,
    // while 1e-7 stays plain.
    assertEquals("0.3", Science.format(0.1 + 0.2));
    assertEquals("0", Science.format(-0.0));
    assertEquals("123456789012", Science.format(123456789012.3));
    assertEquals("1E+12", Science.format(1e12));
    assertEquals("1E-8", Science.format(1e-8));
    assertEquals("-0.0000001", Science.format(-1e-7));
  }
}
