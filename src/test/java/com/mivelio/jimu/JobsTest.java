package com.mivelio.jimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's jobs, numbered as in the plan, each through the app's own classes as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void launchShowsSplashAndAsksPermissions() throws Exception {
        AppLaunch.launch(true);
        assertTrue(AppLaunch.current instanceof SplashActivity);
        assertEquals(2, shadowOf(AppLaunch.current).getLastRequestedPermission().requestedPermissions.length);
    }
}
