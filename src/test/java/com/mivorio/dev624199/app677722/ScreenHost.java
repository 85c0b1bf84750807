/*
 * Stands in for the device around the screen tests. A single AudioService is created, its binder
 * answers every bindService for it, and the MediaPlayer shadow accepts any source. run(rounds)
 * advances the main looper and hands each started service's intent over by hand. Playlist managers
 * are built fresh for each intent and their worker is called on the calling thread; other services
 * are only recorded. tapHomeEntry and findList locate the home screen's ListView, click an entry
 * and return the intent of the next started activity.
 */
package com.mivorio.dev624199.app677722;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does for the screens' tests and Robolectric does not: a MediaPlayer that plays any
 * data source, the real playback service's binder for the screens' bindService, the launcher's
 * home screen with its entries, and the started services handed their intents.
 */
class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once in the constructor. Every bound screen and every AudioService start reach this
     * same instance.
     */
    final AudioService service;
    /** Started services other than the playback service and the playlist managers, in order. */
    final List<Intent> otherServices = new ArrayList<>();
    /**
     * Raised before each onStartCommand, so the service sees ids 1, 2, 3 in order.
     */
    private int startId;

    ScreenHost() {
        // The host's MediaPlayer plays any data source, as a device would, for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        service = Robolectric.buildService(AudioService.class).create().get();
        // onBind(null) is called only once here; bindService for this component then hands that
        // binder to every caller.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The manifest's launcher activity, started as Android starts it. */
    Activity startHome() {
        Intent launch = launchIntent();
        return Robolectric.buildActivity(componentClass(launch, Activity.class), launch).setup().get();
    }

    /** Taps the home screen's entry of that title: the intent of the screen it starts. */
    static Intent tapHomeEntry(Activity home, String title) {
        ListView list = findList(home.getWindow().getDecorView());
        // Scans positions until the title matches. getChildAt takes a child index, which equals
        // the position only while the list's first entry is its first child.
        int entry = 0;
        while (!title.equals(list.getItemAtPosition(entry))) entry++;
        list.performItemClick(list.getChildAt(entry), entry, entry);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the launcher and taps the entry of that title: the intent of the screen it starts. */
    Intent openFromHome(String title) {
        return tapHomeEntry(startHome(), title);
    }

    /**
     * Depth first, in child order: the first ListView found wins, and null comes back when the
     * tree has none.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lets the main thread run for that many rounds of 50 ms and hands the started services their
     * intents as Android would: the bound playback service's onStartCommand, a playlist manager's
     * worker (onHandleIntent); the others are kept in {@link #otherServices}. A round that starts
     * nothing gives the worker threads 20 ms.
     */
    void run(int rounds) {
        for (int round = 0; round < rounds; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean started = false;
            // Drains the queue fully, so a service started while another is being handled is
            // delivered in the same round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started = true;
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    service.onStartCommand(intent, 0, ++startId);
                } else if (name.endsWith("_PlaylistManager")) {
                    handleIntent(playlistManager(intent), intent);
                } else {
                    otherServices.add(intent);
                }
            }
            // Sleeps only when nothing was started, so rounds that have work run back to back.
            if (!started) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The playlist manager for that intent, created as Android would; a test may hand its own. */
    IntentService playlistManager(Intent intent) {
        return Robolectric.buildService(componentClass(intent, IntentService.class), intent).create().get();
    }

    /**
     * asSubclass throws ClassCastException when the component is not a subtype of type.
     */
    private static <T> Class<? extends T> componentClass(Intent intent, Class<T> type) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the IntentService's worker on that intent, as its worker thread would. */
    static void handleIntent(IntentService service, Intent intent) {
        try {
            // getDeclaredMethod looks only at the concrete class, so the manager must declare
            // onHandleIntent itself; setAccessible allows the call to the protected method.
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so a test sees the worker's own runtime exception;
            // checked causes and errors are wrapped in IllegalStateException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
