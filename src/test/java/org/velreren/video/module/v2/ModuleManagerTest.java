package org.velreren.video.module.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velreren.video.module.api.message.IMessageDispatchApi;
import org.velreren.video.module.icommunication.BaseCommunication;
import org.velreren.video.module.icommunication.Callback;
import org.velreren.video.module.icommunication.ModuleBean;
import org.velreren.video.module.info.ModuleInfo;
import org.velreren.video.module.message.exbean.BaseEventBusMessageEvent;
import org.velreren.video.module.v2.internal.ModuleCenter;

@RunWith(RobolectricTestRunner.class)
public class ModuleManagerTest {

    @After
    public void tearDown() {
        ModuleManager.unregisterModule("passport");
        ModuleManager.unregisterModule("message_dispatch");
    }

    @Test
    public void registeredModuleIsFoundAndUnregisteredOneAnswersDefaults() {
        InfoModule passport = new InfoModule();
        ModuleManager.registerModule("passport", passport);
        assertSame(passport, ModuleManager.getModule("passport", ModuleInfo.class));
        assertEquals("cookie", ModuleManager.getModule("passport", ModuleInfo.class).getName());

        ModuleManager.unregisterModule("passport");
        ModuleInfo empty = ModuleManager.getModule("passport", ModuleInfo.class);
        assertNotNull(empty);
        assertNull(empty.getName());
        assertNull(empty.getVersion());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lookupWithAClassThatIsNoInterfaceIsRejected() {
        ModuleManager.getModule("passport", String.class);
    }

    @Test
    public void globalEventReachesTheLocalModuleAndEachProcessThatAnnouncedIt() {
        ModuleManager.initCable();
        DispatchModule dispatch = new DispatchModule();
        ModuleManager.registerModule("message_dispatch", dispatch);
        ModuleCenter.getInstance().addRemoteModules("com.iqiyi.wlanplay:remote",
                Collections.singletonList("message_dispatch"));

        ModuleManager.postEvent(new BaseEventBusMessageEvent());
        assertEquals(1, dispatch.received.get());
        ModuleManager.postGlobalEvent(new BaseEventBusMessageEvent());
        assertEquals(3, dispatch.received.get());
    }

    static class InfoModule extends BaseCommunication<ModuleBean> implements ModuleInfo {
        @Override
        public String getName() {
            return "cookie";
        }

        @Override
        public String getVersion() {
            return "uid";
        }

        @Override
        public <V> V getDataFromModule(ModuleBean moduleBean) {
            return null;
        }

        @Override
        public <V> void sendDataToModule(ModuleBean moduleBean, Callback<V> callBack) {
        }

        @Override
        public String getModuleName() {
            return "passport";
        }
    }

    public static class DispatchModule extends InfoModule implements IMessageDispatchApi {
        final AtomicInteger received = new AtomicInteger();

        @Override
        public void sendMessage(BaseEventBusMessageEvent event) {
            received.incrementAndGet();
        }
    }
}
