/*
 * Tests DownloadManager and DownloadService against the server from TestSupport.server(), with a
 * fresh temporary folder as path_prefix for each test. Most tests go through start(), which puts
 * the info on the manager singleton and starts a bound service, then check the files on disk and
 * the manager's answers. Served files hold seeded random bytes so that contents can be compared
 * exactly. managerRules drives new DownloadManager objects directly, pinning down the order in
 * which params are handed out and how the cache file is updated.
 */
package download;

import static com.dravirel.testing.TestSupport.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dravirel.testing.TestSupport;
import com.suyousdk.SySdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The folder that bare names are completed into; it appears in every file URL and served path.
     */
    private static final String RDATA = "/client/androidbundle/rdata/";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String cdn;
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.server();
        SySdk.getInstance().loadSDKParams(RuntimeEnvironment.getApplication());
        // cdn ends with "/", so appending RDATA without its leading slash gives a file's URL.
        cdn = SySdk.getInstance().getSDKParams().getString("sdkUrl") + "cdn/";
        dir = tmp.getRoot();
        // rdata/ui and rdata/map exist before any download starts, for the names used below.
        new File(dir, "rdata/ui").mkdirs();
        new File(dir, "rdata/map").mkdirs();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, on the singleton that start() configures.
        DownloadManager.getInstance().SetFinish();
    }

    @Test
    public void downloadsTwoMapsAndTheUpdateListWithTwoThreads() throws Exception {
        String[] names = {"ui/a", "ui/b", "map/c", "ui/d"};
        int[] sizes = {3000, 1500, 70000, 10};
        byte[][] served = new byte[4][];
        for (int i = 0; i < 4; i++) {
            served[i] = serve(names[i], sizes[i]);
        }
        // Two threads over m1 (ui/a, ui/b), m2 (map/c) and the update list (ui/d).
        start(info(50, cdn, 2, array(map("m1", "ui/a", "ui/b"), map("m2", "map/c")), "ui/d"));
        DownloadManager mgr = DownloadManager.getInstance();
        TestSupport.waitFor(() -> mgr.GetFileContent().size() == 4);

        mgr.UpdateDownloadInfo();
        JSONObject answer = new JSONObject(mgr.GetDownloadInfo());
        assertEquals(4, answer.getInt("download_count"));
        // download_size sums whole KB per file: 3000/1024=2, 1500/1024=1, 70000/1024=68 and
        // 10/1024=0, so 71.
        assertEquals(2 + 1 + 68, answer.getLong("download_size"));
        Set<String> entries = new TreeSet<>();
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(names[i], served[i], read(local(names[i])));
            // A cache entry is the file name plus its whole KB, such as ui/a.syrd@2.
            String entry = names[i] + ".syrd@" + sizes[i] / 1024;
            entries.add(entry);
            // download_file holds full URLs, such as cdn followed by
            // client/androidbundle/rdata/ui/a.syrd@2.
            assertTrue(set(answer.getJSONArray("download_file")).contains(cdn + RDATA.substring(1) + entry));
        }
        String cache = new String(read(new File(dir, "download.cache")));
        // The cache file joins entries with ";". split drops a trailing empty piece, and the
        // TreeSet makes the comparison independent of order.
        assertEquals(entries, new TreeSet<>(Arrays.asList(cache.split(";"))));
        JSONObject cacheInfo = new JSONObject(mgr.GetDownloadCacheInfo());
        assertEquals(entries, set(cacheInfo.getJSONArray("download_cache_list")));
    }

    @Test
    public void aBrokenOffOrWholeAnswerToARangeLeavesTheWholeFileWithoutHoldingTheMainThread() throws Exception {
        byte[] whole = serve("ui/w", 50000);
        // The local copy already holds the first 2000 bytes, so the download asks for a range.
        Files.write(local("ui/w").toPath(), Arrays.copyOf(whole, 2000));
        AtomicInteger ranged = new AtomicInteger();
        // the CDN ignores ranges, and its first answer to one breaks off after 10000 bytes
        Field client = DownloadService.class.getDeclaredField("m_OkHttpClientInstance");
        client.setAccessible(true);
        client.set(null, new OkHttpClient.Builder().addInterceptor(chain -> {
            // A request without a RANGE header passes through untouched.
            if (chain.request().header("RANGE") == null) {
                return chain.proceed(chain.request());
            }
            // The range is stripped, so the server answers 200 with the whole file.
            Response whole200 = chain.proceed(chain.request().newBuilder().removeHeader("RANGE").build());
            // getAndIncrement returns 0 only for the first ranged request, so later ones get the
            // whole answer uncut.
            if (ranged.getAndIncrement() > 0) {
                return whole200;
            }
            ResponseBody body = whole200.body();
            Source cut = new ForwardingSource(body.source()) {
                private long left = 10000;

                @Override
                public long read(Buffer sink, long count) throws IOException {
                    if (left == 0) {
                        throw new IOException("broken off");
                    }
                    // Each read is capped at what remains of the 10000 bytes; once they are used
                    // up, the next read throws.
                    long n = super.read(sink, Math.min(count, left));
                    left -= n;
                    return n;
                }
            };
            // The new body keeps the full answer's type and length, so it promises 50000 bytes but
            // delivers 10000.
            return whole200.newBuilder().body(ResponseBody.create(Okio.buffer(cut), body.contentType(),
                    body.contentLength())).build();
        }).build());
        start(info(50, cdn, 1, null, "ui/w"));
        long end = System.currentTimeMillis() + 15000;
        long longest = 0;
        // Each pass idles the main looper and times it, to catch main-thread work that waits on
        // the network.
        while (DownloadManager.getInstance().GetFileContent().isEmpty() && System.currentTimeMillis() < end) {
            long at = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.currentTimeMillis() - at);
            Thread.sleep(20);
        }
        assertEquals(2, ranged.get()); // failed, then retried
        // Despite the 2000 bytes already on disk and a whole-file answer, the result must be
        // exactly the 50000 bytes, not the old prefix followed by a second copy.
        assertArrayEquals(whole, read(local("ui/w")));
        // An idle longer than 2000 ms counts as the main thread being held.
        assertTrue("main thread held " + longest + " ms", longest < 2000);
        ConnectionPool pool = ((OkHttpClient) client.get(null)).connectionPool();
        assertEquals(pool.connectionCount(), pool.idleConnectionCount()); // the retry's probe closed its answer
    }

    @Test
    public void cancelWhileARetryWaitsForTheServerEndsTheRetry() throws Exception {
        // A Vector, because the handler runs on whichever thread failed.
        List<Throwable> uncaught = new Vector<>();
        // Exceptions thrown on other threads are collected here instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            // Nothing listens on port 1, so the download fails and falls into its retry.
            DownloadService.DownloadBinder binder = start(info(50, "http://127.0.0.1:1/", 1, null, "ui/z"));
            TestSupport.waitFor(() -> logged("UD0", "network:true, server_enabled:false")); // the retry waits
            binder.cancelDownload();
            Thread.sleep(6000); // the retry's wait
            // Cancelling during that wait must let the retry end without any uncaught exception.
            assertEquals(List.of(), uncaught);
        } finally {
            // Restored so later tests keep the default handling.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void resumesFromThePartialFileOnDisk() throws Exception {
        byte[] whole = serve("ui/r", 5000);
        // 2000 of the 5000 bytes are already on disk, and the server serves "bytes=N-" from offset
        // N, so only the rest has to come.
        Files.write(local("ui/r").toPath(), Arrays.copyOf(whole, 2000));
        start(info(50, cdn, 1, null, "ui/r"));
        DownloadManager mgr = DownloadManager.getInstance();
        TestSupport.waitFor(() -> mgr.GetFileContent().size() == 1);
        assertArrayEquals(whole, read(local("ui/r")));
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        byte[] whole = serve("ui/k", 9000);
        // A 100-byte partial file that cancel is expected to remove.
        Files.write(local("ui/k").toPath(), Arrays.copyOf(whole, 100));
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the cancel comes before the task starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        DownloadService.DownloadBinder binder = start(info(50, cdn, 1, null, "ui/k"));
        binder.cancelDownload();
        // Cancel deletes the partial file at once, before the task has run.
        assertFalse(local("ui/k").exists());
        queued.forEach(Runnable::run); // the task, flagged, runs to its end
        shadowOf(Looper.getMainLooper()).idle();
        // Running the flagged task afterwards must neither write the file again nor record it as
        // finished.
        assertFalse(local("ui/k").exists());
        assertEquals(List.of(), DownloadManager.getInstance().GetFileContent());
    }

    @Test
    public void pauseStopsTheTasksAndKeepsThePartialFile() throws Exception {
        serve("ui/p", 9000);
        List<Runnable> queued = new ArrayList<>();
        // Queued the same way, so the pause lands before the task runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        start(info(50, cdn, 1, null, "ui/p")).pauseDownload();
        queued.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Pause must leave the file short of its 9000 bytes and record nothing as finished.
        assertTrue(local("ui/p").length() < 9000);
        assertEquals(List.of(), DownloadManager.getInstance().GetFileContent());
    }

    @Test
    public void managerRules() throws Exception {
        // A new manager, not the singleton, starting at one thread.
        DownloadManager mgr = new DownloadManager();
        assertEquals(1, mgr.GetThreadNum());
        // Engine 49, a cdn without a trailing slash and thread_num 0. m2 has an empty list, m3 has
        // no arr at all, and m4 gives a name already in full form.
        mgr.SetDownloadInfo(info(49, "http://h/cdn", 0, array(map("m1", "ui/a", "ui/b"), map("m2"),
                new JSONObject().put("map_id", "m3"), map("m4", RDATA + "c.syrd")), "d"));
        assertEquals(0, new JSONObject(mgr.GetDownloadInfo()).getInt("download_count")); // before any file
        // A thread_num of 0 leaves the count at 1.
        assertEquals(1, mgr.GetThreadNum());
        String[] first = mgr.GetDownloadParams();
        // Params are the URL, the local path, the index in the map's list and the map index: ui/a
        // is entry 0 of map 0.
        assertArrayEquals(new String[] {"http://h/cdn" + RDATA + "ui/a.syrd", dir + "/rdata/ui/a.syrd", "0", "0"},
                first);
        List<String> walk = new ArrayList<>();
        for (String[] p; (p = mgr.GetDownloadParams()) != null; ) {
            walk.add(p[0].substring(12) + " " + p[2] + " " + p[3]);
        }
        // m2 and m3 yield nothing; m4's full name is used as given, at map index 3; the update
        // list comes last, with map index -1.
        assertEquals(List.of(RDATA + "ui/b.syrd 1 0", RDATA + "c.syrd 0 3", RDATA + "d.syrd 0 -1"), walk);
        assertNull(mgr.GetDownloadParams());
        mgr.RecordDownloadInfo(0, 0, -1, null); // a file of the update list is reported as "update"
        assertEquals("update", new JSONObject(mgr.GetDownloadInfo()).getString("map_id"));
        // a later session without an update list hands out none of an earlier one's files
        mgr.SetDownloadInfo(info(49, "http://h/cdn", 0, array(map("m5", "e"))));
        // Only e is handed out; the earlier session's d is not.
        assertTrue(mgr.GetDownloadParams()[0].endsWith("/e.syrd"));
        assertNull(mgr.GetDownloadParams());
        mgr.SetDownloadInfo(info(49, "http://h/cdn", 0, null, "x", "y"));
        mgr.GetDownloadParams();
        // An empty session after x was taken hands out nothing, so y does not carry over.
        mgr.SetDownloadInfo(info(49, "http://h/cdn", 0, null));
        assertNull(mgr.GetDownloadParams());

        DownloadManager v50 = new DownloadManager();
        // Engine 50 with a trailing slash yields the same URL as engine 49 without one, and
        // thread_num 3 is taken.
        v50.SetDownloadInfo(info(50, "http://h/cdn/", 3, null, "ui/a"));
        assertEquals(3, v50.GetThreadNum());
        assertEquals(first[0], v50.GetDownloadParams()[0]);

        // Writes three cache entries. The next call removes the two named in update_cache_list,
        // leaving only ui/b.
        v50.UpdateFile(null, "ui/a.syrd@2;ui/b.syrd@1;d.syrd@0;");
        v50.UpdateFile(new JSONObject().put("update_cache_list", new JSONArray().put("ui/a.syrd@2").put("d.syrd@0")), null);
        assertEquals("ui/b.syrd@1;", new String(read(new File(dir, "download.cache"))));
    }

    /**
     * A null maps argument leaves res_map out, because JSONObject.put with a null value removes
     * the key; the update names become update_list.
     */
    private JSONObject info(int engine, String cdnUrl, int threads, JSONArray maps, Object... update)
            throws Exception {
        return new JSONObject().put("path_prefix", dir + "/").put("ignore_str", "/client/androidbundle/")
                .put("cdn", cdnUrl).put("engine_ver", engine).put("map_id", "").put("res_index", 0)
                .put("thread_num", threads).put("res_map", maps).put("update_list", array(update));
    }

    /**
     * Collects a JSONArray into a TreeSet so answers compare regardless of order.
     */
    private static Set<Object> set(JSONArray array) throws Exception {
        Set<Object> items = new TreeSet<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.get(i));
        }
        return items;
    }

    private static JSONArray array(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    private static JSONObject map(String id, Object... names) throws Exception {
        return new JSONObject().put("map_id", id).put("arr", array(names));
    }

    /** The game's part: the info on the manager, then the bound service's startDownload. */
    private static DownloadService.DownloadBinder start(JSONObject info) {
        DownloadManager.getInstance().SetPathInfo(info);
        DownloadManager.getInstance().SetDownloadInfo(info);
        DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) Robolectric
                .buildService(DownloadService.class).create().get()
                .onBind(new Intent(RuntimeEnvironment.getApplication(), DownloadService.class));
        binder.startDownload();
        return binder;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    private File local(String name) {
        // A name's local path under dir, such as rdata/ui/a.syrd for ui/a.
        return new File(dir, "rdata/" + name + ".syrd");
    }

    /** Puts size random bytes on the stand-in CDN as name and returns them. */
    private static byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size yields the same bytes on every run.
        new Random(size).nextBytes(bytes);
        // Written at the same relative path the download asks for below cdn/.
        File file = new File(TestSupport.CDN, RDATA + name + ".syrd");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }
}
