/*
 * Robolectric tests for Documents: choose turns a page's accept list into a document-picking
 * intent, and allowed and picked accept only plain content URIs served by a documents provider the
 * package manager knows. Host.document registers the "org.example.files" provider those URIs use.
 */
package cn.syletia.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
  @Test
  public void chooseListsTheAcceptedTypes() {
    // Without this mapping the shadow MimeTypeMap cannot turn ".pdf" into a MIME type.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    Intent one = Documents.choose(false, new String[] {"application/pdf"});
    assertEquals("application/pdf", one.getType());
    // A single type goes into the intent's type, so no extra list is set.
    assertNull(one.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Intent many = Documents.choose(true, new String[] {" Image/PNG, .pdf,bad type", null, "image/*"});
    assertEquals("*/*", many.getType());
    assertArrayEquals(new String[] {"image/png", "application/pdf", "image/*"},
        many.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(many.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // An extension with no known MIME type widens the pick to any type with no list, whereas the
    // malformed entry above was only dropped.
    Intent any = Documents.choose(false, new String[] {"image/png", ".unknown-kind"});
    assertEquals("*/*", any.getType());
    assertNull(any.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
  }

  @Test
  public void pickedAndAllowedRefuseWhatIsNotOneGrantedDocument() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Uri document = Host.document("7", null);
    Uri other = Host.document("8", null);
    assertTrue(Documents.allowed(activity, document, false));
    // Refused in turn: a file URI, a tree URI, a fragment, user info, the app's own authority and
    // an authority no provider is registered for.
    for (String refused : new String[] {"file:///sdcard/a.pdf", "content://org.example.files/tree/1/document/7",
        "content://org.example.files/document/7#x", "content://u@org.example.files/document/7",
        "content://cn.syletia.reader.files/document/7", "content://org.unknown.files/document/7"}) {
      assertFalse(refused, Documents.allowed(activity, Uri.parse(refused), false));
    }
    assertArrayEquals(new Uri[] {document},
        Documents.picked(activity, Activity.RESULT_OK, new Intent().setData(document), false, false));
    assertNull(Documents.picked(activity, Activity.RESULT_CANCELED, new Intent().setData(document), false, false));
    ClipData two = ClipData.newRawUri("files", document);
    two.addItem(new ClipData.Item(other));
    Intent both = new Intent();
    both.setClipData(two);
    // Two documents are refused when only one may be picked, accepted when several may, and a
    // single file URI among them makes the whole pick null.
    assertNull(Documents.picked(activity, Activity.RESULT_OK, both, false, false));
    assertEquals(2, Documents.picked(activity, Activity.RESULT_OK, both, true, false).length);
    two.addItem(new ClipData.Item(Uri.parse("file:///sdcard/a.pdf")));
    assertNull(Documents.picked(activity, Activity.RESULT_OK, both, true, false));
  }
}
