/*
 * Checks what SelahActivity does when it starts and when it is destroyed. At start it copies the
 * bundled modules into files/modules under a .installed stamp, makes the data and temp
 * directories, and exports their paths. On destroy it removes its views and ends audio. The second
 * test edits the copied files between starts to show when the copy is redone.
 */
package app.mibelix.odin;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

public class SelahActivityTest extends AppTest {
  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  static void write(File f, String s) throws Exception {
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void startCopiesModulesSetsVariablesAndDestroyDisposes() throws Exception {
    File modules = new File(activity.getFilesDir(), "modules");
    assertEquals("test module a\n", read(new File(modules, "a.kdb")));
    assertEquals("test module b\n", read(new File(modules, "b.kdb")));
    // Only the stamp's tail is checked: a colon, then the installed names joined by commas.
    assertTrue(read(new File(modules, ".installed")).endsWith(":a.kdb,b.kdb"));
    assertEquals(modules.getAbsolutePath(), RecordingOs.env.get("SELAH_MODULES_DIR"));
    assertEquals(new File(activity.getFilesDir(), "data").getAbsolutePath(), RecordingOs.env.get("SELAH_DATA_DIR"));
    assertEquals(new File(activity.getCacheDir(), "tmp").getAbsolutePath(), RecordingOs.env.get("TMPDIR"));
    assertTrue(new File(RecordingOs.env.get("SELAH_DATA_DIR")).isDirectory() && new File(RecordingOs.env.get("TMPDIR")).isDirectory());

    ViewGroup content = (ViewGroup) SDLActivity.getContentView();
    int surfaceOnly = content.getChildCount();
    // Null text, hint and description are accepted here.
    SelahNative.edPresent(0, 0, 0, 100, 40, false, null, null, null);
    SelahNative.playerLoad("abcdefghijk".getBytes(), 0, 1);
    SelahNative.audioLoad("http://localhost/a.mp3".getBytes(), 0, 1, false, 1);
    idle();
    // The field and the WebView add two children, and audio adds none.
    assertEquals(surfaceOnly + 2, content.getChildCount());
    // Destroy must remove both views and end audio, which leaves poll with nothing to report.
    controller.pause().stop().destroy();
    idle();
    assertEquals(surfaceOnly, content.getChildCount());
    assertNull(SelahNative.audioPoll());
  }

  @Test
  public void laterStartsRecopyOnlyAStaleOrIncompleteCopy() throws Exception {
    File modules = new File(activity.getFilesDir(), "modules");
    File a = new File(modules, "a.kdb"), b = new File(modules, "b.kdb"), stamp = new File(modules, ".installed");
    File relic = new File(modules, "c.kdb.part");
    // A complete copy under a matching stamp is kept as it is.
    write(a, "kept");
    write(relic, "");
    // start() launches another activity on the same files directory; the earlier one is not
    // destroyed.
    start();
    assertEquals("kept", read(a));
    // An emptied module redoes the copy and the relics go.
    write(b, "");
    start();
    assertEquals("test module a\n", read(a));
    assertEquals("test module b\n", read(b));
    assertFalse(relic.exists());
    // A stale stamp redoes it too.
    write(a, "old");
    // A stamp whose leading fields do not match marks the copy stale, even though a.kdb is
    // present.
    write(stamp, "0:0:a.kdb");
    start();
    assertEquals("test module a\n", read(a));
    assertTrue(read(stamp).endsWith(":a.kdb,b.kdb"));
  }
}
