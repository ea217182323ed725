/*
 * Checks MainActivity against a local Origin. The bundled page loads first, and a check with
 * nothing offered reports uptodate. A web update switches the WebView to the downloaded index, and
 * an APK waits for install permission before the installer opens. The tests observe results only
 * through the latest toast and the started intents.
 */
package com.dorrelix.matgary.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import com.dorrelix.jojo.Origin;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Application app;
  private Origin origin;

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    origin = new Origin(app);
  }

  @After public void tearDown() {
    origin.stop();
  }

  @Test public void showsBundledPageAndReports() throws Exception {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    assertEquals("file:///android_asset/www/index.html", shadowOf(AppLauncher.web(a)).getLastLoadedUrl());
    // Confirms that the brand_deep colour resource is compiled into the app.
    assertEquals("brand_deep", a.getResources().getResourceEntryName(R.color.brand_deep));
    Origin.await(() -> "uptodate".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("uptodate", ShadowToast.getTextOfLatestToast());
  }

  @Test public void reloadsAfterWebUpdate() throws Exception {
    byte[] zip = Origin.zip("index.html", "new page");
    origin.offerWeb(Origin.versionJson("2", zip), zip);
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    // "web: 2" is the status and detail joined with a colon and a space by the activity's
    // callback.
    Origin.await(() -> "web: 2".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("file://" + new File(a.getFilesDir(), "www/index.html").getAbsolutePath(),
        shadowOf(AppLauncher.web(a)).getLastLoadedUrl());
  }

  @Test public void apkWaitsForInstallPermission() throws Exception {
    byte[] apk = "package".getBytes();
    origin.offerApk(apk, Origin.sha(apk));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    Origin.await(() -> "apk".equals(ShadowToast.getTextOfLatestToast()));
    // Permission is not yet granted here, so the activity opens the unknown-sources settings
    // screen.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    shadowOf(app).clearNextStartedActivities(); // the installer, fired by the check itself
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // This resume sees installPending together with the now-granted permission, and starts the
    // installer's view intent.
    c.pause().resume();
    assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    // installPending was cleared, so a second resume starts nothing.
    c.pause().resume();
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
