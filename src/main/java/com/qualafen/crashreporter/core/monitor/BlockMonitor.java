/*
 * Builds and wires the main-thread block monitor from a ReportConfig. init creates one
 * MonitorConfig shared by every observer and a stack collector for the main thread. It also
 * creates a FrameDispatcher feeding BlockReporter and BlockLogger, a FrameForwarder feeding
 * FrozenFrameProvider, and a BlockDetector that is added to PrinterDispatcher unless printing is
 * disabled. stop turns the shared MonitorConfig off and detaches the detector; it reads
 * monitorConfig, so init has to run first.
 */
package com.qualafen.crashreporter.core.monitor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.utils.ApmLogger;

public class BlockMonitor {

    @SuppressLint("StaticFieldLeak")
    private static BlockMonitor instance = null;
    private BlockDetector blockDetector = null;
    private MonitorConfig monitorConfig = null;
    private boolean enabled = true;
    private ReportConfig config;

    private BlockMonitor() {
    }

    public static BlockMonitor getInstance() {
        if (instance == null) {
            instance = new BlockMonitor();
        }
        return instance;
    }

    public void init(Context ctx, String cmdLine, ReportConfig config) {
 	this.config = config;

        int blockThreshold = config.getBlockThreshold();
        int warnBlockThreshold = config.getWarnBlockThreshold();

        // 根据配置决定上报策略
        boolean postAll = false;
        String blockFilter = config.getBlockFilter();
        // A filter string containing both "all" and "true" anywhere turns on full reporting.
        // Otherwise it is parsed as a JSON object whose qyid array lists device ids, and a match
        // with this device also turns it on. A parse failure leaves postAll false.
        if (blockFilter.contains("all") && blockFilter.contains("true")) {
            // 全量上报
            postAll = true;
        } else {
            // 白名单上报
            try {
                JSONArray filter = new JSONObject(blockFilter).getJSONArray("qyid");
                for (int i = 0; i < filter.length(); i++) {
                    if (filter.getString(i).equals(this.config.getDeviceId())) {
                        postAll = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        enabled = config.getBlockSwitch() != 0;
        // The smaller threshold drives detection. With block 3000 and warn 1000 the value is 1000,
        // so sampling begins at 800 ms and messages over 1000 ms reach the listeners.
        monitorConfig = new MonitorConfig(Math.min(blockThreshold, warnBlockThreshold), enabled);

        // dispatch
        StackTraceCollector collector = new StackTraceCollector(ctx, cmdLine, Looper.getMainLooper().getThread(), this.config, monitorConfig);
        BlockReporter blockReporter = new BlockReporter(ctx, this.config, collector, postAll);
        BlockLogger blockLogger = new BlockLogger(collector);
        FrameDispatcher frameDispatcher = new FrameDispatcher(monitorConfig, collector);
        // Listeners run in the order they were added: the reporter before the logger.
        frameDispatcher.addListener(blockReporter);
        frameDispatcher.addListener(blockLogger);

        // forward
        FrozenFrameProvider rateProvider = new FrozenFrameProvider(ctx, config, monitorConfig);
        FrameForwarder forwarder = new FrameForwarder(monitorConfig, rateProvider);

        blockDetector = new BlockDetector(monitorConfig, frameDispatcher, forwarder);
        if (!config.isPrinterDisabled()) {
            // 使用 PrinterDispatcher 管理多个 Printer
            PrinterDispatcher.getInstance().addPrinter(blockDetector);
        }

        if (ctx instanceof Application) {
            // Session tracking needs an Application to register activity callbacks;
            // FrozenFrameProvider becomes its listener.
            AppSessionMonitor.getInstance().register((Application) ctx);
            AppSessionMonitor.getInstance().setListener(rateProvider);
        } else {
            ApmLogger.error("BlockHandler", "context is not application");
        }
    }

    public void stop() {
        enabled = false;

        // stop monitor
        monitorConfig.setEnabled(false);

        if(config != null && !config.isPrinterDisabled()) {
            PrinterDispatcher.getInstance().removePrinter(blockDetector);
        }
    }
}
