/*
 * Builds the launcher screen and the site-setup form, swapping between them in place with the
 * editing flag and the address field recording which one is showing. The home view leads to the
 * library, the offline shelf, PDF reading and the local study tools. The setup view checks a typed
 * HTTPS root on the single worker thread, asks for confirmation, and only then stores it under
 * "verifiedOrigin", clearing WebView cookies first when it replaces a different saved site. At
 * each asynchronous step the probe field and the address field are checked, so results that arrive
 * after the user has left the form or started another check are dropped.
 */
package cn.syletia.reader;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends BaseActivity {
    static final int OPEN_PDF = 101;
    /**
     * A single thread, so the cache purge queued in onCreate and each site check run one after
     * another; a check can wait behind a long purge. shutdownNow in onDestroy interrupts whatever
     * is still running.
     */
    private final ExecutorService workers = Executors.newSingleThreadExecutor();
    private Transfer probe;
    private boolean editing;
    private EditText address;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs on every creation, including recreation after rotation, so leftover temp files are
        // swept each time the activity starts.
        workers.execute(() -> purgeOldFiles(getCacheDir()));
        // After recreation the setup form comes back with the last valid base, or with "" when the
        // saved state had no "input" key.
        if (saved != null && saved.getBoolean("edit")) setup(saved.getString("input", ""));
        else home();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("edit", editing);
        // Only a draft that Origin.installation accepts is kept, stored in its normalised base
        // form; a half-typed or rejected address is dropped rather than restored.
        Origin typed = address == null ? null : Origin.installation(address.getText().toString());
        if (typed != null) out.putString("input", typed.base);
    }

    @Override protected void onDestroy() { stopProbe(); workers.shutdownNow(); super.onDestroy(); }

    private static void purgeOldFiles(File cacheDir) {
        File[] names = cacheDir.listFiles(); if (names == null) return;
        // Keeps anything touched within one second before SESSION_START or later, so temp files
        // from the current session survive. For example, with SESSION_START 10_000 the cutoff is
        // 9_000, and a file modified at 9_500 stays.
        long safeBefore = SESSION_START - 1_000L;
        // Only plain files whose whole name matches the pattern are deleted, such as
        // "shuli-page-12-3.tmp"; directories and other cache entries are left alone.
        for (File item : names) if (item.isFile() && item.lastModified() < safeBefore
                && item.getName().matches("shuli-(file|page)-[0-9-]+\\.tmp")) item.delete();
    }
    /**
     * Nulling the field matters as much as cancelling it: verifySite refuses to start while probe
     * is set, and a finished check whose Transfer is no longer in probe discards its result.
     */
    private void stopProbe() { if (probe != null) probe.cancel(); probe = null; }
    /**
     * While the setup form is open, back cancels any check and rebuilds the home view instead of
     * leaving the activity.
     */
    @Override void back() { if (editing) { stopProbe(); if (address != null) dismissKeyboard(address); home(); } else super.back(); }

    private void home() {
        // Clearing address makes pending saveSite callbacks bail out, because they compare their
        // input with this field.
        editing = false; address = null;
        Origin local = site();
        // Three cases drive the texts below: a saved site, no saved site with the fixed URL
        // accepted, and no saved site with it rejected. The accepted case seeds the setup form and
        // the status line; the rejected case falls back to an empty seed.
        Origin assumedDeployment = local == null
                ? Origin.installation("https://library.example") : null;
        String setupSeed = local != null ? local.base : assumedDeployment == null ? "" : assumedDeployment.base;
        LinearLayout page = column();
        LinearLayout top = row();
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.brand);
        brand.setBackground(shape(BLUE, 12, Color.TRANSPARENT));
        brand.setClipToOutline(true);
        top.addView(brand, size(dp(40), dp(40))); gap(top, 11);
        top.addView(text("数理书房", 21, NAVY, true), share());
        top.addView(iconButton("书房设置", Glyph.GEAR, () -> setup(setupSeed)), size(dp(47), dp(47)));
        page.addView(top); gap(page, 18);

        LinearLayout hero = column(); pad(hero, 18, 19);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF183884, BLUE, 0xFF3065DC});
        gradient.setCornerRadius(dp(23)); hero.setBackground(gradient);
        LinearLayout heroTop = row();
        LinearLayout heroText = column();
        heroText.addView(pill(local != null ? "已配置地址" : assumedDeployment == null ? "等待连接" : "待确认网址", 0xFFE3F5FF, 0x263E91FF),
                size(WRAP, WRAP));
        gap(heroText, 10);
        copy(heroText, local == null ? "连接你的书房" : "回到你的书房", 22, Color.WHITE, true);
        heroTop.addView(heroText, share()); gap(heroTop, 4);
        // The cover is drawn narrower (72 instead of 98 dp wide) on screens under 355 dp.
        heroTop.addView(new Cover(this), size(dp(getResources().getConfiguration().screenWidthDp < 355 ? 72 : 98), dp(76)));
        hero.addView(heroTop); gap(hero, 8);
        TextView status = copy(hero, local != null ? local.host : assumedDeployment == null ? "粘贴馆主提供的独立书房网址" : assumedDeployment.host,
                14, 0xFFE2ECFF, false);
        status.setMaxLines(4);
        gap(hero, 17);
        hero.addView(button(local != null ? "进入书房" : assumedDeployment == null ? "设置书房网址" : "核对书房网址", BLUE, Color.WHITE,
                () -> { if (local == null) setup(setupSeed); else enter(false); }), size(MATCH, WRAP));
        if (local != null) {
            gap(hero, 7); LinearLayout offline = row();
            offline.addView(button("离线书架", Color.WHITE, 0x20476AFF, () -> enter(true)), share());
            gap(offline, 8);
            offline.addView(button("更换地址", Color.WHITE, 0x20476AFF, () -> setup(local.base)), share());
            hero.addView(offline);
        }
        page.addView(hero); gap(page, 14);

        LinearLayout policy = row(); pad(policy, 3, 2);
        policy.addView(badge(Glyph.SHIELD, GREEN, 0xFFE2F6ED), size(dp(35), dp(35))); gap(policy, 10);
        policy.addView(text(local == null ? "登录和设备审批由馆主管理。这里不会自动上传手机文件。" :
                "云端权限由馆主管理。离线书架仅显示在此应用中主动保存的内容。",
                13, MUTED, false), share());
        page.addView(policy); gap(page, 23);

        LinearLayout localHeader = row();
        localHeader.addView(text("本机学习", 18, NAVY, true), share());
        localHeader.addView(pill("无需联网", GREEN, 0xFFE1F3EE));
        page.addView(localHeader); gap(page, 11);
        LinearLayout menu = column();
        menu.setBackground(shape(Color.WHITE, 20, EDGE));
        pad(menu, 5, 4);
        menu.addView(item(Glyph.PDF, "阅读 PDF", "从手机选择文件，支持缩放和跳页", BLUE, LIGHT, this::openPdf));
        rule(menu);
        menu.addView(item(Glyph.QUIZ, "随手练习", "数学与物理小题，先思考再看解析", GREEN, 0xFFE2F6EF, () -> study("practice")));
        rule(menu);
        menu.addView(item(Glyph.CALC, "科学计算器", "表达式、三角函数与角度换算", VIOLET, 0xFFF0EBFF, () -> study("calculator")));
        page.addView(menu); gap(page, 15);
        copy(page, "本机工具独立运行，不含私有书库或登录凭据。", 12, MUTED, false).setGravity(Gravity.CENTER);
        page(scroll(page));
    }

    private void enter(boolean offline) {
        // Checks the saved site again at the moment of entry; when none remains it opens an empty
        // setup form.
        if (site() == null) { setup(""); return; }
        startActivity(new Intent(this, LibraryActivity.class).putExtra("offline", offline));
    }
    private void study(String kind) { startActivity(new Intent(this, StudyActivity.class).putExtra("kind", kind)); }
    private void openPdf() { Documents.launch(this, Documents.choose(false, new String[]{"application/pdf"}), OPEN_PDF); }

    @Override protected void onActivityResult(int code, int result, Intent answer) {
        super.onActivityResult(code, result, answer);
        if (code != OPEN_PDF || result != RESULT_OK) return;
        // A null result is treated as having no readable pick. Otherwise only the first URI is
        // opened.
        Uri[] picked = Documents.picked(this, result, answer, false, false);
        if (picked == null) { notice("未打开文件", "请在系统文件选择器中选择一份可读取的 PDF。"); return; }
        PdfActivity.local(this, picked[0]);
    }

    private void setup(String draft) {
        editing = true;
        LinearLayout page = column(); page.addView(top("书房设置", this::back)); rule(page);
        LinearLayout form = column();
        LinearLayout card = card(); card.addView(pill("私人部署", BLUE, LIGHT), size(WRAP, WRAP)); gap(card, 12);
        copy(card, draft.isEmpty() ? "粘贴馆主提供的独立书房网址" : "核对或更改书房网址", 19, NAVY, true);
        gap(card, 9); copy(card, "请先向馆主核对域名。应用只接受以 https:// 开头的站点根地址。", 14, MUTED, false);
        gap(card, 15);
        EditText input = input("https://study.example.org", draft,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 420);
        address = input; input.setContentDescription("独立书房网址"); input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // The widget does not restore its own text; onSaveInstanceState restores only a validated
        // base through setup's draft.
        input.setSaveEnabled(false);
        card.addView(input, size(MATCH, WRAP)); gap(card, 9);
        TextView status = copy(card, "只检查公开的服务标识，不发送账号或资料。", 13, MUTED, false);
        gap(card, 16);
        // The real listener is attached on the next line because the lambda needs the verify view
        // itself, which does not exist while primary is still being called.
        TextView verify = primary("验证并连接", () -> {});
        verify.setOnClickListener(v -> verifySite(input, status, verify));
        input.setOnEditorActionListener((v, id, event) -> {
            // The IME "Go" action is always consumed, but it only fires the button while the
            // button is enabled, so a check already in progress is not started twice.
            if (id == EditorInfo.IME_ACTION_GO) { if (verify.isEnabled()) verify.performClick(); return true; }
            return false;
        });
        card.addView(verify, size(MATCH, WRAP));
        form.addView(card); gap(form, 20);
        copy(form, "如何获取地址", 16, NAVY, true); gap(form, 7);
        copy(form, "由馆主部署书房后分享给你。请勿粘贴注册邀请、邮箱审批链接、访问令牌或本机文件路径。"
                + "通过服务标识校验只说明站点格式兼容，不能替你确认站点归属。", 14, MUTED, false);
        gap(form, 20); copy(form, "本机数据", 16, NAVY, true); gap(form, 7);
        Origin current = site();
        copy(form, current == null ? "尚未保存书房地址。联网前也可以从首页阅读本地 PDF、练习或计算。"
                        : "当前书房  " + current.host + "\n换址会清除浏览器登录会话。若要彻底移除本机缓存和已保存的离线内容，请使用下方清除操作。",
                14, MUTED, false);
        gap(form, 13);
        form.addView(button("清除本机应用数据", RED, Color.WHITE, this::clear), size(MATCH, WRAP));
        gap(form, 18);
        copy(form, "数理书房  ·  Android  1.0.1", 12, MUTED, false);
        page.addView(scroll(form), rest()); page(page);
    }

    private void verifySite(EditText input, TextView status, TextView verify) {
        // Only one check runs at a time; a tap during a check does nothing.
        if (probe != null) return;
        Origin requested = Origin.installation(input.getText().toString());
        if (requested == null) {
            status.setTextColor(RED);
            status.setText("请输入完整 HTTPS 根网址。请去掉路径、账号、问号与后面的参数。");
            input.requestFocus(); return;
        }
        dismissKeyboard(input); enabled(input, false); enabled(verify, false); verify.setText("正在验证…");
        status.setTextColor(MUTED); status.setText("正在检查 " + requested.host);
        Transfer check = probe = new Transfer();
        workers.execute(() -> {
            boolean valid = false; boolean reached = false;
            // Any exception counts as unreachable. reached becomes true only when verify returns,
            // which separates "site answered but did not match" from "no secure connection".
            try { valid = check.verify(requested); reached = true; } catch (Exception ignored) {}
            boolean verified = valid; boolean connected = reached;
            runOnUiThread(() -> {
                // Drops the result when the probe was replaced or cancelled, the activity is gone,
                // or the user has left the form.
                if (probe != check || !alive() || !editing) return;
                probe = null; enabled(input, true); enabled(verify, true); verify.setText("验证并连接");
                if (!verified) {
                    status.setTextColor(RED);
                    status.setText(connected ? "未识别到独立书房的服务标识。此地址不会保存。"
                            : "无法建立安全连接。请检查网络、网址与站点证书后重试。");
                    // A reachable but unmatched site is never opened in the app. It can only be
                    // opened in the system browser, and only after the user confirms.
                    if (connected) confirm("未验证此站点", "应用不会在内部打开未验证的站点。确认信任此域名后，才可在外部浏览器中访问。\n\n"
                            + requested.host, "打开浏览器", () -> systemBrowser(Origin.https(requested.base)));
                    return;
                }
                status.setTextColor(GREEN);
                status.setText("服务标识已匹配，请核对下方域名。");
                // Cookies are cleared only when a different base is already saved. Confirming the
                // same base again keeps the current session.
                Origin before = site(); boolean replace = before != null && !before.base.equals(requested.base);
                confirm(replace ? "更换为这个书房" : "连接书房",
                        "请确认这是馆主分享的网址。\n\n" + requested.base + "\n\n"
                                + (replace ? "更换会退出原来的登录会话。" : "")
                                + "首次使用仍须按照书房要求登录并通过设备审批。",
                        "确认连接", () -> saveSite(requested, replace, input, status, verify));
            });
        });
    }

    private void saveSite(Origin requested, boolean clear, EditText input, TextView status, TextView verify) {
        // The confirm dialog can outlive the form it came from, so a tap after leaving or
        // rebuilding the form is ignored.
        if (!editing || address != input) return;
        enabled(verify, false); enabled(input, false);
        Runnable saved = () -> {
            // Checked again because with clear=true this runs later, from the cookie callback.
            if (!alive() || !editing || input != address) return;
            // commit writes synchronously and reports failure, which lets the form re-enable its
            // controls and show an error instead of moving on.
            if (!store().edit().putString(KEY, requested.base).commit()) {
                enabled(input, true); enabled(verify, true); status.setTextColor(RED);
                status.setText("无法保存地址，请检查手机存储空间。"); return;
            }
            // home is rebuilt before the library starts, so returning from the library lands on
            // the home view rather than the form.
            home(); enter(false);
        };
        if (!clear) { saved.run(); return; }
        status.setTextColor(MUTED); status.setText("正在退出原登录会话…");
        try {
            CookieManager cookies = CookieManager.getInstance();
            // The flush happens before the site is saved, so the new site is stored only after the
            // old session's cookies are gone.
            cookies.removeAllCookies(done -> { cookies.flush(); saved.run(); });
        } catch (RuntimeException unavailable) {
            enabled(input, true); enabled(verify, true); status.setTextColor(RED);
            status.setText("系统网页组件不可用，请更新 Android System WebView 或先清除应用数据。");
        }
    }

    private void clear() {
        confirm("清除本机所有应用数据？", "会关闭应用并移除书房网址、登录会话、设备凭据、离线书架及练习进度。再次登录可能需要重新审批。"
                + "云端资料和已另存的文件不受影响。", "清除并关闭", () -> {
            stopProbe();
            // A true result means the system accepted the wipe, which ends the app, so no further
            // message is shown. A false result or an exception falls through to the manual
            // instructions.
            try { if (getSystemService(ActivityManager.class).clearApplicationUserData()) return; }
            catch (RuntimeException ignored) {}
            notice("暂时无法清除", "请使用系统设置中的应用存储管理，清除数理书房的数据。");
        });
    }
}
