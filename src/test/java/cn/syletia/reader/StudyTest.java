/*
 * Walks the home screen's practice and calculator tools through StudyActivity. It keeps the
 * activity's controller so one test can recreate it and check that answers and feedback survive.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The local study tools that the home screen opens: practice and the calculator. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
  /**
   * Kept as a controller rather than an activity so that recreate can be called on it.
   */
  private ActivityController<StudyActivity> study;

  /**
   * Each call starts from a fresh home screen and replaces study, so progress seen after a second
   * open must come from stored state.
   */
  private void open(String tool) throws Exception {
    Activity home = Host.launch();
    Host.click(home.getWindow().getDecorView(), tool);
    study = Robolectric.buildActivity(StudyActivity.class, Host.started(home, StudyActivity.class.getName())).setup();
  }

  private void tap(String text) {
    Host.click(study.get().getWindow().getDecorView(), text);
  }

  private boolean shows(String text) {
    return Host.screen(study.get()).contains(text);
  }

  @Test
  public void practiceKeepsAnswersThroughResultsRetryAndReset() throws Exception {
    open("随手练习");
    tap("开始");
    assertTrue(shows("数轴上 A、B 的坐标分别是 −3 和 5"));
    tap("给我一点提示");
    assertTrue(shows("点 P 是线段 AB 的中点。"));
    // Option buttons read as a letter, five spaces and the answer.
    tap("B     1");
    assertTrue(shows("答对了"));
    assertTrue(shows("AB 的长度为 5−(−3)=8"));
    tap("下一题");
    tap("B     1.8 m/s");
    assertTrue(shows("选 A，再看这一步"));
    assertTrue(shows("总位移为 180 m"));

    // Recreating the activity keeps the wrong answer's feedback on screen.
    study.recreate();
    assertTrue(shows("选 A，再看这一步"));
    tap("答题卡");
    assertTrue(shows("答对 1 / 12 题"));
    // Of 12 questions one is right and one wrong, which leaves 12 − 1 − 1 = 10 unanswered.
    assertTrue(shows("待订正 1 题   ·   未作答 10 题"));
    // Retrying wrong questions returns to question 2 with its feedback cleared, and the new
    // correct answer then counts.
    tap("重练错题");
    assertTrue(shows("2 / 12"));
    assertFalse(shows("选 A，再看这一步"));
    tap("A     1.5 m/s");
    assertTrue(shows("答对了"));

    open("随手练习");
    assertTrue(shows("已答 2 / 12   ·   正确 2"));
    tap("继续");
    tap("答题卡");
    // The reset needs the dialog's confirmation and leaves question 1 with nothing answered.
    tap("重置本学段的练习");
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    assertTrue(shows("1 / 12"));
    tap("答题卡");
    assertTrue(shows("答对 0 / 12 题"));
  }

  /**
   * The result line is found as the first TextView that has a text size and is selectable.
   */
  private String result() {
    return Host.find(study.get().getWindow().getDecorView(), TextView.class,
        view -> view.getTextSize() > 0 && view.isTextSelectable()).getText().toString();
  }

  @Test
  public void calculatorKeysToggleEditAndErrors() throws Exception {
    open("科学计算器");
    // sin 90 gives 1, so the calculator starts in degrees. The mode key then shows the radian
    // value of the same formula without pressing = again.
    for (String key : new String[] {"sin", "9", "0", ")", "="}) tap(key);
    assertEquals("1", result());
    tap("角度 DEG");
    assertEquals(Science.format(Math.sin(90)), result());
    EditText formula = Host.find(study.get().getWindow().getDecorView(), EditText.class, any -> true);
    tap("C");
    // Pressing 8, 9 and ⌫ leaves 7×8, and ± wraps the whole formula as −(7×8). The result is
    // written with an ASCII minus, -56.
    for (String key : new String[] {"7", "×", "8", "9", "⌫", "±", "="}) tap(key);
    assertEquals("−(7×8)", formula.getText().toString());
    assertEquals("-56", result());
    tap("÷");
    tap("0");
    tap("=");
    // The division-by-zero message is read from Science in radian mode, the mode the toggle left,
    // so the screen must show exactly that text.
    String expected = "";
    try {
      Science.evaluate("−(7×8)÷0", false);
    } catch (IllegalArgumentException error) {
      expected = error.getMessage();
    }
    assertEquals(expected, result());
  }
}
