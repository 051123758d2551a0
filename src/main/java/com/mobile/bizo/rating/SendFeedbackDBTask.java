/*
 * Background task that sends one piece of feedback text to a remote feedback endpoint and reports
 * a FeedbackResult. doInBackground checks the input, builds an MD5 over salted text, sends the
 * text with that hash over HTTPS and classifies the answer. onPostExecute then passes the result
 * to the callback on the UI thread. Each instance carries one feedback text and runs once.
 */
package com.mobile.bizo.rating;

import android.content.Context;
import android.os.AsyncTask;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.net.URLEncoder;

public class SendFeedbackDBTask extends AsyncTask<Void, Void, Void> {
	private static final String ANSWER_OK = "OK";
	/**
	 * Only this many leading characters of the feedback enter the hash. For example, "Great app,
	 * thanks" contributes "Great app,".
	 */
	private static final int HASH_FEEDBACK_PREFIX_LENGTH = 10;
	
	private FeedbackSendCallback callback;
	private Context context;
	private String appName;
	private String feedback;
	private FeedbackResult result;
	
	public SendFeedbackDBTask(Context context, String appName, String feedback, FeedbackSendCallback callback) {
		this.context = context;
		this.appName = appName;
		this.feedback = feedback;
		this.callback = callback;
	}
	
	/**
	 * The host comes from the "bizo.server" system property, with a default. The feedback is
	 * URL-encoded as UTF-8, while appName and hash are inserted unencoded. An IOException is
	 * turned into null, which the caller reports as CONNECTION_ERROR.
	 */
	private String sendFeedback(String feedback, String hash) {
		try {
			return NetHelper.connectForAnswer(String.format("https://%s/feedbackApp/index.php?n=%s&feedback=%s&h=%s",
					System.getProperty("bizo.server", "feedback.example"), appName, URLEncoder.encode(feedback, "UTF-8"), hash));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Null or empty text never reaches the network and yields INPUT_ERROR; this is what
		// happens when the user submits the feedback dialog without typing.
		if(feedback != null && feedback.length() != 0) {
			StringBuilder hashInput = new StringBuilder(); 
			hashInput.append("SALT_1");
			// The hash input is the literal segments in order with the text prefix and appName
			// between them, so the request's h value depends on both.
			hashInput.append(feedback.substring(0, Math.min(HASH_FEEDBACK_PREFIX_LENGTH, feedback.length())));
			hashInput.append("SALT_2");
			hashInput.append(appName);
			hashInput.append("SALT_3");
			
			String hash = HashHelper.calculateMD5(hashInput.toString());
			
			if(hash == null) {
				result = FeedbackResult.HASH_ERROR;
			} else {
				String answer = sendFeedback(feedback, hash);
				
				if(answer == null) {
					result = FeedbackResult.CONNECTION_ERROR;
				} else if(ANSWER_OK.equalsIgnoreCase(answer)) {
					result = FeedbackResult.SUCCESS;
				} else {
					result = FeedbackResult.ANSWER_ERROR;
				}
			}
		} else {
			result = FeedbackResult.INPUT_ERROR;
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		// Drops the context and callback after reporting so the task no longer holds them once it
		// has finished.
		if(callback != null) {
			callback.onResult(result);
			context = null;
			callback = null;
		}
	}
	
	public enum FeedbackResult {
		SUCCESS, CONNECTION_ERROR, HASH_ERROR, INPUT_ERROR, ANSWER_ERROR
	}
	
	public static interface FeedbackSendCallback {
		public void onResult(FeedbackResult result);
	}
}
