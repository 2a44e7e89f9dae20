/*
 * Provides a base Activity that builds every screen in code on one FrameLayout root, along with
 * the palette and the layout, text, button, dialog and icon helpers that subclasses build pages
 * from. onCreate creates the root, adds inset padding on API 30+ and a back callback on API 33+,
 * and then sets the root as content. After that, page() swaps the single child screen in and out
 * of that root. Every explicit size passes through dp(), so sizes follow display density, and the
 * toast and dialog helpers check alive() first. Glyph and Cover draw vector art on fixed
 * coordinate grids, scaled to whatever size their parent gives them.
 */
package cn.syletia.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.net.URI;
import java.util.Locale;

/**
 * Common behavior and vector visuals shared by the reader and library screens.
 *
 * <p>The Activity builds its interface in code. The subclasses decide which pages exist and wire
 * their own callbacks. Small generic helpers live here: dp conversion, edge-to-edge insets, back
 * handling, secure captures, and one implementation of ordinary buttons.
 */
abstract class BaseActivity extends Activity {

    /**
     * Match-parent dimension, used with WRAP by the layout parameter helpers below.
     */
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    /** Wrap content dimension shared by native views and layout parameters. */
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    /** White app surface used by both reader and library. */
    static final int WHITE = Color.WHITE;

    /** Neutral page background. */
    static final int BG = 0xfff4f7fd;
    /** Thin hairline separator. */
    static final int EDGE = 0xffdbe4f3;
    /** High-contrast body type. */
    static final int NAVY = 0xff142749;
    /** Primary action and simple iconography. */
    static final int BLUE = 0xff2855d9;
    /** Low-emphasis secondary text. */
    static final int MUTED = 0xff506584;
    static final int GREEN = 0xff067365;
    static final int GOLD = 0xffa44b11;
    static final int RED = 0xffb63149;
    static final int VIOLET = 0xff6647ae;
    /** Very light panel fill. */
    static final int LIGHT = 0xffedf3ff;

    /** Name of the private preference store. */
    static final String STORE = "device";
    /**
     * Preference key in STORE whose string site() hands to Origin.installation; a missing entry is
     * read as the empty string.
     */
    static final String KEY = "verifiedOrigin";

    /** Time at which this class was first loaded. */
    static final long SESSION_START = System.currentTimeMillis();

    /**
     * Root view; on API 30+ it receives the system bar insets as padding.
     */
    private FrameLayout windowRoot;

    /**
     * The order matters: the root must exist before Edge30 attaches its inset listener to it, and
     * setContentView runs last so the root is attached with that listener already in place.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // windowRoot is assigned only here, so page() may be called only after onCreate has run.
        windowRoot = new FrameLayout(this);
        windowRoot.setBackgroundColor(BG);
        if (Build.VERSION.SDK_INT >= 30) {
            // Edge30 calls API 30 window methods and API 33 classes appear only in Back33, so each
            // is reached only behind its version check.
            Edge30.install(this, windowRoot);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33+ the dispatcher callback also leads to back(), so a subclass that
            // overrides back() changes both back paths at once.
            Back33.install(this);
        }
        setContentView(windowRoot);
    }

    /** Routes the system back action through back(). */
    @Override
    public void onBackPressed() {
        back();
    }

    /** Default back behavior closes the Activity; subclasses may override it. */
    void back() {
        finish();
    }

    /** Blocks screenshots and screen recording of this window. */
    void privacy() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** Opens the private preference store used by all Activities in this sandbox. */
    SharedPreferences store() {
        return getSharedPreferences(STORE, MODE_PRIVATE);
    }

    /** Convenience reader for the canonical installation origin. */
    Origin site() {
        return Origin.installation(store().getString(KEY, ""));
    }

    /** Guards asynchronous work and navigation against a finishing Activity. */
    boolean alive() {
        return !isFinishing() && !isDestroyed();
    }

    /** Replaces the current screen inside the edge-to-edge root. */
    void page(View view) {
        // Only one screen lives in the root at a time; the previous page's views are detached
        // before the new one is added at full size.
        windowRoot.removeAllViews();
        windowRoot.addView(view, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    /** Density-independent scale used for every explicitly sized component. */
    int dp(float value) {
        // Rounds to the nearest pixel. For example, 49dp at density 2.625 gives round(128.625) =
        // 129 px, and .8dp at density 1 gives round(.8) = 1 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Symmetric padding convenience. */
    void pad(View view, int horizontal, int vertical) {
        // Arguments are in dp and are converted here, so callers pass 12, not dp(12).
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /** Fixed-size layout parameters; names keep call sites concise without hiding intent. */
    LinearLayout.LayoutParams size(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /** Horizontal child with equal weight. */
    LinearLayout.LayoutParams share() {
        return new LinearLayout.LayoutParams(0, WRAP, 1);
    }

    /** Vertical child which consumes the remaining height. */
    LinearLayout.LayoutParams rest() {
        return new LinearLayout.LayoutParams(MATCH, 0, 1);
    }

    /** Vertical stack; used as the structural primitive for every page and card. */
    LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /** Horizontal centered stack for glyphs, captions and compact actions. */
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /** Adds an invisible Space scaled by density in the parent's main axis. */
    View gap(LinearLayout layout, int value) {
        Space space = new Space(this);
        boolean vertical = layout.getOrientation() == LinearLayout.VERTICAL;
        // Only the main axis gets the requested size and the cross axis stays at 1 px. In a
        // vertical column, gap(column, 4) at density 3 adds a Space 1 px wide and 12 px tall.
        layout.addView(space, size(vertical ? 1 : dp(value), vertical ? dp(value) : 1));
        return space;
    }

    /** Thin divider line. */
    View rule(LinearLayout layout) {
        View rule = new View(this);
        rule.setBackgroundColor(EDGE);
        layout.addView(rule, size(MATCH, dp(.8f)));
        return rule;
    }

    /** RoundRect used for cards, buttons, fields and icon wells. */
    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        // Radius, like the stroke width below, is given in dp and converted here.
        drawable.setCornerRadius(dp(radius));
        drawable.setColor(fill);
        // A stroke color of 0 means no outline. Callers such as button() pass 0 to get a
        // borderless shape.
        if (stroke != 0) {
            // The max keeps the hairline at least 1 px on low-density screens where dp(.8f) would
            // round to 0.
            drawable.setStroke(Math.max(1, dp(.8f)), stroke);
        }
        return drawable;
    }

    /** Adds a ripple background and click handling to an ordinary View. */
    void tap(View view, int fill, int radius, int stroke, Runnable action) {
        GradientDrawable content = shape(fill, radius, stroke);
        // The second shape works as the ripple mask, so the pressed highlight stays inside the
        // same rounded corners as the content.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x202254ca),
                content, shape(WHITE, radius, 0)));
        view.setClickable(true);
        view.setFocusable(true);
        // The clicked View is ignored; the Runnable runs with no arguments on every click.
        view.setOnClickListener(ignored -> action.run());
    }

    /** Applies the enabled state together with a matching alpha. */
    void enabled(View view, boolean value) {
        view.setEnabled(value);
        // Disabled views are dimmed to 45% opacity so the state is visible without changing
        // colors.
        view.setAlpha(value ? 1f : .45f);
    }

    /** Text view with modest line spacing and no font padding. */
    TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        // Adds extra spacing of dp(1.2f) pixels on top of a 1.06 multiplier. At density 3 that is
        // round(3.6) = 4 px added per line.
        view.setLineSpacing(dp(1.2f), 1.06f);
        // Turning off font padding keeps the text box tight, so the dp paddings set by callers
        // control vertical spacing.
        view.setIncludeFontPadding(false);
        view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        return view;
    }

    /** Adds a full-width text view to a parent and returns it. */
    TextView copy(LinearLayout parent, String value, int sp, int color, boolean bold) {
        TextView view = text(value, sp, color, bold);
        // Full width and wrapped height, so long copy wraps inside the parent column.
        parent.addView(view, size(MATCH, WRAP));
        return view;
    }

    /** Compact status badge. */
    TextView pill(String value, int foreground, int background) {
        TextView view = text(value, 12, foreground, true);
        // A radius of 22dp is larger than half the height of a 12sp label with 5dp vertical
        // padding, so the badge renders with fully round ends.
        view.setBackground(shape(background, 22, 0));
        view.setGravity(Gravity.CENTER);
        pad(view, 10, 5);
        return view;
    }

    /** Factory for text buttons with a 49dp minimum height. */
    TextView button(String value, int foreground, int background, Runnable action) {
        TextView view = text(value, 15, foreground, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(49));
        pad(view, 12, 10);
        // Only white buttons get the EDGE outline; colored or zero fills get none, since white on
        // the white surfaces would otherwise have no visible edge.
        tap(view, background, 14, background == WHITE ? EDGE : 0, action);
        // TextView is only a rendered label; accessibility services should announce it as a button.
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        return view;
    }

    /** Filled primary call-to-action. */
    TextView primary(String value, Runnable action) {
        return button(value, WHITE, BLUE, action);
    }

    /** Outlined secondary action. */
    TextView secondary(String value, Runnable action) {
        return button(value, BLUE, WHITE, action);
    }

    /** Quiet low-emphasis action. */
    TextView small(String value, Runnable action) {
        // A background of 0 is not WHITE, so this button gets no outline either. The text size,
        // minimum height and padding are then overridden after button() has set them.
        TextView view = button(value, BLUE, 0, action);
        // The single-argument setTextSize uses sp units, so this matches the 15sp set by button().
        view.setTextSize(14);
        view.setMinHeight(dp(46));
        pad(view, 10, 7);
        return view;
    }

    /** Rounded white surface with a thin border. */
    LinearLayout card() {
        LinearLayout layout = column();
        layout.setBackground(shape(WHITE, 21, EDGE));
        pad(layout, 17, 18);
        return layout;
    }

    /** Creates a rounded single-line EditText with the cursor at the end. */
    EditText input(String hint, String value, int type, int maxLength) {
        EditText edit = new EditText(this);
        edit.setTextColor(NAVY);
        edit.setHintTextColor(0xff7989a3);
        edit.setHint(hint);
        edit.setTextSize(16);
        edit.setSingleLine(true);
        edit.setInputType(type);
        edit.setText(value);
        // The length filter is installed after setText, so it limits later edits. The initial
        // value is set before the filter exists.
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        edit.setBackground(shape(0xfff7f9fe, 13, EDGE));
        edit.setMinHeight(dp(54));
        pad(edit, 14, 12);
        // Runs after setText so the cursor lands after the whole initial value, not at position 0.
        edit.setSelection(edit.length());
        return edit;
    }

    /** Hides the current IME and clears focus. */
    void dismissKeyboard(View anchor) {
        InputMethodManager input = getSystemService(InputMethodManager.class);
        if (input != null) {
            // Uses the anchor's window token, so the anchor must be attached to this window for
            // the hide request to apply.
            input.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
        }
        // Focus is cleared even when no InputMethodManager is available.
        anchor.clearFocus();
    }

    /** Scroll container that centers content in a column of at most 620dp on wide screens. */
    ScrollView scroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(this);
        // Fill viewport stretches short content to the full height instead of leaving it shrunk at
        // the top.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        FrameLayout column = new FrameLayout(this);
        // Side padding is half of the width left over after a 620dp column, but never less than
        // 17dp. On a 2560 px wide screen at density 2: (2560 - 1240) / 2 = 660 px on each side,
        // leaving 1240 px = 620dp. On a 1080 px phone at density 2.625 the result is negative, so
        // 45 px (17dp) is used.
        int width = Math.max(dp(17), (getResources().getDisplayMetrics().widthPixels
                - dp(620)) / 2);
        // The width is read once when the view is built, so the padding is not recomputed if the
        // window width changes later.
        column.setPadding(width, dp(15), width, dp(30));
        column.addView(content, new FrameLayout.LayoutParams(MATCH, WRAP));
        scroll.addView(column, new FrameLayout.LayoutParams(MATCH, WRAP));
        return scroll;
    }

    /** Top bar with a back control and a middle-truncated title. */
    LinearLayout top(String title, Runnable backAction) {
        LinearLayout bar = row();
        bar.setBackgroundColor(WHITE);
        pad(bar, 5, 3);
        bar.setMinimumHeight(dp(54));
        // The back control is a fixed 47dp square. Its spoken description comes from the string
        // passed here, since a Glyph has no text.
        bar.addView(iconButton("返回", Glyph.BACK, backAction), size(dp(47), dp(47)));
        TextView label = text(title, 17, NAVY, true);
        label.setMaxLines(1);
        // Middle truncation keeps both the start and the end of a long title visible. It needs the
        // single-line limit set just above.
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // share() gives the title all remaining width after the back button.
        bar.addView(label, share());
        return bar;
    }

    /** Reusable navigation and menu target. */
    View iconButton(String description, int type, Runnable action) {
        Glyph glyph = new Glyph(this, type, BLUE);
        glyph.setContentDescription(description);
        // A fill of 0 with no stroke gives no visible resting background; the shape still supplies
        // the ripple's rounded mask.
        tap(glyph, 0, 13, 0, action);
        return glyph;
    }

    /** Round, non-interactive icon mark. */
    View badge(int type, int color, int background) {
        Glyph glyph = new Glyph(this, type, color);
        // Unlike iconButton, no tap() is applied, so the badge is not clickable or focusable.
        glyph.setBackground(shape(background, 14, 0));
        return glyph;
    }

    /**
     * Row with an icon badge, title, subtitle and a trailing chevron, used for navigation lists.
     */
    LinearLayout item(int type, String title, String sub, int color, int background,
            Runnable action) {
        LinearLayout row = row();
        row.setMinimumHeight(dp(76));
        pad(row, 12, 13);
        row.addView(badge(type, color, background), size(dp(42), dp(42)));
        gap(row, 12);
        LinearLayout texts = column();
        copy(texts, title, 16, NAVY, true);
        gap(texts, 4);
        copy(texts, sub, 13, MUTED, false);
        // The text column takes the weighted remaining width, which pushes the chevron to the
        // trailing edge.
        row.addView(texts, share());
        // Chevron drawn as a vector glyph rather than a font character.
        row.addView(new Glyph(this, Glyph.NEXT, MUTED), size(dp(26), dp(36)));
        // tap() is applied to the whole row, so the badge, texts and chevron form one click target
        // and share one ripple.
        tap(row, WHITE, 16, 0, action);
        return row;
    }

    /** Short transient feedback. */
    void notifyShort(String value) {
        // Checked so feedback requested by late callbacks is dropped once the Activity is
        // finishing or destroyed.
        if (alive()) {
            Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
        }
    }

    /** Modal notice with a single confirmation. */
    void notice(String title, String value) {
        if (alive()) {
            // A null listener on the single button just dismisses the dialog.
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(value).setPositiveButton("知道了", null).show();
        }
    }

    /**
     * Asks for confirmation before running an action.
     *
     * @param positive label of the consequential button.
     * @param action operation to execute after acceptance.
     */
    void confirm(String title, String value, String positive, Runnable action) {
        if (alive()) {
            // The action runs only from the positive button. Cancel, back, or tapping outside
            // dismisses the dialog without running it, and nothing runs if the Activity is no
            // longer alive.
            new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(value).setNegativeButton("取消", null)
                    .setPositiveButton(positive,
                            (ignored, which) -> action.run()).show();
        }
    }

    /**
     * Sends the URL, as reduced by {@link Origin#external}, to the platform's browser chooser.
     *
     * <p>Nothing happens when the URL is rejected; a missing or restricted handler shows a notice
     * instead of crashing.
     */
    void systemBrowser(URI value) {
        // Origin.external decides what may leave the app; a null result means the URL was
        // rejected, and the method then returns silently with no notice.
        URI external = Origin.external(value);
        if (external == null) {
            return;
        }
        Intent request = new Intent(Intent.ACTION_VIEW, Uri.parse(external.toASCIIString()));
        // The browsable category limits the handlers to those that accept links opened from a
        // browser context.
        request.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            // The chooser makes the user pick the handler instead of opening a default app
            // directly.
            startActivity(Intent.createChooser(request, "用浏览器打开"));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            notice("无法打开", "未找到可用的浏览器。");
        }
    }

    /** Human-readable byte count. */
    static String bytes(long value) {
        // Any negative size, such as an unknown length, yields the unknown-size label instead of a
        // number.
        if (value < 0) {
            return "大小未知";
        }
        if (value < 1024) {
            return value + " B";
        }
        // Each tier holds values below the next power of 1024. For example, 1536 gives "1.5 KB"
        // and 5242880 gives "5.0 MB". The 1024^3 limit still fits in an int, so the comparison
        // does not overflow.
        if (value < 1024 * 1024) {
            // Locale.ROOT fixes the decimal separator as a period whatever the device language.
            return String.format(Locale.ROOT, "%.1f KB", value / 1024d);
        }
        if (value < 1024 * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB", value / (1024d * 1024));
        }
        // Gigabytes get two decimals; for example, 1610612736 gives "1.50 GB".
        return String.format(Locale.ROOT, "%.2f GB", value / (1024d * 1024 * 1024));
    }

    /** API 30 inset adapter. The caller must have API >= 30. */
    private static final class Edge30 {
        static void install(Activity activity, View root) {
            // With decor fitting turned off, content draws behind the system bars, and the
            // listener below must then supply the padding.
            activity.getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                // The system bars, display cutout and keyboard insets are combined, so the padding
                // on each side covers the largest of them. When the keyboard opens, the bottom
                // padding grows and the page shrinks above it.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // The insets are consumed here, so pages placed inside the root do not also pad
                // themselves for the same bars.
                return WindowInsets.CONSUMED;
            });
        }
    }

    /** API 33 back-invoked adapter. The caller must have API >= 33. */
    private static final class Back33 {
        static void install(BaseActivity activity) {
            // activity::back is bound to this instance, so overrides of back() in subclasses are
            // the ones invoked. The callback stays registered for the Activity's lifetime.
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, activity::back);
        }
    }

    /** Small vector icon drawn on a 24-unit grid. */
    static final class Glyph extends View {
        /**
         * Icon type codes for the constructor's type argument. An unrecognized code draws the HELP
         * mark through the default branch.
         */
        static final int BACK = 0;
        static final int NEXT = 1;
        static final int PDF = 2;
        static final int CALC = 3;
        static final int QUIZ = 4;
        static final int GEAR = 5;
        static final int SHIELD = 6;
        static final int MENU = 7;
        static final int DOWN = 8;
        static final int BOOK = 9;
        static final int CLOSE = 10;
        static final int REFRESH = 11;
        static final int STAR = 12;
        static final int WIFI = 13;
        static final int HELP = 14;

        /**
         * One paint per glyph, fixed at construction, draws every shape as a rounded outline in
         * the given color.
         */
        final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int type;

        Glyph(Context context, int type, int color) {
            super(context);
            this.type = type;
            pen.setColor(color);
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            // The width is in grid units, so it scales with the icon. At a scale of about 3.4 it
            // draws strokes about 6.3 px wide.
            pen.setStrokeWidth(1.85f);
        }

        /**
         * Points are x, y pairs on the 24-unit grid: the first pair starts the path and each later
         * pair draws a straight segment to it, so the count must be even and at least two.
         */
        void stroke(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) {
                path.lineTo(points[i], points[i + 1]);
            }
            canvas.drawPath(path, pen);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The icon fills 58% of the shorter side. A 141 px square view gives 141 * .58 / 24 ≈
            // 3.41 units per grid step, so the 24-unit grid spans about 82 px.
            float scale = Math.min(getWidth(), getHeight()) * .58f / 24f;
            canvas.save();
            // Translating to the view center, scaling, and then moving back by 12 units puts grid
            // point (12, 12) at the center of the view.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            canvas.scale(scale, scale);
            canvas.translate(-12, -12);
            switch (type) {
                case BACK:
                    stroke(canvas, 15, 5, 8, 12, 15, 19);
                    break;
                case NEXT:
                    stroke(canvas, 9, 5, 16, 12, 9, 19);
                    break;
                case PDF:
                    stroke(canvas, 14, 2, 5, 2, 5, 22, 19, 22, 19, 7, 14, 2,
                            14, 7, 19, 7);
                    stroke(canvas, 8, 12, 16, 12);
                    stroke(canvas, 8, 16, 14, 16);
                    break;
                case CALC:
                    canvas.drawRoundRect(4, 2, 20, 22, 3, 3, pen);
                    stroke(canvas, 8, 7, 16, 7);
                    // Draws a 3 by 2 key grid at x = 8, 12, 16 and y = 12, 17. With the round
                    // stroke cap, each point renders as a dot.
                    for (int x = 8; x <= 16; x += 4) {
                        for (int y = 12; y <= 18; y += 5) {
                            canvas.drawPoint(x, y, pen);
                        }
                    }
                    break;
                case QUIZ:
                    canvas.drawRoundRect(3, 3, 21, 21, 4, 4, pen);
                    stroke(canvas, 7, 12, 11, 16, 17, 9);
                    break;
                case GEAR:
                    canvas.drawCircle(12, 12, 3, pen);
                    canvas.drawCircle(12, 12, 8, pen);
                    // Eight 45-degree turns add up to a full circle, so each tooth is drawn at the
                    // same grid position and appears at a different angle.
                    for (int i = 0; i < 8; i++) {
                        stroke(canvas, 12, 2, 12, 4);
                        canvas.rotate(45, 12, 12);
                    }
                    break;
                case SHIELD:
                    stroke(canvas, 12, 2, 21, 5, 20, 14, 17, 19, 12, 22, 7, 19, 4, 14, 3, 5, 12, 2);
                    stroke(canvas, 8, 12, 11, 15, 16, 9);
                    break;
                case MENU:
                    // Three dots at x = 5, 12 and 19 on the middle line.
                    for (int i = 5; i <= 19; i += 7) {
                        canvas.drawCircle(i, 12, .8f, pen);
                    }
                    break;
                case DOWN:
                    stroke(canvas, 12, 3, 12, 16);
                    stroke(canvas, 7, 11, 12, 16, 17, 11);
                    stroke(canvas, 4, 18, 4, 21, 20, 21, 20, 18);
                    break;
                case BOOK:
                    stroke(canvas, 12, 6, 8, 4, 2, 4, 2, 19, 8, 19, 12, 21,
                            16, 19, 22, 19, 22, 4, 16, 4, 12, 6, 12, 21);
                    break;
                case CLOSE:
                    stroke(canvas, 5, 5, 19, 19);
                    stroke(canvas, 19, 5, 5, 19);
                    break;
                case REFRESH:
                    canvas.drawArc(4, 4, 20, 20, 10, 300, false, pen);
                    // This arrow head reaches y = 0, the top edge of the grid.
                    stroke(canvas, 12, 6, 19, 6, 19, 0);
                    break;
                case STAR:
                    stroke(canvas, 12, 2, 15, 9, 22, 10, 17, 15, 18, 22,
                            12, 18, 6, 22, 7, 15, 2, 10, 9, 9, 12, 2);
                    break;
                case WIFI:
                    canvas.drawArc(1, 4, 23, 26, 228, 84, false, pen);
                    canvas.drawArc(5, 8, 19, 22, 228, 84, false, pen);
                    canvas.drawCircle(12, 16, 1.2f, pen);
                    stroke(canvas, 3, 3, 21, 21);
                    break;
                case HELP:
                default:
                    // Shared by HELP and any unknown type code.
                    canvas.drawCircle(12, 12, 9, pen);
                    stroke(canvas, 12, 11, 12, 16);
                    canvas.drawPoint(12, 7, pen);
                    break;
            }
            // Restores the transform saved at the start, including the GEAR rotations.
            canvas.restore();
        }
    }

    /** Decorative book artwork, hidden from accessibility, fitted into a 116x88 box. */
    static final class Cover extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        Cover(Context context) {
            super(context);
            // Marked unimportant for accessibility because it conveys no information, so screen
            // readers skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The uniform scale keeps the 116 by 88 aspect ratio. In a 348 by 176 view the scale
            // is min(3, 2) = 2, so the art is 232 by 176 and is shifted 116 px to the right.
            float scale = Math.min(getWidth() / 116f, getHeight() / 88f);
            canvas.save();
            // Right-aligned and vertically centered.
            canvas.translate(getWidth() - 116f * scale, (getHeight() - 88f * scale) / 2f);
            canvas.scale(scale, scale);
            // The shared paint is reset at the start of every draw, because the steps below change
            // its style, color and width midway through.
            pen.setStyle(Paint.Style.STROKE);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeWidth(1.5f);
            pen.setColor(0x8ab8d2ff);
            canvas.drawCircle(62, 44, 37, pen);
            // The nested save limits the tilt to the orbit oval; the book drawn later is upright
            // again.
            canvas.save();
            canvas.rotate(-25, 62, 44);
            canvas.drawOval(8, 29, 114, 61, pen);
            canvas.restore();
            // Switched to fill for the two small solid dots, then back to stroke for the book
            // outline.
            pen.setStyle(Paint.Style.FILL);
            pen.setColor(0xffadf5e4);
            canvas.drawCircle(94, 22, 4.5f, pen);
            pen.setColor(0xffffde92);
            canvas.drawCircle(21, 63, 3.6f, pen);
            pen.setColor(WHITE);
            pen.setStrokeWidth(2.8f);
            pen.setStyle(Paint.Style.STROKE);
            Path book = new Path();
            book.moveTo(62, 37);
            book.quadTo(52, 30, 40, 32);
            book.lineTo(40, 56);
            book.quadTo(52, 54, 62, 61);
            book.quadTo(72, 54, 84, 56);
            book.lineTo(84, 32);
            book.quadTo(72, 30, 62, 37);
            book.lineTo(62, 61);
            canvas.drawPath(book, pen);
            pen.setStrokeWidth(1.7f);
            // Draws two text lines on the left page, 6 units apart: from (46, 40) to (55, 42), and
            // from (46, 46) to (55, 48).
            for (int i = 0; i < 2; i++) {
                int offset = i * 6;
                canvas.drawLine(46, 40 + offset, 55, 42 + offset, pen);
            }
            // These two segments form a check mark on the right page.
            canvas.drawLine(69, 46, 73, 50, pen);
            canvas.drawLine(73, 50, 79, 40, pen);
            canvas.restore();
        }
    }
}
