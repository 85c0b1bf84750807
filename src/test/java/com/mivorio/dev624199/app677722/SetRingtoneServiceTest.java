/*
 * Runs the ringtone service's worker directly on the test thread for one track. It then checks
 * both the reply broadcast and the bytes stored as the system default for the ringtone type. The
 * track comes from an audio cache file, from a local HTTP server, or from a missing asset. The
 * default uri is read back through the content resolver.
 */
package com.mivorio.dev624199.app677722;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Fixed content written to the cache or served over HTTP; the stored default is compared with
     * it byte for byte.
     */
    private static final byte[] SOUND = { 'I', 'D', '3', 1, 2, 3, 4, 5 };

    /**
     * Puts the item, the Audio202567 folder and the ringtone type into one intent. onHandleIntent
     * runs synchronously, so the reply has already been sent when it returns, and the
     * application's last broadcast is taken as that reply.
     */
    private Intent setRingtone(String uri, AudioItem.TrackType type, int ringtoneType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", "", "", "", type));
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio202567");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, ringtoneType);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    // the copy the media store holds under the default uri of the type
    private static byte[] readDefault(int type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64];
            // Reads 64 bytes at a time until read returns no more.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void cachedTrackBecomesTheDefaultRingtone() throws Exception {
        // the file the audio cache downloaded for the uri; the uri itself is never fetched
        String uri = "http://localhost:9/tone.mp3";
        // AudioCacheMap.EMPTY.getAlias gives the cache file path for the uri; its folders are made
        // first so the write can succeed.
        File cached = new File(AudioCacheMap.EMPTY.getAlias(uri));
        cached.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(cached)) {
            out.write(SOUND);
        }

        Intent reply = setRingtone(uri, AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_RINGTONE);

        // The error message extra serves as the assertion message, so a failure shows why the
        // service refused.
        assertEquals(reply.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, reply.getAction());
        assertArrayEquals(SOUND, readDefault(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void remoteTrackIsFetchedAndAMissingAssetGivesError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alarm.mp3", exchange -> {
            // A known length makes the server send SOUND with a fixed Content-Length.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/alarm.mp3";
            Intent reply = setRingtone(uri, AudioItem.TrackType.REMOTE_FILE, RingtoneManager.TYPE_ALARM);
            assertEquals(reply.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, reply.getAction());
            assertArrayEquals(SOUND, readDefault(RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }

        Intent reply = setRingtone("missing.mp3", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, reply.getAction());
        // The failed asset leaves the notification default unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                RingtoneManager.TYPE_NOTIFICATION));
    }
}
