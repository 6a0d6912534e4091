/*
 * Hosts a WebView that loads the bundled prettifier page from the app assets and lets callers
 * invoke its JavaScript functions by name. Page events and console output go to the log.
 * JavaScript alerts are handed to the optional AlertListener instead of being shown as dialogs.
 */
package com.fensabex.editor;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensabex.anacode.AnacodeActivity;

public class PrettifierWebView {

	private WebView webView;
	private JsBridge bridge;
	
	public PrettifierWebView() {
		webView = new WebView(AnacodeActivity.getInstance());
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		bridge = new JsBridge();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("Anacode", "Page: " + url + " started");
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.d("Anacode", "Error: " + errorCode + ", " + description);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("Anacode", "Page load finished: " + url);
				super.onPageFinished(view, url);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("Anacode", consoleMessage.message());
				return true;
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				if(alertListener != null) {
					alertListener.onAlert(message);
				}
				// Confirming releases the script waiting on alert(), and returning true suppresses
				// the default dialog. Alerts that arrive before a listener is set are only
				// confirmed.
				result.confirm();
				return true;
			}
		});
		webView.loadUrl("file:///android_asset/prettifier/index.html");
	}
	
	private AlertListener alertListener;
	
	public void setAlertListener(AlertListener alertListener) {
		this.alertListener = alertListener;
	}
	
	/**
	 * Params are pasted into the call verbatim, so string arguments must already be quoted
	 * JavaScript literals. Example: runScript("fmt", "'a'", "2") loads javascript:fmt('a',2); and
	 * calling it with no params gives javascript:fmt();.
	 */
	public void runScript(String jsFunction, String... params) {
		String paramStr = "";
		for (int i = 0; i < params.length; i++) {
			paramStr += params[i] + ",";
		}
		// drop the trailing comma, if any parameters were given
		String script = "javascript:" + jsFunction + "(" + (paramStr.isEmpty() ? "" : paramStr.substring(0, paramStr.length() - 1)) + ");";
		webView.loadUrl(script);
	}
	
	public class JsBridge {
	}
	
	public interface AlertListener {
		public void onAlert(String message);
	}
}
