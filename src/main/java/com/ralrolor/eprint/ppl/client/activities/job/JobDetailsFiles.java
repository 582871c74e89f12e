/*
 * Lists the files of a print job, or of a pending selection of local files, with a name, size,
 * status and icon for each row. onCreate picks the source from the intent extras. A job id loads
 * the job's file model from the shared ApplicationData. Otherwise a printable-data-context id plus
 * a directory id load local PrintableData items and show a limit bar. Both paths feed the inner
 * FileList adapter, which reads the activity's directory and limit-bar views. In the selection
 * case a row click flips that item's print flag and refreshes the bar, and a long click opens an
 * image or document preview.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.mobileprint.view.activity.Preview;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableDataContext;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.job.model.File;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.eprint.ppl.client.util.ImagePreview;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class JobDetailsFiles extends ActivityBase
{

	/**
	 * Id of the job being shown; it is null when the screen shows a local selection, and that
	 * decides how the home button behaves.
	 */
	private String jobId;

	private LinearLayout jobDetailsFilesLimitContainer;
	private ImageView jobDetailsFilesLimitImage;
	private TextView jobDetailsFilesLimitDesc;
	private ListView jobDetailsFilesList;
	/**
	 * Selection context looked up by id; its PrintableData items carry the print flag that row
	 * clicks change.
	 */
	private PrintableDataContext pdc;
	private Context mContext;
	/**
	 * Directory whose limits and supported-type check drive the limit bar and the row status;
	 * FileList reads it, so in the selection path it must be set before the adapter is built.
	 */
	private Directory directory;

	public JobDetailsFiles()
	{
		super(R.layout.job_details_files, true);
	}


	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		// If the activity is already finishing after the base setup, no views are looked up and
		// nothing is loaded.
		if (isFinishing())
			return;
		mContext = this;
		
		jobDetailsFilesList = (ListView)findViewById(R.id.JobDetailsFilesList);
		jobDetailsFilesLimitImage = (ImageView)findViewById(R.id.JobDetailsFilesLimitImage);
		jobDetailsFilesLimitDesc = (TextView)findViewById(R.id.JobDetailsFilesLimitDesc);
		jobDetailsFilesLimitContainer = (LinearLayout)findViewById(R.id.JobDetailsFilesLimitContainer);
		
		this.jobId = this.getIntent().getExtras().getString("JobDetailsFiles_jobid");

		Job job = null;
		FileList fileList = null;
		ApplicationData eprintData = ApplicationData.getInstance();
		if (this.jobId == null || this.jobId.equals(""))
		{
			// An empty id is normalised to null so that onClickHomeButton treats both cases as the
			// selection flow.
			this.jobId = null;
			// Load the files from the PrintableDataContext
			String id = this.getIntent().getExtras().getString("JobDetailsFiles_printabledatacontextid");
			if (id != null) {
				final String directoryId = this.getIntent().getExtras().getString("ePrint_DirectoryId");
				// Without a directory there are no limits and no type checks, so the screen stays
				// with an empty list.
				if (directoryId == null) {
					Log.e(Constants.LOG_TAG, "JobDetailsFiles::onCreate cannot load directory");
					return;
				}
				directory = eprintData.getDirectoryList().get(directoryId);
				if (directory == null) {
					Log.e(Constants.LOG_TAG, "JobDetailsFiles::onCreate cannot find directory");
					return;
				}

				this.pdc = eprintData.getPrintableDataContext(id);
				if (pdc != null) {
					List<PrintableData> printableDataList = pdc.getPrintableDataList();
					// Adds up each item's size as returned by Util.formatSizeInMB, so that it can
					// be compared with the directory's size limit in the same unit.
					int dataSize = 0;
					for (PrintableData prdata : printableDataList) {
						dataSize += Util.formatSizeInMB(prdata.getSize());
					}
					
					// check the limit
					if (printableDataList.size() > directory.getJobMaximumFiles ()
							|| (directory.getJobMaximumFileSize() > 0 && dataSize >= directory.getJobMaximumFileSize ())) {
						// The bar appears only when the whole selection has more items than the
						// file limit or reaches a positive size limit. For example, 6 items
						// against a limit of 5 files shows it, while a size limit of 0 turns the
						// size test off.
						jobDetailsFilesLimitContainer.setVisibility(View.VISIBLE);
						
					} else {
						jobDetailsFilesLimitContainer.setVisibility(View.GONE); 
					}
					
					// Visibility must be set before this constructor runs, because it calls
					// updateTopBar, which returns early unless the bar is visible.
					fileList = new FileList(null, printableDataList);
					jobDetailsFilesList.setAdapter(fileList);

				} else
				{
					Log.d(Constants.LOG_TAG, "JobDetailsFiles::onCreate PrintableDataContext id not found: " + id);
				}
			} else
				Log.e(Constants.LOG_TAG, "JobDetailsFiles::onCreate PrintableDataContext is null");
		} else
		{
			// Get the job object by its id
			job = eprintData.getJobList().get(this.jobId);
			// Job details never show the limit bar.
			jobDetailsFilesLimitContainer.setVisibility(View.GONE);
			if (job != null)
			{
				Vector<File> files = job.getContent().getFiles();
				fileList = new FileList(files, null);
				jobDetailsFilesList.setAdapter(fileList);
				
				// Here the directory is assigned after the adapter is built; the job-file path of
				// FileList never reads it.
				directory = job.getDirectory();
			}
		}
	}
	
	
	@Override
	public void onClickHomeButton() {
		// In the selection flow, leaving asks for confirmation first. On OK the activity finishes
		// and starts the Dashboard with FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing
		// dashboard in the task and clears the activities above it. Job details use the base home
		// action.
		if (jobId == null) {
			
			 new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
				 
					@Override
					public void onClickOK() {
						JobDetailsFiles.this.finish();
						
						Intent intent = new Intent();
						intent.setClass(JobDetailsFiles.this.getApplicationContext(), Dashboard.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						JobDetailsFiles.this.startActivity(intent);
					}
				};
		} else {
			super.onClickHomeButton();
		}
	}
	
	/**
	 * Adapter that serves rows from one of two sources: the job's File vector (iFiles) or a
	 * reordered copy of the selection list. Positions index straight into whichever source is set,
	 * which is why getItem and getItemId just return the position.
	 */
	private class FileList extends BaseAdapter
	{
		List<PrintableData> mPrintableDataList = new ArrayList<PrintableData>();
		private Vector<File> iFiles = null;
		private int vectorSize = 0;
		/**
		 * Position of the first unsupported item in the reordered list, where the not-supported
		 * header is shown; it stays -1 in job mode or when every item is supported.
		 */
		private int indexNotSupported = -1;
		private LayoutInflater inflater;

		public FileList(Vector<com.ralrolor.eprint.ppl.client.data.job.model.File> files, List<PrintableData> printableDatas)
		{
			if (files != null)
			{
				this.iFiles = files;
				vectorSize = files.size();
			} else if (printableDatas != null && printableDatas.size() > 0)
			{
				// Arrange: 1. supported file first.
				for (PrintableData data : printableDatas) {
					java.io.File file = data.getFile();
					if (directory.isFileSupported(file.getPath())) {
						mPrintableDataList.add(data);
					}
				}
				// 2. notsupported file later.
				for (PrintableData data : printableDatas) {
					java.io.File file = data.getFile();
					if (!directory.isFileSupported(file.getPath())) {
						// Example: the input [a ok, b unsupported, c ok, d unsupported] becomes
						// [a, c, b, d], and this index becomes 2.
						if (indexNotSupported < 0)
							indexNotSupported = mPrintableDataList.size(); // first unsupported row shows the not-supported header
						mPrintableDataList.add(data);
					}
				}
				vectorSize = mPrintableDataList.size();
				
				// Sets the bar text once from the items' initial print flags.
				updateTopBar();
			} else 
			{
				Log.e(Constants.LOG_TAG, "JobDetailsFiles.FileList::FileList both are null");
			}
			// When both sources are null the count stays 0, so getView is never asked for a row.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return vectorSize;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Redraws the limit bar from the items currently flagged for printing, and does nothing
		 * while the bar is hidden. The OK icon with black text is used when the checked count is
		 * within the file limit and, for a positive size limit, the checked size in MB is below
		 * it. For example, limits of 5 files and 10 MB with 3 checked items totalling 4 MB count
		 * as within limits.
		 */
		private void updateTopBar() {
			if (jobDetailsFilesLimitContainer.getVisibility() != View.VISIBLE) return;
			int checkedCount = 0;
			long checkedSize = 0;
			for (PrintableData prData : mPrintableDataList) {
				if (prData.isPrint()) {
					checkedCount ++;
					checkedSize += prData.getSize();
				}
			}
			int jobMaximumFiles = directory.getJobMaximumFiles();
			// check the limit
			if(checkedCount <= jobMaximumFiles 
					&& (directory.getJobMaximumFileSize() <= 0 || directory.getJobMaximumFileSize() > Util.formatSizeInMB(checkedSize))) {
				jobDetailsFilesLimitImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_ok));
				jobDetailsFilesLimitDesc.setTextColor(getResources().getColor(R.color.black));
			} else {
				jobDetailsFilesLimitImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_x));
				jobDetailsFilesLimitDesc.setTextColor(getResources().getColor(R.color.red));
			}
			// The resource text is expected to hold a '#' that becomes "checked/maximum", e.g.
			// "3/5", followed by the formatted total size in parentheses.
			StringBuilder sb = new StringBuilder(getResources().getString(R.string.you_have_selected));
			int idx = sb.indexOf("#");
			sb.replace(idx, idx+1, Integer.toString(checkedCount)
					+ "/" + Integer.toString(jobMaximumFiles));
			sb.append (" (" + Util.formatSize(checkedSize) +")");
			jobDetailsFilesLimitDesc.setText(sb.toString());
		}
		
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call, so each view state below is set from the data
			// rather than carried over from a reused row.
			View row = inflater.inflate(R.layout.job_details_files_listelement, null);
			ImageView icon = (ImageView)row.findViewById(R.id.job_details_files_element_icon);
			TextView name = (TextView)row.findViewById(R.id.job_details_files_element_name);
			final CheckBox job_details_files_element_check = (CheckBox)row.findViewById(R.id.job_details_files_element_check);
			TextView status_title = (TextView)row.findViewById(R.id.job_details_files_element_status_title);
			TextView status = (TextView)row.findViewById(R.id.job_details_files_element_status);
			TextView size = (TextView)row.findViewById(R.id.job_details_files_element_size);
			LinearLayout notSupportedLayout = (LinearLayout) row.findViewById(R.id.JobDetailsFilesNotSupported);
			// Only the one row at indexNotSupported carries the header; every other row hides it.
			if (indexNotSupported == position) {
				notSupportedLayout.setVisibility(View.VISIBLE);
			} else {
				notSupportedLayout.setVisibility(View.GONE);
			}
			
			
			String sizeStr = null;
			String nameStr = null;
			String statusStr = null;
			int statusColor = 0;
			boolean fileSupported = true;
			if (iFiles != null)
			{
				Vector<File> files = iFiles;
				File file = files.get(position);
				if (file == null) {
					Log.e(Constants.LOG_TAG, "JobDetailsFiles::getView file is null");
					return row;
				}
				// Job file sizes arrive as text; an unparsable or non-positive value leaves
				// sizeFloat at 0, and the size view is then hidden.
				String sizeString = file.getSize(); 
				if ((sizeString != null) && sizeString.length() > 0)
				{
					float sizeFloat = 0;
					try
					{
						sizeFloat = Float.parseFloat(sizeString);
					} catch (Exception e)
					{
						Log.e(Constants.LOG_TAG, "JobDetailsFiles::getView", e);
					}
					if (sizeFloat > 0)
						sizeStr = Util.formatSize(sizeFloat);
				}
				nameStr = file.getContent();
				// A status not matched by the switch leaves statusStr null, which hides the status
				// views further down.
				switch (file.getFileStatus())
				{
				case ACCEPTED:
					statusStr = getResources().getString(R.string.accecpted);
					statusColor = getResources().getColor(R.color.green_1);
					break;
				case DENIED:
					statusStr = getResources().getString(R.string.denied);
					statusColor = getResources().getColor(R.color.red);
					break;
				case IGNORED:
					statusStr = getResources().getString(R.string.ignored);
					statusColor = getResources().getColor(R.color.red);
					break;
				case PARTIAL:
					statusStr = getResources().getString(R.string.partial);
					statusColor = getResources().getColor(R.color.orange);
					break;
				}
			} else if (mPrintableDataList != null) {
				java.io.File file = mPrintableDataList.get(position).getFile();
				if(file == null) {
					Log.e(Constants.LOG_TAG, "JobDetailsFiles.FileList::getView files is null");
					return row;
				}
				
				// Local sizes come from the file on disk; a missing file reports a length of 0, so
				// no size is shown.
				float sizeFloat = file.length();
				if (sizeFloat > 0)
					sizeStr = Util.formatSize(sizeFloat);
				nameStr = file.getName();
				
				// Same check that was used to order the list; a false result marks the row
				// unsupported for the checkbox and click handling below.
				if (!directory.isFileSupported(file.getPath())) {
					// not supported
					statusStr = getResources().getString(R.string.file_not_supported);
					statusColor = getResources().getColor(R.color.red);
					fileSupported = false;
				}
			} else {
				Log.e(Constants.LOG_TAG, "JobDetailsFiles.FileList::getView both are null");
			}
			if (sizeStr != null)
			{
				size.setVisibility(View.VISIBLE);
				size.setText(sizeStr);			
			} else {
				size.setVisibility(View.INVISIBLE);
			}
			if(nameStr == null || nameStr.length() == 0){
				Log.e(Constants.LOG_TAG, "JobDetailsFiles::getView file name is null");
			}
			name.setText(nameStr);
			if (statusStr != null)
			{
				status_title.setVisibility(View.VISIBLE);
				status.setVisibility(View.VISIBLE);
				status.setText(statusStr);
				status.setTextColor(statusColor);
			} else
			{
				status_title.setVisibility(View.GONE);
				status.setVisibility(View.GONE);
			}
			// Thumbnails exist only in selection mode; in job mode the list is empty, so the icon
			// falls back to a type icon chosen from the file name.
			if (mPrintableDataList != null && position < mPrintableDataList.size() &&
					mPrintableDataList.get(position).getThumbnail() != null) {
				icon.setImageBitmap(mPrintableDataList.get(position).getThumbnail());
			} else {
				int imgId = FileSystemTools.getFileIcon(nameStr);
				icon.setScaleType(ImageView.ScaleType.CENTER);
				icon.setImageResource(imgId);				
			}
			// The list is empty in job mode, so job details hide the checkbox and only selection
			// rows get click handlers.
			if (mPrintableDataList != null && mPrintableDataList.size() > 0) { //Need to hide the checkbox in job details page.
				job_details_files_element_check.setVisibility(View.VISIBLE);
				if (mPrintableDataList.get(position).isPrint()) {
					job_details_files_element_check.setChecked(true);
				} else {
					job_details_files_element_check.setChecked(false);
				}
				
				// Unsupported items are shown unchecked and greyed out, whatever their stored
				// print flag says.
				if (fileSupported == false) {
					// not supported file
					job_details_files_element_check.setChecked(false);
					row.setBackgroundColor(getResources().getColor(R.color.grey_1));
				}
				
				final boolean fileSupportedLocal = fileSupported;
				row.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v) {
						if (fileSupportedLocal == false) {
							new UserMessage(R.string.service_notsuppport_content, JobDetailsFiles.this, UserMessage.MessageCodePriorityLevel.WARNING);
						} else {
							// The toggled value is written to the PrintableData before
							// updateTopBar runs, so the bar counts it and any redrawn row shows
							// it.
							boolean isCheck = !job_details_files_element_check.isChecked();
							mPrintableDataList.get(position).setPrint(isCheck);
							job_details_files_element_check.setChecked(isCheck);
							updateTopBar();
						}
					}
				});			
				row.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						// Images open in ImagePreview, and other previewable files open in the
						// Preview activity through the "local_file_path" extra; returning false
						// for anything else leaves the long click unconsumed.
						String localFilePath = mPrintableDataList.get(position).getFile()
								.getAbsolutePath();
						String extension = Util.getExtension(localFilePath);

						if (Util.isImageExtension(extension)) {
							new ImagePreview(localFilePath, mContext);
							return true;
						} else if (Util.isPreviewableFile(localFilePath)) {
							Intent i = new Intent();
							i.putExtra("local_file_path", localFilePath);
							i.setClass(getApplicationContext(), Preview.class);
							startActivity(i);
							return true;
						}
						return false;
					}
				});

			} else {
				job_details_files_element_check.setVisibility(View.GONE);
			}


			return row;
		}
	}
}
