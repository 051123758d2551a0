package com.nornera.android.core.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.Environment;
import com.nornera.android.core.data.local.SharedPreferencesManager;
import com.nornera.android.core.log.CriticalErrorManager;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.Validator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queues permission requests and serves one at a time. requestPermissions mutates the queue only
 * from a main-thread task.
 */
public final class PermissionsManager {

  private final String tag = Logger.makeTag(PermissionsManager.class);

  private static PermissionsManager instance;

  private ArrayDeque<PermissionRequest> pendingRequests = new ArrayDeque<>();

  private boolean requestInProgress = false;

  private PermissionsManager() {
  }

  /**
   * Check the state of a given permission
   * @param context - An application context
   * @param permission - The permission to check
   * @return - The stored PermissionStatus value for the given permission
   */
  private static int getPermissionState(Context context, String permission) {
    SharedPreferencesManager.Entry preferences = getPreferences(context);
    // States persist per permission name. A permission never stored reads as NOT_ASKED (-2).
    return preferences.getInt(permission, PermissionStatus.NOT_ASKED.getValue());
  }

  /**
   * Get the preferences entry used to store persistent permissions data
   * @param context - An application context
   * @return - The preferences entry
   */
  private static SharedPreferencesManager.Entry getPreferences(Context context) {
    return SharedPreferencesManager.getInstance(context)
        .getEntry("com.nornera.android.core.permissions.PermissionsManager");
  }

  /**
   * Process the next permission request from the queue
   */
  private void processNextRequest() {
    // Proceeds when either check passes, matching the condition in requestPermissions.
    if (!Validator.isValidSDKVersion() && !Environment.CoreModulesManager.PERMISSIONS.isValid()) {
      return;
    }
    if (pendingRequests.isEmpty()) {
      return;
    }

    // The request is peeked, not removed: it stays at the head until finishCurrentRequest, so
    // onPermissionResults can find it.
    PermissionRequest request = pendingRequests.peek();
    // Set before any dialog starts, so that later requests only queue.
    requestInProgress = true;

    ArrayList<String> permissionsToRequest = new ArrayList<>(request.permissions.length);
    Context context = AppContext.get();
    for (String permission : request.permissions) {
      int permissionState = getPermissionState(context, permission);
      boolean permissionEnabled = isPermissionEnabled(context, permission);

      if (permissionEnabled) {
        // If the permission is enabled, any internal state should reflect it
        if (permissionState != PermissionStatus.GRANTED.getValue()) {
          setPermissionState(context, permission, PermissionStatus.GRANTED);
        }
        // The permission is already granted, so it is not requested again
        request.results.put(permission, new PermissionResult(true, false));
      } else {
        //It is a Marshmallow supported device AND Permission wasn't denied forever AND It need to
        // display the rationale flag active
        if (isRuntimePermissionSupported() && permissionState != PermissionStatus
            .DENIED_FOREVER.getValue() && request.showRationale) {
          // Reached only on API 23+ for permissions not DENIED_FOREVER, and only when the caller
          // set showRationale. Otherwise the permission is reported denied without a dialog.
          permissionsToRequest.add(permission);
        }
        // The (false, false) baseline is read back by onPermissionResults through isAuthorized.
        request.results.put(permission, new PermissionResult(false, false));

      }
    }

    // With nothing to ask, the request completes immediately and the next one starts. A run of
    // such requests recurses one level each.
    if (permissionsToRequest.isEmpty()) {
      finishCurrentRequest();
    } else {
      PermissionsFragment.startPermissionRequest(context, permissionsToRequest.toArray(new
          String[permissionsToRequest.size()]));
    }
  }

  /**
   * Set the state of a given permission
   * @param context - An application context
   * @param permission - The permission to set
   * @param state - The state of the permission
   */
  private static void setPermissionState(Context context, String permission, PermissionStatus
      state) {
    getPreferences(context).put(permission, state.getValue()).commit();
  }

  /**
   * @return - True if the current SDK version supports runtime permissions
   */
  private static boolean isRuntimePermissionSupported() {
    return Build.VERSION.SDK_INT >= 23;
  }

  /**
   * Called when the current permission request is finished
   */
  private void finishCurrentRequest() {
    //Remove the request from the queue
    final PermissionRequest request = pendingRequests.poll();

    //Run the callback for the current task in the main thread
    if (request != null) {
      // The listener runs later on the main thread and receives the request's own results map.
      ThreadPool.postOnMain(new Runnable() {
        @Override
        public void run() {
          request.listener.onPermissionRequestCompleted(request.results);
        }
      });
    }
    // Cleared before processNextRequest, which sets it again only if another request remains.
    requestInProgress = false;
    processNextRequest();
  }

  public static synchronized PermissionsManager getInstance() {
    if (instance == null) {
      instance = new PermissionsManager();
    }
    return instance;
  }

  /**
   * Check if a given permission was denied forever
   * @param context - An application context
   * @param permission - The permission to check
   * @return - True if the permission was denied forever
   */
  public static boolean permissionDeniedForever(Context context, String permission) {
    return getPermissionState(context, permission) == PermissionStatus.DENIED_FOREVER.getValue();
  }

  /**
   * Called by the PermissionsFragment after the permission request ends
   * @param permissions The list of requested permissions
   * @param permissionGranted The list of results for each permission
   * @param showAgain The list of permissions that can be requested again
   */
  final void onPermissionResults(String[] permissions, boolean[] permissionGranted, boolean[]
      showAgain) {
    try {
      PermissionRequest request = pendingRequests.peek();
      Context context = AppContext.get();

      //Iterate through the permissions results and store them
      if (request != null) {
        PermissionResult result;
        for (int i = 0; i < permissions.length; i++) {
          // Every permission here came from this request's permissionsToRequest, so a results
          // entry exists. Its flag is always false, because only disabled permissions are asked.
          boolean permissionEnabled = request.results.get(permissions[i]).isAuthorized();

          if (permissionGranted[i]) {
            setPermissionState(context, permissions[i], PermissionStatus.GRANTED);
            // The second flag is true only for a permission newly granted in this dialog: (true,
            // true).
            result = new PermissionResult(true, !permissionEnabled);
            request.results.put(permissions[i], result);
          } else if (showAgain[i]) {
            setPermissionState(context, permissions[i], PermissionStatus.DENIED);
            result = new PermissionResult(false, permissionEnabled);
            request.results.put(permissions[i], result);
          } else {
            setPermissionState(context, permissions[i], PermissionStatus.DENIED_FOREVER);
            result = new PermissionResult(false, permissionEnabled);
            request.results.put(permissions[i], result);
          }
        }
      }
      // Runs even when no request is pending. That removes nothing but still clears
      // requestInProgress.
      finishCurrentRequest();
    } catch (Throwable t) {
      CriticalErrorManager.notifyError(tag, t, Environment.CoreModulesManager.PERMISSIONS);
    }
  }

  /**
   * Check if a given permissions is enables
   * @param context - An Application context
   * @param permission - The permission to check
   * @return True if the permission is enabled
   */
  public final boolean isPermissionEnabled(Context context, String permission) {
    return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED;
  }

  /**
   * This is the API method that must be used everytime a permission enablement is needed
   *
   * @param context - An Application context
   * @param permissionRequest - The requested permissions
   * @param showRationale - Whether the rationale for the request should be displayed to the user
   *                      if it was denied previously
   * @param listener - The callback that will be called when all permissions have been granted or
   *                 denied
   */
  public final void requestPermissions(final Context context, final String permissionRequest[],
                                       final boolean showRationale,
                                       final PermissionsListener listener) {
    // Queue work happens on the main thread. The given context is stored in AppContext for
    // processNextRequest to use.
    ThreadPool.executeInMain(new Runnable() {
      @Override
      public void run() {
        try {
          if (Validator.isValidSDKVersion() || Environment.CoreModulesManager.PERMISSIONS
              .isValid()) {
            AppContext.set(context);
            PermissionRequest request = new PermissionRequest(permissionRequest, listener,
                showRationale);
            pendingRequests.add(request);
            // While a dialog is pending, new requests wait until finishCurrentRequest picks them
            // up.
            if (!requestInProgress) {
              processNextRequest();
            }
          }
        } catch (Throwable t) {
          CriticalErrorManager.notifyError(tag, t, Environment.CoreModulesManager.PERMISSIONS);
        }
      }
    });
  }

  /**
   * Enum containing all possible permission states
   */
  enum PermissionStatus {
    // Permission status that doesn't mean anything, the permission was not asked
    NOT_ASKED(-2),
    // If the PermissionStatus value is -1 the user has denied the permission and
    // selected the "Never Ask Again" option
    DENIED_FOREVER(-1),
    // If the PermissionStatus value is 0 the user has denied the permission but
    // isn't vetoed
    DENIED(0),
    // If the PermissionStatus value is 1 the permission was enabled by the user
    GRANTED(1);

    /**
     * Stored boxed; getValue is unboxed when used as the preferences default.
     */
    private final Integer value;

    PermissionStatus(int value) {
      this.value = value;
    }

    public final Integer getValue() {
      return value;
    }

    @Override
    public final String toString() {
      return value.toString();
    }
  }

  /**
   * Class that wraps the permission requests data
   */
  class PermissionRequest {

    private PermissionsListener listener;
    private HashMap<String, PermissionResult> results;
    private String[] permissions;
    private boolean showRationale;

    /**
     * The results map starts empty and is filled for every permission by processNextRequest.
     */
    PermissionRequest(String permission[], PermissionsListener listener, boolean showRationale) {
      this.permissions = permission;
      this.listener = listener;
      this.results = new HashMap<>();
      this.showRationale = showRationale;
    }
  }

}
