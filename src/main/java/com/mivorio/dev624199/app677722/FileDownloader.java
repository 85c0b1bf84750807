/*
 * Download intents run one at a time on the IntentService worker thread. onStartCommand runs on
 * the main thread and records cancels in a synchronized set, which the copy loop checks between
 * buffers. Each request checks its extras, skips cancelled or already present targets, streams the
 * body to a .part file and renames it over the target. Every broadcast carries the uri. A queued
 * cancel intent removes its uri from the set when its turn comes.
 */
package com.mivorio.dev624199.app677722;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a uri over HTTP to the path it is given, one request at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of its uri.
 */
public class FileDownloader extends IntentService
{
  public static final String ACTION_CANCEL = "com.mivorio.dev624199.app677722.FileDownloader.action.CANCEL";
  public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev624199.app677722.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev624199.app677722.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_CANCELLED = "com.mivorio.dev624199.app677722.FileDownloader.broadcast.CANCELLED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev624199.app677722.FileDownloader.broadcast.ERROR";
  public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev624199.app677722.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev624199.app677722.extra.UNACCEPTABLE_MIME_TYPES";

  // The uris cancelled since their requests were queued
  private final Set<String> cancelled = Collections.synchronizedSet( new HashSet<String>() );

  public FileDownloader()
  {
    super( "FileDownloader" );
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // A cancel is noted at once, so the running download sees it. It is then queued like a
    // download, and the note is dropped when its turn comes, after the requests queued before it.
    if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
    {
      String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
      if( fromUri != null )
      {
        cancelled.add( fromUri );
      }
    }
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    if( intent == null )
    {
      return;
    }
    String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
    if( ACTION_CANCEL.equals( intent.getAction() ) )
    {
      // Example: with download A, cancel A and download A queued in that order, the first download
      // finds A in the set and sends CANCELLED. The cancel then drops A, and the second download
      // runs.
      cancelled.remove( fromUri );
      return;
    }
    String toPath = intent.getStringExtra( AudioCacheService.EXTRA_TO_PATH );
    boolean autoplay = intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false );
    // A missing extra ends in ERROR alone, with no DOWNLOADING broadcast; the uri in it is null
    // when that extra was absent.
    if( fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0 )
    {
      broadcastError( fromUri, "No uri or path to download" );
      return;
    }
    // A uri cancelled while still waiting in the queue never opens a connection.
    if( cancelled.contains( fromUri ) )
    {
      broadcastCancelled( fromUri );
      return;
    }
    File file = new File( toPath );
    // Without overwrite an existing file is kept and counts as downloaded
    if( !intent.getBooleanExtra( AudioCacheService.EXTRA_OVERWRITE, false ) && file.exists() )
    {
      broadcastDownloaded( fromUri, toPath, autoplay );
      return;
    }
    Intent broadcast = newBroadcast( BROADCAST_DOWNLOADING, fromUri );
    broadcast.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
    // Sent only once a transfer will really be tried, after the cancel and existing-file checks.
    sendBroadcast( broadcast );
    // The body goes to a part file first, so an unfinished download never looks complete
    File part = new File( toPath + ".part" );
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL( fromUri ).openConnection();
      // Both are in milliseconds; exceeding either throws an IOException, which ends in ERROR
      // below.
      connection.setConnectTimeout( 15000 );
      connection.setReadTimeout( 30000 );
      String accept = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
      if( accept != null )
      {
        connection.setRequestProperty( "Accept", accept );
      }
      int code = connection.getResponseCode();
      // Any code but 200, 206 included, ends in ERROR before a part file is created.
      if( code != HttpURLConnection.HTTP_OK )
      {
        broadcastError( fromUri, "HTTP " + code + " " + fromUri );
        return;
      }
      String contentType = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
      // The media type is compared without its parameters and in lower case: "Text/HTML;
      // charset=utf-8" becomes "text/html". The list therefore has to hold lower-case types.
      if( contentType != null && unacceptable != null
          && unacceptable.contains( contentType.split( ";" )[0].trim().toLowerCase( Locale.US ) ) )
      {
        broadcastError( fromUri, "Unacceptable content type " + contentType + " " + fromUri );
        return;
      }
      boolean stopped = false;
      InputStream in = connection.getInputStream();
      // FileOutputStream truncates a part file left by an earlier attempt, so no stale bytes
      // remain.
      OutputStream out = new FileOutputStream( part );
      try
      {
        byte[] buffer = new byte[8192];
        int count;
        // The set is checked before every read, so a cancel stops the copy within one 8 KB buffer,
        // or after one read timeout if the server stalls.
        while( !( stopped = cancelled.contains( fromUri ) ) && ( count = in.read( buffer ) ) >= 0 )
        {
          out.write( buffer, 0, count );
        }
      }
      finally
      {
        // Both streams close even when a read or write throws; the exception then reaches the
        // catch below.
        out.close();
        in.close();
      }
      if( stopped )
      {
        part.delete();
        broadcastCancelled( fromUri );
      }
      else if( ( file.exists() && !file.delete() ) || !part.renameTo( file ) )
      {
        part.delete();
        broadcastError( fromUri, "Unable to write " + toPath );
      }
      else
      {
        broadcastDownloaded( fromUri, toPath, autoplay );
      }
    }
    catch( IOException e )
    {
      // A malformed url is also an IOException and ends here; the error text is the exception's
      // class and message.
      part.delete();
      broadcastError( fromUri, e.toString() );
    }
    finally
    {
      if( connection != null )
      {
        connection.disconnect();
      }
    }
  }

  private Intent newBroadcast( String action, String fromUri )
  {
    Intent broadcast = new Intent( action );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
    return broadcast;
  }

  private void broadcastDownloaded( String fromUri, String toPath, boolean autoplay )
  {
    Intent broadcast = newBroadcast( BROADCAST_DOWNLOADED, fromUri );
    broadcast.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
    broadcast.putExtra( AudioCacheService.EXTRA_AUTOPLAY, autoplay );
    sendBroadcast( broadcast );
  }

  private void broadcastCancelled( String fromUri )
  {
    sendBroadcast( newBroadcast( BROADCAST_CANCELLED, fromUri ) );
  }

  private void broadcastError( String fromUri, String message )
  {
    Intent broadcast = newBroadcast( BROADCAST_ERROR, fromUri );
    broadcast.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, message );
    sendBroadcast( broadcast );
  }
}
