/*
 * Sets up process-wide state when the application starts: multidex first, then static resource and
 * context references, and then eager creation of shared singletons.
 */
package com.mivorio.dev624199.app677722;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

@SuppressWarnings("unused")
public class MivorioApplication extends AirBopApplication {
    private static Resources appResources;
    private static Context appContext;
    private RefWatcher refWatcher;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate because classes in secondary dex files must be
        // loadable before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Leak watching is turned off.
        refWatcher = RefWatcher.DISABLED;
        // Kept static so that code without a Context can reach resources; both are null until
        // onCreate has run.
        appResources = this.getResources();
        appContext = this.getApplicationContext();

        // Touch the singletons so they are created at startup.
        InstanceHolderOwner instance = InstanceHolderOwner.Holder.INSTANCE;
        AdManager.init();
        ConfigHolderOwner config = ConfigHolderOwner.Holder.INSTANCE;
    }
}
