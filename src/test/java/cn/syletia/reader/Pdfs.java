/* Small PDFs made with PDFBox for the tests, and papers as the library page hands them out. */
package cn.syletia.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

final class Pdfs {
  private Pdfs() {}

  static byte[] pages(int count) throws IOException {
    return save(count, false);
  }

  static byte[] locked() throws IOException {
    return save(1, true);
  }

  /** A paper as the library page hands it out: the PDF 1.7 header, filler and %%EOF. */
  static byte[] paper(int size) {
    byte[] bytes = new byte[size];
    Arrays.fill(bytes, (byte) 'x');
    System.arraycopy("%PDF-1.7\n".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 9);
    System.arraycopy("%%EOF\r\n".getBytes(StandardCharsets.US_ASCII), 0, bytes, size - 7, 7);
    return bytes;
  }

  static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  private static byte[] save(int count, boolean locked) throws IOException {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int i = 0; i < count; i++) {
        PDPage page = new PDPage(PDRectangle.A5);
        document.addPage(page);
        // A black mark in the middle of each page; the rest has no fill.
        try (PDPageContentStream mark = new PDPageContentStream(document, page)) {
          mark.addRect(160, 250, 100, 100);
          mark.fill();
        }
      }
      if (locked) document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
      document.save(out);
      return out.toByteArray();
    }
  }
}
