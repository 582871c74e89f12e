/*
 * Orders services by how well their directories support the current printable data: fully
 * supported first, then partially supported, then not supported. The adapter records the first
 * index of the last two groups. getView binds the name, description, an optional formatted
 * distance and an asynchronously loaded icon. It also shows a marker on the first row of the
 * partial and not-supported groups and colours enterprise rows differently. The inner Listener
 * applies an icon only if its holder still shows the same position.
 */
package com.ralrolor.eprint.ppl.client.activities.directory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.ImageGetterListener;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

import java.util.ArrayList;
import java.util.List;

public class DirectorySearchListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Service> services;
	/**
	 * First index of the partially supported and not supported groups, or -1 when that group is
	 * empty; -1 never matches a position, so no marker is shown.
	 */
	private int indexPartiallySupporte;
	private int indexNotSupported;

	private class ViewHolder {
		public ImageView image;
		public TextView text;
		public TextView description;
		public TextView distance;
		public int position;
		public LinearLayout directorySearchListDistanceContainer;
		public LinearLayout directorySearchListContainer;
		public LinearLayout notSupported;
		public LinearLayout partialSupported;
	}

	public DirectorySearchListAdapter(Context context, List<Service> services,
			List<PrintableData> printableDatas) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.indexPartiallySupporte = -1;
		this.indexNotSupported = -1;

		this.services = new ArrayList<Service>();

		// Three passes over the input keep the input order within each group and call
		// Util.getSupportSituation again on every pass. A service whose situation is none of the
		// three values is left out. For example, input F, N, P, F becomes F, F, P, N, with
		// indexPartiallySupporte 2 and indexNotSupported 3.
		if (services != null && services.size() > 0) {
			for (Service service : services) {
				if (Util.getSupportSituation(printableDatas,
						service.getDirectory()) == Constants.SupportedType.FULLY_SUPPORTED) {
					this.services.add(service);
				}
			}
			for (Service service : services) {
				if (Util.getSupportSituation(printableDatas,
						service.getDirectory()) == Constants.SupportedType.PARTIALLY_SUPPORTED) {
					if (indexPartiallySupporte < 0)
						indexPartiallySupporte = this.services.size();
					this.services.add(service);
				}
			}
			for (Service service : services) {
				if (Util.getSupportSituation(printableDatas,
						service.getDirectory()) == Constants.SupportedType.NOT_SUPPORTED) {
					if (indexNotSupported < 0)
						indexNotSupported = this.services.size();
					this.services.add(service);
				}
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A null service is logged and the convertView is returned as passed in, without binding.
		final Service service = this.services.get(position);
		if (service == null) {
			Log.e(Constants.LOG_TAG,
					"DirectorySearchListAdapter::getView error service is null");
			return convertView;
		}

		ViewHolder holder;
		// First let's verify the convertView is not null
		if (convertView == null) {
			// This a new view we inflate the new layout
			convertView = this.inflater.inflate(R.layout.directorysearch_listitem, null);
			// Now we need to set the holder
			holder = new ViewHolder();
			// Child views are looked up once per inflated row and cached in the holder, which is
			// stored in the tag at the end of getView.
			holder.text = (TextView) convertView.findViewById(R.id.DirectorySearchListTitle);
			holder.description = (TextView) convertView.findViewById(R.id.DirectorySearchListDesc);
			holder.image = (ImageView) convertView.findViewById(R.id.DirectorySearchListImage);
			holder.distance = (TextView) convertView.findViewById(R.id.DirectorySearchListDistance);
			holder.notSupported = (LinearLayout) convertView.findViewById(R.id.DirectorySearchListNotSupported);
			holder.partialSupported = (LinearLayout) convertView.findViewById(R.id.DirectorySearchListPartialSupported);
			holder.directorySearchListDistanceContainer = (LinearLayout) convertView.findViewById(R.id.DirectorySearchListDistanceContainer);
			holder.directorySearchListContainer = (LinearLayout)convertView.findViewById(R.id.DirectorySearchListContainer);
		} else {
			// We need to retrieve our previous holder and begin again
			holder = (ViewHolder) convertView.getTag();
		}

		// Now we can fill the view
		holder.image.setImageResource(R.drawable.list_icon);
		// The position is stored for the icon Listener's check, and both support markers are
		// hidden, so a recycled row does not keep an earlier row's marker.
		holder.position = position;
		holder.notSupported.setVisibility(View.GONE);
		holder.partialSupported.setVisibility(View.GONE);

		holder.text.setText(service.getName());
		holder.description.setText(service.getDisplay());

		// The distance arrives as a string and is parsed to a float before Util.formatDistance.
		// Without a geolocation or distance, the distance container is hidden.
		if (service.getGeolocation() != null
				&& service.getGeolocation().getDistance() != null) {
			float distance = Float.parseFloat(service.getGeolocation()
					.getDistance());
			holder.distance.setText(Util.formatDistance(distance));
			holder.directorySearchListDistanceContainer.setVisibility(View.VISIBLE);
		} else {
			holder.directorySearchListDistanceContainer.setVisibility(View.GONE);
		}

		if (service.getIcon() != null) {
			new ImageGetter(service.getIcon(), new Listener(holder));
		}

		// This runs after the distance step, so on the first row of the partial or not-supported
		// group it shows the matching marker and hides the distance even when one was set above.
		if (position == this.indexPartiallySupporte) {
			holder.partialSupported.setVisibility(View.VISIBLE);
			holder.notSupported.setVisibility(View.GONE);
			holder.directorySearchListDistanceContainer.setVisibility(View.GONE);
		} else if (position == this.indexNotSupported) {
			holder.notSupported.setVisibility(View.VISIBLE);
			holder.partialSupported.setVisibility(View.GONE);
			holder.directorySearchListDistanceContainer.setVisibility(View.GONE);
		}
		
		// Both branches set a colour, so a recycled row never keeps the enterprise blue from a
		// different service.
		if (service.getDirectory() != null && service.getDirectory().getType().equalsIgnoreCase("ENTERPRISE")){
			holder.directorySearchListContainer.setBackgroundColor(context.getResources().getColor(R.color.blue_enterprise));
		}else{
			holder.directorySearchListContainer.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		convertView.setTag(holder);

		return convertView;
	}

	@Override
	public int getCount() {
		return this.services.size();
	}

	@Override
	public Object getItem(int position) {
		return this.services.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A null or non-numeric service id leaves the row id at 0, so several rows can share it.
		long id = 0;
		if (this.services != null && this.services.get(position) != null
				&& this.services.get(position).getId() != null) {
			try {
				id = Long.parseLong(this.services.get(position).getId());
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG,
						"DirectorySearch::getItemId: error : " + e.getMessage());
			}
		}
		return id;
	}

	class Listener implements ImageGetterListener {
		private ViewHolder mHolder;
		private int mPosition;

		public Listener(ViewHolder holder) {
			mHolder = holder;
			mPosition = holder.position;
		}

		@Override
		public boolean isValid() {
			// The captured position differs from the holder's once the row has been recycled for
			// another item, and then the fetched image is discarded.
			return mHolder.position == mPosition;
		}

		@Override
		public void onComplete(Bitmap image) {
			// A null bitmap keeps the default list icon. Otherwise the fetched bitmap is drawn
			// over the base icon in a two-layer LayerDrawable.
			if (image != null) {
				List<Drawable> drawables = new ArrayList<Drawable>();
				drawables.add(context.getResources().getDrawable(
						R.drawable.directorysearch_fav_base_icon));
				drawables.add(new BitmapDrawable(image));

				LayerDrawable fd = new LayerDrawable(drawables
						.toArray(new Drawable[drawables.size()]));
				mHolder.image.setImageDrawable(fd);
			}
		}
	}
}
