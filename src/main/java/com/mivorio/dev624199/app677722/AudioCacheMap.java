/*
 * Holds per-uri download records of state, cached flag, local path and position, in insertion
 * order and behind the object's own lock. Writers create a record on first use through item();
 * readers never create one and fall back to CacheItem.emptyItem(). A record can be found by its
 * uri or by its stored path. The DataStream file format and the Parcel format use the same field
 * order, and both readers rebuild through item(), so a repeated key merges into one record holding
 * the later values.
 */
package com.mivorio.dev624199.app677722;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore of AudioCacheService: one CacheItem per track uri. It is parcelled to the saver
 * and back from the loader; the listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
  /**
   * AudioService uses this instance only for getAlias, to compute where a uri's download would
   * sit.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  // The folder on external storage that holds the downloaded files
  private static final String CACHE_FOLDER = "Android/data/com.mivorio.dev624199.app677722/cache/audio";

  /**
   * LinkedHashMap keeps insertion order, so writeTo and writeToParcel emit records in the order
   * they were first touched.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
  private CacheStore.CacheListener listener;

  public AudioCacheMap()
  {
  }

  /**
   * Accepts the uri or the local path (the alias) of a record; returns the empty item if none.
   */
  @Override
  public synchronized CacheItem get( String aliasOrKey )
  {
    CacheItem item = find( aliasOrKey );
    // Callers get an item even for an unknown or null key, so they can read its fields without a
    // null check.
    return item != null ? item : CacheItem.emptyItem();
  }

  /**
   * The folder that downloaded files are written to.
   */
  @Override
  public String cacheFolder()
  {
    // Built from the current external storage root on each call; it reads no record, so it takes
    // no lock.
    return new File( Environment.getExternalStorageDirectory(), CACHE_FOLDER ).getPath();
  }

  /**
   * Sets the single listener; null detaches it.
   */
  @Override
  public synchronized void addListener( CacheStore.CacheListener listener )
  {
    this.listener = listener;
  }

  @Override
  public synchronized void putInt( String key, int value )
  {
    // An unknown key gets a new record first, so putInt never fails for lack of one.
    item( key ).position = value;
  }

  @Override
  public void putIntWithType( String key, int value, CacheItem.CacheState type )
  {
    // The position is set under the lock and putWithType then takes it again on its own, so
    // another thread can act between the two steps.
    synchronized( this )
    {
      item( key ).position = value;
    }
    putWithType( key, type );
  }

  @Override
  public void putWithType( String key, CacheItem.CacheState type )
  {
    CacheStore.CacheListener changed = null;
    synchronized( this )
    {
      CacheItem item = item( key );
      // Setting the same state twice notifies only once, because the second call finds it equal.
      if( item.state != type )
      {
        item.state = type;
        // The listener is copied inside the lock, so a concurrent addListener(null) cannot empty
        // it between the check and the call.
        changed = listener;
      }
    }
    // The listener is told outside the lock, and only when the state really changed
    if( changed != null )
    {
      changed.onChange( key, type );
    }
  }

  @Override
  public synchronized void putString( String key, String value )
  {
    // A null path is stored as the empty string, so writeTo always has a string to write for paths
    // set here.
    item( key ).path = value != null ? value : "";
  }

  @Override
  public synchronized void putBoolean( String key, boolean value )
  {
    item( key ).cached = value;
  }

  @Override
  public synchronized boolean contains( String key )
  {
    // Checks uri keys only, not the stored paths that get() also accepts.
    return key != null && items.containsKey( key );
  }

  /**
   * True when the record exists and its file is cached.
   */
  @Override
  public synchronized boolean isCached( String key )
  {
    // Looks up by uri only, so passing a record's path gives false.
    CacheItem item = key != null ? items.get( key ) : null;
    return item != null && item.cached;
  }

  @Override
  public synchronized CacheItem.CacheState getType( String key )
  {
    // Through get, an unknown key yields the empty item's state instead of null.
    return get( key ).state;
  }

  /**
   * The local path stored for the uri, empty if none.
   */
  @Override
  public synchronized String getString( String key )
  {
    return get( key ).path;
  }

  /**
   * The uri a record is kept under, given its uri or its alias; empty if none.
   */
  @Override
  public synchronized String getRaw( String key )
  {
    // find accepts a uri or a path; the loop then recovers the uri by identity, in time linear in
    // the number of records.
    CacheItem item = find( key );
    if( item != null )
    {
      for( Map.Entry<String, CacheItem> entry : items.entrySet() )
      {
        if( entry.getValue() == item )
        {
          return entry.getKey();
        }
      }
    }
    return "";
  }

  /**
   * The path inside cacheFolder() that the uri is downloaded to.
   */
  @Override
  public String getAlias( String key )
  {
    // Example: a uri ending in track(1).mp3 gives the segment track(1).mp3, sanitised to
    // track_1_.mp3, and the file name is the hex hash of the whole uri, an underscore, then that
    // name. The hash prefix keeps apart uris that end in the same file name unless their hash
    // codes collide. A uri with no path segment gives a name of just the hex and the underscore.
    String name = Uri.parse( key ).getLastPathSegment();
    name = name != null ? name.replaceAll( "[^A-Za-z0-9._-]", "_" ) : "";
    return new File( cacheFolder(), Integer.toHexString( key.hashCode() ) + "_" + name ).getPath();
  }

  private CacheItem find( String aliasOrKey )
  {
    if( aliasOrKey == null )
    {
      return null;
    }
    CacheItem item = items.get( aliasOrKey );
    // The path scan runs only when the uri lookup misses and the key is not empty, so an empty key
    // never matches a record whose path is empty.
    if( item == null && aliasOrKey.length() > 0 )
    {
      for( CacheItem candidate : items.values() )
      {
        if( aliasOrKey.equals( candidate.path ) )
        {
          return candidate;
        }
      }
    }
    return item;
  }

  // The record for the key, created if the map does not hold it yet
  private CacheItem item( String key )
  {
    CacheItem item = items.get( key );
    if( item == null )
    {
      // The new record goes into the map before it is returned, so the caller's field changes are
      // stored.
      item = new CacheItem();
      items.put( key, item );
    }
    return item;
  }

  /**
   * Writes the records to the saver's file.
   */
  public synchronized void writeTo( DataOutputStream out ) throws IOException
  {
    // The count comes first so readFrom knows how many records follow; each record is uri, state
    // name, cached flag, path and position.
    out.writeInt( items.size() );
    for( Map.Entry<String, CacheItem> entry : items.entrySet() )
    {
      CacheItem item = entry.getValue();
      out.writeUTF( entry.getKey() );
      // The state is stored by enum name, so renaming a CacheState constant makes files written
      // earlier fail to load.
      out.writeUTF( item.state.name() );
      out.writeBoolean( item.cached );
      out.writeUTF( item.path );
      out.writeInt( item.position );
    }
  }

  /**
   * Reads the records that writeTo wrote.
   */
  public static AudioCacheMap readFrom( DataInputStream in ) throws IOException
  {
    AudioCacheMap map = new AudioCacheMap();
    int count = in.readInt();
    for( int i = 0; i < count; i++ )
    {
      // Through item(), a uri that appears twice in the data ends as one record with the later
      // values.
      CacheItem item = map.item( in.readUTF() );
      try
      {
        // An unknown state name becomes an IOException, which AudioCacheLoader reports as ERROR.
        item.state = CacheItem.CacheState.valueOf( in.readUTF() );
      }
      catch( IllegalArgumentException e )
      {
        throw new IOException( e );
      }
      item.cached = in.readBoolean();
      item.path = in.readUTF();
      item.position = in.readInt();
    }
    return map;
  }

  @Override
  public int describeContents()
  {
    // The parcel holds no file descriptors.
    return 0;
  }

  @Override
  public synchronized void writeToParcel( Parcel dest, int flags )
  {
    dest.writeInt( items.size() );
    for( Map.Entry<String, CacheItem> entry : items.entrySet() )
    {
      CacheItem item = entry.getValue();
      dest.writeString( entry.getKey() );
      dest.writeString( item.state.name() );
      dest.writeInt( item.cached ? 1 : 0 );
      dest.writeString( item.path );
      dest.writeInt( item.position );
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
  {
    @Override
    public AudioCacheMap createFromParcel( Parcel source )
    {
      AudioCacheMap map = new AudioCacheMap();
      int count = source.readInt();
      for( int i = 0; i < count; i++ )
      {
        CacheItem item = map.item( source.readString() );
        // Here valueOf is not wrapped, so an unknown state name throws IllegalArgumentException
        // out of createFromParcel.
        item.state = CacheItem.CacheState.valueOf( source.readString() );
        item.cached = source.readInt() != 0;
        item.path = source.readString();
        item.position = source.readInt();
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray( int size )
    {
      return new AudioCacheMap[size];
    }
  };
}
