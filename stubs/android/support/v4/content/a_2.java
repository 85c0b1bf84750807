package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the shrunk name under which the app's code calls the support library's
 * ContextCompat; hands on to it.
 */
public final class a_2 {

    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
