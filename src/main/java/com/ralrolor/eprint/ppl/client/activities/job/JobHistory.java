/*
 * Displays the user's print jobs as a list, leaving out every job whose id matches an entry in the
 * hide list kept in the application settings. On each resume, waitForSync runs on a background
 * thread behind a cancellable loading dialog, and the list is then built on the main thread. Job
 * broadcasts registered in onCreate rebuild the list whenever a job changes. The options menu
 * hides failed or expired jobs in bulk or clears the hide list, and each row can hide its own job.
 * JobHistoryListAdapter draws each row from the job's status and release-code expiry, and opens
 * the job's details when the row is tapped.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.activities.HPAC;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.job.JobStatus;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.ImageLoader;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.RateMessageBuilder;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class JobHistory extends ActivityBase {

    /**
     * Panel shown in place of the list when no visible jobs remain; updateJobs keeps exactly one
     * of the two visible.
     */
    private LinearLayout historyNoResult;
    private ListView jobHistoryList;
    /**
     * Rebuilt from scratch on every updateJobs call, so it never holds a stale job list.
     */
    private JobHistoryListAdapter jobHistoryListAdapter;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so job updates keep
     * arriving while the activity is paused.
     */
    private JobReceiver onJobProgressChanged;
    /**
     * Registered in onResume and unregistered in onPause, so the rate prompt can only appear while
     * this screen is in front.
     */
    private RateReceiver onRateRequestReceived;
    private ProgressDialog progressDialog;

    /**
     * Opaque ARGB colours for the vertical bar on each row; getView starts every row with
     * BARCOLOR_OK and then overrides it by status and again by expiry.
     */
    private final int BARCOLOR_SUBMITING = 0xFF0000FF;
    private final int BARCOLOR_EXPIRED = Color.rgb(245, 224, 213);
    /**
     * The today and tomorrow colours use the same RGB value as the expired colour, so the bar
     * looks the same in all three expiry states.
     */
    private final int BARCOLOR_EXPIRES_TODAY = Color.rgb(245, 224, 213);
    private final int BARCOLOR_EXPIRES_TOMORROW = Color.rgb(245, 224, 213);
    private final int BARCOLOR_ABORTED = 0xFFFF0000;
    private final int BARCOLOR_OK = 0xFF888888;


    public JobHistory() {
        super(R.layout.job_history, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class may already have called finish; returning early leaves both receivers
        // null, which is why onDestroy checks for null.
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        onJobProgressChanged = new JobReceiver();
        onRateRequestReceived = new RateReceiver();
        
        historyNoResult = (LinearLayout)findViewById(R.id.HistoryNoResult);
        jobHistoryList = (ListView)findViewById(R.id.JobHistoryList);

        // All three job actions share one receiver, and each of them simply triggers a full
        // rebuild of the list.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_PROGRESS_CHANGED");
        intentFilter.addAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_COMPLETED");
        intentFilter.addAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_MONITOR_CONNECTION_ERROR");
        registerReceiver(onJobProgressChanged, intentFilter);

        // The HPAC button stays hidden unless the setting is on, and it launches the HPAC
        // activity.
        if (ApplicationData.getInstance().getApplicationSettings().isHPACEnabled()) {
            LinearLayout hpacButton = (LinearLayout)findViewById(R.id.hpac_printouts);
            hpacButton.setVisibility(View.VISIBLE);
            hpacButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), HPAC.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards the case where onCreate returned early without creating or registering the
        // receiver.
        if (onJobProgressChanged != null) {
            unregisterReceiver(onJobProgressChanged);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling the loading dialog leaves the screen entirely, so the list is never shown
        // half-loaded; unlockScreen runs here because onPostExecute may never get the chance.
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                unlockScreen();
                finish();
            }
        };

        // lockScreen is paired with unlockScreen on both exits: the cancel listener and
        // onPostExecute.
        lockScreen();
        // The dialog is indeterminate and cancellable; the local final copy lets onPostExecute
        // dismiss the exact dialog it showed.
        final ProgressDialog shownDialog = ProgressDialog.show(this, "", getText(R.string.loading_your_printouts), true, true, onCancelListener);
        progressDialog = shownDialog;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(Constants.LOG_TAG, "JobHistory.onResume().new AsyncTask() {...}::doInBackground 1");
                // Blocks only the background thread; updateJobs needs the main thread for its view
                // changes, so it runs in onPostExecute after the wait ends.
                waitForSync();
                Log.d(Constants.LOG_TAG, "JobHistory.onResume().new AsyncTask() {...}::doInBackground 2");
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                JobHistory.this.updateJobs();
                shownDialog.dismiss();
                unlockScreen();
            }
        }.execute();

  // Registered on every resume and balanced by the unregister call in onPause.
  registerReceiver(onRateRequestReceived, new IntentFilter("com.ralrolor.eprint.ppl.client.intent.action.RATE_APP"));


    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(onRateRequestReceived);
    }

    /**
     * Filters the job list against the hide list and swaps between the list and the empty panel;
     * it is called after loading, on job broadcasts, and after any change to the hide list.
     */
    private void updateJobs() {

        Log.d(Constants.LOG_TAG, "JobHistory::updateJobs ");

        ApplicationData appData = ApplicationData.getInstance();

        // Retrieve all the jobs from the list...
        ArrayList<Job> jobs = appData.getJobList().getJobs();

        // Now let's remove the hidden ones...
        ArrayList<Job> visibleJobs = new ArrayList<Job>();
        // Ids are compared case-insensitively, and duplicate entries are harmless because a single
        // match is enough to hide a job.
        Vector<String> jobsHidden = appData.getApplicationSettings().getJobsHide();
        for (Job job : jobs) {
            boolean jobVisible = true;

            // Loop through the jobsHidden and figure out if this job should be hidden or visible
            for (String jobHidden : jobsHidden) {
                if (job.getId().equalsIgnoreCase(jobHidden)) {
                    jobVisible = false;
                    break;
                }
            }

            if (jobVisible) {
                visibleJobs.add(job);
            }
        }

        Log.d(Constants.LOG_TAG, "JobHistory::updateJobs");


        // For example, with 5 jobs of which 5 are hidden, visibleJobs is empty and only
        // historyNoResult is shown.
        if (visibleJobs.size() > 0) {
            historyNoResult.setVisibility(View.GONE);

            // A new adapter is attached on every call, so the rows always reflect the job list as
            // it stands after the latest filter.
            jobHistoryListAdapter = new JobHistoryListAdapter(visibleJobs);
            jobHistoryList.setVisibility(View.VISIBLE);
            jobHistoryList.setAdapter(jobHistoryListAdapter);
        } else {
            jobHistoryList.setVisibility(View.GONE);
            historyNoResult.setVisibility(View.VISIBLE);
        }
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.jobhistory_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 

        // R.id.jobdetails_hide hides inactive jobs in bulk, and R.id.jobdetails_show clears the
        // whole hide list; any other item goes to the base class.
        int itemId = item.getItemId();

        ApplicationData appData = ApplicationData.getInstance();

        if(itemId == R.id.jobdetails_hide) {

            // Retrieve all the jobs from the list...
            ArrayList<Job> jobs = appData.getJobList().getJobs();
            for (Job job : jobs) {
                boolean hide = false;
                // CANCELLED, DENIED, ABORTED and CONNECTION_ERROR count as finished jobs to hide;
                // ready or in-progress jobs are kept unless the check below marks them.
                switch (job.getStatus().getJobStatus()) {
                    case CANCELLED:
                    case DENIED:
                    case ABORTED:
                    case CONNECTION_ERROR:
                        hide = true;
                        break;
                    default:
                        break;
                }

                // Also we should hide expired jobs.
                if (job.getRelease() != null && job.getRelease().getCode() != null && job.getRelease().getCode().getExpire() == 1) {
                    hide = true;
                }

                if (hide) {
                    // Ids are appended without a duplicate check, so running this twice can add
                    // the same id more than once.
                    appData.getApplicationSettings().getJobsHide().add(job.getId());
                }
            }

            updateJobs();

            return true; 
        } else if (itemId == R.id.jobdetails_show){
            // Clears every entry at once, so single-row hides are undone together with bulk hides.
            appData.getApplicationSettings().getJobsHide().removeAllElements();
            updateJobs();

            return true;
        } else { 
            return super.onOptionsItemSelected(item); 
        } 
    }

    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        ApplicationData appData = ApplicationData.getInstance();

        // Enable the first menu option only if there are inactive jobs that are not hidden yet
        if(appData.getJobList().isThereInactiveJobsNotHidden()) {
            menu.getItem(0).setEnabled(true);
        } else {
            menu.getItem(0).setEnabled(false);
        }

        // Enable the second menu option only if there are elements in the hidden list
        if(appData.getApplicationSettings().getJobsHide() != null && appData.getApplicationSettings().getJobsHide().size() > 0) {
            menu.getItem(1).setEnabled(true);
        } else {
            menu.getItem(1).setEnabled(false);
        }

        return true;
    }


    /**
     * Broadcast receivers registered this way run on the main thread, so updateJobs can change
     * views directly.
     */
    private class JobReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            JobHistory.this.updateJobs();
        }
    }

 private class RateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds and shows the rate prompt over this activity whenever the RATE_APP broadcast
            // arrives while the screen is resumed.
            new RateMessageBuilder(JobHistory.this).show();
        }
    }

    private class JobHistoryListAdapter extends BaseAdapter {
        /**
         * Holds the already-filtered list passed in by updateJobs; positions index straight into
         * it.
         */
        private final List<Job> jobs;
        private LayoutInflater inflater;

        public JobHistoryListAdapter(ArrayList<Job> jobs) {
            super();
            this.jobs = jobs;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled view without a tag is treated like no view at all and is replaced by a
            // fresh inflate.
            if (convertView != null && (ViewHolder)convertView.getTag() != null) {
                holder = (ViewHolder)convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.job_historylistitem, null);

                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.JobHistoryStatusImage);
                holder.jobHistoryPrinterName = (TextView)convertView.findViewById(R.id.JobHistoryPrinterName);
                holder.address = (TextView)convertView.findViewById(R.id.JobHistoryPrinterAddress);
                holder.jobHistoryFiles = (TextView)convertView.findViewById(R.id.JobHistoryFiles);
                // Saves the inflated default colours so a row greyed out for an expired job can be
                // restored when it is reused.
                holder.jobHistoryFilesColors = holder.jobHistoryFiles.getTextColors();
                holder.dateValid = (TextView)convertView.findViewById(R.id.JobHistoryDate);
                holder.progressText = (TextView)convertView.findViewById(R.id.JobHistoryProgressText);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.JobHistoryProgressBar);
                holder.jobHistoryDateContainer = (LinearLayout)convertView.findViewById(R.id.JobHistoryDateContainer);
                holder.jobHistoryCode = (TextView)convertView.findViewById(R.id.JobHistoryCode);
                holder.jobHistoryValidUpTo = (TextView)convertView.findViewById(R.id.JobHistoryValidUpTo);
                holder.jobHistoryBar = convertView.findViewById(R.id.JobHistoryBar);
                holder.jobHistoryTypeImage = (ImageView)convertView.findViewById(R.id.JobHistoryTypeImage);
                holder.jobHistoryTypeImageContainer = (LinearLayout) convertView.findViewById(R.id.JobHistoryTypeImageContainer);
                holder.viewFlipper = (ViewFlipper)convertView.findViewById(R.id.JobHistoryViewFlipper);
                holder.jobHistoryEmail = (TextView)convertView.findViewById(R.id.JobHistoryEmail);
                holder.jobHistoryHideImage = (ImageView)convertView.findViewById(R.id.JobHistoryHideImage);
            }

            final Job job = jobs.get(position);

            // Service name and address take priority; without a service the directory name is used
            // and the address line is hidden. If neither exists, the printer name keeps whatever a
            // reused row held.
            if (job.getService() != null) {
                holder.jobHistoryPrinterName.setText(job.getService().getName());
                holder.address.setText(job.getService().getDisplay());
                holder.address.setVisibility(View.VISIBLE);
            } else {
                if (job.getDirectory() != null) {
                    holder.jobHistoryPrinterName.setText(job.getDirectory().getName());
                }
                holder.address.setVisibility(View.GONE);
            }

            // Print the status as default
            holder.jobHistoryCode.setText(job.getStatus().getJobStatusStringId());

            // The listener captures this row's job, so confirming hides that job by id and then
            // rebuilds the list.
            holder.jobHistoryHideImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new UserMessage(UserMessage.MessageCode.HIDE_JOB, JobHistory.this) {
                        @Override
                        public void onClickOK() {
                            ApplicationData.getInstance().getApplicationSettings().getJobsHide().add(job.getId());
                            updateJobs();
                        }
                    };
                }
            });

            // Only directories whose type is exactly "ENTERPRISE" get the enterprise background;
            // any other type, or no directory, gets the standard one.
            if (job.getDirectory() != null && job.getDirectory().getType().equals("ENTERPRISE")) {
                convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview_item_selector_enterprise));
            } else {
                convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview_item_selector));
            }

            // Resets to defaults for a reused row: email hidden, code shown at 26 dip, date
            // container hidden, date text at 11 dip with a 6 pixel left margin.
            holder.jobHistoryEmail.setVisibility(View.GONE);
            holder.jobHistoryCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
            holder.jobHistoryCode.setVisibility(View.VISIBLE);
            holder.jobHistoryDateContainer.setVisibility(View.GONE);
            holder.jobHistoryValidUpTo.setVisibility(View.VISIBLE);
            holder.dateValid.setVisibility(View.VISIBLE);
            holder.dateValid.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
            layoutParams.setMargins(6, 0, 0, 0);
            holder.dateValid.setLayoutParams(layoutParams);

            // By default we assume it is READY
            boolean showProgressBar = false;
            // imageId stays 0 for CREATED, IN_PROGRESS and any status with no case, which shows
            // the progress image instead of a status icon below.
            int barColor = BARCOLOR_OK;
            int imageId = 0;
            holder.jobHistoryPrinterName.setTextColor(getResources().getColor(R.color.black));
            holder.jobHistoryFiles.setTextColor(holder.jobHistoryFilesColors);
            holder.jobHistoryTypeImageContainer.setVisibility(LinearLayout.VISIBLE);

            // Update UI according to the current job status
            JobStatus jobStatus = job.getStatus().getJobStatus();
            // Error statuses get the X or warning icon with the red bar and no type image; CREATED
            // and IN_PROGRESS show the progress bar in blue; READY shows the OK icon, the release
            // code and the user text if present.
            switch (jobStatus) {

                case CANCELLED:
                    imageId = R.drawable.icon_status_x;
                    holder.jobHistoryTypeImageContainer.setVisibility(LinearLayout.GONE);
                    barColor = BARCOLOR_ABORTED;
                    break;
                case DENIED:
                case ABORTED:
                    imageId = R.drawable.icon_status_x;
                    holder.jobHistoryTypeImageContainer.setVisibility(LinearLayout.GONE);
                    barColor = BARCOLOR_ABORTED;
                    break;
                case CONNECTION_ERROR:
                    imageId = R.drawable.icon_status_warning;
                    holder.jobHistoryTypeImageContainer.setVisibility(LinearLayout.GONE);
                    barColor = BARCOLOR_ABORTED;
                    break;
                case CREATED:
                case IN_PROGRESS:
                    showProgressBar = true;
                    barColor = BARCOLOR_SUBMITING;
                    holder.jobHistoryTypeImageContainer.setVisibility(LinearLayout.GONE);
                    break;
                case READY:
                    imageId = R.drawable.icon_status_ok;
                    if (job.getRelease() != null) {
                        if (job.getRelease().getCode() != null) {
                            holder.jobHistoryCode.setText(job.getRelease().getCode().getContent());
                        }

                        if (job.getRelease().getUser() != null && job.getRelease().getUser().getContent() != null) {
                            holder.jobHistoryEmail.setText(job.getRelease().getUser().getContent());
                            holder.jobHistoryEmail.setVisibility(View.VISIBLE);
                            // The single-argument setTextSize uses scaled pixels, shrinking the
                            // code from its default 26 dip so the email line fits.
                            holder.jobHistoryCode.setTextSize(14);
                        } else {
                            holder.jobHistoryEmail.setVisibility(View.GONE);
                        }
                    }
                    barColor = BARCOLOR_OK;
                    break;
                default:
                    break;
            }

            // Show the icon corresponding with the specified jobstatus
            if (imageId > 0) {
                convertView.findViewById(R.id.JobHistoryStatusProgressImage).setVisibility(View.GONE);
                convertView.findViewById(R.id.JobHistoryStatusImage).setVisibility(View.VISIBLE);
                holder.image.setImageDrawable(getResources().getDrawable(imageId));
            } else {
                convertView.findViewById(R.id.JobHistoryStatusProgressImage).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.JobHistoryStatusImage).setVisibility(View.GONE);
            }

            // The file summary is built by getFileNames.
            holder.jobHistoryFiles.setText(getFileNames(job));

            // Show the icon corresponding with the job type
            if (job != null && job.getRelease() != null && job.getRelease().getType() != null && job.getRelease().getType().getIcon() != null) {
                ImageLoader.getInstance().displayImage(job.getRelease().getType().getIcon(), holder.jobHistoryTypeImage);
            } else {
                holder.jobHistoryTypeImage.setImageDrawable(null);
            }

            // Determines what should show on the ViewFlipper according to progress
            if (showProgressBar == false) {
                holder.viewFlipper.setDisplayedChild(0);
            } else {
                // Computes the percentage sent, capped at 100: for example 512 sent of 2048 gives
                // 0.25 × 100 = 25.
                long progress = (long) ((double) job.getTotalSent() / job.getTotalSize() * 100.0);
                if (progress > 100) {
                    progress = 100;
                }
                holder.progressBar.setProgress((int)progress);

                holder.viewFlipper.setDisplayedChild(1);
                // Only CREATED and IN_PROGRESS reach this branch, and both show the submitting
                // text.
                if (jobStatus == JobStatus.PROCESSING) {
                    holder.progressText.setText(getString(R.string.job_details_processing) + "...");
                } else {
                    holder.progressText.setText(getString(R.string.job_details_submitting) + "...");
                }
            }

            // The expiration is parsed as epoch milliseconds and formatted with the default
            // locale's date format. A NumberFormatException is an IllegalArgumentException, so a
            // bad value is logged and leaves releaseExpiration null, which skips the whole expiry
            // block.
            if (job.getRelease() != null && job.getRelease().getCode() != null && job.getRelease().getCode().getExpiration() != null) {
                String millisecondsReleaseExpiration = job.getRelease().getCode().getExpiration();
                String releaseExpiration = null;

                try {
                    releaseExpiration = DateFormat.getDateInstance().format(Long.valueOf(Long.parseLong(millisecondsReleaseExpiration)));
                } catch (IllegalArgumentException e) {
                    Log.e(Constants.LOG_TAG, "JobHistory::getView error " + e.getMessage());
                }

                if (releaseExpiration != null && releaseExpiration.length() > 0) {
                    // Expire codes, as the branches below use them: 1 means expired, 0 expires
                    // today, 2 expires tomorrow, and anything else shows the formatted date.
                    int releaseExpire = job.getRelease().getCode().getExpire();

                    // An expired row hides the code, type image and email, shows a 14 sp expired
                    // label with vertical margins, swaps in the expired icon and greys out the
                    // printer and file text.
                    if (releaseExpire == 1) { // Expired
                        holder.jobHistoryValidUpTo.setVisibility(View.GONE);
                        holder.jobHistoryDateContainer.setVisibility(View.VISIBLE);
                        holder.jobHistoryTypeImageContainer.setVisibility(View.GONE);
                        holder.jobHistoryCode.setVisibility(View.GONE);
                        holder.dateValid.setText(R.string.job_expired);

                        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
                        layoutParams.setMargins(0, 10, 0, 10);
                        holder.dateValid.setLayoutParams(layoutParams);
                        holder.dateValid.setTextSize(14);

                        holder.jobHistoryEmail.setVisibility(View.GONE);

                        // Vertical Bar:
                        barColor = BARCOLOR_EXPIRED;

                        // Icon:
                        holder.image.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_expired));


                        holder.jobHistoryPrinterName.setTextColor(getResources().getColor(R.color.grey));
                        holder.jobHistoryFiles.setTextColor(getResources().getColor(R.color.grey));

                    } else if (releaseExpire == 0) { // Expiring TODAY
                        // Vertical Bar:
                        barColor = BARCOLOR_EXPIRES_TODAY;

                        holder.jobHistoryValidUpTo.setVisibility(View.GONE);
                        holder.jobHistoryDateContainer.setVisibility(View.VISIBLE);
                        holder.dateValid.setText(R.string.job_expires_today);

                    } else if (releaseExpire == 2) { // Expiring TOMORROW
                        // Vertical Bar:
                        barColor = BARCOLOR_EXPIRES_TOMORROW;

                        holder.jobHistoryValidUpTo.setVisibility(View.GONE);
                        holder.jobHistoryDateContainer.setVisibility(View.VISIBLE);
                        holder.dateValid.setText(R.string.job_expires_tomorrow);
                    } else { // Any other expiration: show the date
                        // The formatted date appears next to the "valid up to" label, which stays
                        // visible only in this branch.
                        holder.dateValid.setText(releaseExpiration);
                        holder.jobHistoryDateContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Item event
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), JobDetails.class); 
                    intent.putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.JOB); 
                    intent.putExtra("job", job.getId()); 
                    startActivity(intent);
                }
            });
            // Applied once, after both the status and expiry checks, so an expiry colour takes
            // precedence over the status colour.
            holder.jobHistoryBar.setBackgroundColor(barColor);

            // Insert new ViewHolder on TAG...
            convertView.setTag(holder);

            return convertView;
        }

        /**
         * Caches the row's child views so a reused row skips findViewById; jobHistoryFilesColors
         * holds the default file text colours for restoring.
         */
        private class ViewHolder {
            ImageView image;
            TextView address;
            TextView jobHistoryPrinterName;
            TextView jobHistoryFiles;
            ColorStateList jobHistoryFilesColors;
            TextView dateValid;
            ProgressBar progressBar;
            ViewFlipper viewFlipper;
            TextView progressText;
            LinearLayout jobHistoryDateContainer;
            TextView jobHistoryCode;
            TextView jobHistoryValidUpTo;
            View jobHistoryBar;
            ImageView jobHistoryTypeImage;
            TextView jobHistoryEmail;
            LinearLayout jobHistoryTypeImageContainer;
            ImageView jobHistoryHideImage;
        }

        /**
         * Returns an empty string for a null job or null content. A single file gives its name.
         * Several files give the content quantity plus a kind: for example 3 image files give "3 "
         * plus the images string. Mixed or unknown types fall back to the generic files label, and
         * no files gives the no-files message.
         */
        private String getFileNames(Job job) {
            StringBuilder filesStringBuilder = new StringBuilder();
            if (job != null && job.getContent() != null) {

                if (job.getContent().getFiles() != null && job.getContent().getFiles().size() != 0) {
                    if (job.getContent().getFiles().size() == 1) {  // 1) Single file: its name
                        filesStringBuilder.append(job.getContent().getFiles().get(0).getContent());
                    } else {
                        // Several files: quantity followed by the kind of files
                        filesStringBuilder.append(job.getContent().getQt());
                        filesStringBuilder.append(" ");
                        // The kind is taken from all file names at once; an office-type result
                        // counts as documents.
                        Constants.FileType fileType = Util.getFileType(job.getContent().getFileNames());
                        if (fileType == Constants.FileType.IMAGE) { // 2) Images
                            filesStringBuilder.append(getResources().getString(R.string.images));
                        } else if (Util.isOfficeExtension(fileType)) { // 3) Documents
                            filesStringBuilder.append(getResources().getString(R.string.Documents));
                        } else { // 4) Files (combination of formats, or unidentifiable extensions)
                            filesStringBuilder.append(getResources().getString(R.string.main_button_files));
                        }
                    }
                } else {
                    filesStringBuilder.append(getResources().getString(R.string.no_files_were_sent));
                }
            }

            return filesStringBuilder.toString();
        }

        @Override
        public int getCount() {
            return jobs.size();
        }

        @Override
        public Object getItem(int position) {
            return jobs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across rebuilds of the list.
            return position;
        }
    }
}
