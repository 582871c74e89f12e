/*
 * Activity that fills one text view with more detail about a print job, chosen from the launching
 * intent's extras. When the connection-error flag is set it shows a fixed error string from
 * resources; otherwise it looks up the job by id in the shared ApplicationData job list and shows
 * that job's status message.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.os.Bundle;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

public class JobDetailsMore extends ActivityBase {

	private TextView jobDetailsMoreDesc;

	public JobDetailsMore() {
		super(R.layout.job_details_more, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips the rest of setup when the activity is already finishing after the base class has
		// run.
		if (isFinishing())
			return;
		jobDetailsMoreDesc = (TextView) findViewById(R.id.JobDetailsMoreDesc);

		String detailsDescription = null;
		// Bundle.getBoolean gives false when the extra is absent, so the job lookup path is the
		// default.
		boolean connectionError = getIntent().getExtras().getBoolean(
				"JobDetailsFiles_connection_error");
		if (connectionError)
			detailsDescription = getResources().getString(
					R.string.job_details_connection_error_msg);
		else {
			String jobId = getIntent().getExtras().getString(
					"JobDetailsFiles_jobid");
			Job job = null;
			if (jobId != null && !jobId.equals(""))
				job = ApplicationData.getInstance().getJobList().get(jobId);
			else {
				Log.e(Constants.LOG_TAG,
						"JobDetailsFile::onCreate error on get job");
			}
			if (job != null
					&& job.getStatus() != null) {
				String message = job.getStatus().getMessage();
				if (message != null && message.length() > 0)
					detailsDescription = message;
			}
		}
		// An unknown or empty id, a missing job or status, or an empty message leave the layout's
		// own text in place.
		if (detailsDescription != null) {
			jobDetailsMoreDesc.setText(detailsDescription);
		}

	}
}
