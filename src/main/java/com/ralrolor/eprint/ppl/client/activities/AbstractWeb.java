/*
 * Implements an in-app browser screen with a URL field, a GO/cancel button, a progress bar and a
 * print bar around a WebView. Typed text goes through openURL, which adds a scheme or turns a
 * dotless entry into a search query before loading it, and the WebViewClient sends in-page
 * navigation back through the same path. The WebViewClient and WebChromeClient share the flags
 * pageChanged, hasError and hasSslError and the mSecurityState value, which decide the progress
 * bar, print bar and lock icon shown on the URL field. Printing draws the captured page into a
 * bitmap, writes it to a cache file, wraps it as PrintableData in a new context and opens
 * DirectorySearch with that context's id. UI state is written in onSaveInstanceState and read back
 * in onCreate under the same keys.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.UserMessage.MessageCode;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * eP/Web Browser page.
 *
 */
public class AbstractWeb extends ActivityBase {

  
	/**
	 * Values kept in goButtonAction. They are positive because onCreate treats a restored value of
	 * zero or less as missing and falls back to GO.
	 */
	private static final int GOBUTTON_GO = 1;
	private static final int GOBUTTON_CANCEL = 2;

	/**
	 * Initial URL field text, also used when a saved bundle holds no URL.
	 */
	private static final String HOME = "";
	/**
	 * Substring looked for in console messages; a match marks the page as mixed content.
	 */
	private static final String INSECURE_CONTENT = "insecure content";
	
	protected WebView webView;

	private TextView webprintlayout;
	private ImageButton webgo;
	private ProgressBar myProgressBar;
	private TextView webemptytext;

	private EditText mUrl;
	/**
	 * Set by openURL when a valid URL is loaded. onProgressChanged ignores progress until it is
	 * set and clears it at 100.
	 */
	private boolean pageChanged;
	/**
	 * Set on a load error and cleared in onPageStarted. While it is set, progress updates do not
	 * show the print bar.
	 */
	private boolean hasError;
	/**
	 * Records whether the print bar should be visible, so the choice can be saved and restored
	 * across recreation.
	 */
	private boolean isPrintButtonVisible;
	
	/**
	 * Reset from the URL scheme in onPageStarted, downgraded by onLoadResource, console messages
	 * and SSL errors, and read in onPageFinished to pick the lock icon.
	 */
	private SecurityState mSecurityState = SecurityState.SECURITY_STATE_NOT_SECURE;
	/**
	 * Set by an SSL error or an insecure-content console message, cleared in onPageStarted, and
	 * read by handleProceededAfterSslError.
	 */
	private boolean hasSslError = false;
	
	// enums

	enum SecurityState {
		SECURITY_STATE_NOT_SECURE, SECURITY_STATE_SECURE, SECURITY_STATE_MIXED, SECURITY_STATE_BAD_CERTIFICATE
	}

	// members used when saving/restoring state
	private static final String KEY_FIELD_TEXT = "field_text";
	private static final String KEY_TEXT_VISIBILITY = "key_text_visibility";
	private static final String KEY_WEBVIEW_VISIBILITY = "key_webview_visibility";
	private static final String KEY_GO_BUTTON_ACTION = "go_button_action";
	private static final String KEY_PAGE_CHANGED = "page_changed";
	private static final String KEY_HAS_ERROR_FLAG = "has_error_flag";
	private static final String KEY_PRINT_BUTTON_BEING_DISPLAYED = "print_button_being_displayed";

	/**
	 * Current role of the GO button, read by its click listener and saved with the instance state.
	 */
	private int goButtonAction;

	/**
	 * Sole constructor
	 */
	public AbstractWeb() {
		super(R.layout.web, true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs after onCreate, so the button shows GO after every resume whatever action was
		// restored.
		setGoButton(GOBUTTON_GO);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the base class already finished the activity, view setup is skipped.
		if (isFinishing()) {

			return;
		}

		webprintlayout = (TextView) findViewById(R.id.webprintlayout);
		webemptytext = (TextView) findViewById(R.id.webemptytext);
		webgo = (ImageButton) findViewById(R.id.webgo);

		// Bind listeners:
		webgo.setOnClickListener(webGoOnClickListener);
		webprintlayout.setOnClickListener(webPrintOnClickListener);

		myProgressBar = (ProgressBar) findViewById(R.id.progressbar_web);
		myProgressBar.setVisibility(View.GONE);

		mUrl = (EditText) findViewById(R.id.weburl);
		mUrl.requestFocus();
		// Bind listeners:
		mUrl.setOnEditorActionListener(editURLonEditorActionListener);

		if (savedInstanceState != null) {

			goButtonAction = savedInstanceState.getInt(KEY_GO_BUTTON_ACTION);
			// Bundle.getInt returns 0 for a missing key, so an absent or invalid value falls back
			// to GO.
			if (goButtonAction <= 0) {
				
				goButtonAction = GOBUTTON_GO;
			}
			setGoButton(goButtonAction);
			hasError = savedInstanceState.getBoolean(KEY_HAS_ERROR_FLAG);
			isPrintButtonVisible = savedInstanceState.getBoolean(KEY_PRINT_BUTTON_BEING_DISPLAYED);
			// Only the hidden case is applied here; when the saved flag is true the bar is left as
			// it is until the next progress update.
			if (!isPrintButtonVisible) {
			
				hidePrintButton();
			}
			pageChanged = savedInstanceState.getBoolean(KEY_PAGE_CHANGED);
			String url = savedInstanceState.getString(KEY_FIELD_TEXT);
			if (url == null) {
				url = HOME;
			}
			mUrl.setText(url);
			
			// In case of the text view being visible (e.g. error page)
			// it must be recovered so that it is not always visible.
			webemptytext.setVisibility(savedInstanceState.getInt(KEY_TEXT_VISIBILITY));
			
			webView = (WebView) findViewById(R.id.webview);
			// Reads back the history that webView.saveState wrote into the same bundle in
			// onSaveInstanceState.
			webView.restoreState(savedInstanceState);
			webView.setVisibility(savedInstanceState.getInt(KEY_WEBVIEW_VISIBILITY));

		} else {

			// Set GO button to its default state
			setGoButton(GOBUTTON_GO);
			hasError = false;
			hidePrintButton();

			// Set default focus & URL.

			webView = (WebView) findViewById(R.id.webview);
			pageChanged = false;
			mUrl.setText(HOME);
			mUrl.requestFocus();
			// The web view stays hidden until the first openURL call makes it visible.
			webView.setVisibility(View.GONE);
		}

		// Clients are attached after both branches, so restored and fresh views get the same
		// callbacks.
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);

		WebSettings mywebSettings = webView.getSettings();
		// Together with the wide viewport, pages are laid out at their own width and zoomed out to
		// fit the screen.
		mywebSettings.setLoadWithOverviewMode(true);
		mywebSettings.setUseWideViewPort(true);

		// The password-saving setting is changed only on API level 18 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			mywebSettings.setSavePassword(false);
		}
		mywebSettings.setSaveFormData(false);
		mywebSettings.setJavaScriptEnabled(true);
		mywebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mywebSettings.setSupportZoom(true);
		mywebSettings.setBuiltInZoomControls(true);

		// Called last, so a subclass override can change any of the settings above.
		setAdditionalFeatures();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_FIELD_TEXT, mUrl.getText().toString());
		// Writes the WebView history into the same bundle as the UI keys below.
		webView.saveState(outState);
		outState.putBoolean(KEY_PAGE_CHANGED, pageChanged);
		outState.putBoolean(KEY_HAS_ERROR_FLAG, hasError);
		outState.putBoolean(KEY_PRINT_BUTTON_BEING_DISPLAYED, isPrintButtonVisible);
		outState.putInt(KEY_GO_BUTTON_ACTION, goButtonAction);
		outState.putInt(KEY_WEBVIEW_VISIBILITY, webView.getVisibility());
		outState.putInt(KEY_TEXT_VISIBILITY, webemptytext.getVisibility());
		outState.putInt(KEY_GO_BUTTON_ACTION, goButtonAction);
	}

	/**
	 * Retrieves the URL from the text field, completes it if it has no
	 * protocol and loads it into the web view if it is valid.
	 */
	private void openURL() {

		String url = mUrl.getText().toString().trim();

		webView.setVisibility(View.VISIBLE);

		// The blank page clears the old content first, so an invalid URL leaves an empty view
		// rather than the previous page.
		webView.loadUrl("about:blank");
		webemptytext.setVisibility(View.GONE);

		String protocolInUrl = Util.getURLProtocol(url);
		
		if (protocolInUrl == null) {

			if (!url.contains(".")) {
				url = "http://www.google.com/search?q="+ url;

			}else{

				url = "http://" + url;
			}
		} 
		
		// If the completed URL is invalid, nothing is loaded and pageChanged stays false, so
		// progress updates are ignored.
		if(Util.isValidURL(url)){

			pageChanged = true;
			hideKeyboard();
			webView.requestFocus(View.FOCUS_DOWN);
			// Rewrites the field with the completed URL, including any added scheme or search
			// prefix.
			mUrl.setText(url); // redisplay the URL we're going to;

			webView.loadUrl(url);
		}
	}

	/**
	 * In case the print button is hidden, show it.
	 */
	private void showPrintButton() {
		isPrintButtonVisible = true;
		// The flag is updated first; the early return only avoids replaying the show animation
		// when the bar is already on screen.
		if (webprintlayout.getVisibility() == View.VISIBLE) {
			
			return;
		}
		webprintlayout.setVisibility(View.VISIBLE);
		// The slide distance comes from the bar's current height.
		webprintlayout.setAnimation(Animations.showBottomBar(webprintlayout.getHeight()));
	}

	/**
	 * In case the print button is being displayed, hide it.
	 */
	private void hidePrintButton() {
		isPrintButtonVisible = false;
		if (webprintlayout.getVisibility() == View.GONE) {
			
			return;
		}
		// The animation is attached before the bar is set to GONE so the hide transition can run.
		webprintlayout.setAnimation(Animations.hideBottomBar(webprintlayout.getHeight()));
		webprintlayout.setVisibility(View.GONE);
	}

	/**
	 * Hides the soft keyboard shown for the URL field.
	 */
	private void hideKeyboard() {
		
		// Looks up the URL field by the same id as mUrl to get its window token.
		EditText urlText = (EditText)findViewById(R.id.weburl);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(urlText.getWindowToken(), 0);
	}

	/**
	 * Back button pressed-- go back to previous page in Browser history (if possible)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back steps through the WebView history while possible; otherwise the key goes to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			
			webView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_9) {
			
			// The 9 key also loads the field's URL, then still passes the event to the superclass.
			openURL();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set the state of the 'GO' button on the Activity
	 * 
	 * @param action Either GOBUTTON_CANCEL (to Stop loading a URL) or GOBUTTON_GO (to load a URL)
	 */
	private void setGoButton(int action) {

		// The action is stored before the image is set, so the click listener and saved state see
		// it. Values other than the two constants are stored but leave the image unchanged.
		goButtonAction = action;
		switch (action) {
		
		case GOBUTTON_CANCEL: {
			
			// replace with stop image
			webgo.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_cancel));
			break;
		}
		case GOBUTTON_GO: {
			
			webgo.setImageDrawable(this.getResources().getDrawable(R.drawable.directorysearch_button));
			break;
		}
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
		
		// Marks the page as failed and hides the print bar; progress updates will not show it
		// again until onPageStarted clears hasError.
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			Log.d(Constants.LOG_TAG, "HTTP: " + errorCode + " - " + description + " - " + failingUrl);
			hidePrintButton();
			hasError = true;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		// Each in-page navigation is copied into the field and loaded through openURL, and
		// returning true stops the WebView from loading it itself.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			mUrl.setText(url);
			openURL();
			setGoButton(GOBUTTON_CANCEL);
			
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AbstractWeb.this);
			alertDialogBuilder.setTitle(R.string.authentication_required);
			String msg = String.format(getResources().getString(R.string.server_requires_name_password), host);
			alertDialogBuilder.setMessage(msg);
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View dialogView = factory.inflate(R.layout.web_authentication_dialog, null);
			alertDialogBuilder.setView(dialogView);
			alertDialogBuilder.setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editable usernameText = ((EditText) dialogView.findViewById(R.id.webdialog_username)).getText();
					Editable passwordText = ((EditText) dialogView.findViewById(R.id.webdialog_password)).getText();
					handler.proceed(usernameText.toString(), passwordText.toString());
				}
			});
			alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.cancel();
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.cancel();
				}
			});
			final AlertDialog alertDialog = alertDialogBuilder.create();
			((TextView) dialogView.findViewById(R.id.webdialog_password)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return true;
					}
					return false;
				}
			});
			alertDialog.show();
		}

		// While the state is SECURE, any resource that is not https, data or about downgrades it
		// to MIXED. Nothing here raises it back.
		public void onLoadResource(WebView view, String url) {
			
			Log.d(Constants.LOG_TAG, "WebViewClient::onLoadResource url=" + url);
			if (url != null && url.length() > 0) {
				
				if (mSecurityState == SecurityState.SECURITY_STATE_SECURE) {
					
					if (!URLUtil.isHttpsUrl(url) && !URLUtil.isDataUrl(url) && !URLUtil.isAboutUrl(url)) {
						
						mSecurityState = SecurityState.SECURITY_STATE_MIXED;
					}
				}
			}
			Log.d(Constants.LOG_TAG, "WebViewClient::onLoadResource securityState is " + mSecurityState);
		}

		// Each new page resets the error flags and sets the state from its scheme. A scheme other
		// than http or https keeps the previous state.
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	
			mUrl.setText(url);
			hasSslError = false;
			hasError= false;
			
			if (URLUtil.isHttpUrl(url)) {
				mSecurityState = SecurityState.SECURITY_STATE_NOT_SECURE;
			} else if (URLUtil.isHttpsUrl(url)) {
				mSecurityState = SecurityState.SECURITY_STATE_SECURE;
			}
		}

		// Picks the icon: unlocked for MIXED or BAD_CERTIFICATE, locked for a secure https page,
		// none for http. Any other case keeps the previous icon.
		public void onPageFinished(WebView view, String url) {
			Log.d(Constants.LOG_TAG, "WebViewClient::onPageFinished\n\t url =" + url + "\n\t sec state =" + mSecurityState);
			if (mSecurityState == SecurityState.SECURITY_STATE_MIXED || mSecurityState == SecurityState.SECURITY_STATE_BAD_CERTIFICATE) {
				Drawable lock = getResources().getDrawable(R.drawable.ic_menu_unlock);
				mUrl.setCompoundDrawablesWithIntrinsicBounds(lock, null, null, null);
			} else if (URLUtil.isHttpsUrl(url) && mSecurityState == SecurityState.SECURITY_STATE_SECURE) {
				Drawable lock = getResources().getDrawable(R.drawable.ic_menu_lock);
				mUrl.setCompoundDrawablesWithIntrinsicBounds(lock, null, null, null);
			} else if (URLUtil.isHttpUrl(url)) {
				mUrl.setCompoundDrawables(null, null, null, null);
			}
		}

		@Override
		public void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error) {
			
			Log.d(Constants.LOG_TAG, "WebViewClient::onReceivedSslError: " + error);
			hasSslError = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(AbstractWeb.this);
			builder.setTitle(R.string.cAcceptWebsiteCertificate);
			builder.setMessage(R.string.cAcceptAllertText);
			builder.setPositiveButton(R.string.cAcceptButtonTitle, new Dialog.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					handler.proceed();
				}	
			});
			builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					handler.cancel();
				}	
			});
			Dialog dialog = builder.create();
			dialog.show();
	
			handleProceededAfterSslError (error);
		}
	};

	// Updates the progress bar, the GO button and the print button while a
	// page loads, and tracks insecure content reported on the console.
	private WebChromeClient webChromeClient = new WebChromeClient() {
		
		// Example after a URL change: 30 shows the bar at 30 and hides print; 70 with no error
		// shows print; 100 hides the bar, restores GO, clears pageChanged and, with no error,
		// keeps print shown. Later updates are ignored until the next openURL.
		public void onProgressChanged(WebView view, int progress) {
			
			if (!pageChanged)
				return; // ignore progress messages until after URL change

			// Make the status bar look like you wanna see it...
			if (progress == 100) {
				
				myProgressBar.setVisibility(View.GONE);
				setGoButton(GOBUTTON_GO);
				pageChanged = false; // reset for next time
			} else {
				
				myProgressBar.setVisibility(View.VISIBLE);
				myProgressBar.setProgress(progress);
			}

			if (progress > 50) {
				
				if(!hasError){
				
					showPrintButton();
				}
				
			} else {
				
				hidePrintButton();
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			
			Log.d(Constants.LOG_TAG, "WebChromeClient::onConsoleMessage " + consoleMessage.message());
			// A matching message marks the page as mixed and sets hasSslError. Returning true
			// consumes the message.
			if (consoleMessage.message().contains(INSECURE_CONTENT)) {
				hasSslError = true;
				mSecurityState = SecurityState.SECURITY_STATE_MIXED;
				return true;
			}
			return false;
		}
	};

	/**
	 * Listener for the GO button: loads the entered URL or stops loading.
	 */
	private OnClickListener webGoOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The button toggles: GO loads and switches to CANCEL, while CANCEL stops loading and
			// switches back to GO.
			switch (goButtonAction) {
			case GOBUTTON_GO:
				openURL();
				setGoButton(GOBUTTON_CANCEL);
				break;
			case GOBUTTON_CANCEL:
				webView.stopLoading();
				setGoButton(GOBUTTON_GO);
				break;
			}
		}
	};

	/**
	 * An additional listener for onClick events for the "print" button.
	 */
	private OnClickListener webPrintOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			print();
		}
	};
	
	/**
	 * An additional listener for when the user is typing into mUrl and hits
	 * enter.
	 */
	private OnEditorActionListener editURLonEditorActionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			// Either action id loads the URL and arms the cancel button, and returning true
			// consumes the key.
			if ((actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
				
				openURL();
				setGoButton(GOBUTTON_CANCEL);
				return true;
			}
			return false;
		}
	};

	/**
	 * Used to capture and convert the current web page to Printable Data.
	 */
	@SuppressWarnings("deprecation")
	private void print() {

		// Loading is stopped before the page content is captured.
		webView.stopLoading();

		Log.d(Constants.LOG_TAG, "web.print webView Width: " + webView.getWidth() + " Height: " + webView.getHeight());

		Picture picture = webView.capturePicture();

		if (picture == null) {
			
			new UserMessage(MessageCode.GENERIC_ERROR, this);
			return;
		}
		Log.d(Constants.LOG_TAG, "web.print Picture Width: " + picture.getWidth() + " Height: " + picture.getHeight());

		int imageType = 1; // Indicates a jpg.
		Bitmap webPageBitmap;
		try {

			// If either side exceeds 800 pixels, a 4444 bitmap is used and saved as JPEG at
			// quality 50; otherwise an 8888 bitmap is saved as PNG. For example, 1080x2400 gives
			// JPEG and 600x800 gives PNG, since 800 is not above the limit.
			if ((picture.getHeight() > 800) || (picture.getWidth() > 800)) {

				webPageBitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_4444);
				imageType = 1;
			} else {

				webPageBitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
				imageType = 2; // Indicates a png.
			}

		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "Web - ERRO - " + e.toString());
			return;
		}catch(OutOfMemoryError e) {

			new UserMessage(MessageCode.GENERIC_ERROR, this);
			return;
		}

		if (webPageBitmap == null) {
			
			new UserMessage(MessageCode.GENERIC_ERROR, this);
			return;
		}

		Log.d(Constants.LOG_TAG, "Compression Type: " + (imageType == 1 ? "ARGB_4444" : "ARGB_8888"));

		try {
			Canvas webBitmapCanvas = new Canvas(webPageBitmap);

			picture.draw(webBitmapCanvas);

			ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();

			ApplicationData applicationData = ApplicationData.getInstance();

			PrintableDataContext printableDataContext = applicationData.createPrintableDataContext();

			// The list is attached to the context while still empty; the context keeps the same
			// list object, which receives the item later.
			printableDataContext.setPrintableDataList(printableDataList);

			// The image is compressed in memory first and then written in one call. The file name
			// is fixed per format, so each print overwrites the previous file of that type.
			OutputStream outputStream = new ByteArrayOutputStream();

			File cacheFile;

			if (imageType == 1) {

				webPageBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
				cacheFile = new File(applicationData.getCacheDir(), "WebContent" + ".jpg");
			} else {

				webPageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				cacheFile = new File(applicationData.getCacheDir(), "WebContent" + ".png");
			}
			FileOutputStream fos = new FileOutputStream(cacheFile);
			try {
				byte[] bytesArray = ((ByteArrayOutputStream)outputStream).toByteArray();
				fos.write(bytesArray);
			} finally {
				// The stream is closed even if the write throws; the IOException then reaches the
				// handler below.
				fos.close();
			}

			PrintableData printableData = new PrintableData(cacheFile, imageType == 1 ? "image/jpeg" : "image/png");

			printableData.setDeleteAfterPrint(true);

			printableDataList.add(printableData);

			// Bundle up something to send to the DirectorySearch page
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DirectorySearch.class);
			// Only the context id is sent; the printable list stays with the context created
			// through ApplicationData.
			intent.putExtra("ePrint_PrintableDataContextId", printableDataContext.getId());

			startActivity(intent);
		} catch (IOException e) {
			
			Log.e(Constants.LOG_TAG, "Web::print - Not able to print." + e.getMessage());
			new UserMessage(MessageCode.GENERIC_ERROR, this);
		}
	}

	/**
	 * If hasSslError is set, the state becomes BAD_CERTIFICATE; otherwise a SECURE state is
	 * lowered to MIXED and any other state is left alone.
	 */
	private void handleProceededAfterSslError (SslError error) {
		Log.d(Constants.LOG_TAG, "Web::handleProceededAfterSslError enter\n\tgetCurrentUrl=" + mUrl.getText().toString()  
                + "\n\tmCurrentState=" + mSecurityState);
		if (hasSslError) {
			mSecurityState = SecurityState.SECURITY_STATE_BAD_CERTIFICATE;
		} else if (mSecurityState == SecurityState.SECURITY_STATE_SECURE) {
			mSecurityState = SecurityState.SECURITY_STATE_MIXED;
		}
		Log.d(Constants.LOG_TAG, "Web::handleProceededAfterSslError exit\n\tmCurrentState=" + mSecurityState);
	}

	/**
	 * Hook for subclasses to add features to the web view.
	 */
	protected void setAdditionalFeatures(){
		//does nothing in default implementation
	}
}
