/*
 * Lets a screen cancel a tag task without holding its concrete AsyncTask type.
 */
package com.mivorio.dev624199.app677722;

/**
 * A running track-info task, as the screens hold it to cancel it. AsyncTask's own cancel
 * implements it.
 */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
