package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.text.TextUtils;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velreren.context.QyContext;
import org.velreren.context.license.LicenseManager;
import org.velreren.video.iqid.IqidServiceStandIn;

/**
 * The iqid comes from the iqid service (here its stand-in on 127.0.0.1) and is kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceIdProviderTest {
    private IqidServiceStandIn service;
    private Application app;

    @Before
    public void setUp() throws IOException {
        service = new IqidServiceStandIn();
        service.start();
        System.setProperty("velreren.iqid.url", service.getUrl());
        app = RuntimeEnvironment.getApplication();
        QyContext.setAppContext(app);
        LicenseManager.setLicensed(app, true);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void deviceReportFetchesAndKeepsTheIqid() throws InterruptedException {
        // Off the main thread the fetch runs on the calling thread.
        Thread report = new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceIdProvider.startDeviceReport(app);
            }
        });
        report.start();
        report.join(20000);

        assertEquals(1, service.getRequestCount());
        assertNotNull(service.getLastIqid());
        assertEquals(service.getLastIqid(), DeviceIdProvider.getIqid(app));
        assertFalse(TextUtils.isEmpty(DeviceIdProvider.getDeviceId(app)));
    }
}
