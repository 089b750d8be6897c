/*
 * Installs itself as the main Looper's message logger and passes each log line to a list of
 * Printers. Installation happens five seconds after the singleton is first created and replaces
 * any Printer set on the Looper before then. add and remove are posted to the main Looper, the
 * thread that calls println, so the list is never changed while println is iterating over it.
 */
package com.qualafen.crashreporter.core.monitor;

import android.os.Handler;
import android.os.Looper;
import android.util.Printer;

import java.util.ArrayList;
import java.util.List;

// PrinterDispatcher：将主线程 Looper 日志分发给多个 Printer，避免互相覆盖
public class PrinterDispatcher implements Printer {
    private static class InstanceHolder {
        /**
         * The holder class makes creation lazy and thread-safe through Java class initialization.
         */
        private static final PrinterDispatcher instance = new PrinterDispatcher();
    }

    private List<Printer> printers = new ArrayList<>();

    private PrinterDispatcher() {
        // 延时5秒后再设置主线程 Looper 的 Printer
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Looper.getMainLooper().setMessageLogging(PrinterDispatcher.this);
            }
        }, 5000);
    }

    public static PrinterDispatcher getInstance() {
        return InstanceHolder.instance;
    }

    public void addPrinter(final Printer printer) {
        if (null == printer) {
            return;
        }
        // A printer added before the five-second delay is stored, but it receives lines only after
        // installation.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null == printers) {
                    return;
                }
                if (null == printer) {
                    return;
                }
                printers.add(printer);
            }
        });
    }

    public void removePrinter(final Printer printer) {
        if (null == printer) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null == printers) {
                    return;
                }
                if (null == printer) {
                    return;
                }
                printers.remove(printer);
            }
        });
    }

    /**
     * 将 Looper 日志分发给所有已注册的 Printer
     */
    @Override
    public void println(String x) {
        if (printers != null) {
            for (Printer printer : printers) {
                // Printers receive each line in the order they were added.
                if (null != printer) {
                    printer.println(x);
                }
            }
        }
    }
}
