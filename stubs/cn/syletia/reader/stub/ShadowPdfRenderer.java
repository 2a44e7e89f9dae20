/*
 * Stand-in for the host's android.graphics.pdf.PdfRenderer and its Page, which cannot open a
 * document under Robolectric. Registered as a Robolectric shadow in robolectric.properties. The
 * work is handed on to Apache PDFBox: the document is read from the given descriptor, a page
 * reports its width and height in points, and render draws the page, fitted to the whole bitmap,
 * over what the bitmap already holds. A password-protected document throws SecurityException, as
 * PdfRenderer does.
 */
package cn.syletia.reader.stub;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    try {
      document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    } catch (InvalidPasswordException locked) {
      throw new SecurityException("password required or incorrect password");
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private ShadowPdfRenderer owner;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      owner = Shadow.extract(renderer);
      this.index = index;
    }

    private PDPage page() {
      return owner.document.getPage(index);
    }

    private boolean sideways() {
      return page().getRotation() % 180 != 0;
    }

    @Implementation
    protected int getIndex() {
      return index;
    }

    @Implementation
    protected int getWidth() {
      return (int) (sideways() ? page().getCropBox().getHeight() : page().getCropBox().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return (int) (sideways() ? page().getCropBox().getWidth() : page().getCropBox().getHeight());
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
      int width = destination.getWidth();
      int height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      // PDFBox first clears with the background colour, so the page goes on a clear layer that is
      // then drawn over the bitmap's pixels.
      BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = layer.createGraphics();
      graphics.setBackground(new Color(0, true));
      try {
        new PDFRenderer(owner.document).renderPageToGraphics(index, graphics,
            (float) width / getWidth(), (float) height / getHeight());
      } catch (IOException failure) {
        throw new IllegalStateException(failure);
      } finally {
        graphics.dispose();
      }
      Graphics2D over = image.createGraphics();
      over.drawImage(layer, 0, 0, null);
      over.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
