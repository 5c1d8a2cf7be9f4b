/*
 * Asks for one runtime permission through a headless fragment and reports the grant result to a
 * callback. request stores the callback in a static field and adds the fragment to the activity's
 * back stack. onCreate then asks the system, or, if an earlier denial was remembered in shared
 * preferences, it only shows a warning dialog. onRequestPermissionsResult may show a rationale
 * dialog before answering. Answers go through deliverResult, which pops the fragment off the back
 * stack and calls the callback.
 */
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

public class PermissionFragment extends Fragment {

    private static final String TAG = PermissionFragment.class.getSimpleName();

    private static final String ARG_PERMISSION = "ARG_PERMISSION";

    /**
     * Static, so one callback serves all requests, and a new request replaces the callback of one
     * still open.
     */
    private static PermissionResultCallback callback;

    interface PermissionResultCallback {
        void onResult(int grantResult);
    }

    private SharedPreferences prefs;

    public PermissionFragment() {
    }

    private static PermissionFragment newInstance(String permission) {
        PermissionFragment fragment = new PermissionFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PERMISSION, permission);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Below Android 6.0, permissions are granted at install time, so this reports true without
     * checking.
     */
    static boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void request(Context context, String permission, PermissionResultCallback callback) {
        PermissionFragment.callback = callback;
        if (context instanceof Activity) {
            FragmentManager fm = ((Activity) context).getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(newInstance(permission), TAG);
            // Adding the fragment to the back stack lets deliverResult remove it with
            // popBackStack.
            transaction.addToBackStack(TAG);
            transaction.commit();
        } else {
            // Without an Activity no fragment can be hosted.
            if (callback != null) {
                callback.onResult(PackageManager.PERMISSION_DENIED);
            }
        }
    }

    private void requestPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !TextUtils.isEmpty(permission)) {
            // Request code 0 is not checked when the result arrives. Before Android 6.0, or for an
            // empty name, nothing is requested.
            requestPermissions(new String[]{permission}, 0);
        }
    }

    /**
     * grantResult is the original grant result, passed on unchanged if the user cancels.
     */
    private void showRationale(final String permission, final int grantResult) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.bkd_camera_permission_rationale_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliverResult(grantResult);
                    }
                })
                .show();
    }

    private void showPermissionWarning() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle(R.string.bkd_camera_permission_warning)
                .setCancelable(false)
                .setNegativeButton(R.string.bkd_btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The warning offers no way to ask again, so closing it reports a denial.
                        deliverResult(PackageManager.PERMISSION_DENIED);
                    }
                })
                .show();
    }

    /**
     * Pops the fragment first and then calls the callback. With no attached activity, only the
     * callback runs.
     */
    private void deliverResult(int grantResult) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getFragmentManager().popBackStack();
        }

        if (callback != null) {
            callback.onResult(grantResult);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String permission = getArguments().getString(ARG_PERMISSION);
        // The preferences file is named after the app's package plus _syledex. The flag key is the
        // permission name plus _dont_ask_again.
        this.prefs = this.getActivity().getSharedPreferences(this.getActivity().getPackageName() + "_syledex", Context.MODE_PRIVATE);
        if (this.prefs.getBoolean(permission + "_dont_ask_again", false)) {
            showPermissionWarning();
        } else {
            requestPermission(permission);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();

        // An interrupted request answers with empty arrays: a refusal, but not a remembered one.
        if (grantResults.length == 0) {
            deliverResult(PackageManager.PERMISSION_DENIED);
            return;
        }

        // Only a denial on Android 6.0 or later, with the fragment attached, gets this handling.
        // Grants and other cases go straight to deliverResult.
        if (activity != null
                && grantResults[0] != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // When the system says a rationale should be shown, the dialog takes over and answers
            // later. It either asks again or passes this denial on.
            if (activity.shouldShowRequestPermissionRationale(permissions[0])) {
                showRationale(permissions[0], grantResults[0]);
                return;
            }

            // A denial with no rationale to show is remembered, so later requests skip the system
            // prompt and go straight to the warning dialog.
            this.prefs.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
        }

        deliverResult(grantResults[0]);
    }
}
