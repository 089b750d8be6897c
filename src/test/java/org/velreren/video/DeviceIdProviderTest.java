package org.velreren.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.velreren.android.pingback.device.DeviceInfo2;
import org.velreren.context.license.LicenseManager;
import org.velreren.video.iqid.IqidServiceStandIn;
import org.velreren.video.util.oaid.OaidManager;
import org.velreren.video.util.oaid.OaidProvider;

/**
 * The iqid comes from the iqid service (here its stand-in on 127.0.0.1) and is kept on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {
    private IqidServiceStandIn service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        service = new IqidServiceStandIn();
        service.start();
        System.setProperty("velreren.iqid.url", service.getUrl());
        app = RuntimeEnvironment.getApplication();
        LicenseManager.setLicensed(app, true);
        // The app builds the device ids once a process; each test starts a new one.
        Field cached = DeviceIdProvider.class.getDeclaredField("cachedDeviceInfo");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void theFirstUseOfTheIdsFetchesTheIqidFromTheServer() throws InterruptedException {
        // An event's common parameters ask for the iqid before the server has given one.
        assertEquals("", DeviceInfo2.getIqid(app));

        // The device report runs two minutes after the ids are first built.
        long end = System.currentTimeMillis() + 150000;
        while (TextUtils.isEmpty(DeviceIdProvider.getIqid(app)) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }

        assertEquals(service.getLastIqid(), DeviceInfo2.getIqid(app));
        assertFalse(TextUtils.isEmpty(DeviceIdProvider.getDeviceId(app)));
    }

    @Test
    public void aUserWhoOptedOutHasNoOaidServiceBound() {
        ShadowBuild.setManufacturer("HUAWEI");
        OaidProvider.optedOut = true;
        try {
            new OaidManager(app).refresh();
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        } finally {
            OaidProvider.optedOut = false;
        }
    }
}
