/*
 * Checks which store link Googleplay_1616198290_486cfbcf22.runIntent opens for a given device
 * maker and set of installed store apps. Each case sets the manufacturer, registers fake store
 * activities for the given URI schemes and reads the data of the activity started, or null if none
 * was started. The Amazon case also swaps in a context whose resources hide the package id and
 * expects a toast instead.
 */
package com.garrivia.masteranlovebirdngekekjuara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String ID = "com.garrivia.masteranlovebirdngekekjuara";
    private final Application app = RuntimeEnvironment.getApplication();

    /** On a device of this maker, runIntent; the data of the started activity, or null. */
    private String open(String maker, Context context, String... schemes) {
        // The manufacturer decides which store's link runIntent builds.
        ShadowBuild.setManufacturer(maker);
        // With this on, startActivity fails when no activity matches, so a link with no store to
        // handle it starts nothing.
        shadowOf(app).checkActivities(true);
        // Each scheme gets its own fake store activity that handles VIEW with the default
        // category, standing in for an installed store app.
        for (String scheme : schemes) {
            ComponentName store = new ComponentName("store." + scheme, "Store");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        }
        new Googleplay_1616198290_486cfbcf22().runIntent(context);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void opensThePlayStoreApp() {
        // When both market and http links resolve, the market link is the one opened.
        assertEquals("market://details?id=" + ID, open("Google", app, "market", "http"));
    }

    @Test
    public void opensThePlayWebPageWhenNoAppTakesMarketLinks() {
        // With only http handled, the Play web page is opened instead.
        assertEquals("http://play.google.com/store/apps/details?id=" + ID, open("Google", app, "http"));
    }

    @Test
    public void amazonDeviceOpensAmazonsStoreOrToastsWithoutAnId() {
        assertEquals("amzn://apps/" + ID, open("Amazon", app, "amzn"));

        final Resources res = app.getResources();
        // getApplicationContext returns the wrapper itself, so lookups made through the
        // application context still reach the overridden resources.
        Context noId = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the sublink string is replaced, with a value that has no id= part;
                        // every other string comes from the app's real resources.
                        return id == R.string.Googleplay_1616198290_486cfbcf22_sublink
                                ? "details?hl=en" : super.getString(id);
                    }
                };
            }
        };
        // No schemes are registered and the sublink holds no id, so nothing is started and a toast
        // is expected.
        assertNull(open("Amazon", noId));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samsungDeviceOpensTheGalaxyStore() {
        // The maker name is lowercase here and still leads to the Galaxy Store link.
        assertEquals("samsungapps://ProductDetail/" + ID, open("samsung", app, "samsungapps"));
    }
}
