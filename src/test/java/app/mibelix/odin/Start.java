/*
 * Prints, without asserting, what launching SelahActivity left behind: each file in files/modules
 * with its size (the stamp file shows its text instead), then the three recorded directory
 * variables, each marked missing when no directory exists at that path.
 */
package app.mibelix.odin;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** The start: `mvn -q test -Dtest=Start` launches SelahActivity from the manifest under Robolectric and prints what it prepared. */
public class Start extends AppTest {
  @Test
  public void run() throws Exception {
    File modules = new File(activity.getFilesDir(), "modules");
    String[] names = modules.list();
    // Sorted so the listing comes out in the same order on every run.
    Arrays.sort(names);
    System.out.println("files in " + modules + ":");
    for (String name : names) {
      File f = new File(modules, name);
      System.out.println("  " + name + (name.equals(".installed") ? " (stamp): " + new String(Files.readAllBytes(f.toPath())) : ": " + f.length() + " bytes"));
    }
    for (String name : new String[] { "SELAH_MODULES_DIR", "SELAH_DATA_DIR", "TMPDIR" }) {
      String dir = RecordingOs.env.get(name);
      System.out.println(name + "=" + dir + (new File(dir).isDirectory() ? "" : " (missing)"));
    }
  }
}
