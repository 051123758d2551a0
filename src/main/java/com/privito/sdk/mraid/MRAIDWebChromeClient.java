/*
 * Routes JavaScript console output and dialogs from an ad WebView into MRAIDLog instead of showing
 * them to the user. Console messages are logged at verbose level with their source and line
 * number. Alert, confirm and prompt calls are logged at debug level and then dismissed, so no
 * dialog ever appears.
 */
package com.privito.sdk.mraid;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.privito.sdk.mraid.internal.MRAIDLog;

public class MRAIDWebChromeClient extends WebChromeClient {

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		if (consoleMessage != null && consoleMessage.message() != null) {
            // Messages containing "Uncaught ReferenceError" are left out of the log but are still
            // reported as handled.
            if(!consoleMessage.message().contains("Uncaught ReferenceError")) {
                String sourceId = "";
                if(consoleMessage.sourceId() != null)
                    sourceId = " at " + consoleMessage.sourceId();
                MRAIDLog.v("JS.console(" + consoleMessage.message() + sourceId + ":" + consoleMessage.lineNumber() + ")");
            }
            // True marks the message as consumed; a null message returns false so that
            // WebChromeClient's default handling runs.
            return true;
        }
		else
			return false;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		MRAIDLog.d("JS.alert(" + message + ")");
		// cancel() resolves the dialog as dismissed (a confirm yields false and a prompt yields
		// null to the script), and returning true suppresses the default dialog.
		result.cancel();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		MRAIDLog.d("JS.confirm(" + message + ")");
		result.cancel();
		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		MRAIDLog.d("JS.prompt(" + message + ")");
		result.cancel();
		return true;
	}
}
