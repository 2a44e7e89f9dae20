/*
 * Robolectric tests for LibraryActivity that store a verified origin in the "device" preferences,
 * build the activity, and then call its WebViewClient, WebChromeClient, download listener and
 * service-worker client directly instead of loading pages. enter sets the shared fields shelf, web
 * and client, so it must run before tap, press or browserAddress; each helper idles the main
 * looper so posted dialogs, toasts and started activities are visible to the next assertion.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import cn.syletia.reader.stub.ShadowServiceWorkerController;

/** The library screen, with Robolectric's ShadowWebView playing the WebView. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  /**
   * Every URL treated as on-site below is built from this origin, which saveSite stores.
   */
  private static final String BASE = "https://shelf.example.org";
  private Activity shelf;
  private WebView web;
  private WebViewClient client;

  @Before
  public void saveSite() {
    // commit writes at once, so the value is there before any test builds the activity and reads
    // it.
    RuntimeEnvironment.getApplication().getSharedPreferences("device", 0).edit()
        .putString("verifiedOrigin", BASE).commit();
  }

  private void enter(boolean offline) {
    // The "offline" extra decides whether the site root is loaded with "?offline=1".
    shelf = Robolectric.buildActivity(LibraryActivity.class,
        new Intent().putExtra("offline", offline)).setup().get();
    web = Host.find(shelf.getWindow().getDecorView(), WebView.class, any -> true);
    client = shadowOf(web).getWebViewClient();
  }

  /**
   * Simulates a main-frame, user-gesture, non-redirect navigation; true means the client kept the
   * WebView from loading it.
   */
  private boolean tap(String url) {
    boolean kept = client.shouldOverrideUrlLoading(web, Host.request(url, true, true, false));
    Host.idle();
    return kept;
  }

  /**
   * These toolbar buttons are found by content description, not by shown text.
   */
  private void press(String description) {
    Host.find(shelf.getWindow().getDecorView(), View.class,
        view -> description.equals(view.getContentDescription())).performClick();
    Host.idle();
  }

  private String browserAddress() {
    // Pages opened outside the app are expected as a chooser whose wrapped intent carries the
    // address.
    return Host.started(shelf, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
        .getDataString();
  }

  @Test
  public void enteringLoadsTheSiteAndTheMenuDoesWhatItSays() throws Exception {
    Activity home = Host.launch();
    Host.click(home.getWindow().getDecorView(), "离线书架");
    // Robolectric only records the start request, so the activity is built from the intent the
    // home screen sent.
    shelf = Robolectric.buildActivity(LibraryActivity.class, Host.started(home, LibraryActivity.class.getName()))
        .setup().get();
    web = Host.find(shelf.getWindow().getDecorView(), WebView.class, any -> true);
    assertEquals(BASE + "/?offline=1", shadowOf(web).getLastLoadedUrl());
    // The bare host name is expected among the shown texts.
    assertTrue(Host.texts(shelf.getWindow().getDecorView()).contains("shelf.example.org"));
    Host.click(home.getWindow().getDecorView(), "进入书房");
    enter(false);
    assertEquals(BASE + "/", shadowOf(web).getLastLoadedUrl());

    press("重新载入");
    // Reloading asks first: no reload happens until the positive button is tapped.
    assertEquals(0, shadowOf(web).getReloadInvocations());
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(1, shadowOf(web).getReloadInvocations());

    String[] expected = {BASE + "/?offline=1", BASE + "/"};
    // Menu item 1 is expected to load the offline root and item 0 the plain root; item 1 runs
    // first so the second assertion sees a changed URL.
    for (int item = 1; item >= 0; item--) {
      press("更多操作");
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
      assertEquals(expected[item == 1 ? 0 : 1], shadowOf(web).getLastLoadedUrl());
    }
    press("更多操作");
    // Item 2 asks before handing the root to a browser, and item 3 finishes the activity.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(BASE + "/", browserAddress());
    press("更多操作");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    assertTrue(shelf.isFinishing());
  }

  /**
   * A blocked request gets status 403 and an empty body.
   */
  private static void assertBlocked(WebResourceResponse response) throws IOException {
    assertEquals(403, response.getStatusCode());
    assertEquals(0, response.getData().available());
  }

  @Test
  public void requestsLeaveOnlyForTheSiteItself() throws Exception {
    enter(false);
    // The stub controller exposes the client the activity registered for service workers.
    ShadowServiceWorkerController.Controller workers =
        (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
    // A third-party script and the save-paper path are blocked both for the page and for its
    // service worker; the save-paper path is only handled as a tapped navigation.
    for (String url : new String[] {"https://cdn.example.net/app.js", BASE + "/_app/save-paper/" + "a".repeat(32)}) {
      assertBlocked(client.shouldInterceptRequest(web, Host.request(url, false, false, false)));
      assertBlocked(workers.client().shouldInterceptRequest(Host.request(url, false, false, false)));
    }
    // null lets the WebView fetch same-origin resources itself.
    assertNull(client.shouldInterceptRequest(web, Host.request(BASE + "/app.js", false, false, false)));
    assertNull(workers.client().shouldInterceptRequest(Host.request(BASE + "/sw.js", false, false, false)));
    assertFalse(workers.getServiceWorkerWebSettings().getAllowFileAccess());
  }

  @Test
  public void offSiteLinksAskAndJumpsAreOnlyToasted() {
    enter(false);
    assertTrue(tap("https://help.example.net/guide"));
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("https://help.example.net/guide", browserAddress());
    // A redirect without a gesture is still kept from loading but only shown as a toast, with no
    // dialog or activity.
    assertTrue(client.shouldOverrideUrlLoading(web, Host.request("https://help.example.net/x", true, false, true)));
    assertEquals("已阻止站外自动跳转或不安全地址", ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(shelf).getNextStartedActivity() == null);
  }

  /**
   * Confirms the newest dialog and returns the reader start it causes.
   */
  private Intent reader() {
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    return Host.started(shelf, PdfActivity.class.getName());
  }

  @Test
  public void siteFilesOpenTheReaderOrSaveAfterAsking() {
    enter(false);
    // A preview link opens the reader with "save" false, a download link with "save" true, and a
    // download started by the WebView also sets "save" with its URL as the file.
    assertTrue(tap(BASE + "/api/file/notes.pdf?preview=1"));
    Intent open = reader();
    assertEquals(BASE + "/api/file/notes.pdf?preview=1", open.getStringExtra("file"));
    assertFalse(open.getBooleanExtra("save", true));
    assertTrue(tap(BASE + "/api/file/notes.pdf?download=1"));
    assertTrue(reader().getBooleanExtra("save", false));
    shadowOf(web).getDownloadListener().onDownloadStart(BASE + "/api/file/notes.pdf", "agent", null, "application/pdf", 10);
    Intent download = reader();
    assertEquals(BASE + "/api/file/notes.pdf", download.getStringExtra("file"));
    assertTrue(download.getBooleanExtra("save", false));
  }

  /** Answers the page's readPaper calls with the PDF's metadata and slices. */
  private void servePaper(byte[] pdf, String sha256, boolean spoil) throws Exception {
    // A 32-character lower-case hex key, the form PaperTransfer.key accepts.
    String key = "0123456789abcdef0123456789abcdef";
    assertTrue(tap(BASE + "/_app/save-paper/" + key));
    // Tapping the save-paper link first evaluates the metadata script, offset -1, and waits for
    // its callback.
    assertEquals(PaperTransfer.script(key, -1), shadowOf(web).getLastEvaluatedJavascript());
    // The page answers with a JSON array of file name, byte length and SHA-256 hex.
    shadowOf(web).getLastEvaluatedJavascriptCallback()
        .onReceiveValue("[\"数理书房 期中卷.pdf\"," + pdf.length + ",\"" + sha256 + "\"]");
    Host.idle();
    // Each slice is requested at its offset and answered as a quoted Base64 string; idling lets
    // the activity evaluate the next request.
    for (int offset = 0; offset < pdf.length; offset += PaperTransfer.SLICE) {
      assertEquals(PaperTransfer.script(key, offset), shadowOf(web).getLastEvaluatedJavascript());
      byte[] slice = Arrays.copyOfRange(pdf, offset, Math.min(pdf.length, offset + PaperTransfer.SLICE));
      // Flipping the last bit of each slice keeps the lengths right while making the hash differ.
      if (spoil) slice[slice.length - 1] ^= 1;
      shadowOf(web).getLastEvaluatedJavascriptCallback()
          .onReceiveValue("\"" + Base64.getEncoder().encodeToString(slice) + "\"");
      Host.idle();
    }
  }

  @Test
  public void paperIsSavedOnlyWhenItsSlicesMatchTheHash() throws Exception {
    byte[] pdf = Pdfs.paper(60_000);
    enter(false);

    servePaper(pdf, Pdfs.sha256(pdf), true);
    // A spoiled transfer ends in a dialog and never asks where to save.
    assertEquals("未保存试卷", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertTrue(shadowOf(shelf).getNextStartedActivity() == null);

    servePaper(pdf, Pdfs.sha256(pdf), false);
    Intent create = Host.started(shelf, Intent.ACTION_CREATE_DOCUMENT);
    assertEquals("数理书房 期中卷.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
    // Host.saveTo answers the create request with a document whose written bytes are captured.
    ByteArrayOutputStream written = Host.saveTo(shelf, create, "paper");
    // The toast is awaited because the bytes may be written off the main thread.
    Host.await(() -> "试卷 PDF 已保存".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(pdf, written.toByteArray());
  }

  @Test
  public void uploadReachesThePageOnlyAfterAllowing() {
    enter(false);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // An open-mode chooser request accepting only PDFs.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"application/pdf"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
    Uri picked = Host.document("upload", null);
    // Slot 0 records the allowed run and slot 1 the refused run; "unanswered" shows whether the
    // callback has fired.
    Object[] given = new Object[2];
    for (int answer : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
      int slot = answer == AlertDialog.BUTTON_POSITIVE ? 0 : 1;
      given[slot] = "unanswered";
      // true means the client took the callback and will call it later.
      assertTrue(chrome.onShowFileChooser(web, files -> given[slot] = files, params));
      Intent chooser = Host.started(shelf, Intent.ACTION_OPEN_DOCUMENT);
      shadowOf(shelf).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
      // Picking a file alone does not answer the page; the confirmation dialog must come first.
      assertEquals("unanswered", given[slot]);
      Host.answer(answer);
    }
    // Allowing passes the picked URI; refusing passes null.
    assertArrayEquals(new Uri[] {picked}, (Uri[]) given[0]);
    assertNull(given[1]);
  }

  private void assertPanel(String title) {
    assertTrue(Host.screen(shelf).contains(title));
  }

  @Test
  public void failuresShowTheirPanelsAndTheBannerFollowsTheNetwork() {
    enter(false);
    WebResourceRequest page = Host.request(BASE + "/", true, false, false);
    // Each failure is expected to show its own panel: a host lookup error, HTTP 503 and 404 with
    // the code in the title, a certificate error and a crashed renderer.
    client.onReceivedError(web, page, new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "lookup"; }
    });
    assertPanel("暂时无法连接书房");
    for (int code : new int[] {503, 404}) {
      client.onReceivedHttpError(web, page, new WebResourceResponse("text/html", "utf-8", code, "Failed",
          Map.of(), new ByteArrayInputStream(new byte[0])));
      assertPanel("站点返回 " + code);
    }
    client.onReceivedSslError(web, new SslErrorHandler(), new SslError(SslError.SSL_UNTRUSTED,
        new SslCertificate("shelf", "shelf", "", ""), web.getUrl()));
    assertPanel("证书校验失败");
    // true tells the WebView the app handled the renderer's exit.
    assertTrue(client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    assertPanel("网页进程已退出");

    ConnectivityManager connectivity = shelf.getSystemService(ConnectivityManager.class);
    Network network = connectivity.getActiveNetwork();
    // Capabilities without INTERNET stand for offline, with it for online.
    NetworkCapabilities offline = ShadowNetworkCapabilities.newInstance();
    NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
    shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    for (NetworkCapabilities capabilities : new NetworkCapabilities[] {offline, online}) {
      shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
      // The registered network callbacks are called by hand with each state, and the banner is
      // expected only while offline.
      for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
        callback.onCapabilitiesChanged(network, capabilities);
      }
      Host.idle();
      assertEquals(capabilities == offline, Host.screen(shelf).contains("网络暂不可用"));
    }
    // Coming back online shows a toast rather than reloading the page.
    assertEquals("网络已恢复，当前页面不会自动刷新", ShadowToast.getTextOfLatestToast());
  }
}
