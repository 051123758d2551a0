/*
 * Base activity that asks the user to rate the app in a managed star dialog and routes the answer.
 * A show method stores the texts, the low-rate limit, the finish flag and at most one follow-up (a
 * contact mail dialog or a feedback callback) in fields, then calls showDialog. onCreateDialog
 * builds the RateDialog and wires its buttons, and onPrepareDialog copies the stored texts onto
 * it. A high rating opens the store listing; a low one opens the follow-up or shows a toast.
 * First-run time, last-shown time and the ever-shown and hide flags live in a private preferences
 * file, and static accessors read them without an instance.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AsyncTaskHelper;

public abstract class RateActivity extends FragmentActivity {
	public static final String RATING_DEFAULT_TEXT = "Please rate this application. Thank you!";
	public static final String RATING_DEFAULT_LOW_RATE_TEXT = "Thank you!";
	public static final int RATING_DEFAULT_LOW_RATE_UPPER_LIMIT = 3;
	public static final int RATING_DEFAULT_LOW_RATE_DELAY_MS = 2000;
	public static final String RATING_DEFAULT_DONT_SHOW_TEXT = "Don't show it again";
	public static final String RATING_DEFAULT_RATE_BUTTON_TEXT = "Rate";
	
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog and onPrepareDialog act only on
	 * this id and defer every other id to the superclass.
	 */
	public static final int RATE_DIALOG_ID = 1723948103;
	/**
	 * Request code for the mail chooser started by the contact dialog; onActivityResult matches it
	 * to decide whether to finish the activity.
	 */
	public static final int RATE_CONTACT_REQUEST_CODE = 1913;
	
	/**
	 * The instance methods and the static accessors share this one private preferences file, so
	 * either can read what the other wrote.
	 */
	private static final String RATING_PREFERENCES = "rating_preferences";
	private static final String RATING_FIRST_RUN_TIME_KEY = "rating_first_run_time";
	private static final String RATING_LAST_SHOWN_TIME_KEY = "rating_last_shown_time";
	private static final String RATING_HIDE_KEY = "rating_hide";
	private static final String RATING_EVER_SHOWN_KEY = "rating_ever_shown";
	
	/**
	 * Reused on later shows, because onCreateDialog runs once for the dialog id; the button
	 * listeners read the star value from this instance.
	 */
	private RateDialog ratingDialog;
	
	private OnRateListener ratingListener = null;
	private String text = RATING_DEFAULT_TEXT;
	/**
	 * Ratings at or below this value count as low. With the default 3, ratings 1 to 3 take the
	 * low-rate path and 4 or 5 open the store.
	 */
	private int lowRateLimit = RATING_DEFAULT_LOW_RATE_UPPER_LIMIT;
	private String lowRateText = RATING_DEFAULT_LOW_RATE_TEXT;
	/**
	 * When true, each exit from the rating flow (rate, don't show, cancel, contact or feedback
	 * follow-up) ends with finish().
	 */
	private boolean finishActivity = false;
	private int lowRateDelayMs = RATING_DEFAULT_LOW_RATE_DELAY_MS;
	private String dontShowText = RATING_DEFAULT_DONT_SHOW_TEXT;
	private String rateButtonText = RATING_DEFAULT_RATE_BUTTON_TEXT;

	/**
	 * The public show methods set at most one of this and feedbackCallback; if both were set, the
	 * positive button would use the contact dialog.
	 */
	private LowRateDialogInfo contactDialogInfo;
	private FeedbackCallback feedbackCallback;
	
	/** Loads the AsyncTask class early; any failure is ignored. **/
	private void asyncTaskNoClassDefFoundWorkaround() {
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable e) {
		}
	}
	
	private long getRateFirstRunTime() {
		return getRateFirstRunTime(this);
	}
	
	private long getRateLastShownTime() {
		return getRateLastShownTime(this);
	}
	
	public static SharedPreferences getRatingPreferences(Context context) {
		return context.getSharedPreferences(RATING_PREFERENCES, Context.MODE_PRIVATE);
	}
	
	private void setRateDialogEverShownFlag() {
		Editor editor = getRatingPreferences(this).edit();
		editor.putBoolean(RATING_EVER_SHOWN_KEY, true);
		editor.commit();
	}
	
	/** Sets first run time if it wasn't set before.
	 * 
	 * @return True if this is first time that first run time was set, false - otherwise.
	 */
	private boolean setRateFirstRunTime() {
		// A stored value of -1 (the read default) means no time has been recorded yet. Once
		// written, the value is never overwritten here, so calling this on every onCreate keeps
		// the earliest time.
		long firstRunTime = getRateFirstRunTime();
		if(firstRunTime < 0) {
			Editor editor = getRatingPreferences(this).edit();
			editor.putLong(RATING_FIRST_RUN_TIME_KEY, System.currentTimeMillis());
			editor.commit();
			return true;
		}
		return false;
	}
	
	private void setRateLastShownTime() {
		Editor editor = getRatingPreferences(this).edit();
		editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * The fields are assigned before showDialog because onPrepareDialog reads them when the dialog
	 * is shown. The ever-shown flag and last-shown time are then committed at the moment the
	 * dialog is requested, whatever the user later picks.
	 */
	private void showRateAndOtherDialog(String text, 
			String lowRateText, 
			int lowRateLimit, 
			int lowRateDelayMs, 
			String dontShowText, 
			String rateButtonText, 
			boolean finishActivity, 
			FeedbackCallback feedbackCallback,
			LowRateDialogInfo contactDialogInfo) {		
		this.text = text;
		this.lowRateText = lowRateText;
		this.lowRateLimit = lowRateLimit;
		this.lowRateDelayMs = lowRateDelayMs;
		this.dontShowText = dontShowText;
		this.rateButtonText = rateButtonText;
		this.finishActivity = finishActivity;
		this.feedbackCallback = feedbackCallback;
		this.contactDialogInfo = contactDialogInfo;
		
		showDialog(RATE_DIALOG_ID);
		setRateDialogEverShownFlag();
		setRateLastShownTime();
	}
		
	/**
	 * Sends one analytics event: category "Feedback", the given action, the typed text as label
	 * and the rating as value. A null rating sends 0. For example, rating 2 with text "slow" sends
	 * label "slow" and value "2".
	 */
	public FeedbackCallback createFeedbackAnalyticsCallback(final Tracker tracker, final String action) {
		return new FeedbackCallback() {
			@Override
			public void onFeedbackObtained(String text, Integer rating) {
				HitBuilders.HitBuilder<HitBuilders.EventBuilder> builder = new HitBuilders.EventBuilder();
				
				builder.set("&ec", "Feedback");
				builder.set("&ea", action);
				builder.set("&el", text);
				builder.set("&ev", Long.toString(rating != null ? rating.intValue() : 0));
				
				tracker.send(builder.build());
			}
		};
	}
	
	/**
	 * Ignores the rating and sends only the text, with appName, in a background task run on the
	 * parallel executor; the send callback later gets the FeedbackResult on the UI thread.
	 */
	public FeedbackCallback createFeedbackDatabaseCallback(final String appName,
			final SendFeedbackDBTask.FeedbackSendCallback callback) {
		return new FeedbackCallback() {
			@Override
			public void onFeedbackObtained(String text, Integer rating) {
				SendFeedbackDBTask task = new SendFeedbackDBTask(getApplicationContext(), appName, text, callback);
				AsyncTaskHelper.executeAsyncTaskParallel(task, new Void[0]);
			}
		};
	}
	
	/**
	 * Same analytics event as createFeedbackAnalyticsCallback, with the action fixed to "Rating".
	 */
	public FeedbackCallback createRateFeedbackAnalyticsCallback(Tracker tracker) {
		return createFeedbackAnalyticsCallback(tracker, "Rating");
	}

	public long getSecondsSinceFirstAppRun() {
		return getSecondsSinceFirstAppRun(this);
	}

	public long getSecondsSinceRateLastShown() {
		return getSecondsSinceRateLastShown(this);
	}

	public boolean isHideFlagSet() {
		return isHideFlagSet(this);
	}
	
	public boolean isRateDialogEverShown() {
		return isRateDialogEverShown(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the mail chooser's request code is handled. The result code is ignored, so
		// returning from the chooser finishes the activity whenever finishActivity is set, whether
		// or not mail was sent.
		switch (requestCode) {
		case RATE_CONTACT_REQUEST_CODE:
			if(finishActivity) {
				finish();
			}
			break;
		default:
			break;
		}
		
		// The superclass still receives every result, including the handled code, so its own
		// dispatch keeps working.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		asyncTaskNoClassDefFoundWorkaround();

		// Setting this every time onCreate is called should be OK
		setRateFirstRunTime();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if(id == RATE_DIALOG_ID) {
			// Created only on the first showDialog for this id; the texts are applied later in
			// onPrepareDialog, so this method does not read the text fields.
			ratingDialog = new RateDialog(this);

			// A single-space label stands in for the real text, which onPrepareDialog sets through
			// getButton each time the dialog is shown.
			ratingDialog.setButton(DialogInterface.BUTTON_POSITIVE, " ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The float rating is truncated. With half-star steps, 3.5 becomes 3, which
					// with the default limit of 3 takes the low-rate path.
					int rating = (int)ratingDialog.getRatingBar().getRating();

					if(ratingListener != null) {
						ratingListener.onRate(rating, finishActivity);
					}

					// The branches are checked in order: store, then contact dialog, then feedback
					// dialog, then a plain toast. With limit 3, a rating of 4 opens the store, and
					// a rating of 2 with contactDialogInfo set opens the contact dialog.
					if(rating > lowRateLimit) {
						rateApp(null);
						if(finishActivity) {
							finish();
						}
					} else if(contactDialogInfo != null) {
						showContactDialog(contactDialogInfo, finishActivity);
					} else if(feedbackCallback != null) {
						showRateFeedbackDialog(rating, finishActivity);
					} else {
						Toast.makeText(getApplication(), lowRateText, Toast.LENGTH_SHORT).show();

						if(finishActivity) {
							finish();
						}
					}

					// Every positive outcome, low ratings included, sets the hide flag before the
					// rating dialog is dismissed; a follow-up dialog opened above stays on screen.
					setRateDialogHideFlag(true);
					dismissDialog(RATE_DIALOG_ID);
				}
			});

			ratingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, " ", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Don't show" also sets the hide flag, while cancelling with back, handled
					// below, leaves it unchanged and only finishes the activity when requested.
					setRateDialogHideFlag(true);
					dismissDialog(RATE_DIALOG_ID);
					
					if(finishActivity) {
						finish();
					}
				}
			});

			ratingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(finishActivity) {
						finish();
					}
				}
			});
			
			return ratingDialog;
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == RATE_DIALOG_ID) {
			// Runs on each show, so the texts from the latest show call replace earlier ones on
			// the reused dialog.
			ratingDialog.getMessageTextView().setText(text);
			ratingDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(rateButtonText);
			ratingDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(dontShowText);
		}
		
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Puts a dummy value into the saved state bundle (workaround for bug 19917).
	 */
	private final static String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
	private final static String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns false, starting nothing, when no installed activity handles the market URI. A null
	 * requestCode starts the store with startActivity; otherwise it is started for a result with
	 * that code.
	 */
	protected boolean rateApp(Integer requestCode) {
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		
		/* Some devices might have no application to handle market URI, in which case false is returned */
		if(getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
			if(requestCode != null) {
				startActivityForResult(goToMarket, requestCode.intValue());
			} else {
				startActivity(goToMarket);
			}
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must be called on a thread that
	 * has one, normally the main thread; finish() runs after delayMs milliseconds.
	 */
	protected void scheduleActivityFinishing(int delayMs) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, delayMs);
	}

	public void setOnRateListener(OnRateListener ratingListener) {
		this.ratingListener = ratingListener;
	}

	public void setRateDialogHideFlag(boolean value) {
		setRateDialogHideFlag(this, value);
	}

	/**
	 * Title, message and button labels come from the resource ids in info. The contact button
	 * opens a mail chooser addressed to info.mailAddress with info.mailSubject. If no mail client
	 * exists, a toast is shown and the activity may finish. The cancel button only closes the
	 * dialog.
	 */
	protected void showContactDialog(final LowRateDialogInfo info, final boolean finishActivity) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(info.titleResId)
				.setMessage(info.messageResId)
				.setPositiveButton(info.contactButtonResId, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
		    			Intent email = new Intent(Intent.ACTION_SEND);
						email.setType("message/rfc822");
						email.putExtra(Intent.EXTRA_EMAIL, new String[] { info.mailAddress });
						email.putExtra(Intent.EXTRA_SUBJECT, info.mailSubject);

		    			try {
		    				startActivityForResult(Intent.createChooser(email, "Send mail..."), RATE_CONTACT_REQUEST_CODE);
		    			} catch(ActivityNotFoundException ex) {
		    				Toast.makeText(RateActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		    				if(finishActivity) {
		    					finish();
		    				}
		    			}
					}
				}).setNegativeButton(info.cancelButtonResId, null).create();
		alertDialog.show();
	}

	public void showFeedbackDialog(final int rating, final FeedbackCallback feedbackCallback, String title, String hint,
			String positive, final String confirmToast, final boolean finishActivity) {
		// The positive button passes the typed text, possibly empty, and the rating to
		// feedbackCallback, then shows confirmToast. The dismiss listener finishes the activity
		// after any close, positive or cancel alike, when finishActivity is set.
		final EditText feedbackView = new EditText(this);
		feedbackView.setMinLines(4);
		feedbackView.setHint(hint);
		
    	AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title)
    			.setView(feedbackView)
                .setPositiveButton(positive, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = feedbackView.getText().toString();
						
						feedbackCallback.onFeedbackObtained(text, Integer.valueOf(rating));
						Toast.makeText(getApplication(), confirmToast, Toast.LENGTH_SHORT).show();
					} 
				}).setNegativeButton(android.R.string.cancel, null).create();
    	
    	alertDialog.setOnDismissListener(new OnDismissListener() {
    		@Override
    		public void onDismiss(DialogInterface dialog) {
    			if(finishActivity) {
    				finish();
    			}
    		}
		});
    	
        alertDialog.show();
	}
	
	/**
	 * Uses the default texts, limit and delay; a low rating leads to the contact dialog built from
	 * contactDialogInfo.
	 */
	public void showRateAndContactDialog(boolean finishActivity, LowRateDialogInfo contactDialogInfo) {	
		showRateAndContactDialog(RATING_DEFAULT_TEXT, 
				RATING_DEFAULT_LOW_RATE_TEXT, 
				RATING_DEFAULT_LOW_RATE_UPPER_LIMIT, 
				RATING_DEFAULT_LOW_RATE_DELAY_MS, 
				RATING_DEFAULT_DONT_SHOW_TEXT, 
				RATING_DEFAULT_RATE_BUTTON_TEXT, 
				finishActivity,
				contactDialogInfo);
	}
	
	/**
	 * Uses the default texts, limit and delay; a low rating leads to the feedback dialog that
	 * reports to callback.
	 */
	public void showRateAndFeedbackDialog(boolean finishActivity, FeedbackCallback callback) {
		showRateAndFeedbackDialog(RATING_DEFAULT_TEXT, 
				RATING_DEFAULT_LOW_RATE_TEXT, 
				RATING_DEFAULT_LOW_RATE_UPPER_LIMIT, 
				RATING_DEFAULT_LOW_RATE_DELAY_MS, 
				RATING_DEFAULT_DONT_SHOW_TEXT, 
				RATING_DEFAULT_RATE_BUTTON_TEXT, 
				finishActivity,
				callback);
	}
	
	/**
	 * Uses all defaults with no follow-up, so a low rating only shows the low-rate toast.
	 */
	public void showRateDialog(boolean finishActivity) {
		showRateDialog(RATING_DEFAULT_TEXT,
				RATING_DEFAULT_LOW_RATE_TEXT,
				RATING_DEFAULT_LOW_RATE_UPPER_LIMIT,
				RATING_DEFAULT_LOW_RATE_DELAY_MS,
				RATING_DEFAULT_DONT_SHOW_TEXT,
				RATING_DEFAULT_RATE_BUTTON_TEXT,
				finishActivity);
	}
	
	/**
	 * The stored lowRateText is reused as the toast shown after feedback is submitted.
	 */
	protected void showRateFeedbackDialog(int rating, boolean finishActivity) {
		showFeedbackDialog(rating, 
				feedbackCallback,
				getString(R.string.feedback_title),
				getString(R.string.feedback_rate_hint),
				getString(R.string.feedback_confirm),
				lowRateText,
				finishActivity);
	}
	
	private static long getRateFirstRunTime(Context context) {
		return getRatingPreferences(context).getLong(RATING_FIRST_RUN_TIME_KEY, -1);
	}
	
	private static long getRateLastShownTime(Context context) {
		return getRatingPreferences(context).getLong(RATING_LAST_SHOWN_TIME_KEY, -1);
	}

	/**
	 * If no first-run time was stored, the -1 default makes this about the current time in seconds
	 * since the epoch rather than an app age.
	 */
	public static long getSecondsSinceFirstAppRun(Context context) {
		return (System.currentTimeMillis() - getRateFirstRunTime(context)) / 1000;
	}
	
	/**
	 * Before the dialog was ever shown, the -1 default likewise yields about the current epoch
	 * seconds.
	 */
	public static long getSecondsSinceRateLastShown(Context context) {
		return (System.currentTimeMillis() - getRateLastShownTime(context)) / 1000;
	}
	
	public static boolean isHideFlagSet(Context context) {
		return getRatingPreferences(context).getBoolean(RATING_HIDE_KEY, false);
	}

	public static boolean isRateDialogEverShown(Context context) {
		return getRatingPreferences(context).getBoolean(RATING_EVER_SHOWN_KEY, false);
	}
	
	/**
	 * commit writes synchronously, so a later read in the same process sees the new value.
	 */
	public static void setRateDialogHideFlag(Context context, boolean value) {
		Editor editor = getRatingPreferences(context).edit();
		editor.putBoolean(RATING_HIDE_KEY, value);
		editor.commit();
	}

	public void showRateAndContactDialog(String text,
			String lowRateText,
			int lowRateLimit,
			int lowRateDelayMs,
			String dontShowText,
			String rateButtonText,
			boolean finishActivity,
			LowRateDialogInfo contactDialogInfo) {
		showRateAndOtherDialog(text, 
				lowRateText, 
				lowRateLimit, 
				lowRateDelayMs, 
				dontShowText, 
				rateButtonText, 
				finishActivity, 
				null, 
				contactDialogInfo);
	}

	public void showRateAndFeedbackDialog(String text,
			String lowRateText,
			int lowRateLimit,
			int lowRateDelayMs,
			String dontShowText,
			String rateButtonText,
			boolean finishActivity,
			FeedbackCallback callback) {
		showRateAndOtherDialog(text, 
				lowRateText, 
				lowRateLimit, 
				lowRateDelayMs, 
				dontShowText, 
				rateButtonText, 
				finishActivity, 
				callback, 
				null);
	}
	
	/**
	 * Shorthand keeping the default delay, "Don't show" text and button label, with no follow-up.
	 */
	public void showRateDialog(String text, String lowRateText, int lowRateLimit, boolean finishActivity) {
		showRateDialog(text, 
				lowRateText, 
				lowRateLimit,
				RATING_DEFAULT_LOW_RATE_DELAY_MS,
				RATING_DEFAULT_DONT_SHOW_TEXT,
				RATING_DEFAULT_RATE_BUTTON_TEXT,
				finishActivity);
	}

	/**
	 * Routes through showRateAndFeedbackDialog with a null callback, so neither follow-up is set.
	 */
	public void showRateDialog(String textSt, String lowRateText, int lowRateLimit, int lowRateDelayMs, String dontShowText, String rateButtonText,	boolean finishActivity) {
		showRateAndFeedbackDialog(textSt, 
				lowRateText, 
				lowRateLimit, 
				lowRateDelayMs, 
				dontShowText, 
				rateButtonText, 
				finishActivity,
				null);
	}
	
	/**
	 * Resource ids for the contact dialog's title, message and buttons, plus the mail recipient
	 * and subject used by the contact button.
	 */
	public static class LowRateDialogInfo {
		public final int titleResId;
		public final int messageResId;
		public final int contactButtonResId;
		public final int cancelButtonResId;
		public final String mailAddress;
		public final String mailSubject;
		
		/**
		 * Uses the library's own contact strings and the platform cancel label, so only the mail
		 * fields need to be supplied.
		 */
		public LowRateDialogInfo(String mailAddress, String mailSubject) {
			this(R.string.rate_contact_title, 
					R.string.rate_contact_message, 
					R.string.rate_contact_contact, 
					android.R.string.cancel, 
					mailAddress,
					mailSubject);
		}
		
		public LowRateDialogInfo(int titleResId, 
				int messageResId, 
				int contactButtonResId, 
				int cancelButtonResId, 
				String mailAddress,
				String mailSubject) {
			this.titleResId = titleResId;
			this.messageResId = messageResId;
			this.contactButtonResId = contactButtonResId;
			this.cancelButtonResId = cancelButtonResId;
			this.mailAddress = mailAddress;
			this.mailSubject = mailSubject;
		}
	}
	
	/**
	 * Called on the UI thread from the feedback dialog's positive button with the typed text and
	 * the star rating.
	 */
	public interface FeedbackCallback {
		public void onFeedbackObtained(String text, Integer rating);
	}
}
