package com.obvino.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Inbound share target. Shared content is read on a background thread and
 * shared files are copied into `shared/` in the app cache; which URIs may be
 * read, how files are named and the count/size limits come from [ShellPolicy].
 */
@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {

  /** The shared-file payload written to the app's private `shared/` cache. */
  private static final String SHARED_DIR = "shared";

  /** One worker, so shares are copied and delivered one at a time, in the order they came. */
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> new Thread(r, "share-target"));


  /**
   * Only SEND and SEND_MULTIPLE count as shares; a null intent is never one, so the helpers below
   * return null or an empty list for it.
   */
  static boolean isShare(Intent intent) {
    if (intent == null) return false;
    String action = intent.getAction();
    return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
  }

  /** Shared text (possibly null), trimmed and capped at 4000 characters. */
  static String sharedText(Intent intent) {
    if (!isShare(intent)) return null;
    CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    if (t == null) return null;
    String s = t.toString().trim();
    if (s.isEmpty()) return null;
    // Text is trimmed before the cap, so at most 4000 non-blank-edged characters reach the web
    // app.
    if (s.length() > 4000) s = s.substring(0, 4000);
    return s;
  }

  static List<Uri> sharedUris(Intent intent) {
    List<Uri> uris = new ArrayList<>();
    if (!isShare(intent)) return uris;
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      // API 34 adds the typed getters; older releases only have the untyped overloads.
      ArrayList<Uri> many = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
          : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (many != null) uris.addAll(many);
    } else {
      Uri one = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
          : intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (one != null) uris.add(one);
    }
    return uris;
  }

  /**
   * Resolve a share on a background thread and deliver it to the web app as a
   * "shared" event. The event is retained by {@code notifyListeners} until a
   * listener consumes it.
   */
  public void deliver(Intent intent) {
    // Everything the worker needs is read from the intent here, on the calling thread, and
    // captured as finals.
    final Context appCtx = getContext();
    final List<Uri> uris = sharedUris(intent);
    final String text = sharedText(intent);
    final String intentType = intent.getType();
    WORKER.execute(() -> {
      JSArray files = copyToCache(appCtx, uris, intentType);
      // With no usable file and no text, no event is sent at all.
      if (files.length() == 0 && text == null) return;
      JSObject payload = new JSObject();
      if (text != null) payload.put("text", text);
      payload.put("files", files);
      notifyListeners("shared", payload, true);
    });
  }

  /** Copy each shared content:// stream into the cache, off the main thread. */
  private static JSArray copyToCache(Context ctx, List<Uri> uris, String intentType) {
    JSArray files = new JSArray();
    if (uris.isEmpty()) return files;
    File dir = new File(ctx.getCacheDir(), SHARED_DIR);
    // Files left from the previous share are deleted before copying, so paths delivered with an
    // earlier event stop existing. This runs only when this share carries URIs.
    clearDir(dir);
    // mkdirs returns false when the directory already exists, so isDirectory decides failure.
    if (!dir.mkdirs() && !dir.isDirectory()) return files;
    ContentResolver resolver = ctx.getContentResolver();
    int index = 0;
    for (Uri uri : uris) {
      // The cap counts delivered files; refused or failed URIs do not use up a slot.
      if (files.length() >= ShellPolicy.MAX_SHARED_FILES) break;
      if (!ShellPolicy.isShareableUri(uri.getScheme(), uri.getAuthority(), ctx.getPackageName())) continue;
      String mime = resolver.getType(uri);
      if (mime == null) mime = (intentType != null && !intentType.contains("*")) ? intentType : "application/octet-stream";
      String shown = ShellPolicy.safeFileName(displayName(resolver, uri), "shared-" + (index + 1));
      // The index prefix keeps same-named files apart, e.g. "0-photo.jpg" and "1-photo.jpg".
      File file = new File(dir, index + "-" + shown);
      long size = copy(resolver, uri, file);
      // Zero-byte results count as failures too; the partly written or empty file is removed.
      if (size <= 0) {
        file.delete();
        index++;
        continue;
      }
      JSObject f = new JSObject();
      f.put("name", shown);
      f.put("type", mime);
      f.put("size", size);
      f.put("path", file.getAbsolutePath());
      files.put(f);
      index++;
    }
    return files;
  }

  private static String displayName(ContentResolver resolver, Uri uri) {
    try (Cursor c = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      // A null cursor, an empty cursor or a thrown query all fall back to the last path segment,
      // which safeFileName then cleans.
      if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
    } catch (RuntimeException ignored) { /* fall back to the last path segment */ }
    return uri.getLastPathSegment();
  }

  private static long copy(ContentResolver resolver, Uri uri, File file) {
    long total = 0;
    try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
      if (in == null) return -1;
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) != -1) {
        total += n;
        // The limit is checked before writing, so the chunk that crosses it is never written.
        if (total > ShellPolicy.MAX_SHARED_FILE_BYTES) return -1; // over the per-file bound
        out.write(buf, 0, n);
      }
    } catch (Exception e) {
      return -1;
    }
    return total;
  }

  private static void clearDir(File dir) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) f.delete();
  }
}
