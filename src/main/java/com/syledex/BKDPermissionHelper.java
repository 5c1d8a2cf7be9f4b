/*
 * Asks the user for one runtime permission through a headless fragment and reports the outcome to
 * a static callback. request stores the callback, then adds a fragment built by newInstanceFor,
 * which carries the permission in its arguments, to the activity's back stack. In onCreate the
 * fragment either issues the system request or, if a don't-ask-again flag was saved for that
 * permission, reports a denial at once. onRequestPermissionsResult updates that flag from the
 * rationale state and calls finishWithResult, which pops the fragment and hands the result to the
 * callback.
 */
package com.syledex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

public class BKDPermissionHelper extends Fragment {

    /**
     * Serves as both the fragment tag and the back-stack name for the transaction added in
     * request.
     */
    private static final String TAG = BKDPermissionHelper.class.getSimpleName();
    /**
     * Loaded in onCreate; onRequestPermissionsResult relies on it having been set there first.
     */
    private SharedPreferences prefs;

    /**
     * Static, so one callback is shared by all instances: a second request made before the first
     * finishes replaces the first caller's callback.
     */
    private static PermissionCallback callback;
    interface PermissionCallback {
        void onResult(int result);
    }

    /**
     * The permission travels in the fragment arguments under the same key that onCreate reads it
     * back from.
     */
    private static BKDPermissionHelper newInstanceFor(String permission) {
        final BKDPermissionHelper fragment = new BKDPermissionHelper();
        final Bundle args = new Bundle();
        args.putString("ARG_PERMISSION", permission);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Below Android M, permissions are granted at install time, so this returns true without
     * checking.
     */
    public static boolean hasPermission(Context context, String permission2Check) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return (context.checkSelfPermission(permission2Check) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only an Activity context can host the fragment; any other context gets an immediate
     * PERMISSION_DENIED, provided a callback was given.
     */
    static void request(Context context, String permission, PermissionCallback callback) {
        BKDPermissionHelper.callback = callback;
        if (context instanceof Activity) {
            final FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(BKDPermissionHelper.newInstanceFor(permission), BKDPermissionHelper.TAG);
            // Putting the transaction on the back stack lets finishWithResult remove the fragment
            // with popBackStack.
            transaction.addToBackStack(TAG);
            transaction.commit();
        } else if (callback != null) {
            callback.onResult(PackageManager.PERMISSION_DENIED);
        }
    }

    private void requestPermission(String permission) {
        // Below M, or with a null or empty permission, this returns without calling
        // requestPermissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || TextUtils.isEmpty(permission)) {
            return;
        }
        final String[] permissions = new String[1];
        permissions[0] = permission;
        // Request code 0 is used; onRequestPermissionsResult does not check it.
        requestPermissions(permissions, 0);
    }

    private void finishWithResult(int result) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The fragment is popped before the callback runs, and the callback is still called
            // when no activity is attached.
            activity.getFragmentManager().popBackStack();
        }
        if (BKDPermissionHelper.callback != null) {
            BKDPermissionHelper.callback.onResult(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        final String permission = args.getString("ARG_PERMISSION");

        // The don't-ask-again flag is stored per permission in a private preferences file named
        // after the package plus "_syledex". Once the flag is set, onCreate skips the request and
        // reports a denial.
        this.prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_syledex", Context.MODE_PRIVATE);
        boolean dontAskAgain = prefs.getBoolean(permission + "_dont_ask_again", false);

        if(!dontAskAgain)
            requestPermission(permission);
        else
            finishWithResult(PackageManager.PERMISSION_DENIED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Activity activity = getActivity();
        // An interrupted request delivers empty arrays; it counts as a denial.
        if (grantResults.length == 0) {
            finishWithResult(PackageManager.PERMISSION_DENIED);
            return;
        }
        // The flag is updated only for a denial while an activity is attached. Example: the user
        // denies and the system will no longer show a rationale, so showRationale is false and the
        // flag becomes true; the next onCreate for that permission then skips the dialog and
        // reports a denial.
        if (activity != null && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean showRationale = activity.shouldShowRequestPermissionRationale(permissions[0]);
                if (!showRationale) {
                    prefs.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
                } else {
                    // A rationale means the user can still be asked later.
                    prefs.edit().putBoolean(permissions[0] + "_dont_ask_again", false).apply();
                }
            }
        }
        // The raw grant code of the first entry is passed on, so the callback receives
        // PERMISSION_GRANTED or PERMISSION_DENIED.
        finishWithResult(grantResults[0]);
    }
}
