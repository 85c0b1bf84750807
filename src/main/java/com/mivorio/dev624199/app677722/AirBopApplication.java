package com.mivorio.dev624199.app677722;

import android.app.Application;

/**
 * The application base class that MivorioApplication builds on.
 */
public class AirBopApplication extends Application {
}
