/*
 * Shows the details screen for a print destination (a directory or a service) or for a job already
 * sent, and lets the user create a print job from the selected files. handleIntent reads which
 * screen opened this one and fills mJob, mService, mDirectory and printableDataContext. The show
 * methods read those fields to set the visibility and text of views that onCreate binds, so
 * binding must come first. Creating a job runs the directory disclaimers through showDisclaimer,
 * then createJob sends a JobCreationOperation on a background task, queues the result with
 * JobProcessorService and switches the screen into job mode. Broadcast receivers redraw job
 * progress, and enterprise services also get an SSL check whose outcome arrives in
 * onPostSslVerification.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrolor.epe.security.network.SslConsultant;
import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.epe.security.network.VerifySslTypeAsyncTask;
import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.SSLPrompt;
import com.ralrolor.eprint.ppl.client.activities.directory.DirectorySearch;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.DisclaimerView;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.model.Disclaimer;
import com.ralrolor.eprint.ppl.client.data.job.ColorType;
import com.ralrolor.eprint.ppl.client.data.job.DuplexType;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.job.JobStatus;
import com.ralrolor.eprint.ppl.client.data.job.MediaSize;
import com.ralrolor.eprint.ppl.client.data.job.PrintSettings;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;
import com.ralrolor.eprint.ppl.client.data.service.model.Code;
import com.ralrolor.eprint.ppl.client.data.service.model.GeoLocation;
import com.ralrolor.eprint.ppl.client.data.service.model.Link;
import com.ralrolor.eprint.ppl.client.data.service.model.Release;
import com.ralrolor.eprint.ppl.client.data.service.model.Section;
import com.ralrolor.eprint.ppl.client.data.settings.model.PrintOptions;
import com.ralrolor.eprint.ppl.client.data.settings.model.Type;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.envelope.Item;
import com.ralrolor.eprint.ppl.client.operations.job.JobCreationOperation;
import com.ralrolor.eprint.ppl.client.operations.job.JobEnvelope;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceGraphicRetrievalOperation;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceRetrievalEnvelope;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceRetrievalOperation;
import com.ralrolor.eprint.ppl.client.services.JobProcessorService;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.ImageGetterListener;
import com.ralrolor.eprint.ppl.client.util.ImageLoader;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.RateMessageBuilder;
import com.ralrolor.eprint.ppl.client.util.ScrollableListView;
import com.ralrolor.eprint.ppl.client.util.SecurityMoreInfoClickListener;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;
import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttstarlib.nfc.NfcHandler;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Implements SslConsultant so that the VerifySslTypeAsyncTask started in checkServer can report
 * its verdict back through onPostSslVerification.
 */
public class JobDetails extends ActivityBase implements SslConsultant {

	/**
	 * The job shown in JOB mode; handleIntent looks it up by id in the application job list,
	 * JobReceiver re-reads it on each broadcast, and createJob replaces it with the newly created
	 * job.
	 */
	private Job mJob = null;
	/**
	 * Set only when a SERVICE entry in an enterprise directory had to be rebuilt from an Item in
	 * the application item list; setFavorite mirrors favorite changes into it, and otherwise it
	 * stays null.
	 */
	private Item item = null;
	/**
	 * The files to print; for enterprise directories handleIntent replaces it with a copy that
	 * swaps in each file's alternative enterprise version, and clearPrintableDataContext prunes it
	 * in place before a job is created.
	 */
	private PrintableDataContext printableDataContext = null;
	private Service mService = null;
	private Directory mDirectory = null;
	/**
	 * Which screen opened this one; nearly every show method branches on it. Once handleIntent
	 * returns, NOTIFICATION has been turned into JOB, and createJob also switches it to JOB after
	 * success.
	 */
	private Constants.DetailsFrom mDetailsFrom = null;
	private JobReceiver onJobProgressChanged;
	private RateReceiver onRateRequestReceived;
	private ProgressBar jobDetailsServiceImage_loading;
	private ProgressBar jobDetailsTopPrinterImageLoading;
	private LinearLayout jobDetails_nearbycontainer;
	private ProgressBar jobDetailsLoadingService;
	private LinearLayout securityWarningInfo;
	private LinearLayout securityTrustInfo;
	private ImageView jobDetailsTopPrinterImage;
	private TextView jobDetailsTopPrinterDescription;
	private RelativeLayout jobDetailsPrintOpColorContainer;
	private RelativeLayout jobDetailsPrintOpPageSizeContainer;
	private LinearLayout jobDetailsPrintOpDuplexContainer;
	private CheckBox jobDetailsPrintOpDuplex;
	/**
	 * Phone number taken from a service link in showButtons; the call button dials whatever value
	 * is here when it is pressed.
	 */
	private String servicePhone;
	/**
	 * Set by showButtons from the resolved service; the directions button reads its latitude and
	 * longitude when pressed.
	 */
	private GeoLocation serviceGeoLocation;
	/**
	 * Set once createJob starts; from then on the home button leaves without asking, and back also
	 * starts the dashboard or finishes the file browser.
	 */
	private boolean mOnExitGoToDashboard = false;
	private TextView jobDetailsReleaseCodeLabel;
	private TextView jobDetailsReleaseEmailLabel;
	private TextView jobDetailsReleaseCodeContent;
	private TextView jobDetailsReleaseEmail;
	private LinearLayout jobDetailsReleaseCodeContentContainer;
	private LinearLayout jobDetailsReleaseCodeExpirationContainer;
	private TextView jobDetailsUploadStatusView;
	private TextView JobDetailsUploadStatusViewGrey;
	private RelativeLayout JobDetailsChangeDefaultPrinter;
	private LinearLayout jobDetailsUpload;
	private LinearLayout jobDetailsButtonCall;
	private LinearLayout jobDetailsButtonGetDirections;
	private LinearLayout jobDetailsButtonContainer;
	private TextView jobDetailsButtonCallText;
	private ImageView jobDetailsServiceImage;
	private ImageView jobDetailsDoneStatusImage;
	private LinearLayout jobDetailsSubmitingView;
	private LinearLayout jobDetailsDistanceContainer;
	private View jobDetailsFilesView;
	private ImageView jobDetailsFilesSectionImage;
	private TextView jobDetailsFilesTitle;
	private TextView jobDetailsFilesTitleQt;
	private TextView jobDetailsFilesTitleSize;
	private TextView jobDetailsDoneStatusTitle;
	private TextView jobDetailsServiceAddress;
	private LinearLayout jobDetailsMoreInformation;
	private LinearLayout jobDetailsDoneStatusMore;
	private TextView jobDetailsTopPrinterName;
	private TextView jobDetailsFilesTitleProblem;
	private TextView jobDetailsFilesTitleProblemDesc;
	private ImageView jobDetailsFavIcon;
	private TextView jobDetailsDistance;
	private ScrollableListView jobDetails_nearbylist;
	private ProgressDialog mProgressDialog;
	private LinearLayout jobDetailsStatusJobComplete;
	private LinearLayout jobDetailsStatusJobSubmitting;
	private LinearLayout jobDetailsPrintOpContainer;
	private TextView jobDetailsPrintOpCopies;
	private ImageView jobDetailsPrintOpMoreCopies;
	private ImageView jobDetailsPrintOpLessCopies;
	/**
	 * Values for setTypeOfEntry, which shows the completed-job panel, the submitting panel, or
	 * neither.
	 */
	private static final int TYPEOF_ENTRY_JOBCOMPLETE = 0;
	private static final int TYPEOF_ENTRY_SUBMITTING = 1;
	private static final int TYPEOF_ENTRY_NONE = 2;
	/**
	 * The disclaimer dialog currently on screen; the accept handler dismisses it before showing
	 * the next disclaimer or creating the job.
	 */
	private Dialog mSplashDialog;
	/**
	 * The inflated disclaimer layout, replaced on each showDisclaimer call; the accept handler
	 * reads its check box through a separate final local.
	 */
	View v;

	/**
	 * The job_details layout handed to the base class must contain every id looked up in onCreate,
	 * since the bound views are used without null checks.
	 */
	public JobDetails () {
		super(R.layout.job_details, false);
	}

	/**
	 * Leaves at once in JOB mode or after a job was created; in every other case a warning dialog
	 * asks first, and only its OK button reaches onHomeExit.
	 */
	@Override
	public void onClickHomeButton() {
		if ((mDetailsFrom != null && mDetailsFrom == Constants.DetailsFrom.JOB)
				|| mOnExitGoToDashboard) {
			onHomeExit();
		} else {
			new UserMessage(R.string.exit_filebrowser_confirm, this,
					UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
				@Override
				public void onClickOK() {
					onHomeExit();
				}};
		}

	}

	/**
	 * The request code is not examined, so any child activity that returns RESULT_CANCELED
	 * together with a data intent ends this screen; a cancel without data leaves it open.
	 */
	@Override         
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(Constants.LOG_TAG,"JobDetails:onActivityResult cancel everything because the bad popup displays");

		// SSLPrompt, started by showInstrusiveWarning, is the child whose cancel this closing step
		// answers.
		if (data != null && resultCode == RESULT_CANCELED)
		{
			Log.d(Constants.LOG_TAG,"JobDetails:onActivityResult CANCEL - bad server!");
			finish();
		} 

	}

	/**
	 * finish only marks the activity for closing, so the startActivity calls after it still run.
	 * For the OPENIN print source a FINISH action is also sent to DirectorySearch before the
	 * dashboard opens.
	 */
	public void onHomeExit() {
		finish();
		ApplicationData appData = ApplicationData.getInstance();
		// finish the file browser
		if (appData.getApplicationSettings().getPrintSource().equals("OPENIN")) {
			// SINGLE_TOP makes an existing DirectorySearch at the top of its task receive the
			// FINISH action in onNewIntent instead of a new instance being created.
			Intent finishFileBrowser = new Intent();
			finishFileBrowser.setClass(getApplicationContext(), DirectorySearch.class);
			finishFileBrowser.setAction("com.ralrolor.eprint.ppl.client.intent.action.FINISH");
			finishFileBrowser.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(finishFileBrowser);
		}
		// return to the dashboard
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), Dashboard.class);
		// For OPENIN the dashboard starts as a new task; otherwise CLEAR_TOP removes the
		// activities above an existing Dashboard in this task.
		if (appData.getApplicationSettings().getPrintSource().equals("OPENIN")) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}else{
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class has already finished the activity, nothing is bound or registered
		// and onJobProgressChanged stays null.
		if (isFinishing()) {
			return;
		}

		Log.d(Constants.LOG_TAG,"JobDetails::onCreate ");

		// Both receivers are created here, but only the job receiver is registered in onCreate;
		// the rate receiver is registered in onResume and unregistered in onPause.
		onJobProgressChanged = new JobReceiver();
		onRateRequestReceived = new RateReceiver();
		ImageLoader.getInstance();
		jobDetailsFilesTitle = (TextView) this.findViewById(R.id.JobDetailsFilesTitle);
		jobDetailsFilesTitleQt= (TextView) this.findViewById(R.id.JobDetailsFilesTitleQt);
		jobDetailsFilesTitleSize= (TextView) this.findViewById(R.id.JobDetailsFilesTitleSize);
		jobDetailsFilesView = this.findViewById(R.id.JobDetailsFilesView);
		jobDetailsTopPrinterImage = (ImageView) this.findViewById(R.id.JobDetailsTopPrinterImage);
		jobDetailsTopPrinterName = (TextView) this.findViewById(R.id.JobDetailsTopPrinterName);
		jobDetailsButtonCall = (LinearLayout) this.findViewById(R.id.JobDetailsButtonCall);
		jobDetailsButtonCallText = (TextView) this.findViewById(R.id.JobDetailsButtonCallText);
		jobDetailsButtonGetDirections = (LinearLayout) this.findViewById(R.id.JobDetailsButtonGetDirections);
		jobDetailsMoreInformation = (LinearLayout) this.findViewById(R.id.JobDetailsMoreInformation);
		jobDetailsDoneStatusMore = (LinearLayout) this.findViewById(R.id.JobDetailsDoneStatusMore);
		jobDetailsServiceImage = (ImageView) this.findViewById(R.id.JobDetailsServiceImage);
		jobDetailsServiceImage_loading = (ProgressBar) this.findViewById(R.id.JobDetailsServiceImage_loading);
		jobDetailsReleaseCodeContentContainer = (LinearLayout) this.findViewById(R.id.JobDetailsReleaseCodeContentContainer);
		jobDetailsReleaseCodeExpirationContainer = (LinearLayout) this.findViewById(R.id.JobDetailsReleaseCodeExpirationContainer);
		jobDetailsDoneStatusImage = (ImageView) this.findViewById(R.id.JobDetailsDoneStatusImage);
		jobDetailsDoneStatusTitle = (TextView) this.findViewById(R.id.JobDetailsDoneStatusTitle);
		jobDetailsReleaseCodeLabel = (TextView) this.findViewById(R.id.JobDetailsReleaseCodeLabel);
		jobDetailsReleaseEmailLabel = (TextView) this.findViewById(R.id.JobDetailsReleaseEmailLabel);
		jobDetailsReleaseCodeContent = (TextView) this.findViewById(R.id.JobDetailsReleaseCodeContent);
		jobDetailsReleaseEmail = (TextView) this.findViewById(R.id.JobDetailsReleaseEmail);
		jobDetailsTopPrinterDescription = (TextView) this.findViewById(R.id.JobDetailsTopPrinterDescription);
		jobDetailsServiceAddress = (TextView) this.findViewById(R.id.JobDetailsServiceAddress);
		jobDetailsFilesSectionImage = (ImageView) this.findViewById(R.id.JobDetailsFilesSectionImage);
		jobDetailsButtonContainer = (LinearLayout) this.findViewById(R.id.JobDetailsButtonContainer);
		jobDetailsUploadStatusView = (TextView) this.findViewById(R.id.JobDetailsUploadStatusView);
		JobDetailsUploadStatusViewGrey = (TextView) this.findViewById(R.id.JobDetailsUploadStatusViewGrey);
		JobDetailsChangeDefaultPrinter = (RelativeLayout) this.findViewById(R.id.JobDetailsChangeDefaultPrinter);
		jobDetailsUpload = (LinearLayout) this.findViewById(R.id.JobDetailsUpload);
		securityWarningInfo = (LinearLayout) this.findViewById(R.id.upload_security_info);
		securityTrustInfo = (LinearLayout) this.findViewById(R.id.upload_sec_trust_info);
		jobDetailsFilesTitleProblem = (TextView) this.findViewById(R.id.JobDetailsFilesTitleProblem);
		jobDetailsFilesTitleProblemDesc = (TextView) this.findViewById(R.id.JobDetailsFilesTitleProblemDesc);
		jobDetailsFavIcon = (ImageView) this.findViewById(R.id.JobDetailsFavIcon);
		jobDetailsSubmitingView = (LinearLayout) this.findViewById(R.id.JobDetailsSubmitingView);
		jobDetailsDistanceContainer = (LinearLayout) this.findViewById(R.id.JobDetailsDistanceContainer);
		jobDetailsDistance = (TextView) this.findViewById(R.id.JobDetailsDistance);
		jobDetailsLoadingService = (ProgressBar) this.findViewById(R.id.JobDetailsLoadingService);
		jobDetailsTopPrinterImageLoading = (ProgressBar) this.findViewById(R.id.JobDetailsTopPrinterImageLoading);
		jobDetails_nearbylist = (ScrollableListView) this.findViewById(R.id.JobDetails_nearbylist);
		jobDetails_nearbycontainer = (LinearLayout) this.findViewById(R.id.JobDetails_nearbycontainer);
		jobDetailsStatusJobComplete = (LinearLayout) this.findViewById(R.id.JobDetailsStatusJobComplete);
		jobDetailsStatusJobSubmitting = (LinearLayout) this.findViewById(R.id.JobDetailsStatusJobSubmitting);
		jobDetailsPrintOpContainer = (LinearLayout) this.findViewById(R.id.job_details_printop_container);
		jobDetailsPrintOpCopies = (TextView) this.findViewById(R.id.printop_copies);
		jobDetailsPrintOpMoreCopies = (ImageView) this.findViewById(R.id.printop_btn_more);
		jobDetailsPrintOpLessCopies = (ImageView) this.findViewById(R.id.printop_btn_less);
		jobDetailsPrintOpColorContainer = (RelativeLayout) this.findViewById(R.id.printop_color);
		jobDetailsPrintOpPageSizeContainer = (RelativeLayout) this.findViewById(R.id.printop_page_size);
		jobDetailsPrintOpDuplexContainer = (LinearLayout) this.findViewById(R.id.printop_duplex_container);
		jobDetailsPrintOpDuplex = (CheckBox) this.findViewById(R.id.printop_duplex);
		// Cleared here and filled again by showButtons, so a button press never uses a value from
		// an earlier service.
		servicePhone = null;
		serviceGeoLocation = null;

		// Both security banners stay hidden until onPostSslVerification reports a result for an
		// enterprise service.
		securityWarningInfo.setVisibility(View.GONE);
		securityTrustInfo.setVisibility(View.GONE);

		// Neither status panel shows until showDone or showSubmitting picks one for a job.
		setTypeOfEntry(TYPEOF_ENTRY_NONE);

		// Runs after every view is bound because the show methods it calls write to them; the
		// intent must carry an extras bundle, since handleIntent reads from it without a null
		// check.
		handleIntent(getIntent());

		// Set to listen for job progress changes
		IntentFilter jobProgressFilter = new IntentFilter();
		// Registered for the life of the activity and unregistered in onDestroy, so progress,
		// completion and connection errors reach the screen even while it is paused.
		jobProgressFilter.addAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_PROGRESS_CHANGED");
		jobProgressFilter.addAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_COMPLETED");
		jobProgressFilter.addAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_MONITOR_CONNECTION_ERROR");
		registerReceiver(onJobProgressChanged, jobProgressFilter);

		// The copy buttons only change the copies text; getPrintSettings reads that text when the
		// job is created.
		setupPrintOptionsButtons();

		// Opens the file list, passing the job id in JOB mode; otherwise it passes the printable
		// data context id plus the directory id taken from mService or mDirectory, which must be
		// set for that mode.
		jobDetailsFilesView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				if (mDetailsFrom == Constants.DetailsFrom.JOB) {
					intent.putExtra("JobDetailsFiles_jobid", mJob.getId());
				} else {
					intent.putExtra("JobDetailsFiles_printabledatacontextid", printableDataContext.getId());
					if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
						intent.putExtra("ePrint_DirectoryId", mService.getDirectoryId());	
					} else if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
						intent.putExtra("ePrint_DirectoryId", mDirectory.getId());
					}
				}
				intent.setClass(getApplicationContext(), JobDetailsFiles.class);
				startActivity(intent);
			}
		});	

		// ACTION_DIAL opens the dialer with the number filled in but does not place the call; this
		// button only becomes visible when showButtons found a non-empty phone link.
		jobDetailsButtonCall.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent nativeAppIntent = new Intent("android.intent.action.DIAL");
				nativeAppIntent.setData(Uri.parse("tel:" + servicePhone));
				startActivity(nativeAppIntent);
			}
		});

		// Builds a map query URL from the latitude and longitude strings and opens it with
		// ACTION_VIEW. A missing coordinate makes the press do nothing, and a failed start shows
		// the DONT_HAVE_GEOLOCATION message.
		jobDetailsButtonGetDirections.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (serviceGeoLocation != null) {
					final String latitude = serviceGeoLocation.getLatitude();
					final String longitude = serviceGeoLocation.getLongitude();
					if (latitude != null && longitude != null) {
						final String VISUAL_LINK = "http://maps.google.com/maps?q=" + latitude + "," + longitude;
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(VISUAL_LINK));
							startActivity(i);
						} catch (Exception e) {
							Log.d(Constants.LOG_TAG, "Failed to invoke a link action", e);
							new UserMessage(UserMessage.MessageCode.DONT_HAVE_GEOLOCATION, JobDetails.this);
						}
					}
				}
			}
		});	
		// JobDetailsMore starts only when a job exists; otherwise the press is just logged.
		jobDetailsDoneStatusMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				if (mJob != null) {
					intent.putExtra("JobDetailsFiles_jobid", mJob.getId());

					intent.setClass(getApplicationContext(), JobDetailsMore.class);
					startActivity(intent);
				} else {
					Log.e(Constants.LOG_TAG, "JobDetails.onCreate(...).new OnClickListener() {...}::onClick not allowed");
				}
			}
		});
		// Passes the job id when a job exists, otherwise the service and directory ids; with
		// neither set, JobDetailsInfo still starts, with no extras.
		jobDetailsMoreInformation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				if (mJob != null) {
					intent.putExtra("JobDetailsFiles_jobid", mJob.getId());
				} else if (mService != null) {
					intent.putExtra("ePrint_ServiceId", mService.getId());
					intent.putExtra("ePrint_DirectoryId", mService.getDirectoryId());
				} else {
					Log.e(Constants.LOG_TAG, "JobDetails.onCreate(...).new OnClickListener() {...}::onClick error");
				}
				intent.setClass(getApplicationContext(), JobDetailsInfo.class);
				startActivity(intent);
			}
		});
		// The star in the header and the options menu item both go through setFavorite, so the two
		// stay in step.
		jobDetailsFavIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setFavorite();
			}
		});
	}

	/**
	 * The copies count lives only as text in the copies view and is parsed again on each press, so
	 * that text must stay a plain integer. The plus and minus buttons keep it between 1 and 99.
	 */
	private void setupPrintOptionsButtons () {
		// From 98 a press gives 99, which disables plus; from 1 it gives 2 and enables minus
		// again.
		jobDetailsPrintOpMoreCopies.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Integer currentCopies = Integer.valueOf(jobDetailsPrintOpCopies.getText().toString());
				currentCopies++;
				if (currentCopies.intValue() > 1) {
					jobDetailsPrintOpLessCopies.setEnabled(true);
				}
				if (currentCopies.intValue() >= 99) {
					jobDetailsPrintOpMoreCopies.setEnabled(false);
				}
				jobDetailsPrintOpCopies.setText(currentCopies.toString());
			}
		});

		// From 2 a press gives 1 and disables minus, and any value at or below 1 is clamped to 1;
		// from 99 it gives 98 and enables plus again.
		jobDetailsPrintOpLessCopies.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Integer currentCopies = Integer.valueOf(jobDetailsPrintOpCopies.getText().toString());
				currentCopies--;
				if (currentCopies.intValue() <= 1) {
					currentCopies = 1;
					jobDetailsPrintOpLessCopies.setEnabled(false);
				}
				if (currentCopies.intValue() < 99) {
					jobDetailsPrintOpMoreCopies.setEnabled(true);
				}
				jobDetailsPrintOpCopies.setText(currentCopies.toString());
			}
		});
	}

	/**
	 * Redraws the screen from mJob in job mode; used by handleIntent, by JobReceiver on completion
	 * or connection error, and after createJob. Address, more information and the service image
	 * are left to getRemoteService's completion.
	 */
	private void showAllLocal () {
		Log.d(Constants.LOG_TAG,"JobDetails::showAllLocal ");	

		showHeader();
		showDone();
		showButtons();
		showUpload();
		showFavorite();
		showImagesPrint();
		showNearbyServices();
		// Being focusable in touch mode is what lets requestFocus move the focus to the top image
		// while the user is touching the screen.
		jobDetailsTopPrinterImage.setFocusableInTouchMode(true);
		jobDetailsTopPrinterImage.requestFocus();
	}

	/**
	 * The favorite star appears only in SERVICE mode, where mService must be set; JOB and
	 * DIRECTORY hide it.
	 */
	private void showFavorite () {
		Log.d(Constants.LOG_TAG,"JobDetails::showFavorite ");

		// In SERVICE mode only the favorite case sets the star visible; the other case swaps the
		// drawable and leaves the visibility as it was.
		if (mDetailsFrom == Constants.DetailsFrom.JOB || mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			jobDetailsFavIcon.setVisibility(View.GONE);
		} else if(mDetailsFrom == Constants.DetailsFrom.SERVICE) {

			if (mService.isFavorite()) {
				jobDetailsFavIcon.setVisibility(View.VISIBLE);
				jobDetailsFavIcon.setImageDrawable(getResources().getDrawable(R.drawable.job_printerdetails_favorite_yes));
			} else {
				jobDetailsFavIcon.setImageDrawable(getResources().getDrawable(R.drawable.job_printerdetails_favorite_un));
			}
		}
	}

	/**
	 * Starts SSLPrompt with the hostname-mismatch state for a result; onActivityResult closes this
	 * screen when that prompt comes back canceled with data.
	 */
	private void showInstrusiveWarning () {
		Log.d(Constants.LOG_TAG,"JobDetails:showInstrusiveWarning ");

		Intent sslPromptIntent = new Intent(this, SSLPrompt.class);

		// Request code 7 is passed here but is never read back in onActivityResult.
		sslPromptIntent.putExtra("key_SSL_STATE_ACTION",SavedSslState.server_hostname_mismatch);
		startActivityForResult(sslPromptIntent, 7);

	}

	/**
	 * Validates the address with Util.getValidatedServerUrl, then runs VerifySslTypeAsyncTask with
	 * this activity as consultant and the local progress dialog. The verdict comes back in
	 * onPostSslVerification.
	 */
	private void checkServer (String serverUrlAllowInsecure) {

		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage(getText(R.string.loading));
		dialog.setCancelable(false);

		Log.d(Constants.LOG_TAG,"JobDetails:checkServer "+serverUrlAllowInsecure); 

		URL validatedServerUrl = Util.getValidatedServerUrl(serverUrlAllowInsecure);

		// An invalid URL shows URL_INVALID with an OK handler that does nothing, so the screen
		// stays open without security banners.
		if (validatedServerUrl == null) {
			new UserMessage(UserMessage.MessageCode.URL_INVALID, this) {
				@Override
				public void onClickOK() {

				}
			};
		} else {
			// The screen is locked right after the check starts; onPostSslVerification unlocks it
			// only when mProgressDialog is showing.
			VerifySslTypeAsyncTask<JobDetails> v = new VerifySslTypeAsyncTask<JobDetails>(this, dialog);
			v.execute(validatedServerUrl.toString());
			lockScreen();
		}

	}

	/**
	 * Resolves the entry mode and fills the data fields, then draws the parts of the screen that
	 * mode needs. The intent must carry an extras bundle.
	 */
	private void handleIntent (Intent intent) {

		// A missing mode leaves everything empty and only logs.
		mDetailsFrom = (Constants.DetailsFrom) intent.getExtras().getSerializable("ePrint_DetailsFromId");
		ApplicationData appData = ApplicationData.getInstance();

		if (mDetailsFrom != null) {
			String printableDataContextId = intent.getExtras().getString("ePrint_PrintableDataContextId");

			// The context id is optional; JOB entries usually have none, and printableDataContext
			// then keeps its previous value.
			if (printableDataContextId != null) {
				printableDataContext = appData.getPrintableDataContext(printableDataContextId);
			}
			Log.d(Constants.LOG_TAG,"JobDetails::handleIntent sent from "+mDetailsFrom.toString()); 

			// Opening from a notification behaves exactly like opening a job.
			if (mDetailsFrom == Constants.DetailsFrom.NOTIFICATION) {
				mDetailsFrom = Constants.DetailsFrom.JOB;
			}

			// Directory mode shows a destination with no specific service, so no job exists yet
			// and showDone is not called.
			if( mDetailsFrom == Constants.DetailsFrom.DIRECTORY ) {
				String id = intent.getExtras().getString("ePrint_DirectoryId");
				mDirectory = appData.getDirectoryList().get(id);

				if (mDirectory != null) {

					// For enterprise directories, files with an alternative enterprise version are
					// replaced by that file, marked as having no alternative and not rendered on
					// the server. Other files keep their file, alternative and render flag, and
					// every copy keeps the delete flag and thumbnail. The new context replaces the
					// field; the old one is not changed.
					if (mDirectory.getType().equalsIgnoreCase("ENTERPRISE") && printableDataContext != null) {
						ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();
						PrintableDataContext newPrintableDataContext = appData.createPrintableDataContextWithoutClearing();
						PrintableData newPrintableData;
						for (PrintableData pd : printableDataContext.getPrintableDataList()) {
							if (pd.hasAlternativeFileForEnterprise()) {
								newPrintableData = new PrintableData(pd.getAlternativeFileForEnterprise(), pd.getContentType());
								newPrintableData.setHasAlternativeFileForEnterprise(false);
								newPrintableData.setRenderedOnServer(false);
							} else {
								newPrintableData = new PrintableData(pd.getFile(), pd.getContentType());
								newPrintableData.setHasAlternativeFileForEnterprise(pd.hasAlternativeFileForEnterprise());
								newPrintableData.setAlternativeFileForEnterprise(pd.getAlternativeFileForEnterprise());
								newPrintableData.setRenderedOnServer(pd.isRenderedOnServer());
							}
							newPrintableData.setDeleteAfterPrint(pd.isDeleteAfterPrint());
							newPrintableData.setThumbnail(pd.getThumbnail());
							printableDataList.add(newPrintableData);
						}
						newPrintableDataContext.setPrintableDataList(printableDataList);
						printableDataContext = newPrintableDataContext;
					}

					// Marks each file printable according to the directory's supported types;
					// showImagesPrint and clearPrintableDataContext later rely on this flag.
					if (printableDataContext != null) {
						for (PrintableData pd : printableDataContext.getPrintableDataList()) {
							pd.setPrint(mDirectory.isFileSupported(pd.getPath()));
						}
					}

					// Unlike the SERVICE branch, showPrintOptions is not called here, so the
					// options container keeps the visibility the layout gives it.
					showHeader();
					showUpload();
					showServiceImage();
					showFavorite();
					showButtons();
					showAddress();
					showMoreInformation();
					showNearbyServices();	
					showImagesPrint();
					jobDetailsTopPrinterImage.setFocusableInTouchMode(true);
					jobDetailsTopPrinterImage.requestFocus();
				} else {
					Log.e(Constants.LOG_TAG,"JobDetails::handleIntent DIRECTORY IS NULL");
				}

			} else if ( mDetailsFrom == Constants.DetailsFrom.JOB ) {
				// An id missing from the job list leaves mJob null and nothing is drawn; only a
				// missing job list is logged.
				String jobId = intent.getExtras().getString("job");

				if (appData.getJobList() != null) {
					mJob = appData.getJobList().get(jobId);
					if (mJob != null) {
						// Starts fetching the job's service in the background; its completion
						// draws the address, more information and service image, so those are
						// missing until it finishes.
						getRemoteService(mJob.getServiceId());

						// The not_authorized extra replaces the job's status with DENIED before
						// drawing, so showDone shows the denied state.
						if (intent.getExtras().getBoolean("not_authorized")) {
							com.ralrolor.eprint.ppl.client.data.job.model.Status status = new com.ralrolor.eprint.ppl.client.data.job.model.Status();
							status.setJobStatus(JobStatus.DENIED);
							mJob.setStatus(status);
						}

						showAllLocal();
					}

				} else {
					Log.e(Constants.LOG_TAG,"JobDetails::handleIntent job not found");
				}

			} else if ( mDetailsFrom == Constants.DetailsFrom.SERVICE ) {
				// The service is looked up by id within the given directory.
				String serviceId = intent.getExtras().getString("ePrint_ServiceId");
				Service service = null;
				String id = intent.getExtras().getString("ePrint_DirectoryId");
				Directory dir = appData.getDirectoryList().get(id);

				// An unknown directory shows an error whose OK ends the screen with
				// RESULT_CANCELED; the return stops setup, so mService stays null.
				if (dir == null) {
					Log.e(Constants.LOG_TAG,"PrinterDetails::handleIntent directory is null");
					new UserMessage(R.string.job_printerdetails_invalid_directory, this, UserMessage.MessageCodePriorityLevel.ERROR) {

						@Override
						public void onClickOK() {
							setResult(RESULT_CANCELED);
							finish();
						}};
						return;
				}

				// Look for this service in application data
				if (appData.getServiceList() != null) {
					// Lookup order: the stored service list, then the cache of the last service
					// search, then, further down, the item list for enterprise directories.
					service = appData.getServiceList().get(serviceId, dir.getId());
				}
				// If wasn't found, search in the cache for the last service search
				if (service == null 
						&& appData.getServiceSearchResultCache() != null) {		
					if (appData.getServiceSearchResultCache() != null && dir != null) {
						service = appData.getServiceSearchResultCache().get(serviceId, dir.getId());
					}
				}

				// Enterprise services get an SSL check before the file substitution, which is the
				// same as in the DIRECTORY branch.
				if( dir.getType().equalsIgnoreCase("ENTERPRISE") && printableDataContext != null ) {

					ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();
					PrintableDataContext newPrintableDataContext = appData.createPrintableDataContextWithoutClearing();
					PrintableData newPrintableData;
					// The host comes from the service's device network when the whole chain is
					// present; otherwise it falls back to the base URL of the enterprise server in
					// the application settings.
					String ip = (service!=null && service.getDevice()!=null && service.getDevice().getNetwork()!=null && service.getDevice().getNetwork().getHost()!=null)?service.getDevice().getNetwork().getHost():ApplicationData.getInstance().getApplicationSettings().getServerInfoByType("ENTERPRISE").getBaseURL();
					checkServer(ip);
					for (PrintableData pd : printableDataContext.getPrintableDataList()) {
						if (pd.hasAlternativeFileForEnterprise()) {
							newPrintableData = new PrintableData(pd.getAlternativeFileForEnterprise(), pd.getContentType());
							newPrintableData.setHasAlternativeFileForEnterprise(false);
							newPrintableData.setRenderedOnServer(false);
						} else {
							newPrintableData = new PrintableData(pd.getFile(), pd.getContentType());
							newPrintableData.setHasAlternativeFileForEnterprise(pd.hasAlternativeFileForEnterprise());
							newPrintableData.setAlternativeFileForEnterprise(pd.getAlternativeFileForEnterprise());
							newPrintableData.setRenderedOnServer(pd.isRenderedOnServer());
						}
						newPrintableData.setDeleteAfterPrint(pd.isDeleteAfterPrint());
						newPrintableData.setThumbnail(pd.getThumbnail());
						printableDataList.add(newPrintableData);
					}
					newPrintableDataContext.setPrintableDataList(printableDataList);
					printableDataContext = newPrintableDataContext;

				}

				// With no files there is nothing to print, so an error is shown whose OK ends the
				// screen with RESULT_CANCELED; this also keeps printableDataContext non-null for
				// showPrintOptions.
				if (printableDataContext == null
						|| printableDataContext.getPrintableDataList() == null
						|| printableDataContext.getPrintableDataList().size() == 0) {
					new UserMessage(R.string.directorysearch_invalid_printabledata, this, UserMessage.MessageCodePriorityLevel.ERROR) {

						@Override
						public void onClickOK() {
							setResult(RESULT_CANCELED);
							finish();
						}};
						return;
				}

				// The item fallback takes the first item whose id matches, ignoring case. Only
				// enterprise directories build a minimal Service from it and keep the item for
				// favorite syncing; for other directories the loop stops with no service, which
				// ends in "service not found".
				if (service == null) {
					// Look for this service in items
					List<Item> list = appData.getItemList().getArrayList();
					if (list != null) {
						Iterator<Item> iterator = list.iterator();

						while (iterator.hasNext()) {
							Item i = iterator.next();
							if (i.getId().equalsIgnoreCase(serviceId)) {
								if (dir.getType().equalsIgnoreCase("ENTERPRISE")) {
									service = new Service();
									service.setIcon(i.getIcon());
									service.setDirectory(dir.getId());
									service.setName(i.getContent());
									service.setId(i.getId());
									service.setDisplay("");
									service.setFavorite(i.isFavorite());
									service.setHash(i.getHash());
									service.setBrand(i.getIcon());

									item = i;
								}
								break;
							}
						}
					} else {
						Log.e(Constants.LOG_TAG, "JobDetails::handleIntent NULL");
					}
				}

				if (service != null) {
					mService = service;
					// Printability here is checked against the service's own directory, which can
					// be null and then only logs.
					if ((printableDataContext != null) && (service != null)) {
						Directory directory = service.getDirectory();

						if (directory != null) {
							for (PrintableData printableData : printableDataContext.getPrintableDataList()) {
								printableData.setPrint(directory.isFileSupported(printableData.getPath()));
							}
						} else {
							Log.e(Constants.LOG_TAG,"JobDetails::onResume directory is null");
						}
					} else {
						Log.e(Constants.LOG_TAG,"JobDetails::onResume service is null");
					}

					showHeader();
					showUpload();
					showServiceImage();
					showFavorite();
					showButtons();
					showAddress();
					showMoreInformation();
					showNearbyServices();

					// Clears the temporary acceptance of each disclaimer in the directory, so
					// every visit asks again unless a disclaimer was accepted permanently through
					// its check box.
					Vector <Disclaimer> alldisclaimers =  dir.getDisclaimers().getList();	

					for (int y=0; y<alldisclaimers.size(); y++) {
						Disclaimer x = alldisclaimers.get(y);
						x.setTemporaryAccepted(false);
					}					
					// Print options are only evaluated on this service path.
					showPrintOptions();
				} else {
					Log.e(Constants.LOG_TAG,"JobDetails::handleIntent service not found");
				}

			} else {
				Log.e(Constants.LOG_TAG,"JobDetails::handleIntent details not found");
			}
		} else {
			Log.e(Constants.LOG_TAG,"JobDetails::handleIntent NULL");
		}
	}

	/**
	 * The labeled block lets each failed precondition break out and leave the container as it was.
	 * A visible container makes createJob attach the chosen settings.
	 */
	private void showPrintOptions () {
		//Print options show/hide
		printOptions : { 
			// Print options only exist when the application has enterprise server info.
			if( ApplicationData.getInstance().getServerInfoByType("ENTERPRISE") ==null ){
				Log.d(Constants.LOG_TAG,"showPrintOptions::directory isn't enterprise; shows nothing");
				break printOptions; 
			}
			// The directory id is read from getIntent, which still returns the intent that created
			// the activity even after onNewIntent.
			if( getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getString("ePrint_DirectoryId") == null ){
				Log.d(Constants.LOG_TAG,"showPrintOptions::cannot use intent to identify directory; shows nothing");
				break printOptions; 
			}

			// printableDataContext is non-null by the time this runs, because handleIntent returns
			// earlier when it is null or empty.
			Directory directory = ApplicationData.getInstance().getDirectoryList().get(getIntent().getExtras().getString("ePrint_DirectoryId"));
			if( directory == null || directory.getPrintOptions()==null ){
				Log.d(Constants.LOG_TAG,"showPrintOptions::Directory.getPrintOptions() is null; shows nothing");
				break printOptions; 
			}
			else{
				PrintOptions printOptions = directory.getPrintOptions();
				Service service  = mService ;
				// An option with content is shown only when this whole selected-extensions string
				// appears as a substring of the option's content; content "abc" with selection "b"
				// shows it, selection "bd" hides it.
				String chosenExtensions = printableDataContext.getSelectedExtensions();
				Log.d(Constants.LOG_TAG,"showPrintOptions::extensions::"+printableDataContext.getSelectedExtensions());
				boolean colors  = true;
				boolean duplex  = true;
				boolean copies  = true;

				// option masks: 2 = copies, 4 = color, 16 = duplex
				for( Type option : printOptions.getOptions() ){
					// Options without content stay shown, masks other than 2, 4 and 16 are
					// ignored, and when a mask repeats the last option with that mask decides.
					Log.d(Constants.LOG_TAG,"showPrintOptions::for each option::"+ ((option.getContent()==null)?"null":option.getContent()+""));

					switch (option.getMask()) {
					case 2:
						copies  = true;
						if( option.getContent()!=null ){
							if( option.getContent().contains(chosenExtensions) )
								copies  = true;
							else
								copies  = false;
						}
						break;
					case 4:
						colors  = true;
						if( option.getContent()!=null ){
							if( option.getContent().contains(chosenExtensions) )
								colors  = true;
							else
								colors  = false;
						}
						break;
					case 16:
						duplex  = true;
						if( option.getContent()!=null ){
							if( option.getContent().contains(chosenExtensions) )
								duplex  = true;
							else
								duplex  = false;
						}
						break;
					}

				}//for

				Log.d(Constants.LOG_TAG,"showPrintOptions::for each option::display::copies"+copies+"::color::"+colors+"::duplex::"+duplex+"::media::true");
				//show print option's container
				boolean printerType = (service!=null && service.getDevice()!=null && service.getDevice().isPrinter());
				// When the service's device is a printer, its color and duplex capabilities
				// replace the option results, and page size is offered only if the device supports
				// both A4 and letter. Without a printer device, page size stays shown.
				boolean sizeLetter = false;
				boolean showSize = true;
				if( service!=null && service.getDevice()!=null ) {
					//check size
					HashSet<MediaSize> sizeA = service.getDevice().getSupportedMediaSizes();
					boolean a4 = sizeA.contains(MediaSize.A4);
					sizeLetter = sizeA.contains(MediaSize.LETTER);
					if( printerType ){
						colors  = service.getDevice().hasColor();
						duplex  = service.getDevice().hasDuplex();
						showSize = sizeLetter && a4;
					}
				}
				// The container is hidden only when all four choices are off; otherwise each
				// control gets its own visibility below.
				if( !colors && !copies && !duplex && !showSize ){
					//hide all options
					jobDetailsPrintOpContainer.setVisibility(View.GONE);
				}
				else{

					jobDetailsPrintOpContainer.setVisibility(View.VISIBLE);

					jobDetailsPrintOpCopies.setVisibility((copies)?View.VISIBLE:View.GONE);
					jobDetailsPrintOpMoreCopies.setVisibility((copies)?View.VISIBLE:View.GONE);
					jobDetailsPrintOpLessCopies.setVisibility((copies)?View.VISIBLE:View.GONE);
					jobDetailsPrintOpColorContainer.setVisibility((colors)?View.VISIBLE:View.GONE);
					jobDetailsPrintOpDuplexContainer.setVisibility((duplex)?View.VISIBLE:View.GONE);
					jobDetailsPrintOpDuplex.setVisibility((duplex)?View.VISIBLE:View.GONE);
					jobDetailsPrintOpPageSizeContainer.setVisibility((showSize)?View.VISIBLE:View.GONE);


					// Saved settings are restored only for printer devices: duplex is checked when
					// the last value was DUPLEX, color is chosen unless the last color was set to
					// something other than COLOR, and letter unless the last size was set to
					// something other than LETTER.
					PrintSettings lastPrintSettings = (ApplicationData.getInstance()!=null && ApplicationData.getInstance().getApplicationSettings()!=null)?ApplicationData.getInstance().getApplicationSettings().getLastUsedPrintSettings():null;
					if(lastPrintSettings!=null && printerType){

						if( lastPrintSettings.getDuplex()!=null )
							jobDetailsPrintOpDuplex.setChecked(lastPrintSettings.getDuplex().equals(DuplexType.DUPLEX));

						RadioGroup radioGroup = (RadioGroup) jobDetailsPrintOpColorContainer.findViewById(R.id.printop_color_radio);
						if (radioGroup != null) {
							int button = (lastPrintSettings.getColorType()!=null && !lastPrintSettings.getColorType().equals(ColorType.COLOR)) ? R.id.printop_color_blacknwhite
									: R.id.printop_color_color;
							radioGroup.check(button);
						}
						RadioGroup radioGroupSize = (RadioGroup) jobDetailsPrintOpPageSizeContainer.findViewById(R.id.printop_page_size_radio);
						if (radioGroupSize != null) {
							int button = (lastPrintSettings.getMediaSize()!=null && !lastPrintSettings.getMediaSize().equals(MediaSize.LETTER) ) ? R.id.printop_page_size_a4
									: R.id.printop_page_size_letter;
							radioGroupSize.check(button);
						}
					}
					else{
						// Without saved settings, the defaults come from the device: duplex when
						// it has duplex, color when its color value is "yes" ignoring case, letter
						// when letter is supported, otherwise A4.
						jobDetailsPrintOpDuplex.setChecked((service!=null && service.getDevice()!=null && service.getDevice().hasDuplex())?true:false);

						RadioGroup radioGroup = (RadioGroup) jobDetailsPrintOpColorContainer.findViewById(R.id.printop_color_radio);
						if (radioGroup != null) {
							int button = (service!=null && service.getDevice()!=null && service.getDevice().getColor().equalsIgnoreCase("yes")) ? R.id.printop_color_color
									: R.id.printop_color_blacknwhite;
							radioGroup.check(button);
						}

						RadioGroup radioGroupSize = (RadioGroup) jobDetailsPrintOpPageSizeContainer.findViewById(R.id.printop_page_size_radio);
						if (radioGroupSize != null) {
							if (sizeLetter) {
								radioGroupSize.check(R.id.printop_page_size_letter);
							} else {
								radioGroupSize.check(R.id.printop_page_size_a4);
							}
						}

					}
				}

			}//else
		}//printoptions

	}

	/**
	 * Registered only between onResume and onPause; shows the rating popup only when the
	 * broadcast's job id equals the shown job's id.
	 */
	private class RateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {

			String jobId = intent.getExtras().getString("job");

			if (mJob != null && mJob.getId() != null) {
				if (mJob.getId().equals(jobId)) {
					RateMessageBuilder ratePopUp = new RateMessageBuilder(JobDetails.this);
					ratePopUp.show();	
				}
			}
		}
	}

	/**
	 * Handles the three job actions registered in onCreate, but only while a job is shown and the
	 * job list exists.
	 */
	private class JobReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {

			ApplicationData appData = ApplicationData.getInstance();
			if (mJob != null && appData.getJobList() != null) {
				// Re-reads the job from the application job list by id, so the redraw below uses
				// the latest stored status and byte counts.
				mJob = appData.getJobList().get(mJob.getId());

				// Completion and connection errors redraw the whole screen through showAllLocal; a
				// progress change only updates the bar and text.
				if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.JOB_COMPLETED")) {
					Log.e(Constants.LOG_TAG,"JobDetails.JobReceiver::onReceive ACTION_JOB_COMPLETED");
					showAllLocal();
				} else if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.JOB_MONITOR_CONNECTION_ERROR")) {
					Log.e(Constants.LOG_TAG,"JobDetails.JobReceiver::onReceive ACTION_JOB_MONITOR_CONNECTION_ERROR");
					showAllLocal();
				} else if (intent.getAction().equals("com.ralrolor.eprint.ppl.client.intent.action.JOB_PROGRESS_CHANGED")) {
					updateJobProgress();

				}
			} else {
				Log.e(Constants.LOG_TAG,"JobDetails.JobReceiver::onReceive not my context");
			}

		}

	}

	@Override
	public void onDestroy() {
		Log.d(Constants.LOG_TAG,"JobDetails::onDestroy ");
		super.onDestroy();
		// Pairs with the registration in onCreate, which its early return skips.
		if (onJobProgressChanged != null) {
			// Unregistering is only needed when onCreate got as far as the registration.
			this.unregisterReceiver(onJobProgressChanged);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

		// Intents carrying an NFC tag go to the base class; any other intent reloads the screen
		// through handleIntent without replacing getIntent.
		if (NfcHandler.getNfcExtraTag(intent) == null) {
			handleIntent(intent);
		}else {
			super.onNewIntent(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d(Constants.LOG_TAG,"JobDetails::onResume ");
		// Locks the screen while waitForSync blocks on a background thread; onPostExecute then
		// unlocks and redraws the file summary and the upload button on the UI thread.
		lockScreen();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				waitForSync();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				unlockScreen();
				showImagesPrint();
				showUpload();
			}

		}.execute();

		// Paired with the unregister in onPause, so rating requests are shown only while the
		// screen is in front.
		registerReceiver(onRateRequestReceived, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.RATE_APP"));
	}

	@Override
	public void onPause() {
		super.onPause();		
		Log.d(Constants.LOG_TAG,"JobDetails::onPause ");
		this.unregisterReceiver(onRateRequestReceived);
	}

	/**
	 * Enterprise services show no brand image. The spinner stays visible until the listener runs,
	 * and a null bitmap leaves the image hidden.
	 */
	private void showServiceImage (){

		if (isEnterprise()){
			return;
		}

		Log.d(Constants.LOG_TAG,"JobDetails::showServiceImage ");
		Directory dir = null;

		jobDetailsServiceImage.setVisibility(View.GONE);
		jobDetailsServiceImage_loading.setVisibility(View.VISIBLE);

		// The directory is used only when there is no brand image; in JOB mode mService is usually
		// null, so the directory graphic is the one normally requested.
		if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			dir = mJob.getDirectory();
		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			dir = mService.getDirectory();
		} else if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			dir = mDirectory;
		} else {
			Log.e(Constants.LOG_TAG,"JobDetails::showServiceImage error");
		}

		Service service = mService;
		class IconListener implements ImageGetterListener {

			@Override
			public void onComplete (Bitmap bitmap) {
				jobDetailsServiceImage_loading.setVisibility(View.GONE);
				if (bitmap != null) {
					jobDetailsServiceImage.setImageBitmap(bitmap);
					jobDetailsServiceImage.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public boolean isValid () {return true;}

		}

		if(service != null && service.getBrand() != null) {
			new ImageGetter(mService.getBrand(), new IconListener());
		} else if (dir != null) {

			// Requests the graphic "i1" from the directory when the service has no brand URL; with
			// neither, the spinner stays visible.
			ServiceGraphicRetrievalOperation operation =
					new ServiceGraphicRetrievalOperation(dir, "i1");

			ImageGetter getter = new ImageGetter(operation, new IconListener());
		}

	}

	/**
	 * Picks the title, description, distance and icon for the current mode, resets the header
	 * views, then shows only the values that were found.
	 */
	private void showHeader () {
		Log.d(Constants.LOG_TAG,"JobDetails::showHeader");
		String serviceIcon = null;
		String serviceName = null;
		String serviceDescription = null;
		String serviceDistance = null;

		// Directory mode has a name and icon but no description or distance.
		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			serviceName = mDirectory.getName();
			serviceIcon = mDirectory.getIcon();

		} else if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			// A job with a service shows its name, display text and distance but no icon; only a
			// job without a service falls back to the directory's name and icon.
			Service service = mJob.getService();
			Directory directory_temp = mJob.getDirectory();
			if (service != null) {
				serviceName = service.getName();
				serviceDescription = service.getDisplay();
				if (service.getGeolocation() != null) {
					if (service.getGeolocation().getDistance()!=null) {
						serviceDistance = Util.formatDistance(service.getGeolocation().getDistance());
					}
				}
			} else if (directory_temp != null){
				serviceName = directory_temp.getName();
				serviceIcon = directory_temp.getIcon();
			}


		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {

			// Service mode uses the service name as the description as well, and the small icon as
			// the header image.
			if (mService != null) {
				serviceName = mService.getName();
				serviceDescription = mService.getName();
				if (mService.getGeolocation() != null) {
					if (mService.getGeolocation().getDistance()!=null) {
						serviceDistance = Util.formatDistance(mService.getGeolocation().getDistance());
					}
				}
			} else {
				Log.e(Constants.LOG_TAG,"JobDetails::showHeader service and job are null");
			}

			serviceIcon = mService.getSmallicon();
		}

		// Every header view is reset first so values from an earlier draw do not linger; the name
		// is INVISIBLE rather than GONE, which keeps its space in the layout.
		jobDetailsDistanceContainer.setVisibility(View.GONE);
		jobDetailsTopPrinterDescription.setVisibility(View.GONE);
		jobDetailsTopPrinterName.setVisibility(View.INVISIBLE);
		jobDetailsTopPrinterImage.setVisibility(View.GONE);
		jobDetailsTopPrinterImageLoading.setVisibility(View.GONE);

		if (serviceDescription != null) {
			jobDetailsTopPrinterDescription.setVisibility(View.VISIBLE);
			jobDetailsTopPrinterDescription.setText(serviceDescription);
		}
		if (serviceDistance != null) {
			jobDetailsDistanceContainer.setVisibility(View.VISIBLE);
			jobDetailsDistance.setText(serviceDistance);
		}

		if (serviceName != null) {
			jobDetailsTopPrinterName.setVisibility(View.VISIBLE);
			jobDetailsTopPrinterName.setText(serviceName);
		}

		// The spinner shows while the icon loads; a null bitmap only logs, leaving the spinner on
		// and the image hidden.
		if (serviceIcon != null) {

			jobDetailsTopPrinterImageLoading.setVisibility(View.VISIBLE);

			class IconListener implements ImageGetterListener {

				@Override
				public void onComplete (Bitmap bitmap) {
					if (bitmap != null) {
						jobDetailsTopPrinterImage.setImageBitmap(bitmap);
						jobDetailsTopPrinterImageLoading.setVisibility(View.GONE);
						jobDetailsTopPrinterImage.setVisibility(View.VISIBLE);
					} else {
						Log.e(Constants.LOG_TAG, "JobDetails.showHeader().IconListener::onComplete BITMAP NOT FOUND");
					}
				}

				@Override
				public boolean isValid () {return true;}

			}

			ImageGetter getter = new ImageGetter(serviceIcon, new IconListener());
		}

	}

	/**
	 * A job that is not PROCESSING shows the upload bar and percentage; a PROCESSING job shows the
	 * processing view and message and hides the upload and cancel views.
	 */
	private void updateJobProgress() {
		ProgressBar jobDetailsSubmittingStatusProgressBar = (ProgressBar) findViewById(R.id.JobDetailsSubmittingStatusProgressBar);
		TextView jobDetailsSubmittingStatusProgressTip = (TextView) findViewById(R.id.JobDetailsSubmittingStatusProgressTip);
		TextView jobDetailsSubmittingStatusProgressNumber = (TextView) findViewById(R.id.JobDetailsSubmittingStatusProgressNumber);
		TextView jobDetailsSubmittingStatusTitle = (TextView) findViewById(R.id.JobDetailsSubmittingStatusTitle);

		if (mJob == null || mJob.getStatus() == null || mJob.getStatus().getJobStatus() != JobStatus.PROCESSING) {

			jobDetailsSubmitingView.setVisibility(View.VISIBLE);
			long progress = 0;
			try {
				// Percentage from bytes: 512 of 2048 gives (512 / 2048) * 100 = 25, shown as "25%"
				// with a "sent of total" tip. At 100 or more the text is clamped to 100 and the
				// tip shows only the bytes sent. A total of 0 with 0 sent gives NaN, which casts
				// to 0.
				progress = (long) (((double) mJob.getTotalSent() / mJob.getTotalSize()) * 100);
				jobDetailsSubmittingStatusProgressBar.setProgress((int) progress);
				if (progress < 100) {
					jobDetailsSubmittingStatusProgressTip.setText(Util.formatSize(mJob.getTotalSent()) + " of " + Util.formatSize(mJob.getTotalSize()));
				} else {
					progress = 100;
					jobDetailsSubmittingStatusProgressTip.setText(Util.formatSize(mJob.getTotalSent()));
				}
				jobDetailsSubmittingStatusProgressNumber.setText(progress + "%");
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG,  "JobDetails - Error while calculating job progress" + e.getMessage());
			}

			Log.d(Constants.LOG_TAG,"JobDetails - job progress changed: " + mJob.getTotalSent() + " of " + mJob.getTotalSize() + " = " + progress + "%");
		} else {
			View jobDetailsProcessingView = findViewById(R.id.JobDetailsProcessingView);
			View jobDetailsSubmittingCancelView = findViewById(R.id.JobDetailsSubmittingCancelView);

			jobDetailsSubmittingStatusTitle.setText(R.string.job_details_processing);

			TextView jobDetailsProcessingMessage = (TextView) findViewById(R.id.JobDetailsProcessingMessage);

			if(mJob.getStatus().getMessage() != null) {
				jobDetailsProcessingMessage.setText(mJob.getStatus().getMessage());
			}

			jobDetailsSubmitingView.setVisibility(View.GONE);
			jobDetailsProcessingView.setVisibility(View.VISIBLE);
			jobDetailsSubmittingCancelView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the job's service so the address, more-information link and service image can be
	 * drawn. The loading spinner is shown before the task starts and hidden when it ends.
	 */
	private void getRemoteService (final String serviceId) {
		Log.d(Constants.LOG_TAG,"JobDetails::getRemoteService");

		AsyncTask<String, Void, Service> task = new AsyncTask<String, Void, Service>() {

			@Override
			protected Service doInBackground(String... params) {
				Directory directory = null;
				Service newService = null;
				// The directory comes from the job when one exists, otherwise from mService; with
				// neither, the fetch is skipped and null is returned.
				if (mJob != null) {
					directory = mJob.getDirectory();
				} else if (mService != null) {
					directory = mService.getDirectory();
				}

				if (directory != null) {
					try {
						ServiceRetrievalOperation op = new ServiceRetrievalOperation(directory, params[0]);			
						OperationResult opResult = processOperation(op);
						// Only HTTP 200 is accepted, and the first service in the response is
						// used; any exception, such as an empty list, is logged and gives null.
						if (opResult.getHttpCode() == 200) { //OK
							newService = ((ServiceRetrievalEnvelope) opResult.getEnvelope()).getBody().getServices().get(0);
						}
					} catch (Exception e) {
						Log.e(Constants.LOG_TAG,"Could not retrieve service." + e.getMessage());
					}
				} else {
					Log.e(Constants.LOG_TAG,"JobDetails.getRemoteService(...).new AsyncTask() {...}::doInBackground directory is null");
				}

				return newService;
			}

			@Override
			protected void onPostExecute(Service service) {

				ApplicationData appData = ApplicationData.getInstance();

				if (service == null) {
					Log.e(Constants.LOG_TAG,"JobDetails:onPostExecute:getRemoteService service is null");
				} else {
					// A fetched service is attached to the job's services and added to the stored
					// service list; mJob must still be set when this runs.
					mJob.getServices().setService(service);
					if (appData.getServiceList() != null) {
						appData.getServiceList().add(service);
					}
				}

				Log.d(Constants.LOG_TAG,"JobDetails::getRemoteService finish");

				// These redraws run even when the fetch failed, so they fall back to whatever
				// service the job already had.
				jobDetailsLoadingService.setVisibility(View.GONE);

				showAddress();
				showMoreInformation();
				showServiceImage();
			}
		};

		jobDetailsLoadingService.setVisibility(View.VISIBLE);

		task.execute(serviceId);

	}

	/**
	 * Only services whose directory type is ENTERPRISE, ignoring case, get banners.
	 */
	private void showSecurityMessage (SslType sslType) {

		Log.d(Constants.LOG_TAG,"JobDetails:showSecurityMessage ");

		Directory directory;
		if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			directory = mService.getDirectory();
		} else {
			directory = mDirectory;
		}

		if( directory!=null && directory.getType().equalsIgnoreCase("ENTERPRISE") ){

			// Plain HTTP and self-signed HTTPS show the warning banner, trusted HTTPS shows the
			// trust banner, and any other type hides both.
			if (sslType == SslType.http || sslType == SslType.https_self_signed) {
				securityWarningInfo.setVisibility(View.VISIBLE);
			} else {
				securityWarningInfo.setVisibility(View.GONE);
			}

			if (sslType == SslType.https_trusted) {
				securityTrustInfo.setVisibility(View.VISIBLE);
			} else {
				securityTrustInfo.setVisibility(View.GONE);
			}

			// Both banners' more-info buttons share one listener built for this SSL type.
			SecurityMoreInfoClickListener moreInfoClickListener = new SecurityMoreInfoClickListener(sslType);

			securityWarningInfo.findViewById(R.id.jobdetails_btn_security_info).setOnClickListener(moreInfoClickListener);
			securityTrustInfo.findViewById(R.id.jobdetails_btn_sec_info).setOnClickListener(moreInfoClickListener);
		}

	}

	/**
	 * Decides whether the upload button is active or greyed for the selected files. It also wires
	 * the button to the disclaimers or to createJob, and offers the change-printer row.
	 */
	private void showUpload () {

		// Jobs already sent have no upload section.
		if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			jobDetailsUpload.setVisibility(View.GONE);
			Log.d(Constants.LOG_TAG,"JobDetails::showUpload GONE");

		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE || mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {

			Directory dir = null;
			if (mDetailsFrom == Constants.DetailsFrom.SERVICE)
				dir = (mService != null) ? mService.getDirectory() : null;
			else
				dir = mDirectory;

			Log.d(Constants.LOG_TAG,"JobDetails::showUpload VISIBLE");

			jobDetailsUpload.setVisibility(View.VISIBLE);

			// Missing files or directory leave the section visible with whatever button state it
			// had before.
			if( printableDataContext == null || dir ==null ){
				Log.e(Constants.LOG_TAG,"JobDetails.showUpload().new OnClickListener() {...}::onClick printableDataContext or directory is null" );
				return;
			}

			Constants.SupportedType situationSupported = Util.getSupportSituation(
					printableDataContext.getPrintableDataList(), dir);

			// Sums each file's size after Util.formatSizeInMB converts it one file at a time, so
			// per-file rounding adds up; showImagesPrint converts the byte total once instead.
			int  size = 0;
			for (File file : printableDataContext.getPrintFiles()) {
				size += Util.formatSizeInMB(file.length());
			}

			// Upload is allowed when the files are not wholly unsupported, there are between 1 and
			// the directory's file limit, and the size limit is 0 or less (no limit) or above the
			// summed size. With a limit of 10 and files of 4 and 6, 10 is not below 10, so the
			// grey button shows.
			boolean supported = (situationSupported != Constants.SupportedType.NOT_SUPPORTED) && ( printableDataContext.getPrintFiles().size() >= 1 && printableDataContext.getPrintFiles().size()<=dir.getJobMaximumFiles() ) && (dir.getJobMaximumFileSize()<=0  || (0 != dir.getJobMaximumFileSize() && size<dir.getJobMaximumFileSize()));

			if (supported) {

				jobDetailsUploadStatusView.setVisibility(View.VISIBLE);
				JobDetailsUploadStatusViewGrey.setVisibility(View.GONE);
				final Directory directory = dir;
				// A press shows the disclaimers from index 0 when the directory has any and the
				// first is not permanently accepted; otherwise it creates the job at once. Only
				// the first disclaimer's permanent flag is checked here.
				jobDetailsUploadStatusView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Vector <Disclaimer> alldisclaimers = directory.getDisclaimers().getList();
						boolean askeddisclaimer = true;
						if ((alldisclaimers == null) || (alldisclaimers != null && alldisclaimers.size() <= 0)) {
							askeddisclaimer = false;
						} else if (alldisclaimers != null && alldisclaimers.size() >0 ) {
							Disclaimer x = alldisclaimers.get(0);
							if (x.isAccepted()) {
								askeddisclaimer = false;
							}
						}

						if (askeddisclaimer) {
							showDisclaimer(0);

						} else {
							createJob();
						}
					}
				});

				// With the default-printer setting on, the change-printer row goes back to the
				// previous screen through onBackPressed.
				if( ApplicationData.getInstance().getApplicationSettings().isEnterpriseUseDefaultPrinter() ){
					JobDetailsChangeDefaultPrinter.setVisibility(View.VISIBLE);
					JobDetailsChangeDefaultPrinter.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							onBackPressed();
						}
					});		
				}
			} else {

				jobDetailsUploadStatusView.setVisibility(View.GONE);
				JobDetailsUploadStatusViewGrey.setVisibility(View.VISIBLE);
			}

		}


	}

	/**
	 * Prunes the shared context list in place before a job is created, removing files the
	 * service's directory does not support and files not marked for printing. With no service, as
	 * in DIRECTORY mode, nothing is removed.
	 */
	private void clearPrintableDataContext() {
		Log.d(Constants.LOG_TAG,"JobDetails::clearPrintableDataContext ");
		Service service = mService;
		if (service == null) {
			Log.e(Constants.LOG_TAG,"JobDetails::clearPrintableDataContext service is null");
		} else {
			Directory directory = service.getDirectory();

			if (directory == null || printableDataContext == null) {
				Log.e(Constants.LOG_TAG,"JobDetails::clearPrintableDataContext printableData or directory is null");
			} else {
				List<PrintableData> printableDataList = printableDataContext.getPrintableDataList();

				if (printableDataList != null) {
					Iterator<PrintableData> iterator = printableDataList.iterator();

					while (iterator.hasNext()) {
						PrintableData printableData = iterator.next();

						// The iterator's remove is used so entries can be dropped while walking
						// the same list.
						if (directory.isFileSupported(printableData.getPath()) == false) {
							iterator.remove();
						} else if (printableData.isPrint() == false) {
							iterator.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the submitting title from the job status, wires the cancel control, fills the progress
	 * through updateJobProgress, then shows the submitting panel.
	 */
	private void showSubmitting() {
		Log.d(Constants.LOG_TAG,"JobDetails::showSubmitting");
		TextView jobDetailsSubmittingStatusTitle = (TextView) findViewById(R.id.JobDetailsSubmittingStatusTitle);
		if (mJob != null  && mJob.getStatus() != null) {
			jobDetailsSubmittingStatusTitle.setText(mJob.getStatus().getJobStatusStringId());
		} else {
			jobDetailsSubmittingStatusTitle.setText(R.string.job_details_submitting);
		}

		jobDetailsSubmitingView.setVisibility(View.VISIBLE);
		final View jobDetailsSubmittingCancelView = findViewById(R.id.JobDetailsSubmittingCancelView);

		// Cancelling asks JobProcessorService to cancel the job, then switches to the completed
		// panel with an x icon and "cancelling" text, and hides the submitting and release code
		// views.
		jobDetailsSubmittingCancelView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				JobProcessorService.cancelJob(mJob);
				setTypeOfEntry(TYPEOF_ENTRY_JOBCOMPLETE);
				jobDetailsDoneStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_x));
				jobDetailsDoneStatusTitle.setText(R.string.cancelling);
				jobDetailsSubmittingCancelView.setVisibility(View.GONE);
				jobDetailsSubmitingView.setVisibility(View.GONE);
				jobDetailsReleaseCodeContentContainer.setVisibility(View.GONE);
			}
		});

		updateJobProgress();

		setTypeOfEntry(TYPEOF_ENTRY_SUBMITTING);
	}

	/*
	 * 0 - jobcomplete
	 * 1 - job submitting
	 * 2 - none
	 */
	private void setTypeOfEntry(int type) {
		// Any value other than the three constants only logs and leaves both panels unchanged.
		if (type == TYPEOF_ENTRY_JOBCOMPLETE) {
			jobDetailsStatusJobComplete.setVisibility(View.VISIBLE);
			jobDetailsStatusJobSubmitting.setVisibility(View.GONE);
		} else if (type == TYPEOF_ENTRY_SUBMITTING) {
			jobDetailsStatusJobComplete.setVisibility(View.GONE);
			jobDetailsStatusJobSubmitting.setVisibility(View.VISIBLE);
		} else if (type == TYPEOF_ENTRY_NONE) {
			jobDetailsStatusJobComplete.setVisibility(View.GONE);
			jobDetailsStatusJobSubmitting.setVisibility(View.GONE);
		} else {
			Log.e(Constants.LOG_TAG,"JobDetails::setTypeOfEntry not recognized: "+type);
		}
	}

	/**
	 * Draws the final state of a sent job: status icon and text, release code with label, user
	 * email and expiry. The job must have a status object.
	 */
	private void showDone () {
		Log.d(Constants.LOG_TAG,"JobDetails::showDone ");
		if (mJob == null) {
			Log.d(Constants.LOG_TAG,"JobDetails::showDone NOT TO BE SHOWN");
		} else {
			com.ralrolor.eprint.ppl.client.data.job.JobStatus jobStatus = mJob.getStatus().getJobStatus();

			// A missing job status is shown as ABORTED.
			if (jobStatus == null) {
				jobStatus = JobStatus.ABORTED;
			}

			int jobStatusImage = 0;
			switch (jobStatus) {

			case DENIED:
			case CANCELLED:
				jobStatusImage = R.drawable.icon_status_x;
				break;
			case CONNECTION_ERROR:
				jobStatusImage = R.drawable.icon_status_warning;
				break;
			// Jobs still being created, uploaded or processed switch to the submitting panel and
			// skip the rest of this method.
			case CREATED:
			case IN_PROGRESS:
			case PROCESSING:
				jobDetailsReleaseCodeContentContainer.setVisibility(View.GONE);
				showSubmitting();
				return;
			// Only READY shows the release code container; DENIED, CANCELLED and ABORTED get an x
			// and CONNECTION_ERROR a warning.
			case READY:
				jobDetailsReleaseCodeContentContainer.setVisibility(View.VISIBLE);
				jobStatusImage = R.drawable.icon_status_ok;
				break;
			case ABORTED:
				jobStatusImage = R.drawable.icon_status_x;
				break;
			}

			// An expire value of 1 replaces the status icon with the expired one and greys the
			// status title, code label and code.
			if (mJob.getRelease() != null && mJob.getRelease().getCode() != null && mJob.getRelease().getCode().getExpire() == 1 ) {
				jobDetailsDoneStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_expired));
				jobDetailsDoneStatusTitle.setTextColor(getResources().getColor(R.color.grey));
				jobDetailsReleaseCodeLabel.setTextColor(getResources().getColor(R.color.grey));
				jobDetailsReleaseCodeContent.setTextColor(getResources().getColor(R.color.grey));
			} else {
				jobDetailsDoneStatusImage.setImageDrawable(getResources().getDrawable(jobStatusImage));
			}

			jobDetailsDoneStatusTitle.setText(mJob.getStatus().getJobStatusStringId());
			Drawable directoryDrawable = getResources().getDrawable(R.drawable.directorysearch_place_icon);
			Drawable device = getResources().getDrawable(R.drawable.icon_printout);

			Release release = null;
			Code code = null;
			String e_user = null;
			String e_emailLabel = null;
			if ( mJob.getRelease() != null ) {
				release = mJob.getRelease();
				code = mJob.getRelease().getCode();
				if ( mJob.getRelease().getUser() != null && mJob.getRelease().getUser().getContent() != null ) {
					e_user = mJob.getRelease().getUser().getContent();
					e_emailLabel = mJob.getRelease().getUser().getLabel();
				}	
			}

			// The email and its label start hidden and are shown only when a release code with
			// content exists.
			TextView jobDetailsReleaseCodeExpiration = (TextView) findViewById(R.id.JobDetailsReleaseCodeExpiration);
			jobDetailsReleaseEmail.setVisibility(View.GONE);
			jobDetailsReleaseEmailLabel.setVisibility(View.GONE);

			// A code label is shown followed by a colon, with release_code as the fallback; a code
			// without content hides both the code and its label.
			if( code != null ) {
				if( code.getContent() != null ) {
					jobDetailsReleaseCodeContent.setVisibility(View.VISIBLE);
					jobDetailsReleaseCodeContent.setText(code.getContent());
					if ( code.getLabel() != null ) {
						jobDetailsReleaseCodeLabel.setText(code.getLabel() + ":");
						jobDetailsReleaseCodeLabel.setVisibility(View.VISIBLE);
					} else {
						jobDetailsReleaseCodeLabel.setText(R.string.release_code);
						jobDetailsReleaseCodeLabel.setVisibility(View.VISIBLE);
					}

					if (e_user != null) {
						jobDetailsReleaseEmail.setVisibility(View.VISIBLE);
						jobDetailsReleaseEmail.setText(e_user);	
						if (e_emailLabel != null) {
							jobDetailsReleaseEmailLabel.setVisibility(View.VISIBLE);
							jobDetailsReleaseEmailLabel.setText(e_emailLabel + ":");	
						}
					}

				} else {
					Log.d(Constants.LOG_TAG,"JobDetails::showDone code.getContent() is null");
					jobDetailsReleaseCodeContent.setVisibility(View.GONE);
					jobDetailsReleaseCodeLabel.setVisibility(View.GONE);
				}

				// The expiration is read as epoch milliseconds and formatted with the default date
				// format, so "86400000" shows as the day after the epoch. NumberFormatException is
				// an IllegalArgumentException, so text that is not a number shows as an empty
				// date.
				if (code.getExpiration() != null && code.getExpiration().length() > 0) {
					String expiration;
					try {
						expiration = DateFormat.getDateInstance().format(Long.parseLong(code.getExpiration()));
					} catch(IllegalArgumentException e) {
						Log.e(Constants.LOG_TAG,"JobDetails::loadJobInfo error date format: "+code.getExpiration());
						expiration = "";
					}
					jobDetailsReleaseCodeExpiration.setText(expiration);
					jobDetailsReleaseCodeExpirationContainer.setVisibility(View.VISIBLE);
				}
			} else {
				Log.d(Constants.LOG_TAG,"JobDetails::showDone code is null");
				jobDetailsReleaseCodeContent.setVisibility(View.GONE);
				jobDetailsReleaseCodeLabel.setVisibility(View.GONE);
				jobDetailsReleaseCodeExpirationContainer.setVisibility(View.GONE);
			}

			// Only statuses that fall through the switch reach this point, so the completed panel
			// is shown.
			setTypeOfEntry(TYPEOF_ENTRY_JOBCOMPLETE);
		}

	}

	/**
	 * The more-information link is hidden in JOB mode; otherwise it shows only when the resolved
	 * service has at least one section and hasAnyTag is true.
	 */
	private void showMoreInformation () {
		Log.d(Constants.LOG_TAG,"JobDetails::showMoreInformation ");
		Service service = null;
		if (mDetailsFrom == Constants.DetailsFrom.JOB){
			service = null;
		} else if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			service = mDirectory.getService();
		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			service = mService;
		}

		if(service != null){
			if ((service.getSections()!=null) && (service.getSections().size()>0) && (service.hasAnyTag())) {
				jobDetailsMoreInformation.setVisibility(View.VISIBLE);
			} else {
				jobDetailsMoreInformation.setVisibility(View.GONE);
			}
		} else {
			jobDetailsMoreInformation.setVisibility(View.GONE);
		}
	}


	@Override
	public void onBackPressed() {
		finish();
		// Back always closes this screen. Before a job is created nothing else happens; after one,
		// OPENIN finishes the file browser and other sources return to the dashboard.
		if (mOnExitGoToDashboard) {
			ApplicationData appData = ApplicationData.getInstance();

			// Unlike onHomeExit, the OPENIN case here sends only the FINISH action and starts no
			// dashboard.
			if (appData.getApplicationSettings().getPrintSource().equals("OPENIN")) {
				Intent finishFileBrowser = new Intent();
				finishFileBrowser.setClass(getApplicationContext(), DirectorySearch.class);
				finishFileBrowser.setAction("com.ralrolor.eprint.ppl.client.intent.action.FINISH");
				finishFileBrowser.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				this.startActivity(finishFileBrowser);
			}
			else {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), Dashboard.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
			}
		}
	}

	/**
	 * Enterprise services have no nearby list. Directory mode lists just the directory's own
	 * service, job mode lists the job's suggested services, and any other case or an empty list
	 * hides the container.
	 */
	private void showNearbyServices () {

		if( isEnterprise() ){
			return;
		}

		Log.d(Constants.LOG_TAG,"JobDetails::showNearbyServices ");
		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			if (mDirectory.getService() != null) {
				JobDetailsServiceListAdapter adapterJD;
				jobDetails_nearbycontainer.setVisibility(View.VISIBLE);
				ServiceList serviceList = new ServiceList();
				serviceList.add(mDirectory.getService());
				adapterJD = new JobDetailsServiceListAdapter(serviceList, this);
				jobDetails_nearbylist.setAdapter(adapterJD);
			} else {
				jobDetails_nearbycontainer.setVisibility(View.GONE);
			}
		} else if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			JobDetailsServiceListAdapter adapterJD;
			ServiceList serviceList = new ServiceList();
			if (mJob.getServices() != null) {
				if (mJob.getServices().getSuggestions() != null) {
					if (mJob.getServices().getSuggestions().getServices() != null) {
						if (mJob.getServices().getSuggestions().getServices().size() > 0) {
							for (Service entry : mJob.getServices().getSuggestions().getServices()) {
								serviceList.add(entry);
							}							
							jobDetails_nearbycontainer.setVisibility(View.VISIBLE);
							adapterJD = new JobDetailsServiceListAdapter(serviceList, this);
							jobDetails_nearbylist.setAdapter(adapterJD);
						} else {
							jobDetails_nearbycontainer.setVisibility(View.GONE);
						}
					} else {
						jobDetails_nearbycontainer.setVisibility(View.GONE);
					}
				} else {
					jobDetails_nearbycontainer.setVisibility(View.GONE);
				}
			} else {
				jobDetails_nearbycontainer.setVisibility(View.GONE);
			}
		} else {
			jobDetails_nearbycontainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the call and directions buttons for the resolved service, then shows their container
	 * if either one was made visible. Nothing here hides a button or the container.
	 */
	private void showButtons () {
		Log.d(Constants.LOG_TAG,"JobDetails::showButtons ");
		boolean showButtonsContainer = false;
		Service service = null;
		if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			service = mService;
		} else if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			service = mJob.getService();
		} else if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			service = mDirectory.getService();
		}

		if (service != null){
			if (service.getLinks() != null) {
				for (int linkIndex = 0; linkIndex < service.getLinks().size(); linkIndex++) {
					Link link = service.getLinks().get(linkIndex);
					// Each phone link with a non-empty number overwrites servicePhone and the
					// button text, so with several phone links the last one is dialed. The button
					// text is the link content when present, otherwise the number.
					if (link.getType().equalsIgnoreCase("phone") && isTelephonyEnabled()) {
						servicePhone = link.getData();
						if (servicePhone != null && servicePhone.length() > 0) {
							String content = link.getContent();
							if(content != null && content.length() > 0) { 
								jobDetailsButtonCallText.setText(content);
							} else {
								jobDetailsButtonCallText.setText(servicePhone);
							}
							jobDetailsButtonCall.setVisibility(View.VISIBLE);
							showButtonsContainer = true;
						}
					}
				}
			}

			// serviceGeoLocation is set even for enterprise services, but their directions button
			// stays unshown.
			serviceGeoLocation = service.getGeolocation();
			if ((serviceGeoLocation != null) && (!isEnterprise())) {
				jobDetailsButtonGetDirections.setVisibility(View.VISIBLE);
				showButtonsContainer = true;
			}
		} else {
			Log.d(Constants.LOG_TAG,"JobDetails::showButtons service is null");
		}

		if (showButtonsContainer) {
			jobDetailsButtonContainer.setVisibility(View.VISIBLE);
		} else {
			Log.d(Constants.LOG_TAG,"JobDetails::showButtons nothing to show");
		}
	}

	/**
	 * True only when the resolved service exists and its directory type equals "ENTERPRISE"
	 * exactly, with case counted. Without a service it returns false, so directory-mode screens
	 * use the directory's service rather than the directory's own type.
	 */
	private boolean isEnterprise(){
		boolean isEnterprise = true;
		Service service = null;
		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			service = mDirectory.getService();
		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			service = mService;
		} else if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			service = mJob.getService();
		}

		// The service's directory must be non-null here.
		isEnterprise = (service != null && service.getDirectory().getType().equals("ENTERPRISE"))?true:false;

		return isEnterprise;
	}

	/**
	 * Devices without telephony get no call button, even when the service has a phone link.
	 */
	private boolean isTelephonyEnabled() {
		boolean isPresent = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		Log.d(Constants.LOG_TAG,"JobDetails:isTelephonyEnabled "+isPresent);
		return isPresent;
	}

	/**
	 * Fills the file summary row with the caption, count, size and icon. For directory and service
	 * modes it also sets a problem message that explains why printing is blocked or partial.
	 */
	private void showImagesPrint () {
		Log.d(Constants.LOG_TAG,"JobDetails::showImagesPrint ");

		int size = 0;
		Constants.FileType fileType = Constants.FileType.NOT_DEFINED;
		String fileCaption = null;
		float kbSize = 0;
		Drawable imagePrint = null;

		// Job files come from the job's content, and their sizes are summed through getFloatSize;
		// a null file list leaves the row as it was.
		if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			Vector<com.ralrolor.eprint.ppl.client.data.job.model.File> files = mJob.getContent().getFiles();
			if (files != null) {
				size = files.size();
				String []fileList = new String[size];
				int i = 0;
				for (com.ralrolor.eprint.ppl.client.data.job.model.File file : files) {
					fileList[i++] = file.getContent();
					kbSize += file.getFloatSize();
				}
				if (size == 1) {
					fileCaption = fileList[0];
				}
				jobDetailsFilesTitleProblem.setVisibility(View.GONE);
				jobDetailsFilesTitleProblemDesc.setVisibility(View.GONE);

				fileType = Util.getFileType(fileList);
			} else {
				Log.e(Constants.LOG_TAG,"JobDetails::showImagesPrint no files were sent!");
				return;
			}

		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE || mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			if (printableDataContext == null || printableDataContext.getPrintableDataList() == null) {
				Log.e(Constants.LOG_TAG,"JobDetails::showImagesPrint printableDataContext is null");
				return;
			}

			// Uses the files selected for printing; the supported-type check below still looks at
			// the whole printable data list.
			Vector <File> fileList = printableDataContext.getPrintFiles();
			size = fileList.size();
			// The bytes of all files are added first and converted to megabytes once.
			long fileMeta = 0;
			for (File file : fileList) {
				fileMeta+=file.length();
			}
			int mmkbSize = 0;
			mmkbSize += Util.formatSizeInMB(fileMeta);

			Directory troubleDirectory = null;
			if (mDetailsFrom == Constants.DetailsFrom.SERVICE)
				troubleDirectory = mService.getDirectory();
			else
				troubleDirectory = mDirectory;

			Constants.SupportedType situationSupported = Util.getSupportSituation(printableDataContext.getPrintableDataList(), troubleDirectory);

			// The problem text stays hidden only when every file is supported, the count is within
			// the file limit and the size is under the limit (a limit of 0 or less means none).
			if ((situationSupported == Constants.SupportedType.FULLY_SUPPORTED) && (troubleDirectory.getJobMaximumFiles() >= size) &&
					(troubleDirectory.getJobMaximumFileSize() <= 0 || mmkbSize<troubleDirectory.getJobMaximumFileSize() )) {
				jobDetailsFilesTitleProblem.setVisibility(View.GONE);
				jobDetailsFilesTitleProblemDesc.setVisibility(View.GONE);
			} else {
				jobDetailsFilesTitleProblem.setVisibility(View.VISIBLE);
				jobDetailsFilesTitleProblemDesc.setVisibility(View.VISIBLE);
				// The first problem found wins, in the order unsupported, too many files, too
				// large, partially supported. With a limit of 5 and 6 supported files,
				// files_exceed is filled in with 5.
				if (situationSupported == Constants.SupportedType.NOT_SUPPORTED) {
					jobDetailsFilesTitleProblem.setText(R.string.not_suppported);
					jobDetailsFilesTitleProblem.setTextColor(getResources().getColor(R.color.red));
					String fileText = getResources().getString(R.string.files_not_supported);
					jobDetailsFilesTitleProblemDesc.setText(fileText);
				} else if (troubleDirectory.getJobMaximumFiles() < size) {
					jobDetailsFilesTitleProblem.setText(R.string.files_exceed_title);
					jobDetailsFilesTitleProblem.setTextColor(getResources().getColor(R.color.red));
					String fileText = getResources().getString(R.string.files_exceed);
					fileText = String.format(fileText, troubleDirectory.getJobMaximumFiles());
					jobDetailsFilesTitleProblemDesc.setText(fileText);
				} else if (troubleDirectory.getJobMaximumFileSize() > 0 && mmkbSize>=troubleDirectory.getJobMaximumFileSize() ) {
					jobDetailsFilesTitleProblem.setText(R.string.files_exceed_title);
					jobDetailsFilesTitleProblem.setTextColor(getResources().getColor(R.color.red));
					String fileText = getResources().getString(R.string.files_exceed_size);
					fileText = String.format(fileText, troubleDirectory.getJobMaximumFileSize());
					jobDetailsFilesTitleProblemDesc.setText(fileText);
				} else if (situationSupported == Constants.SupportedType.PARTIALLY_SUPPORTED) {
					jobDetailsFilesTitleProblem.setText(R.string.partialy_supported);
					jobDetailsFilesTitleProblem.setTextColor(getResources().getColor(R.color.orange_01));
					String fileText = getResources().getString(R.string.files_partially_supported);
					jobDetailsFilesTitleProblemDesc.setText(fileText);
				}
			}

			String []fileNameList = new String[size];
			int i = 0;
			for (File file : fileList) {
				fileNameList[i++] = Util.getFileName(file.getName());
				// In these modes kbSize gathers raw byte counts from File.length, and
				// Util.formatSize receives that total.
				kbSize += file.length();
			}
			if (size == 1) {
				fileCaption = fileNameList[0];
			}

			fileType = Util.getFileType(fileNameList);

		}

		jobDetailsFilesView.setVisibility(View.VISIBLE);
		String capisize;
		// Several files get a caption by type (images, documents for office and PDF files,
		// otherwise files) and the icon for that type.
		if (size > 1) {
			if (fileType == Constants.FileType.IMAGE) {
				capisize = getResources().getString(R.string.images);
			} else if (Util.isOfficeExtension(fileType)) {
				capisize = getResources().getString(R.string.Documents);
			} else if (fileType == Constants.FileType.PDF) {
				capisize = getResources().getString(R.string.Documents);
			} else {
				capisize = getResources().getString(R.string.main_button_files);
			}
			fileCaption = capisize;
			imagePrint = getResources().getDrawable(FileSystemTools.getFileIcon(fileType));
		}

		jobDetailsFilesTitle.setTextColor(getResources().getColor(R.color.black));

		// No files shows a red caption with an x icon, worded for a job or for the current
		// selection.
		if (size <= 0) {
			if (mJob!=null) {
				imagePrint = getResources().getDrawable(R.drawable.icon_status_x);
				fileCaption = getResources().getString(R.string.no_files_were_sent);
			} else {
				imagePrint = getResources().getDrawable(R.drawable.icon_status_x);
				fileCaption = getResources().getString(R.string.no_files_are_selected);
			}

			jobDetailsFilesTitleQt.setVisibility(View.GONE);
			jobDetailsFilesTitle.setTextColor(getResources().getColor(R.color.red));
		} else if (size == 1 ) {
			// A single file uses the thumbnail of the first printable data entry when there is
			// exactly one print file and it has one; otherwise it uses the icon for the file type.
			jobDetailsFilesTitleQt.setVisibility(View.GONE);

			if (printableDataContext!=null && printableDataContext.getPrintFiles().size()==1 && printableDataContext.getPrintableDataList()!=null &&
					printableDataContext.getPrintableDataList().get(0)!=null && printableDataContext.getPrintableDataList().get(0).getThumbnail()!=null ) {
				PrintableData a= printableDataContext.getPrintableDataList().get(0);
				imagePrint = new BitmapDrawable(a.getThumbnail());
			} else {
				imagePrint = getResources().getDrawable(FileSystemTools.getFileIcon(fileType));
			}
		} else {
			// The count text only appears for two or more files.
			jobDetailsFilesTitleQt.setText("( "+ size +" )");
			jobDetailsFilesTitleQt.setVisibility(View.VISIBLE);
		}

		if (kbSize > 0) {
			jobDetailsFilesTitleSize.setText(Util.formatSize(kbSize));
			jobDetailsFilesTitleSize.setVisibility(View.VISIBLE);
		} else {
			jobDetailsFilesTitleSize.setVisibility(View.GONE);
		}

		// Support problems override the icon last: unsupported files get an x and hide the caption
		// and size, partial support gets a warning, and too many files get an x.
		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY || mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			Directory directory = null;
			if (mDetailsFrom == Constants.DetailsFrom.SERVICE)
				directory = mService.getDirectory();
			else
				directory = mDirectory;

			Constants.SupportedType situationSupported = Util.getSupportSituation(printableDataContext.getPrintableDataList(), directory);
			if (situationSupported == Constants.SupportedType.NOT_SUPPORTED) {
				imagePrint = getResources().getDrawable(R.drawable.icon_status_x);
				jobDetailsFilesTitle.setVisibility(View.GONE);
				jobDetailsFilesTitleSize.setVisibility(View.GONE);
			} else if (situationSupported == Constants.SupportedType.PARTIALLY_SUPPORTED) {
				imagePrint = getResources().getDrawable(R.drawable.icon_status_warning);
			} else if (directory.getJobMaximumFiles() < size) {
				imagePrint = getResources().getDrawable(R.drawable.icon_status_x);
			}
		}

		jobDetailsFilesTitle.setText(fileCaption);
		jobDetailsFilesSectionImage.setImageDrawable(imagePrint);
	}

	/**
	 * Enterprise services show no address. For others, the tags of the service's ADDRESS section
	 * are formatted, and without that section the address view is hidden.
	 */
	private void showAddress (){

		if( isEnterprise() ){
			return;
		}

		Log.d(Constants.LOG_TAG,"JobDetails::showAddress ");
		String address = null;
		Service service = null;

		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY){
			service = mDirectory.getService();
		} else if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			service = mService;
		} else if (mDetailsFrom == Constants.DetailsFrom.JOB) {
			service = mJob.getService();
		}

		if(service != null){
			Section addressSection = service.getSection("ADDRESS");

			if ((addressSection != null) && (addressSection.getTags() != null)) {
				address = Util.getFormattedAddress(addressSection.getTags());
			}

		}else{
			Log.e(Constants.LOG_TAG,"JobDetails::showAddress service not found");
		}
		if (address != null) {
			jobDetailsServiceAddress.setVisibility(View.VISIBLE);
			jobDetailsServiceAddress.setText(address);
		} else {
			Log.d(Constants.LOG_TAG,"JobDetails::showAddress address is null");
			jobDetailsServiceAddress.setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// If this printer has a job id, it can not be marked as favorite
		if (mDetailsFrom != Constants.DetailsFrom.JOB) {
			// In every mode except JOB the menu is inflated, so its favorite item appears only in
			// onPrepareOptionsMenu.
			getMenuInflater().inflate(R.menu.job_printerdetails_menu, menu);
			return true;
		}

		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean result = false;

		// Without a service the menu is not shown; otherwise item 0 is relabeled to mark or unmark
		// the current favorite state.
		if (mService != null) {
			result = true;

			if (mService.isFavorite()) {
				menu.getItem(0).setTitle(R.string.printerdetails_unmarkasfavorite);
				menu.getItem(0).setIcon(R.drawable.menu_unfav);
			} else {
				menu.getItem(0).setTitle(R.string.printerdetails_markasfavorite);
				menu.getItem(0).setIcon(R.drawable.menu_fav);
			}
		}

		return result;
	}

	/**
	 * Every menu selection toggles the favorite, since the menu has no other action handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setFavorite();
		return true;
	}

	/**
	 * Toggles the favorite only in SERVICE mode, updates the star, copies the flag to the matching
	 * item when one was kept, and saves the services.
	 */
	private void setFavorite () {
		ApplicationData appData = ApplicationData.getInstance();
		if (mDetailsFrom == Constants.DetailsFrom.SERVICE) {
			if (mService.isFavorite()) {
				mService.setFavorite(false);
				appData.getServiceList().update(mService);
				jobDetailsFavIcon.setImageDrawable(getResources().getDrawable(R.drawable.job_printerdetails_favorite_un));

				if (item != null) {
					item.setFavorite(false);
					appData.getItemList().update(item);
				}

			} else {
				mService.setFavorite(true);
				appData.getServiceList().update(mService);
				jobDetailsFavIcon.setImageDrawable(getResources().getDrawable(R.drawable.job_printerdetails_favorite_yes));

				if (item != null) {
					item.setFavorite(true);
					appData.getItemList().update(item);
				}
			}

			// Persisting after the toggle keeps the change after the app restarts.
			appData.persist(ApplicationData.PersistenceType.SERVICES);
		}
	}

	/**
	 * Enterprise directories skip disclaimers and create the job directly. Others show the
	 * disclaimer at index as a dialog, and accepting it moves on to the next unaccepted one, or
	 * creates the job when none is left.
	 */
	private void showDisclaimer (final int index) {
		Log.d(Constants.LOG_TAG,"JobDetails::showDisclaimer");
		Directory dir;

		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY)
			dir = mDirectory;
		else
			dir = mService.getDirectory();

		Log.d(Constants.LOG_TAG,"JobDetails::showDisclaimer::dir::"+dir.getType());

		if( "ENTERPRISE".equalsIgnoreCase(dir.getType()) ){
			Log.d(Constants.LOG_TAG,"JobDetails::showDisclaimer:: directory enterprise don't need disclaimer");
			createJob();
		}else{

			final Directory directory = dir;
			final Vector <Disclaimer> alldisclaimers = directory.getDisclaimers().getList();
			// An index past the end or a permanently accepted disclaimer only logs; no dialog
			// appears and no job is created.
			if ((alldisclaimers == null) || (alldisclaimers != null && alldisclaimers.size() < index + 1) || (alldisclaimers.get(index).isAccepted())) {
				Log.e(Constants.LOG_TAG,"JobDetails::not necessary ");
			} else {
				final Disclaimer disclaimer = alldisclaimers.get(index);
				v = getLayoutInflater().inflate(R.layout.job_details_disclaimer, null);
				TextView titleView = (TextView) v.findViewById(R.id.JobDetailsDisclaimerTitle);
				DisclaimerView bodyView = (DisclaimerView) v.findViewById(R.id.JobDetailsDisclaimerBody);
				titleView.setText(disclaimer.getTitle());
				bodyView.setText(disclaimer.getText());
				// The dialog is cancelable, so back closes it without creating a job.
				mSplashDialog = new Dialog(this, R.style.SplashScreenStyle);
				mSplashDialog.getWindow().getAttributes().windowAnimations = R.style.SplashScreenAnimation;
				mSplashDialog.setContentView(v);
				mSplashDialog.setCancelable(true);
				mSplashDialog.show();
				final CheckBox checkBoxDontShow = (CheckBox) v.findViewById(R.id.JobDetailsDisclaimerCheckBox);
				// With the ALWAYS display setting the don't-show check box is hidden, so the
				// disclaimer cannot be accepted permanently.
				if (directory.getDisclaimers().getDisplayDisclaimer() == Constants.DisplayDisclaimer.ALWAYS)
					checkBoxDontShow.setVisibility(View.GONE);
				else {
					checkBoxDontShow.setVisibility(View.VISIBLE);
				}
				View buttonAccept = v.findViewById(R.id.JobDetailsDisclaimerAccetp);
				// Accepting marks the disclaimer temporarily accepted, and permanently too when
				// the box is checked. The first disclaimer that is neither decides the next index.
				// With three disclaimers where the first was just accepted, the second was
				// accepted earlier and the third is pending, nextI is 2 and the third is shown;
				// none pending creates the job.
				buttonAccept.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						int nextI = 0;
						if (checkBoxDontShow.isChecked() == true)
							disclaimer.setAccepted(true);
						disclaimer.setTemporaryAccepted(true);

						boolean showNextDisclaimer = false;

						for (Disclaimer x: alldisclaimers) {
							if ( (x.isTemporaryAccepted() == false) && (x.isAccepted() == false) ) {
								showNextDisclaimer = true;
								break;
							} else {
								nextI ++;
							}
						}

						mSplashDialog.dismiss();
						if (showNextDisclaimer) {
							showDisclaimer(nextI);
						} else {
							createJob();
						}

					}
				});
			}
		}

	}

	/**
	 * Creates the job on a background task and switches the screen to job mode on success. Before
	 * the task starts, the file context is pruned and any chosen print options are saved.
	 */
	private void createJob() {
		Log.d(Constants.LOG_TAG,"JobDetails::createJob");
		// Set before the task runs, so home and back head for the dashboard even if creation
		// fails.
		mOnExitGoToDashboard = true;
		lockScreen();
		mProgressDialog = ProgressDialog.show(this, "", getText(R.string.job_printerdetails_creating_job), true);
		final ApplicationData appData = ApplicationData.getInstance();
		// The operation is built from the pruned context, so files that are unsupported or not
		// marked for printing are left out of the job.
		clearPrintableDataContext();
		final StringBuilder errorStringBuilder = new StringBuilder();

		AsyncTask<JobCreationOperation, Integer, Job> task = new AsyncTask<JobCreationOperation, Integer, Job>() {

			// Kept on the task so onPostExecute can see the authorization result and error status
			// of the same request.
			OperationResult<JobEnvelope> opResult = null;

			@Override
			protected Job doInBackground(JobCreationOperation... ops) {
				Log.d(Constants.LOG_TAG,"JobDetails - Creating job.");

				opResult = null;
				Job job = null;

				try {
					// Any exception, including an empty job list, leaves job null and is logged.
					opResult = processOperation(ops[0]);
					job = opResult.getEnvelope().getBody().getJobs().get(0);
				} catch (Exception e) {
					Log.e(Constants.LOG_TAG,"JobDetails::createJob - Error while creating new job. " + e.getMessage());
				}

				// Error text is collected only for codes other than 201 and only when the envelope
				// carries a status message; a job, if one was parsed, is used either way.
				if (opResult != null && opResult.getHttpCode() != 201) {
					if (opResult != null && opResult.getEnvelope() != null && opResult.getEnvelope().getHeader() != null && opResult.getEnvelope().getHeader().getStatus() != null && opResult.getEnvelope().getHeader().getStatus().getMessage() != null) {
						errorStringBuilder.append("\n\n");
						errorStringBuilder.append(opResult.getEnvelope().getHeader().getStatus().getMessage());
					}
				}

				if (job != null) {

					// Index 0 puts the new job first in the stored job list.
					appData.getJobList().add(0, job);

					// Marks the service as just used and saves the services while still on the
					// background thread.
					if (mService != null) {
						mService.setLastTimeUsed(new Date().getTime());
						appData.getServiceList().update(mService);
						appData.persist(ApplicationData.PersistenceType.SERVICES);
					}

					Log.d(Constants.LOG_TAG,"JobDetails - Job created. JOB ID = " + job.getId());
				}

				return job;
			}

			@Override
			protected void onPostExecute(Job job) {
				Log.d(Constants.LOG_TAG,"JobDetails.createJob().new AsyncTask() {...}::onPostExecute ");

				// An unauthorized result asks for authentication when no account is authenticated at
				// all; the screen then ends, and this branch leaves the progress dialog and the screen
				// lock as they are. With some account still authenticated, it fails as below.
				if (opResult != null && opResult.isAuthorized() == false && appData.isAuthenticatedAny() == false) {

					// OK finishes and goes home through onClickHomeButton, which now exits
					// directly because mOnExitGoToDashboard is set; cancel just finishes.
					new UserMessage(UserMessage.MessageCode.PENDING_AUTHENTICATION, JobDetails.this) {

						@Override
						public void onClickOK() {
							finish();
							onClickHomeButton();
						}

						@Override
						public void onCancel() {
							finish();
						}

					};
				} else {
					if (job != null) {
						Log.d(Constants.LOG_TAG,"JobDetails.createJob().new AsyncTask() {...}::onPostExecute done");
						// The job is given the service it was sent to, when it has a services
						// holder.
						if (job.getServices() != null && mService != null) {
							job.getServices().setService(mService);
						}

						// Add the job to the queue
						JobProcessorService.addJob(job, printableDataContext);
						// From here on the screen is in job mode: mService is cleared and the
						// redraw reads the job.
						mJob = job;
						mService = null;
						mDetailsFrom = Constants.DetailsFrom.JOB;
						showAllLocal();
					} else {
						// The creation error appends any server status message gathered in the
						// background; OK ends the screen with RESULT_CANCELED.
						new UserMessage(JobDetails.this.getString(R.string.printerdetails_job_creation_error) + errorStringBuilder.toString(), JobDetails.this, UserMessage.MessageCodePriorityLevel.ERROR) {

							@Override
							public void onClickOK() {
								setResult(RESULT_CANCELED);
								finish();
							}

						};

					}

					// Dismiss and unlock run for both success and failure, but not in the
					// authentication branch above.
					mProgressDialog.dismiss();
					unlockScreen();
				}

			}

		};

		// Directory mode sends no service; other modes need mService and use its directory.
		Service service = null;
		Directory dir;

		if (mDetailsFrom == Constants.DetailsFrom.DIRECTORY) {
			dir = mDirectory;
		} else {
			dir = mService.getDirectory();
			service = mService;
		}

		JobCreationOperation operation = new JobCreationOperation(dir, service, printableDataContext);

		// Print settings are sent only when the options container is visible; the container is
		// then hidden, the choice is saved as last used, and the settings are persisted.
		if (jobDetailsPrintOpContainer.getVisibility() == View.VISIBLE) {
			PrintSettings printOptions = getPrintSettings();
			operation.setSettings(printOptions);
			jobDetailsPrintOpContainer.setVisibility(View.GONE);
			if (printOptions != null) {
				appData.getApplicationSettings().setLastUsedPrintSettings(printOptions);
			}
			appData.persist(ApplicationData.PersistenceType.SETTINGS);
		}

		// Everything above runs on the UI thread before the request starts.
		task.execute(operation); // This operation is asynchronous

	}

	/**
	 * Reads the option controls into a PrintSettings. Black and white only when its radio is
	 * checked, otherwise color; letter only when its radio is checked, otherwise A4. Copies come
	 * from the copies text, and duplex from the check box.
	 */
	private PrintSettings getPrintSettings() {
		RadioGroup rg = (RadioGroup) jobDetailsPrintOpColorContainer.findViewById(R.id.printop_color_radio);
		ColorType colorType = (rg.getCheckedRadioButtonId() == R.id.printop_color_blacknwhite) ? ColorType.BLACKANDWHITE : ColorType.COLOR;

		rg = (RadioGroup) jobDetailsPrintOpPageSizeContainer.findViewById(R.id.printop_page_size_radio);
		MediaSize mediaSize = (rg.getCheckedRadioButtonId() == R.id.printop_page_size_letter) ? MediaSize.LETTER : MediaSize.A4;

		// The copies text must parse as an integer; the copy buttons keep it between 1 and 99.
		Integer copies =  Integer.valueOf(jobDetailsPrintOpCopies.getText().toString());

		DuplexType duplexType = (jobDetailsPrintOpDuplex.isChecked()) ? DuplexType.DUPLEX : DuplexType.SINGLE;

		return new PrintSettings(copies.intValue(), colorType, duplexType, mediaSize);
	}

	@Override
	public void onPostSslVerification(SslType sslType) {
		Log.d(Constants.LOG_TAG,"JobDetails::Verified! sslType = "+sslType);
		// Only mProgressDialog is dismissed here, not the separate dialog passed to the SSL task
		// in checkServer.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			unlockScreen();
		}
		// could_not_connect finishes the screen.
		if (sslType == SslType.could_not_connect) {
			Log.d(Constants.LOG_TAG,"JobDetails:: cannot connect");
			finish();
		}
		// A hostname mismatch or an invalid certificate opens SSLPrompt; every other type only
		// updates the banners in showSecurityMessage.
		if (sslType == SslType.https_hostname_does_not_match || sslType == SslType.https_certificate_invalid) {
			showInstrusiveWarning();
		} else {
			showSecurityMessage(sslType);
		}
	}

}
