/*
 * Shows the details of a print service, either for an existing job or for a service chosen before
 * any job exists. onCreate resolves the Service from ApplicationData's search-result cache and
 * service list, using ids from the intent or from the job. It sets the header with the service
 * name and a layered icon, joins any job messages into the description, and passes the service's
 * sections to fillSections. fillSections rebuilds the section area with a title, an asynchronously
 * loaded icon and tag rows for each section. It also adds a directions button for address sections
 * of enterprise directories.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.activities.ActivityBase;
import com.ralrolor.eprint.ppl.client.activities.Dashboard;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.job.Job;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.model.GeoLocation;
import com.ralrolor.eprint.ppl.client.data.service.model.Section;
import com.ralrolor.eprint.ppl.client.data.service.model.Tag;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.ImageLoader;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class JobDetailsInfo extends ActivityBase {
	

	private ImageView icon;
	private LinearLayout container;
	private TextView title;
	private TextView jobDescription;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * Service whose sections are shown; the directions button reads its geolocation again at the
	 * moment it is tapped.
	 */
	private Service mService;
	private String jobId;
	private LinearLayout jobDetailsButtonGetDirections;
	
	public JobDetailsInfo() {
		 super(R.layout.job_details_info, true);
	}
	


	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		if (isFinishing())
			return;

		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		jobDescription = (TextView) findViewById(R.id.job_details_info_element_desc);
		
		//Get the title and the icon
		title = (TextView)findViewById(R.id.job_details_info_element_title);
		container = (LinearLayout) findViewById(R.id.job_details_info_element_container);
		
		// Same extra key as in JobDetailsFiles; a missing or empty value means no job, and in that
		// branch the description is hidden and no title is ever set.
		this.jobId = this.getIntent().getExtras().getString("JobDetailsFiles_jobid");
		
		Vector<Section> sections = null;	
		String serviceName = null;

		Job job = null;
		ApplicationData eprintData = ApplicationData.getInstance();
		if (this.jobId == null || this.jobId.equals("")) {
			jobDescription.setVisibility(View.GONE);
			String serviceId = this.getIntent().getExtras().getString("ePrint_ServiceId");
			String directoryId = this.getIntent().getExtras().getString("ePrint_DirectoryId");
			this.mService = null;
			// Without a job, the search-result cache is tried first and the service list second;
			// the job branch below uses the reverse order.
			if(eprintData.getServiceSearchResultCache() != null)
				this.mService = eprintData.getServiceSearchResultCache().get(serviceId, directoryId);
			if(this.mService == null && eprintData.getServiceList() != null)
				this.mService = eprintData.getServiceList().get(serviceId, directoryId);
			if (mService != null) {
				sections = mService.getSections();
			} else {
				Log.e(Constants.LOG_TAG, "JobDetailsInfo::onCreate error");
			}
		} else {
			job = eprintData.getJobList().get(this.jobId);
			if (job != null)
			{
                // A job whose service has no name stops setup here, leaving the header icon, title
                // and sections unfilled.
                mService = job.getService();
                if (mService != null &&
                        mService.getName() != null &&
                        mService.getName().length() > 0) {
                    serviceName = mService.getName();
                } else {
                	Log.e(Constants.LOG_TAG, "JobDetailsInfo::onCreate service is empty");
                	return;
                }
				// Messages are joined in order with one empty line between each pair.
				if (job.getMessages() != null && job.getMessages().size() > 0) {
					StringBuilder result = new StringBuilder();
					result.append(job.getMessages().get(0));
					for (int i = 1; i < job.getMessages().size(); i++) {
						result.append("\n\n");
						result.append(job.getMessages().get(i));
					}
					jobDescription.setText(result.toString());
				}
				
				//get service object
				if(eprintData.getServiceList() != null) {
					// Looks the service up again by the job's service and directory ids, in the
					// list and then the cache; if neither has it, the sections of the job's own
					// service object are used.
					mService = eprintData.getServiceList().get(job.getServiceId(), job.getDirectoryId());
				}
				
				if (mService == null && eprintData.getServiceSearchResultCache() != null) {
					mService = eprintData.getServiceSearchResultCache().get(job.getServiceId(), job.getDirectoryId());
				}
				
				//service object
				if(mService != null) {
					sections = mService.getSections();
				} else {
					sections = job.getService().getSections();
				}
            }
		}
		//Set the custom icon
		icon = (ImageView)findViewById(R.id.job_details_info_element_icon);			
		Drawable pinDrawable = getResources().getDrawable(R.drawable.directorysearch_place_icon);
		Drawable iconDrawable = getResources().getDrawable(R.drawable.icon_message);
		Drawable[] layers = new Drawable[2];
		layers[0] = pinDrawable;
		layers[1] = iconDrawable;
		// LayerDrawable draws its layers in array order, so the message icon sits on top of the
		// pin image.
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		icon.setImageDrawable(layerDrawable);
		
		//Set the title
		if (serviceName != null) 
			title.setText(serviceName);
		else {
			Log.d(Constants.LOG_TAG, "JobDetailsInfo::onCreate no title");
			// Without a service name (always the case when there is no job) the whole title
			// container is hidden.
			container.setVisibility(View.GONE);
		}
	
		fillSections(sections);
	}
	
	/**
	 * When there is no job, works like JobDetailsFiles: it asks for confirmation, then finishes
	 * and returns to the Dashboard; with a job, the base home action runs.
	 */
	@Override
	public void onClickHomeButton() {
		if (jobId == null) {
			
			 new UserMessage(R.string.exit_filebrowser_confirm, this, UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {
				 
					@Override
					public void onClickOK() {
						JobDetailsInfo.this.finish();
						
						Intent intent = new Intent();
						intent.setClass(JobDetailsInfo.this.getApplicationContext(), Dashboard.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						JobDetailsInfo.this.startActivity(intent);
					}
				};
		} else {
			super.onClickHomeButton();
		}
	}
	
	/**
	 * Null or empty input returns before anything is removed, so earlier content stays in place.
	 * Otherwise the old views are cleared and one inflated item is added per section, in order.
	 */
	public void fillSections(Vector<Section> sections) {
		if (sections == null) {
			Log.d(Constants.LOG_TAG, "JobDetailsInfo::fillSections null");
			return;
		}
		
		if (sections.size() < 1) {
			Log.d(Constants.LOG_TAG, "JobDetailsInfo::fillSections null");
			return;
		}
		
		//removes eventual old sections
		ViewGroup parentContent = (ViewGroup)findViewById(R.id.job_details_info_section);
		parentContent.removeAllViews();
		
		if (sections.size() > 0) {
			parentContent.setVisibility(View.VISIBLE);
			for (Section section : sections) {
				//Create section
				View sectionItem = inflater.inflate(R.layout.job_printerdetails_sectionitem, null);
				parentContent.addView(sectionItem);
				
				//Set section title
				TextView sectionItemTitle = (TextView) sectionItem.findViewById(R.id.JobPrinterDetailsSectionTitle);
				sectionItemTitle.setText(section.getTitle());
				
				//Set section icon
				if (section.getIcon() != null) {
					ImageView sectionItemIcon = (ImageView)sectionItem.findViewById(R.id.JobPrinterDetailsSectionImage);
					
					List<Drawable> resources = new ArrayList<Drawable>();
					Drawable drawable = getResources().getDrawable(R.drawable.directorysearch_place_icon);
					resources.add(drawable);
					
					//Start ImageLoader to get the image asynchronously
					imageLoader.displayImage(section.getIcon(), sectionItemIcon, resources);
				}
				
				//if tags exist (children)
				if (section.getTags() != null) {
					//Add base to parent
					ViewGroup parent = (ViewGroup)sectionItem.findViewById(R.id.JobPrinterDetailsSectionListView);
					
					// Each tag becomes one label and content row appended to this section's own
					// list view.
					for (Tag tag: section.getTags()) {
						//Add child
						View child = inflater.inflate(R.layout.job_printerdetails_sectionlistitem, null);
						TextView label = (TextView)child.findViewById(R.id.JobPrinterDetailsSectionItemLabel);
						TextView desc = (TextView)child.findViewById(R.id.JobPrinterDetailsSectionItemDesc);
						label.setText(tag.getLabel());
						desc.setText(tag.getContent());
						parent.addView(child);
					}
				}
				
				//Adds a button that opens a map at the printer location
				if (section.getType().equals("ADDRESS")) {
					if(this.mService != null)	{
						// Only enterprise directories get directions. If several ADDRESS sections
						// qualify, the field keeps the last button, but each button has its own
						// listener.
						if ( this.mService.getDirectory().getType().equals("ENTERPRISE")) {
							jobDetailsButtonGetDirections = (LinearLayout) sectionItem.findViewById(R.id.JobDetailsButtonGetDirections);
							jobDetailsButtonGetDirections.setVisibility(View.VISIBLE);
							jobDetailsButtonGetDirections.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// When the location is missing, or either coordinate is null,
									// the tap does nothing.
									GeoLocation geolocation = mService.getGeolocation();
									if (geolocation != null) {
										String latitude = geolocation.getLatitude();
										String longitude = geolocation.getLongitude();
										
										if (latitude != null && longitude != null) {
											String directionsGoogleUrl = "http://maps.google.com/maps?q="+latitude+","+longitude;
											// Opens a view intent on a map query URL built from
											// the latitude and longitude. Any failure to start it,
											// such as no app handling the URI, is logged and
											// reported to the user as a missing geolocation.
											try {
												Intent action = new Intent(Intent.ACTION_VIEW);
												action.setData(Uri.parse(directionsGoogleUrl));
												startActivity(action);
											} catch (Exception e) {
												Log.d(Constants.LOG_TAG, "Failed to invoke a link action", e);
												new UserMessage(UserMessage.MessageCode.DONT_HAVE_GEOLOCATION, JobDetailsInfo.this);
											}
										}
									}
								}
							});
						}			
					}	
				}
			}
		} else {
			parentContent.setVisibility(View.GONE);
		}
	}
}
