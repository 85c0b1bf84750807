/*
 * Runs on the IntentService worker thread: takes an AudioCacheMap from the extra named by
 * AudioCacheLoader.EXTRA_AUDIO_CACHE and writes it with writeTo into the private file named in
 * AudioCacheService.EXTRA_FILENAME, replacing what the file held. The outcome is a SAVED or ERROR
 * broadcast that echoes the filename; a missing name or map gives ERROR without touching any file.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache records it is given to a file in the app's private storage and broadcasts
 * SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
  public static final String BROADCAST_SAVED = "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.ERROR";

  public AudioCacheSaver()
  {
    super( "AudioCacheSaver" );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    // A null intent ends the call with no broadcast.
    if( intent == null )
    {
      return;
    }
    String filename = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
    // The map travels under the loader's extra key, so both services use one name for it.
    AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra( AudioCacheLoader.EXTRA_AUDIO_CACHE );
    boolean saved = false;
    if( filename != null && filename.length() > 0 && map != null )
    {
      try( DataOutputStream out = new DataOutputStream( new BufferedOutputStream( openFileOutput( filename, Context.MODE_PRIVATE ) ) ) )
      {
        map.writeTo( out );
        // Set only after writeTo returns; closing the stream when the try ends can still throw,
        // and the catch then turns the result into ERROR.
        saved = true;
      }
      catch( IOException e )
      {
        saved = false;
      }
    }
    Intent broadcast = new Intent( saved ? BROADCAST_SAVED : BROADCAST_ERROR );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    // The filename is echoed even when null, so a receiver can match the reply to its request.
    broadcast.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
    sendBroadcast( broadcast );
  }
}
