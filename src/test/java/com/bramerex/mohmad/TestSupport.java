package com.bramerex.mohmad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the host's part in the tests: runs started services, serves files on 127.0.0.1 and
 * records local broadcasts.
 */
final class TestSupport {

    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Serves each file of a folder under "/", with its type from its ending; other paths are 404.
     */
    static HttpServer serve(final File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type",
                        name.endsWith(".html") ? "text/html; charset=utf-8"
                        : "audio/" + name.substring(name.lastIndexOf('.') + 1));
                byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Drops the LocalBroadcastManager singleton, which outlives a test along with the receivers
     * of that test's components.
     */
    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Records the local broadcasts of the given actions, on a fresh LocalBroadcastManager.
     */
    static List<Intent> record(String... actions) throws Exception {
        resetBroadcasts();
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    static boolean has(List<Intent> got, String action) {
        for (Intent intent : got) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    static Intent nextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("no started service", intent != null);
        return intent;
    }

    /**
     * Creates the intent's service as Android would.
     */
    @SuppressWarnings("unchecked")
    static IntentService create(Intent intent) throws Exception {
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class
                .forName(intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().get();
    }

    /**
     * Runs one intent through the service's worker step, then delivers what it broadcast.
     */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
    }

    /**
     * Starts the next service that the app started and runs its intent; returns the intent.
     */
    static Intent runNextService() throws Exception {
        Intent intent = nextService();
        handle(create(intent), intent);
        return intent;
    }

    /**
     * Runs every service the app started, and those they start, in order; the bound
     * AudioCacheService is already running.
     */
    static void runAllServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                handle(create(intent), intent);
            }
        }
    }

    /**
     * Hands a bound client the real AudioCacheService, as Android would; returns the service.
     */
    static AudioCacheService provideAudioCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), service.onBind(null));
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for work done on other threads.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.call());
    }
}
