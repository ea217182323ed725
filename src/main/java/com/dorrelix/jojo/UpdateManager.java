package com.dorrelix.jojo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote update checks.
 *
 *  1. Native APK - described by {@code apk.json} (version code, sha256, apk
 *     url). A newer APK is downloaded, verified when a sha256 is given, and
 *     handed to the system installer.
 *  2. Web bundle - a {@code www.zip} (or a list of parts) described by
 *     {@code version.json}; downloaded, size / SHA-256 verified, unpacked into
 *     a staging dir and swapped into {@code files/www}.
 *
 * All network and file work runs off the UI thread; {@link Callback} results
 * are posted back via {@code new Handler(Looper.getMainLooper())}.
 *
 * <h3>Swap</h3>
 * Unpack into {@code www_next/}, rename the current {@code www} to
 * {@code www_old}, rename the new root into {@code www}, then delete
 * {@code www_old}. If the second rename fails, {@code www_old} is renamed back.
 */
public final class UpdateManager {

  public interface Callback {
    void onProgress(String stage);

    void onResult(String status, String detail);
  }

  private static final String PREFS = "adwatna";
  private static final String K_WEB_VERSION = "web_version";
  private static final String K_LAST_CHECK = "last_check";
  /** Update origin, e.g. a server on this machine; default the real one. */
  public static final String K_ORIGIN = "origin";

  private static final long MAX_PART_BYTES = 25 * 1024 * 1024; // per downloaded part
  private static final long MAX_TOTAL_BYTES = 200 * 1024 * 1024; // unpacked-zip guard

  private final Context ctx;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private volatile boolean running;

  public UpdateManager(Context c) {
    this.ctx = c.getApplicationContext();
  }

  private SharedPreferences prefs() {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private String origin() {
    return prefs().getString(K_ORIGIN, "https://updates.example/");
  }

  /** Installed bundle revision: the stored one, else the bundled asset's,
   *  else "0". */
  public String webVersion() {
    String v = prefs().getString(K_WEB_VERSION, null);
    if (v == null) v = bundledWebVersion();
    return v != null ? v : "0";
  }

  private String bundledWebVersion() {
    try {
      InputStream in = ctx.getAssets().open("www/version.json");
      JSONObject j = new JSONObject(readAll(in));
      return j.optString("build", j.optString("version", "0"));
    } catch (Exception e) {
      return null;
    }
  }

  /** Whether an active network is connected. */
  public boolean isOnline() {
    try {
      ConnectivityManager cm = (ConnectivityManager)
          ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm == null) return false;
      NetworkInfo ni = cm.getActiveNetworkInfo();
      return ni != null && ni.isConnected();
    } catch (Exception e) {
      return false;
    }
  }

  public long lastCheck() {
    return prefs().getLong(K_LAST_CHECK, 0L);
  }

  /**
   * Checks for an APK update, else a web bundle update, on a background
   * thread. Progress stages: "checking", "downloading", "applying",
   * then null; terminal statuses:
   * "uptodate", "apk", "web", "error", "busy".
   * @param minIntervalMs skip the probe when the last check is more
   *        recent than this; 0 forces
   */
  public void checkAsync(final long minIntervalMs, final Callback cb) {
    if (running) {
      UpdateLog.i(ctx, "check skipped: a check is already running");
      done(cb, "busy", null);
      return;
    }
    long age = System.currentTimeMillis() - lastCheck();
    if (minIntervalMs > 0 && age < minIntervalMs) {
      UpdateLog.i(ctx, "check skipped: last check " + (age / 1000) + "s ago");
      done(cb, "uptodate", "throttled");
      return;
    }
    running = true;
    progress(cb, "checking");
    new Thread(new Runnable() {
      public void run() {
        String status = "uptodate", detail = null;
        try {
          String c = webVersion();
          UpdateLog.i(ctx, "check start: installed build " + c
              + ", app 1.0.0 (1)"
              + ", online=" + isOnline());
          if (checkApk(cb)) {
            status = "apk";
          } else if (checkWeb(c, cb)) {
            status = "web";
            detail = webVersion();
          } else {
            status = "uptodate";
            detail = null;
            UpdateLog.i(ctx, "check end: nothing newer than build " + c);
          }
        } catch (Exception e) {
          status = "error";
          detail = e.getClass().getSimpleName();
          UpdateLog.w(ctx, "check failed", e);
        } finally {
          if (!"error".equals(status)) {
            prefs().edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply();
          }
          running = false;
        }
        progress(cb, null);
        done(cb, status, detail);
      }
    }, "adwatna-update").start();
  }

  private void done(final Callback cb, final String status, final String detail) {
    if (cb == null) return;
    ui.post(new Runnable() { public void run() { cb.onResult(status, detail); } });
  }

  private void progress(final Callback cb, final String stage) {
    if (cb == null) return;
    ui.post(new Runnable() { public void run() { cb.onProgress(stage); } });
  }

  /** Semver-ish compare ("2026.7.3", "2.1.1"). */
  static int cmp(String a, String b) {
    List<Integer> pa = parts(a), pb = parts(b);
    for (int i = 0, n = Math.max(pa.size(), pb.size()); i < n; i++) {
      int x = i < pa.size() ? pa.get(i) : 0;
      int y = i < pb.size() ? pb.get(i) : 0;
      if (x != y) return x > y ? 1 : -1;
    }
    return 0;
  }

  private static List<Integer> parts(String v) {
    List<Integer> out = new ArrayList<Integer>();
    if (v == null) {
      out.add(0);
      return out;
    }
    StringBuilder num = new StringBuilder();
    for (int i = 0; i < v.length(); i++) {
      char ch = v.charAt(i);
      if (ch >= '0' && ch <= '9') {
        num.append(ch);
      } else if (num.length() > 0) {
        out.add(Integer.valueOf(num.toString()));
        num.setLength(0);
      }
    }
    if (num.length() > 0) out.add(Integer.valueOf(num.toString()));
    if (out.isEmpty()) out.add(0);
    return out;
  }

  /** @return true when a web update was applied */
  private boolean checkWeb(String current, Callback cb) throws Exception {
    String body = http(origin() + "version.json?t=" + System.currentTimeMillis(), 20000);
    if (body == null) {
      UpdateLog.i(ctx, "version.json: no usable response (network or non-200)");
      return false;
    }
    UpdateLog.i(ctx, "version.json: " + body.length() + " bytes");
    JSONObject vj;
    try {
      vj = new JSONObject(body);
    } catch (Exception bad) {
      UpdateLog.w(ctx, "version.json is not JSON (served the site's HTML instead?)", bad);
      return false;
    }
    String remote = firstNonEmpty(vj, "build", "version", "webVersion");
    if (remote == null) {
      UpdateLog.i(ctx, "version.json has no build field");
      return false;
    }
    if (cmp(remote, current) <= 0) {
      UpdateLog.i(ctx, "remote build " + remote + " <= installed " + current + ", no web update");
      return false;
    }

    // The bundle ships either as one zip, or as a list of parts that are
    // byte-concatenated into one file.
    List<String> zipUrls = new ArrayList<String>();
    JSONArray zipParts = vj.optJSONArray("zipParts");
    if (zipParts != null && zipParts.length() > 0) {
      for (int pi = 0; pi < zipParts.length(); pi++) {
        String pu = zipParts.optString(pi, "");
        if (pu.length() > 0) zipUrls.add(absolute(pu));
      }
    } else {
      String zipRef = vj.optString("zip", "");
      zipUrls.add(zipRef.length() > 0 ? absolute(zipRef)
          : origin() + "www.zip");
    }
    if (zipUrls.isEmpty()) return false;
    long zipSize = vj.optLong("zipSize", 0L);
    String zipSha = firstNonEmpty(vj, "zipSha256", "sha256");
    if (zipSha == null) zipSha = "";
    UpdateLog.i(ctx, "update available: build " + remote + " (size " + zipSize
        + ", sha " + shortSha(zipSha) + ", parts " + zipUrls.size() + ")");

    // The version string is appended to every part URL as a cache-buster.
    String verParam = "v=" + remote.replaceAll("[^A-Za-z0-9._-]", "_");

    progress(cb, "downloading");
    File dl = new File(ctx.getCacheDir(), "www_download.zip");
    dl.delete();
    for (int i = 0; i < zipUrls.size(); i++) {
      String partUrl = withParam(zipUrls.get(i), verParam, i);
      if (!download(partUrl, dl, i > 0)) {
        UpdateLog.i(ctx, "download failed: " + partUrl);
        dl.delete();
        return false;
      }
      UpdateLog.i(ctx, "downloaded part " + (i + 1) + "/" + zipUrls.size()
          + ": " + dl.length() + " bytes");
    }
    if (zipSize > 0 && dl.length() != zipSize) {
      UpdateLog.i(ctx, "size mismatch: got " + dl.length() + " expected " + zipSize + ", keeping current bundle");
      dl.delete();
      return false;
    }
    String realSha = sha256(dl);
    if (zipSha.length() > 0 && !zipSha.equalsIgnoreCase(realSha)) {
      UpdateLog.i(ctx, "sha256 mismatch: got " + shortSha(realSha) + " expected " + shortSha(zipSha) + ", keeping current bundle");
      dl.delete();
      return false;
    }
    UpdateLog.i(ctx, "integrity ok (sha " + shortSha(realSha) + ")");

    // ---- stage: unzip www_download.zip into www_next/ -------------------
    progress(cb, "applying");
    File stage = new File(ctx.getFilesDir(), "www_next");
    deleteTree(stage);
    if (!stage.mkdirs()) {
      UpdateLog.i(ctx, "cannot create staging folder");
      dl.delete();
      return false;
    }
    try {
      unzip(dl, stage);
    } catch (IOException bad) {
      UpdateLog.w(ctx, "unzip failed, keeping current bundle", bad);
      deleteTree(stage);
      dl.delete();
      return false;
    } finally {
      dl.delete();
    }

    // the new www needs an index.html at its root
    File newWww = resolveRoot(stage);
    if (newWww == null) {
      UpdateLog.i(ctx, "bundle has no index.html at its root, keeping current bundle");
      deleteTree(stage);
      return false;
    }

    // ---- apply-on-swap: rename of www into place ------------------------
    File outBundle = new File(ctx.getFilesDir(), "www");
    File oldDir = new File(ctx.getFilesDir(), "www_old");
    deleteTree(oldDir);
    if (outBundle.exists() && !outBundle.renameTo(oldDir)) {
      UpdateLog.i(ctx, "cannot move current bundle aside");
      deleteTree(stage);
      return false;
    }
    if (!newWww.renameTo(outBundle)) {
      if (oldDir.exists()) oldDir.renameTo(outBundle); // restore
      UpdateLog.i(ctx, "cannot move new bundle into place, restored previous");
      deleteTree(stage);
      return false;
    }
    deleteTree(oldDir);
    deleteTree(stage); // no-op when newWww==stage (flat zip)

    prefs().edit().putString(K_WEB_VERSION, remote).apply();
    UpdateLog.i(ctx, "web bundle applied: " + current + " -> " + remote);
    return true;
  }

  /** Relative part refs ("x.002") resolve against the update origin. */
  private String absolute(String ref) {
    if (ref.startsWith("http")) return ref;
    return origin() + ref;
  }

  /** Cache-buster; part URLs after the first also get {@code part=N}. */
  private static String withParam(String u, String verParam, int idx) {
    if (idx > 0) u += (u.indexOf('?') >= 0 ? "&" : "?") + "part=" + idx;
    return u + (u.indexOf('?') >= 0 ? "&" : "?") + verParam;
  }

  private static String shortSha(String sha) {
    if (sha == null) return "";
    return sha.length() > 12 ? sha.substring(0, 12) : sha;
  }

  /** The root of an unpacked bundle: index.html here, or in the first
   *  top-level folder that has one. */
  private static File resolveRoot(File stage) {
    if (new File(stage, "index.html").isFile()) return stage;
    File[] kids = stage.listFiles();
    if (kids != null) {
      for (File k : kids) if (k.isDirectory() && new File(k, "index.html").isFile()) return k;
    }
    return null;
  }

  private boolean checkApk(Callback cb) {
    try {
      String vb = http(origin() + "apk.json?t=" + System.currentTimeMillis(), 15000);
      if (vb == null) return false;
      JSONObject vj = new JSONObject(vb);
      int remoteCode = vj.optInt("versionCode", 0);
      final int currentCode = 1; // this build's versionCode
      if (remoteCode <= currentCode) return false;
      String url = vj.optString("apk", "");
      if (url.length() == 0) return false;
      if (!url.startsWith("http")) {
        url = origin() + url;
      }
      UpdateLog.i(ctx, "apk update available: versionCode " + remoteCode);
      progress(cb, "downloading");
      File dl = FilesProvider.updateApk(ctx);
      if (!download(url, dl, false)) return false;
      String sha = vj.optString("apkSha256", vj.optString("sha256", ""));
      if (sha.length() > 0 && !sha.equalsIgnoreCase(sha256(dl))) {
        UpdateLog.i(ctx, "apk sha256 mismatch, discarding");
        dl.delete();
        return false;
      }
      installApk();
      return true;
    } catch (Exception e) {
      UpdateLog.w(ctx, "apk update check failed", e);
      return false;
    }
  }

  /** True when the package may ask for installs: always below Android 8, the
   *  per-app source must be granted from 8 on. */
  public boolean canInstall() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return ctx.getPackageManager().canRequestPackageInstalls();
    }
    return true;
  }

  /** Opens the system page that lets this package install unknown apps. */
  public void openInstallSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    try {
      Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + ctx.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
    } catch (Exception e) {
      UpdateLog.w(ctx, "cannot open install settings", e);
    }
  }

  /** Fires the system installer for the staged APK; does nothing when no APK
   *  is staged. */
  public void installApk() {
    File apk = FilesProvider.updateApk(ctx);
    if (!apk.isFile()) return;
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(Uri.parse("content://com.example.admin.files/update.apk"),
        "application/vnd.android.package-archive");
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx.startActivity(i);
    } catch (Exception e) {
      UpdateLog.w(ctx, "install intent failed", e);
    }
  }

  /* ----------------------------------------------------------------- net */

  private static String http(String url, int timeoutMs) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(timeoutMs);
      c.setReadTimeout(timeoutMs);
      c.setRequestProperty("Cache-Control", "no-cache, no-store");
      c.setRequestProperty("Pragma", "no-cache");
      c.setInstanceFollowRedirects(true);
      if (c.getResponseCode() != 200) return null;
      return readAll(c.getInputStream());
    } catch (Exception e) {
      return null;
    } finally {
      if (c != null) c.disconnect();
    }
  }

  /** @return true if at least one byte was written. {@code append} adds this
   *  part onto the end of the file; on a download error the file is
   *  deleted. */
  private boolean download(String url, File out, boolean append) {
    HttpURLConnection c = null;
    InputStream in = null;
    OutputStream os = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(20000);
      c.setReadTimeout(60000);
      c.setRequestProperty("Cache-Control", "no-cache, no-store");
      c.setInstanceFollowRedirects(true);
      int rc = c.getResponseCode();
      if (rc != 200) {
        UpdateLog.i(ctx, "download HTTP " + rc + " for " + url);
        return false;
      }
      in = new BufferedInputStream(c.getInputStream());
      os = new BufferedOutputStream(new FileOutputStream(out, append));
      byte[] b = new byte[16384];
      long total = 0;
      int n;
      while ((n = in.read(b)) > 0) {
        total += n;
        if (total > MAX_PART_BYTES) { // per-part guard
          throw new IOException("part larger than 25 MiB");
        }
        os.write(b, 0, n);
      }
      os.flush();
      return total > 0;
    } catch (Exception e) {
      UpdateLog.w(ctx, "download error for " + url, e);
      out.delete();
      return false;
    } finally {
      closeQuietly(in);
      closeQuietly(os);
      if (c != null) c.disconnect();
    }
  }

  private void unzip(File zip, File dir) throws IOException {
    String canon = dir.getCanonicalPath();
    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
    byte[] b = new byte[16384];
    long total = 0;
    int entries = 0;
    try {
      ZipEntry e;
      while ((e = zin.getNextEntry()) != null) {
        if (++entries > 6000) throw new IOException("too many entries");
        File f = new File(dir, e.getName());
        String path = f.getCanonicalPath();
        // entries must stay inside dir; compare on a path boundary
        if (!path.equals(canon) && !path.startsWith(canon + File.separator)) {
          throw new IOException("bad entry " + e.getName());
        }
        if (e.isDirectory()) {
          f.mkdirs();
          continue;
        }
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        try {
          int n;
          while ((n = zin.read(b)) > 0) {
            total += n;
            if (total > MAX_TOTAL_BYTES) throw new IOException("unpacked too large");
            fos.write(b, 0, n);
          }
        } finally {
          fos.close();
        }
      }
    } finally {
      closeQuietly(zin);
    }
    UpdateLog.i(ctx, "unpacked " + entries + " entries, " + total + " bytes");
  }

  private static String sha256(File f) {
    InputStream in = null;
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      in = new BufferedInputStream(new FileInputStream(f));
      byte[] b = new byte[16384];
      int n;
      while ((n = in.read(b)) > 0) md.update(b, 0, n);
      byte[] d = md.digest();
      StringBuilder sb = new StringBuilder(d.length * 2);
      for (byte x : d) {
        sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
      }
      return sb.toString();
    } catch (Exception e) {
      return "";
    } finally {
      closeQuietly(in);
    }
  }

  private static void deleteTree(File f) {
    if (f == null || !f.exists()) return;
    if (f.isDirectory()) {
      File[] kids = f.listFiles();
      if (kids != null) for (File k : kids) deleteTree(k);
    }
    f.delete();
  }

  private static String readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) > 0) bo.write(b, 0, n);
      return new String(bo.toByteArray(), "UTF-8");
    } finally {
      closeQuietly(in);
    }
  }

  private static void closeQuietly(Closeable c) {
    if (c == null) return;
    try { c.close(); } catch (IOException ignore) {}
  }

  private static String firstNonEmpty(JSONObject j, String... keys) {
    for (String k : keys) {
      String v = j.optString(k, "");
      if (v != null && v.length() > 0 && !"null".equals(v)) return v;
    }
    return null;
  }
}
