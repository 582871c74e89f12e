/*
 * Runs print jobs in the background as a started service. Callers queue a job with its printable
 * data through addJob, and one worker thread takes the jobs in arrival order. For each job the
 * content is uploaded and the server is asked to process it. On success a separate monitor thread
 * polls the job until it reaches a final status, then saves it and posts a notification. The
 * queue, its lock and the running upload are static, so queueing and cancelling work without a
 * service instance, while the wake lock and worker thread belong to the instance set up in
 * onStart. Results reach the rest of the app as broadcasts and as intents to NotificationService.
 */
package com.ralrolor.eprint.ppl.client.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.activities.job.JobDetails;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.job.JobStatus;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.job.JobCancelOperation;
import com.ralrolor.eprint.ppl.client.operations.job.JobContentUploadOperation;
import com.ralrolor.eprint.ppl.client.operations.job.JobEnvelope;
import com.ralrolor.eprint.ppl.client.operations.job.JobMonitorOperation;
import com.ralrolor.eprint.ppl.client.operations.job.JobProcessRequestOperation;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Encapsulates the long-running background processing required to process jobs.
 *
 */
public class JobProcessorService extends Service implements Runnable {

	/**
	 * Partial wake lock made once in onStart and shared by the worker and monitor threads. Each
	 * acquire is guarded by isHeld, so it is taken at most once at a time.
	 */
	private PowerManager.WakeLock wakeLock;
	private Thread thread;
	/**
	 * Pending jobs in arrival order, guarded by lockObject, which is also the monitor the worker
	 * waits on.
	 */
	private static Queue<JobContainer> jobQueue = new LinkedList<>();
	private static Object lockObject = new Object();
	/**
	 * The upload in progress, or null between jobs. cancelJob reads it to abort the running upload
	 * instead of searching the queue.
	 */
	private static JobContentUploadOperation opUpload;


	/**
	 * Add a job to the queue. The addJob call will wake up the JobProcessor thread.
	 *
	 * @param job The job to queue.
	 */
	public static void addJob(Job job, PrintableDataContext context) {
		Log.d(Constants.LOG_TAG, "JobProcessorService::addJob - Adding jog into JobProcessor queue. JOB ID = " + job.getId());
		// notifyAll wakes the worker blocked in lockObject.wait inside run. Offering and notifying
		// under the same lock means a job cannot slip in between the worker's empty check and its
		// wait.
		synchronized (lockObject) {
			jobQueue.offer(new JobContainer(job, context));
			lockObject.notifyAll();
		}
	}

	public static void cancelJob(Job job){
		Log.d(Constants.LOG_TAG, "JobProcessorService::cancelJob");
		// Read into a local once, since the worker thread resets opUpload to null after each job.
		// When an upload is running it is aborted, and the run loop performs the server cancel
		// after process returns; the queue is not searched in that case.
		JobContentUploadOperation upload = opUpload;
		if (upload != null){
			upload.abort();
		}else{
			if (job == null){
				return;
			}

			final String jobId = job.getId();
			synchronized (lockObject) {
				for (Iterator<JobContainer> it = jobQueue.iterator(); it.hasNext(); ) {
					JobContainer jc = it.next();
					// Matches by identity or by equal id, so a different Job instance with the
					// same id is also removed. The removed entry's data context is cleared because
					// it will never be processed.
					if (jc.job == job || (jobId != null && jobId.equals(jc.job.getId()))) {
						it.remove();
						jc.context.clear();
					}
				}
			}
			// The server cancel runs on a new thread because process returns only with the
			// server's result. It is sent even when no queued entry matched.
			Thread thr = new Thread(new Runnable() {
				@Override
				public void run() {
					cancelJob(jobId);
				}
			});
			thr.start();
		}
	}

	/**
	 * Service run loop. It loops forever waiting until a job is added into the queue
	 * for processing.
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			while (true) {
				Job job = null;
				PrintableDataContext context = null;

				synchronized (lockObject) {
					// Sleep until jobs are added to the queue.
					while (jobQueue.size() == 0) {
						// The size is re-checked after each wake-up. An interrupt from onDestroy
						// makes wait throw InterruptedException, which ends the thread through the
						// outer catch.
						lockObject.wait();
					}

					// Grab a job from the queue for processing.
					JobContainer jc = jobQueue.poll();
					job = jc.job;
					context = jc.context;
					Log.d(Constants.LOG_TAG, "JobProcessorService::run - Processing jog. JOB ID = " + job.getId());
				}

				// On failure the lock is released below; on success it stays held until the
				// monitor thread finishes.
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}

				OperationResult opUploadResult = null;
				OperationResult opJobProcessRequestResult = null;
				boolean authorized = false;
				boolean uploadSuccess = false;
				boolean processRequestSuccess = false;
				Job resultJob = null;

				try {
					// Upload job content onto the server. DO NOT send print command just yet.
					opUpload = new JobContentUploadOperation(job, context);
					// The upload runs synchronously. If cancelJob aborts it meanwhile, isAborted
					// is checked before the result is used.
					opUploadResult = OperationProcessor.getInstance().process(opUpload);
					Log.d(Constants.LOG_TAG, "JobProcessorService::run getting opUploadResult ");

					// The continue still passes through the finally block, so the aborted job's
					// data context is cleared and opUpload reset as well.
					if(opUpload.isAborted()){
						Log.d(Constants.LOG_TAG, "JobProcessorService::run cancelling");
						cancelJob(job.getId());
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
						continue;
					}

					if (opUploadResult != null) {
						authorized = opUploadResult.isAuthorized();
						// Only the first job of the response body is used, and it replaces the
						// local copy in the job list.
						if (authorized &&
								opUploadResult.getEnvelope() != null &&
								((JobEnvelope) opUploadResult.getEnvelope()).getBody() != null &&
								((JobEnvelope) opUploadResult.getEnvelope()).getBody().getJobs() != null &&
								((JobEnvelope) opUploadResult.getEnvelope()).getBody().getJobs().get(0) != null) {
							resultJob = ((JobEnvelope) opUploadResult.getEnvelope()).getBody().getJobs().get(0);
							if (resultJob != null) {

								// Patch informations we will not get from server
								if (resultJob.getServices() != null &&
										job.getService() != null)
									resultJob.getServices().setService(job.getService());

								// Save on the phone.
								ApplicationData.getInstance().getJobList().update(resultJob);

								uploadSuccess = true;
								Log.d(Constants.LOG_TAG, "JobProcessorService::run - Job content uploaded. JOB ID = " + resultJob.getId());
							}

						}
					}


					// The process request is sent only after an authorized, parsed upload.
					// Otherwise its result stays null and the check below reports an unexpected
					// response.
					if (authorized && uploadSuccess && resultJob != null) {
						JobProcessRequestOperation opJobProcessRequest = new JobProcessRequestOperation(resultJob);
						opJobProcessRequestResult = OperationProcessor.getInstance().process(opJobProcessRequest);

						if (opJobProcessRequestResult != null) {
							authorized = opJobProcessRequestResult.isAuthorized();
							if (authorized) {

								// A missing envelope, body or job list raises an exception that
								// the catch below turns into a failed job.
								resultJob = ((JobEnvelope)opJobProcessRequestResult.getEnvelope()).getBody().getJobs().get(0);
								if (resultJob != null) {

									// Patch informations we will not get from server
									if (resultJob.getServices() != null &&
											job.getService() != null)
										resultJob.getServices().setService(job.getService());

									// Save on the phone.
									ApplicationData.getInstance().getJobList().update(resultJob);

									// patch the result job with the totals located in the original job
									resultJob.setTotalSize(job.getTotalSize());
									resultJob.setTotalSent(job.getTotalSent());

									// Broadcast the job's updated progress
									final Intent intent = new Intent();
									intent.setAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_PROGRESS_CHANGED");
									ApplicationData.getInstance().getApplicationContext().sendBroadcast(intent);

									processRequestSuccess = true;
									Log.d(Constants.LOG_TAG, "JobProcessorService::run - Job processed. JOB ID = " + resultJob.getId());
								}
							} else {
								// An unauthorized answer is reported as an authorization error below.
								processRequestSuccess = true;
							}
						}
					}

					// Two worked cases. If the upload is unauthorized, uploadSuccess stays false
					// and there is no process result, which gives the unexpected-response error.
					// If the upload works but the process request is unauthorized,
					// processRequestSuccess is set and authorized stays false, so the next check
					// raises the authorization error.
					if (opUploadResult == null || (opJobProcessRequestResult == null || !uploadSuccess || !processRequestSuccess)) {
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
						throw new Exception("Unexpected response from the server");
					}
					if (!authorized) {
						if (wakeLock.isHeld()) {
							wakeLock.release();
						}
						throw new Exception("Authorization error.");
					}

					// The process request succeeded. Start a background thread to monitor when the job completes.
					monitorJob(job.getId());

				} catch (Exception ex) {
					// A failure only marks the local queued job object CANCELLED and posts an
					// ERROR notification, which also broadcasts JOB_COMPLETED.
					Log.e(Constants.LOG_TAG, "JobProcessorService::run - Could not process the job. ", ex);
					job.getStatus().setJobStatus(JobStatus.CANCELLED);
					createJobNotification(JobNotificationType.ERROR, job.getId());
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}finally{
					// Runs after success, failure and the abort continue alike. The monitor thread
					// then works only from the job saved in the job list.
					context.clear();
					opUpload = null;
				}

			}
		} catch (InterruptedException ex) {
			// Reached when onDestroy interrupts the thread during wait. Any other exception
			// escaping the per-job handling also ends the loop, and a later onStart starts a new
			// thread because this one is no longer alive.
			Log.e(Constants.LOG_TAG, "JobProcessorService::run - Finalizing JobProcessorService background thread. (InterruptedException)", ex);
		} catch (Exception ex) {
			Log.e(Constants.LOG_TAG, "JobProcessorService::run - Error on JobProcessorService background thread. (Exception)", ex);
		}
	}

	/**
	 * Launches a background thread to monitor the job status, and update the user interface
	 * when the job completes.
	 *
	 * @param jobId The represents the job to monitor
	 */
	private void monitorJob(final String jobId) {

		// Each monitor runs on its own thread, so several jobs can be watched while the worker
		// moves on to the next one. All of them share the service's wake lock.
		Thread thr = new Thread(new Runnable() {

			private Job job = null;
			private JobMonitorOperation op = null;

			@Override
			public void run() {

				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}

				// Starts from the copy saved in the job list by the upload and process steps.
				job = ApplicationData.getInstance().getJobList().get(jobId);

				int i = 0;
				boolean authorized = false;

				try {

					// The server is asked every tenth pass; in between the thread sleeps 500 ms.
					while (true) {

						// Trace of i: 0 queries the server, then 10, 20 … 90 each sleep 500 ms,
						// and 100 queries again. A query therefore follows nine sleeps, about 4.5
						// s after the previous one.
						if((i % 100)== 0){

							op = new JobMonitorOperation(job);
							OperationResult opResult = OperationProcessor.getInstance().process(op);
							if (opResult == null) {
								break;
							} else {
								authorized = opResult.isAuthorized();
								if (authorized) {
									job = ((JobEnvelope)(opResult).getEnvelope()).getBody().getJobs().get(0);
								} else {
									break;
								}
							}
						}else{
							Thread.sleep(500);
						}
						i = i % 100 + 10;


						// Checked after every pass, but the status only changes on query passes.
						// READY, CANCELLED, DENIED and ABORTED end monitoring.
						if (job.getStatus().getJobStatus().equals(JobStatus.READY) ||
								job.getStatus().getJobStatus().equals(JobStatus.CANCELLED) ||
								job.getStatus().getJobStatus().equals(JobStatus.DENIED) ||
								job.getStatus().getJobStatus().equals(JobStatus.ABORTED)) {

							break;
						}


					}
				} catch (Exception ex) {
					Log.e(Constants.LOG_TAG, "JobProcessorService::monitorJob::run - Error retrieving job information." + ex.getMessage());
					// Ignore errors
				} finally {

					// authorized is still false if the first query returned null or threw, so
					// those cases also post the NOTAUTH notification, in addition to the per-job
					// notification below.
					if (!authorized) {
						createJobNotification(JobNotificationType.NOTAUTH, null);
					}

					// A non-null job is saved and persisted. READY counts as success with an OK
					// and a rate notification; any other status, including one left by a poll that
					// broke off, counts as an error.
					if (job != null) {

						ApplicationData.getInstance().getJobList().update(job);
						ApplicationData.getInstance().persist(ApplicationData.PersistenceType.JOBS);

						if (job.getStatus().getJobStatus().equals(JobStatus.READY)) {
							createJobNotification(JobNotificationType.OK, job.getId());
							createRateNotification(job.getId());
						} else {
							createJobNotification(JobNotificationType.ERROR, job.getId());
						}
					}else{
						// Without a job we just tag it locally as ConnectionError
						ApplicationData.getInstance().getJobList().get(jobId).getStatus().setJobStatus(JobStatus.CONNECTION_ERROR);

						// Broadcast the job's connection error
						final Intent intent = new Intent();
						intent.setAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_MONITOR_CONNECTION_ERROR");
						getApplicationContext().sendBroadcast(intent);

					}

					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
			}
		}, "Monitor Thread");
		thr.start();

	}

	/**
	 * Cancels the job on the server and creates an error notification for it.
	 *
	 * @param jobId The job to cancel
	 */
	private static void cancelJob(String jobId) {
		// Called from the cancel thread and from the worker after an aborted upload. Service info
		// absent from the server reply is copied from the local job, as in run. An ERROR
		// notification is posted in both outcomes, using the returned id when there is one.
		Job job = ApplicationData.getInstance().getJobList().get(jobId);
		JobCancelOperation opCancel = new JobCancelOperation(job);
		OperationResult cancelResult = OperationProcessor.getInstance().process(opCancel);
		Job resultJob = cancelResult == null ? null : ((JobEnvelope) cancelResult.getEnvelope()).getBody()
				.getJobs().get(0);
		if (resultJob != null) {
			if (resultJob.getServices() != null &&
					job.getService() != null)
				resultJob.getServices().setService(job.getService());
			ApplicationData.getInstance().getJobList().update(resultJob);
		}
		createJobNotification(JobNotificationType.ERROR, resultJob != null ? resultJob.getId() : jobId);
	}


	/** Creates a notification for a given job ID. The notification represents the result of the
	 * job.
	 * @param  notificationType The type of the notification (OK, ERROR or NOTAUTH)
	 * @param  jobId The job the notification refers to
	 *	 */
	private static void createJobNotification(JobNotificationType notificationType, String jobId) {

		// Every notification type first broadcasts JOB_COMPLETED, even NOTAUTH, which carries no
		// job id.
		Intent myintent = new Intent();
		myintent.setAction("com.ralrolor.eprint.ppl.client.intent.action.JOB_COMPLETED");
		Context context = ApplicationData.getInstance().getApplicationContext();
		context.sendBroadcast(myintent);

		// The activity intent is not started here. It travels to NotificationService as an extra
		// under key_to_get_intent_from_extras, and that service builds the notification from its
		// key_TEXT, key_TICKERTEXT and key_TITLE extras and uses it as the content intent.
		Intent intent = new Intent(context, NotificationService.class);

		Intent intentJobDetails;

		switch (notificationType) {
			case ERROR:
				// ERROR and OK open JobDetails for the job id, while NOTAUTH opens Dashboard
				// without a job id and sets not_authorized.
				intentJobDetails = new Intent(context, JobDetails.class);
				intentJobDetails.putExtra("job", jobId);
				intentJobDetails.putExtra("key_TEXT", context.getString(R.string.job_not_successfully_sent));
				intentJobDetails.putExtra("key_TICKERTEXT", context.getString(R.string.job_error));
				intentJobDetails.putExtra("key_TITLE", context.getString(R.string.app_name_notification));
				intentJobDetails.putExtra("key_to_get_intent_from_extras", true);
				intentJobDetails.putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.NOTIFICATION);
				break;
			case NOTAUTH:
				intentJobDetails = new Intent(context, Dashboard.class);
				intentJobDetails.putExtra("key_TEXT", context.getString(R.string.job_denied_problems));
				intentJobDetails.putExtra("key_TICKERTEXT", context.getString(R.string.job_denied));
				intentJobDetails.putExtra("key_TITLE", context.getString(R.string.app_name_notification));
				intentJobDetails.putExtra("key_to_get_intent_from_extras", true);
				intentJobDetails.putExtra("not_authorized", true);
				break;
			case OK:
				intentJobDetails = new Intent(context, JobDetails.class);
				intentJobDetails.putExtra("job", jobId);
				intentJobDetails.putExtra("key_TEXT", context.getString(R.string.job_successfully_sent));
				intentJobDetails.putExtra("key_TICKERTEXT", context.getString(R.string.job_sent));
				intentJobDetails.putExtra("key_TITLE", context.getString(R.string.app_name_notification));
				intentJobDetails.putExtra("key_to_get_intent_from_extras", true);
				intentJobDetails.putExtra("ePrint_DetailsFromId", Constants.DetailsFrom.NOTIFICATION);
				break;
			default:
				// Unreachable with the three enum values. It would send a null activity intent,
				// which NotificationService ignores.
				intentJobDetails = null;
		}

		intent.putExtra("key_to_get_intent_from_extras", intentJobDetails);
		context.startService(intent);
	}

	/**
	 * Sent only after a job reaches READY; the job id travels in the job extra.
	 */
	private static void createRateNotification(String jobId) {
		// Broadcast a request to rate the app for this job
		final Intent intent = new Intent("com.ralrolor.eprint.ppl.client.intent.action.RATE_APP");
		intent.putExtra("job", jobId);
		ApplicationData.getInstance().getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On Android O and later the service runs in the foreground, with a blank notification
		// with id 1 on its own channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			String NOTIFICATION_CHANNEL_ID = "my_channel_01";
			String channelName = "Job processor and Email";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

			notificationManager.createNotificationChannel(notificationChannel);

			final int NOTIFICATION_ID = 1;
			Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.notification_icon).setContentTitle("").setContentText("").build();
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The wake lock is made first: a job queued before the start is taken at once.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "JobProcessorService");
		}
		// A start creates a worker thread only when none is alive; it takes jobs from the static
		// queue.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, "JobProcessor Thread");
			thread.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (thread != null) {
			// The worker ends when it next waits on the queue, or at once if it is already
			// waiting. Monitor threads are not interrupted and keep running.
			thread.interrupt();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private enum JobNotificationType {
		OK,
		ERROR,
		NOTAUTH
		}

	/**
	 * Pairs a queued job with its printable data. The context is cleared once the job has been
	 * processed or removed from the queue.
	 */
	static class JobContainer {
		public Job job;
		public PrintableDataContext context;

		public JobContainer(Job job, PrintableDataContext context) {
			this.job = job;
			this.context = context;
		}
	}
}
