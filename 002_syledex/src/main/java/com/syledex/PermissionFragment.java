package com.syledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Headless fragment that runs a single runtime permission request, reports the outcome through the
 * static callback, then removes itself by popping the back stack entry that request added.
 */
public class PermissionFragment extends Fragment {
    interface PermissionCallback {
        void onFinished(int permissionCode);
    }

    private static final String TAG = PermissionFragment.class.getSimpleName();
    /**
     * Static, so only the latest request's callback is kept; a second request before the first
     * finishes replaces it.
     */
    private static PermissionCallback callback;
    private SharedPreferences prefs;

    private static PermissionFragment newInstance(String permission) {
        PermissionFragment f = new PermissionFragment();

        Bundle params = new Bundle();
        params.putString("ARG_PERMISSION", permission);
        f.setArguments(params);

        return f;
    }

    static boolean hasPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void request(Context context, String permission, PermissionCallback cb) {
        // Stored before the transaction so the fragment, created later by the framework, can reach
        // it.
        callback = cb;

        if (context instanceof Activity) {
            FragmentManager fm = ((Activity) context).getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            PermissionFragment f = newInstance(permission);
            ft.add(f, TAG);

            // The back stack entry is what finishWithResult pops to remove this fragment.
            ft.addToBackStack(TAG);
            ft.commit();
        } else {
            // Without an Activity no fragment can be hosted; -1 equals PERMISSION_DENIED.
            if (cb != null) cb.onFinished(-1);
        }
    }

    private void askPermission(String permission) {
        // Before API 23 or for an empty name nothing is requested, so no
        // onRequestPermissionsResult follows from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !TextUtils.isEmpty(permission)) {
            requestPermissions(new String[] { permission }, 0);
        }
    }

    private void showRationale(final String permission, final int requestCode) {
        Activity activity = getActivity();
        if (activity == null) return;

        new AlertDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(R.string.bkd_camera_permission_rationale_title)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    askPermission(permission);
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel reports the denial result the rationale was shown for.
                    finishWithResult(requestCode);
                }
            })
            .show();
    }

    private void showDeniedDialog() {
        Activity activity = getActivity();
        if (activity == null) return;

        new AlertDialog.Builder(activity)
            .setTitle(R.string.bkd_camera_permission_warning)
            .setCancelable(false)
            .setNegativeButton(R.string.bkd_btn_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult(-1);
                }
            })
            .show();
    }

    private void finishWithResult(int result) {
        // The callback runs before the fragment is popped.
        if (callback != null) callback.onFinished(result);

        Activity activity = getActivity();
        if (activity != null) {
            activity.getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String permission = getArguments().getString("ARG_PERMISSION");

        prefs = getActivity().getSharedPreferences(
            getActivity().getPackageName() + "_syledex",
            Context.MODE_PRIVATE
        );
        // Set in onRequestPermissionsResult once the system stops offering a rationale; from then
        // on the system prompt is skipped and only the denied notice is shown.
        final boolean dontAskAgain = prefs.getBoolean(permission + "_dont_ask_again", false);

        if (dontAskAgain) {
            showDeniedDialog();
        } else {
            askPermission(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();

        // Only a denial needs more handling; a grant, or no attached activity, goes straight to
        // finishWithResult.
        if (activity != null && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // True means the user may still be asked, so explain and retry; false after a
                // denial means the system will no longer prompt, which is remembered per
                // permission.
                if (activity.shouldShowRequestPermissionRationale(permissions[0])) {
                    // Returning skips finishWithResult; the dialog buttons end the flow instead.
                    showRationale(permissions[0], grantResults[0]);
                    return;
                } else {
                    prefs.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
                }
            }
        }

        finishWithResult(grantResults[0]);
    }
}
