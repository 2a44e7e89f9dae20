/*
 * Copies a PDF held by the page in a WebView into a document the user picks. start asks the page
 * script for metadata at offset -1, which creates a PaperTransfer, then fetches chunks at the
 * offsets it reports until accept says the transfer is complete. The bytes then wait in ready
 * while a create-document picker runs, and result writes them on a worker thread. Each run gets a
 * generation number, so late callbacks and timeouts from a cancelled run are ignored, and current
 * must stay true throughout.
 */
package cn.syletia.reader;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

final class PaperExport {
  private final BaseActivity activity;
  private final WebView web;
  private final BooleanSupplier current;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Runnable timeout = () -> fail("未能及时读取试卷，请保留生成页面后重试。");
  private PaperTransfer buffer;
  private byte[] ready;
  private String id;
  /**
   * Picker request code; each completed transfer moves it through 32001 to 32500, so result
   * ignores replies to an earlier picker.
   */
  private int request = 32_000;
  private int generation;
  private boolean writing;

  PaperExport(BaseActivity activity, WebView web, BooleanSupplier current) {
    this.activity = activity;
    this.web = web;
    this.current = current;
  }
  /**
   * writing keeps export blocked while a save runs, even after id and ready have been cleared.
   */
  boolean busy() { return id != null || writing; }
  void cancel() {
    // Raising generation makes every pending fetch and receive callback of the current run return
    // early.
    generation++;
    ui.removeCallbacks(timeout);
    if (buffer != null) buffer.clear();
    ready = null;
    id = null;
    buffer = null;
  }
  private void fail(String message) {
    cancel();
    if (current.getAsBoolean()) activity.notice("未保存试卷", message);
  }
  void start(String paperId) {
    if (!current.getAsBoolean()) return;
    if (busy()) { activity.notifyShort("请先完成上一次保存。"); return; }
    id = paperId;
    fetch(++generation, -1);
  }
  private void fetch(int token, int offset) {
    if (token != generation || id == null) return;
    if (!current.getAsBoolean()) { cancel(); return; }
    // A stalled WebView callback must never leave export permanently disabled.
    ui.removeCallbacks(timeout);
    // The timeout is set again for each request, so the 20 s limit applies to each chunk, not to
    // the whole transfer.
    ui.postDelayed(timeout, 20_000);
    try {
      web.evaluateJavascript(PaperTransfer.script(id, offset), result -> receive(token, offset, result));
    } catch (RuntimeException ignored) {
      // Release the export guard if the WebView cannot evaluate the script.
      fail("当前页面暂不可用，请重新打开试卷。");
    }
  }
  private void receive(int token, int offset, String result) {
    if (token != generation || id == null || ready != null) return;
    if (!current.getAsBoolean()) { cancel(); return; }
    try {
      // evaluateJavascript returns JSON text; a metadata reply may have at most 2048 characters
      // and a chunk reply at most 98,304.
      if (result == null || result.length() > (offset < 0 ? 2048 : 98_304)) throw new JSONException("invalid length");
      Object value = new JSONTokener(result).nextValue();
      if (offset < 0) {
        if (buffer != null || !(value instanceof JSONArray)) throw new JSONException("missing metadata");
        JSONArray meta = (JSONArray) value;
        // Metadata must be a three-element array of a string, an integer and a string, in that
        // order; anything else ends the run.
        if (meta.length() != 3 || !(meta.get(0) instanceof String)
            || !(meta.get(1) instanceof Integer) || !(meta.get(2) instanceof String))
          throw new JSONException("invalid metadata");
        buffer = new PaperTransfer(meta.getString(0), meta.getInt(1), meta.getString(2));
        if (meta.getInt(1) > 2_097_152) activity.notifyShort("正在核对试卷…");
      } else {
        if (buffer == null || !(value instanceof String)) throw new JSONException("missing chunk");
        if (buffer.accept(offset, (String) value)) {
          ready = buffer.finish();
          ui.removeCallbacks(timeout);
          request = request >= 32_500 ? 32_001 : request + 1;
          Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
              .putExtra(Intent.EXTRA_TITLE, buffer.name);
          // The assembled bytes are kept until the user picks or cancels a target.
          if (!Documents.launch(activity, create, request)) cancel();
          return;
        }
      }
      int next = buffer.offset();
      // The next request is queued on the main looper rather than started from inside this
      // callback.
      ui.post(() -> fetch(token, next));
    } catch (JSONException | RuntimeException ignored) {
      fail("试卷已关闭或内容不完整。请重新生成 PDF 并再次保存。");
    }
  }
  boolean result(int code, int result, Intent data) {
    if (code != request || ready == null) return false;
    if (result == Activity.RESULT_CANCELED || !current.getAsBoolean()) { cancel(); return true; }
    Uri[] targets = Documents.picked(activity, result, data, false, true);
    if (targets == null || targets.length != 1) {
      fail("所选位置没有文件写入权限，请换一个位置。");
      return true;
    }
    ContentResolver resolver = activity.getContentResolver();
    byte[] bytes = ready;
    buffer = null;
    ready = null;
    id = null;
    // The run's state passes to the worker, and busy() stays true through writing until the posted
    // block below clears it.
    writing = true;
    new Thread(() -> {
      boolean saved = false;
      try {
        // The wt mode opens the target for writing with truncation, so an existing file is
        // replaced rather than partly overwritten.
        try (OutputStream out = resolver.openOutputStream(targets[0], "wt")) {
          if (out == null) throw new IOException("file provider unavailable");
          out.write(bytes);
          out.flush();
        }
        saved = true;
      } catch (IOException | RuntimeException ignored) {
      } finally { Arrays.fill(bytes, (byte) 0); }
      // bytes were zero-filled in finally whatever the outcome; the flag is copied to a final
      // local for the posted lambda.
      boolean finished = saved;
      ui.post(() -> {
        writing = false;
        // writing is cleared before the liveness check, so a destroyed activity does not leave
        // export blocked.
        if (!activity.alive()) return;
        if (finished) activity.notifyShort("试卷 PDF 已保存");
        else activity.notice("保存没有完成",
            "请检查所选位置的剩余空间和写入权限，删除不完整的文件后重试。");
      });
    }, "Shuli-Paper-Write").start();
    return true;
  }
}
