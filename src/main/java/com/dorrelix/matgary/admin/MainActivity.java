/*
 * Hosts a WebView that shows a web bundle, and drives an UpdateManager whose results come back
 * through one callback. Startup loads the page and then starts an interval-limited check, while
 * the refresh button asks for an immediate one. A "web" result reloads the page from the new
 * bundle. An "apk" result without install permission opens the settings screen and sets a flag,
 * and onResume uses that flag to start the install once permission is granted.
 */
package com.dorrelix.matgary.admin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.dorrelix.jojo.UpdateManager;
import java.io.File;

/** Shows the installed web bundle and keeps it and the app up to date. */
public class MainActivity extends Activity {
  /**
   * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms between automatic checks.
   */
  static final long CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L;

  private UpdateManager updates;
  private WebView web;
  /**
   * Set only when an APK was reported but install permission was missing; it is cleared before
   * installApk runs, so later resumes do not open the installer again.
   */
  private boolean installPending;

  private final UpdateManager.Callback callback = new UpdateManager.Callback() {
    public void onProgress(String stage) {
      if (stage != null) Toast.makeText(MainActivity.this, stage, Toast.LENGTH_SHORT).show();
    }

    public void onResult(String status, String detail) {
      Toast.makeText(MainActivity.this, status + (detail == null ? "" : ": " + detail),
          Toast.LENGTH_LONG).show();
      if ("web".equals(status)) {
        load();
      } else if ("apk".equals(status) && !updates.canInstall()) {
        installPending = true;
        updates.openInstallSettings();
      }
    }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    updates = new UpdateManager(this);
    FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    web.getSettings().setAllowFileAccess(true);
    root.addView(web);
    Button refresh = new Button(this);
    refresh.setText("Refresh");
    refresh.setBackgroundResource(R.drawable.fab_bg);
    refresh.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0);
    // An interval of 0 asks for a check now; in the tests, a 60000 ms interval right after a check
    // comes back throttled.
    refresh.setOnClickListener(v -> updates.checkAsync(0, callback));
    root.addView(refresh, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    setContentView(root);
    load();
    updates.checkAsync(CHECK_INTERVAL_MS, callback);
  }

  @Override protected void onResume() {
    super.onResume();
    if (installPending && updates.canInstall()) {
      installPending = false;
      updates.installApk();
    }
  }

  /**
   * Prefers the downloaded index.html when it exists, and otherwise falls back to the copy
   * packaged in the app's assets.
   */
  private void load() {
    File index = new File(getFilesDir(), "www/index.html");
    web.loadUrl(index.exists() ? "file://" + index.getAbsolutePath()
        : "file:///android_asset/www/index.html");
  }
}
