/*
 * Checks, under Robolectric, what Track info does on four screens when the item is an asset the
 * app does not bundle. The trackInfo helper binds every screen to one AudioService built here,
 * starts the screen, swaps in a one-item playlist holding MISSING and fires a context item of
 * group 6. It then drains the main looper. Afterwards the tests read what the screen left behind:
 * a dialog on three screens, a toast on Audio202582.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Track info on an asset that is not in the app: what each screen's code does then. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoMissingAssetTest {
    /**
     * Only the title and description are filled in; the dialog test expects both texts back and
     * the artist line hidden.
     */
    private static final AudioItem MISSING = new AudioItem("nothere.wav", "Lost Tone", "Never bundled",
            null, null, null, AudioItem.TrackType.ASSET);

    /** The screens hold their service weakly, through the binder. */
    private final AudioService service = Robolectric.buildService(AudioService.class).create().get();

    /** Starts the screen with a playlist of the missing asset and picks Track info on it. */
    private <T extends Activity> T trackInfo(Class<T> screen) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Any bind to AudioService is answered with this service's binder, so the screen connects
        // to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Audio202567 keeps its list in a field named audioPlaylist and the others in playlist.
        // The list is set after setup, so it replaces whatever the screen loaded on start.
        ReflectionHelpers.setField(activity, screen == Audio202567.class ? "audioPlaylist" : "playlist",
                new Playlist(screen.getSimpleName() + "/missing", Collections.singletonList(MISSING)));
        RoboMenuItem item = new RoboMenuItem(0);
        // Group 6 is the group this helper uses to ask for Track info.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        // Runs work posted to the main thread, such as a result handed back from a background
        // load, before the caller looks for a dialog or toast.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aMissingAssetShowsTitleAndDescriptionOnly() {
        // Each screen is checked in turn against the latest dialog, and its simple name is the
        // assert message, so a failure names the screen.
        for (Class<? extends Activity> screen : Arrays.asList(Audio202567.class, Audio202571.class, Audio202580.class)) {
            trackInfo(screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(screen.getSimpleName(), dialog.isShowing());
            assertEquals("Lost Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Never bundled", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            // Nothing in MISSING sets an artist, so the artist line is expected to be GONE rather
            // than empty.
            assertEquals(android.view.View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void aMissingAssetOnAudio202582ShowsTheLoadingErrorToast() {
        // Only this screen is expected to report the failed load as a toast instead of opening a
        // dialog.
        trackInfo(Audio202582.class);
        assertEquals("Error loading the audio file", ShadowToast.getTextOfLatestToast());
    }
}
