/*
 * Builds Storage Access Framework intents for opening and creating documents, starts them, and
 * checks the URIs that come back. choose or create builds an intent, and launch starts it with a
 * request code. picked then reads the result for that request and passes every URI through
 * allowed, which checks the URI's form and that this process holds the needed read or write grant.
 * label queries a display name for an accepted URI.
 */
package cn.syletia.reader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class Documents {
    private Documents() {}

    static Intent choose(boolean multiple, String[] mime) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        Set<String> types = new LinkedHashSet<>(); String any = "*/*";
        if (mime != null) for (String value : mime) {
            if (value == null || value.length() > 1024) continue;
            for (String part : value.split(",")) {
                String type = part.toLowerCase(Locale.ROOT).trim();
                if (type.startsWith(".")) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                if (type == null || type.equals(any)) { types.clear(); types.add(any); break; }
                if (type.matches("[a-z0-9.+_-]+/(?:[a-z0-9.+_-]+|\\*)")) types.add(type);
            }
            if (types.contains(any)) break;
        }
        intent.setType(types.size() == 1 ? types.iterator().next() : any);
        if (types.size() > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    static Intent create(Transfer.Entry item) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(item.type).putExtra(Intent.EXTRA_TITLE, Origin.filename(null, item.name));
    }

    static boolean launch(BaseActivity activity, Intent intent, int code) {
        try { activity.startActivityForResult(intent, code); return true; }
        catch (ActivityNotFoundException | SecurityException e) {
            activity.notice("文件选择器不可用", "请启用系统的文件管理应用后重试。"); return false;
        }
    }

    static Uri[] picked(Activity activity, int result, Intent data, boolean multiple, boolean write) {
        if (result != Activity.RESULT_OK || data == null) return null;
        try {
            ClipData clip = data.getClipData(); Set<Uri> uris = new LinkedHashSet<>();
            // A single-pick request rejects a clip with any item count other than one. The set
            // drops duplicate URIs.
            if (clip != null) { if (!multiple && clip.getItemCount() != 1) return null;
                for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) uris.add(data.getData());
            if (uris.isEmpty()) return null;
            // One rejected URI voids the whole selection, so callers never get a partial list.
            for (Uri uri : uris) if (!allowed(activity, uri, write)) return null;
            return uris.toArray(new Uri[0]);
        } catch (RuntimeException e) { return null; }
    }

    static boolean allowed(Context context, Uri uri, boolean write) {
        if (uri == null || !uri.isHierarchical() || !"content".equals(uri.getScheme()) || uri.getFragment() != null) return false;
        String host = uri.getAuthority();
        // Reject suspicious authorities and this app's own providers
        if (host == null || host.isEmpty() || host.contains("@") || host.contains("%")
                || host.equals(context.getPackageName()) || host.startsWith(context.getPackageName() + ".")
                || !host.matches("[A-Za-z0-9._-]+") || !host.equals(uri.getEncodedAuthority())) return false;
        int mode = write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Tree URIs are refused, so only single documents pass.
        try { return context.checkUriPermission(uri, Process.myPid(), Process.myUid(), mode) == PackageManager.PERMISSION_GRANTED
                && DocumentsContract.isDocumentUri(context, uri) && !DocumentsContract.isTreeUri(uri); }
        catch (RuntimeException e) { return false; }
    }

    static String label(Context context, Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Returns the fixed fallback name when there is no row, the name is null, or the query
            // throws.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return Origin.filename(null, c.getString(0));
        } catch (RuntimeException ignored) {}
        return "本地文档.pdf";
    }
}
