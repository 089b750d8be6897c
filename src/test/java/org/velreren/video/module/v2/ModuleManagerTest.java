/*
 * Exercises ModuleManager's registry and event routing. A module registered under a name is found
 * through an interface type until it is unregistered. After that, the lookup is expected to give a
 * non-null object whose getters answer null, and a lookup with a type that is not an interface
 * throws IllegalArgumentException. Local events reach a registered IMessageDispatchApi module, and
 * global events also reach each process announced to ModuleCenter as having that module. tearDown
 * unregisters both names, because ModuleManager is reached through static calls and registrations
 * would otherwise carry into the next test.
 */
package org.velreren.video.module.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        // After unregistering, the lookup still gives an object, but each getter answers null.
        ModuleInfo empty = ModuleManager.getModule("passport", ModuleInfo.class);
        assertNotNull(empty);
        assertNull(empty.getName());
        assertNull(empty.getVersion());
    }

    @Test(expected = IllegalArgumentException.class)
    public void lookupWithAClassThatIsNoInterfaceIsRejected() {
        // String is a class, not an interface, so the lookup is rejected.
        ModuleManager.getModule("passport", String.class);
    }

    @Test
    public void globalEventReachesTheLocalModuleAndEachProcessThatAnnouncedIt() {
        ModuleManager.initCable();
        DispatchModule dispatch = new DispatchModule();
        ModuleManager.registerModule("message_dispatch", dispatch);
        // Announces one remote process as having message_dispatch, so a global event has a second
        // target.
        ModuleCenter.getInstance().addRemoteModules("com.iqiyi.wlanplay:remote",
                Collections.singletonList("message_dispatch"));

        ModuleManager.postEvent(new BaseEventBusMessageEvent());
        // postEvent reaches only the local module, which counts one call.
        assertEquals(1, dispatch.received.get());
        ModuleManager.postGlobalEvent(new BaseEventBusMessageEvent());
        // postGlobalEvent is expected to add two sendMessage calls, taking the count from 1 to 3.
        assertEquals(3, dispatch.received.get());
    }

    @Test
    public void initWithBroadcastsOffSendsAndListensToNone() {
        Application app = RuntimeEnvironment.getApplication();
        // The third argument turns the broadcasts off. Registering a module afterwards must send
        // no broadcast whose action starts with <package>.mm.action., and no receiver may be left
        // for <package>.mm.action.SYNC.
        ModuleManager.init(app, app.getPackageName(), false);
        ModuleManager.registerModule("passport", new InfoModule());

        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertTrue(sent.getAction(), !sent.getAction().startsWith(app.getPackageName() + ".mm.action."));
        }
        assertTrue(shadowOf(app).getReceiversForIntent(
                new Intent(app.getPackageName() + ".mm.action.SYNC")).isEmpty());
    }

    /**
     * Gives fixed answers: the name "cookie", the version "uid" and the module name "passport".
     * Its data calls return null or do nothing.
     */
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

    /**
     * Counts each sendMessage call, so a test can read how many deliveries an event produced.
     */
    public static class DispatchModule extends InfoModule implements IMessageDispatchApi {
        final AtomicInteger received = new AtomicInteger();

        @Override
        public void sendMessage(BaseEventBusMessageEvent event) {
            received.incrementAndGet();
        }
    }
}
