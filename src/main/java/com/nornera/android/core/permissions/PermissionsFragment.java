/*
 * Starts NorneRaActivity with a builder that creates this fragment. The fragment reads the
 * permission list from its arguments and asks the system for it once the activity exists. It then
 * maps each answer to granted and show-rationale flags for PermissionsManager and finishes the
 * activity. Failures go to CriticalErrorManager and end the manager's current request, so its
 * queue keeps moving.
 */
package com.nornera.android.core.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.nornera.android.core.Environment;
import com.nornera.android.core.NorneRaActivity;
import com.nornera.android.core.NorneRaFragment;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.FragmentBuilder;

/**
 * Hosted in NorneRaActivity. Shows the system dialog for the permissions in its arguments,
 * hands the results to PermissionsManager, then closes the activity.
 */
public class PermissionsFragment extends NorneRaFragment implements Thread.UncaughtExceptionHandler
{

    public static final String EXTRA_PERMISSIONS = "DSAHJKFGSLIKJFGKUJ";

    private static final String TAG = Logger.makeTag(PermissionsFragment.class);

    public static final int REQUEST_PERMISSIONS_CODE = 1;

    private String[] permissions;

    public PermissionsFragment()
    {
        super();
    }

    /**
     * PermissionsManager calls this with only the permissions still to be asked for. A
     * non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK to start
     * an activity.
     */
    static void startPermissionRequest(Context context, String[] permissions)
    {
        Intent intent = new Intent(context, NorneRaActivity.class);
        if (!(context instanceof Activity))
        {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putStringArray(EXTRA_PERMISSIONS, permissions);
        intent.putExtras(bundle);
        intent.putExtra("Y2Y500DEYHIFAYWWFDWC", new FragmentBuilder()
        {
            @Override
            public NorneRaFragment buildFragment(Activity activity, Bundle bundle)
            {
                PermissionsFragment permissionsFragment = new PermissionsFragment();
                permissionsFragment.setArguments(bundle);
                return permissionsFragment;
            }
        });
        context.startActivity(intent);
    }

    @Override
    public void notifyCriticalError(String title, Throwable t)
    {
        CriticalErrorManager.notifyError(TAG, t, Environment.CoreModulesManager.PERMISSIONS, true);
        finishActivity();
    }

    /**
     * Fragment.requestPermissions exists from API 23, and the answer comes back to
     * onRequestPermissionsResult with REQUEST_PERMISSIONS_CODE. If onCreate found no arguments,
     * permissions stays null and nothing is asked.
     */
    @TargetApi(23)
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (permissions != null)
        {
            try
            {
                requestPermissions(permissions, REQUEST_PERMISSIONS_CODE);
            }
            catch (Throwable t)
            {
                // Routed to uncaughtException so that the manager's pending request is still
                // ended.
                uncaughtException(Thread.currentThread(), t);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            permissions = args.getStringArray(EXTRA_PERMISSIONS);
        }
        else
        {
            finishActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        try
        {
            // Other request codes go to the superclass, but the activity is finished in either
            // case.
            if (requestCode == REQUEST_PERMISSIONS_CODE)
            {
                boolean[] granted = new boolean[permissions.length];
                boolean[] showRationale = new boolean[permissions.length];
                PermissionsManager permissionsManager = PermissionsManager.getInstance();
                for (int i = 0; i < permissions.length; i++)
                {
                    // A granted permission also gets showRationale true, though the manager checks
                    // the granted flag first. The manager stores a denied one as DENIED_FOREVER
                    // when the rationale check returns false, as after "never ask again", and as
                    // DENIED when it returns true. E.g. answers GRANTED and DENIED with rationale
                    // false give granted {true,false} and showRationale {true,false}.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        granted[i] = true;
                        showRationale[i] = true;
                    }
                    else if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        granted[i] = false;
                        showRationale[i] = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i]);
                    }
                }
                // If the system returns empty arrays, as for an interrupted request, the manager
                // gets empty arrays and finishes the request with the denied results it filled in
                // beforehand.
                permissionsManager.onPermissionResults(permissions, granted, showRationale);
            }
            else
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            finishActivity();
        }
        catch (Throwable t)
        {
            uncaughtException(Thread.currentThread(), t);
        }

    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        CriticalErrorManager.notifyError(TAG, e, Environment.CoreModulesManager.PERMISSIONS);
        // Ends the manager's request with the denied results it started with, so the next one runs.
        PermissionsManager.getInstance().onPermissionResults(new String[0], new boolean[0], new boolean[0]);
        finishActivity();
    }
}
