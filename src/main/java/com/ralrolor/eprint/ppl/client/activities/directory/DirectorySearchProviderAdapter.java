/*
 * Shows a list of directories (providers) using two row layouts, one for enterprise directories
 * and one for all others. getItemViewType picks the layout from the directory type, and
 * getViewTypeCount lets the ListView recycle rows only within the same type. A row shows its name
 * until the icon loads, and the icon then replaces the name. A failed load sets damagedIcon, so
 * the same position is not fetched again while the holder stays on it. Clicking an enterprise row
 * fills enterprise pull printers; clicking any other row opens printer details for the directory
 * id.
 */
package com.ralrolor.eprint.ppl.client.activities.directory;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.directory.DirectoryList;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceGraphicRetrievalOperation;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.ImageGetterListener;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.Util;

public class DirectorySearchProviderAdapter extends BaseAdapter {

	/**
	 * View type values returned by getItemViewType; they must stay within 0 to getViewTypeCount()
	 * - 1, which is 2 here.
	 */
	private static final int PROVIDER_PPL = 0;
	private static final int PROVIDER_ENTERPRISE = 1;

	private LayoutInflater mInflater;
	private DirectoryList mDirectroyList;
	private DirectorySearch mDirectorySearch;

	private class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView distance;
		public LinearLayout distance_layout;
		public int position;
		public boolean damagedIcon;
	}

	public DirectorySearchProviderAdapter(final DirectoryList list,
			final DirectorySearch directorySearch) {
		super();
		if (list != null)
			this.mDirectroyList = list;
		else
			Log.e(Constants.LOG_TAG,
					"DirectorySearch.ProviderAdapter::ProviderAdapter Directory List is null");

		this.mDirectorySearch = directorySearch;
		this.mInflater = (LayoutInflater) directorySearch
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final int type = getItemViewType(position);
		final Directory d = this.mDirectroyList.get(position);
		ViewHolder holder;

		// A view without a holder tag is treated like a new one and inflated with the layout for
		// its type.
		if (view == null || (ViewHolder) view.getTag() == null) {
			if (type == PROVIDER_ENTERPRISE)
				view = this.mInflater.inflate(
						R.layout.provider_listelement_enterprise, null);
			else
				view = this.mInflater.inflate(R.layout.provider_listelement,
						null);

			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.provider_directoryname);
			holder.image = (ImageView) view.findViewById(R.id.provider_directoryimage);
			holder.distance = (TextView) view.findViewById(R.id.provider_distance);
			holder.distance_layout = (LinearLayout) view.findViewById(R.id.provider_distance_layout);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// damagedIcon is cleared only when the holder moves to a different position. A failed icon
		// is then not requested again when the same position is rebound, and a new holder starts
		// at position 0 with the flag false.
		if (holder.position != position)
			holder.damagedIcon = false;
		holder.position = position;
		// Name and icon start hidden, and the distance is INVISIBLE so it keeps its space until a
		// value is known.
		holder.name.setVisibility(View.GONE);
		holder.image.setVisibility(View.GONE);
		holder.distance_layout.setVisibility(View.INVISIBLE);
		String distance = null;

		if (d != null) {
			if (d.getName() != null && d.getName().length() > 0) {
				holder.name.setText(d.getName());
				holder.name.setVisibility(View.VISIBLE);
			} else
				Log.d(Constants.LOG_TAG, "DirectorySearchProviderAdapter::getView name is NULL");

			// The icon is fetched through a ServiceGraphicRetrievalOperation for this directory
			// with the argument "i2"; the IconListener captures the current position.
			if (d.getIcon() != null && d.getIcon().length() > 0 && !holder.damagedIcon) {
				final ServiceGraphicRetrievalOperation operation = new ServiceGraphicRetrievalOperation(d,"i2");
				new ImageGetter(operation, new IconListener(holder));
			}

			if (type == PROVIDER_PPL) {
				final Service service = d.getService();
				if (service != null) {
					if (service.getGeolocation() != null
							&& service.getGeolocation().getDistance() != null) {
						try {
							float distanceMeters = Float.parseFloat(service
							.getGeolocation().getDistance());
							// A zero or negative distance, or a value that fails to parse, leaves
							// distance null, so the distance layout stays invisible.
							if (distanceMeters > 0)
								distance = Util.formatDistance(distanceMeters);
						} catch (Exception e) {
							Log.e(Constants.LOG_TAG,
									"DirectorySearch.ProviderAdapter::getView "
											+ e.getMessage());
						}
					}
					if (distance != null) {
						holder.distance.setText(distance);
						holder.distance_layout.setVisibility(View.VISIBLE);
					}
				}
			}
		} else
			Log.e(Constants.LOG_TAG,
					"DirectorySearch.ProviderAdapter::getView Directory is null");

		// The listener captures this call's directory d, and a new one replaces the old listener
		// each time the view is rebound.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (d != null) {
					if (d.getType().equalsIgnoreCase("ENTERPRISE")) {
						mDirectorySearch.fillEnterprisePullPrinters();
					} else {
						mDirectorySearch.createPrinterDetailsIntent(d.getId(),
								null);
					}
				} else {
					Log.e(Constants.LOG_TAG,
							"DirectorySearchProviderAdapter.getView(...).new OnClickListener() {...}::onClick Directory is NULL");
					return;
				}
			}
		});

		view.setTag(holder);
		return view;
	}

	@Override
	public int getCount() {
		return this.mDirectroyList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mDirectroyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each row's position serves as its id.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int result = PROVIDER_PPL;
		final Directory directory = this.mDirectroyList.get(position);
		// A null directory counts as the non-enterprise type.
		if (directory != null
				&& directory.getType().equalsIgnoreCase("ENTERPRISE"))
			result = PROVIDER_ENTERPRISE;

		return result;
	}

	class IconListener implements ImageGetterListener {
		private int mPosition;
		private ViewHolder mHolder;

		public IconListener(ViewHolder holder) {
			mHolder = holder;
			mPosition = mHolder.position;
		}

		@Override
		public boolean isValid() {
			return mHolder.position == mPosition;
		}

		@Override
		public void onComplete(Bitmap image) {
			// On success the icon is shown and the name hidden. On a null bitmap the holder is
			// marked damaged, so getView skips the fetch while it stays on this position.
			if (image != null) {
				mHolder.image.setImageBitmap(image);
				mHolder.image.setVisibility(View.VISIBLE);
				mHolder.name.setVisibility(View.GONE);
			} else {
				mHolder.damagedIcon = true;
			}
		}
	}
}
