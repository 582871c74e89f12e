/*
 * Lets the user type an address or search words, loads the result in a WebView, and uploads the
 * shown page for printing. Typing or the go button runs openURL, which normalizes the text and
 * loads it. The WebViewClient and WebChromeClient callbacks then update the address field,
 * progress bar, lock icon, go/cancel button and print bar through shared fields: pageChanged,
 * hasError, hasSslError, mSecurityState and goButtonAction. Tapping the print bar renders the page
 * to an A4 PDF in the cache directory, and moveOn hands that file to RepositoryImpl.filePrinting,
 * finishing with RESULT_OK on success. The button, print bar and visibility flags are written to
 * the instance bundle and read back in onCreate.
 */
package com.ralrolor.mobileprint.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.util.Animations;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class WebPrintActivity extends  BaseActivity   {
			private static final String HOME = "";
			private static final String KEY_FIELD_TEXT = "field_text";
			private static final String KEY_PRINT_BUTTON_BEING_DISPLAYED = "print_button_being_displayed";
			private static final String KEY_HAS_ERROR_FLAG = "has_error_flag";
			private static final String KEY_PAGE_CHANGED = "page_changed";
			private static final String KEY_GO_BUTTON_ACTION = "go_button_action";
			private static final String KEY_TEXT_VISIBILITY = "key_text_visibility";
			private static final String KEY_WEBVIEW_VISIBILITY = "key_webview_visibility";
			private static final String INSECURE_CONTENT = "insecure content";
		    /**
		     * Stored in goButtonAction and saved in the bundle; onCreate maps a missing or zero
		     * value to GOBUTTON_GO, so both codes must stay positive.
		     */
		    private static final int GOBUTTON_GO = 1;
		    private static final int GOBUTTON_CANCEL = 2;

		    protected WebView webView;
		    private ImageButton webgo;
		    private TextView webprintlayout;	
		    private EditText mUrl;
		    private TextView titleWebTextView ;
		    private TextView webemptytext;
		    private ProgressBar myProgressBar;
			/**
			 * Set true only by openURL after a URL passes validation; progress callbacks are
			 * ignored while it is false, and it is cleared when progress reaches 100.
			 */
			private boolean pageChanged;
			/**
			 * Set by onReceivedError and cleared in onPageStarted; while true, onProgressChanged
			 * keeps the print bar from appearing.
			 */
			private boolean hasError;
			/**
			 * Tracks the print bar's intended state even when the view already had that
			 * visibility, so onSaveInstanceState stores what was asked for.
			 */
			private boolean isPrintButtonVisible;
			private int goButtonAction;
			/**
			 * onPageStarted sets SECURE or NOT_SECURE from the scheme; onLoadResource and
			 * onConsoleMessage downgrade to MIXED; an SSL error leads to BAD_CERTIFICATE;
			 * onPageFinished turns the state into the lock icon.
			 */
			enum SecurityState {
				SECURITY_STATE_NOT_SECURE,
				SECURITY_STATE_SECURE,
				SECURITY_STATE_MIXED,
				SECURITY_STATE_BAD_CERTIFICATE;
			}
		private SecurityState mSecurityState = SecurityState.SECURITY_STATE_NOT_SECURE;
		/**
		 * Reset when each page starts; set by an SSL error or by a console message reporting
		 * insecure content.
		 */
		private boolean hasSslError = false;


			@Override
			public void onResume() {
				super.onResume();				
				// Runs after onCreate on every resume, so the button always shows the go icon
				// here, even when a cancel action was restored.
				setGoButton(GOBUTTON_GO);
			}

			@SuppressLint("NewApi")
			@Override
		    public void onCreate(Bundle savedInstanceState) {
					// Draw the whole document, not only the visible part
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Must run before any WebView exists, which is why it comes before
						// setContentView inflates the layout with the WebView in it.
						WebView.enableSlowWholeDocumentDraw();
					}		    	
			        super.onCreate(savedInstanceState);
			        setContentView(R.layout.web);
			        
			        setHomeButtonEnabled(true);

			        webprintlayout = (TextView) findViewById(R.id.webprintlayout);	
			        titleWebTextView = (TextView) findViewById(R.id.tv_titleWeb);
			        webemptytext = (TextView) findViewById(R.id.webemptytext);
			        
			        webgo = (ImageButton) findViewById(R.id.webgo);
			        webgo.setOnClickListener(webGoOnClickListener);
					webprintlayout.setOnClickListener(webPrintOnClickListener);
			        
			        myProgressBar = (ProgressBar) findViewById(R.id.progressbar_web);
			        myProgressBar.setVisibility(View.GONE);
			        
			        mUrl = (EditText)findViewById(R.id.weburl);
			        mUrl.requestFocus();
			        mUrl.setOnEditorActionListener(editURLonEditorActionListener);	        

	                // Restore web view
					if (savedInstanceState != null) {
	                	// Bundle.getInt returns 0 for an absent key, so a bundle without this
	                	// entry falls back to the go action.
	                	int gbAction = savedInstanceState.getInt(KEY_GO_BUTTON_ACTION);
	                	gbAction = gbAction > 0 ? gbAction : GOBUTTON_GO;
	                	setGoButton(gbAction);
				        hasError = savedInstanceState.getBoolean(KEY_HAS_ERROR_FLAG);
				        isPrintButtonVisible = savedInstanceState.getBoolean(KEY_PRINT_BUTTON_BEING_DISPLAYED);
						// When the bar was visible, the view is left as the layout inflated it,
						// while the field already says it is visible.
						if(!isPrintButtonVisible)
							hidePrintButton();
						pageChanged = savedInstanceState.getBoolean(KEY_PAGE_CHANGED);
						String fieldText = savedInstanceState.getString(KEY_FIELD_TEXT);
						mUrl.setText(fieldText != null ? fieldText : HOME);
						// Both text views read the same key, so they are restored with one shared
						// visibility.
						titleWebTextView.setVisibility(savedInstanceState.getInt(KEY_TEXT_VISIBILITY));
						webemptytext.setVisibility(savedInstanceState.getInt(KEY_TEXT_VISIBILITY));
						webView = (WebView) findViewById(R.id.webview);
						// Brings back the history that webView.saveState wrote into this bundle in
						// onSaveInstanceState.
						webView.restoreState(savedInstanceState);	
						webView.setVisibility(savedInstanceState.getInt(KEY_WEBVIEW_VISIBILITY));
					} else {
						setGoButton(GOBUTTON_GO);
				        hasError = false;
						hidePrintButton();
						webView = (WebView) findViewById(R.id.webview);
						pageChanged = false;
						mUrl.setText(HOME);
						mUrl.requestFocus();
						webView.setVisibility(View.GONE);
					}
			        
			        // Runs after both branches, so a restored WebView and a fresh one get the same
			        // clients and settings.
			        webView.setWebChromeClient(webChromeClient);
					webView.setWebViewClient(webViewClient);
					webView.getSettings().setLoadWithOverviewMode(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setSaveFormData(false);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setBuiltInZoomControls(true);
					// Runs last, so a subclass override can change any of the settings made above.
					setAdditionalFeatures();
					
			    }
			
			@Override
			public void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				// The WebView writes its own entries into outState, so the keys below share the
				// bundle with them.
				webView.saveState(outState);
				outState.putBoolean(KEY_PAGE_CHANGED, pageChanged);
		        outState.putBoolean(KEY_HAS_ERROR_FLAG, hasError);
		        outState.putBoolean(KEY_PRINT_BUTTON_BEING_DISPLAYED, isPrintButtonVisible);
				outState.putInt(KEY_GO_BUTTON_ACTION, goButtonAction);
				outState.putInt(KEY_WEBVIEW_VISIBILITY, webView.getVisibility());
				outState.putInt(KEY_TEXT_VISIBILITY, titleWebTextView.getVisibility());
				outState.putInt(KEY_TEXT_VISIBILITY, webemptytext.getVisibility());
				outState.putInt(KEY_GO_BUTTON_ACTION, goButtonAction);

			}

			/**
			 * Extension point for subclasses, called at the end of onCreate once the WebView is
			 * configured.
			 */
			protected void setAdditionalFeatures() {
				// no-op
			}
			
			/**
			 * Open URL
			 */
			private void openURL() {
								
				String url = mUrl.getText().toString().trim();
				webView.setVisibility(View.VISIBLE);
				// Clears the previous page first; if the URL then fails validation, the visible
				// WebView stays blank and pageChanged stays false.
				webView.loadUrl("about:blank");
				titleWebTextView.setVisibility(View.GONE);
				webemptytext.setVisibility(View.GONE);
				if(Util.getURLProtocol(url) == null) {
					if(!url.contains(".")) {
						url = "https://" + "www.google.com/search?q=" + url;
					} else {
						url = "https://" + url;
					}
				}
				if (Util.isValidURL(url)) {
					pageChanged = true;
					hideKeyboard();
					webView.requestFocus(View.FOCUS_DOWN);
					// Writes the completed URL back into the field, so the user sees what was
					// actually loaded.
					mUrl.setText(url);
					webView.loadUrl(url);
				}
			}
			
			/**
			 * IME_ACTION_GO covers the soft keyboard's Go key, and IME_NULL covers the Enter key
			 * of a hardware keyboard; both load the URL and switch the button to cancel.
			 */
			private TextView.OnEditorActionListener editURLonEditorActionListener = new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(actionId == EditorInfo.IME_ACTION_GO
			                        || actionId == EditorInfo.IME_NULL) {
			                	openURL();
								setGoButton(GOBUTTON_CANCEL);
								return true;
			                } 
							return false;
						}
					};

			private WebViewClient webViewClient = new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// On a load error the print bar is hidden and hasError blocks it from coming
					// back until the next page starts.
					Log.d(Constants.LOG_TAG,"HTTP: " + errorCode + " - " + description + " - " + failingUrl);
			            hidePrintButton();
			            hasError = true;
						super.onReceivedError(view, errorCode, description, failingUrl);
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link followed inside the page goes through openURL, which reads the
					// address field, so the field is set first. Returning true stops the WebView
					// from loading on its own, and openURL reloads with pageChanged set, so the
					// progress bar and print bar behave as for a typed address.
					mUrl.setText(url);
					openURL();
					setGoButton(GOBUTTON_CANCEL);
					return true;
				}
			
				@Override
				public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler,
						final String host, String realm) {
					// Every way out of this dialog settles the handler: Login passes the typed
					// name and password, while Cancel and dismissing the dialog both cancel the
					// request.
					AlertDialog.Builder builder = new AlertDialog.Builder(WebPrintActivity.this);
					builder.setTitle(R.string.authentication_required);
					builder.setMessage(String.format(getString(R.string.server_requires_name_password), host));
					
					LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					final View authView  = layoutInflater.inflate(R.layout.web_authentication_dialog, null);
					builder.setView(authView);

					builder.setPositiveButton(getString(R.string.login), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Editable userNameEditText = ((EditText)authView.findViewById(R.id.webdialog_username)).getText();
							Editable passwordEditText = ((EditText)authView.findViewById(R.id.webdialog_password)).getText();
							handler.proceed(userNameEditText.toString(), passwordEditText.toString());
						}});
					builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}});
					
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							handler.cancel();
						}
					});
					
					final AlertDialog alertDialog = builder.create();
					
					// The Done key on the password field presses Login. The button is looked up
					// when the key is pressed, after alertDialog.show() has created it.
					EditText passwordEditText = (EditText)authView.findViewById(R.id.webdialog_password);
					passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(actionId == EditorInfo.IME_ACTION_DONE) {
								alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
								return true;
							}
							return false;
						}
					});
					
					alertDialog.show();
					
				}
				
				@Override
				public void onLoadResource (WebView view, String url) {
					Log.d(Constants.LOG_TAG,"WebViewClient::onLoadResource url=" + url);
					// Downgrades only from SECURE, and only for a resource that is not https, data
					// or about; for example, an http image on an https page turns the state to
					// MIXED.
					if ((url != null) &&
					    (url.length() > 0) &&
					    (mSecurityState == SecurityState.SECURITY_STATE_SECURE) &&
					    !URLUtil.isHttpsUrl(url) &&
					    !URLUtil.isDataUrl(url) &&
					    !URLUtil.isAboutUrl(url)) {
							mSecurityState = SecurityState.SECURITY_STATE_MIXED;
					}
					Log.d(Constants.LOG_TAG,"WebViewClient::onLoadResource securityState is " + String.valueOf(mSecurityState));
				}

				@Override 
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Clears both error flags for the new page; a scheme other than http or https
					// leaves mSecurityState as it was.
					mUrl.setText(url);
					hasSslError = false;
					hasError = false;
					if (URLUtil.isHttpUrl(url)) {
						mSecurityState = SecurityState.SECURITY_STATE_NOT_SECURE;
					} else if(URLUtil.isHttpsUrl(url)) {
						mSecurityState = SecurityState.SECURITY_STATE_SECURE;
					}
					
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d(Constants.LOG_TAG,"WebViewClient::onPageFinished\n\t url =" + url + "\n\t sec state =" + String.valueOf(mSecurityState));
					// MIXED or BAD_CERTIFICATE shows the open lock, https with SECURE shows the
					// closed lock, and plain http clears the icon; any other case leaves the
					// previous icon in place.
					if (mSecurityState == SecurityState.SECURITY_STATE_MIXED
							|| mSecurityState == SecurityState.SECURITY_STATE_BAD_CERTIFICATE) {
						Drawable unlock = getResources().getDrawable(R.drawable.ic_menu_unlock);
						mUrl.setCompoundDrawablesWithIntrinsicBounds(unlock, null, null, null);
					} else if (URLUtil.isHttpsUrl(url) && mSecurityState == SecurityState.SECURITY_STATE_SECURE) {
						Drawable lock = getResources().getDrawable(R.drawable.ic_menu_lock);
						mUrl.setCompoundDrawablesWithIntrinsicBounds(lock, null, null, null); 
					} else if (URLUtil.isHttpUrl(url)) {
						mUrl.setCompoundDrawables(null, null, null, null);
					}
				}
				
				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					// The state update at the end runs right after the dialog is shown, before the
					// user answers. Because hasSslError is set here, it marks the page
					// BAD_CERTIFICATE whichever button is chosen.
					Log.d(Constants.LOG_TAG,"WebViewClient::onReceivedSslError: " + error);
					hasSslError = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(WebPrintActivity.this);
					builder.setTitle(R.string.cAcceptWebsiteCertificate);
					builder.setMessage(R.string.cAcceptAllertText);
					builder.setPositiveButton(R.string.cAcceptButtonTitle, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// User accepted the certificate despite the error
							handler.proceed();						
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					handleProceededAfterSslError(error);
				}
			};
			
			/*
			 * After an SSL error set mSecurityState = SECURITY_STATE_BAD_CERTIFICATE
			 * else 
			 *    if mSecurityState == SECURITY_STATE_SECURE, set mSecurityState = SECURITY_STATE_MIXED
			 */
			
		   private void handleProceededAfterSslError(SslError error) {
		    	Log.d(Constants.LOG_TAG,"Web::handleProceededAfterSslError enter"
		    			+ "\n\tgetCurrentUrl=" + mUrl.getText().toString()
		    			+ "\n\tmCurrentState=" + mSecurityState);
		    	// hasSslError takes precedence; without it, only a SECURE page is downgraded, to
		    	// MIXED.
		    	if (hasSslError) {
		    		mSecurityState = SecurityState.SECURITY_STATE_BAD_CERTIFICATE;
		    	} else if (mSecurityState == SecurityState.SECURITY_STATE_SECURE) {
		    		mSecurityState = SecurityState.SECURITY_STATE_MIXED;
		    	}
		    	Log.d(Constants.LOG_TAG,"Web::handleProceededAfterSslError exit\n\tmCurrentState=" + mSecurityState);
		    }

			private WebChromeClient webChromeClient = new WebChromeClient() {
				@Override
			    public void onProgressChanged(WebView view, int progress) {	
					// Progress from loads not started by openURL, such as a restored or going-back
					// page, leaves the bar and buttons alone.
					if(!pageChanged)
						return;
	                // At 100 the bar is hidden, the button returns to go, and pageChanged is
	                // cleared, so later callbacks for the same page are ignored until the next
	                // openURL.
	                if (progress == 100) {
	                    myProgressBar.setVisibility(View.GONE);
	                    setGoButton(GOBUTTON_GO);
	                    pageChanged = false;
	                } else {
	                   	myProgressBar.setVisibility(View.VISIBLE);
	                   	myProgressBar.setProgress(progress);
	                }
	                
	                // The print button appears once progress passes 50 unless an error was
	                // recorded. hasError is only cleared when the next page starts, so an error
	                // holds the button back for the rest of the load.
	                if(progress > 50) {
	                	if(!hasError)
	                		showPrintButton();
	                } else {
	                	hidePrintButton();
	                }
			    }

				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					Log.d(Constants.LOG_TAG,"WebChromeClient::onConsoleMessage " + consoleMessage.message());
					// Matches the WebView's mixed-content warning text; returning true marks the
					// message as handled, while other messages get the default handling.
					if (consoleMessage.message().contains(INSECURE_CONTENT)) {
						hasSslError = true;
						mSecurityState = SecurityState.SECURITY_STATE_MIXED;
						return true;
					} else {
						return false;
					}
				}

			};
			
			private View.OnClickListener webGoOnClickListener = new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	
					// Toggles between starting a load and stopping one; any other stored value
					// does nothing.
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
			
			
			private View.OnClickListener webPrintOnClickListener = new View.OnClickListener() {	
				@Override
				public void onClick(View v) {	
					printPdf();
				}
			};
			
			/**
			 * The flag is updated even when the bar is already showing, and the slide-in animation
			 * runs only when visibility actually changes.
			 */
			private void showPrintButton() {
				isPrintButtonVisible = true;
				if(webprintlayout.getVisibility() == View.VISIBLE)
					return;
				
				webprintlayout.setVisibility(View.VISIBLE);
				int height = webprintlayout.getHeight();
				webprintlayout.setAnimation(Animations.showBottomBar(height));
			}
			
			private void hidePrintButton() {
				isPrintButtonVisible = false;
				if(webprintlayout.getVisibility() == View.GONE)
					return;
				
				// The animation is attached before the view is set to GONE, so it is in place for
				// the hide.
				int height = webprintlayout.getHeight();
				webprintlayout.setAnimation(Animations.hideBottomBar(height));
				webprintlayout.setVisibility(View.GONE);				
			}

			private void hideKeyboard() {
			    // Hides the soft keyboard using the window token of the address field.
			    View inputview = (EditText) findViewById(R.id.weburl);
			    ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputview.getWindowToken(),0);
			}
			
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Back walks the WebView history while there is any; with none, the key goes to
				// the default handling.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
						webView.goBack();
					    return true;
				}
				// Key 9 loads the field's text, and the event still goes on to the default
				// handling.
				if(keyCode == KeyEvent.KEYCODE_9) {
					openURL();
				}		
						
				return super.onKeyDown(keyCode, event);
			}

			private void setGoButton(int action) {
				// The action is stored before the icon is swapped; a value that is neither code is
				// still stored but keeps the old icon.
				goButtonAction = action;
				switch (goButtonAction) {
					case GOBUTTON_GO:
						webgo.setImageDrawable(getResources().getDrawable(R.drawable.directorysearch_button));
					break;
					case GOBUTTON_CANCEL:
						webgo.setImageDrawable(getResources().getDrawable(R.drawable.btn_cancel));
					break;
				}		
			}
			
			/**
			 * Captures the page as one Picture and uploads it as an image. For example, a
			 * 1080×2400 picture is over 800 on a side, so it uses ARGB_4444 at 2 bytes per pixel
			 * (5,184,000 bytes instead of 10,368,000 with ARGB_8888) and is saved as JPEG at
			 * quality 50. A 600×700 picture stays ARGB_8888 and is saved as PNG.
			 */
			private void print() {
				webView.stopLoading();
				
				String documentName = webView.getTitle();
				if (documentName == null || documentName.length() == 0) {
					documentName = "WebContent";
				}
				// The title is used as a file name, so it must not contain path separators
				documentName = documentName.replace('/', '_');

				Log.d(Constants.LOG_TAG,"web.print webView Width: " + webView.getWidth() + " Height: " + webView.getHeight());
				Picture picture = webView.capturePicture();	
				// Stops here with a generic error message when capturePicture returns null.
				if(picture == null) {
					new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, WebPrintActivity.this);
					return ;
				}
				Log.d(Constants.LOG_TAG,"web.print Picture Width: " + picture.getWidth() + " Height: " + picture.getHeight());
				Bitmap bitmap = null;
				int compressFormat = 1;  // JPEG: 1 - PNG: 2
				try {
					if ((picture.getHeight() > 800) || (picture.getWidth() > 800)) {
						bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_4444);
						compressFormat = 1;  // JPEG						
					} else {
						bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
						compressFormat = 2;  // PNG
					}					
				} catch (Exception e) {
					// An exception while creating the bitmap is only logged, while running out of
					// memory shows the generic error message.
					Log.e(Constants.LOG_TAG, "Web - ERRO - "+e.toString() );
					return;
				} catch (OutOfMemoryError e) {
					new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, WebPrintActivity.this);
					return;
				}
				if (bitmap == null) {
					new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, WebPrintActivity.this);
					return;
				}
				Log.d(Constants.LOG_TAG,"Compression Type: " + ((compressFormat == 1) ? "ARGB_4444" : "ARGB_8888"));
				try {
					// Draw picture in bitmap
					picture.draw(new Canvas(bitmap));
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					File file;
					if(compressFormat == 1) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);											
						file = new File(getApplicationContext().getCacheDir(), documentName + ".jpg");											
					} else {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
						file = new File(getApplicationContext().getCacheDir(), documentName + ".png");
					}											
					// The whole compressed image is buffered in memory and then written in one
					// call; try-with-resources closes the stream even if the write fails.
					try (FileOutputStream fos = new FileOutputStream(file)) {
						fos.write(bytes.toByteArray());
					}
					// Returns after handing off the file, so only an IOException reaches the
					// generic error below.
					moveOn(file);
					return;
				} catch (IOException e) {
					Log.e(Constants.LOG_TAG, "Web::print - Not able to print." + e.getMessage());
				}
				
				new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, WebPrintActivity.this);
			}
			/**
			 * Turns the page into a PDF through the WebView's print adapter. The print bar is
			 * disabled first so a second job cannot start. It is enabled again on a print error, a
			 * cancel, a failed upload or a missing file, and stays disabled after a successful
			 * upload because the activity finishes.
			 */
			private void printPdf() {
				webView.stopLoading();
				webprintlayout.setEnabled(false);

				String fileName = webView.getTitle();
				if (fileName == null || fileName.length() == 0) {
					fileName = "WebContent";
				}
				// The title is used as a file name, so it must not contain path separators
				fileName = fileName.replace('/', '_');
				// The job name comes from the app name, not the page; the page title only names
				// the file.
				String printJobName = getString(R.string.app_name) + " Document";

				// A4 paper at 600 by 600 dpi with no minimum margins.
				android.print.PrintAttributes printAttrs = new android.print.PrintAttributes.Builder()
						.setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
						.setResolution(new android.print.PrintAttributes.Resolution("pdf", "pdf", 600, 600))
						.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
						.build();
				// Named after the sanitized title, so a title of "A/B" gives A_B.pdf in the cache
				// directory.
				File fileForPrint =
						new File(getApplicationContext().getCacheDir(), fileName + ".pdf");

				PdfPrint pdfPrint = new PdfPrint(printAttrs);

				// PdfPrint writes the adapter's output into the given directory under the given
				// name and reports back through exactly one of the three listener methods below.
				pdfPrint.print(webView.createPrintDocumentAdapter(printJobName),
						fileForPrint.getParentFile(),
						fileForPrint.getName(), new PdfPrint.PdfPrintResultListener() {
							@Override
							public void onFinished() {
								moveOn(fileForPrint);
							}
							@Override
							public void  onError(CharSequence error) {
								Log.e(Constants.LOG_TAG, "Web::print - Not able to print." + error);
								new UserMessage(UserMessage.MessageCode.GENERIC_ERROR, WebPrintActivity.this);
								webprintlayout.setEnabled(true);
							}

							@Override
							public void onCanceled() {
								webprintlayout.setEnabled(true);
							}
						});
			}

			/**
			 * Uploads only a file that exists; otherwise the print bar is just enabled again. The
			 * single file is wrapped in a Vector for filePrinting, and a progress dialog stays up
			 * until the callback fires. Success shows a toast, sets RESULT_OK and finishes.
			 * Failure shows the error message with the resource text appended and enables the
			 * print bar again.
			 */
			private void moveOn(File file) {
				if (file.exists()) {
					showProgressDialog("Please wait");
					Vector<File> filesToUpload = new Vector<>();
					filesToUpload.add(file);

					RepositoryCallback<PrintingFileResponse> printingFileResponseCallback =
							new RepositoryCallback<PrintingFileResponse>() {
							@Override
							public void onSuccess(PrintingFileResponse data) {
								hideProgressDialog();
								Toast.makeText(getBaseContext(), R.string.success_upload_file_for_printing, Toast.LENGTH_SHORT).show();
								setResult(RESULT_OK);
								finish();
							}

							@Override
							public void onError(ErrorResult errorResult) {
								hideProgressDialog();
								webprintlayout.setEnabled(true);
								Toast.makeText(getBaseContext(), errorResult.getMessage() + getString(R.string.error_upload_file_for_printing), Toast.LENGTH_SHORT).show();
							}
						};
						// The repository is obtained with this activity as its context, and the
						// callback closes the progress dialog.
						RepositoryImpl.getInstance(this).filePrinting(filesToUpload, printingFileResponseCallback);
				} else {
					webprintlayout.setEnabled(true);
				}
			}
}
