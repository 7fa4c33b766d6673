/*
 * Stand-in for the Android support library's ContextCompat, which no registry that this build
 * reaches serves: only getColor(Context, int), the one member that the app calls.
 */
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Ignores the context's theme, unlike the library's, which uses Context.getColor from API 23.
     */
    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id);
    }
}
