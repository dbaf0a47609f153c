package com.sollario.reader_sdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderManagerInitTest {
    @Test
    public void goodKeyStartsEverything() throws Exception {
        ReaderManager rm = SdkTestEnvironment.startSdk();
        assertNotNull(rm.getConfigManager().getConfig());
        assertNotNull(rm.getActionManager());
    }
}
