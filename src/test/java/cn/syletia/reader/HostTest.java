/*
 * Robolectric tests that start the app through Host.launch, which also binds RenderService, and
 * then read or tap its views by their shown text. They check the home screen's image and labels,
 * the age and name rule for deleting cache temp files, the refusal of a setup address that has a
 * path, and that clearing app data waits for the dialog's positive button.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher intent opens the home screen, and old temp files are purged. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {
  @Test
  public void launcherOpensHomeWithBrandAndLocalTools() throws Exception {
    Activity home = Host.launch();
    assertEquals(MainActivity.class, home.getClass());
    // The first ImageView in depth-first order is taken as the brand image.
    ImageView brand = Host.find(home.getWindow().getDecorView(), ImageView.class, any -> true);
    assertTrue(brand.getDrawable() instanceof BitmapDrawable);
    List<String> texts = Host.texts(home.getWindow().getDecorView());
    assertTrue(texts.containsAll(List.of("数理书房", "阅读 PDF", "随手练习", "科学计算器")));
  }

  @Test
  public void startPurgesOnlyOldTempFiles() throws Exception {
    // Three files in the app cache: two with the "shuli-file-" name and one with another name.
    File cache = RuntimeEnvironment.getApplication().getCacheDir();
    File old = new File(cache, "shuli-file-1.tmp");
    File fresh = new File(cache, "shuli-file-2.tmp");
    File other = new File(cache, "notes.tmp");
    for (File file : new File[] {old, fresh, other}) assertTrue(file.createNewFile());
    // Only "old" and "other" are backdated a minute before SESSION_START; "fresh" keeps the time
    // it was just created with.
    old.setLastModified(BaseActivity.SESSION_START - 60_000);
    other.setLastModified(BaseActivity.SESSION_START - 60_000);
    Host.launch();
    // Host.await keeps idling the main looper for up to 20 seconds until the old file is gone, so
    // a deletion that finishes later still passes.
    Host.await(() -> !old.exists());
    assertTrue(fresh.exists());
    // "other" is as old as "old" but survives, so age alone does not select a file.
    assertTrue(other.exists());
  }

  @Test
  public void setupRefusesAnAddressThatIsNotAnHttpsRoot() throws Exception {
    Activity home = Host.launch();
    Host.click(home.getWindow().getDecorView(), "核对书房网址");
    // The address carries a path, which the setup check expects to refuse while leaving the
    // connect button on screen.
    Host.find(home.getWindow().getDecorView(), EditText.class, any -> true).setText("https://library.example/books");
    Host.click(home.getWindow().getDecorView(), "验证并连接");
    assertTrue(Host.screen(home).contains("请输入完整 HTTPS 根网址。请去掉路径、账号、问号与后面的参数。"));
    assertTrue(Host.screen(home).contains("验证并连接"));
  }

  @Test
  public void clearingAppDataAsksFirst() throws Exception {
    Activity home = Host.launch();
    Host.click(home.getWindow().getDecorView(), "核对书房网址");
    Host.click(home.getWindow().getDecorView(), "清除本机应用数据");
    ActivityManager activities = home.getSystemService(ActivityManager.class);
    // Opening the dialog alone must not clear data; only the positive button does.
    assertFalse(shadowOf(activities).isApplicationUserDataCleared());
    Host.answer(AlertDialog.BUTTON_POSITIVE);
    assertTrue(shadowOf(activities).isApplicationUserDataCleared());
  }
}
