package com.iqiyi.amoeba.sharezone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.iqiyi.amoeba.sdk.config.AppConfig;
import com.iqiyi.amoeba.sdk.connect.AmoebaClient;
import com.iqiyi.amoeba.sdk.connect.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.service2.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts and stops the app's transfer engine on loopback (TCP 9455, web server 23333), no LAN discovery. */
final class LoopbackEngine {
    private LoopbackEngine() {
    }

    static void start() throws Exception {
        AppConfig.debugEnabled = false;
        AppConfig.discoveryEnabled = false;
        Context context = RuntimeEnvironment.getApplication();
        Environment.getExternalStorageDirectory().mkdirs();
        Intent start = new Intent(context, AmoebaService.class).setAction("com.iqiyi.amoeba.sdk.service.START");
        Robolectric.buildService(AmoebaService.class, start).create().startCommand(0, 1);
        // what the client does once its binding to the service connects
        AmoebaClient.getInstance().onServiceConnected(null, null);
        waitFor(WifiDirectManager::isStarted);
        AppService.getInstance().startWebServer();
        waitFor(() -> canConnect(9455) && canConnect(23333));
    }

    static void stop() throws Exception {
        AmoebaService.postTask(() -> WifiDirectManager.getInstance().stop());
        long end = System.currentTimeMillis() + 30000;
        while (WifiDirectManager.isStarted() && System.currentTimeMillis() < end) {
            idle();
        }
    }

    /** Waits on the engine's threads, letting the main looper run meanwhile. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timeout");
            }
            idle();
        }
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    private static boolean canConnect(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
