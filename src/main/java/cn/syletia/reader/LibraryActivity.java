/*
 * Shows one library site in a restricted WebView and keeps all navigation, subresource and
 * service-worker traffic inside that origin. onCreate builds the toolbar, progress bar, offline
 * banner and holder, then attachBrowser configures the WebView and home loads the base address,
 * either normally or with ?offline=1. ReaderClient decides each navigation: off-origin links go to
 * a confirmed external browser, save-paper links go to PaperExport, and transferable files go to
 * PdfActivity. ReaderChrome handles progress, fullscreen media and file picking. The shared fields
 * browser, problem, pendingUpload, custom and paper are checked through current() and reset by
 * discard, home and onPageStarted, so a stale page or a destroyed WebView never receives results.
 * A default-network callback is registered in onResume and removed in onPause to keep the offline
 * banner in step with connectivity.
 */
package cn.syletia.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;

public final class LibraryActivity extends BaseActivity {
    /**
     * Library origin that every ownership test in access, current() and ReaderClient compares
     * against. onCreate finishes at once when site() yields null.
     */
    private Origin root;
    /**
     * The only live WebView. Callbacks compare their view against it, and discard sets it to null
     * first, so late events from a destroyed instance are ignored.
     */
    private WebView browser;
    private LinearLayout toolbar;
    private TextView network;
    private FrameLayout holder;
    private ProgressBar progress;
    /**
     * Error panel laid over the WebView inside holder. While it is non-null, reload skips its
     * confirmation and PaperExport's gate refuses work.
     */
    private ScrollView problem;
    private View custom;
    private WebChromeClient.CustomViewCallback customClose;
    /**
     * File-chooser callback that is still owed an answer. The WebView expects exactly one value,
     * so every path clears this field before handing over files or null.
     */
    private ValueCallback<Uri[]> pendingUpload;
    private AlertDialog uploadDialog;
    private boolean allowMany;
    /**
     * Request code of the latest picker launch. onActivityResult ignores results carrying any
     * other code.
     */
    private int uploadId = 1700;
    /**
     * Whether the offline shelf is shown. It survives recreation through the saved state, is
     * reused by reload, and is recomputed from the query in onPageStarted.
     */
    private boolean offlineRequested;
    /**
     * Last known connectivity. It starts true, so a first check that finds the network up shows no
     * "restored" notice.
     */
    private boolean online = true;
    /**
     * Whether networkObserver is registered. It prevents double registration across resume cycles
     * and mutes callbacks that arrive after onPause.
     */
    private boolean listening;
    private ConnectivityManager connectivity;
    private PaperExport paper;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        privacy();
        root = site();
        if (root == null) { finish(); return; }
        // A fresh launch reads the intent extra, while a recreated activity uses the saved flag,
        // so the user returns to whichever shelf was last loaded.
        offlineRequested = saved == null
                ? getIntent().getBooleanExtra("offline", false) : saved.getBoolean("offline");
        toolbar = top(root.host, this::back);
        // Child index 1 of the bar returned by top() is used as the title text.
        TextView title = (TextView) toolbar.getChildAt(1);
        title.setTextSize(14);
        title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        title.setContentDescription("当前书房 " + root.host);
        toolbar.addView(iconButton("重新载入", Glyph.REFRESH, this::reload), size(dp(46), dp(46)));
        toolbar.addView(iconButton("更多操作", Glyph.MENU, this::menu), size(dp(46), dp(46)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setProgressTintList(ColorStateList.valueOf(BLUE));
        progress.setMax(100);
        network = text("", 13, NAVY, false);
        pad(network, 15, 9);
        network.setBackgroundColor(0xFFFDF1DA);
        network.setVisibility(View.GONE);
        holder = new FrameLayout(this);
        LinearLayout page = column();
        page.addView(toolbar, size(MATCH, WRAP));
        page.addView(progress, size(MATCH, dp(2)));
        page.addView(network, size(MATCH, WRAP));
        page.addView(holder, rest());
        page(page);
        connectivity = getSystemService(ConnectivityManager.class);
        // If WebView setup throws, discard drops the half-built instance. With browser then null,
        // the error panel offers the external browser instead of the offline shelf.
        try {
            attachBrowser();
            home(offlineRequested);
        } catch (RuntimeException | LinkageError e) {
            discard();
            issue("系统网页组件不可用", "请更新 Android System WebView，或在外部浏览器打开已核对的书房主页。");
        }
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putBoolean("offline", offlineRequested);
    }

    @Override protected void onResume() {
        super.onResume();
        if (browser != null) browser.onResume();
        if (root == null) return;
        // If registration throws, listening stays false and the next onResume tries again.
        // refreshNetwork still runs once so the banner matches the current state.
        if (connectivity != null && !listening) {
            try {
                connectivity.registerDefaultNetworkCallback(networkObserver);
                listening = true;
            } catch (RuntimeException ignored) { }
        }
        refreshNetwork();
    }

    @Override protected void onPause() {
        if (listening && connectivity != null) {
            // listening is cleared before unregistering, so a wake() already queued on the UI
            // thread finds it false and does nothing.
            listening = false;
            try { connectivity.unregisterNetworkCallback(networkObserver); }
            catch (RuntimeException ignored) { }
        }
        if (browser != null) browser.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        discard();
        super.onDestroy();
    }

    /**
     * Media view and upload callback are closed first, so the page gets its callbacks while the
     * WebView still exists. browser is nulled before destroy, so current() and every client
     * callback treat the old instance as stale. Called on destroy, on failed startup and after a
     * renderer crash.
     */
    private void discard() {
        hideMedia();
        clearUpload();
        if (paper != null) {
            paper.cancel();
            paper = null;
        }
        WebView old = browser;
        browser = null;
        if (old != null) {
            holder.removeView(old);
            try { old.destroy(); } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Network callbacks arrive off the main thread. wake() moves the work to the UI thread and
     * re-checks alive() and listening, because the activity may have paused or finished in
     * between.
     */
    private final ConnectivityManager.NetworkCallback networkObserver =
            new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { wake(); }
        @Override public void onLost(Network network) { wake(); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { wake(); }
        private void wake() { runOnUiThread(() -> {
            if (alive() && listening) refreshNetwork();
        }); }
    };

    /**
     * A missing active network gives null capabilities, which counts as not ready, as does a
     * network without INTERNET. A lookup that throws leaves both the banner and online unchanged.
     * The toast appears only on an offline-to-online transition, and the page is never reloaded.
     */
    private void refreshNetwork() {
        if (network == null || connectivity == null) return;
        boolean ready;
        try {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(
                    connectivity.getActiveNetwork());
            ready = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) { return; }
        if (!ready) network.setText("网络暂不可用，已保留当前页面。可在右上角打开离线书架。");
        network.setVisibility(ready ? View.GONE : View.VISIBLE);
        if (ready && !online) notifyShort("网络已恢复，当前页面不会自动刷新");
        online = ready;
    }

    // Blocks every request outside the library origin, apart from opaque subframe documents.
    private static WebResourceResponse access(Origin root, WebResourceRequest request) {
        String raw = request.getUrl().toString();
        URI uri = Origin.https(raw);
        // Paths under /_app/save-paper/ are refused even on the library origin. They can therefore
        // act only through the tapped main-frame navigation handled in shouldOverrideUrlLoading.
        if (root.owns(uri) && !uri.getRawPath().startsWith(PaperTransfer.PREFIX)) return null;
        boolean loadedOpaquePage = !request.isForMainFrame()
                && ("about:blank".equals(raw) || raw.startsWith("data:")
                || raw.startsWith("blob:" + root.base + "/"));
        if (loadedOpaquePage) return null;
        // A refusal is an empty 403 marked no-store, so the blocked answer is not kept in the
        // cache.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Service-worker fetches do not pass through WebViewClient, so this client applies the same
     * access rule to them. It is installed process-wide each time a browser is attached.
     */
    private static final class WorkerGuard extends ServiceWorkerClient {
        private final Origin allowed;
        WorkerGuard(Origin allowed) { this.allowed = allowed; }

        @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
            return access(allowed, request);
        }
    }

    private void attachBrowser() {
        WebView current = new WebView(this);
        browser = current;
        // The export gate allows work only while this exact WebView is current on the library
        // origin and no error panel covers it.
        paper = new PaperExport(this, current, () ->
                current(current) && problem == null);
        current.setSaveEnabled(false);
        current.setBackgroundColor(WHITE);

        WebSettings settings = current.getSettings();
        String defaultAgent = settings.getUserAgentString();
        // The contains check keeps the suffix from being appended twice when the default agent
        // already carries the marker.
        if (defaultAgent != null && !defaultAgent.isEmpty() && !defaultAgent.contains("ShuliReader/"))
            settings.setUserAgentString(defaultAgent + " ShuliReader/1 PaperSave/1");
        // File and content URLs, mixed content, popups and geolocation are all off. JavaScript and
        // DOM storage stay on for the library pages.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused, so only the library origin's own cookies are kept for
        // this view.
        cookies.setAcceptThirdPartyCookies(current, false);
        ServiceWorkerController serviceWorkers = ServiceWorkerController.getInstance();
        serviceWorkers.getServiceWorkerWebSettings().setAllowContentAccess(false);
        serviceWorkers.getServiceWorkerWebSettings().setAllowFileAccess(false);
        // Service workers may still use the network, but every request they make passes through
        // WorkerGuard.
        serviceWorkers.getServiceWorkerWebSettings().setBlockNetworkLoads(false);
        serviceWorkers.setServiceWorkerClient(new WorkerGuard(root));
        current.setWebViewClient(new ReaderClient());
        current.setWebChromeClient(new ReaderChrome());

        // A download is honoured only while this WebView is current and root.transferable accepts
        // the URL. Anything else gets a notice pointing to the in-page PDF button. Accepted URLs
        // go through file()'s confirmation as a save.
        current.setDownloadListener((raw, agent, disposition, mime, length) -> {
            if (!current(current)) return;
            URI download = Origin.https(raw);
            if (!root.transferable(download)) {
                notice("未下载", "生成试卷后请点“保存 PDF 到手机”。"
                        + "如看不到该按钮，请刷新书房页面。");
                return;
            }
            file(download, true);
        });
        holder.addView(current, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    /**
     * True only while the activity is alive, the candidate is the installed browser and its
     * present URL belongs to root. Callback-driven actions check this, so work started on one page
     * is dropped after navigating away or after teardown.
     */
    private boolean current(WebView candidate) {
        return alive() && browser == candidate && candidate != null
                && root.owns(candidate.getUrl());
    }

    /**
     * A null browser, left by failed startup or a renderer crash, rebuilds the whole activity
     * instead of loading. Otherwise any pending upload is answered with null, export is cancelled
     * and the error panel is removed before loading.
     */
    private void home(boolean offlineOnly) {
        if (browser == null) { recreate(); return; }
        clearUpload();
        if (paper != null) paper.cancel();
        clearIssue();
        offlineRequested = offlineOnly;
        browser.loadUrl(root.base + (offlineOnly ? "/?offline=1" : "/"));
    }

    private void menu() {
        String[] items = {"书房首页", "离线书架", "在浏览器打开书房首页", "返回本机学习与设置"};
        // The index i follows the order of items, so reordering the array means updating these
        // checks too.
        new AlertDialog.Builder(this).setTitle(root.host).setItems(items, (d, i) -> {
            if (i == 0) home(false);
            if (i == 1) home(true);
            if (i == 2) external(Origin.https(root.base));
            if (i == 3) finish();
        }).show();
    }

    /**
     * Confirmation is asked only while a healthy library page is showing, because a reload can
     * lose unsaved answers. With the error panel up or an off-origin URL, the home page in the
     * current mode is loaded instead.
     */
    private void reload() {
        if (browser == null) { recreate(); return; }
        if (problem == null && current(browser)) confirm("重新载入页面？",
                "未保存的作答或上传进度可能丢失。", "重新载入", () -> {
                    if (browser != null) browser.reload();
                });
        else home(offlineRequested);
    }

    /**
     * Back first leaves fullscreen media, then steps back in history (removing any error panel),
     * and closes the activity only when there is no history.
     */
    @Override void back() {
        if (custom != null) hideMedia();
        else if (browser != null && browser.canGoBack()) {
            clearIssue();
            browser.goBack();
        } else finish();
    }

    private void hideMedia() {
        if (custom == null) return;
        holder.removeView(custom);
        custom = null;
        toolbar.setVisibility(View.VISIBLE);
        // The fields are cleared before onCustomViewHidden runs, so if that call leads back into
        // onHideCustomView, the second hideMedia returns early.
        WebChromeClient.CustomViewCallback callback = customClose;
        customClose = null;
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Any previous panel is replaced. The second button depends on browser: with a WebView it
     * offers the offline shelf, and without one it offers the external browser, because home would
     * only recreate.
     */
    private void issue(String title, String message) {
        if (!alive() || holder == null) return;
        clearIssue();
        progress.setVisibility(View.INVISIBLE);
        LinearLayout body = column();
        gap(body, 12);
        body.addView(badge(Glyph.WIFI, BLUE, LIGHT), size(dp(50), dp(50)));
        gap(body, 20);
        copy(body, title, 21, NAVY, true);
        gap(body, 11);
        copy(body, message, 15, MUTED, false);
        gap(body, 19);
        body.addView(primary("重新连接", () -> home(false)), size(MATCH, WRAP));
        gap(body, 10);
        if (browser != null) {
            body.addView(secondary("使用离线书架", () -> home(true)), size(MATCH, WRAP));
            gap(body, 10);
        } else {
            body.addView(secondary("在浏览器中打开",
                    () -> external(Origin.https(root.base))), size(MATCH, WRAP));
            gap(body, 10);
        }
        body.addView(small("返回本机学习", this::finish), size(MATCH, WRAP));
        problem = scroll(body);
        problem.setBackgroundColor(BG);
        holder.addView(problem, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void clearIssue() {
        if (problem == null) return;
        holder.removeView(problem);
        problem = null;
    }

    /**
     * A null result from Origin.external means the address is not handed over. One fixed address
     * gets its own confirmation text, and every other address shows its authority for the user to
     * check before systemBrowser.
     */
    private void external(URI uri) {
        URI safe = Origin.external(uri);
        if (safe == null) { notifyShort("未转交临时链接或账号参数"); return; }
        String text = safe.toString();
        if (Origin.BAIDU_HOME.equals(text)) {
            confirm("打开百度网盘主页？", "请在官方应用中进入「我的应用数据 / 数理书房」。"
                    + "这里只打开网盘主页，不传递账号、文件地址或访问令牌。\n\n"
                    + "pan.baidu.com", "打开浏览器", () -> systemBrowser(safe));
            return;
        }
        confirm("在外部浏览器打开？", "请核对目标域名。应用不会转交书房的登录 Cookie。"
                + "\n\n" + safe.getRawAuthority(), "打开浏览器", () -> systemBrowser(safe));
    }

    /**
     * Transferability and the current page are checked here, and current(browser) is checked again
     * in the confirm action, since the page may change while the dialog is open.
     */
    private void file(URI uri, boolean download) {
        if (!root.transferable(uri) || !current(browser)) return;
        String action = download ? "下载并保存" : "打开原件";
        confirm(action + "？", root.host + "\n\n"
                + (download
                ? "由你选择保存位置。支持文件信息查询的站点将直接写入目标，"
                + "其他站点可能需要临时空间。请保管好副本。"
                : "将在手机上临时读取完整文件。关闭阅读器时清理临时副本。"),
                action, () -> {
                    if (current(browser)) PdfActivity.cloud(this, uri, download);
                });
    }

    private void clearUpload() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
        // The field is nulled before answering, so re-entry sees nothing pending. A null value
        // tells the page the pick was cancelled.
        ValueCallback<Uri[]> callback = pendingUpload;
        pendingUpload = null;
        if (callback != null) callback.onReceiveValue(null);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // PaperExport gets the first look at every result. After that, only the latest uploadId
        // with a pending callback counts. The rejection notice appears only on RESULT_OK, so a
        // plain cancel stays silent.
        if (paper != null && paper.result(request, result, data)) return;
        if (request != uploadId || pendingUpload == null) return;
        Uri[] files = Documents.picked(this, result, data, allowMany, false);
        if (files == null || !current(browser)) {
            clearUpload();
            if (result == Activity.RESULT_OK)
                notifyShort("仅能上传通过系统选择器授权的文档");
            return;
        }
        // Second confirmation before the site may read the picked files. Cancel, back and "allow"
        // each lead to exactly one answer to the page.
        uploadDialog = new AlertDialog.Builder(this)
                .setTitle("确认交给书房？")
                .setMessage("下列站点将可以读取此次选中的 " + files.length
                        + " 个文件。\n\n" + root.host)
                .setNegativeButton("取消", (d, w) -> clearUpload())
                .setOnCancelListener(d -> clearUpload())
                .setPositiveButton("允许读取", (d, w) -> {
                    // Fields are cleared before answering, so a later clearUpload neither
                    // dismisses this dialog nor answers twice. If the page changed while the
                    // dialog was open, null is sent instead of the files.
                    ValueCallback<Uri[]> writer = pendingUpload;
                    pendingUpload = null;
                    uploadDialog = null;
                    if (writer != null) writer.onReceiveValue(current(browser) ? files : null);
                }).show();
    }

    private final class ReaderClient extends WebViewClient {
        /**
         * Returning true keeps the WebView from navigating. Subframes may navigate on-origin
         * except to save-paper paths, and off-origin only to about:blank.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            URI uri = Origin.https(request.getUrl().toString());
            if (!request.isForMainFrame()) return root.owns(uri)
                    ? uri.getRawPath().startsWith(PaperTransfer.PREFIX)
                    : !"about:blank".equals(request.getUrl().toString());
            if (!root.owns(uri)) {
                // An off-origin main-frame load is offered externally only for a tapped GET, or a
                // GET of the one fixed address. Redirects and script jumps get a toast instead. In
                // every case the WebView itself stays put.
                if (uri != null && (request.hasGesture()
                        || Origin.BAIDU_HOME.equals(uri.toString()))
                        && "GET".equals(request.getMethod())) external(uri);
                else notifyShort("已阻止站外自动跳转或不安全地址");
                return true;
            }
            if (uri.getRawPath().startsWith(PaperTransfer.PREFIX)) {
                // A save starts only for a tapped, non-redirected GET with a token from
                // PaperTransfer.key, no pending upload and the current view. A script-triggered or
                // redirected save link only gets the toast.
                String token = PaperTransfer.key(root, uri);
                if (token == null || !request.hasGesture() || request.isRedirect()
                        || !"GET".equals(request.getMethod()) || paper == null
                        || pendingUpload != null || !current(view))
                    notifyShort("请在当前试卷页面点保存按钮。");
                else paper.start(token);
                return true;
            }
            if (root.transferable(uri) && "GET".equals(request.getMethod())) {
                // A raw query of exactly "download=1" saves the file. Any other query, including
                // extra parameters, opens the original instead.
                file(uri, "download=1".equals(uri.getRawQuery()));
                return true;
            }
            return false;
        }

        @Override public WebResourceResponse shouldInterceptRequest(
                WebView view, WebResourceRequest request) { return access(root, request); }

        /**
         * Each new page drops the upload and export begun on the previous one. An off-origin
         * start, such as a server redirect, is stopped, and offlineRequested is recomputed from
         * the raw query being exactly "offline=1".
         */
        @Override public void onPageStarted(WebView view, String raw, Bitmap icon) {
            if (browser != view) return;
            clearUpload();
            if (paper != null) paper.cancel();
            if (!root.owns(raw)) {
                view.stopLoading();
                issue("地址不匹配", "已停止载入。请返回馆主提供的书房网址。");
                return;
            }
            clearIssue();
            progress.setVisibility(View.VISIBLE);
            offlineRequested = "offline=1".equals(Origin.https(raw).getRawQuery());
        }

        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are always cancelled and never allowed to proceed. The panel
            // appears only when the error belongs to the page's own URL, not to a subresource.
            handler.cancel();
            if (view == browser && error != null && error.getUrl() != null
                    && error.getUrl().equals(view.getUrl())) issue("证书校验失败",
                    "请核对日期、网络和站点证书。应用未继续访问。");
        }

        @Override public void onReceivedError(
                WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource and subframe failures are ignored, so only a failed main-frame load
            // replaces the page.
            if (view != browser || !request.isForMainFrame()) return;
            issue("暂时无法连接书房", "请检查网络和地址。已在本应用保存过离线书架时，可用离线口令打开。");
        }

        @Override public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (view != browser || !request.isForMainFrame()) return;
            int code = response.getStatusCode();
            // Only 5xx and 404 replace the page. Other codes, such as 403, are left to the site's
            // own rendering.
            if (code >= 500 || code == HttpURLConnection.HTTP_NOT_FOUND)
                issue("书房暂不可用", "站点返回 " + code + "。请稍后再试或核对馆主提供的地址。");
        }

        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app alive after the renderer is gone. The dead WebView
            // cannot be reused, so it is discarded, and the panel's buttons then recreate the
            // activity or go external.
            if (browser == view) {
                discard();
                issue("网页进程已退出", "请重新打开书房。若反复发生，请更新系统网页组件并检查手机可用内存。");
            }
            return true;
        }
    }

    private final class ReaderChrome extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int value) {
            if (view != browser) return;
            progress.setProgress(value);
            // The thin bar disappears when loading reaches 100 or when an error panel is showing.
            progress.setVisibility(value == 100 || problem != null
                    ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Every web permission request is denied, whichever resources it asks for.
         */
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view is allowed, and only on the current library page. A refused
            // view is reported hidden at once, so the page is not left waiting.
            if (custom != null || !current(browser)) { callback.onCustomViewHidden(); return; }
            custom = view;
            customClose = callback;
            toolbar.setVisibility(View.GONE);
            holder.addView(view, new FrameLayout.LayoutParams(MATCH, MATCH));
        }

        @Override public void onHideCustomView() { hideMedia(); }

        @Override public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            int mode = params.getMode();
            // Rejected requests are answered null immediately: wrong page, another upload pending,
            // export busy, or a mode other than open or open-multiple.
            if (!current(view) || pendingUpload != null || (paper != null && paper.busy())
                    || (mode != FileChooserParams.MODE_OPEN
                    && mode != FileChooserParams.MODE_OPEN_MULTIPLE)) {
                callback.onReceiveValue(null);
                return true;
            }
            pendingUpload = callback;
            allowMany = mode == FileChooserParams.MODE_OPEN_MULTIPLE;
            // Request codes cycle within a fixed range so stale results are ignored.
            uploadId = uploadId >= 30_000 ? 1701 : uploadId + 1;
            // Starting from 1700, the first launch uses 1701, and after 30000 the code wraps back
            // to 1701. If Documents.launch fails, clearUpload answers null so the page is not left
            // waiting.
            if (!Documents.launch(LibraryActivity.this,
                    Documents.choose(allowMany, params.getAcceptTypes()), uploadId))
                clearUpload();
            return true;
        }
    }
}
