/*
 * Base for the app's Robolectric tests. Before each test it clears the editor, player and audio
 * state that SelahNative keeps in statics, and runs the main looper so any work those calls queued
 * is done. It then starts SelahActivity through the package's launcher intent. Subclasses use
 * activity and controller, and they read the recorded environment variables from RecordingOs.env.
 */
package app.mibelix.odin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.system.Os;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Starts the app as the launcher does, after clearing what earlier tests left in SelahNative's statics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingOs.class)
public abstract class AppTest {
  /** Robolectric's Os.setenv does nothing; this one records the variables. */
  @Implements(Os.class)
  public static class RecordingOs {
    /**
     * Static and never cleared, so a test sees the values written by every start so far in its
     * run.
     */
    static final Map<String, String> env = new HashMap<>();

    @Implementation
    protected static void setenv(String name, String value, boolean overwrite) {
      env.put(name, value);
    }
  }

  protected ActivityController<SelahActivity> controller;
  protected SelahActivity activity;

  @Before
  public void launch() {
    SelahNative.edDispose();
    SelahNative.playerDispose();
    SelahNative.audioStop();
    // Runs the view removals and other main-thread work that the disposals queued, so the new
    // activity starts without views left over from the last test.
    idle();
    controller = start();
    activity = controller.get();
  }

  static ActivityController<SelahActivity> start() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails if the manifest's launcher entry names another activity, because the launch below
    // relies on that entry.
    assertEquals(SelahActivity.class.getName(), launcher.getComponent().getClassName());
    return Robolectric.buildActivity(SelahActivity.class, launcher).setup();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
