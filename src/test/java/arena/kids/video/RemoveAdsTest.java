/*
 * Checks the remove-ads purchase through MainActivity. "adUpgrade" in "Shared" stays 0 until a
 * purchase succeeds, then becomes 1 along with an order id and a time. The activity then finishes,
 * and the restarted activity hides the footer and the no-ad button. BillingClient.payNextFlow
 * makes the next purchase flow succeed; without it, the flow ends unpaid.
 */
package arena.kids.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The no-ad button buys "no_ad_upgrade" through the billing stand-in; the banner shows until it is paid. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private SharedPreferences shared;

    @Before
    public void describeDevice() {
        Host.describeMedia();
        shared = RuntimeEnvironment.getApplication().getSharedPreferences("Shared", Context.MODE_PRIVATE);
    }

    @Test
    public void unpaidFlowKeepsTheBanner() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default here is -1, so reading 0 shows that a first start writes the key instead of
        // leaving it unset.
        assertEquals(0, shared.getInt("adUpgrade", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());

        activity.findViewById(R.id.img_noad).performClick();
        assertEquals(0, shared.getInt("adUpgrade", -1));
        // An unpaid flow changes nothing visible: the footer and the no-ad button both stay.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footerLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_noad).getVisibility());
    }

    @Test
    public void paidFlowRemovesTheAds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BillingClient.payNextFlow();
        activity.findViewById(R.id.img_noad).performClick();
        assertEquals(1, shared.getInt("adUpgrade", -1));
        assertNotNull(shared.getString("adUpgradeOrderID", null));
        assertTrue(shared.getLong("adUpgradeTime", 0) > 0);
        assertEquals("Hurray! No more ads! Please restart the app in case ads still appears!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The activity starts a new launch of itself; building a second activity from that intent
        // shows what the next launch displays.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(1, shared.getInt("adUpgrade", -1));
        assertEquals(View.GONE, restarted.findViewById(R.id.footerLayout).getVisibility());
        assertEquals(View.GONE, restarted.findViewById(R.id.img_noad).getVisibility());
    }
}
