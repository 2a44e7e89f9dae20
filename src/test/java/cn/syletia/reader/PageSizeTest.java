/*
 * Unit tests for PageSize.fit, which scales a page to a target width under separate caps and
 * refuses a zero dimension.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PageSizeTest {
  @Test
  public void eachCapBoundsThePage() {
    PageSize width = PageSize.fit(460, 800, 400);
    assertEquals(920, width.width);
    assertEquals(1600, width.height);
    PageSize pixels = PageSize.fit(612, 792, 1080);
    assertEquals(1430, pixels.width);
    assertEquals(1851, pixels.height);
    // A tall strip is bounded by MAX_SIDE on its height, with width scaled by the same ratio.
    PageSize side = PageSize.fit(100, 8000, 1080);
    assertEquals(PageSize.MAX_SIDE, side.height);
    assertEquals(40, side.width);
    assertThrows(IllegalArgumentException.class, () -> PageSize.fit(0, 10, 1080));
  }
}
