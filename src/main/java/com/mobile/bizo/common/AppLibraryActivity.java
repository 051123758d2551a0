/*
 * Base activity that adds consent, age and upgrade dialogs plus runtime permission handling on top
 * of the billing activity. Consent flags and the chosen user age live in one private preferences
 * file, reached through static helpers so other code can query them with any Context. The managed
 * dialog callbacks build the cookies, GDPR and age dialogs by id. The show...IfNecessary methods
 * open a dialog only when the stored answer is missing, and for cookies and GDPR only when the
 * device country, or an unknown country, requires it. Upgrade dialogs send the buy button to
 * Amazon or regular billing, and an optional unlock button starts a batch unlock with a key-based
 * fallback; permission requests get rolling request codes whose callbacks
 * onRequestPermissionsResult consumes once.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AppLibraryActivity extends AmazonBillingActivity {
	/**
	 * Receives the raw arrays passed to onRequestPermissionsResult for a request made through
	 * requestPermissions; the two arrays are matched by index.
	 */
	public static interface PermissionCallback {
		public void onRequestPermissionResult(String[] permissions, int[] grantResults);
	}
	
	protected static final int UPGRADE_TO_FULL_VERSION_DIALOG_ID = 48912421;
	
	// Cookies
	protected static final int COOKIES_DIALOG_ID = 48912422;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; the GDPR and user age dialogs
	 * also take a Bundle of options.
	 */
	protected static final int GDPR_DIALOG_ID = 48912423;
	
	/**
	 * One preferences file holds the cookie, GDPR and personalized-ads flags and the user age, so
	 * all of them go through getCookiesPreferences.
	 */
	private static final String COOKIES_PREFERENCES_NAME = "CookiesPreferences";
	
	private static final String COOKIES_ACCEPTED_KEY = "Accepted";
	private static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
	private static final String PERSONALIZED_ADS_ACCEPTED_KEY = "personalizedAdsAccepted";
	
	/**
	 * Instance-state key recording whether the upgrade dialog was showing when state was saved;
	 * read back by isUpgradeDialogRestoreNeeded.
	 */
	private static final String RESTORE_UPGRADE_DIALOG_SAVE_KEY = "restoreUpgradeDialog";
	
	/**
	 * GDPR dialog arg; true leaves out the personalized-data paragraph and the disagree button.
	 */
	private static final String GDPR_ONLY_TOS_KEY = "gdprOnlyToS";
	
	// User age restrictions
	protected static final int USER_AGE_DIALOG_ID = 48912424;
	
	private static final String RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY = "restoreSelectedUserAgePosition";
	
	/**
	 * Stores the enum constant's name, so renaming a UserAge constant makes saved values
	 * unreadable and getUserAge then returns null.
	 */
	private static final String USER_AGE_SAVE_KEY = "userAge";
	
	/**
	 * showUserAgeDialog args: cancelable is applied in onPrepareDialog on every showing, selection
	 * only in onCreateDialog.
	 */
	private static final String USER_AGE_ARGS_CANCELABLE = "cancelable";
	private static final String USER_AGE_ARGS_SELECTION = "selection";
	
	// Permission requests
	private static final int MAX_PERMISSION_REQUEST_CODE = 1024;
	
	/**
	 * Last dialog built by showUpgradeToFullVersionDialog; null until one is shown, which
	 * onDestroy and onSaveInstanceState tolerate by catching the resulting exception.
	 */
	protected AlertDialog upgradeDialog;
	
	/**
	 * Index into UserAge.values() of the row ticked in the age dialog, or -1 for none; saved in
	 * instance state so a recreated dialog keeps the tick.
	 */
	protected int selectedUserAgePosition = -1;
	
	/**
	 * Pending permission callbacks by request code; each entry is removed when its result arrives,
	 * and a null callback may be stored, as the snackbar path does.
	 */
	private Map<Integer,PermissionCallback> permissionCallbacks = new HashMap<Integer,PermissionCallback>();
	
	/**
	 * Next request code to hand out, cycling through 0 to MAX_PERMISSION_REQUEST_CODE - 1.
	 */
	private int nextPermissionRequestCode;
	
	/**
	 * Set when a batch unlock failed and a key-based fallback was started; handleUnlockError
	 * reports it and clears it.
	 */
	protected BatchActivity.FailReason batchUnlockFailReason;
	
	/**
	 * Age brackets in the order the age dialog lists them; list positions are ordinals, so
	 * position 0 is _18_AND_MORE.
	 */
	public static enum UserAge {
		_18_AND_MORE(R.string.userage_18_more),
		_16_17(R.string.userage_16_17),
		_12_15(R.string.userage_12_15),
		_7_11(R.string.userage_7_11),
		_0_6(R.string.userage_0_6);
		
		public final int labelResId;
		
		private UserAge(int labelResId) {
			this.labelResId = labelResId;
		}
		
		/**
		 * Only the top bracket counts as adult.
		 */
		public boolean isAdult() {
			return this == _18_AND_MORE;
		}
	};
	
	/**
	 * Lowercase two-letter country codes; isCookiesRequired lowercases the device country before
	 * matching against them.
	 */
	public static final String[] EU_COUNTRIES = new String[] {
		"at",
		"be",
		"bg",
		"hr",
		"cy",
		"cz",
		"dk",
		"ee",
		"fi",
		"fr",
		"de",
		"gr",
		"hu",
		"ie",
		"it",
		"lv",
		"lt",
		"lu",
		"mt",
		"nl",
		"pl",
		"pt",
		"ro",
		"sk",
		"si",
		"es",
		"se",
		"gb",
	};
	
	private static SharedPreferences getCookiesPreferences(Context context) {
		return context.getSharedPreferences(COOKIES_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
    /**
     * Consent is required when the telephony country is in EU_COUNTRIES; for example "FR" becomes
     * "fr" and matches, while "US" does not. Locale.US keeps the lowercasing independent of the
     * device language.
     */
    public static boolean isCookiesRequired(Context context) {
    	String userCountry = LocaleHelper.getUserCountryFromTelephony(context);
    	if (userCountry == null) {
    		// an unknown country is treated as one that requires consent
    		return true;
    	}
    	return Arrays.asList(EU_COUNTRIES).contains(userCountry.toLowerCase(Locale.US));
    }
    
    public static boolean isCookiesAccepted(Context context) {
    	// Defaults to false, so a fresh install counts as not accepted; the GDPR and ads flags
    	// below follow the same default.
    	return getCookiesPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
    }
    
    public static void setCookiesAccepted(Context context, boolean accepted) {
    	getCookiesPreferences(context).edit().putBoolean(COOKIES_ACCEPTED_KEY, accepted).apply();
    }
    
    /**
     * GDPR uses the same country test as cookies, so an unknown country requires it too.
     */
    public static boolean isGDPRRequired(Context context) {
    	return isCookiesRequired(context);
    }
    
    public static boolean isGDPRAccepted(Context context) {
    	return getCookiesPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
    }
    
    public static void setGDPRAccepted(Context context, boolean accepted) {
    	getCookiesPreferences(context).edit().putBoolean(GDPR_ACCEPTED_KEY, accepted).apply();
    }
    
    public static boolean isPersonalizedAdsAccepted(Context context) {
    	return getCookiesPreferences(context).getBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, false);
    }
    
    public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
    	getCookiesPreferences(context).edit().putBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, accepted).apply();
    }

	/**
	 * True only when a saved state exists and recorded a showing upgrade dialog; a first launch
	 * returns false.
	 */
	protected boolean isUpgradeDialogRestoreNeeded(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return savedInstanceState.getBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, false);
		} else {
			return false;
		}
	}
	
	/**
	 * When nothing is stored, or the stored name is no longer a constant, valueOf throws
	 * IllegalArgumentException, which maps to null meaning the age is still unknown.
	 */
	public static UserAge getUserAge(Context context) {
		try {
			return UserAge.valueOf(getCookiesPreferences(context).getString(USER_AGE_SAVE_KEY, ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * An unknown age counts as not adult.
	 */
	public static boolean isUserAdult(Context context) {
		UserAge userAge = getUserAge(context);
		return userAge != null && userAge.isAdult();
	}
	
	/**
	 * userAge must not be null, since its name() is what gets stored.
	 */
	public static void setUserAge(Context context, UserAge userAge) {
		getCookiesPreferences(context).edit().putString(USER_AGE_SAVE_KEY, userAge.name()).apply();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores the pending age row so a recreated age dialog shows the same tick.
		if (savedInstanceState != null) {
			selectedUserAgePosition = savedInstanceState.getInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, -1);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == COOKIES_DIALOG_ID) {
			return createCookiesInfoDialog(this);
		} else if (id == GDPR_DIALOG_ID) {
			boolean onlyToS = args != null && args.getBoolean(GDPR_ONLY_TOS_KEY, false);
			return createGDPRDialog(this, onlyToS);
		} else if (id == USER_AGE_DIALOG_ID) {
			boolean selection = args != null ? args.getBoolean(USER_AGE_ARGS_SELECTION, false) : false;
			return createUserAgeDialog(this, getUserAgeDialogListElementTextColor(), selection);
		}
        
        return super.onCreateDialog(id, args);
	}
	
	/**
	 * Hook for subclasses; null keeps the list rows' default text color.
	 */
	protected Integer getUserAgeDialogListElementTextColor() {
		return null;
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
        // upgradeDialog is null when no upgrade dialog was shown; any exception from dismissing is
        // swallowed so destruction goes on.
        try {
        	upgradeDialog.dismiss();
        } catch (Throwable e) {
        	// ignored
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	// Stays false when no upgrade dialog exists, because the null access throws into the
    	// catch.
    	boolean upgradeDialogShowing = false;
    	try {
    		upgradeDialogShowing = upgradeDialog.isShowing();
    	} catch (Throwable e) {
    		// ignored
    	}
    	outState.putBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, upgradeDialogShowing);
    	outState.putInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, selectedUserAgePosition);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	super.onPrepareDialog(id, dialog, args);
		// Runs on every showing, so cancelability follows the latest showUserAgeDialog args;
		// without args the dialog cannot be cancelled.
		if (id == USER_AGE_DIALOG_ID) {
			dialog.setCancelable(args != null ? args.getBoolean(USER_AGE_ARGS_CANCELABLE, false) : false);
		}
    	if (dialog instanceof AlertDialog) {
    		Util.fixAlertDialogButtonsPosition((AlertDialog) dialog);
    	}
    }
    
    public static AlertDialog createCookiesInfoDialog(final Activity context) {
    	return createCookiesInfoDialog(context, R.string.info_popup_message, android.R.string.ok);
    }
    
    /**
     * Only the positive button records acceptance; cancelling with back finishes the activity, and
     * touches outside are ignored so the user must answer.
     */
    public static AlertDialog createCookiesInfoDialog(final Activity context, int messageResId, int buttonMessage) {
    	final AlertDialog dialog = new AlertDialog.Builder(context)
    		.setMessage(messageResId)
    		.setPositiveButton(buttonMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setCookiesAccepted(context, true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					context.finish();
				}
			})
			.create();
    	
    	dialog.setCanceledOnTouchOutside(false);
    	
    	// The message view exists only once the dialog is shown, so link handling is installed
    	// here, making links in the message clickable.
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    		
    		@Override
    		public void onShow(DialogInterface dialogInterface) {
    			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
    			textView.setMovementMethod(LinkMovementMethod.getInstance());
    		}
    	});
    	
    	return dialog;
    }
    
    public static AlertDialog createGDPRDialog(final Activity activity) {
    	return createGDPRDialog(activity, false);
    }
    
    public static AlertDialog createGDPRDialog(final Activity activity, final boolean onlyToS) {
    	// The application's privacy policy URL is inserted into the HTML message; in full mode a
    	// personalized-data paragraph is appended after a blank line.
    	String privacyPolicyUrl = ((AppLibraryApp)activity.getApplication()).getPrivacyPolicyUrl();
    	
    	CharSequence message = Html.fromHtml(activity.getString(R.string.gdpr_message, privacyPolicyUrl));
    	if(!onlyToS) {
    		message = TextUtils.concat(message, "\n\n", Html.fromHtml(activity.getString(R.string.gdpr_personalized_data)));
    	}
    	
    	// Not cancelable, so one of the buttons must be pressed.
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity)
    			.setMessage(message)
    			.setPositiveButton(R.string.gdpr_agree, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Agreeing accepts GDPR and, unless onlyToS, personalized ads; in onlyToS
    					// mode the ads flag keeps its stored value.
    					setGDPRAccepted(activity, true);
    					if(!onlyToS) {
    						setPersonalizedAdsAccepted(activity, true);
    					}
    					
    					if(activity instanceof AppLibraryActivity) {
    						((AppLibraryActivity)activity).onGDPRAccepted();
    					}
    				}
    			})
    			.setCancelable(false);
    	
    	if(!onlyToS) {
    		builder.setNegativeButton(R.string.gdpr_disagree, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Disagreeing still marks GDPR as answered, so the dialog is not offered
					// again, but stores personalized ads as refused.
					setGDPRAccepted(activity, true);
					setPersonalizedAdsAccepted(activity, false);
					
					if(activity instanceof AppLibraryActivity) {
						((AppLibraryActivity)activity).onGDPRAccepted();
					}
				}
			});
    	}
    	
    	final AlertDialog dialog = builder.create();

    	dialog.setCanceledOnTouchOutside(false);
    	
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    		
    		@Override
    		public void onShow(DialogInterface dialogInterface) {
    			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
    			textView.setMovementMethod(LinkMovementMethod.getInstance());
    		}
    	});
    	
    	return dialog;
    }
    
	public AlertDialog createUserAgeDialog() {
		return createUserAgeDialog(this, getUserAgeDialogListElementTextColor());
	}
	
	public static AlertDialog createUserAgeDialog(Activity activity) {
		return createUserAgeDialog(activity, null);
	}
	
	public static AlertDialog createUserAgeDialog(Activity activity, Integer listElementTextColor) {
		return createUserAgeDialog(activity, listElementTextColor, false);
	}
	
	/**
	 * Builds a single-choice list of UserAge rows; with selection true the stored age is
	 * pre-ticked, overriding any position carried by the activity.
	 */
	public static AlertDialog createUserAgeDialog(Activity activity, Integer listElementTextColor, boolean selection) {
		final ListView ageListView = new ListView(activity);
		ageListView.setScrollbarFadingEnabled(false);
		final UserAge[] ages = UserAge.values();
		// One-element array so the adapter and listeners can change a shared selection; it starts
		// from the activity's pending position, or -1 for a plain Activity.
		final Integer[] selectedPosition = new Integer[] { activity instanceof AppLibraryActivity ? ((AppLibraryActivity)activity).selectedUserAgePosition : -1 };
		
		if (selection) {
			UserAge userAge = getUserAge(activity);
			
			// Finds the stored age's index; if none is stored, userAge is null and the initial
			// position stays.
			for (int i = 0; i < ages.length; i++) {
				if (ages[i] == userAge) {
					selectedPosition[0] = i;
				}
			}
		}

		final ArrayAdapter<UserAge> ageListAdapter = new ArrayAdapter<UserAge>(activity, android.R.layout.simple_list_item_single_choice, ages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The default adapter text would be the enum name, so each row gets its label
				// resource and its tick from the shared position.
				CheckedTextView item = (CheckedTextView)super.getView(position, convertView, parent);
				item.setText(ages[position].labelResId);
				if(listElementTextColor != null) {
					item.setTextColor(listElementTextColor);
				}
				item.setChecked(selectedPosition[0] == position);
				return item;
			}
		};
		ageListView.setAdapter(ageListAdapter);
		ageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tap is copied to the activity field so it survives recreation, and the list
				// is redrawn to move the tick.
				selectedPosition[0] = position;
				if(activity instanceof AppLibraryActivity) {
					((AppLibraryActivity)activity).selectedUserAgePosition = position;
				}
				ageListAdapter.notifyDataSetChanged();
			}
		});

		// The OK listener given here is null; the real handler is attached in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(R.string.userage_message).setView(ageListView).setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Replacing the button's own click listener stops the automatic dismiss, so the
				// dialog stays open with a toast when no row is ticked.
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserAge userAge = selectedPosition[0] >= 0 ? ages[selectedPosition[0]] : null;

						if (userAge == null) {
							Toast.makeText(activity, R.string.userage_none_selected, Toast.LENGTH_SHORT).show();
						} else {
							// On a valid choice the age is stored, the pending position reset to
							// -1 so later dialogs start clear, the hook called, and only then the
							// dialog closed.
							setUserAge(activity, userAge);
							if(activity instanceof AppLibraryActivity) {
								((AppLibraryActivity)activity).selectedUserAgePosition = -1;
								((AppLibraryActivity)activity).onUserAgeAcquired(userAge);
							}
							dialog.dismiss();
						}
					}
				});
				
				// Caps the list height so the dialog fits: 90% of the screen minus allowances for
				// title, message and button, never below a third of the screen. For a 2000 px
				// screen with those allowances coming to 160, 80 and 80 px, the cap is 1800 - 320
				// = 1480 px, above the 660 px floor.
				float screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
				
				int alertDialogHeight = (int) (screenHeight * 0.9f); // 90% of screen height
				float titleHeight = Util.pxFromDp(activity, 80);
				float messageHeight = Util.pxFromDp(activity, 40);
				float buttonHeight = Util.pxFromDp(activity, 40);
				int maxHeightLimit = (int) (screenHeight * 0.33f);
				int maxListViewHeight = Math.max(maxHeightLimit, (int) ((int) ((int) (alertDialogHeight - titleHeight) - messageHeight) - buttonHeight));
				
				// Only a list taller than the cap is shrunk; a shorter list keeps its height.
				if(ageListView.getHeight() > maxListViewHeight) {
					ViewGroup.LayoutParams listParams = ageListView.getLayoutParams();
					listParams.height = maxListViewHeight;
					ageListView.setLayoutParams(listParams);
				}
			}
		});
		
		return dialog;
	}
	
	/**
	 * Goes through showDialog so the dialog is managed by id and the args reach onCreateDialog and
	 * onPrepareDialog.
	 */
	public void showUserAgeDialog(boolean cancelable, boolean selection) {
		Bundle args = new Bundle();
		args.putBoolean(USER_AGE_ARGS_CANCELABLE, cancelable);
		args.putBoolean(USER_AGE_ARGS_SELECTION, selection);
		showDialog(USER_AGE_DIALOG_ID, args);
	}
	
	public boolean showCookiesInfoDialogIfNecessary() {
    	// Returns whether the dialog was shown; nothing is shown while the activity is finishing.
    	if (isCookiesRequired(this) && !isCookiesAccepted(this) && !isFinishing()) {
	    	showDialog(COOKIES_DIALOG_ID);
	    	return true;
	    }
    	
    	return false;
	}
	
	public boolean showGDPRDialogIfNecessary() {
		return showGDPRDialogIfNecessary(false);
	}
	
	public boolean showGDPRDialogIfNecessary(boolean onlyToS) {
		// Same gate as the cookies dialog but on the GDPR flag; onlyToS travels to onCreateDialog
		// in the args.
		if (isGDPRRequired(this) && !isGDPRAccepted(this) && !isFinishing()) {
	    	Bundle args = new Bundle();
	    	args.putBoolean(GDPR_ONLY_TOS_KEY, onlyToS);
	    	showDialog(GDPR_DIALOG_ID, args);
	    	return true;
	    }
    	
    	return false;
	}
	
	public boolean showUserAgeDialogIfNecessary() {
		// The age is asked regardless of country, in a dialog that cannot be cancelled and has no
		// preselection.
		if (getUserAge(this) == null && !isFinishing()) {
			showUserAgeDialog(false, false);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Hook for subclasses to vary the buy text per item; the default returns the same text for
	 * every item.
	 */
	protected String getUpgradeToFullVersionBuyMessage(String billingItemId) {
		return getString(R.string.upgrade_dialog_message_buy);
	}
	
	protected AlertDialog showUpgradeToFullVersionDialog(final String billingItemId) {
    	return showUpgradeToFullVersionDialog(billingItemId, null);
    }

	protected AlertDialog showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku) {
		// Plain buy dialog with no unlock button and no custom view.
		return showUpgradeToFullVersionDialog(billingItemId, amazonSku, false, false, null, null, null);
	}
	
	protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener, final String keyFallbackAppName) {
		return showUpgradeToFullVersionWithUnlockDialog(billingItemId, null, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName);
	}
	
    protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final String amazonSku, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener, final String keyFallbackAppName) {
		return showUpgradeToFullVersionDialog(billingItemId, amazonSku, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, null);
	}
    
    protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(final String billingItemId, final String amazonSku, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener, final String keyFallbackAppName, View customView) {
		return showUpgradeToFullVersionDialog(billingItemId, amazonSku, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, customView);
	}
	
	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult unlockResult) {
		// A pending batch failure takes precedence: it is reported through handleBatchError and
		// cleared so it is reported once; otherwise the parent decides.
		if(batchUnlockFailReason != null) {
			handleBatchError(batchUnlockFailReason);
			
			batchUnlockFailReason = null;
			return true;
		} else {
			return super.handleUnlockError(unlockResult);
		}
	}
    
    protected synchronized AlertDialog showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku, boolean showUnlockBtn, final boolean showUnlockVerifyingDialog, final BatchActivity.UnlockListener unlockListener, final String keyFallbackAppName, final View customView) {
    	String buyMsg = getUpgradeToFullVersionBuyMessage(billingItemId);
		// With showUnlockBtn the unlock text is appended to the buy message and an unlock neutral
		// button is added; otherwise neutralButtonText stays null and no neutral button appears.
		String message = showUnlockBtn ? (buyMsg + "\n\n" + getString(R.string.upgrade_dialog_message_unlock)) : buyMsg;
		
		String neutralButtonText = null;
		DialogInterface.OnClickListener unlockListenerClick = null;
    	if (showUnlockBtn) {
    		neutralButtonText = getString(R.string.upgrade_dialog_unlock);
    		unlockListenerClick = new DialogInterface.OnClickListener() {
    	    	
    	        @Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Wraps the caller's listener so a batch failure can fall back to a key unlock
    				// before the caller hears of it.
    				BatchActivity.UnlockListener listener = new BatchActivity.UnlockListener() {
    					
    					@Override
    					public void onUnlockSuccess(String unlockKey) {
    						if(unlockListener != null) {
    							unlockListener.onUnlockSuccess(unlockKey);
    						}
    					}
    					
    					@Override
    					public boolean onUnlockFailed(String unlockKey, BatchActivity.FailReason reason) {
    						// The fallback runs only with a fallback app name and a well-formed
    						// key; it stores the reason for handleUnlockError and returns true, so
    						// the caller's onUnlockFailed is skipped.
    						boolean fallbackFailed = keyFallbackAppName != null && !isUnlockKeyMalformed(unlockKey);
    						if(fallbackFailed) {
			    				batchUnlockFailReason = reason;
			    				unlockWithKeyAsync(keyFallbackAppName, unlockKey, "", getBatchVeryfingMessage());
			    				return true;
    						} else if(unlockListener != null) {
    							return unlockListener.onUnlockFailed(unlockKey, reason);
    						}
    						
    						return false;
    					}
    					
    					@Override
    					public void onRestoreNeeded(String unlockKey) {
    						if(unlockListener != null) {
    							unlockListener.onRestoreNeeded(unlockKey);
    						}
    					}
    				};
    				
    				showBatchUnlockDialog(showUnlockVerifyingDialog, listener);
    			}
    		};
    	}
    	
		return showUpgradeToFullVersionDialog(billingItemId, amazonSku, message, customView, neutralButtonText, unlockListenerClick);
	}

    /**
     * The built dialog is stored in upgradeDialog before showing so onDestroy and
     * onSaveInstanceState can reach it.
     */
    protected synchronized AlertDialog showUpgradeToFullVersionDialog(final String billingItemId, final String amazonSku, String message, View customView, String neutralButtonText, DialogInterface.OnClickListener neutralButtonListener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.upgrade_dialog_title)
    		.setPositiveButton(R.string.upgrade_dialog_buy, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Amazon billing is used only with an Amazon SKU, an Amazon store install and
					// Amazon billing enabled; every other case buys billingItemId.
					if(amazonSku != null && isAppFromAmazonAppStore() && isAmazonBillingEnabled()) {
						purchaseAmazonItem(amazonSku);
					} else {
						purchaseItem(billingItemId);
					}
				}
			})
			.setNegativeButton(R.string.upgrade_dialog_cancel, null);
		
    	// A custom view takes the place of the message, so the message text is not shown in that
    	// case.
    	if(customView != null) {
    		builder.setView(customView);
    	} else {
    		builder.setMessage(message);
    	}
		
		if(!TextUtils.isEmpty(neutralButtonText)) {
			builder.setNeutralButton(neutralButtonText, neutralButtonListener);
		}
		
    	upgradeDialog = builder.create();
        upgradeDialog.show();
        
        return upgradeDialog;
	}
    
    public boolean isPermissionGranted(String permission) {
    	return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
    
    public boolean isWriteExternalPermissionGranted() {
    	return isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    
    /**
     * When already granted, runs allowCallback at once and returns true, so allowCallback must be
     * non-null; otherwise requests the permission, returns false, and later runs whichever
     * callback matches the user's answer.
     */
    public boolean requestPermissionOrRun(final String permission, final Runnable allowCallback, final Runnable disallowCallback) {
    	if(isPermissionGranted(permission)) {
    		allowCallback.run();
    		return true;
    	} else {
    		requestPermissions(new PermissionCallback() {
				
				@Override
				public void onRequestPermissionResult(String[] permissions, int[] grantResults) {
					// Bounds the loop by the shorter array so mismatched or empty arrays cause no
					// out-of-range access; only the entry for this permission triggers a callback.
					for(int i=0; i<Math.min(permissions.length, grantResults.length); i++) {
						if(permissions[i].equals(permission)) {
							if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					    		if(allowCallback != null) {
					    			allowCallback.run();
					    		}
					    	} else {
					    		if(disallowCallback != null) {
					    			disallowCallback.run();
					    		}
					    	}
						}
					}
				}
			}, permission);
    		return false;
    	}
    }
    
    public boolean requestWriteExternalPermissionOrRun(Runnable allowCallback, Runnable disallowCallback) {
    	return requestPermissionOrRun(Manifest.permission.WRITE_EXTERNAL_STORAGE, allowCallback, disallowCallback);
	}
    
    public void requestPermissions(PermissionCallback callback, String... permissions) {
    	// Takes the next code and wraps after 1023: code 1023 is used and the following request
    	// gets 0. A callback still pending under a reused code is replaced.
    	int requestCode = nextPermissionRequestCode;
    	permissionCallbacks.put(requestCode, callback);
    	nextPermissionRequestCode = (requestCode + 1) % MAX_PERMISSION_REQUEST_CODE;
    	
		ActivityCompat.requestPermissions(this, permissions, requestCode);
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// remove makes each callback fire at most once; codes with no entry, or a stored null, are
		// ignored.
		PermissionCallback permissionCallback = permissionCallbacks.remove(requestCode);
		if(permissionCallback != null) {
			permissionCallback.onRequestPermissionResult(permissions, grantResults);
		}
	}
    
    public boolean showPermissionNeededSnackbar(final String permission, String message) {
    	return showPermissionNeededSnackbar(permission, message, null);
    }
    
    /**
     * Returns false without showing anything when the permission is held. Otherwise the action
     * asks again when the system says a rationale should be shown, or else opens the app's
     * settings screen; the request is made with no callback.
     */
    public boolean showPermissionNeededSnackbar(final String permission, String message, View parent) {
    	if(isPermissionGranted(permission)) {
    		return false;
    	}
    	
    	final boolean canRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale( this, permission);

    	Snackbar snackbar = Snackbar.with(this);
    	snackbar.type(SnackbarType.MULTI_LINE);
    	snackbar.text(message);
    	snackbar.actionLabel(R.string.permission_grant);
    	snackbar.actionListener(new ActionClickListener() {
			
			@Override
			public void onActionClicked(Snackbar snackbar) {
				if(canRequestPermission) {
					requestPermissions(null, permission);
				} else {
			    	startAppSettingsActivity();
				}
			}
		});
    	
    	snackbar.duration(Snackbar.SnackbarDuration.LENGTH_LONG);
    	
    	// A parent that is a ViewGroup hosts the snackbar; anything else, including null, uses the
    	// default placement.
    	if(parent instanceof ViewGroup) {
    		SnackbarManager.show(snackbar, (ViewGroup)parent);
    	} else {
	    	SnackbarManager.show(snackbar);
    	}
    	return true;
    }
    
    public boolean showWriteExternalPermissionNeededSnackbar(String message) {
    	return showPermissionNeededSnackbar(Manifest.permission.WRITE_EXTERNAL_STORAGE, message);
    }
    
    public boolean showWriteExternalPermissionNeededSnackbar(String message, View parent) {
    	return showPermissionNeededSnackbar(Manifest.permission.WRITE_EXTERNAL_STORAGE, message, parent);
    }
    
    /**
     * Opens this package's details screen; returns false when no activity handles that intent.
     */
    protected boolean startAppSettingsActivity() {
    	Intent appInfoIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appInfoIntent.setData(uri);
        try {
        	startActivity(appInfoIntent);
        } catch (ActivityNotFoundException e) {
        	return false;
        }
        
        return true;
    }
    
    /**
     * Called after the age dialog stores a choice; empty by default.
     */
    protected void onUserAgeAcquired(UserAge userAge) {
    	
    }
    
    /**
     * Called after either GDPR button stores an answer; empty by default.
     */
    protected void onGDPRAccepted() {
    	
    }
}
