package com.priroro.talterix.weiwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import sitestub.SiteServer;

/**
 * The host's part, as the start and the tests play it: the site stand-in, the storage, the media
 * decoder (ShadowMediaPlayer, 180 s a track) and the services. A started Intent reaches its real
 * service; bindService to AudioService hands back the real AudioService's binder.
 */
public class AppHost {
    static File siteDir;
    static AudioService audio;
    private static SiteServer site;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /**
     * Points Wapp.DOMAIN at -Dweiwu.domain, or else at the stand-in serving dir (a new folder when
     * null), then creates the app as the launcher would.
     */
    static Wapp setUp(File dir) throws IOException {
        String domain = System.getProperty("weiwu.domain");
        if (domain == null) {
            if (site == null) {
                siteDir = dir != null ? dir : Files.createTempDirectory("site").toFile();
                site = new SiteServer(0, siteDir);
            }
            domain = site.address();
        }
        Wapp.DOMAIN = domain;
        Wapp.APP_ID = "android-";
        Wapp.setting = null;
        Wapp.last_auth = 0;
        Wapp.UserInfo.uid = Wapp.UserInfo.groupId = Wapp.UserInfo.integral = 0;
        ReflectionHelpers.setStaticField(Wapp.class, "music_ctrl", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        return (Wapp) app;
    }

    /** Runs the main looper and the started services until done holds; false after 5 s. */
    static boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                services.get(name).withIntent(i).startCommand(0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }
}
