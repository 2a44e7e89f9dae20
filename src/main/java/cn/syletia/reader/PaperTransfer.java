/*
 * Assembles a PDF sent as consecutive Base64 slices into a fixed-size buffer and checks it against
 * a declared SHA-256 before handing it out. key pulls a 32-hex transfer key from an owned
 * save-paper path, and script builds the JavaScript that asks the page's matching link for one
 * slice. A transfer is built from title, size and hash, and callers feed slices in order through
 * accept, starting at offset(), until it returns true, then call finish once. clear abandons a
 * transfer at any point and zeroes the buffer.
 */
package cn.syletia.reader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Collects ordered PDF slices and verifies them against the expected SHA-256.
final class PaperTransfer {
  static final int LIMIT = 16 * 1024 * 1024;
  static final int SLICE = 48 * 1024;
  static final String PREFIX = "/_app/save-paper/";
  private static final Pattern PATH = Pattern.compile(PREFIX + "([0-9a-f]{32})");
  private static final Pattern DIGEST = Pattern.compile("[0-9a-f]{64}");

  final String name;
  private final byte[] sheet;
  private final String sha256;
  private final MessageDigest digest;
  private int pos;
  private boolean ended;

  /**
   * Returns null unless origin owns the URI, it has no query or fragment, and its raw path is
   * exactly the prefix followed by 32 lowercase hex digits.
   */
  static String key(final Origin origin, final URI uri) {
    if (origin != null && origin.owns(uri) && uri.getRawQuery() == null && uri.getRawFragment() == null) {
      final Matcher match = PATH.matcher(uri.getRawPath());
      if (match.matches()) {
        return match.group(1);
      }
    }
    return null;
  }

  static String script(final String key, final int index) {
    // Restricting the key to hex digits keeps it from closing the quoted selector or the string
    // around it; index must lie from -1 to LIMIT-1.
    if (key == null || !key.matches("[0-9a-f]{32}") || index < -1 || index >= LIMIT) {
      throw new IllegalArgumentException();
    }
    return "(function(){var a=document.querySelector('a[data-paper-key=\"" + key
        + "\"]');return a&&typeof a.readPaper==='function'?a.readPaper(" + index + "):null;})()";
  }

  PaperTransfer(final String title, final int size, final String sha256) {
    // Titles must start with a fixed prefix, end in .pdf and stay within 180 chars; size must be
    // 64 bytes to LIMIT, and the hash 64 lowercase hex digits.
    if (title == null || title.length() > 180 || !title.startsWith("数理书房") || !title.endsWith(".pdf")
        || size < 64 || size > LIMIT || sha256 == null || !DIGEST.matcher(sha256).matches()) {
      throw new IllegalArgumentException();
    }
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (final NoSuchAlgorithmException failure) {
      throw new AssertionError(failure);
    }
    // Dots in the stem are replaced so only the final extension remains.
    final String stem = title.substring(0, title.length() - 4).replace('.', '_');
    final String name = Origin.filename(null, stem + ".pdf");
    // The stem passes through Origin.filename, and the result is rejected if it no longer ends in
    // .pdf.
    if (!name.endsWith(".pdf")) {
      throw new IllegalArgumentException();
    }
    this.name = name;
    this.sha256 = sha256;
    sheet = new byte[size];
  }

  int offset() {
    return pos;
  }

  /**
   * Each slice must start exactly where the last ended and decode to min(SLICE, remaining) bytes;
   * a full 49152-byte slice needs 65536 Base64 chars, and a final 100-byte slice needs 136.
   */
  boolean accept(final int offset, final String data) {
    if (ended || offset != pos || pos >= sheet.length || data == null) {
      throw new IllegalArgumentException();
    }
    final int max = Math.min(SLICE, sheet.length - pos);
    if (data.length() != ((max + 2) / 3) * 4) {
      throw new IllegalArgumentException();
    }
    final byte[] piece = Base64.getDecoder().decode(data);
    if (piece.length != max) {
      throw new IllegalArgumentException();
    }
    // The first slice must begin with the PDF 1.7 header; the 64-byte minimum size guarantees it
    // holds at least nine bytes.
    if (pos == 0 && !"%PDF-1.7\n".equals(
        new String(piece, 0, 9, StandardCharsets.US_ASCII))) {
      throw new IllegalArgumentException();
    }
    // Hashing each slice as it arrives leaves finish only the comparison.
    digest.update(piece);
    System.arraycopy(piece, 0, sheet, pos, max);
    pos += max;
    return pos == sheet.length;
  }

  byte[] finish() {
    if (ended || pos != sheet.length) {
      throw new IllegalArgumentException();
    }
    ended = true;
    // Trailing line breaks after %%EOF are skipped.
    int end = sheet.length;
    // At most six trailing CR or LF bytes are dropped, so end - 5 stays inside a buffer of at
    // least 64 bytes.
    while (end > sheet.length - 6 && (sheet[end - 1] == '\n' || sheet[end - 1] == '\r')) {
      end--;
    }
    final String tail = new String(sheet, end - 5, 5, StandardCharsets.US_ASCII);
    final byte[] expected = new byte[32];
    for (int i = 0; i < expected.length; i++) {
      // Each pair of hex digits becomes one byte, so "ff" becomes -1.
      expected[i] = (byte) Integer.parseInt(sha256.substring(i * 2, i * 2 + 2), 16);
    }
    if (!tail.equals("%%EOF") || !MessageDigest.isEqual(expected, digest.digest())) {
      // A failed check zeroes the buffer before throwing, so no unverified bytes remain.
      Arrays.fill(sheet, (byte) 0);
      throw new IllegalArgumentException();
    }
    // Returns the internal buffer itself, not a copy.
    return sheet;
  }

  void clear() {
    // Setting ended makes any later accept or finish throw.
    ended = true;
    Arrays.fill(sheet, (byte) 0);
  }
}
