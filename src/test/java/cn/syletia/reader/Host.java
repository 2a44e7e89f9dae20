/*
 * The host's part that Robolectric leaves to the test: starting the app from its launcher intent,
 * serving RenderService's binder to bindService as the system would, and running the main looper.
 */
package cn.syletia.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

final class Host {
  private Host() {}

  static Activity launch() throws ClassNotFoundException {
    Application app = RuntimeEnvironment.getApplication();
    serveRenderer();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> screen =
        Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
    idle();
    return activity;
  }

  static void serveRenderer() {
    Application app = RuntimeEnvironment.getApplication();
    Intent bind = new Intent(app, RenderService.class);
    RenderService service = Robolectric.setupService(RenderService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, while worker threads go on. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(15)) {
      idle();
      if (condition.getAsBoolean()) return;
    }
    throw new AssertionError("timed out");
  }

  /** A document that a documents provider known to the package manager serves. */
  static Uri document(String id, byte[] bytes) {
    Application app = RuntimeEnvironment.getApplication();
    ResolveInfo provider = new ResolveInfo();
    provider.providerInfo = new ProviderInfo();
    provider.providerInfo.authority = "org.example.files";
    provider.providerInfo.packageName = "org.example";
    provider.providerInfo.name = "Files";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(
        new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
    Uri uri = Uri.parse("content://org.example.files/document/" + id);
    if (bytes != null) shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
    return uri;
  }

  /** Clicks the nearest clickable view around the one that shows the text. */
  static void click(View root, String text) {
    View view = find(root, TextView.class, candidate -> text.contentEquals(candidate.getText()));
    while (!view.isClickable()) view = (View) view.getParent();
    view.performClick();
    idle();
  }

  static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
    if (type.isInstance(root) && match.test(type.cast(root))) return type.cast(root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, match);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Answers a create-document request with a document whose written bytes are returned. */
  static ByteArrayOutputStream saveTo(Activity from, Intent create, String id) {
    Uri target = document(id, null);
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(from.getContentResolver()).registerOutputStream(target, written);
    shadowOf(from).receiveResult(create, Activity.RESULT_OK, new Intent().setData(target));
    return written;
  }

  /** Taps the given button of the newest dialog. */
  static void answer(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    idle();
  }

  /** The next activity started for the action or the class, passing over the others. */
  static Intent started(Activity from, String what) {
    for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
      if (what.equals(next.getAction()) || next.getComponent() != null && what.equals(next.getComponent().getClassName())) return next;
    }
    throw new AssertionError(what + " not started");
  }

  /** A request as the WebView hands it to its clients. */
  static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, boolean redirect) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return redirect; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static String screen(Activity activity) {
    return String.join("\n", texts(activity.getWindow().getDecorView()));
  }

  /** Every text that the view and its children show, in order. */
  static List<String> texts(View view) {
    List<String> found = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return found;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      found.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return found;
  }
}
