package app.mibelix.odin;

import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.libsdl.app.SDLActivity;

/*
 * Selah's SDLActivity.
 *
 * Before the SDL machinery starts, this Activity prepares internal storage:
 * the bundled .kdb modules are copied out of the assets into the modules
 * directory, and the modules, data and temp directories are published to the
 * engine as SELAH_MODULES_DIR, SELAH_DATA_DIR and TMPDIR.
 *
 * The module copy is stamped with the package's update time, version code and
 * bundled file list, and the stamp is written only once every file is
 * complete.
 */
public class SelahActivity extends SDLActivity {
    private static final String TAG = "Selah";

    /* The live Activity, cleared again in onDestroy. */
    static volatile SelahActivity instance;

    @Override
    protected String[] getLibraries() {
        return new String[] {
            "SDL3",
            "main" };
    }

    @Override
    protected String getMainFunction() {
        return "selah_android_main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        // Must run before super.onCreate, so the modules are in place and the variables are set
        // before the SDL machinery starts.
        prepareStorage();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        SelahNative.dispose();
        super.onDestroy();
        // Clear only our own reference, in case a newer Activity has already taken its place.
        if (instance == this) {
            instance = null;
        }
    }

    /* Gives the SDL surface input focus, if it exists. */
    static void focusSurface() {
        if (mSurface != null) {
            mSurface.requestFocus();
        }
    }

    private void prepareStorage() {
        File modules = new File(getFilesDir(), "modules");
        File data = new File(getFilesDir(), "data");
        File temp = new File(getCacheDir(), "tmp");
        modules.mkdirs();
        data.mkdirs();
        temp.mkdirs();

        /* Best effort: a storage problem must not crash the app. */
        try {
            copyModules(modules);
        } catch (Exception e) {
            Log.e(TAG, "cannot copy bundled modules", e);
        }

        // The variables are set even when the copy failed, so the engine still gets its
        // directories.
        try {
            Os.setenv("SELAH_MODULES_DIR", modules.getAbsolutePath(), true);
            Os.setenv("SELAH_DATA_DIR", data.getAbsolutePath(), true);
            Os.setenv("TMPDIR", temp.getAbsolutePath(), true);
        } catch (Exception e) {
            Log.e(TAG, "cannot set environment", e);
        }
    }

    private void copyModules(File target) throws Exception {
        AssetManager assets = getAssets();
        String[] packed = assets.list("modules");
        // With no modules folder in the assets, nothing is copied and no stamp is written.
        if (packed == null) {
            return;
        }

        List<String> bundled = new ArrayList<>();
        for (String name : packed) {
            if (name.endsWith(".kdb")) {
                bundled.add(name);
            }
        }
        // Sorting makes the stamp independent of the order assets.list returns names in.
        Collections.sort(bundled);

        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // The stamp joins update time, version code and the sorted file list, e.g.
        // "5:42:a.kdb,b.kdb"; a change to any part forces a full recopy.
        String version = info.lastUpdateTime + ":" + info.getLongVersionCode()
            + ":" + String.join(",", bundled);

        File stamp = new File(target, ".installed");
        if (stamp.exists()
            && version.equals(new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8))) {
            boolean complete = true;
            for (String name : bundled) {
                File present = new File(target, name);
                // A matching stamp is not enough: a missing or zero-length module also forces a
                // recopy. This also covers a copy that failed after the stamp already matched.
                if (!present.isFile() || present.length() <= 0) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                return;
            }
        }

        /* Stale or incomplete install: drop everything staged before,
           including relics of failed copies. */
        File[] stale = target.listFiles();
        if (stale != null) {
            for (File f : stale) {
                String name = f.getName();
                // Only modules and leftover .part files go. The stamp stays until it is rewritten
                // at the end.
                if (name.endsWith(".kdb") || name.endsWith(".part")) {
                    f.delete();
                }
            }
        }

        byte[] buffer = new byte[65536];
        for (String name : bundled) {
            File part = new File(target, name + ".part");
            File dest = new File(target, name);
            try {
                try (InputStream in = assets.open("modules/" + name);
                     FileOutputStream out = new FileOutputStream(part)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    /* Durable before the rename publishes the file. */
                    out.getFD().sync();
                }
                if (dest.exists()) {
                    dest.delete();
                }
                if (!part.renameTo(dest)) {
                    throw new Exception("rename failed for " + name);
                }
            } catch (Exception e) {
                // Removes the partial file and aborts the rest, so no stamp is written.
                // prepareStorage logs the error.
                part.delete();
                throw e;
            }
        }

        /* Last, so the stamp never appears over missing or partial files. */
        try (OutputStream out = new FileOutputStream(stamp)) {
            out.write(version.getBytes(StandardCharsets.UTF_8));
        }
    }
}
