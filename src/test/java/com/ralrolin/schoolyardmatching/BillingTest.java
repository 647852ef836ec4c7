/*
 * Robolectric tests of the menu's pro upgrade under three billing set-ups from Launcher.setUpHost:
 * no argument, null, and a stub service. Each test checks Utils.PRO_MODE_ENABLED, the
 * PRO_MODE_ENABLED flag stored in the "ABC_MATCHING" preferences, and whether the upgrade button
 * and banner are shown. The owned case also opens a board to check its layout without the banner.
 */
package com.ralrolin.schoolyardmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.ralrolin.schoolyardmatching.activities.BoardActivity;
import com.ralrolin.schoolyardmatching.activities.MenuActivity;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * A missing key reads as false here, so the test checks with contains that the flag was
     * actually written.
     */
    private static boolean storedProMode(MenuActivity menu) {
        return menu.getSharedPreferences("ABC_MATCHING", 0).getBoolean("PRO_MODE_ENABLED", false);
    }

    @Test
    public void unpaidKeepsTheUpgradeAndAdsAndThePurchaseIsRefused() throws Exception {
        Launcher.setUpHost();
        MenuActivity menu = Launcher.startMenu();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.upgrade_to_pro).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.adView).getVisibility());
        assertFalse(Utils.PRO_MODE_ENABLED);
        assertTrue(menu.getSharedPreferences("ABC_MATCHING", 0).contains("PRO_MODE_ENABLED"));
        assertFalse(storedProMode(menu));

        // With the no-argument host, tapping upgrade ends in the payment error toast and changes
        // neither the flag nor the button.
        menu.findViewById(R.id.upgrade_to_pro).performClick();

        assertEquals("An error occurred while processing your payment.", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.PRO_MODE_ENABLED);
        assertFalse(storedProMode(menu));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.upgrade_to_pro).getVisibility());
    }

    @Test
    public void withoutBillingTheUpgradeIsNotSupported() throws Exception {
        // A null host is the case where billing cannot be used at all, and the toast says so.
        Launcher.setUpHost(null);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        menu.findViewById(R.id.upgrade_to_pro).performClick();

        assertEquals("We're sorry, in app billing is not supported on your device.", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.PRO_MODE_ENABLED);
    }

    /** The one exception: a store, bound by this test alone, that says pro_upgrade is owned. */
    @Test
    public void ownedUpgradeHidesTheButtonAndAds() throws Exception {
        // Answers 0 to the support check and a null buy intent. It also returns one page with a
        // single purchase of pro_upgrade in state 0. No continuation token is set, so IabHelper's
        // purchase query stops after this page.
        Launcher.setUpHost(new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return 0;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                return null;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(
                        "{\"productId\":\"pro_upgrade\",\"purchaseState\":0}")));
                return b;
            }
        });
        MenuActivity menu = Launcher.startMenu();

        // The owned purchase turns pro mode on both in memory and in the stored preferences.
        assertTrue(Utils.PRO_MODE_ENABLED);
        assertTrue(storedProMode(menu));
        assertEquals(View.GONE, menu.findViewById(R.id.upgrade_to_pro).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.adView).getVisibility());

        BoardActivity board = BoardActivityTest.startBoard(GameSizeFragment.BoardSize.SMALL).get();
        RelativeLayout.LayoutParams body = (RelativeLayout.LayoutParams) board.findViewById(R.id.board_body).getLayoutParams();
        // With the banner gone, the board body keeps no bottom margin for it.
        assertEquals(0, body.bottomMargin);
        assertEquals(View.GONE, board.findViewById(R.id.adView).getVisibility());
    }
}
