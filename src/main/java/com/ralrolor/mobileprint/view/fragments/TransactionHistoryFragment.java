/*
 * Shows a transaction history list and lets the user narrow it to a date range.
 * attachFragmentViews finds the views, creates the adapter and starts the repository fetch behind
 * a progress dialog; on success the full list is stored in items and shown. initFragmentViews
 * relies on the views and adapter assigned there. Tapping the From or To layout opens a date
 * picker whose callback stores fromDate or toDate and reruns filterTransactions on the stored full
 * list, so changing the range never loses items.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.TransactionHistoryResponse;
import com.ralrolor.mobileprint.data.network.response.models.TransactionHistoryItem;
import com.ralrolor.mobileprint.utils.DatePickerDialogFragment;
import com.ralrolor.mobileprint.utils.DateUtils;
import com.ralrolor.mobileprint.view.adapter.TransactionHistoryAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransactionHistoryFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = TransactionHistoryFragment.class.getSimpleName();

	private RecyclerView recyclerView;
	private TransactionHistoryAdapter adapter;

	/**
	 * Full unfiltered list from the last successful fetch; filtering builds a new list and never
	 * changes this one. It stays empty until the fetch succeeds, so picking a date before then
	 * shows nothing.
	 */
	private List<TransactionHistoryItem> items = new ArrayList<>();

	private ViewGroup layoutFrom;
	private ViewGroup layoutTo;

	private TextView tvFromDate;
	private TextView tvToDate;
	private NestedScrollView scroll;

	private Date fromDate;
	private Date toDate;

	public static TransactionHistoryFragment newInstance() {
		return new TransactionHistoryFragment();
	}

	@Override
	protected int getContentView() {
		return R.layout.fragment_transaction_history;
	}

	@Override
	protected void attachFragmentViews(View view, @Nullable Bundle savedInstanceState) {
		recyclerView = view.findViewById(R.id.recyclerTransaction);
		adapter = new TransactionHistoryAdapter(getContext());

		layoutFrom = view.findViewById(R.id.layoutFrom);
		layoutTo = view.findViewById(R.id.layoutTo);

		tvFromDate = view.findViewById(R.id.tvFromDate);
		tvToDate = view.findViewById(R.id.tvToDate);

		scroll = view.findViewById(R.id.scroll);

		setHomeButtonEnabled(true);
		showProgressDialog(getResources().getString(R.string.wait));
		// On error the list stays empty and the cause is only logged.
		RepositoryImpl.getInstance(getContext()).getTransactionHistory("9999", new RepositoryCallback<TransactionHistoryResponse>() {
			@Override
			public void onSuccess(TransactionHistoryResponse object) {
				// Shows every item; a range already picked is not reapplied here and takes effect
				// on the next date pick.
				items = object.getData();
				adapter.setItems(items);
				hideProgressDialog();
			}

			@Override
			public void onError(ErrorResult error) {
				hideProgressDialog();
				Log.e(TAG, "onError: " + error.getError());
			}
		});
	}

	@Override
	protected void initFragmentViews(@Nullable Bundle savedInstanceState) {
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setVerticalScrollBarEnabled(false);
		recyclerView.setAdapter(adapter);

		layoutFrom.setOnClickListener(this);
		layoutTo.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Clicks on any other view are ignored.
		switch (view.getId()) {
			case R.id.layoutFrom:
				showDateChoiceDialog(fromDate, true);
				break;
			case R.id.layoutTo:
				showDateChoiceDialog(toDate, false);
				break;
		}
	}

	private void showDateChoiceDialog(Date date, boolean forFromButton) {
		Calendar calendar = Calendar.getInstance();
		// With no date picked yet, the picker opens on today's date, otherwise on the saved bound.
		if (date != null) {
			calendar.setTime(date);
		}
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, for example March is 2, and the callbacks pass that same
		// value back into Calendar.set.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialogFragment.OnDateSelectCallback callback;
		if (forFromButton) {
			callback = new DateFromSelectCallbackImpl();
		} else {
			callback = new DateToSelectCallbackImpl();
		}

		DatePickerDialogFragment dialog = DatePickerDialogFragment.getInstance(year, month, day, callback);
		dialog.show(getChildFragmentManager(), "datePicker");
	}

	private void filterTransactions() {
		// An unset bound leaves that side open: the epoch for from and the largest Date for to, so
		// picking only one bound filters on one side.
		Date from = fromDate == null ? new Date(0L) : fromDate;
		Date to = toDate == null ? new Date(Long.MAX_VALUE) : toDate;

		List<TransactionHistoryItem> result = new ArrayList<>();
		from.toString();
		to.toString();
		for (TransactionHistoryItem item : items) {
			Date date = item.getTransactionDate();
			date.toString();
			// Both bounds are inclusive; a from date later than the to date yields an empty list.
			if (date.compareTo(to) <= 0 && date.compareTo(from) >= 0) {
				result.add(item);
			}
		}
		adapter.setItems(result);
	}

	private class DateFromSelectCallbackImpl implements DatePickerDialogFragment.OnDateSelectCallback {
		@Override
		public void onDateSelected(int year, int month, int day) {
			tvFromDate.setText(DateUtils.getPrettyDate(year, month, day));
			Calendar c = Calendar.getInstance();
			// Start of the chosen day, so items from earlier that same day still pass the from
			// check.
			c.set(year, month, day, 0, 0, 0);
			fromDate = c.getTime();
			filterTransactions();
		}
	}

	private class DateToSelectCallbackImpl implements DatePickerDialogFragment.OnDateSelectCallback {
		@Override
		public void onDateSelected(int year, int month, int day) {
			tvToDate.setText(DateUtils.getPrettyDate(year, month, day));
			Calendar c = Calendar.getInstance();
			// End of the chosen day, for example picking 5 March gives 23:59:59 on 5 March, so
			// that whole day's items are included.
			c.set(year, month, day, 23, 59, 59);
			toDate = c.getTime();
			filterTransactions();
		}
	}
}
