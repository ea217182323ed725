/*
 * Exercises UpdateManager end to end against a fresh local Origin per test, collecting results as
 * "status" or "status:detail". The assertions pin the contract: a newer web build is unpacked into
 * files/www, and an APK with a matching hash is staged and served through the provider. Malformed
 * or unsafe offers leave the bundle untouched, overlapping or recent checks are refused, and
 * versions compare by their number runs.
 */
package com.dorrelix.jojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
  private Application app;
  private Origin origin;
  private final List<String> results = new ArrayList<>();
  private final UpdateManager.Callback cb = new UpdateManager.Callback() {
    public void onProgress(String stage) {}

    public void onResult(String status, String detail) {
      results.add(status + (detail == null ? "" : ":" + detail));
    }
  };

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    origin = new Origin(app);
  }

  @After public void tearDown() {
    origin.stop();
  }

  /**
   * Returns the first reported result; if none arrives within await's five seconds, results.get(0)
   * throws.
   */
  private String check(UpdateManager m, long interval) throws Exception {
    results.clear();
    m.checkAsync(interval, cb);
    Origin.await(() -> !results.isEmpty());
    return results.get(0);
  }

  private String page() throws Exception {
    return new String(Files.readAllBytes(new File(app.getFilesDir(), "www/index.html").toPath()));
  }

  @Test public void webUpdateIsAppliedAndReported() throws Exception {
    byte[] zip = Origin.zip("index.html", "new page");
    origin.offerWeb(Origin.versionJson("2", zip), zip);
    UpdateManager m = new UpdateManager(app);
    assertEquals("web:2", check(m, 0));
    assertEquals("2", m.webVersion());
    assertEquals("new page", page());
  }

  @Test public void webUpdateFromPartsWithTopFolder() throws Exception {
    byte[] zip = Origin.zip("site/index.html", "folder page");
    int half = zip.length / 2;
    // The zip is split at its midpoint into two parts that rejoin to the original, and
    // version.json lists these parts in place of one zip name, while size and hash still describe
    // the whole zip.
    origin.files.put("/www.001", Arrays.copyOf(zip, half));
    origin.files.put("/www.002", Arrays.copyOfRange(zip, half, zip.length));
    origin.files.put("/version.json", Origin.versionJson("2", zip)
        .replace("\"zip\":\"www.zip\"", "\"zipParts\":[\"www.001\",\"www.002\"]").getBytes());
    assertEquals("web:2", check(new UpdateManager(app), 0));
    // The entry sits under site/, yet the page lands at www/index.html, so the single top folder
    // has to be stripped.
    assertEquals("folder page", page());
  }

  @Test public void webUpdateRefusedKeepsBundle() throws Exception {
    byte[] zip = Origin.zip("index.html", "new page");
    byte[] noIndex = Origin.zip("about.html", "new page");
    byte[] escapes = Origin.zip("index.html", "new page", "../escaped.html", "out");
    String ok = Origin.versionJson("2", zip);
    // Insertion order keeps the cases in sequence, and each key doubles as the assertion message.
    // The cases are: the bundled build, text that is not JSON, no build, a size off by one,
    // another zip's hash, no index.html, and an entry escaping with ../.
    Map<String, byte[]> offers = new LinkedHashMap<>();
    offers.put(Origin.versionJson("1", zip), zip);
    offers.put("<html>site</html>", zip);
    offers.put(ok.replace("\"build\":\"2\",", ""), zip);
    offers.put(ok.replace("\"zipSize\":" + zip.length, "\"zipSize\":" + (zip.length + 1)), zip);
    offers.put(ok.replace(Origin.sha(zip), Origin.sha(noIndex)), zip);
    offers.put(Origin.versionJson("2", noIndex), noIndex);
    offers.put(Origin.versionJson("2", escapes), escapes);
    UpdateManager m = new UpdateManager(app);
    for (Map.Entry<String, byte[]> o : offers.entrySet()) {
      origin.offerWeb(o.getKey(), o.getValue());
      assertEquals(o.getKey(), "uptodate", check(m, 0));
      assertEquals("1", m.webVersion());
      // Checked after every case, so no refused offer leaves a downloaded page behind.
      assertFalse(new File(app.getFilesDir(), "www/index.html").exists());
    }
  }

  @Test public void apkUpdateIsStagedAndHandedToInstaller() throws Exception {
    byte[] apk = "package".getBytes();
    origin.offerApk(apk, Origin.sha(apk));
    // With permission granted, the next started activity is the installer's view of the staged
    // APK.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("apk", check(new UpdateManager(app), 0));
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals("content://com.example.admin.files/update.apk", String.valueOf(i.getData()));
    // Reading the intent's content URI goes through FilesProvider, which shows that the staged
    // bytes are served.
    assertEquals("package", new String(app.getContentResolver().openInputStream(i.getData()).readAllBytes()));
  }

  @Test public void apkWithWrongShaIsDiscarded() throws Exception {
    origin.offerApk("package".getBytes(), Origin.sha("other".getBytes()));
    UpdateManager m = new UpdateManager(app);
    assertEquals("uptodate", check(m, 0));
    assertFalse(FilesProvider.updateApk(app).exists());
    // With nothing staged, installApk starts no activity.
    m.installApk();
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test public void busyThrottledThenFresh() throws Exception {
    UpdateManager m = new UpdateManager(app);
    m.checkAsync(0, cb);
    // The second call overlaps the first and reports busy before the first one finishes.
    m.checkAsync(0, cb);
    Origin.await(() -> results.size() == 2);
    assertEquals(Arrays.asList("busy", "uptodate"), results);
    assertEquals("uptodate:throttled", check(m, 60000));
    app.getSharedPreferences("adwatna", Context.MODE_PRIVATE).edit()
        .putLong("last_check", System.currentTimeMillis() - 120000).commit();
    assertEquals("uptodate", check(m, 60000));
  }

  @Test public void webVersionFallsBackToBundledThenZero() {
    assertEquals("1", new UpdateManager(app).webVersion());
    Context noAssets = new ContextWrapper(app) {
      @Override public Context getApplicationContext() { return this; }

      // getApplicationContext returns the wrapper itself, so the manager sees null assets and
      // reports "0" rather than the bundled "1".
      @Override public AssetManager getAssets() { return null; }
    };
    assertEquals("0", new UpdateManager(noAssets).webVersion());
  }

  @Test public void cmpComparesNumberRuns() {
    // 10 must beat 3 as a number, even though "10" sorts before "3" as text.
    assertTrue(UpdateManager.cmp("2026.7.10", "2026.7.3") > 0);
    assertTrue(UpdateManager.cmp("2.1.1-beta", "2.1.2") < 0);
    // These require that a leading letter be ignored, that a missing run count as 0, and that null
    // or digit-free strings compare equal.
    assertEquals(0, UpdateManager.cmp("v2.1", "2.1.0"));
    assertEquals(0, UpdateManager.cmp(null, "none"));
  }
}
