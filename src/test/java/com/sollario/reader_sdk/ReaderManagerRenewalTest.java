/*
 * Simulates process death with SdkTestEnvironment.resetSdk and checks that ReaderManager rebuilds
 * itself from what init saved. Restoring ReaderContainerActivity from a saved Bundle must renew
 * the loader and config and bring back the reader fragment. checkReaderManagerAlive must keep a
 * live instance and renew from the saved config when called off the main thread. Once the saved
 * key is cleared, it must give false and leave no instance. saveReaderConfig and getSavedConfig
 * act as a named store: a later value replaces an earlier one, null does not erase, and unknown or
 * unsaveable names read back as null.
 */
package com.sollario.reader_sdk;

import static com.sollario.reader_sdk.SdkTestEnvironment.app;
import static com.sollario.reader_sdk.SdkTestEnvironment.resetSdk;
import static com.sollario.reader_sdk.SdkTestEnvironment.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.sollario.reader_sdk.activity.reader.ReaderContainerActivity;
import com.sollario.reader_sdk.component.object.config.PSConfig;
import com.sollario.reader_sdk.component.reader.PSReaderLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

/** Job 2: the SDK renewed after the process died, from what init saved. */
@RunWith(RobolectricTestRunner.class)
public class ReaderManagerRenewalTest {

    @Test
    public void readerRestoredAfterProcessDeathRenewsTheSdk() throws Exception {
        SdkTestEnvironment.startSdk();
        Intent intent = SdkTestEnvironment.openReader("5a3d7c10-0000-4000-8000-00000e001000");
        ActivityController<ReaderContainerActivity> reader = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup();
        Bundle state = new Bundle();
        // The reader is paused, its state is saved, then it is stopped, as the platform does
        // before the process can be killed.
        reader.pause().saveInstanceState(state).stop();

        resetSdk();
        // A new activity from the same intent and bundle, with no SDK alive, must renew the SDK
        // while it is created.
        ReaderContainerActivity restored = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup(state).get();
        assertNotNull(ReaderManager.getReaderLoader());
        assertEquals("2c60291d-c20c-4780-9829-b3d9a12687cf", ReaderManager.getInstance().getConfigManager().getUniqueId());
        assertNotNull(restored.getSupportFragmentManager().findFragmentByTag(PSReaderLoader.READER_FRAGMENT_TAG));
    }

    @Test
    public void renewalTakesTheSavedConfigAndDefaultStateOnlyWithASavedKey() throws Exception {
        ReaderManager rm = SdkTestEnvironment.startSdk();
        assertTrue(ReaderManager.checkReaderManagerAlive(app()));
        // A live SDK must not be replaced.
        assertSame("a live SDK is kept", rm, ReaderManager.getInstance());

        PSConfig config = rm.getConfigManager().getConfig();
        config.uniqueId = "saved-guid";
        // A changed unique id is saved under a name, so the renewal can be seen to read the saved
        // config and not the default.
        ReaderManager.saveReaderConfig(config, "renewal_psconfigfile");
        resetSdk();
        // The check answers true at once, but the loader appears later, so the test waits for it.
        assertTrue(offMainThread());
        waitFor(() -> ReaderManager.getReaderLoader() != null);
        rm = ReaderManager.getInstance();
        assertEquals("saved-guid", rm.getConfigManager().getUniqueId());
        assertEquals(Color.parseColor("#212121"), rm.getConfigManager().getDefaultConfigItemState().textColor);
        assertNotNull(rm.getActionManager());

        resetSdk();
        // commit writes the cleared preferences before the next check runs, removing the saved
        // key.
        app().getSharedPreferences("system_preferences", Context.MODE_PRIVATE).edit().clear().commit();
        // Without a saved key, renewal must fail both off the main thread and on it, leaving no
        // instance.
        assertFalse(offMainThread());
        assertFalse(ReaderManager.checkReaderManagerAlive(app()));
        assertNull(ReaderManager.getInstance());
    }

    @Test
    public void savedConfigReadsBackUntilReplaced() throws Exception {
        SdkTestEnvironment.startSdk();
        ReaderManager.saveReaderConfig(new ArrayList<>(Arrays.asList("a", "b")), "cfg");
        assertEquals(Arrays.asList("a", "b"), ReaderManager.getSavedConfig("cfg"));
        ReaderManager.saveReaderConfig("second", "cfg");
        assertEquals("second", ReaderManager.getSavedConfig("cfg"));
        // Saving null leaves the earlier value in place.
        ReaderManager.saveReaderConfig(null, "cfg");
        assertEquals("second", ReaderManager.getSavedConfig("cfg"));
        assertNull(ReaderManager.getSavedConfig("never-saved"));
        // A plain Object is not Serializable, so reading this name back must give null.
        ReaderManager.saveReaderConfig(new Object(), "unserializable");
        assertNull(ReaderManager.getSavedConfig("unserializable"));
    }

    private static boolean offMainThread() throws Exception {
        // Runs the check on a fresh single thread and blocks until its answer comes back.
        return Executors.newSingleThreadExecutor().submit(() -> ReaderManager.checkReaderManagerAlive(app())).get();
    }
}
