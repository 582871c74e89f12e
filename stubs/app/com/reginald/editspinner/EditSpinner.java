/*
 * Stand-in for com.reginald:editspinner (EditSpinner), which no registry here serves: an edit
 * field whose tap opens a drop-down list of the adapter's items. Only the members the app calls.
 */
package com.reginald.editspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

public class EditSpinner extends EditText {
    private final ListPopupWindow popup;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener onItemClickListener;

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        popup = new ListPopupWindow(context);
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setOnItemClickListener((parent, view, position, id) -> {
            selectItem(position);
            popup.dismiss();
        });
        setOnClickListener(v -> {
            if (adapter != null && adapter.getCount() > 0) {
                popup.show();
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        popup.setAdapter(adapter);
    }

    /**
     * Not editable: the text can only come from the list, and a tap opens the list.
     */
    public void setEditable(boolean editable) {
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Shows the item's text and reports the choice as a tap on the list would.
     */
    public void selectItem(int position) {
        setText(String.valueOf(adapter.getItem(position)));
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(null, this, position, adapter.getItemId(position));
        }
    }
}
