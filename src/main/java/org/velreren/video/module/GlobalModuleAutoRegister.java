/*
 * Spreads module registration over four stub methods: three go to ThreadUtils as worker tasks and
 * one runs on the calling thread. A CountDownLatch sized to the three workers lets the caller wait
 * for them for at most 600 ms.
 */
package org.velreren.video.module;

import android.content.Context;

import androidx.annotation.Keep;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.velreren.video.module.utils.ThreadUtils;

@Keep
public class GlobalModuleAutoRegister  {

    public static void registerModules(Context context, String processName) {
    }

    public static void registerModulesAsync(final Context context, final String processName) {
        final int parallelCount = 3;
        final CountDownLatch latch = new CountDownLatch(parallelCount);
        // stub1~stub3 在工作线程注册，stub0 在当前线程注册
        for (int i = 0;i < parallelCount; i++) {
            // Copied into a final local because the anonymous Runnable can only capture
            // effectively final values, and i keeps changing.
            final int stubIndex = i;
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Worker index is offset by one: index 0 runs stub1 through index 2
                        // running stub3, which leaves stub0 for the caller.
                        switch (stubIndex) {
                            case 0:
                                registerModulesStub1(context, processName);
                                break;
                            case 1:
                                registerModulesStub2(context, processName);
                                break;
                            case 2:
                                registerModulesStub3(context, processName);
                                break;
                            default:
                                break;
                        }
                    } finally {
                        // Counting down in finally means a stub that throws still releases its
                        // latch slot instead of holding the caller for the full timeout.
                        latch.countDown();
                    }
                }
            }, "mm-register-thread#" + i);
        }
        registerModulesStub0(context, processName);

        // 最多等待600ms
        try {
            // The boolean result is ignored, so after 600 ms the caller returns even if some
            // workers have not finished.
            latch.await(600, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void registerModulesStub0(Context context, String processName) {

    }

    private static void registerModulesStub1(Context context, String processName) {

    }

    private static void registerModulesStub2(Context context, String processName) {

    }

    private static void registerModulesStub3(Context context, String processName) {

    }
}
