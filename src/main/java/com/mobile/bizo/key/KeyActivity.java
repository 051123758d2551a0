/*
 * A base activity for unlocking content with a key. It asks for the key in a dialog, checks the
 * key's format locally, runs a KeyModuleTask under a ProgressTaskManager that shows a spinner, and
 * passes the outcome to overridable hooks, which show a toast by default. While a task runs,
 * keyTask holds it. Across a configuration change the task is returned from
 * onRetainCustomNonConfigurationInstance, and onCreate attaches it to the new manager. keyTask is
 * cleared when the task finishes or detaches.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;
import com.mobile.bizo.mail.MailActivity;

import java.util.List;
import java.util.regex.Pattern;

public abstract class KeyActivity extends MailActivity {

    static public final String MALFORMED_KEY_ERROR = "Malformed key. Make sure it's typed correctly.";

    private KeyModuleTask keyTask;
    private ProgressTaskManager taskManager;
    private String malformedKeyText;

    /**
     * Posts the toast to the UI thread, so hooks may call this from any thread.
     */
    private void showToast(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A key is malformed when it is null or empty, or when its trimmed form holds any character
     * outside ASCII letters and digits. For example, " ab12 " passes and "ab-12" fails.
     */
    protected boolean isUnlockKeyMalformed(String unlockKey) {
        Pattern p = Pattern.compile("[^a-zA-Z0-9]");
        return unlockKey == null || unlockKey.length() == 0 || p.matcher(unlockKey.trim()).find();
    }

    protected void onConnectionError() {
        showToast(KeyModuleTask.connectionErrorMessage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This listener gets the task's outcome through the manager, which has already dismissed
        // the progress dialog.
        taskManager = new ProgressTaskManager(this, new TaskListener() {

            @Override
            public void onDetached() {
                keyTask = null;
            }

            @Override
            public void onFinished(TaskResult result) {
                if (result.isUnlocked()) {
                    // isUnlocked is true only for the two unlock outcomes, so exactly one of these
                    // branches runs.
                    if (result.getResult().equals(KeyModuleResult.ALL_ITEMS_UNLOCKED)) {
                        onUnlockAllItems();
                    } else if (result.getResult().equals(KeyModuleResult.SOME_ITEMS_UNLOCKED)) {
                        onUnlockSomeItems();
                    }
                } else {
                    // Every TaskResult built by KeyModuleTask carries a KeyModuleResult, which is
                    // why this cast holds.
                    KeyModuleResult moduleResult = (KeyModuleResult) result.getResult();

                    // A subclass can take over any error through handleUnlockError. The default
                    // toasts below run only when it returns false.
                    if(!handleUnlockError(moduleResult)) {
                        switch (moduleResult) {
                            case SERVER_ERROR:
                                onServerError();
                                break;
                            case CONNECTION_ERROR:
                                onConnectionError();
                                break;
                            case DEVICE_ERROR:
                                onDeviceError();
                                break;
                            case HASH_ERROR:
                                onHashError();
                                break;
                            case KEY_ERROR:
                                onKeyError();
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Dropping the finished task means a later onRetainCustomNonConfigurationInstance
                // returns null, so the finished task is not attached again after a rotation.
                keyTask = null;
            }

            @Override
            public void onProgress(String progress, Integer progressNumber) {
            }
        });

        // Only a task retained before a configuration change shows up here. Attaching it shows the
        // dialog again, and it also delivers a result the task reached while it had no listener.
        if(getLastCustomNonConfigurationInstance() != null && getLastCustomNonConfigurationInstance() instanceof KeyModuleTask) {
            keyTask = (KeyModuleTask)getLastCustomNonConfigurationInstance();
            taskManager.attachTask(keyTask);
        }

    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog and drops the manager's reference to this activity.
        taskManager.release();
        super.onDestroy();
    }

    protected void onDeviceError() {
        showToast(KeyModuleTask.deviceErrorMessage);
    }

    protected void onHashError() {
        showToast(KeyModuleTask.hashErrorMessage);
    }

    protected void onKeyError() {
        showToast(KeyModuleTask.keyErrorMessage);
    }

    protected void onMalformedKeyError() {
        showToast(malformedKeyText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        //detaching task from taskManager, manager object won't be retained
        taskManager.detachTask();
        // Returns null when no task is running, so the next onCreate attaches nothing.
        return keyTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog is dismissed only while a task is attached. onStart shows it again if the
        // task is still attached at that point.
        if (taskManager != null && taskManager.hasTask()) {
            taskManager.dismissDialog();
        }
    }

    protected void onServerError() {
        showToast(KeyModuleTask.serverErrorMessage);
    }

    @Override
    protected void onStart() { 
        super.onStart();
        // Null message and progress leave the dialog's contents as they are, but the call makes it
        // visible again.
        if(taskManager.hasTask()) {
            taskManager.onProgress(null, null);
        }
    }

    protected void onUnlockAllItems() {
        showToast(KeyModuleTask.allItemsUnlockedMessage);
    }

    protected void onUnlockSomeItems() {
        showToast(KeyModuleTask.someItemsUnlockedMessage);
    }

    public void showKeyUnlockDialog(String appName) {
        // Uses fixed English texts and no customizer.
        showKeyUnlockDialog(appName, "Unlock", "Type your key:", "Ok", "Cancel", MALFORMED_KEY_ERROR);
    }

    /**
     * Returns true only when a task was started, and the dialog relies on this to decide whether
     * to close. The key is trimmed before it is sent. A null verifyingKeyText makes the task use
     * its default progress message.
     */
    public boolean unlockWithKeyAsync(String appName, String key, String malformedKeyError, String verifyingKeyText) {
        boolean result = false;

        if(isUnlockKeyMalformed(key)) {
            onMalformedKeyError();
        } else {
            // The anonymous subclass forwards the task's callbacks to unlockAllItems and
            // unlockSomeItems. These run on the task's background thread, before the onUnlock
            // hooks run on the UI thread.
            keyTask = new KeyModuleTask(this, appName, key.trim(), verifyingKeyText) {

                @Override
                protected void onAllItemsUnlocked() {
                    unlockAllItems();
                }

                @Override
                protected void onSomeItemsUnlocked(List<Integer> items) {
                    unlockSomeItems(items);
                }
            };

            taskManager.runTask(keyTask);
            result = true;
        }

        return result;
    }

    /**
     * Override this method if further actions are needed when all items are unlocked
     */
    protected void unlockAllItems() {}
    /**
     * Override this method if further actions are needed when some items are unlocked
     */
    protected void unlockSomeItems(List<Integer> items) {}

    /**
     * Override this method to handle unlocking errors.
     * @return true if error handled, false otherwise to run base implementation of error handler
     */
    protected boolean handleUnlockError(KeyModuleResult result) {
        //For override
        return false;
    }

    /**
     * customize receives the builder before the dialog is created. onDialogCreated receives the
     * dialog once it is shown and its buttons are wired.
     */
    public interface DialogCustomizer {
        void customize(AlertDialog.Builder builder);
        void onDialogCreated(AlertDialog alertDialog);
    }

    public void showKeyUnlockDialog(String appName, String dialogTitle, String dialogText,
                                    String buttonOkText, String buttonCancelText, String malformedKeyError) {
        showKeyUnlockDialog(appName, dialogTitle, dialogText, buttonOkText, buttonCancelText, malformedKeyError, null);
    }

    public void showKeyUnlockDialog(String appName, String dialogTitle, String dialogText,
                                    String buttonOkText, String buttonCancelText, String malformedKeyError,
                                    DialogCustomizer dialogCustomizer) {
        showKeyUnlockDialog(appName, dialogTitle, dialogText, buttonOkText, buttonCancelText, malformedKeyError,
                null, dialogCustomizer);
    }

    public void showKeyUnlockDialog(final String appName, String dialogTitle, String dialogText,
                                    String buttonOkText, String buttonCancelText, final String malformedKeyError,
                                    final String verifyingKeyText, DialogCustomizer dialogCustomizer) {
        // Stored for onMalformedKeyError, which shows it when the entered key fails the format
        // check.
        malformedKeyText = malformedKeyError;

        AlertDialog.Builder builder;
        final EditText input = new EditText(this);

        builder = new AlertDialog.Builder(this)
            .setTitle(dialogTitle)
            .setMessage(dialogText)
            .setView(input)
            .setPositiveButton(buttonOkText, new DialogInterface.OnClickListener() {

                // This no-op listener only makes the builder add the button. Its real handler is
                // set after show().
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .setNegativeButton(buttonCancelText, null);



        if(dialogCustomizer != null) {
            dialogCustomizer.customize(builder);
        }

        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only after show(). Replacing its listener here also stops
        // the dialog from closing by itself on a click, so a malformed key leaves the dialog open
        // for correction.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Editable value = input.getText();
                // The dialog closes only when a task actually started.
                if (unlockWithKeyAsync(appName, value.toString(), malformedKeyError, verifyingKeyText)) {
                    dialog.dismiss();
                }
            }
        });

        Util.fixAlertDialogButtonsPosition(dialog);
        if(dialogCustomizer != null) {
            dialogCustomizer.onDialogCreated(dialog);
        }
    }

}
