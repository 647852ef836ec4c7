/*
 * Runs the main menu: it starts the game through a board-size dialog, opens settings, keeps the
 * shared background music playing, and sells a single "pro_upgrade" in-app purchase. At creation
 * it reads saved preferences, sets up analytics, ads and the billing helper only when the store
 * resource is "Google". Billing runs as a chain of callbacks: setup, then an inventory query, then
 * an optional purchase flow. Each step writes the static Utils.PRO_MODE_ENABLED, saves it to
 * preferences and then refreshes the upgrade button and ad. The music service is bound in onStart
 * and released in onStop.
 */
package com.ralrolin.schoolyardmatching.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralrolin.schoolyardmatching.ITrackerProvider;
import com.ralrolin.schoolyardmatching.R;
import com.ralrolin.schoolyardmatching.Utils;
import com.ralrolin.schoolyardmatching.billing.IabHelper;
import com.ralrolin.schoolyardmatching.billing.IabResult;
import com.ralrolin.schoolyardmatching.billing.Inventory;
import com.ralrolin.schoolyardmatching.billing.Purchase;
import com.ralrolin.schoolyardmatching.fragments.GameSizeFragment;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

public class MenuActivity extends FragmentActivity
        implements GameSizeFragment.EditDialogListener, ITrackerProvider {
    private final static String TAG = "MenuActivity";
    /**
     * Static, so each new MenuActivity replaces the analytics instance and tracker that other code
     * reads through getTracker.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;
    IabHelper mIabHelper;
    View mUpgradeToPro;
    private SharedPreferences SP;
    private boolean enableVoices;
    private boolean enableBgMusic;
    private boolean enableSFX;
    /**
     * Delay in milliseconds, used both for the first wobble and for each repeat.
     */
    final int wobbleAdButtonTimer = 10000;
    BackgroundMusicService mMusicService;
    boolean mBound = false;
    private Handler upgradeHandler;
    AdView adView;

    /**
     * Runs after queryInventoryAsync; it decides pro mode from the store inventory rather than
     * from the saved preference.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "onQueryInventoryFinished");
            // The helper is nulled in onDestroy, so a query that completes after the activity is
            // gone returns here without touching views.
            if (mIabHelper == null) {
                Log.d(TAG, "IAB helper is null");
                return;
            }

            if (result.isFailure()) {
                // handle error here
                Log.d(TAG, "IAB query failure: " + result.getMessage());
                // On failure only the in-memory flag is cleared; the saved preference and the
                // button visibility are left as they were.
                Utils.PRO_MODE_ENABLED = false;
            } else {
                // does the user have the pro upgrade?
                Log.d(TAG, "IAB query succeeded");
                // Defaults to false so that an inventory with no purchase, or a null purchase,
                // leaves pro mode off.
                Utils.PRO_MODE_ENABLED = false;
                if (inventory.hasPurchase("pro_upgrade")) {
                    Log.d(TAG, "IAB has purchase");
                    Purchase proPurchase = inventory.getPurchase("pro_upgrade");
                    if (proPurchase != null) {
                        // Purchase state should be 0 for purchased
                        Utils.PRO_MODE_ENABLED = (proPurchase.getPurchaseState() == 0);
                        Log.d(TAG, "IAB query purchase state: " + proPurchase.getPurchaseState());
                    }
                }
                Log.d(TAG, "Pro mode enabled: " + Utils.PRO_MODE_ENABLED);
                setProModeSharedPreference();
                setUpgradeToProVisibility();
            }
            // Every path that reaches the helper clears its async flag, so another billing
            // operation can start.
            mIabHelper.flagEndAsync();
        }
    };
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "mPurchaseFinishedListener");
            if (result.isFailure()) {
                // Only failure responses above 3 show the error toast and turn pro mode off;
                // failures with codes 3 or below leave the flag unchanged.
                if (result.getResponse() > 3) {
                    Log.d(TAG, "Error purchasing: " + result);
                    Toast.makeText(getApplicationContext(), "An error occurred while processing your payment.", Toast.LENGTH_LONG).show();
                    Utils.PRO_MODE_ENABLED = false;
                }
            } else if (purchase.getSku().equals("pro_upgrade")) {
                // Purchase Successful, mUpgradeToProView will be invisible after setUpgradeToProVisibility() below.
                Log.d(TAG, "Purchase completed successfully.");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("purchase_action")
                        .setAction("app_purchase")
                        .setLabel("purchase_complete")
                        .build());
                Utils.PRO_MODE_ENABLED = true;
            }
            setProModeSharedPreference();
            setUpgradeToProVisibility();
            if (mIabHelper != null) mIabHelper.flagEndAsync();
        }
    };

    /**
     * The binder is cast to the service's LocalBinder, which gives direct calls into the
     * same-process service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            BackgroundMusicService.LocalBinder binder = (BackgroundMusicService.LocalBinder) service;
            mMusicService = binder.getServerInstance();
            mBound = true;
            // A delayed pause queued by the activity the user just left is cancelled here, so
            // music keeps playing across screens.
            mMusicService.cancelPauseMusic();
            mMusicService.startMusic(false); // will not reset unless stopped in settings
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Wobbles the upgrade button, then reposts itself, so the animation repeats every
     * wobbleAdButtonTimer ms until onDestroy removes it.
     */
    private Runnable wobbleAdButton =
            new Runnable () {
                public void run() {
                    Animation wobble = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wobble);
                    ImageButton upgradeButton = (ImageButton) findViewById(R.id.upgrade_to_pro);
                    upgradeButton.startAnimation (wobble);

                    upgradeHandler.postDelayed (this, wobbleAdButtonTimer);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(getString(R.string.ga_trackingId));
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        setContentView(R.layout.menu_activity);

        upgradeHandler = new Handler();
        // The first wobble runs 10000 ms after creation, not immediately.
        upgradeHandler.postDelayed (wobbleAdButton, wobbleAdButtonTimer);

        // load sharedPrefs
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        enableBgMusic = SP.getBoolean("enableBgMusic", true);
        enableVoices = SP.getBoolean("enableVoices", true);
        enableSFX     = SP.getBoolean("enableSFX", true);
        // Saved value used until billing setup finishes and sets the flag again.
        Utils.BILLING_ENABLED = SP.getBoolean("BILLING_ENABLED",false);

        // start music service
        startService (new Intent (this, BackgroundMusicService.class));

        // mUpgradeToPro onClickListener
        mUpgradeToPro = findViewById(R.id.upgrade_to_pro);
        if (Utils.PRO_MODE_ENABLED) {
            mUpgradeToPro.setVisibility(View.GONE);
        }
        mUpgradeToPro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The purchase is refused until setup has succeeded, which both sets
                // BILLING_ENABLED and requires a helper.
                if (!Utils.BILLING_ENABLED || mIabHelper == null) {
                    Toast.makeText(getApplicationContext(), "We're sorry, in app billing is not supported on your device.", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // Request code 1 must match what handleActivityResult expects in
                    // onActivityResult; the helper throws IllegalStateException while another
                    // async operation is running.
                    mIabHelper.launchPurchaseFlow(MenuActivity.this, "pro_upgrade", 1, mPurchaseFinishedListener, "");
                } catch (IllegalStateException e) {
                    Toast.makeText(MenuActivity.this, "Billing busy, please retry in a few seconds.", Toast.LENGTH_SHORT).show();
                }
                // The click is sent to analytics whether or not the purchase flow started.
                Log.d (TAG, "Sending upgrade click data to GA");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel("upgrade_button")
                        .build());
            }
        });

        // play button
        findViewById(R.id.button_play).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d (TAG, "Play onClick");
                    FragmentManager fm = getSupportFragmentManager();
                    // The dialog reports the chosen size back through updateResult, which this
                    // activity implements.
                    GameSizeFragment diag = GameSizeFragment.newInstance();
                    diag.show(fm, "dialog");
            }
        });

        // settings button
        findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent in = new Intent (MenuActivity.this, SettingsActivity.class);
                startActivity (in);
            }
        });

        adView = Utils.setUpAdmob(this);

        String IAP_PUBLIC_KEY = getResources().getString(R.string.iap_public_key);
        String VendorConfig = getResources().getString(R.string.app_store);
        // Don't do IAB if it's not Google
        if (VendorConfig.equals("Google")) {
            mIabHelper = new IabHelper(this, IAP_PUBLIC_KEY);
            mIabHelper.startSetup(new
                    IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                Log.d(TAG, "Problem setting up In-app Billing: " + result);
                                Utils.BILLING_ENABLED = false;
                            } else {
                                Log.d(TAG, "IAB set up");
                                // A result that arrives after onDestroy finds a null helper and
                                // stops before touching billing state.
                                if (mIabHelper == null) return;
                                Utils.BILLING_ENABLED = true;
                                Log.d(TAG, "IAB query inventory");
                                mIabHelper.queryInventoryAsync(mGotInventoryListener);
                            }
                            if (mIabHelper != null) {
                                mIabHelper.flagEndAsync();
                            }
                        }
                    });
        }

        // Runs before any billing result: with a Google store the button and ad start visible
        // unless the flag is already true, and the callbacks correct them later.
        setUpgradeToProVisibility();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to BackgroundMusicService
        Intent intent = new Intent (this, BackgroundMusicService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; mBound only turns true once
        // onServiceConnected fires.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from BackgroundMusicService
        if (mBound) {
            // Unbinding is skipped when the connection never completed, since unbindService would
            // then be called without a live binding.
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mIabHelper != null && !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setProModeSharedPreference () {
        // Writes to the "ABC_MATCHING" file, not the default preferences that onCreate reads from.
        SharedPreferences sharedPref = getSharedPreferences ("ABC_MATCHING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("PRO_MODE_ENABLED", Utils.PRO_MODE_ENABLED);
        // commit writes synchronously, so the value is on disk before the visibility update that
        // follows.
        editor.commit();
    }

    private void setUpgradeToProVisibility () {
        // Remove upgrade to pro link if pro mode is enabled
        if (mUpgradeToPro != null) {
            // Pro mode and the absence of billing both hide the button and the ad; otherwise both
            // are shown.
            if (Utils.PRO_MODE_ENABLED || mIabHelper == null) {
                mUpgradeToPro.setVisibility(View.GONE);
                if (adView != null) {
                    adView.setEnabled(false);
                    adView.setVisibility(View.GONE);
                }
            } else {
                mUpgradeToPro.setVisibility(View.VISIBLE);
                if (adView != null) {
                    adView.setEnabled(true);
                    adView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void updateResult(GameSizeFragment.BoardSize boardSize) {
        String message = "Starting board activity. Board size: ";
        if (boardSize == GameSizeFragment.BoardSize.SMALL)
            message = message + "Small";
        else if (boardSize == GameSizeFragment.BoardSize.MEDIUM)
            message = message + "Medium";
        else if (boardSize == GameSizeFragment.BoardSize.LARGE)
            message = message + "Large";
        Log.d(TAG, message);

        Intent i = new Intent(this, BoardActivity.class);
        // The size is sent as its enum ordinal, so BoardActivity depends on BoardSize keeping its
        // constant order.
        i.putExtra(BoardActivity.ARG_BOARD_SIZE, boardSize.ordinal());
        startActivity(i);
    }

    @Override
    public void onResume() {
        // Null until the binding completes, so on the first resume music starts from
        // onServiceConnected instead.
        if (mMusicService != null) mMusicService.startMusic(false); // no force, we cancel music stop when resuming

        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // The pause is delayed so that the next activity can cancel it when it binds, avoiding a
        // gap in the music.
        if (mMusicService != null) mMusicService.pauseMusicDelayed();

        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy () {
        // Destroy the wobbleAdButton handler
        upgradeHandler.removeCallbacks(wobbleAdButton);

        // Destroy the Adview
        if (adView != null) adView.destroy();

        // Unbind from IAB
        if (mIabHelper != null) {
            try {
                // dispose can throw IllegalArgumentException here; it is logged so that
                // destruction still completes.
                mIabHelper.dispose();
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "exception", e);
            }
        }
        // Cleared so that billing callbacks arriving later see null and return early.
        mIabHelper = null;

        super.onDestroy();
    }

    public Tracker getTracker() { return tracker; }
}
