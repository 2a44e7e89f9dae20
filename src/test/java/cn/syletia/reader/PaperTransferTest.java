/*
 * Unit tests for PaperTransfer: the key taken from a save-paper URL, the page scripts built from a
 * key and offset, the constructor's checks on name, size and hash, and the accept and finish steps
 * that take Base64 slices in order and then verify the PDF header, the SHA-256 and the end mark.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class PaperTransferTest {
  private static final Origin SITE = Origin.parse("https://site.example");
  private static final String KEY = "0123456789abcdef0123456789abcdef";

  /**
   * Base64 of the SLICE-sized chunk starting at from, cut short at the end of the array.
   */
  private static String slice(byte[] bytes, int from) {
    return Base64.getEncoder().encodeToString(
        Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + PaperTransfer.SLICE)));
  }

  @Test
  public void keyAndScriptTakeOnlyWellFormedKeys() {
    // Only a lower-case 32-hex key on the same site with no query is taken.
    assertEquals(KEY, PaperTransfer.key(SITE, URI.create("https://site.example/_app/save-paper/" + KEY)));
    assertNull(PaperTransfer.key(SITE, URI.create("https://site.example/_app/save-paper/" + KEY + "?x=1")));
    assertNull(PaperTransfer.key(SITE, URI.create("https://site.example/_app/save-paper/" + KEY.toUpperCase())));
    assertNull(PaperTransfer.key(SITE, URI.create("https://other.example/_app/save-paper/" + KEY)));
    assertTrue(PaperTransfer.script(KEY, -1).contains("a[data-paper-key=\"" + KEY + "\"]"));
    assertTrue(PaperTransfer.script(KEY, 7).contains("readPaper(7)"));
    // Refused: a key carrying script text, an offset below -1 or equal to LIMIT, a name without
    // the prefix, a non-PDF name, a size of 63 and an upper-case hash.
    for (Runnable refused : new Runnable[] {() -> PaperTransfer.script("x'];alert(1)//", 0),
        () -> PaperTransfer.script(KEY, -2), () -> PaperTransfer.script(KEY, PaperTransfer.LIMIT),
        () -> new PaperTransfer("试卷.pdf", 100, "0".repeat(64)),
        () -> new PaperTransfer("数理书房 试卷.txt", 100, "0".repeat(64)),
        () -> new PaperTransfer("数理书房 试卷.pdf", 63, "0".repeat(64)),
        () -> new PaperTransfer("数理书房 试卷.pdf", 100, "F".repeat(64))}) {
      assertThrows(IllegalArgumentException.class, refused::run);
    }
    // Dots in the name's base become underscores while ".pdf" stays.
    assertEquals("数理书房 v1_2.pdf", new PaperTransfer("数理书房 v1.2.pdf", 100, "0".repeat(64)).name);
  }

  @Test
  public void slicesComeInOrderAtTheirLengthsAfterThePdfHeader() throws Exception {
    // SLICE + 100 bytes take two slices.
    byte[] bytes = Pdfs.paper(PaperTransfer.SLICE + 100);
    PaperTransfer transfer = new PaperTransfer("数理书房 卷.pdf", bytes.length, Pdfs.sha256(bytes));
    // A slice at the wrong offset, truncated Base64 and finishing before all bytes are in are all
    // refused.
    assertThrows(IllegalArgumentException.class, () -> transfer.accept(1, slice(bytes, 0)));
    assertThrows(IllegalArgumentException.class, () -> transfer.accept(0, slice(bytes, 0).substring(4)));
    assertThrows(IllegalArgumentException.class, () -> transfer.finish());
    // accept returns false while bytes remain and true on the last slice.
    assertFalse(transfer.accept(0, slice(bytes, 0)));
    assertEquals(PaperTransfer.SLICE, transfer.offset());
    // The last 100 bytes encode as 34 four-character Base64 groups, 136 characters.
    assertEquals(136, slice(bytes, PaperTransfer.SLICE).length());
    assertTrue(transfer.accept(PaperTransfer.SLICE, slice(bytes, PaperTransfer.SLICE)));
    assertArrayEquals(bytes, transfer.finish());
    // finish succeeds only once.
    assertThrows(IllegalArgumentException.class, () -> transfer.finish());

    byte[] other = Pdfs.paper(100);
    // Changing a header byte makes the first slice fail even though the hash matches those bytes.
    other[5] = '4';
    PaperTransfer wrongHeader = new PaperTransfer("数理书房 卷.pdf", 100, Pdfs.sha256(other));
    assertThrows(IllegalArgumentException.class, () -> wrongHeader.accept(0, slice(other, 0)));
  }

  @Test
  public void finishChecksTheHashAndTheEndMark() throws Exception {
    byte[] bytes = Pdfs.paper(100);
    PaperTransfer wrongHash = new PaperTransfer("数理书房 卷.pdf", 100, Pdfs.sha256(Pdfs.paper(101)));
    // accept does not check the hash: every slice is taken and only finish fails.
    assertTrue(wrongHash.accept(0, slice(bytes, 0)));
    assertThrows(IllegalArgumentException.class, wrongHash::finish);

    byte[] unended = Pdfs.paper(100);
    // Byte 95 lies near the end of the 100 bytes, so altering it breaks the end mark while the
    // hash still matches.
    unended[95] = 'X';
    PaperTransfer noEnd = new PaperTransfer("数理书房 卷.pdf", 100, Pdfs.sha256(unended));
    assertTrue(noEnd.accept(0, slice(unended, 0)));
    assertThrows(IllegalArgumentException.class, noEnd::finish);
  }
}
