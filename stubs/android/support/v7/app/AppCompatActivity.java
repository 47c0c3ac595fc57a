// Stand-in for the support library's android.support.v7.app.AppCompatActivity, on the framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /** The framework fragment manager, which the DialogFragment stand-in shows itself in. */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
