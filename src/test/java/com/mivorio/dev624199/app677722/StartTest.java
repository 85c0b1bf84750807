package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, as Android starts it: Robolectric creates the manifest's application and its
 * launcher activity. Prints what the screen shows and writes a picture of it under target/. With
 * -Dopen=TITLE it taps the home entry of that title and prints and pictures the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsAtHomeAndOpensTheTappedScreen() throws Exception {
        // The host's MediaPlayer plays any data source, as a device would, for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself: the screens' bindService gets the real
        // playback service's binder, as on a device.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        show(home, "home");

        ListView list = findList(home.getWindow().getDecorView());
        assertEquals(Activity000.TITLES.length, list.getCount());
        for (int i = 0; i < Activity000.TITLES.length; i++) {
            assertEquals(app.getString(Activity000.TITLES[i]), list.getItemAtPosition(i));
        }

        String open = System.getProperty("open", "");
        for (int i = 0; i < list.getCount(); i++) {
            if (open.isEmpty() || open.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Intent started = shadowOf(home).getNextStartedActivity();
                assertEquals(Activity000.SCREENS[i].getName(), started.getComponent().getClassName());
                if (!open.isEmpty()) {
                    Activity screen = Robolectric.buildActivity(
                            Activity000.SCREENS[i].asSubclass(Activity.class), started).setup().get();
                    for (int n = 0; n < 20; n++) {
                        Thread.sleep(100);
                        shadowOf(Looper.getMainLooper()).idle();
                        // Robolectric runs no started service by itself: each intent goes to its
                        // service as on a device (the bound player, or a playlist manager's worker).
                        Intent next = shadowOf(app).getNextStartedService();
                        if (next != null && next.getComponent().getClassName().equals(AudioService.class.getName())) {
                            service.onStartCommand(next, 0, n + 1);
                        } else if (next != null && next.getComponent().getClassName().endsWith("_PlaylistManager")) {
                            android.app.Service manager = Robolectric.buildService(
                                    Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class),
                                    next).create().get();
                            java.lang.reflect.Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                            handle.setAccessible(true);
                            handle.invoke(manager, next);
                        }
                    }
                    show(screen, "screen");
                    // The binder holds the service weakly; the bound screen keeps it, as Android does.
                    java.lang.ref.Reference.reachabilityFence(service);
                }
            }
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Prints the screen's title and the texts it shows, and writes a picture of it. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts) System.out.println("   " + text);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
