/*
 * An AsyncTask that checks an unlock key with a server. doInBackground builds a hardware ID, signs
 * the key and ID with an MD5 hash, requests the server's answer, and turns that answer into a
 * TaskResult tagged with a KeyModuleResult. Each step that fails stores a result, and
 * doInBackground stops at the first stored one. onPostExecute delivers the result to the attached
 * listener. With no listener, the result is kept until attach supplies one. Subclasses supply the
 * unlock callbacks, which run on the background thread.
 */
package com.mobile.bizo.key;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

abstract public class KeyModuleTask extends AsyncTask<Void, Integer, Void> implements Task {

    static public final String serverErrorMessage = "Server didn't respond. Try again later or contact us if problem persists.";
    static public final String connectionErrorMessage = "Could not connect with server. Check your Internet connection.";
    static public final String deviceErrorMessage = "Your device is not supported. We are sorry.";
    static public final String hashErrorMessage = "We are unable to verify your key. Please contact us.";
    static public final String keyErrorMessage = "Your key is incorrect or inactive.";
    static public final String someItemsUnlockedMessage = "Some items have been unlocked!";
    static public final String allItemsUnlockedMessage = "All items are now unlocked!";
    static public final String verifyingMessage = "Verifying the key...";
    
    /**
     * Only SOME_ITEMS_UNLOCKED and ALL_ITEMS_UNLOCKED come with an unlocked TaskResult. The other
     * values mark failures.
     */
    public enum KeyModuleResult {
        SERVER_ERROR,
        CONNECTION_ERROR,
        DEVICE_ERROR,
        HASH_ERROR,
        KEY_ERROR,
        SOME_ITEMS_UNLOCKED,
        ALL_ITEMS_UNLOCKED
    }

    private Context context;
    private String appName;
    private String key;
    /**
     * Set by whichever step finishes the work first. A non-null value tells doInBackground to
     * stop.
     */
    private TaskResult result;
    private TaskListener listener;
    private String progressMessage = verifyingMessage;

    public KeyModuleTask(Context context, String appName, String key) {
        this(context, appName, key, null);
    }

    public KeyModuleTask(Context context, String appName, String key, String progressMessage) {
        this.context = context;
        this.appName = appName;
        this.key = key;
        this.progressMessage = progressMessage == null ? verifyingMessage : progressMessage;
    }

    /**
     * A null hash is treated as an unsupported device. The result it stores makes doInBackground
     * return before any network call.
     */
    private String computeSignature(String deviceId) {
        String toHash = "SALT_PREFIX" + key + "SALT_MIDDLE" + deviceId + "SALT_SUFFIX";
        String hash = HashHelper.calculateMD5(toHash);
        // Check if device is not supported
        if (hash == null) {
            result = new TaskResult(true, false, deviceErrorMessage);
            result.setResult(KeyModuleResult.DEVICE_ERROR);
        }
        return hash;
    }

    /**
     * Accepts the telephony ID only if it is strictly alphanumeric and not made only of zeros.
     * Otherwise it falls back to Build.SERIAL, or to a random 32-hex-digit UUID when that is null.
     */
    private String getDeviceIdentifier() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        if (tm != null) {
            Pattern p = Pattern.compile("[^a-zA-Z0-9]");
            Pattern nonZero = Pattern.compile("[^0]");
            deviceId = tm.getDeviceId();
            // Only alphanumeric ids that are not all zeros are accepted
            if (deviceId != null && (p.matcher(deviceId).find() || !nonZero.matcher(deviceId).find())) {
                deviceId = null;
            }
        }
        if (deviceId == null) {
            String serial = Build.SERIAL;
            if (serial != null) {
                deviceId = serial;
            } else {
                deviceId = UUID.randomUUID().toString().replace("-", "");
            }
        }
        return deviceId;
    }

    /**
     * Matching is done on the trimmed, lower-cased reply. A null reply counts as "nokey". For
     * example, "OK|All " becomes "ok|all" and unlocks everything. "ok|3, 7,x" unlocks items 3 and
     * 7, and x is logged and skipped. An empty item list still yields SOME_ITEMS_UNLOCKED.
     */
    private void handleResponse(String response) {
        String lowerResp = "nokey";
        if (response != null) {
            lowerResp = response.trim().toLowerCase(Locale.US);
        }

        if (lowerResp.equals("error")) {
            result = new TaskResult(true, false, hashErrorMessage);
            result.setResult(KeyModuleResult.HASH_ERROR);
        } else if (lowerResp.equals("nokey")) {
            result = new TaskResult(true, false, keyErrorMessage);
            result.setResult(KeyModuleResult.KEY_ERROR);
        } else {
            String parts[] = lowerResp.split("\\|");
            // Any other shape falls to SERVER_ERROR, including a bare "ok" or "ok|a|b".
            if (parts.length == 2 && parts[0].equals("ok")) {
                if (parts[1].equals("all")) {
                    // The subclass callback runs before the result is stored, still on the
                    // background thread.
                    onAllItemsUnlocked();
                    result = new TaskResult(true, true, null);
                    result.setResult(KeyModuleResult.ALL_ITEMS_UNLOCKED);
                } else {
                    List<Integer> items = new ArrayList<Integer>();
                    String[] ids = parts[1].split(",");
                    for (String id : ids) {
                        try {
                            items.add(Integer.valueOf(id.trim()));
                        } catch (NumberFormatException e) {
                            Log.d("KeyModule", "Invalid itemId: " + id);
                        }
                    }
                    onSomeItemsUnlocked(items);
                    result = new TaskResult(true, true, null);
                    result.setResult(KeyModuleResult.SOME_ITEMS_UNLOCKED);
                }
            } else { // Server error
                result = new TaskResult(true, false, serverErrorMessage);
                result.setResult(KeyModuleResult.SERVER_ERROR);
            }
        }
    }

    /**
     * Checks the grant for this app's own package, and logs when it is missing.
     */
    private boolean hasPermission(String permission) {
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            Log.e("KeyModuleTask", "Permission " + permission + " is required");
            return false;
        }
        return true;
    }

    private String fetchServerAnswer(String deviceId, String signature) {
        // The key server's host comes from the "bizo.server" setting, the code's own address by default.
        String url = String.format("https://%s/KluczeMobile/index.php?n=%s&k=%s&i=%s&h=%s",
                System.getProperty("bizo.server", "keyserver.example"), appName, key, deviceId, signature);

        // An IOException becomes CONNECTION_ERROR. The null return is ignored because
        // doInBackground sees the stored result first.
        try {
            return NetHelper.connectForAnswer(url);
        } catch (IOException e) {
            this.result = new TaskResult(true, false, connectionErrorMessage);
            this.result.setResult(KeyModuleResult.CONNECTION_ERROR);
            return null;
        }
    }

    @Override
    public void attach(TaskListener listener) {
        // A null listener only detaches the task.
        this.listener = listener;
        if(this.listener != null) {
            // Reporting progress at once lets the manager show its dialog.
            this.listener.onProgress(progressMessage, 0);

            // Every result built here has its success flag set. So a result kept because
            // onPostExecute found no listener is delivered on the next attach.
            if(result != null && result.isSuccess()) {
                this.listener.onFinished(result);
            }
        }
    }

    @Override
    public void cancelTask(boolean mayInterruptIfRunning) {
        // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
        // listener gets no onFinished.
        cancel(mayInterruptIfRunning);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The ID comes from getHardwareId.
        String deviceId = getHardwareId();

        String signature = computeSignature(deviceId);
        if(result != null) {
            return null;
        }

        String serverAnswer = fetchServerAnswer(deviceId, signature);
        if(result != null) {
            return null;
        }

        handleResponse(serverAnswer);

        return null;
    }

    /**
     * Builds a device identifier from the lengths of the build properties.
     */
    public String getHardwareId() {

        StringBuilder sb = new StringBuilder();
        String name;
        // The ID is "35" followed by seven digits, each a build property's length mod 10. For
        // example, BRAND "google" adds 6, and a 23-character MODEL adds 3.
        sb.append("35");
        sb.append(Build.BOARD.length() % 10);
        sb.append(Build.BRAND.length() % 10);
        sb.append(Build.CPU_ABI.length() % 10);
        sb.append(Build.DEVICE.length() % 10);
        sb.append(Build.MANUFACTURER.length() % 10);
        sb.append(Build.MODEL.length() % 10);
        sb.append(Build.PRODUCT.length() % 10);
        try {
            name = Build.class.getField("SERIAL").toString();
        } catch (Exception e) {
            name = null;
        }

        if (name != null) {
            // The int hash codes become the UUID's two long halves. With the dashes removed, the
            // result is always 32 hex digits.
            UUID uuid = new UUID(sb.toString().hashCode(), name.hashCode());
            return uuid.toString().replace("-", "");
        } else {
            // Used only when the field lookup throws. The Wi-Fi MAC address replaces this fixed
            // string when the permission is granted and an address is reported.
            String androidId = "0123456789";
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null && hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                String address = wm.getConnectionInfo().getMacAddress();
                if (address != null && address.length() > 0) {
                    androidId = address;
                }
            }
            UUID uuid = new UUID(sb.toString().hashCode(), androidId.hashCode());
            return uuid.toString().replace("-", "");
        }
    }

    protected abstract void onAllItemsUnlocked();

    protected abstract void onSomeItemsUnlocked(List<Integer> items);

    @Override
    protected void onPostExecute(Void v) {
        // Runs on the UI thread. Clearing result and listener after delivery keeps a later attach
        // from delivering the result again. Without a listener, both stay for attach.
        if(listener != null) {
            listener.onFinished(result);
            result = null;
            listener = null;
        }
    }

    @Override
    public void start() {
        // The task takes no input, so a single null argument is passed.
        execute((Void) null);
    }

}
