// Stand-in for the support library's android.support.v4.app.DialogFragment, on the framework DialogFragment.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
