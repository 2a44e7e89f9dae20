/*
 * Hosts two separate screens chosen by the "kind" intent extra: a scientific calculator, or an
 * offline practice quiz grouped by stage. The quiz moves between three views (stage list, one
 * question, result sheet), and each view is rebuilt from scratch by calling select, question or
 * results. These views share the stage, index, answers and mode flags. Answers are written to the
 * activity's store() under one key per stage after every pick, so progress outlives the activity.
 * onSaveInstanceState and onCreate carry the current view and flags across recreation. The
 * calculator edits one expression field and hands it to Science for evaluation and formatting.
 */
package cn.syletia.reader;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class StudyActivity extends BaseActivity {
    /**
     * Fixed once in onCreate from the intent; every later branch (back, save, restore) reads it to
     * know which screen family is live.
     */
    private boolean calculator;
    private EditText formula;
    private TextView result, unit;
    /**
     * Defaults to degree mode; it is passed to Science.evaluate and flipped by the unit toggle.
     */
    private boolean degrees = true;
    /**
     * Loaded with answers in load(), so deck[i] and answers[i] always describe the same question
     * of the current stage.
     */
    private Deck[] deck;
    // One char per question: '-' while unanswered, otherwise the chosen option as a digit.
    private char[] answers;
    /**
     * stage is -1 while the stage list is shown, and back() uses that to decide whether to finish.
     * index is the question shown by question().
     */
    private int stage = -1, index;
    /**
     * summary marks that the result sheet is showing. review means the question was opened from
     * the result sheet, so its bottom button returns there. retry lets an answered question take a
     * new pick. hint shows the hint card.
     */
    private boolean summary, hint, review, retry;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any missing or different extra falls through to the quiz.
        calculator = "calculator".equals(getIntent().getStringExtra("kind"));
        if (calculator) {
            // A missing saved state or a missing key both mean degree mode.
            degrees = saved == null || saved.getBoolean("degrees", true);
            calculation(saved == null ? "" : saved.getString("input", ""),
                    saved == null ? "" : saved.getString("result", ""));
        } else if (saved != null && saved.getInt("stage", -1) >= 0) {
            // load() must run before anything is drawn, because question() and results() index
            // into deck and answers.
            load(saved.getInt("stage"));
            index = saved.getInt("index");
            hint = saved.getBoolean("hint");
            review = saved.getBoolean("review");
            retry = saved.getBoolean("retry");
            // When the saved view was the result sheet, results() clears hint, review and retry
            // again, so the restored values only matter for a question view.
            if (saved.getBoolean("summary")) results(); else question();
        } else select();
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // formula and result are non-null here because calculation() always runs in onCreate for
        // the calculator.
        if (calculator) {
            saved.putBoolean("degrees", degrees);
            saved.putString("input", formula.getText().toString());
            saved.putString("result", result.getText().toString());
        } else {
            saved.putInt("stage", stage);
            saved.putInt("index", index);
            saved.putBoolean("summary", summary);
            saved.putBoolean("hint", hint);
            saved.putBoolean("review", review);
            saved.putBoolean("retry", retry);
        }
    }

    /**
     * From a question opened in review or retry mode, back returns to the result sheet. From any
     * other question or the sheet it returns to the stage list, and from the list it closes the
     * activity.
     */
    @Override void back() {
        if (calculator || stage < 0) finish();
        else if (review || retry) results();
        else select();
    }

    /**
     * Storage key per stage. Changing the prefix orphans saved progress.
     */
    private String key(int value) { return "v1-lesson-" + value; }
    /**
     * Uses an empty default when the stage was never saved, so Deck.read gets a string in every
     * case.
     */
    private char[] read(int value) { return Deck.read(value, store().getString(key(value), "")); }

    private void load(int value) {
        stage = value;
        deck = Deck.pack(value);
        answers = read(value);
    }

    private void select() {
        stage = -1;
        // Clears every mode flag so that a saved state taken on the list restores as the list.
        retry = review = hint = summary = false;
        LinearLayout page = column();
        page.addView(top("随手练习", this::back));
        LinearLayout body = column();
        gap(body, 4);
        copy(body, "选一个学段", 22, NAVY, true);
        gap(body, 7);
        copy(body, "每组各有 6 道数学题和 6 道物理题。做完可回看解析或重练错题。", 15, MUTED, false);
        gap(body, 18);
        // These arrays are indexed by stage, so each needs an entry for every element of
        // Deck.STAGES.
        int[] colors = {GREEN, BLUE, VIOLET}, soft = {0xFFE4F5EE, LIGHT, 0xFFF1EDFF};
        String[] description = {"数轴、相似、概率、浮力与电路", "函数、向量、动量、感应与波动", "极限、矩阵、热力学与量子力学"};
        for (int value = 0; value < Deck.STAGES.length; value++) {
            char[] chosen = read(value);
            // The false count is shown as answered and the true count as correct, matching how
            // results() reads Deck.count.
            int done = Deck.count(value, chosen, false),
                    correct = Deck.count(value, chosen, true);
            LinearLayout card = card();
            LinearLayout head = row();
            head.addView(text(Deck.STAGES[value], 19, NAVY, true), share());
            // Status and button label both compare done with the answer array length: all
            // answered, none answered, or in between.
            head.addView(pill(done == chosen.length ? "已完成"
                    : done == 0 ? "未开始" : "练习中", colors[value], soft[value]));
            card.addView(head);
            gap(card, 8);
            copy(card, description[value], 14, MUTED, false);
            gap(card, 13);
            card.addView(gauge(chosen.length, done, colors[value]), size(MATCH, dp(6)));
            gap(card, 9);
            LinearLayout foot = row();
            foot.addView(text("已答 " + done + " / " + chosen.length + "   ·   正确 " + correct,
                    13, MUTED, false), share());
            String label = done == chosen.length ? "看结果" : done > 0 ? "继续" : "开始";
            // The lambdas need an effectively final copy of the loop variable.
            int target = value;
            foot.addView(small(label, () -> start(target)));
            card.addView(foot);
            // The whole card and its small button both open the stage.
            tap(card, Color.WHITE, 21, EDGE, () -> start(target));
            body.addView(card);
            gap(body, 12);
        }
        copy(body, "进度只记在这台设备，可以按学段重置。此处成绩不计入云端题库通关。",
                13, MUTED, false);
        page.addView(scroll(body), rest());
        page(page);
    }

    /**
     * Horizontal progress bar that fills progress out of max, tinted with the given color over a
     * fixed track color.
     */
    private ProgressBar gauge(int max, int progress, int color) {
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(max);
        bar.setProgress(progress);
        bar.setProgressTintList(ColorStateList.valueOf(color));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(EDGE));
        return bar;
    }

    private void start(int value) {
        load(value);
        retry = review = hint = false;
        // Jumps to the first question that Deck.next offers from position 0. A negative result
        // means there is none, so the result sheet opens directly.
        index = Deck.next(value, answers, 0, false);
        if (index < 0) results(); else question();
    }

    private void results() {
        summary = true;
        retry = review = hint = false;
        // Example: 12 questions, 9 answered, 7 right gives "答对 7 / 12", 2 to correct and 3
        // unanswered, and both the continue and retry buttons appear.
        int right = Deck.count(stage, answers, true), done = Deck.count(stage, answers, false);
        LinearLayout page = column();
        page.addView(top(Deck.STAGES[stage] + "  ·  本机练习", this::back));
        LinearLayout body = column();
        LinearLayout score = card();
        score.addView(pill(done == deck.length ? "已完成" : "当前进度",
                GREEN, 0xFFE3F6ED), size(WRAP, WRAP));
        gap(score, 13);
        copy(score, "答对 " + right + " / " + deck.length + " 题", 24, NAVY, true);
        gap(score, 13);
        score.addView(gauge(deck.length, right, GREEN), size(MATCH, dp(7)));
        gap(score, 10);
        copy(score, "待订正 " + (done - right) + " 题   ·   未作答 " + (deck.length - done) + " 题",
                14, MUTED, false);
        if (done < deck.length) {
            gap(score, 14);
            score.addView(primary("继续练习", () -> start(stage)), size(MATCH, WRAP));
        }
        if (right < done) {
            gap(score, 14);
            score.addView(primary("重练错题", () -> {
                // review is set along with retry. After one new pick in question(), retry turns
                // off but review stays on, so the user returns to this sheet rather than stepping
                // on.
                retry = review = true;
                hint = false;
                // With the flag true, the first index comes from Deck.next; if it is negative,
                // question() bounces back here.
                index = Deck.next(stage, answers, 0, true);
                question();
            }), size(MATCH, WRAP));
        }
        body.addView(score);

        gap(body, 20);
        copy(body, "逐题回看", 17, NAVY, true);
        gap(body, 9);
        LinearLayout list = column();
        list.setBackground(shape(Color.WHITE, 18, EDGE));
        pad(list, 7, 5);
        for (int value = 0; value < deck.length; value++) {
            // An unanswered '-' gives '-' - '0' = -3, which never equals an option index from 0 to
            // 3, so it is never counted as ok.
            boolean ok = answers[value] - '0' == deck[value].correct;
            LinearLayout item = row();
            pad(item, 8, 13);
            item.addView(text((value + 1) + "   " + deck[value].topic, 15, NAVY, false), share());
            item.addView(pill(answers[value] == '-' ? "未答" : ok ? "正确" : "订正",
                    answers[value] == '-' ? MUTED : ok ? GREEN : GOLD,
                    answers[value] == '-' ? BG : ok ? 0xFFE3F6EE : 0xFFFFF2DF));
            int target = value;
            // Opens any row in review mode, whether answered or not.
            tap(item, Color.WHITE, 11, Color.TRANSPARENT, () -> {
                index = target;
                hint = false;
                review = true;
                retry = false;
                question();
            });
            if (value > 0) rule(list);
            list.addView(item);
        }
        body.addView(list);
        gap(body, 12);
        body.addView(button("重置本学段的练习", RED, Color.WHITE,
                () -> confirm("重新开始？", "将清除本机这组练习的答题记录，其他学段和云端记录不变。",
                        "重新开始", () -> {
                            // Removing the key makes read() fall back to the empty default, and
                            // start() then reloads that fresh array.
                            store().edit().remove(key(stage)).apply();
                            start(stage);
                        })), size(MATCH, WRAP));
        page.addView(scroll(body), rest());
        page(page);
    }

    private void question() {
        // Catches the negative index Deck.next returns when nothing is left, plus any stale index,
        // and shows the sheet instead.
        if (index < 0 || index >= deck.length) {
            results();
            return;
        }
        summary = false;
        Deck value = deck[index];
        // retry forces "unanswered" so all options become tappable again. An unanswered '-' yields
        // -3, so answered is false too.
        int chosen = retry ? -1 : answers[index] - '0';
        boolean answered = chosen >= 0;
        LinearLayout page = column();
        LinearLayout head = top(Deck.STAGES[stage] + "  ·  " + value.subject, this::back);
        head.addView(small("答题卡", this::results));
        page.addView(head);

        LinearLayout body = column();
        LinearLayout question = card();
        LinearLayout meta = row();
        meta.addView(pill(value.topic, BLUE, LIGHT), size(WRAP, WRAP));
        gap(meta, 8);
        TextView count = text((index + 1) + " / " + deck.length, 14, MUTED, true);
        count.setGravity(Gravity.END);
        meta.addView(count, share());
        question.addView(meta);
        gap(question, 17);
        copy(question, value.question, 18, NAVY, true);
        gap(question, 13);
        for (int option = 0; option < 4; option++) {
            // Colors only appear after answering: the right option turns green, a wrong pick red,
            // and the others stay neutral.
            boolean correct = answered && option == value.correct;
            boolean wrong = answered && chosen == option && !correct;
            int color = correct ? GREEN : wrong ? RED : NAVY;
            int fill = correct ? 0xFFE4F6EE : wrong ? 0xFFFFEEF1 : 0xFFF6F8FD;
            String mark = correct ? "   ✓" : wrong ? "   ×" : "";
            TextView choice = text(((char) ('A' + option)) + "     "
                    + value.options[option] + mark, 16, color, correct || wrong);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setMinHeight(dp(49));
            pad(choice, 14, 12);
            int picked = option;
            if (answered) choice.setBackground(shape(fill, 13,
                    correct ? GREEN : wrong ? RED : EDGE));
            else tap(choice, fill, 13, EDGE, () -> {
                // A pick is accepted only once per question unless retry is on, so the stored
                // answer can't change by accident.
                if (retry || answers[index] == '-') {
                    answers[index] = (char) ('0' + picked);
                    retry = false;
                    // The whole array is saved on every pick, so leaving mid-stage keeps progress.
                    store().edit().putString(key(stage), new String(answers)).apply();
                    question();
                }
            });
            gap(question, 8);
            question.addView(choice, size(MATCH, WRAP));
        }
        body.addView(question);

        // The hint button shows only before answering; once hint is set, the hint card stays
        // visible after answering too.
        if (!answered || hint) {
            gap(body, 10);
            if (hint) {
                LinearLayout helps = card();
                copy(helps, "思考提示", 14, BLUE, true);
                gap(helps, 6);
                copy(helps, value.hint, 15, NAVY, false);
                body.addView(helps);
            } else body.addView(small("给我一点提示", () -> {
                hint = true;
                question();
            }), size(MATCH, WRAP));
        }
        if (answered) {
            gap(body, 12);
            LinearLayout note = card();
            copy(note, chosen == value.correct ? "答对了" : "选 "
                    + (char) ('A' + value.correct) + "，再看这一步", 17,
                    chosen == value.correct ? GREEN : GOLD, true);
            gap(note, 9);
            copy(note, value.why, 16, NAVY, false);
            if (chosen != value.correct) {
                gap(note, 8);
                note.addView(small("再试一次", () -> {
                    // Clears the shown answer without changing the stored one until a new option
                    // is picked.
                    retry = true;
                    hint = false;
                    question();
                }), size(MATCH, WRAP));
            }
            body.addView(note);
        }
        gap(body, 14);
        if (review) body.addView(primary("回到答题卡", this::results), size(MATCH, WRAP));
        else if (answered) {
            // Computed when the view is built, from the position after this question, so the
            // button's label and action agree.
            int next = Deck.next(stage, answers, index + 1, false);
            body.addView(primary(next < 0 ? "完成并看结果" : "下一题", () -> {
                if (next < 0) results();
                else {
                    index = next;
                    hint = false;
                    question();
                }
            }), size(MATCH, WRAP));
        }
        page.addView(scroll(body), rest());
        page(page);
    }

    /**
     * saved and output restore the expression and last shown result after recreation.
     */
    private void calculation(String saved, String output) {
        LinearLayout page = column();
        page.addView(top("科学计算器", this::back));
        LinearLayout body = column();
        LinearLayout calc = card();
        LinearLayout angle = row();
        angle.addView(text("实数计算", 15, NAVY, true), share());
        // Toggling re-evaluates an existing expression so the shown result matches the new angle
        // unit.
        unit = small(degrees ? "角度 DEG" : "弧度 RAD", () -> {
            degrees = !degrees;
            unit.setText(degrees ? "角度 DEG" : "弧度 RAD");
            result.setText("");
            if (formula.length() > 0) calculate();
        });
        angle.addView(unit);
        calc.addView(angle);
        gap(calc, 6);
        // Science.LIMIT, the evaluator's length cap, also bounds the checks in press().
        formula = input("输入算式", saved, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, Science.LIMIT);
        formula.setContentDescription("计算表达式");
        formula.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        formula.setImeOptions(EditorInfo.IME_ACTION_DONE);
        formula.setTextSize(20);
        formula.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        formula.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                calculate();
                return true;
            }
            return false;
        });
        formula.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count,
                                                   int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before,
                                                int count) {}
            @Override public void afterTextChanged(Editable value) {
                // result is assigned further down, after this watcher is registered, so the check
                // guards any text change before then. Any edit clears a result that no longer
                // matches the text.
                if (result != null) result.setText("");
            }
        });
        calc.addView(formula, size(MATCH, WRAP));
        gap(calc, 10);
        result = copy(calc, output, 23, BLUE, true);
        result.setMinHeight(dp(36));
        result.setGravity(Gravity.END);
        result.setTextIsSelectable(true);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(calc);

        gap(body, 10);
        String[][] keys = {
                {"sin", "cos", "tan", "ln", "log"}, {"(", ")", "π", "√", "^"},
                {"7", "8", "9", "÷", "C"}, {"4", "5", "6", "×", "⌫"},
                {"1", "2", "3", "−", "e"}, {"0", ".", "=", "+", "±"}};
        for (String[] rows : keys) {
            LinearLayout grid = row();
            for (int i = 0; i < rows.length; i++) {
                String value = rows[i];
                boolean equals = value.equals("=");
                // Digits and '.' get dark text on white, C and ⌫ get red, '=' gets white on the
                // accent color, and every other key gets the accent color.
                int color = equals ? Color.WHITE : "0123456789.".contains(value) ? NAVY
                        : "C⌫".contains(value) ? RED : BLUE;
                int fill = equals ? BLUE : color == NAVY ? Color.WHITE
                        : color == RED ? 0xFFFFEDF1 : 0xFFE6EEFE;
                TextView key = button(value, color, fill, () -> press(value));
                pad(key, 1, 8);
                key.setMinHeight(dp(47));
                // Reference check for the function row, whose longer labels get a smaller text
                // size.
                key.setTextSize(rows == keys[0] ? 15 : 19);
                if (value.equals("⌫")) key.setContentDescription("退格");
                if (value.equals("C")) key.setContentDescription("清空");
                if (i > 0) gap(grid, 6);
                grid.addView(key, share());
            }
            gap(body, 6);
            body.addView(grid);
        }

        gap(body, 18);
        copy(body, "点选示例", 16, NAVY, true);
        LinearLayout examples = row();
        examples.addView(small("√(3²+4²)", () -> example("√(3^2+4^2)")), share());
        examples.addView(small("sin²+cos²", () -> example("sin(1)^2+cos(1)^2")), share());
        body.addView(examples);
        copy(body, "点右上角切换角度和弧度。乘法请写 × 或 *，幂运算从右结合。还可键入 abs、asin、acos、atan、exp 和 sqrt。log 为常用对数，ln 为自然对数。",
                14, MUTED, false);
        gap(body, 7);
        copy(body, "使用双精度近似计算，显示至多 12 位有效数字。长按结果可以复制。",
                13, MUTED, false);
        page.addView(scroll(body), rest());
        page(page);
    }

    private void example(String value) {
        // setText fires the watcher and clears the result, and calculate() then fills it in again.
        formula.setText(value);
        formula.setSelection(value.length());
        calculate();
    }

    private void press(String key) {
        if (key.equals("=")) {
            calculate();
            return;
        }
        if (key.equals("C")) {
            formula.setText("");
            return;
        }
        // A missing selection reports -1, which is clamped to 0. A reversed selection is put in
        // order so start ≤ end.
        int first = Math.max(0, formula.getSelectionStart()),
                last = Math.max(0, formula.getSelectionEnd());
        int start = Math.min(first, last),
                end = Math.max(first, last);
        if (key.equals("⌫")) {
            // A plain caret deletes the character before it, while a selection is deleted as a
            // whole.
            if (start == end && start > 0) start--;
            formula.getText().delete(start, end);
            formula.setSelection(start);
            return;
        }
        if (key.equals("±")) {
            String current = formula.getText().toString();
            if (current.isEmpty()) {
                formula.setText("−");
                formula.setSelection(1);
            } else if (current.length() + 3 > Science.LIMIT) {
                notifyShort("算式过长");
            } else {
                // Negates the whole expression, not only the number at the caret.
                formula.setText("−(" + current + ")");
                formula.setSelection(formula.length());
            }
            return;
        }
        // Functions and the root sign open a parenthesis right away.
        if (key.equals("√") || key.length() > 1) key += "(";
        // New length is the current length, minus the replaced selection, plus the insert. For
        // example, 175 characters plus "sin(" gives 179, so it is refused.
        if (formula.length() - end + start + key.length() > Science.LIMIT) {
            notifyShort("算式过长");
            return;
        }
        formula.getText().replace(start, end, key);
        formula.setSelection(start + key.length());
    }

    private void calculate() {
        dismissKeyboard(formula);
        try {
            String output = Science.format(Science.evaluate(formula.getText().toString(), degrees));
            result.setTextSize(23);
            result.setTextColor(BLUE);
            result.setText(output);
        } catch (IllegalArgumentException error) {
            result.setTextSize(14);
            result.setTextColor(RED);
            result.setText(error.getMessage());
        }
    }
}
