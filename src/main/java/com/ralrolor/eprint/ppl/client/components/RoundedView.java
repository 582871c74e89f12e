/*
 * Fills this LinearLayout with one view per adapter item when setAdapter is called. Each view gets
 * a background chosen by its position, and an inflated xline divider goes between items. Later
 * changes to the adapter's data do not refresh these views unless setAdapter is called again.
 */
package com.ralrolor.eprint.ppl.client.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.Constants;
import com.ralrolor.eprint.ppl.client.util.Log;

public class RoundedView extends LinearLayout {
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	
	public RoundedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	public void setAdapter(BaseAdapter adapter) {
		
		// A null adapter is ignored, leaving the previous adapter and its views in place.
		if(adapter == null) {
			Log.e(Constants.LOG_TAG, "RoundedView::setAdatpter adapter is null");
			return;
		}
		
		this.adapter = adapter;
		View view = null;
		
		removeAllViews();
		
		for(int i = 0; i < this.adapter.getCount(); i++) {
			// No convertView is passed, so the adapter builds every item view anew.
			view = this.adapter.getView(i, null, this);
			
			// With three items, index 0 gets the first-item selector, index 1 the middle selector
			// and index 2 the last-item selector. A single item gets the one-item selector.
			if(this.adapter.getCount() == 1) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview_oneitem_selector));
			}
			else if(i == 0) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview_firstitem_selector));
			}
			else if(i < this.adapter.getCount()-1) {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview_item_selector));
			}
			else {
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.roundedview_lastitem_selector));
			}
			
			addView(view);
			
			// No divider follows the last item or an INVISIBLE item, but a GONE item still gets
			// one.
			if(view.getVisibility() != View.INVISIBLE && 
					i < this.adapter.getCount()-1) {
				addView(inflater.inflate(R.layout.xline, null));
			}
		}
	}
}
