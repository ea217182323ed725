package com.dorrelix.jojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
  private final Map<String, byte[]> files = new HashMap<>();
  private HttpServer server;
  private Application app;
  private final String[] result = new String[2];

  @Before public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] b = files.get(x.getRequestURI().getPath());
      x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
      if (b != null) x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("adwatna", Context.MODE_PRIVATE).edit().putString(UpdateManager.K_ORIGIN,
        "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
  }

  @After public void tearDown() {
    server.stop(0);
  }

  private void check(UpdateManager m, long interval) throws Exception {
    result[0] = null;
    m.checkAsync(interval, new UpdateManager.Callback() {
      public void onProgress(String stage) {}

      public void onResult(String status, String detail) {
        result[0] = status;
        result[1] = detail;
      }
    });
    for (int i = 0; i < 100 && result[0] == null; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static String sha(byte[] b) throws Exception {
    StringBuilder s = new StringBuilder();
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
    return s.toString();
  }

  private static byte[] zip(String name, String text) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out)) {
      z.putNextEntry(new ZipEntry(name));
      z.write(text.getBytes("UTF-8"));
    }
    return out.toByteArray();
  }

  private void offerWeb(String build, byte[] zip, String sha) {
    files.put("/version.json", ("{\"build\":\"" + build + "\",\"zip\":\"www.zip\",\"zipSize\":"
        + zip.length + ",\"zipSha256\":\"" + sha + "\"}").getBytes());
    files.put("/www.zip", zip);
  }

  @Test public void webUpdateIsAppliedAndReported() throws Exception {
    byte[] zip = zip("index.html", "new page");
    offerWeb("2", zip, sha(zip));
    UpdateManager m = new UpdateManager(app);
    check(m, 0);
    assertEquals("web", result[0]);
    assertEquals("2", m.webVersion());
    assertEquals("new page", new String(Files.readAllBytes(new File(app.getFilesDir(), "www/index.html").toPath())));
  }

  @Test public void webUpdateRefusedKeepsBundle() throws Exception {
    byte[] zip = zip("index.html", "new page");
    offerWeb("2", zip, sha(zip).replace('a', 'b').replace('0', '1'));
    UpdateManager m = new UpdateManager(app);
    check(m, 0);
    assertEquals("uptodate", result[0]);
    assertEquals("1", m.webVersion());
    assertTrue(!new File(app.getFilesDir(), "www/index.html").exists());
  }

  @Test public void apkUpdateIsStagedAndHandedToInstaller() throws Exception {
    byte[] apk = "package".getBytes();
    files.put("/apk.json", ("{\"versionCode\":2,\"apk\":\"update.apk\",\"apkSha256\":\"" + sha(apk) + "\"}").getBytes());
    files.put("/update.apk", apk);
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    check(new UpdateManager(app), 0);
    assertEquals("apk", result[0]);
    Intent i = shadowOf(app).getNextStartedActivity();
    assertEquals("content://com.example.admin.files/update.apk", String.valueOf(i.getData()));
    assertEquals("package", new String(Files.readAllBytes(FilesProvider.updateApk(app).toPath())));
  }

  @Test public void throttledInsideInterval() throws Exception {
    UpdateManager m = new UpdateManager(app);
    check(m, 0);
    check(m, 60000);
    assertEquals("throttled", result[1]);
  }
}
