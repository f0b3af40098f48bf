/*
 * Runs the host app's side of an update once and prints what it sees, for reading rather than
 * asserting. It marks storage mounted and the network connected, restores the bundled h5.zip,
 * registers a callback and checks for an update at the update.url system property. The stored
 * version is sent as the body. Then it waits up to 10 seconds for the callback and prints the
 * stored record and every file of the package before and after.
 */
package com.zenteno.pengyouwan.pywhybrid.localsource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.zenteno.pengyouwan.pywhybrid.model.LocalSourceConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example: the host app's part, run under Robolectric against a running update server
 * (stubs/UpdateServer.java) whose URL is the system property update.url.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.CONNECTED);

        ILocalSourceService service = ILocalSourceService.Builder.getLocalSourceService(context, "h5.zip");
        // Restores the bundle only when the source folder is missing, so a second run keeps the
        // files already there.
        service.checkLocalSource();
        print("restored from the bundled h5.zip", service);

        // A one-element array lets the anonymous callback write a value that the test thread reads
        // afterwards.
        final String[] callback = {"none"};
        service.registerUpdateListener(new ILocalSourceService.OnSourceUpdatedCallback() {
            @Override
            public void onUpdateSuccess() {
                callback[0] = "onUpdateSuccess";
            }

            @Override
            public void onUpdateFaild() {
                callback[0] = "onUpdateFaild";
            }
        });
        // On a fresh start the stored version is "0", so the body is "source_version=0", and a
        // server serving another version offers its package.
        service.checkSourceUpdate(System.getProperty("update.url"),
                "source_version=" + service.getSourceConfig().getSourceVersionCode());
        // 200 rounds of 50 ms is 10 seconds at most. If no callback comes, "none" is printed.
        for (int i = 0; i < 200 && callback[0].equals("none"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("callback: " + callback[0]);
        print("after the update", service);
    }

    /**
     * Prints the config line, then each regular file under the source path in sorted order, as its
     * relative path and trimmed UTF-8 text.
     */
    private static void print(String title, ILocalSourceService service) throws IOException {
        LocalSourceConfig config = service.getSourceConfig();
        System.out.println("== " + title + ": stored version " + config.getSourceVersionCode() + " at " + config.getSourcePath());
        Path folder = new File(service.getSourcePath()).toPath();
        // Files.walk throws when the folder does not exist, for example when the bundle was
        // missing.
        try (Stream<Path> files = Files.walk(folder)) {
            // Casting the method reference to Iterable lets the for-each loop run over the stream
            // once.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                System.out.println(folder.relativize(file) + ": " + new String(Files.readAllBytes(file), "UTF-8").trim());
            }
        }
    }
}
