/*
 * Runs the home screen's site check, the library WebView's PDF hand-off and saving a downloaded
 * file against two HTTPS processes started once per class. One is the library site serving a temp
 * folder; the other is Sites' own page, which lacks the marker. Tests share the "device"
 * preferences, whose verifiedOrigin key holds the saved site, and each test sets or checks that
 * key itself. Both processes are destroyed after the last test.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that talk to the library site, against its stand-in run as a process of its own. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest {
  /**
   * The served folder: paper.pdf has two pages and notes.pdf one; the last test appends to
   * notes.pdf.
   */
  private static File files;
  private static Process library;
  private static Process other;
  /**
   * Origins are written without a trailing slash, the form compared with verifiedOrigin; the
   * browser intent adds the slash.
   */
  private static String base;
  private static String otherBase;

  /**
   * Sites.start returns only after the child prints ready, so both sites listen before any test
   * runs.
   */
  @BeforeClass
  public static void startSites() throws Exception {
    files = Files.createTempDirectory("site").toFile();
    Files.write(new File(files, "paper.pdf").toPath(), Pdfs.pages(2));
    Files.write(new File(files, "notes.pdf").toPath(), Pdfs.pages(1));
    int port = Sites.freePort();
    library = Sites.start(cn.syletia.reader.stub.LibrarySite.class, port, files.getPath());
    base = "https://127.0.0.1:" + port;
    int otherPort = Sites.freePort();
    other = Sites.start(Sites.class, otherPort);
    otherBase = "https://127.0.0.1:" + otherPort;
  }

  @AfterClass
  public static void stopSites() {
    library.destroy();
    other.destroy();
  }

  private static SharedPreferences store() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("device", 0);
  }

  /**
   * Types into the first EditText found, then presses the verify-and-connect button.
   */
  private static void check(Activity home, String address) {
    Host.find(home.getWindow().getDecorView(), EditText.class, any -> true).setText(address);
    Host.click(home.getWindow().getDecorView(), "验证并连接");
  }

  private static void await(Activity activity, String text) throws InterruptedException {
    Host.await(() -> Host.screen(activity).contains(text));
  }

  @Test
  public void setupSavesOnlyASiteWithTheMarker() throws Exception {
    Activity home = Host.launch();
    Host.click(home.getWindow().getDecorView(), "核对书房网址");
    check(home, otherBase);
    await(home, "未识别到独立书房的服务标识");
    // Accepting the unmarked-site dialog opens that address in a browser through a chooser.
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    Intent chooser = Host.started(home, Intent.ACTION_CHOOSER);
    Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Uri.parse(otherBase + "/"), browser.getData());
    // A fresh free port has no listener, so the secure connection fails and verifiedOrigin must
    // still be unset.
    check(home, "https://127.0.0.1:" + Sites.freePort());
    await(home, "无法建立安全连接");
    assertNull(store().getString("verifiedOrigin", null));

    check(home, base);
    await(home, "服务标识已匹配");
    // Only after the marker matches and the dialog is accepted is base saved and LibraryActivity
    // started.
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(base, store().getString("verifiedOrigin", null));
    Host.started(home, LibraryActivity.class.getName());
  }

  @Test
  public void replacingASiteClearsCookiesBeforeSaving() throws Exception {
    store().edit().putString("verifiedOrigin", otherBase).commit();
    CookieManager cookies = CookieManager.getInstance();
    cookies.setCookie(otherBase, "session=old");
    assertNotNull(cookies.getCookie(otherBase));
    // Holds the cookie as seen at the moment the preference changes. It starts non-null, so the
    // final assertion also fails if no save happens.
    String[] atSave = {"not saved"};
    SharedPreferences.OnSharedPreferenceChangeListener listener =
        (preferences, key) -> atSave[0] = cookies.getCookie(otherBase);
    store().registerOnSharedPreferenceChangeListener(listener);
    Activity home = Host.launch();
    Host.click(home.getWindow().getDecorView(), "更换地址");
    check(home, base);
    await(home, "服务标识已匹配");
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    // Waits for the save itself; by then the listener must have seen the old site's cookies
    // already gone.
    Host.await(() -> base.equals(store().getString("verifiedOrigin", null)));
    assertNull(atSave[0]);
  }

  @Test
  public void sitePdfFromTheLibraryReachesItsFirstPage() throws Exception {
    store().edit().putString("verifiedOrigin", base).commit();
    Host.serveRenderer();
    Activity shelf = Robolectric.buildActivity(LibraryActivity.class).setup().get();
    WebView web = Host.find(shelf.getWindow().getDecorView(), WebView.class, any -> true);
    // A true result means the app takes the preview link itself. Accepting its dialog starts the
    // reader, which must reach page 1 of paper.pdf's two.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        Host.request(base + "/api/file/paper.pdf?preview=1", true, true, false)));
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    Activity reader = Robolectric.buildActivity(PdfActivity.class, Host.started(shelf, PdfActivity.class.getName())).setup().get();
    await(reader, "1 / 2");
  }

  /**
   * Starts a download of name from the saved site into a reader, then waits until that reader
   * starts another activity, which pick answers as a create-document request.
   */
  private static Activity save(String name) throws Exception {
    Activity home = Host.launch();
    PdfActivity.cloud((BaseActivity) home, URI.create(base + "/api/file/" + name + "?download=1"), true);
    Activity reader = Robolectric.buildActivity(PdfActivity.class, Host.started(home, PdfActivity.class.getName())).setup().get();
    Host.await(() -> shadowOf(reader).peekNextStartedActivity() != null);
    return reader;
  }

  private static ByteArrayOutputStream pick(Activity reader) {
    return Host.saveTo(reader, Host.started(reader, Intent.ACTION_CREATE_DOCUMENT), "saved");
  }

  @Test
  public void savingASiteFileWritesItsBytesUnlessItChanged() throws Exception {
    store().edit().putString("verifiedOrigin", base).commit();
    Activity reader = save("paper.pdf");
    ByteArrayOutputStream written = pick(reader);
    Host.await(reader::isFinishing);
    // The written bytes must match the served file exactly, and the reader finishes afterwards.
    assertArrayEquals(Files.readAllBytes(new File(files, "paper.pdf").toPath()), written.toByteArray());

    Activity changed = save("notes.pdf");
    // Appending once the reader has asked for a location, but before one is picked, changes the
    // content and so the site's ETag, a SHA-256 of it. The reader must then warn that the file was
    // updated and stay open.
    Files.write(new File(files, "notes.pdf").toPath(), new byte[] {'\n'}, StandardOpenOption.APPEND);
    pick(changed);
    Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("文件已更新"));
    assertFalse(changed.isFinishing());
  }
}
