/*
 * Runs a whole resource download and prints what it got instead of asserting piece by piece. It
 * starts SdkServer over stubs/server/cdn, builds the download info a game would pass, puts it on
 * the DownloadManager singleton, binds DownloadService and starts it. It then polls the manager
 * until all four files are reported or 20 seconds pass, prints the cache info and each file
 * written under a temporary path_prefix, and fails only if fewer than four were counted.
 */
package download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.suyousdk.SySdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/**
 * The game's part of a resource download, against the CDN stand-in serving stubs/server/cdn.
 * Run it with: mvn -q test -Dtest=DownloadExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
    @Test
    public void downloadTheSampleFiles() throws Exception {
        SdkServer server = SdkServer.start(new File("stubs/server/cdn"));
        Context app = RuntimeEnvironment.getApplication();
        SySdk.getInstance().loadSDKParams(app);
        // sdkUrl comes from the loaded SDK params, and files are fetched below its cdn/ path.
        String cdn = SySdk.getInstance().getSDKParams().getString("sdkUrl") + "cdn/";
        // A fresh temporary folder each run, so no file from an earlier run is already present.
        Path prefix = Files.createTempDirectory("download-example");
        Files.createDirectories(prefix.resolve("rdata/ui"));
        Files.createDirectories(prefix.resolve("rdata/map"));

        // Two maps and the update list: bare names, completed to /client/androidbundle/rdata/<name>.syrd
        JSONObject info = new JSONObject()
                .put("path_prefix", prefix + "/").put("ignore_str", "/client/androidbundle/")
                .put("cdn", cdn).put("engine_ver", 50).put("map_id", "town").put("res_index", 0)
                .put("thread_num", 2).put("without_wifi", true)
                .put("res_map", new JSONArray()
                        .put(new JSONObject().put("map_id", "town").put("arr", new JSONArray().put("ui/a").put("ui/b")))
                        .put(new JSONObject().put("map_id", "field").put("arr", new JSONArray().put("map/c"))))
                .put("update_list", new JSONArray().put("d"));
        // Two files in town, one in field and one on the update list.
        int total = 4;
        DownloadManager mgr = DownloadManager.getInstance();
        // Path info goes on before download info, the same order DownloadTest.start uses.
        mgr.SetPathInfo(info);
        mgr.SetDownloadInfo(info);
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) Robolectric
                .buildService(DownloadService.class).create().get().onBind(new Intent(app, DownloadService.class));
        binder.startDownload();

        // Each answer reports the files finished since the previous one; count them until all are in.
        int counted = 0;
        // The loop ends once four files are counted or the 20-second deadline passes, whichever
        // comes first.
        for (long end = System.currentTimeMillis() + 20000; counted < total && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle(); // the main thread hands each finished file over
            mgr.UpdateDownloadInfo();
            JSONObject answer = new JSONObject(mgr.GetDownloadInfo());
            // An answer without download_file reports nothing new and adds nothing.
            if (answer.has("download_file")) {
                counted += answer.getInt("download_count");
                System.out.println("GetDownloadInfo: " + answer);
            }
        }
        mgr.SetFinish();
        System.out.println("GetDownloadCacheInfo: " + mgr.GetDownloadCacheInfo());
        System.out.println("files under path_prefix " + prefix + ":");
        try (Stream<Path> files = Files.walk(prefix)) {
            // Sorted so the listing comes out in the same order every run.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                System.out.println("  " + prefix.relativize(file) + " (" + Files.size(file) + " bytes): "
                        + Files.readString(file).trim());
            }
        }
        // Stopped before the check, so a short count still frees the port; with three files the
        // error reads "3 of 4 files counted".
        server.stop();
        if (counted < total) {
            throw new AssertionError(counted + " of " + total + " files counted");
        }
    }
}
