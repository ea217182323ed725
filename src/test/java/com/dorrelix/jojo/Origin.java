/*
 * Stands in for the update origin in tests: an HTTP server on a free loopback port answers each
 * request path with its bytes from files, or with 404. The constructor writes the server's base
 * URL into the app's preferences. The offer helpers fill in the manifest and payload names that
 * the manager fetches, and await pumps the main looper so that posted callbacks can run.
 */
package com.dorrelix.jojo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Update origin for the tests: serves {@link #files} on 127.0.0.1 and points the app at it. */
public class Origin {
  public final Map<String, byte[]> files = new HashMap<>();
  private final HttpServer server;

  public Origin(Context app) throws IOException {
    // Port 0 lets the OS choose a free port, which is read back below through getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      byte[] b = files.get(x.getRequestURI().getPath());
      // A length of -1 sends the 404 headers with no body.
      x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
      if (b != null) x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    app.getSharedPreferences("adwatna", Context.MODE_PRIVATE).edit().putString(UpdateManager.K_ORIGIN,
        "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
  }

  public void stop() {
    server.stop(0);
  }

  public void offerWeb(String versionJson, byte[] zip) {
    files.put("/version.json", versionJson.getBytes());
    files.put("/www.zip", zip);
  }

  public void offerApk(byte[] apk, String sha) {
    // The manifest always advertises versionCode 2 and names update.apk, the path stored on the
    // next line.
    files.put("/apk.json", ("{\"versionCode\":2,\"apk\":\"update.apk\",\"apkSha256\":\"" + sha + "\"}").getBytes());
    files.put("/update.apk", apk);
  }

  public static String versionJson(String build, byte[] zip) {
    return "{\"build\":\"" + build + "\",\"zip\":\"www.zip\",\"zipSize\":" + zip.length
        + ",\"zipSha256\":\"" + sha(zip) + "\"}";
  }

  public static String sha(byte[] b) {
    try {
      StringBuilder s = new StringBuilder();
      // Lowercase hex with two digits per byte, so a 32-byte digest becomes 64 characters.
      for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
      return s.toString();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** A zip of name, text, name, text, ... */
  public static byte[] zip(String... entries) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out)) {
      // Arguments come in name/text pairs; an odd count throws on the missing text.
      for (int i = 0; i < entries.length; i += 2) {
        z.putNextEntry(new ZipEntry(entries[i]));
        z.write(entries[i + 1].getBytes("UTF-8"));
      }
    }
    return out.toByteArray();
  }

  /** Runs the main looper until {@code done}, for at most five seconds. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // 100 rounds of 50 ms make the five seconds; on timeout it returns quietly, and the caller's
    // next assertion reports the failure.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
