/*
 * Acts as a manual harness rather than an assertion test. It points the app at the origin given by
 * the origin system property, or a default, and starts MainActivity. After letting the main looper
 * run for about ten seconds, it prints the loaded page, the latest toast and every activity that
 * was started.
 */
package com.dorrelix.matgary.admin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.robolectric.RuntimeEnvironment;
import com.dorrelix.jojo.UpdateManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Host's part: starts MainActivity against -Dorigin and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("adwatna", Context.MODE_PRIVATE).edit()
        .putString(UpdateManager.K_ORIGIN, System.getProperty("origin", "https://updates.example/")).commit();
    // Routes Android Log output, including the update log's lines, to standard output.
    ShadowLog.stream = System.out;
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    System.out.println("page: " + shadowOf(web(a)).getLastLoadedUrl());
    // 100 × 100 ms gives about ten seconds of idling for the update check to report.
    for (int i = 0; i < 100; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    System.out.println("page: " + shadowOf(web(a)).getLastLoadedUrl());
    Intent next;
    while ((next = shadowOf(a).getNextStartedActivity()) != null) System.out.println("started: " + next);
  }

  static WebView web(MainActivity a) {
    // Walks from the content view to the FrameLayout root and then to its first child, the WebView
    // added before the button.
    return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }
}
