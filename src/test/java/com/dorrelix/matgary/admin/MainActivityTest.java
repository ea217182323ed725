package com.dorrelix.matgary.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void showsBundledPage() {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    assertEquals("file:///android_asset/www/index.html", shadowOf(AppLauncher.web(a)).getLastLoadedUrl());
  }
}
