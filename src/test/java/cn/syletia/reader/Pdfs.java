/* Small PDFs made with PDFBox for the tests. */
package cn.syletia.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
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

  private static byte[] save(int count, boolean locked) throws IOException {
    try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int i = 0; i < count; i++) document.addPage(new PDPage(PDRectangle.A5));
      if (locked) document.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
      document.save(out);
      return out.toByteArray();
    }
  }
}
