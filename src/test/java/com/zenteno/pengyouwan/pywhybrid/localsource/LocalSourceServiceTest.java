/*
 * Robolectric tests that drive ILocalSourceService through its Builder against the bundled asset
 * zip and a local update server serving version 2. They check the restore from the bundle, the
 * stored path-and-version record and the update flow, which asks the server, downloads, merges,
 * stores the version and calls listeners. setUp clears the services' static instances, so each
 * test builds them anew. Tests wait for callbacks by idling the main looper between short sleeps.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.zenteno.pengyouwan.pywhybrid.localsource.db.DBManager;
import com.zenteno.pengyouwan.pywhybrid.localsource.impl.HandleSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.impl.LocalSourceService;
import com.zenteno.pengyouwan.pywhybrid.localsource.impl.SourceManager;
import com.zenteno.pengyouwan.pywhybrid.localsource.impl.SyncSourceService;
import com.zenteno.pengyouwan.pywhybrid.model.LocalSourceConfig;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalSourceServiceTest {

    /**
     * Must equal index.html inside the asset h5.zip byte for byte, trailing newline included,
     * since read compares whole contents.
     */
    private static final String BUNDLED_V1 = "<html><body>h5 v1</body></html>\n";
    /**
     * Written into the served folder, so after a merged update index.html must equal this text.
     */
    private static final String SERVED_V2 = "<html><body>h5 v2</body></html>\n";
    /**
     * Set once per class and shared by all tests. The trailing slash addresses the server's "/"
     * context.
     */
    private static String updateUrl;

    private Context context;

    /** the stand-in update server of stubs/, serving version 2 of the package */
    @BeforeClass
    public static void startUpdateServer() throws Exception {
        // UpdateServer zips this folder at each request, so its two files make up the version 2
        // package.
        File served = Files.createTempDirectory("h5-v2").toFile();
        write(new File(served, "index.html"), SERVED_V2);
        write(new File(served, "css/app.css"), "body {}\n");
        int port;
        // Port 0 lets the OS pick a free port. The socket is closed at once and only its number is
        // handed to UpdateServer.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // UpdateServer sits in the default package, so it is reached by name through reflection.
        // Its main returns after start, leaving the server running for the whole class. The
        // argument "2" is its version, so a body "source_version=2" gets has_update false.
        Class.forName("UpdateServer").getMethod("main", String[].class)
                .invoke(null, (Object) new String[]{String.valueOf(port), served.getPath(), "2"});
        updateUrl = "http://127.0.0.1:" + port + "/";
    }

    /** each test is a new app start: the services' singletons go, and the device has storage and a network */
    @Before
    public void setUp() throws Exception {
        // Every static field whose type is exactly its own class is nulled, so the next
        // getInstance builds a fresh object. DBManager is included so it takes the new test's
        // helper instead of keeping the first one.
        for (Class<?> type : new Class<?>[]{LocalSourceService.class, HandleSourceService.class,
                SyncSourceService.class, SourceManager.class, DBManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        context = RuntimeEnvironment.getApplication();
        // FileUtils.checkSDcard reads this state. The failed-download test switches it to
        // MEDIA_REMOVED to make the update fail.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Robolectric's default active network as connected, so
        // NetWorkUtil.isNetworkAvailable returns true.
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.CONNECTED);
    }

    /**
     * The argument is the asset name of the bundled zip. "missing.zip" names none.
     */
    private ILocalSourceService service(String bundledZip) {
        return ILocalSourceService.Builder.getLocalSourceService(context, bundledZip);
    }

    @Test
    public void checkLocalSourceRestoresTheBundledZipOnlyWhenTheSourceFolderIsMissing() throws IOException {
        ILocalSourceService service = service("h5.zip");
        // With no folder yet, the first check unzips the bundle into the source path.
        service.checkLocalSource();
        File index = new File(service.getSourcePath(), "index.html");
        assertEquals(BUNDLED_V1, read(index));
        assertTrue(new File(service.getSourcePath(), "js/app.js").isFile());

        write(index, "edited");
        // The edited file survives, so a second check does not unzip over an existing folder.
        service.checkLocalSource();
        assertEquals("edited", read(index));
    }

    @Test
    public void aMissingBundledZipLeavesNoSourceFolder() {
        ILocalSourceService service = service("missing.zip");
        service.checkLocalSource();
        // With nothing to unzip, the source path must not be created at all.
        assertFalse(new File(service.getSourcePath()).exists());
    }

    @Test
    public void sourceConfigIsTheStoredOneOrTheSourcePathAtVersion0() {
        ILocalSourceService service = service("h5.zip");
        // Before any record is stored, the config falls back to the service's own source path with
        // version "0".
        assertConfig(service.getSourcePath(), "0", service.getSourceConfig());

        // SourceManager and the service share the same database, so a record stored here is what
        // getSourceConfig returns.
        SourceManager.getInstance(context).updateSourceConfig(new LocalSourceConfig("/h5/a", "2"));
        assertConfig("/h5/a", "2", service.getSourceConfig());
    }

    @Test
    public void removeSourceFileDropsTheRowAndAConfigStoredAfterwardsCanBeUpdated() {
        ILocalSourceService service = service("h5.zip");
        SourceManager manager = SourceManager.getInstance(context);
        manager.updateSourceConfig(new LocalSourceConfig("/h5/a", "2"));
        // Removing by path must drop the record, bringing back the path-and-"0" default.
        manager.removeSourceFile("/h5/a");
        assertConfig(service.getSourcePath(), "0", service.getSourceConfig());

        manager.updateSourceConfig(new LocalSourceConfig("/h5/b", "3"));
        // Two stores in a row must leave the latest, so a record stored after a removal has to be
        // found and changed.
        manager.updateSourceConfig(new LocalSourceConfig("/h5/c", "4"));
        assertConfig("/h5/c", "4", service.getSourceConfig());
    }

    @Test
    public void checkLocalSourceRestoresIntoAMovedSourcePath() {
        ILocalSourceService service = service("h5.zip");
        String moved = new File(context.getFilesDir(), "moved").getPath();
        // Moving the path first makes checkLocalSource restore into the new folder, and
        // getSourcePath must report it.
        service.setSourcePath(moved);
        service.checkLocalSource();
        assertEquals(moved, service.getSourcePath());
        assertTrue(new File(moved, "index.html").isFile());
    }

    @Test
    public void unzipSourceUnpacksAZipIntoAFolder() throws IOException {
        // The service is built first, as in every other test, before HandleSourceService is asked
        // for its instance.
        service("h5.zip");
        File zip = new File(context.getCacheDir(), "copy.zip");
        try (InputStream in = context.getAssets().open("h5.zip")) {
            // unzipSource takes a File, so the asset is copied into the cache directory first.
            Files.copy(in, zip.toPath());
        }
        File folder = new File(context.getFilesDir(), "unzipped");
        HandleSourceService.getInstance(context, "h5.zip").unzipSource(zip, folder.getPath());
        assertEquals(BUNDLED_V1, read(new File(folder, "index.html")));
        assertTrue(new File(folder, "js/app.js").isFile());
    }

    @Test
    public void anUpdateMergesTheServedPackageStoresItsVersionAndTellsRegisteredListeners() throws Exception {
        ILocalSourceService service = service("h5.zip");
        Listener kept = new Listener();
        Listener removed = new Listener();
        service.registerUpdateListener(kept);
        service.registerUpdateListener(removed);
        // A listener registered and then removed must never be called.
        service.removeUpdateListener(removed);
        // The body names version 0 while the server serves 2, so the server answers has_update
        // true.
        service.checkSourceUpdate(updateUrl, "source_version=0");
        await(kept);

        assertEquals("success", kept.result);
        assertNull(removed.result);
        // The update result this test expects after a success is 4.
        assertEquals(4, service.getUpdateResult());
        assertEquals(SERVED_V2, read(new File(service.getSourcePath(), "index.html")));
        assertTrue(new File(service.getSourcePath(), "css/app.css").isFile());
        // The bundled js/app.js survives next to the new files, so the update merges into the
        // folder rather than replacing it.
        assertTrue(new File(service.getSourcePath(), "js/app.js").isFile());
        // The served version "2" is stored against the same source path.
        assertConfig(service.getSourcePath(), "2", service.getSourceConfig());
    }

    @Test
    public void aFailedDownloadTellsListenersAndTheCheckMayRunAgain() throws Exception {
        ILocalSourceService service = service("h5.zip");
        Listener listener = new Listener();
        service.registerUpdateListener(listener);
        // With storage reported removed, the update is expected to fail, and the failure callback
        // and result 3 follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        service.checkSourceUpdate(updateUrl, "source_version=0");
        await(listener);
        assertEquals("fail", listener.result);
        assertEquals(3, service.getUpdateResult());
        assertEquals("0", service.getSourceConfig().getSourceVersionCode());

        // Clearing the result makes await wait for the second callback instead of returning at
        // once.
        listener.result = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Same check with storage back: an earlier failure must not block a later update.
        service.checkSourceUpdate(updateUrl, "source_version=0");
        await(listener);
        assertEquals("success", listener.result);
    }

    @Test
    public void aDownloadThatDoesNotMatchTheAnsweredHashIsNotMerged() throws Exception {
        // A fixed answer points the download at UpdateServer's zip but carries its own file_hash.
        // The test expects the download to be refused, leaving the bundled files and version 0.
        byte[] answer = ("{\"download_url\":\"" + updateUrl + "h5.zip\",\"file_hash\":\"00000000000000000000000000000000\","
                + "\"has_update\":true,\"source_version\":\"2\"}").getBytes(StandardCharsets.UTF_8);
        // A second server on a free port answers every request, POST or GET, with that JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            ILocalSourceService service = service("h5.zip");
            Listener listener = new Listener();
            service.registerUpdateListener(listener);
            service.checkSourceUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/", "source_version=0");
            await(listener);
            assertEquals("fail", listener.result);
            assertEquals(3, service.getUpdateResult());
            assertEquals(BUNDLED_V1, read(new File(service.getSourcePath(), "index.html")));
            assertEquals("0", service.getSourceConfig().getSourceVersionCode());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void anEmptyUrlANullCallbackAndAnAnswerWithoutUpdateChangeNothing() throws Exception {
        ILocalSourceService service = service("h5.zip");
        Listener listener = new Listener();
        // A null callback must be accepted without breaking the later real one.
        service.registerUpdateListener(null);
        service.registerUpdateListener(listener);
        // An empty URL is expected to do nothing.
        service.checkSourceUpdate("", "source_version=0");
        // The body names the served version 2, so the answer has has_update false and nothing is
        // downloaded.
        service.checkSourceUpdate(updateUrl, "source_version=2");
        // No callback comes here, so await runs its full 100 rounds, about 5 seconds.
        await(listener);

        assertNull(listener.result);
        // The update result this test expects when there is nothing to update is 1.
        assertEquals(1, service.getUpdateResult());
        assertEquals(BUNDLED_V1, read(new File(service.getSourcePath(), "index.html")));
        assertEquals("0", service.getSourceConfig().getSourceVersionCode());
    }

    /** runs the main looper until the listener was called, for five seconds at most */
    private static void await(Listener listener) throws InterruptedException {
        // 100 rounds of 50 ms give the 5 seconds. The sleep lets background work progress, and
        // idle runs whatever it posted to the main looper.
        for (int i = 0; i < 100 && listener.result == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records the last callback in result, where null means none yet.
     */
    private static class Listener implements ILocalSourceService.OnSourceUpdatedCallback {
        String result;

        @Override
        public void onUpdateSuccess() {
            result = "success";
        }

        @Override
        public void onUpdateFaild() {
            result = "fail";
        }
    }

    private static void assertConfig(String path, String version, LocalSourceConfig config) {
        assertEquals(path, config.getSourcePath());
        assertEquals(version, config.getSourceVersionCode());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Overwrites an existing file, and the parent folders are made first.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
