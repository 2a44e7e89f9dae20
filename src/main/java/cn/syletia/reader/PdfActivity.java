/*
 * Opens a document for reading, or saves a copy of it, when it comes either from a content Uri
 * passed by another screen or from a remote address on the current origin. onCreate checks access,
 * builds the views and queues stage on a single worker thread. stage copies or fetches the bytes
 * into a temporary cache file, or gets an entry whose file may be null for a save-only request,
 * and posts that entry to the UI thread. PDFs are then drawn one page at a time through a bound
 * RenderService, and serial discards stale results. Other entries, or any entry when download is
 * set, go to a system save chooser whose result streams the bytes to the picked destination. The
 * flags prepared, chooser, writing, busy and bound gate every action, and controls() recomputes
 * button states from them after each change.
 */
package cn.syletia.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfActivity extends BaseActivity {
    /**
     * Request code that ties onActivityResult to the chooser launched in save().
     */
    private static final int SAVE = 82;

    /**
     * A single thread, so staging, page rendering and saving run one after another and never
     * overlap; later tasks queue behind stage.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Transfer stream = new Transfer();

    /**
     * Comes from the "save" extra; when true the loaded entry goes to the save flow instead of the
     * renderer, until the preview button clears it.
     */
    private boolean download;
    private boolean prepared;
    /**
     * True from launching the save chooser until its result arrives; it blocks a second launch.
     */
    private boolean chooser;
    /**
     * True while a copy is being saved; it blocks rendering, jumping and another save, and makes
     * back() ask before leaving.
     */
    private boolean writing;
    /**
     * True while a page render is in flight.
     */
    private boolean busy;
    /**
     * True only between a successful bindService and unbind(); connection callbacks ignore events
     * when it is false.
     */
    private boolean bound;

    private Transfer.Entry entry;
    private IBinder channel;
    /**
     * Written on the worker and read in onDestroy on the UI thread; volatile lets onDestroy see
     * the latest file so it can delete it.
     */
    private volatile File staging;

    /**
     * Zero until the first render reports the page count.
     */
    private int pages;
    private int position;
    /**
     * Incremented for every render request and every unbind, so a result from an older request no
     * longer matches and is dropped.
     */
    private int serial;

    private FrameLayout space;
    private PageCanvas canvas;
    private View overlay;
    private ProgressBar progress;
    private TextView filename;
    private TextView status;
    private TextView previous;
    private TextView next;
    private TextView number;
    private View saveButton;

    /**
     * Passes the Uri as intent data with a read grant so the new activity can open it.
     */
    static void local(BaseActivity from, Uri document) {
        from.startActivity(new Intent(from, PdfActivity.class)
                .setData(document).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Does nothing if there is no origin or the origin refuses the address; the address travels as
     * an ASCII string and is parsed again in onCreate.
     */
    static void cloud(BaseActivity from, URI book, boolean saveAfterLoad) {
        Origin origin = from.site();
        if (origin == null || !origin.transferable(book)) return;
        from.startActivity(new Intent(from, PdfActivity.class)
                .putExtra("file", book.toASCIIString())
                .putExtra("save", saveAfterLoad));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        privacy();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        Uri selected = intent.getData();
        URI book = Origin.https(intent.getStringExtra("file"));
        Origin origin = site();
        // A content Uri must pass Documents.allowed, and otherwise the origin must accept the
        // address; if either check fails, the activity finishes before any view is built.
        boolean permitted = selected != null
                ? Documents.allowed(this, selected, false)
                : origin != null && origin.transferable(book);
        if (!permitted) {
            finish();
            return;
        }
        download = intent.getBooleanExtra("save", false);
        // Saved state wins after recreation; on a first start, Origin.page(book) is made
        // zero-based, so a value of 5 gives index 4.
        position = state != null ? state.getInt("index", 0) : Origin.page(book) - 1;
        build();
        String session;
        // The cookie is read on the UI thread before the worker starts; a local document has no
        // address, so its session stays null, and a failure shows an error and never starts
        // staging.
        try {
            session = book == null ? null : CookieManager.getInstance()
                    .getCookie(Origin.withoutFragment(book));
        } catch (RuntimeException ignored) {
            error("无法读取书房会话，请返回书房检查登录状态。");
            return;
        }
        worker.execute(() -> stage(selected, origin, book, session));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Keeps the current page so a recreated activity renders the same one.
        state.putInt("index", position);
        super.onSaveInstanceState(state);
    }

    private void stage(Uri selected, Origin origin, URI book, String session) {
        // Becomes true only after the entry is built and posted; the finally block deletes the
        // staged file whenever this stays false.
        boolean handled = false;
        try {
            stream.check();
            Transfer.Entry ready = null;
            // Only save-only requests for remote documents try inspect first; a non-null result
            // skips the temporary copy entirely.
            if (book != null && download)
                ready = stream.inspect(origin, book, session);
            if (ready == null) {
                // The file is published to staging before any bytes are written, so onDestroy can
                // delete a partial copy.
                File temporary = File.createTempFile("shuli-file-", ".tmp", getCacheDir());
                staging = temporary;
                stream.check();
                if (selected == null) {
                    ready = stream.fetch(origin, book, session, temporary, this::update);
                } else {
                    try (InputStream source = getContentResolver().openInputStream(selected);
                         OutputStream target = new BufferedOutputStream(new FileOutputStream(temporary))) {
                        stream.copy(source, target, -1L, temporary, this::update);
                    }
                    // A content Uri is accepted only when the copied bytes pass the header check,
                    // and the entry is then marked as a PDF.
                    if (!Transfer.hasPdfHeader(temporary))
                        throw new Transfer.Fault("没有识别到有效的 PDF 文件头。");
                    ready = new Transfer.Entry(Documents.label(this, selected), "application/pdf",
                            temporary, true);
                }
            }
            stream.check();
            Transfer.Entry loaded = ready;
            handled = true;
            // If the activity died or the transfer stopped while this was queued, the file is
            // deleted here because nothing else will take it over.
            runOnUiThread(() -> {
                if (!alive() || stream.stopped()) {
                    if (loaded.file != null) loaded.file.delete();
                    return;
                }
                prepared = true;
                entry = loaded;
                filename.setText(loaded.name);
                enabled(saveButton, true);
                // A PDF opened for reading goes to the renderer; anything else shows the save card
                // and launches the chooser at once.
                if (!download && loaded.isPdf) openRenderer();
                else {
                    offerSave();
                    save();
                }
            });
        } catch (Exception failure) {
            // Fault messages are shown as they are; any other exception gets a general message
            // chosen by whether the source was remote or a content Uri.
            String reason = failure instanceof Transfer.Fault
                    ? failure.getMessage()
                    : selected == null
                    ? "未能安全地读取整个文件，请检查网络、登录状态和剩余空间。"
                    : "请确认文件未移动、授权有效，且本机有足够的临时空间。";
            runOnUiThread(() -> {
                if (!alive() || stream.stopped()) return;
                error(reason);
            });
        } finally {
            /* The staged copy is kept only once it has been handed to the UI thread. */
            if ((!handled || stream.stopped()) && staging != null) staging.delete();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the transfer, interrupts the worker, drops the renderer, deletes the last staged
        // file and clears the canvas bitmap.
        stream.cancel();
        worker.shutdownNow();
        unbind();
        File unfinished = staging;
        if (unfinished != null) unfinished.delete();
        if (canvas != null) canvas.show(null);
        super.onDestroy();
    }

    @Override
    void back() {
        // While a save is running, leaving needs confirmation because the destination may keep a
        // partial file.
        if (writing) confirm("中止另存？", "保存位置可能留下未完成的文件。",
                "中止并返回", this::finish);
        else finish();
    }

    /* Interface construction. */

    private void build() {
        LinearLayout root = column();
        LinearLayout header = top("读取文档", this::back);
        // The cast relies on top() placing a TextView at child index 1 of the header.
        filename = (TextView) header.getChildAt(1);
        filename.setTextSize(15);
        saveButton = iconButton("另存一份", Glyph.DOWN, this::save);
        enabled(saveButton, false);
        header.addView(saveButton, size(dp(48), dp(48)));
        root.addView(header, size(MATCH, WRAP));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 lets update show progress in tenths of a percent.
        progress.setMax(1000);
        progress.setIndeterminate(true);
        root.addView(progress, size(MATCH, dp(3)));

        space = new FrameLayout(this);
        // Canvas gestures call the same previous and next page actions as the pager buttons.
        canvas = new PageCanvas(this, () -> render(position - 1), () -> render(position + 1));
        space.addView(canvas, new FrameLayout.LayoutParams(MATCH, MATCH));
        root.addView(space, rest());

        status = text(download ? "正在检查文件信息…" : "正在准备临时副本…",
                12, MUTED, false);
        status.setGravity(Gravity.CENTER);
        pad(status, 12, 8);
        root.addView(status, size(MATCH, WRAP));

        LinearLayout pager = row();
        pager.setBackgroundColor(WHITE);
        pad(pager, 6, 4);
        previous = small("上一页", () -> render(position - 1));
        next = small("下一页", () -> render(position + 1));
        number = small("跳页", this::jump);
        pager.addView(previous, size(WRAP, WRAP));
        pager.addView(number, share());
        pager.addView(next, size(WRAP, WRAP));
        root.addView(pager, size(MATCH, WRAP));
        page(root);
        controls();
    }

    private void controls() {
        // Paging needs a known page count, no render or save in flight and a connected renderer;
        // saving does not depend on the renderer.
        boolean ready = prepared && pages > 0 && !writing && !busy && channel != null;
        enabled(previous, ready && position > 0);
        enabled(next, ready && position + 1 < pages);
        enabled(number, ready);
        enabled(saveButton, prepared && !busy && !writing && !chooser);
        // Position 2 of 10 pages shows "3 / 10".
        if (pages > 0) number.setText((position + 1) + " / " + pages);
        canvas.setEnabled(ready);
    }

    /**
     * Called from the worker, so the change is posted to the UI thread; 512 of 2048 bytes sets the
     * bar to 250, and a total below 1 keeps it indeterminate with only the completed size shown.
     */
    private void update(long completed, long total) {
        runOnUiThread(() -> {
            if (!alive() || stream.stopped()) return;
            progress.setVisibility(View.VISIBLE);
            progress.setIndeterminate(total < 1);
            if (total > 0)
                progress.setProgress((int) Math.min(1000, completed * 1000d / total));
            status.setText((writing ? "另存中  " : "读取中  ") + bytes(completed)
                    + (total > 0 ? " / " + bytes(total) : ""));
        });
    }

    /* Status surfaces shown over the document area. */

    private void clearOverlay() {
        if (overlay != null) {
            space.removeView(overlay);
            overlay = null;
        }
    }

    private void message(String title, String text, String action, Runnable click,
                         boolean alternateSave) {
        clearOverlay();
        LinearLayout wrapper = column();
        gap(wrapper, 8);
        LinearLayout body = card();
        body.addView(badge(Glyph.PDF, BLUE, LIGHT), size(dp(43), dp(43)));
        gap(body, 14);
        copy(body, title, 19, NAVY, true);
        gap(body, 9);
        copy(body, text, 14, MUTED, false);
        gap(body, 16);
        body.addView(primary(action, click), size(MATCH, WRAP));
        // Error cards for an already loaded entry add a way to save it anyway.
        if (alternateSave && entry != null) {
            gap(body, 8);
            body.addView(secondary("另存副本", this::save), size(MATCH, WRAP));
        }
        // When saving was requested for a PDF with a local copy, a preview button clears download
        // and switches to the renderer.
        if (entry != null && entry.file != null && entry.isPdf && !alternateSave && download) {
            gap(body, 8);
            body.addView(secondary("先预览 PDF", () -> {
                download = false;
                openRenderer();
            }), size(MATCH, WRAP));
        }
        wrapper.addView(body);
        overlay = scroll(wrapper);
        overlay.setBackgroundColor(BG);
        space.addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void offerSave() {
        progress.setVisibility(View.INVISIBLE);
        // The status text depends on whether a local temporary copy exists or the bytes will be
        // fetched again when saving.
        status.setText(entry.file == null ? "原生下载将直接写入指定位置" : "关闭此页将清理临时副本");
        message(
                "选择保存位置", entry.name + "\n" + bytes(entry.size), "选择位置", this::save, false);
        controls();
    }

    private void error(String reason) {
        if (!alive()) return;
        // Resets busy so controls() reflects that no render is running anymore.
        busy = false;
        progress.setVisibility(View.INVISIBLE);
        status.setText("未完成读取");
        message("暂时无法打开", reason, "返回", this::back, entry != null);
        controls();
    }

    /* Rendering service binding and page navigation. */

    private void unbind() {
        // Bumping serial invalidates any render still in flight, and the null channel makes render
        // refuse new work.
        serial += 1;
        channel = null;
        if (bound) {
            bound = false;
            try {
                // An IllegalArgumentException from unbindService, which it throws for a connection
                // that is not registered, is swallowed.
                unbindService(connection);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void remoteFailure() {
        // Guarded by bound so only the first failure callback unbinds and reports.
        if (bound && alive()) {
            unbind();
            error("系统未能解析这份文档，已停止隔离阅读进程。");
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after unbind is ignored; otherwise the stored position is
            // rendered.
            if (alive() && bound) {
                channel = service;
                render(position);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            remoteFailure();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            remoteFailure();
        }

        @Override
        public void onNullBinding(ComponentName name) {
            remoteFailure();
        }
    };

    private void openRenderer() {
        // The bound check prevents a second bind, and writing delays preview until the save
        // finishes.
        if (!alive() || entry == null || bound || writing) return;
        clearOverlay();
        status.setText("正在打开隔离阅读器…");
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        try {
            bound = bindService(new Intent(this, RenderService.class), connection,
                    Context.BIND_AUTO_CREATE);
        } catch (RuntimeException ignored) {
            bound = false;
        }
        if (!bound) error("此设备暂不支持独立 PDF 阅读进程。");
    }

    /**
     * Before the count is known, any non-negative target is sent; the renderer's result index then
     * becomes the position, not the target.
     */
    private void render(int target) {
        if (!alive() || channel == null || entry == null || busy || writing || target < 0
                || pages > 0 && target >= pages) return;
        int task = ++serial;
        // The width is at least 1 pixel so the renderer never receives zero.
        int measuredWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        // Copied because channel may be nulled on the UI thread while the worker runs.
        IBinder renderer = channel;
        busy = true;
        controls();
        status.setText("正在绘制页面…");
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        worker.execute(() -> {
            String outcome;
            try {
                RenderService.Result result =
                        RenderService.read(renderer, entry.file, target, measuredWidth);
                runOnUiThread(() -> {
                    // A result from a superseded request has its bitmap recycled instead of shown.
                    if (!alive() || serial != task) {
                        result.bitmap.recycle();
                        return;
                    }
                    busy = false;
                    pages = result.count;
                    position = result.index;
                    clearOverlay();
                    progress.setVisibility(View.INVISIBLE);
                    canvas.show(result.bitmap);
                    canvas.setContentDescription("第 " + (position + 1) + " 页，共 " + pages + " 页");
                    status.setText("双击或双指缩放，原比例左右滑动翻页，点页码跳转");
                    controls();
                });
                return;
            } catch (Exception | OutOfMemoryError failure) {
                outcome = failure instanceof Transfer.Fault
                        ? failure.getMessage()
                        : "解析此页失败。请检查文件是否损坏或加密，或返回书房尝试分段预览。";
            }
            runOnUiThread(() -> {
                if (!alive() || task != serial) return;
                // A failed page drops the renderer connection before showing the error.
                unbind();
                error(outcome);
            });
        });
    }

    private void jump() {
        if (pages < 1 || busy || writing) return;
        EditText page = input("1 – " + pages,
                Integer.toString(position + 1), InputType.TYPE_CLASS_NUMBER, 10);
        page.selectAll();
        LinearLayout content = column();
        pad(content, 19, 14);
        content.addView(page, size(MATCH, WRAP));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("跳转到指定页")
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("跳转", null)
                .show();
        // The listener replaces the default one after show(), so invalid input keeps the dialog
        // open; with 10 pages, "0", "12" or non-numeric text (parsed as -1) shows the field error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int requested;
            try {
                requested = Integer.parseInt(page.getText().toString());
            } catch (NumberFormatException invalid) {
                requested = -1;
            }
            if (requested < 1 || requested > pages) {
                page.setError("请输入 1 到 " + pages + " 之间的页码");
                return;
            }
            dismissKeyboard(page);
            dialog.dismiss();
            render(requested - 1);
        });
    }

    /* Saving a copy to a user-selected location. */

    private void save() {
        if (!alive() || chooser || entry == null || writing || busy) return;
        // Chooser state comes from whether the launch succeeded, so a failed launch leaves saving
        // enabled.
        chooser = Documents.launch(this, Documents.create(entry), SAVE);
        controls();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent response) {
        super.onActivityResult(request, result, response);
        // Ignores unrelated requests and results that arrive when no chooser is pending.
        if (request != SAVE || !chooser || entry == null) return;
        chooser = false;
        // A null result means cancelled or not writable; only an OK result that failed this way is
        // explained to the user.
        Uri[] destinations = Documents.picked(this, result, response, false, true);
        if (destinations == null) {
            controls();
            if (result == Activity.RESULT_OK)
                notice("尚未保存",
                        "未取得系统对目标文档的写入许可，请重新选择。");
            return;
        }
        URI book = Origin.https(getIntent().getStringExtra("file"));
        Origin origin = site();
        String session = null;
        // Without a local copy, the bytes must be fetched again, so the address and cookie are
        // checked once more before writing.
        if (entry.file == null) {
            if (origin == null || !origin.transferable(book)) {
                controls();
                notice("地址已更改", "请重新进入书房。");
                return;
            }
            try {
                session = CookieManager.getInstance().getCookie(Origin.withoutFragment(book));
            } catch (RuntimeException ignored) {
                controls();
                notice("会话不可用",
                        "请回到书房重新登录。");
                return;
            }
        }
        // Set before the worker starts, so controls() blocks paging, jumping and a second save at
        // once.
        writing = true;
        controls();
        Uri destination = destinations[0];
        String finalSession = session;
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        status.setText("正在另存…");
        worker.execute(() -> {
            String outcome = null;
            try {
                // Mode "wt" opens the destination for writing and truncates any earlier content.
                if (entry.file == null)
                    stream.receive(origin, book, finalSession, entry,
                            () -> getContentResolver().openOutputStream(destination, "wt"),
                            this::update);
                else {
                    try (InputStream source = new BufferedInputStream(new FileInputStream(entry.file));
                         OutputStream target = getContentResolver().openOutputStream(destination, "wt")) {
                        // Here the known entry size is passed along with the copy, unlike the
                        // content Uri copy in stage.
                        stream.copy(source, target, entry.size, null, this::update);
                    }
                }
            } catch (Exception failure) {
                outcome = failure instanceof Transfer.Fault ? failure.getMessage() : "请检查网络、写入授权和剩余空间。";
            }
            String completion = outcome;
            runOnUiThread(() -> {
                if (!alive() || stream.stopped()) return;
                writing = false;
                controls();
                progress.setVisibility(View.INVISIBLE);
                if (completion != null) {
                    status.setText("未完成另存");
                    notice("保存失败", completion + "目标位置可能保留了未完成的文件。");
                    return;
                }
                status.setText("已保存到所选位置");
                // After saving, a PDF being read stays open; a save-only request shows a short
                // notice and closes the screen.
                if (!download && entry.isPdf) return;
                notifyShort("已保存到所选位置");
                finish();
            });
        });
    }
}
