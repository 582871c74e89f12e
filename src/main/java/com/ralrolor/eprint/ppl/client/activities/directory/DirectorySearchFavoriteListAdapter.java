/*
 * Combines up to three service groups (favourites, recently used and enterprise) into one list for
 * a ListView. It records where each group starts, so getView can show a header block above the
 * first row of each group. Each row shows the service name, its display text and an icon that
 * ImageGetter loads asynchronously; the Listener drops an image that arrives after the row was
 * rebound. Clicking a row counts how many of the activity's printable files the service's
 * directory supports. It then opens printer details directly, or first shows a warning whose OK
 * button opens them.
 */
package com.ralrolor.eprint.ppl.client.activities.directory;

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
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.ImageGetter;
import com.ralrolor.eprint.ppl.client.util.ImageGetterListener;
import com.ralrolor.eprint.ppl.client.util.Log;
import com.ralrolor.eprint.ppl.client.util.UserMessage;

import java.util.ArrayList;
import java.util.List;

public class DirectorySearchFavoriteListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private DirectorySearch mDirectorySearch;
	private List<Service> services;

	/**
	 * Start index of each group inside services, or -1 when that group was null or empty; -1 never
	 * equals a row position, so no header is shown for a missing group.
	 */
	private int indexFavs = -1;
	private int indexLasts = -1;
	private int indexEnterprise = -1;

	private class ViewHolder {
		public ImageView image;
		public TextView text;
		private TextView descText;
		public int position;
		private LinearLayout directoryShortcutsBlockFav;
		private LinearLayout directoryShortcutsBlockLastUsed;
		private LinearLayout directoryShortcutsBlockEnterprise;
	}

	public DirectorySearchFavoriteListAdapter(List<Service> favs,
			List<Service> lasts, List<Service> enterprise, DirectorySearch mDirectorySearch) {
		super();
		this.mDirectorySearch = mDirectorySearch;
		this.services = new ArrayList<Service>();

		// Groups are appended in a fixed order: favourites, then last used, then enterprise. Each
		// start index is the list size just before appending, e.g. 2 favourites, 3 last used and 1
		// enterprise give indexFavs 0, indexLasts 2 and indexEnterprise 5.
		if (favs != null && favs.size() > 0) {
			indexFavs = this.services.size();
			this.services.addAll(favs);
		}
		if (lasts != null && lasts.size() > 0) {
			indexLasts = this.services.size();
			this.services.addAll(lasts);
		}
		if (enterprise != null && enterprise.size() > 0) {
			indexEnterprise = this.services.size();
			this.services.addAll(enterprise);
		}
		// The inflater comes from the activity, so mDirectorySearch must be non-null when the
		// adapter is built.
		this.inflater = mDirectorySearch.getLayoutInflater();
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
		// Service ids are strings; a null or non-numeric id leaves the row id at 0, so several
		// rows can report the same id.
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row inflates the layout and caches its child views in a holder; a recycled row
		// gets back the holder stored in its tag at the end of an earlier getView call.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.directorysearch_favoritelistitem, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.text = (TextView) convertView.findViewById(R.id.DirectorySearchFavoriteListTitle);
			holder.descText = (TextView) convertView.findViewById(R.id.DirectorySearchFavoriteListDescription);
			holder.image = (ImageView) convertView.findViewById(R.id.DirectorySearchFavoriteListImage);
			holder.directoryShortcutsBlockFav = (LinearLayout)convertView.findViewById(R.id.DirectoryShortcutsBlockFav);
			holder.directoryShortcutsBlockLastUsed = (LinearLayout)convertView.findViewById(R.id.DirectoryShortcutsBlockLastUsed);
			holder.directoryShortcutsBlockEnterprise = (LinearLayout)convertView.findViewById(R.id.DirectoryShortcutsBlockEnterprise);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may still show an earlier position's icon or header, so the default icon
		// is restored and all three headers are hidden before binding.
		holder.position = position;
		holder.image.setImageResource(R.drawable.list_icon);
		holder.directoryShortcutsBlockFav.setVisibility(View.GONE);
		holder.directoryShortcutsBlockLastUsed.setVisibility(View.GONE);
		holder.directoryShortcutsBlockEnterprise.setVisibility(View.GONE);

		if (position < this.services.size()) {

			// Only the row whose position equals a group's start index shows that group's header;
			// the other rows of the group keep all headers hidden.
			if(this.indexFavs== position)
				holder.directoryShortcutsBlockFav.setVisibility(View.VISIBLE);
			else if(this.indexLasts== position)
				holder.directoryShortcutsBlockLastUsed.setVisibility(View.VISIBLE);
			else if(this.indexEnterprise== position)
				holder.directoryShortcutsBlockEnterprise.setVisibility(View.VISIBLE);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					List<PrintableData> printableDatas = null;
					// Without a printable data context the file list is empty, so the supported
					// count stays 0 and the not-supported warning is shown.
					if (mDirectorySearch.getPrintableDataContext() == null) {
						Log.e(Constants.LOG_TAG,
								"DirectorySearch::updateSearchResults error printableDataContext is NULL");
						printableDatas = new ArrayList<PrintableData>();
					} else {
						printableDatas = mDirectorySearch
								.getPrintableDataContext().getPrintableDataList();
					}
					final Service service = DirectorySearchFavoriteListAdapter.this.services.get(position);
					if (service == null) {
						Log.e(Constants.LOG_TAG,
								"DirectorySearch.DirectorySearchFavoriteList.getView(...).new OnClickListener() {...}::onClick error");
						return;
					}
					Directory directory = service.getDirectory();
					if (directory == null) {
						Log.e(Constants.LOG_TAG,
								"DirectorySearch.DirectorySearchFavoriteList::getView directory is null");
						return;
					}
					int suppportedFileCount = 0;
					// For an enterprise directory, a file that has an enterprise alternative is
					// checked by the alternative's absolute path; every other file is checked by
					// its own path. For example, 3 files with 2 supported gives the partially
					// supported warning.
					for (PrintableData printableData : printableDatas) {
						if (directory.getType()
								.equalsIgnoreCase("ENTERPRISE")
								&& printableData.hasAlternativeFileForEnterprise()) {
							// Check if Enterprise -> check alternatve file!
							if (directory
									.isFileSupported(printableData
											.getAlternativeFileForEnterprise()
											.getAbsolutePath())) {
								suppportedFileCount++;
							}
						} else {
							if (directory.isFileSupported(printableData
									.getPath())) {
								suppportedFileCount++;
							}
						}
					}

					// No supported file shows the not-supported message, some but not all shows
					// the partially supported message, and only when every file is supported does
					// the click open printer details at once; the warnings still let the user go
					// on through onClickOK.
					if (suppportedFileCount == 0) {
						UserMessage userMsg = new UserMessage(mDirectorySearch
								.getResources().getString(
										R.string.service_notsuppported),
								mDirectorySearch,
								UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

							@Override
							public void onClickOK() {
								// The holder is read from the clicked view's tag when OK is
								// pressed, and the service is looked up by the position held in it
								// at that moment.
								ViewHolder holder = (ViewHolder) v.getTag();
								mDirectorySearch.createPrinterDetailsIntent(
										services.get(holder.position)
												.getDirectoryId(), services
												.get(holder.position).getId());
							}
						};
						return;
					} else if (suppportedFileCount < printableDatas.size()) {
						UserMessage userMsg = new UserMessage(mDirectorySearch
								.getResources().getString(
										R.string.service_partialysuppported),
								mDirectorySearch,
								UserMessage.MessageCodePriorityLevel.WARNING_CHOOSE) {

							@Override
							public void onClickOK() {
								ViewHolder holder = (ViewHolder) v.getTag();
								mDirectorySearch.createPrinterDetailsIntent(
										services.get(holder.position)
												.getDirectoryId(), services
												.get(holder.position).getId());
							}
						};
						return;
					}
					mDirectorySearch.createPrinterDetailsIntent(
							service.getDirectoryId(), service.getId());
				}
			});

			final Service service = this.services.get(position);
			holder.text.setText(service.getName());
			holder.descText.setText(service.getDisplay());

			try {
				if (service.getIcon() != null) {
					// The Listener captures holder.position now, so a bitmap that arrives after
					// this row was rebound to another position can be told apart.
					new ImageGetter(service.getIcon(), new Listener(holder));
				}
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG, "Could not retrieve service image."
						+ e.getMessage());
			}
		} else {
			// Reached only when position is past the end of services; the row is hidden and stops
			// taking clicks.
			Log.e(Constants.LOG_TAG,
					"DirectorySearch.DirectorySearchFavoriteList::getView error");
			convertView.setClickable(false);
			convertView.setVisibility(View.INVISIBLE);
		}
		// The tag is set after binding, so the next recycle of this view and the onClickOK
		// handlers both find this holder.
		convertView.setTag(holder);

		return convertView;
	}

	class Listener implements ImageGetterListener {
		private int mPosition;
		private ViewHolder mHolder;

		public Listener(ViewHolder holder) {
			mHolder = holder;
			mPosition = mHolder.position;
		}

		@Override
		public boolean isValid() {
			// Stays true only while the holder is still bound to the position captured at
			// construction; once the row is recycled for another position, the late image is
			// ignored.
			return mHolder.position == mPosition;
		}

		@Override
		public void onComplete(Bitmap image) {
			// A null bitmap leaves the default list icon in place. Otherwise the bitmap is drawn
			// as the upper layer over the base icon, since LayerDrawable paints its array in
			// order.
			if (image != null) {
				List<Drawable> drawables = new ArrayList<Drawable>();
				drawables.add(mDirectorySearch.getResources().getDrawable(
						R.drawable.directorysearch_fav_base_icon));
				drawables.add(new BitmapDrawable(image));

				LayerDrawable fd = new LayerDrawable(drawables
						.toArray(new Drawable[drawables.size()]));
				mHolder.image.setImageDrawable(fd);
			}
		}
	}
}
