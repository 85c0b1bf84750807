/*
 * Runs on the IntentService worker thread: reads one AudioCacheMap from the private file named in
 * AudioCacheService.EXTRA_FILENAME and answers with a broadcast that echoes that name. A missing
 * or empty name, or a failed read, gives ERROR with no cache extra; LOADED carries the map as a
 * Parcelable.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the audio cache records from a file in the app's private storage and broadcasts LOADED with
 * them, or ERROR. A file that was never saved loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService
{
  public static final String BROADCAST_LOADED = "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.LOADED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.ERROR";
  public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev624199.app677722.extra.AUDIO_CACHE";

  public AudioCacheLoader()
  {
    super( "AudioCacheLoader" );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    // A null intent ends the call with no broadcast at all.
    if( intent == null )
    {
      return;
    }
    String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
    AudioCacheMap map = null;
    if( filename != null && filename.length() > 0 )
    {
      // getFileStreamPath resolves the name in the same private folder that openFileInput reads,
      // so the existence check and the read refer to one file.
      if( !getFileStreamPath( filename ).exists() )
      {
        map = new AudioCacheMap();
      }
      else
      {
        // The try closes the stream even when readFrom throws.
        try( DataInputStream in = new DataInputStream( new BufferedInputStream( openFileInput( filename ) ) ) )
        {
          map = AudioCacheMap.readFrom( in );
        }
        catch( IOException e )
        {
          // Any read failure, including an unknown state name that readFrom turns into
          // IOException, discards the partly read map.
          map = null;
        }
      }
    }
    Intent broadcast = new Intent( map != null ? BROADCAST_LOADED : BROADCAST_ERROR );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    // The filename is echoed even when null, so a receiver can match the reply to its request.
    broadcast.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
    if( map != null )
    {
      broadcast.putExtra( EXTRA_AUDIO_CACHE, map );
    }
    sendBroadcast( broadcast );
  }
}
