/*
 * Runs File.delete on the first path in doInBackground and hands the boolean to the callback in
 * onPostExecute, so the callback always runs on the main thread.
 */
package com.mivorio.dev624199.app677722;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells the callback, on the main thread, whether it worked.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
  public interface Callback
  {
    void onDeleted( boolean result );
  }

  private final Callback callback;

  public DeleteFileTask( Callback callback )
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground( String... paths )
  {
    // Only paths[0] is used; delete answers false, not an exception, when the file is missing or
    // cannot be removed.
    return Boolean.valueOf( new File( paths[0] ).delete() );
  }

  @Override
  protected void onPostExecute( Boolean result )
  {
    callback.onDeleted( result.booleanValue() );
  }
}
