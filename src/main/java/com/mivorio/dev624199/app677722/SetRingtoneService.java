/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras and checks the item, setAsDefault builds the media store row and picks the write path by
 * platform level, openTrack picks where the bytes come from, and copy moves them. Any IOException
 * or RuntimeException on the way becomes the error broadcast with the exception's message, and
 * both replies carry the ringtone type so a receiver can tell which sound the reply concerns.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. The screens check storage, the
 * permissions and that the track is no live stream before they start it with AUDIO_ITEM,
 * AUDIO_FOLDER and RINGTONE_TYPE. The track (an asset, a cached or a remote file) is copied to the
 * public folder of that type, registered with the media store and made the default of the type.
 * Replies with RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev624199.app677722.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev624199.app677722.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev624199.app677722.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent when it restarts the service; nothing is done and
        // no reply is sent.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Success is assumed and replaced by the error intent if any step throws, so exactly one
        // broadcast goes out per non-null intent.
        Intent reply = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A missing item or uri is reported through the same error broadcast, with a localized
            // message, instead of failing later on a null.
            if (item == null || item.uri == null) throw new IOException(getString(R.string.error_could_not_get_selected_item));
            setAsDefault(item, folder, type);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(BROADCAST_ERROR);
            reply.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // An implicit broadcast matches only filters that list all of its categories, so receivers
        // must declare CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(reply);
    }

    /**
     * Copies the track into the public folder of the type through the media store (from Android 10
     * on, apps write there only through it; before, as a file that is then registered) and makes it
     * the default of that type.
     */
    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // The file name is the text after the last slash, e.g. "a/b/tone.wav" gives "tone.wav";
        // with no slash lastIndexOf is -1 and the whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // TYPE_NOTIFICATION and TYPE_ALARM pick their own folders; every other value,
        // TYPE_RINGTONE included, goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // For the three known types exactly one of these flags is true; any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // The source stream is closed when this block ends, after the copy, whether it succeeded
        // or not.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                // The row is inserted first so that its uri can be opened for writing the bytes.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result of mkdirs is ignored; if the folder cannot be made, the
                // FileOutputStream below throws FileNotFoundException, an IOException that becomes
                // the error broadcast.
                dir.mkdirs();
                File file = new File(dir, name);
                // An existing file of the same name is overwritten.
                copy(in, new FileOutputStream(file));
                // Before Android 10 the row is tied to the file by its absolute path, so the file
                // is written before the row is inserted.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        }
        // A null uri from either insert becomes an IOException, so the default is changed only
        // once a row exists.
        if (uri == null) throw new IOException(getString(R.string.error_loading_audio_file));
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    // Like the player: an asset from the playlist's folder (the uri alone when there is none), the
    // file the audio cache downloaded for the uri, or else the uri fetched.
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Path under which the audio cache keeps a download of this uri; it is only consulted when
        // the item is not an asset.
        File cached = new File(AudioCacheMap.EMPTY.getAlias(item.uri));
        if (item.isAsset()) {
            // With folder "Audio202567" and uri "track2.wav" the asset path is
            // "Audio202567/track2.wav"; a null or empty folder uses the uri alone.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (cached.isFile()) {
            return new FileInputStream(cached);
        }
        // A uri that is not a valid URL throws MalformedURLException, an IOException, which ends
        // in the error broadcast.
        return new URL(item.uri).openStream();
    }

    /**
     * Takes ownership of the output stream and always closes it; the input is left for the caller
     * to close.
     */
    private static void copy(InputStream in, OutputStream output) throws IOException {
        try (OutputStream out = output) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; it returns 0 only for
            // an empty buffer, which never happens with this 8192-byte one.
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
}
