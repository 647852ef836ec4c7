package com.ralrolin.schoolyardmatching;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingService;
import com.google.android.gms.ads.AdView;
import com.ralrolin.schoolyardmatching.activities.MenuActivity;
import com.ralrolin.schoolyardmatching.services.BackgroundMusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start. It does the host's part that Android and the Play Store do on a device, opens the
 * launcher activity and prints what the menu shows: mvn -B -q test -Dtest=Launcher
 * The tests reuse its host set-up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static final Intent BILLING_INTENT =
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    public static BackgroundMusicService musicService;
    /** The sounds handed to a MediaPlayer, by asset name, in order. */
    public static final List<DataSource> playedSounds = new ArrayList<>();

    /** A fresh process on a device whose Play Store serves the billing stand-in. */
    public static void setUpHost() throws IOException {
        setUpHost(Robolectric.setupService(StandInBillingService.class).onBind(BILLING_INTENT));
    }

    /** A fresh process; billing is the Play Store's binder, or null for a device without one. */
    public static void setUpHost(IBinder billing) throws IOException {
        Utils.PRO_MODE_ENABLED = false;
        Utils.BILLING_ENABLED = false;
        Application app = RuntimeEnvironment.getApplication();

        // MediaPlayer accepts any sound; each is known by its asset name.
        Map<Long, String> assetsByOffset = new HashMap<>();
        AssetManager assets = app.getAssets();
        for (String folder : new String[] {"", "themes/" + app.getString(R.string.theme_name)}) {
            for (String name : assets.list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (!path.endsWith(".mp3")) continue;
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    assetsByOffset.put(afd.getStartOffset(), path);
                }
            }
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.getOrDefault(offset, "fd@" + offset));
        playedSounds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            playedSounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });

        Intent music = new Intent(app, BackgroundMusicService.class);
        musicService = Robolectric.setupService(BackgroundMusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                music, new ComponentName(app, BackgroundMusicService.class), musicService.onBind(music));
        if (billing == null) {
            shadowOf(app).declareActionUnbindable(BILLING_INTENT.getAction());
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    BILLING_INTENT, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        }
    }

    public static boolean played(String asset) {
        return playedSounds.contains(DataSource.toDataSource(asset));
    }

    /** Runs the main thread's due tasks until done holds, for at most five seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Opens the menu and waits until the billing check has stored its outcome. */
    public static MenuActivity startMenu() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        waitFor(() -> menu.getSharedPreferences("ABC_MATCHING", 0).contains("PRO_MODE_ENABLED"));
        return menu;
    }

    /** Prints each view on screen that shows something to the player. */
    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof AdView) System.out.println(indent + "[banner ad]");
        else if (view.getContentDescription() != null) System.out.println(indent + "[" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    @Test
    public void start() throws IOException {
        setUpHost();
        MenuActivity menu = startMenu();
        System.out.println(menu.getString(R.string.app_name) + ", menu:");
        print(menu.findViewById(android.R.id.content), "  ");
        System.out.println("  pro mode: " + Utils.PRO_MODE_ENABLED + ", music: " + (played("background_music.mp3") ? "playing" : "off"));
    }
}
