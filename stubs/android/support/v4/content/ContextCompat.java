// Stand-in for the support library's android.support.v4.content.ContextCompat (colour lookup).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
