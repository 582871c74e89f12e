/*
 * Adapter that turns a list of services into rows showing name, address, formatted distance and
 * optional call and map actions, for use by the JobDetails activity. getView inflates or recycles
 * a row, caches its child views in a ViewHolder stored as the row's tag, and rebinds every field
 * and listener for the current position. Map and dial actions start activities through the
 * JobDetails instance passed to the constructor, which also supplies the layout inflater.
 */
package com.ralrolor.eprint.ppl.client.activities.job;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.ServiceList;
import com.ralrolor.eprint.ppl.client.data.service.model.GeoLocation;
import com.ralrolor.eprint.ppl.client.data.service.model.Link;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

public class JobDetailsServiceListAdapter extends BaseAdapter {
	private ServiceList mServiceList;
	private LayoutInflater mInflater;
	/**
	 * Child views of one row, kept in the row's tag so recycled rows skip the findViewById
	 * lookups; position records which list entry was last bound.
	 */
	private class ViewHolder {
		public int position;
        public TextView name;
        public TextView distance;
        public TextView address;
        public LinearLayout call;
        public LinearLayout openMap;
        public ImageView distance_image;
	}
	private JobDetails mJobDetails;
	
	public JobDetailsServiceListAdapter (ServiceList serviceList, JobDetails jobDetails) {
		super();
		mServiceList = serviceList;
		mInflater = (LayoutInflater)jobDetails.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mJobDetails = jobDetails;
		Log.e(Constants.LOG_TAG, "JobDetailsServiceListAdapter::JobDetailsServiceListAdapter " + mServiceList.size());
	}
	
	@Override
	public int getCount() {
		return mServiceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mServiceList.get(position);	
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row without a ViewHolder tag is treated as unusable and a fresh one is inflated; the
		// tag is attached only at the end of this method.
		if (convertView == null || ((ViewHolder)convertView.getTag()) == null) {
			convertView = mInflater.inflate(R.layout.jobdetails_nearbyservices_item, null); 
			viewHolder =  new ViewHolder();
			viewHolder.name = (TextView)convertView.findViewById(R.id.jobdetails_nearbyservices_item_name);
			viewHolder.distance = (TextView)convertView.findViewById(R.id.jobdetails_nearbyservices_item_distance);
			viewHolder.address = (TextView)convertView.findViewById(R.id.jobdetails_nearbyservices_item_address);
			viewHolder.call = (LinearLayout)convertView.findViewById(R.id.jobdetails_nearbyservices_item_call);
			viewHolder.openMap = (LinearLayout)convertView.findViewById(R.id.jobdetails_nearbyservices_item_openmap);
			viewHolder.distance_image = (ImageView)convertView.findViewById(R.id.jobdetails_nearbyservices_item_distance_image);
			
		}
		 else viewHolder = (ViewHolder)convertView.getTag();		
		viewHolder.position = position;
		// A recycled row may have had its distance hidden for an earlier service, so both views
		// are made visible again before rebinding.
		viewHolder.distance.setVisibility(View.VISIBLE);
		viewHolder.distance_image.setVisibility(View.VISIBLE);
		
		final Service service = mServiceList.get(viewHolder.position);
		
		if(service != null){
			viewHolder.address.setText(service.getDisplay());
			viewHolder.name.setText(service.getName());
			// Distance stays null when the service has no geolocation, and a null value selects
			// the branch below that hides the distance views and clears the map button.
			String distance = service.getGeolocation() != null ? Util.formatDistance(service.getGeolocation().getDistance()) : null;
			if(distance != null) {
				viewHolder.distance.setText(distance);
				viewHolder.openMap.setOnClickListener(new OnClickListener() {
	
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						GeoLocation location = service.getGeolocation();
						if(location != null)
						{
							String latitude = location.getLatitude();
							String longtitude = location.getLongitude();
							if(latitude != null && longtitude != null)
							{
								// The map query is latitude and longitude joined by a comma, e.g.
								// strings "48.1" and "11.5" give q=48.1,11.5; any failure to start
								// the viewer is only logged.
								String path ="http://maps.google.com/maps?q="+latitude+","+longtitude;
								try {
									Intent mapIntent = new Intent(Intent.ACTION_VIEW);
									mapIntent.setData(Uri.parse(path));
									mJobDetails.startActivity(mapIntent);
								} catch (Exception e) {
									Log.e(Constants.LOG_TAG, "JobDetailsServiceListAdapter.getView(...).new OnClickListener() {...}::onClick " + e.getMessage());
								}
							}
						}
						else Log.e(Constants.LOG_TAG, "JobDetailsServiceListAdapter.getView(...).new OnClickListener() {...}::onClick location is null");
					}
				});
			}
			 else {
				 // Clears the listener so a recycled row does not still open the previous
				 // service's map.
				 viewHolder.openMap.setOnClickListener(null);
				 viewHolder.distance.setVisibility(View.GONE);
				 viewHolder.distance_image.setVisibility(View.GONE);
			 }
			// Hidden by default and shown only when some link of type phone carries non-empty
			// data; with several such links each one replaces the listener, so the last one dials.
			viewHolder.call.setVisibility(View.GONE);
			if(service.getLinks() != null){
				for (int i = 0; i < service.getLinks().size(); i++) {
					Link link = service.getLinks().get(i);
					if ( link.getType().equalsIgnoreCase("phone"))  {
						final String servicePhone = link.getData();
						if(servicePhone != null && servicePhone.length() > 0) {
							viewHolder.call.setVisibility(View.VISIBLE);
							viewHolder.call.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:" + servicePhone));
									mJobDetails.startActivity(intent);
								}
							});
						}
					}
				}
			} 
		}
		else Log.e(Constants.LOG_TAG, "JobDetailsServiceListAdapter::getView Service is NULL");
		
		// The whole row opens the same map view as the map button, reading the service's
		// geolocation at click time; it acts only when both latitude and longitude are present.
		convertView.setOnClickListener(new View.OnClickListener() {
	
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				GeoLocation location = service != null ? service.getGeolocation() : null;
				if(location != null)
				{
					String latitude = location.getLatitude();
					String longtitude = location.getLongitude();
					if(latitude != null && longtitude != null)
					{
						String path ="http://maps.google.com/maps?q="+latitude+","+longtitude;
						try {
							Intent mapIntent = new Intent(Intent.ACTION_VIEW);
							mapIntent.setData(Uri.parse(path));
							mJobDetails.startActivity(mapIntent);
						} catch (Exception e) {
							Log.e(Constants.LOG_TAG, "JobDetailsServiceListAdapter.getView(...).new OnClickListener() {...}::onClick " + e.getMessage());
						}
					}
				}
				else Log.e(Constants.LOG_TAG, "JobDetailsServiceListAdapter.getView(...).new OnClickListener() {...}::onClick location is null");
			}
		});
				
		// Attaches the holder so the next recycle of this row reuses it instead of inflating a new
		// one.
		convertView.setTag(viewHolder);
		return convertView;
	}

}
