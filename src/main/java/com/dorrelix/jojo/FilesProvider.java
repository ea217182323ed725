/*
 * Hands one fixed file, the APK staged in the app's files directory, to other apps through a
 * content provider, opened read-only and typed as an Android package archive. The query, insert,
 * update and delete operations are stubs that return null or zero, so openFile is the only way to
 * get data out.
 */
package com.dorrelix.jojo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;

/** Serves the staged update APK, read-only, to the system installer. */
public class FilesProvider extends ContentProvider {

  /** The one file where a downloaded APK is staged. */
  public static File updateApk(Context ctx) {
    return new File(ctx.getFilesDir(), "update.apk");
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Every URI resolves to the same staged file, and the requested mode is not consulted; if
    // nothing is staged, ParcelFileDescriptor.open throws FileNotFoundException back to the
    // caller.
    return ParcelFileDescriptor.open(updateApk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
    return null;
  }

  @Override public Uri insert(Uri uri, ContentValues v) {
    return null;
  }

  @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
    return 0;
  }

  @Override public int delete(Uri uri, String s, String[] a) {
    return 0;
  }
}
