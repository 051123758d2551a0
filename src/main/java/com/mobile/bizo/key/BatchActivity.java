package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.BillingLibV5Activity;
import com.mobile.bizo.common.Util;

/**
 * An activity which tries to unlock features using Batch API. 
 */
public abstract class BatchActivity extends BillingLibV5Activity {

	/** The BATCH_VERIFYING_UNLOCK_DIALOG_ID. Might be used in programmer's code. */
	protected final static int BATCH_VERIFYING_UNLOCK_DIALOG_ID = 1723948106;

	/**
	 * Set only when the dialog with BATCH_VERIFYING_UNLOCK_DIALOG_ID is created, and null until
	 * then.
	 */
	private ProgressDialog verifyingUnlockKeyDialog;
	
	/** The Enum FailReason contains possible fails why the unlocking might fail. */
	public enum FailReason { NETWORK_ERROR, INVALID_CODE, MISMATCH_CONDITIONS, API_NOT_AVAILABLE, UNEXPECTED_ERROR }
	
	/** The listener interface for receiving some unlocking message. Use an instance of this listener in {@link BatchActivity#unlockWithBatchCodeAsync(String, boolean, UnlockListener)}. */
	public interface UnlockListener {
		/** Called when unlocking is finished. */
		void onUnlockSuccess(String templateName);
		/** 
		 * Called when unlocking is failed. Return <code>true</code> if you handle this fail reason somehow or return <code>false</code> to use Batch activity's implementation of handling.
		 * @see BatchActivity#handleBatchError(FailReason)
		 * */		
		boolean onUnlockFailed(String templateName, FailReason reason);
		/** 
		 * Called when the template was previously unlocked.
		 * */		
		void onRestoreNeeded(String templateName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/** 
	 * Return the message template ({@link R.string#batch_veryfing} by default) shown while verifying unlocking with Batch API. 
	 */
	protected String getBatchVeryfingMessage() {
		return getString(R.string.batch_veryfing);
	}
	
	@Override
    protected Dialog onCreateDialog(int id, Bundle args) {
	  switch(id) {
	    case BATCH_VERIFYING_UNLOCK_DIALOG_ID:
	    	// The user can't cancel this dialog by touch or back, so code must dismiss it.
	    	verifyingUnlockKeyDialog = new ProgressDialog(this);
	    	verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
	    	verifyingUnlockKeyDialog.setCancelable(false);
	    	verifyingUnlockKeyDialog.setIndeterminate(true);
	    	verifyingUnlockKeyDialog.setMessage(getBatchVeryfingMessage());
	        return verifyingUnlockKeyDialog;
	    default:
	      return super.onCreateDialog(id, args);
	  }
  }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Shows unlock dialog where user should enter his code.
	 * Unlocking always fails with {@link FailReason#API_NOT_AVAILABLE}, which is passed to the listener
	 * or handled by {@link #handleBatchError(FailReason)}.
	 */
	public synchronized void showBatchUnlockDialog(final boolean iapMandatoryOnFail, final UnlockListener listener) {
		final EditText input = new EditText(this);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.batch_unlock_title)
				.setMessage(R.string.batch_unlock_message)
				.setView(input)
				.setPositiveButton(R.string.batch_unlock_unlock_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String enteredKey = input.getText().toString();
						if(enteredKey == null) {
							enteredKey = "";
						}

						// The entered key is passed as the listener's templateName argument.
						FailReason failReason = FailReason.API_NOT_AVAILABLE;
					    boolean errorHandled = false;

					    if(listener != null) {
					    	// A listener returning true suppresses the default toast from
					    	// handleBatchError.
					    	errorHandled = listener.onUnlockFailed(enteredKey, failReason);
					    }

					    if(!errorHandled) {
					    	handleBatchError(failReason);
					    }
					}
				})
				.setNegativeButton(R.string.batch_unlock_cancel_button, null).create();

		dialog.show();
		// Called after show(), because AlertDialog creates its buttons only when it is shown.
		Util.fixAlertDialogButtonsPosition(dialog);
	}
	
	/** A dummy implementation of unlocking. Override method to use Batch API. */
	public void unlockWithBatchCodeAsync(String code, final boolean iapMandatoryOnFail, final UnlockListener listener) {
		if (listener != null) {
			// The listener's return value is ignored here, so handleBatchError is never called
			// from this default.
			listener.onUnlockFailed(code, FailReason.API_NOT_AVAILABLE);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Called when batch feature couldn't be unlocked.
	 * @param failReason The reason why feature couldn't be unlocked.
	 */
	protected void handleBatchError(FailReason failReason) {
		// NETWORK_ERROR maps to the connection toast. INVALID_CODE and MISMATCH_CONDITIONS map to
		// the key toast. API_NOT_AVAILABLE and UNEXPECTED_ERROR map to the server toast.
		if(failReason == FailReason.NETWORK_ERROR) {
			onBatchConnectionError();
		} else if(failReason == FailReason.INVALID_CODE || failReason == FailReason.MISMATCH_CONDITIONS) {
			onBatchKeyError();
		} else {
			onBatchServerError();
		}
	}
	
	/** Returns true if Batch integration was enabled in this Activity. */
	protected boolean isBatchEnabled() {
		// False with the default getBatchKey. A subclass enables Batch by returning a non-null
		// key.
		return getBatchKey() != null;
	}

	/**
	 * Returns Batch key, or <code>null</code> if Batch is disabled.
	 */
	protected String getBatchKey() {
		return null;
	}

	/** Returns whether Batch offers should be restored. */
	protected boolean isBatchRestoreNeeded() {
		return true;
	}

	/** Restores Batch offers; does nothing by default. */
	protected void restoreBatchOffers() {
	}
	
	/** Shows a connection error toast. */
	protected void onBatchConnectionError() {
		showToastOnUI(getString(R.string.batch_unlock_connection_error));
	}
	
	/**
	 * Shows an invalid key toast.
	 */
	protected void onBatchKeyError() {
		showToastOnUI(getString(R.string.batch_unlock_key_error));
	}
	
	/** Shows a server error toast. */
	protected void onBatchServerError() {
		showToastOnUI(getString(R.string.batch_unlock_server_error));
	}
	
	/** Shows a toast about the unlocked feature. */
	protected void onBatchFeatureUnlocked(String templateName, boolean restore) {
		// The toast text also carries the template name and the restore flag.
		showToastOnUI(getString(R.string.batch_unlock_success) + " featureName=" + templateName + ", restored=" + restore);
	}
	
	/** Called when a Batch feature needs to be restored; does nothing by default. */
	protected void onBatchFeatureRestoreNeeded() {
	}
}
