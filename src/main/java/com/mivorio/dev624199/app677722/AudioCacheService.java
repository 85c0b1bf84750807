/*
 * Keeps one in-memory audio cache map and serves it through CacheStore: most calls are passed on
 * to the current map, with empty defaults when no map is held. Loading, saving and downloading run
 * in other services started by intent (AudioCacheLoader, AudioCacheSaver, FileDownloader). Their
 * results come back as broadcasts to three inner receivers registered in onCreate, which update
 * the map and send them again under this service's own action names. The loading, saving,
 * loadedFile and pendingFile fields track which file is in flight. switchCache stores a pending
 * file, and the saver receiver loads it once the save of the current file ends. Changes in the map
 * go out as a status-change broadcast and to the single listener set by addListener.
 */
package com.mivorio.dev624199.app677722;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * This service manages the audio cache: loading, saving, downloading and deleting cached files.
 */
public class AudioCacheService extends Service implements CacheStore
{
  // The current loaded cache
  private CacheStore cache = new AudioCacheMap();
  // A callback to let listeners know we are making changes to the audio cache
  private CacheStore.CacheListener listener;
  // The filename currently loaded, empty string if none
  private String loadedFile = "";
  // The filename to load once the current save has finished
  private String pendingFile = "";
  // A handler for running code in the main thread
  private final Handler handler = new Handler();
  /**
   * True from the moment saveCache starts the saver until a matching SAVED, CANCELLED or ERROR
   * broadcast arrives, or the service is destroyed.
   */
  private boolean saving;
  /**
   * Name handed to the saver. Saver results are acted on only when their EXTRA_FILENAME equals
   * this value, and saveCache will not start a second save under the same name while it is set.
   */
  private String savingFile;
  /**
   * Each receiver field is null until onCreate registers it, and is set back to null by onDestroy
   * after unregistering.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Mirrors saving for the loader: set by loadCache and cleared by any matching loader result.
   */
  private boolean loading;
  /**
   * Name passed to the loader. A later loadCache call for a different file replaces it, so the
   * earlier file's result no longer matches and is ignored.
   */
  private String loadingFile;

  /**
   * Turns FileDownloader progress broadcasts into cache states. It acts only for URIs the map
   * already contains, so downloads of unknown URIs change nothing here.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      String fromUri;
      String toPath;
      if( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
      {
        fromUri = intent.getStringExtra( EXTRA_FROM_URI );
        if( fromUri != null && fromUri.length() > 0 && cache.contains( fromUri ) )
        {
          toPath = intent.getStringExtra( EXTRA_TO_PATH );
          // The path is read only to pass it on in the broadcast; the map keeps the path that
          // download stored before starting the downloader.
          cache.putWithType( fromUri, CacheItem.CacheState.DOWNLOADING );
          Intent broadcast = new Intent();
          broadcast.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADING );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
          broadcast.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
          sendBroadcast( broadcast );
        }
      }
      if( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
      {
        fromUri = intent.getStringExtra( EXTRA_FROM_URI );
        if( fromUri != null && fromUri.length() > 0 && cache.contains( fromUri ) )
        {
          toPath = intent.getStringExtra( EXTRA_TO_PATH );
          // The true flag is the one removeCachedFile clears after a deletion; the state is then
          // set to DOWNLOADED.
          cache.putBoolean( fromUri, true );
          cache.putWithType( fromUri, CacheItem.CacheState.DOWNLOADED );
          // The autoplay flag given when the download was requested comes back with this broadcast
          // and is passed on unchanged, so listeners can decide whether to start playback.
          boolean autoplay = intent.getBooleanExtra( EXTRA_AUTOPLAY, false );
          Intent broadcast = new Intent();
          broadcast.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_DOWNLOADED );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
          broadcast.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
          broadcast.putExtra( AudioCacheService.EXTRA_AUTOPLAY, autoplay );
          sendBroadcast( broadcast );
        }
      }
      else if( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.CANCELLED".equals( action ) )
      {
        fromUri = intent.getStringExtra( EXTRA_FROM_URI );
        if( fromUri != null && fromUri.length() > 0 && cache.contains( fromUri ) )
        {
          // A cancel only updates the state. No broadcast of this service's own is sent, unlike
          // the other downloader outcomes.
          cache.putWithType( fromUri, CacheItem.CacheState.CANCELLED );
        }
      }
      else if( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.ERROR".equals( action ) )
      {
        fromUri = intent.getStringExtra( EXTRA_FROM_URI );
        if( fromUri != null && fromUri.length() > 0 && cache.contains( fromUri ) )
        {
          cache.putWithType( fromUri, CacheItem.CacheState.ERROR );
          // A non-empty message from the downloader goes out in EXTRA_FILE. Otherwise
          // broadcastError sends the same action with an empty EXTRA_FILE.
          String errorMessage = intent.getStringExtra( EXTRA_ERROR_MESSAGE );
          if( errorMessage != null && errorMessage.length() > 0 )
          {
            Intent broadcast = new Intent();
            broadcast.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( EXTRA_FILE, errorMessage );
            sendBroadcast( broadcast );
          }
          else
          {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * Handles the end of a save. Every outcome (saved, cancelled or error) clears the saving state
   * and then starts loading any file that switchCache left pending, so a switch goes ahead even if
   * the save fails.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.SAVED".equals( action ) )
      {
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // A null filename never matches, and equals on an empty savingFile fails for any real
        // name, so stray or stale results are dropped.
        if( filename != null && filename.equals( savingFile ) )
        {
          Intent broadcast = new Intent();
          broadcast.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_SAVED );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
          sendBroadcast( broadcast );
          saving = false;
          savingFile = "";
          if( pendingFile != null && pendingFile.length() > 0 )
          {
            // loadCache itself clears pendingFile when the name matches; the assignment after it
            // covers the case where loadCache did nothing because the name was already loading.
            loadCache( pendingFile );
            pendingFile = "";
          }
        }
      }
      else if( "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
      {
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        if( filename != null && filename.equals( savingFile ) )
        {
          broadcastCancelled( filename );
          saving = false;
          savingFile = "";
          if( pendingFile != null && pendingFile.length() > 0 )
          {
            loadCache( pendingFile );
            pendingFile = "";
          }
        }
      }
      else if( "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.ERROR".equals( action ) )
      {
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        if( filename != null && filename.equals( savingFile ) )
        {
          broadcastError();
          saving = false;
          savingFile = "";
          if( pendingFile != null && pendingFile.length() > 0 )
          {
            loadCache( pendingFile );
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles the end of a load. On success the loaded map replaces the current one. Cancel and
   * error only reset the loading state, so the previous map and loadedFile stay in use.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.LOADED".equals( action ) )
      {
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        if( filename != null && filename.equals( loadingFile ) )
        {
          loadedFile = filename;
          // The whole map object is replaced by the one carried in the intent. Nothing from the
          // previous map is merged in.
          cache = (AudioCacheMap) intent.getParcelableExtra( "com.mivorio.dev624199.app677722.extra.AUDIO_CACHE" );
          if( filename.equals( pendingFile ) )
          {
            pendingFile = "";
          }
          // The forwarding listener is attached to the newly received map so its changes keep
          // reaching broadcastStatusChange and the external listener, just as the map created in
          // onCreate does.
          cache.addListener( new CacheListener()
          {
            @Override
            public final void onChange( String from, CacheItem.CacheState state )
            {
              broadcastStatusChange( from, state );
              if( listener != null )
              {
                listener.onChange( from, state );
              }
            }
          } );
          Intent broadcast = new Intent();
          broadcast.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_LOADED );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
          sendBroadcast( broadcast );
          loading = false;
          loadingFile = "";
        }
      }
      else if( "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
      {
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        if( filename != null && filename.equals( loadingFile ) )
        {
          broadcastCancelled( filename );
          loading = false;
          loadingFile = "";
        }
      }
      else if( "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.ERROR".equals( action ) )
      {
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        if( filename != null && filename.equals( loadingFile ) )
        {
          broadcastError();
          loading = false;
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Bound clients receive a ServiceBinder built around this instance, through which they can call
   * the CacheStore methods directly.
   */
  @Override
  public IBinder onBind( Intent intent )
  {
    return new ServiceBinder<>( this );
  }

  @Override
  public void onCreate()
  {
    IntentFilter filter;
    // The field initializer has normally created a map already; this only replaces a null map or
    // the shared EMPTY instance before a listener is attached to it.
    if( cache == null || cache == AudioCacheMap.EMPTY )
    {
      cache = new AudioCacheMap();
    }
    cache.addListener( new CacheListener()
    {
      @Override
      public final void onChange( String from, CacheItem.CacheState state )
      {
        broadcastStatusChange( from, state );
        if( listener != null )
        {
          listener.onChange( from, state );
        }
      }
    } );
    // Each receiver is registered only while its field is null, so it is not registered twice.
    if( downloaderReceiver == null )
    {
      filter = new IntentFilter( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.DOWNLOADED" );
      filter.addAction( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.DOWNLOADING" );
      filter.addAction( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev624199.app677722.FileDownloader.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      downloaderReceiver = new FileDownloaderReceiver();
      if( downloaderReceiver != null )
      {
        registerAppReceiver( downloaderReceiver, filter );
      }
    }
    if( saverReceiver == null )
    {
      filter = new IntentFilter( "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.SAVED" );
      filter.addAction( "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev624199.app677722.AudioCacheSaver.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      saverReceiver = new AudioCacheSaverReceiver();
      if( saverReceiver != null )
      {
        registerAppReceiver( saverReceiver, filter );
        saving = false;
        savingFile = "";
      }
    }
    if( loaderReceiver == null )
    {
      filter = new IntentFilter( "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.LOADED" );
      filter.addAction( "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev624199.app677722.AudioCacheLoader.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      loaderReceiver = new AudioCacheLoaderReceiver();
      if( loaderReceiver != null )
      {
        registerAppReceiver( loaderReceiver, filter );
        loading = false;
        loadingFile = "";
      }
    }
  }

  /**
   * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, which keeps
   * broadcasts from other apps from reaching it; older versions use the two-argument form.
   */
  private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter )
  {
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
    {
      registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
    }
    else
    {
      registerReceiver( receiver, filter );
    }
  }

  /**
   * Receivers are unregistered first so no late loader or saver result changes state during
   * teardown. Clearing savingFile beforehand also keeps saveCache from skipping the final save.
   */
  @Override
  public void onDestroy()
  {
    if( downloaderReceiver != null )
    {
      unregisterReceiver( downloaderReceiver );
      downloaderReceiver = null;
    }
    if( saverReceiver != null )
    {
      unregisterReceiver( saverReceiver );
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    if( loaderReceiver != null )
    {
      unregisterReceiver( loaderReceiver );
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    // Must run before cache is set to null, because saveCache does nothing without a map. If no
    // file was ever loaded, loadedFile is empty and nothing is saved.
    saveCache( loadedFile );
    if( cache != null )
    {
      cache.addListener( null );
    }
    // After this, every delegating method returns its empty default and download and
    // removeCachedFile return false.
    cache = null;
  }

  /**
   * Dispatches on the intent action to the same methods bound clients can call. SAVE_CACHE and
   * LOAD_CACHE fall back to DEFAULT_FILENAME when no name is given.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    String action = intent.getAction();
    String file;
    if( action.equals( AudioCacheService.ACTION_START ) )
    {
      // Nothing to do for a plain start.
    }
    else
    {
      if( action.equals( AudioCacheService.ACTION_SAVE_CACHE ) )
      {
        file = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
        if( file == null || file.length() == 0 )
        {
          file = AudioCacheService.DEFAULT_FILENAME;
        }
        saveCache( file );
      }
      else if( action.equals( AudioCacheService.ACTION_LOAD_CACHE ) )
      {
        file = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
        if( file == null || file.length() == 0 )
        {
          file = AudioCacheService.DEFAULT_FILENAME;
        }
        loadCache( file );
      }
      else if( action.equals( AudioCacheService.ACTION_SET_ITEM ) )
      {
        // Setting an item through an intent is not handled.
      }
      else if( action.equals( AudioCacheService.ACTION_DOWNLOAD ) )
      {
        String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
        boolean overwrite = intent.getBooleanExtra( AudioCacheService.EXTRA_OVERWRITE, false );
        boolean autoplay = intent.getBooleanExtra( AudioCacheService.EXTRA_AUTOPLAY, false );
        // The boolean result of download is not used here; outcomes reach clients only through
        // broadcasts.
        download( fromUri, overwrite, autoplay );
      }
      else if( action.equals( AudioCacheService.ACTION_DELETE ) )
      {
        String fromUri = intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI );
        removeCachedFile( fromUri );
      }
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it unless
    // start intents are still pending.
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind( Intent intent )
  {
    // Returning true asks the system to call onRebind when a client binds again later.
    return true;
  }

  // Actions
  public static final String ACTION_SAVE_CACHE = "com.mivorio.dev624199.app677722.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.mivorio.dev624199.app677722.AudioCache.action.LOAD_CACHE";
  public static final String ACTION_DOWNLOAD = "com.mivorio.dev624199.app677722.AudioCache.action.DOWNLOAD";
  public static final String ACTION_DELETE = "com.mivorio.dev624199.app677722.AudioCache.action.DELETE";
  public static final String ACTION_SET_ITEM = "com.mivorio.dev624199.app677722.AudioCache.action.SET_ITEM";
  public static final String ACTION_START = "com.mivorio.dev624199.app677722.AudioCache.action.START";
  // Extras
  public static final String EXTRA_FILENAME = "com.mivorio.dev624199.app677722.extra.FILENAME";
  public static final String EXTRA_FROM_URI = "com.mivorio.dev624199.app677722.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.mivorio.dev624199.app677722.extra.TO_PATH";
  public static final String EXTRA_OVERWRITE = "com.mivorio.dev624199.app677722.extra.OVERWRITE";
  public static final String EXTRA_AUTOPLAY = "com.mivorio.dev624199.app677722.extra.AUTOPLAY";
  public static final String EXTRA_FILE = "com.mivorio.dev624199.app677722.extra.FILE";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev624199.app677722.extra.ERROR_MESSAGE";
  // Broadcasts
  public static final String BROADCAST_AUDIO_CACHE_LOADED = "com.mivorio.dev624199.app677722.AudioCache.broadcast.LOADED";
  public static final String BROADCAST_AUDIO_CACHE_SAVED = "com.mivorio.dev624199.app677722.AudioCache.broadcast.SAVED";
  public static final String BROADCAST_AUDIO_CACHE_ERROR = "com.mivorio.dev624199.app677722.AudioCache.broadcast.ERROR";
  public static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.mivorio.dev624199.app677722.AudioCache.broadcast.CANCELLED";
  public static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.mivorio.dev624199.app677722.AudioCache.broadcast.DOWNLOADED";
  public static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.mivorio.dev624199.app677722.AudioCache.broadcast.STATUS_CHANGE";
  public static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.mivorio.dev624199.app677722.AudioCache.broadcast.ALREADY_IN_CACHE";
  public static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.mivorio.dev624199.app677722.AudioCache.broadcast.DOWNLOADING";
  public static final String BROADCAST_AUDIO_CACHE_DELETED = "com.mivorio.dev624199.app677722.AudioCache.broadcast.DELETED";

  /**
   * Name used by SAVE_CACHE and LOAD_CACHE intents that carry no EXTRA_FILENAME.
   */
  private static final String DEFAULT_FILENAME = "com.mivorio.dev624199.app677722_cache.dat";

  /**
   * Get an item from the cache, returns the empty item if no cache is available.
   * 
   * @param item
   *            - the URI of the item
   * @return CacheItem - the cached item or the empty item
   */
  @Override
  public final CacheItem get( String item )
  {
    // With no map, the empty item is returned instead of null, so callers can use the result
    // without a null check.
    CacheItem result;
    if( cache != null )
    {
      result = cache.get( item );
    }
    else
    {
      result = CacheItem.emptyItem();
    }
    return result;
  }

  @Override
  public final String cacheFolder()
  {
    String result;
    if( cache != null )
    {
      result = cache.cacheFolder();
    }
    else
    {
      result = "";
    }
    return result;
  }

  /**
   * Stores a single listener, replacing any earlier one. The map's own listener calls it after
   * sending the status broadcast.
   */
  @Override
  public final void addListener( CacheStore.CacheListener listener )
  {
    this.listener = listener;
  }

  @Override
  public final void putInt( String name, int value )
  {
    if( cache != null )
    {
      cache.putInt( name, value );
    }
  }

  @Override
  public final void putIntWithType( String name, int value, CacheItem.CacheState state )
  {
    if( cache != null )
    {
      cache.putIntWithType( name, value, state );
    }
  }

  @Override
  public final void putWithType( String name, CacheItem.CacheState state )
  {
    if( cache != null )
    {
      cache.putWithType( name, state );
    }
  }

  @Override
  public final void putString( String name, String value )
  {
    if( cache != null )
    {
      cache.putString( name, value );
    }
  }

  @Override
  public final void putBoolean( String name, boolean value )
  {
    if( cache != null )
    {
      cache.putBoolean( name, value );
    }
  }

  /**
   * Returns true when either an existing file was found or a download was started. It returns
   * false when there is no map, the URI is null or empty, or storage is not writable; in those
   * cases nothing is broadcast.
   */
  public final boolean download( String fromUri, boolean overwrite, boolean autoplay )
  {
    boolean result = false;
    if( cache != null )
    {
      if( fromUri != null && fromUri.length() > 0 )
      {
        // The existing file is reused only when overwrite is false and isCached is true for the
        // URI. If the stored path no longer exists, execution falls through to a fresh download.
        if( !overwrite && cache.isCached( fromUri ) )
        {
          String toPath = cache.getString( fromUri );
          File testFile = new File( toPath );
          if( testFile.exists() )
          {
            // Example: with overwrite false, a URI whose flag is cached and whose stored path
            // exists on disk is set to READY and announced as ALREADY_IN_CACHE, and no download
            // starts.
            cache.putWithType( fromUri, CacheItem.CacheState.READY );
            Intent intent = new Intent();
            intent.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
            intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
            intent.putExtra( AudioCacheService.EXTRA_AUTOPLAY, autoplay );
            sendBroadcast( intent );
            result = true;
          }
        }
        if( !result )
        {
          if( CachePrefs.isStorageWritable() )
          {
            cache.putWithType( fromUri, CacheItem.CacheState.QUEUED );
            // The cache folder is created before the downloader is
            // started. The result of mkdirs is ignored, so an existing directory does not matter.
            File dest = new File( cache.cacheFolder() );
            // The folder is created before the downloader starts so it has a folder to write into.
            dest.mkdirs();
            // getAlias supplies the destination path, which is stored under the URI; the value
            // read back from the map is what the downloader receives as EXTRA_TO_PATH.
            String toPath = cache.getAlias( fromUri );
            cache.putString( fromUri, toPath );
            Intent intent = new Intent( this, FileDownloader.class );
            intent.putExtra( EXTRA_FROM_URI, fromUri );
            intent.putExtra( EXTRA_TO_PATH, cache.getString( fromUri ) );
            intent.putExtra( "com.mivorio.dev624199.app677722.extra.ACCEPT_HEADER", "audio/*" );
            intent.putExtra( EXTRA_AUTOPLAY, autoplay );
            // The downloader is always sent overwrite false. The caller's overwrite flag only
            // decides whether the existing-file check above is skipped.
            intent.putExtra( EXTRA_OVERWRITE, false );
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add( "text/html" );
            intent.putStringArrayListExtra( "com.mivorio.dev624199.app677722.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes );
            startService( intent );
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Sends a generic error with an empty EXTRA_FILE. The downloader, saver and loader receivers use
   * it when they have no specific message.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_FILE, "" );
    sendBroadcast( intent );
  }

  final void broadcastCancelled( String filename )
  {
    Intent intent = new Intent();
    intent.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_CANCELLED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( AudioCacheService.EXTRA_FILENAME, filename );
    sendBroadcast( intent );
  }

  /**
   * The state travels as its enum name string, so receivers must map it back with
   * CacheState.valueOf; the URI goes in EXTRA_FILE.
   */
  final void broadcastStatusChange( String from, CacheItem.CacheState status )
  {
    Intent intent = new Intent();
    intent.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_STATUS_CHANGE );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev624199.app677722.extra.STATUS", status.name() );
    intent.putExtra( AudioCacheService.EXTRA_FILE, from );
    sendBroadcast( intent );
  }

  /**
   * This and the getters below return false, NONE or an empty string when there is no map, as
   * happens after onDestroy.
   */
  @Override
  public final boolean contains( String item )
  {
    if( cache != null )
    {
      return cache.contains( item );
    }
    return false;
  }

  @Override
  public final boolean isCached( String item )
  {
    if( cache != null )
    {
      return cache.isCached( item );
    }
    return false;
  }

  @Override
  public final CacheItem.CacheState getType( String item )
  {
    if( cache != null )
    {
      return cache.getType( item );
    }
    return CacheItem.CacheState.NONE;
  }

  @Override
  public final String getString( String item )
  {
    if( cache != null )
    {
      return cache.getString( item );
    }
    return "";
  }

  @Override
  public final String getRaw( String item )
  {
    if( cache != null )
    {
      return cache.getRaw( item );
    }
    return "";
  }

  @Override
  public final String getAlias( String item )
  {
    if( cache != null )
    {
      return cache.getAlias( item );
    }
    return "";
  }

  /**
   * Needs a non-empty name and a live map. A repeat request for the name already loading is
   * ignored. Otherwise the loader is started, and its result reaches AudioCacheLoaderReceiver,
   * which checks it against loadingFile.
   */
  final void loadCache( String filename )
  {
    if( filename != null && filename.length() > 0 && cache != null )
    {
      if( !filename.equals( loadingFile ) )
      {
        Intent intent = new Intent( this, AudioCacheLoader.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        loading = true;
        loadingFile = filename;
        startService( intent );
        // If this was a pending file then clear it out
        if( filename.equals( pendingFile ) )
        {
          pendingFile = "";
        }
      }
    }
  }

  /**
   * The map itself goes into the intent as a parcelable. A save under the name already in flight
   * is skipped; a different name replaces savingFile, so the earlier save's result is then
   * ignored.
   */
  private void saveCache( String filename )
  {
    if( filename != null && filename.length() > 0 && cache != null )
    {
      if( !filename.equals( savingFile ) )
      {
        Intent intent = new Intent( this, AudioCacheSaver.class );
        intent.putExtra( "com.mivorio.dev624199.app677722.extra.AUDIO_CACHE", (AudioCacheMap) cache );
        intent.putExtra( EXTRA_FILENAME, filename );
        saving = true;
        savingFile = filename;
        startService( intent );
      }
    }
  }

  /**
   * The filename must not be null, because its length is read directly. An empty name does
   * nothing.
   */
  public final void switchCache( String filename )
  {
    String loaded = loadedFile;
    if( filename.length() > 0 )
    {
      if( loaded == null || loaded.length() == 0 )
      {
        // No cache loaded yet, load it
        loadCache( filename );
      }
      else if( !filename.equals( loaded ) )
      {
        // Another cache is loaded: save it first, then load the requested one
        pendingFile = filename;
        // Example: with "a.dat" loaded, switchCache("b.dat") sets pendingFile to "b.dat" and saves
        // "a.dat". When the saver reports back for "a.dat", the saver receiver calls
        // loadCache("b.dat").
        saveCache( loaded );
      }
      else
      {
        // The requested cache is already loaded
        pendingFile = "";
      }
    }
  }

  /**
   * A cancel request goes to FileDownloader only when the item is DOWNLOADING; items in any other
   * state get no request. The state becomes CANCELLED only when FileDownloader's CANCELLED
   * broadcast comes back to FileDownloaderReceiver.
   */
  public final void cancelDownload( String fromUri )
  {
    if( cache != null )
    {
      if( fromUri != null && fromUri.length() > 0 )
      {
        CacheItem.CacheState state = cache.getType( fromUri );
        if( state != CacheItem.CacheState.QUEUED )
        {
          if( state == CacheItem.CacheState.DOWNLOADING )
          {
            Intent intent = new Intent( "com.mivorio.dev624199.app677722.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class );
            intent.putExtra( EXTRA_FROM_URI, fromUri );
            startService( intent );
          }
        }
      }
    }
  }
  
  public final boolean removeCachedFile( final String fromUri )
  {
    boolean result = false;
    if( cache != null )
    {
      if( fromUri != null && fromUri.length() > 0 && CachePrefs.isStorageWritable() )
      {
        // The result is true as soon as the URI's file is cached. The file itself is deleted
        // later by DeleteFileTask, and its outcome is reported only through the DELETED or ERROR
        // broadcasts.
        if( cache.isCached( fromUri ) )
        {
          result = true;
          // The stored path is read next; deletion is attempted only for a non-empty path
          // that exists on disk.
          final String toPath = cache.getString( fromUri );
          if( toPath != null && toPath.length() > 0 )
          {
            File testFile = new File( toPath );
            if( testFile.exists() )
            {
              // The callback runs when DeleteFileTask finishes. The map is checked again because
              // onDestroy may have set it to null in the meantime.
              DeleteFileTask task = new DeleteFileTask( new DeleteFileTask.Callback()
              {
                @Override
                public final void onDeleted( boolean result )
                {
                  if( result )
                  {
                    if( cache != null )
                    {
                      // After a successful delete the cached flag is cleared and the item is set
                      // to READY rather than removed, so it can be downloaded again.
                      cache.putBoolean( fromUri, false );
                      cache.putWithType( fromUri, CacheItem.CacheState.READY );
                    }
                    Intent intent = new Intent();
                    intent.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_DELETED );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( AudioCacheService.EXTRA_FROM_URI, fromUri );
                    intent.putExtra( AudioCacheService.EXTRA_TO_PATH, toPath );
                    sendBroadcast( intent );
                  }
                  else
                  {
                    // The failure message is built from a string resource with the path filled in;
                    // the URI is sent in EXTRA_FILE so listeners can tell which item failed.
                    String message = getString( R.string.unable_to_delete_file, toPath );
                    Intent intent = new Intent();
                    intent.setAction( AudioCacheService.BROADCAST_AUDIO_CACHE_ERROR );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, message );
                    intent.putExtra( AudioCacheService.EXTRA_FILE, fromUri );
                    sendBroadcast( intent );
                  }
                }
              } );
              task.execute( toPath );
            }
            else
            {
              // When the stored file is already gone, the flag and state are reset at once, with
              // no DELETED broadcast.
              cache.putBoolean( fromUri, false );
              cache.putWithType( fromUri, CacheItem.CacheState.READY );
            }
          }
        }
      }
    }
    return result;
  }
}
