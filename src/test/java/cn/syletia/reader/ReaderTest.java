/*
 * Drives the PDF reader end to end in Robolectric. Each test opens a PDF built by Pdfs through the
 * home screen's document picker. It then checks the reader's screen text by polling rather than
 * once. Pages are turned by buttons, by the jump dialog and by a swipe, and the saved copy is
 * compared byte for byte with the input.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Reading a local PDF, from the home screen's picker to the drawn pages, and saving a copy. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
  /**
   * The PdfActivity built by the latest open; a second open in the same test replaces it.
   */
  private Activity reader;

  /**
   * The picker's answer carries the URI registered under id 1, so the home screen passes that
   * document on in the reader intent, from which the reader is built and set up.
   */
  private void open(byte[] bytes) throws Exception {
    Activity home = Host.launch();
    Uri picked = Host.document("1", bytes);
    Host.click(home.getWindow().getDecorView(), "阅读 PDF");
    Intent picker = Host.started(home, Intent.ACTION_OPEN_DOCUMENT);
    shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    reader = Robolectric.buildActivity(PdfActivity.class, Host.started(home, PdfActivity.class.getName())).setup().get();
  }

  private void await(String text) throws InterruptedException {
    Host.await(() -> Host.screen(reader).contains(text));
  }

  /**
   * One drag along the view's middle line: down at from, a move halfway, up at to, 10 ms apart. At
   * width 400 it goes from 80 to 320, with the move at 200.
   */
  private void swipe(View view, float from, float to) {
    long start = SystemClock.uptimeMillis();
    float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, to, y, 0));
  }

  @Test
  public void pagesTurnByButtonsJumpAndSwipe() throws Exception {
    open(Pdfs.pages(3));
    await("1 / 3");
    View canvas = Host.find(reader.getWindow().getDecorView(), PageCanvas.class, any -> true);
    Bitmap drawn = ReflectionHelpers.getField(canvas, "page");
    // Pdfs draws only a square at 160–260 by 250–350 on an A5 page of 420 by 595 points. The
    // corner stays white, and the centre, near 210 by 297, falls in the black square at any scale.
    assertEquals(Color.WHITE, drawn.getPixel(3, 3));
    assertEquals(Color.BLACK, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
    Host.click(reader.getWindow().getDecorView(), "下一页");
    await("2 / 3");
    Host.click(reader.getWindow().getDecorView(), "上一页");
    await("1 / 3");

    Host.click(reader.getWindow().getDecorView(), "1 / 3");
    AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
    EditText page = Host.find(jump.getWindow().getDecorView(), EditText.class, any -> true);
    // Page 4 of 3 is refused: the field gets an error and the dialog stays open. Entering 3 then
    // jumps.
    page.setText("4");
    jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertNotNull(page.getError());
    assertTrue(jump.isShowing());
    page.setText("3");
    jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await("3 / 3");

    assertEquals("第 3 页，共 3 页", canvas.getContentDescription());
    // Dragging rightward from 20 % to 80 % of the width turns back a page, 3 to 2.
    swipe(canvas, canvas.getWidth() * 0.2f, canvas.getWidth() * 0.8f);
    await("2 / 3");
  }

  @Test
  public void lockedPdfAndOtherFilesAreRefused() throws Exception {
    // A password-protected PDF and a text file without a PDF header each get their own refusal
    // message.
    open(Pdfs.locked());
    await("此 PDF 已加密或限制读取");
    open("plain text, not a PDF".getBytes());
    await("没有识别到有效的 PDF 文件头");
  }

  @Test
  public void savedCopyHoldsThePdfBytes() throws Exception {
    byte[] pdf = Pdfs.pages(2);
    open(pdf);
    await("1 / 2");
    Host.find(reader.getWindow().getDecorView(), View.class,
        view -> "另存一份".equals(view.getContentDescription())).performClick();
    // The create-document answer named 2 returns what the reader wrote, which must equal the input
    // PDF's bytes.
    ByteArrayOutputStream written =
        Host.saveTo(reader, Host.started(reader, Intent.ACTION_CREATE_DOCUMENT), "2");
    await("已保存到所选位置");
    assertArrayEquals(pdf, written.toByteArray());
  }
}
