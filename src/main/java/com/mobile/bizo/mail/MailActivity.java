package com.mobile.bizo.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * UWAGA!!!
 * Po dodaniu tej klasy do projektu nalezy dodać uprawnienie do Manifestu:</br>
 * &lt;uses-permission android:name="android.permission.INTERNET" /&gt;</br>
 *
 */
public abstract class MailActivity extends AdsWindowActivity {
	
	/**
	 * Domyślny tytuł nagłówka dla dialogu prosby o adres email
	 */
	public static final String MAIL_DIALOG_DEFAULT_TITLE = "Newsletter";
	
	/**
	 * Domyślna treść wiadomości dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_DEFAULT_MESSAGE = "If you want to receive information about our applications, please provide your email address.";
	
	/**
	 * Domyślna treść przycisku zatwierdzającego dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON = "Subscribe";
	
	/**
	 * Domyślna treść przycisku neutralnego dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON = "Later";
	
	/**
	 * Domyślna treść przycisku anulującego dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON = "No, thanks";
	
	/**
	 * Domyślna treść wiadomości o niepoprawnym adresie dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_INVALID_ADDRESS = "Email address seems to be invalid.";

	/**
	 * Domyślna treść wiadomości o przecjściu nadawania dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_SUCCESS = "Subscription has been successfully completed.";
	
	/**
	 * Domyślna treść wiadomości sieciowej dla dialogu prosby o adres email
	 */	
	public static final String MAIL_DIALOG_NETWORK_ERROR = "Network error while subscribing to newsletter. Check your Internet connection and try again.";
	
	private String title = MAIL_DIALOG_DEFAULT_TITLE;
	private String message = MAIL_DIALOG_DEFAULT_MESSAGE;
	private String positiveButtonText = MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON;
	private String neutralButtonText = MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON;
	private String negativeButtonText = MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON;
	private String invalidAddressText = MAIL_DIALOG_INVALID_ADDRESS;
	private String networkErrorText = MAIL_DIALOG_NETWORK_ERROR;
	private String successText = MAIL_DIALOG_SUCCESS;
	
	/**
	 * ID dla dialogu prosby o adres email
	 */	
	public static final int MAIL_DIALOG_ID = 1723948105;

	private static final String MAIL_PREFERENCES = "mail_preferences";	
	private static final String MAIL_HIDE_KEY = "mail_dialog_hide"; 

	private AlertDialog mailDialog;
	private EditText mailEditText;
	
	/**
	 * Wyświetla dialog prosby o adres email z ustawionymi flagami
	 */
	public void showMailDialog(String title, String message, String positiveButtonText, String neutralButtonText, String negativeButtonText,
			String invalidAddressText, String networkErrorText, String successText) {
		this.title = title;
		this.message = message;
		this.positiveButtonText = positiveButtonText;
		this.neutralButtonText = neutralButtonText;
		this.negativeButtonText = negativeButtonText;
		this.invalidAddressText = invalidAddressText;
		this.networkErrorText = networkErrorText;
		this.successText = successText;

		// showDialog builds the dialog once via onCreateDialog and calls onPrepareDialog on every
		// show, so mailDialog and mailEditText are set before the listener below is attached.
		showDialog(MAIL_DIALOG_ID);

		// The positive button is rewired after showDialog so a click validates first; the
		// builder's own listener would dismiss the dialog before any check ran.
		mailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isOnline()) {
					onNetworkError();
					return;
				}

				final Editable text = mailEditText.getText();

				// Only a whitespace-free text containing "@" passes; on failure the dialog stays
				// open so the user can correct it.
				if(isMailAddressCorrect(text)) {
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// The request runs off the UI thread because it does blocking network
							// I/O; the hide flag is set only when sendMailAddress reports success.
							if(sendMailAddress(text.toString().trim())) {
								setMailDialogHideFlag();
								showToast(MailActivity.this.successText);
							}
						}
					});
					
					thread.start();
					// The dialog is dismissed right after the thread starts, so success or error
					// is reported later by toast, never in the dialog.
					mailDialog.dismiss();
				} else {
					showToast(MailActivity.this.invalidAddressText);
				}
			}
		});
	}

	/**
	 * Wyświetla dialog prosby o adres email z wartościami domyślnymi
	 */	
	public void showMailDialog() {
		showMailDialog(
				MAIL_DIALOG_DEFAULT_TITLE,
				MAIL_DIALOG_DEFAULT_MESSAGE,
				MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON,
				MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON,
				MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON,
				MAIL_DIALOG_INVALID_ADDRESS,
				MAIL_DIALOG_NETWORK_ERROR,
				MAIL_DIALOG_SUCCESS
				);
	}
	
	/**
	 * Wyświetla dialog prosby o adres email jeśli flaga hide nie jest ustawiona
	 * 
	 * @return true jeśli dialog został wyświetlony lub false w przeciwnym wypadku
	 */	
	public boolean showMailDialogIfNotHidden(
			String title, String message, String positiveButtonText, String neutralButtonText, String negativeButtonText,
			String invalidAddressText, String networkErrorText, String successText
			) {
		// Once the flag is set, by a successful send or by the negative button, this never shows
		// the dialog again; nothing here clears it.
		if(isMailDialogHideFlagSet()) {
			return false;
		} else {
			showMailDialog(title, message, positiveButtonText, neutralButtonText, negativeButtonText,
					invalidAddressText, networkErrorText, successText);
			return true;
		}
	}

	/**
	 * Wyświetla dialog prosby o adres email z wartościami domyślnymi jeśli flaga hide nie jest ustawiona
	 * 
	 * @return true jeśli dialog został wyświetlony lub false w przeciwnym wypadku
	 */	
	public boolean showMailDialogIfNotHidden() {
		return showMailDialogIfNotHidden(
				MAIL_DIALOG_DEFAULT_TITLE,
				MAIL_DIALOG_DEFAULT_MESSAGE,
				MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON,
				MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON,
				MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON,
				MAIL_DIALOG_INVALID_ADDRESS,
				MAIL_DIALOG_NETWORK_ERROR,
				MAIL_DIALOG_SUCCESS
				);
	}

	/**
	 * Sprawdza czy flaga hide została ustawiona
	 */	
	public boolean isMailDialogHideFlagSet() {
		SharedPreferences preferences = getSharedPreferences(MAIL_PREFERENCES, MODE_PRIVATE);
		return preferences.getBoolean(MAIL_HIDE_KEY, false);
	}

	/**
	 * Ustawia flagę hide
	 */	
	private void setMailDialogHideFlag() {
		SharedPreferences preferences = getSharedPreferences(MAIL_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(MAIL_HIDE_KEY, true);
		// commit writes synchronously, which is acceptable here because this runs from the worker
		// thread or a dialog click.
		editor.commit();
	}
	
	/**
	 * Metoda jest wywoływana gdy wystąpi błąd sieciowy
	 *
	 * Wyświetla komunikat zdefiniowany w networkErrorText.
	 */	
	private void onNetworkError() {
		showToast(networkErrorText);
	}
	
	/**
	 * Sprawdza czy jest wolny dostęp do interentu
	 */	
	protected boolean isOnline() {
	    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

	    // A connecting network counts as online; the real request may still fail and is then
	    // reported by sendMailAddress.
	    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	        return true;
	    } else {
	        return false;   
	    }
	}

	/**
	 * Wysyła podany przez użytkownika adres email do serwera.
	 *
	 * @return true jeśli się powiodło, lub false w przeciwnym wypadku
	 */	
	private boolean sendMailAddress(String address) {
		try {
			String hash = getHash(address);
			
			// If MD5 is unavailable no request is made, yet the method still returns true and the
			// hide flag gets set.
			if(hash != null) {
				String applicationName = getAppName();
				String language = getLanguageForNewsletter();
				// Only the address is URL-encoded; the package name, hash and language code are
				// inserted as they are.
				String urlString = String.format("https://%s/emails/index.php?n=%s&k=%s&h=%s&j=%s", System.getProperty("bizo.server", "newsletter.example"), applicationName, URLEncoder.encode(address, "UTF-8"), hash, language);
				
				Log.d("test", "urlString=" + urlString);

				URL url = new URL(urlString);
				URLConnection connection = url.openConnection();
				// Each timeout is 9 seconds, so a stalled server blocks the worker thread for at
				// most about 18 seconds before failing.
				connection.setConnectTimeout(9000);
				connection.setReadTimeout(9000);
				connection.connect();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				
				String input;
				// The response body is read to the end but discarded; any response without an
				// exception counts as success.
				while((input = in.readLine()) != null) {
					@SuppressWarnings("unused")
					String result = input + "\n";
				}
			}

			return true;
		} catch (Exception e) {
			Log.e("MailActivity", "Exception while sending email address: " + e);
			
			// Any failure, including a timeout or an HTTP error thrown by getInputStream, shows
			// the network error toast from the worker thread via showToast.
			onNetworkError();
		}
		
		return false;
	}

	/**
	 *  Metoda używana podczas wysyłania do serwera
	 * */
	private String getAppName() {
		return this.getPackageName();
	}
	
	/**
	 *  Metoda używana podczas wysyłania do serwera
	 * */
	protected String getLanguageForNewsletter() {
    	return Locale.getDefault().getLanguage();
	}
	
	/**
	 *  Metoda używana podczas wysyłania do serwera
	 * */
    private String getHash(String text) {
    	String salt1 = "HASH_SALT_PREFIX_PLACEHOLDER";
    	String salt2 = "HASH_SALT_SUFFIX_PLACEHOLDER";
    	
        MessageDigest md = null;
        try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
        
        // The salts wrap the address before hashing, so the hash depends on the same salts on both
        // sides.
        md.update((salt1 + text + salt2).getBytes());
        byte[] digest = md.digest();
        BigInteger bigInt = new BigInteger(1, digest);
        
        // Pads the hex to twice the digest length, 32 characters for MD5's 16 bytes, keeping
        // leading zeros that BigInteger would drop.
        return String.format("%0" + (digest.length << 1) + "x", bigInt);
    }

	/**
	 * Metoda sprawdza czy podany tekst przypomina adres email!
	 * 
	 * @return true jeśli adres wygląda na poprawny
	 */	
	private boolean isMailAddressCorrect(final Editable editable) {
		if(editable == null) {
			return false;
		}

		String text = editable.toString().trim();
		
		if(!text.contains("@")) {
			return false;
		}
		
		// Any whitespace inside the trimmed text rejects it; surrounding spaces were removed first
		// and are allowed.
		if(Pattern.compile("\\s").matcher(text).find()) {
			return false;
		}

		return true;
	}

	/**
	 * Metoda pokazuje Toast
	 */	
	private void showToast(final String text) {
		// Toasts are posted to the UI thread because this is also called from the network thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog result = null; 
		
		if(id == MAIL_DIALOG_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			mailEditText = new EditText(this);
			builder.setView(mailEditText);

			mailDialog = builder
			.setTitle(title)
			.setMessage(message)

			.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setMailDialogHideFlag();
				}
			})
			.setNeutralButton(neutralButtonText, null)
			.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			})
			.create();


			result = mailDialog; 
		} else {
			result = super.onCreateDialog(id, args);
		}
		
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == MAIL_DIALOG_ID) {
			// The dialog is created once and reused, so texts from a later showMailDialog call
			// must be reapplied here; the neutral button keeps its first text.
			mailDialog.setTitle(title);
			mailDialog.setMessage(message);

			mailDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(positiveButtonText);
			mailDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(negativeButtonText);
		}
		
		super.onPrepareDialog(id, dialog, args);
	}
}
