/*
 * Checks, for both callback Activities, that the package manager resolves an explicit Intent to an
 * exported component under the app's package, and that building the Activity through setup leaves
 * its decor view shown.
 */
package com.sellatia.hybrid.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    @Test
    public void bothWeChatScreensStartAsDeclared() {
        for (Class<? extends android.app.Activity> screen : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            Intent intent = new Intent().setComponent(new ComponentName("com.sellatia.hybrid", screen.getName()));
            // resolveActivity returns null for a component that is not declared, so an undeclared
            // screen fails here with a NullPointerException.
            assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
            assertTrue(Robolectric.buildActivity(screen, intent).setup().get().getWindow().getDecorView().isShown());
        }
    }
}
