/*
 * Shows the print history as a list and filters it by file name when a search broadcast arrives.
 * initFragmentViews sets up the adapter and pull-to-refresh, then loadItems fetches the history
 * through the repository and keeps the full list in historyItems. SearchBroadcast is registered
 * between onStart and onStop and passes the search text to applySearch. applySearch either
 * restores the full list or builds a filtered copy, and both paths end in the same switch between
 * the list and the empty-state text.
 */
package com.ralrolor.mobileprint.view.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.PrintHistoryResponse;
import com.ralrolor.mobileprint.data.network.response.models.HistoryItem;
import com.ralrolor.mobileprint.view.adapter.HistoryAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryFragment extends BaseFragment {

    /**
     * JobsFragment sends this action and extra key when its history page is current and the search
     * text changes.
     */
    public static final String PARAMETER_SEARCH_STRING = "parameter_search_string";
    public static final String ACTION_SEARCH_HISTORY = "ACTION_SEARCH_HISTORY";

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private TextView noItemsHistoryTextView;
    private SwipeRefreshLayout swipeLayout;
    private ViewGroup layoutList;

    /**
     * Full, unfiltered result of the last successful load. It is null until then, which is how
     * SearchBroadcast knows to ignore searches that arrive early; filtering builds new lists and
     * never replaces it.
     */
    private List<HistoryItem> historyItems;

    private SearchBroadcast searchBroadcast;

    @Override
    protected void attachFragmentViews(View rootView, Bundle savedInstanceState) {
        recyclerView = rootView.findViewById(R.id.recyclerHistory);
        noItemsHistoryTextView = rootView.findViewById(R.id.tvNoItemsHistory);
        swipeLayout = rootView.findViewById(R.id.swipeLayout);
        layoutList = rootView.findViewById(R.id.layoutList);

        // Only created here; it is registered in onStart and removed in onStop.
        searchBroadcast = new SearchBroadcast();
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        adapter = new HistoryAdapter(getContext());
        recyclerView.setAdapter(adapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The first load is signalled by the progress dialog rather than the swipe spinner, and
        // each callback of loadItems dismisses both.
        swipeLayout.setRefreshing(false);
        swipeLayout.setOnRefreshListener(this::loadItems);
        showProgressDialog(getString(R.string.wait));

        loadItems();
    }

    private void loadItems() {
        // Runs on init and on every swipe refresh. Each success replaces historyItems and shows
        // the full list, so a filter applied earlier is dropped until the search text changes
        // again.
        RepositoryImpl.getInstance(getContext()).getHistory("9999", new RepositoryCallback<PrintHistoryResponse>() {
            @Override
            public void onSuccess(PrintHistoryResponse data) {
                swipeLayout.setRefreshing(false);

                // Arrays.asList wraps the response array in a fixed-size list; searches never
                // modify it, they only read it.
                historyItems = Arrays.asList(data.getHistoryItems());
                adapter.setHistoryItems(historyItems);

                // Same list versus empty-text switch as setAdapterItems, applied here to the
                // unfiltered result.
                if (historyItems.size() > 0) {
                    noItemsHistoryTextView.setVisibility(View.GONE);
                    layoutList.setVisibility(View.VISIBLE);
                } else {
                    noItemsHistoryTextView.setVisibility(View.VISIBLE);
                    layoutList.setVisibility(View.GONE);
                }

                hideProgressDialog();
            }

            @Override
            public void onError(ErrorResult error) {
                swipeLayout.setRefreshing(false);
                hideProgressDialog();
            }
        });
    }

    private void applySearch(String searchString) {
        // A missing extra gives null, which isEmpty also treats as empty, so a cleared or absent
        // query shows every loaded item.
        if (TextUtils.isEmpty(searchString)) {
            setAdapterItems(historyItems);
        } else {
            List<HistoryItem> filteredList = filterItemsByTitle(searchString);
            setAdapterItems(filteredList);
        }
    }

    private void setAdapterItems(List<HistoryItem> filteredList) {
        adapter.setHistoryItems(filteredList);

        if (filteredList.size() > 0) {
            noItemsHistoryTextView.setVisibility(View.GONE);
            layoutList.setVisibility(View.VISIBLE);
        } else {
            noItemsHistoryTextView.setVisibility(View.VISIBLE);
            layoutList.setVisibility(View.GONE);
        }
    }

    /**
     * Case-sensitive substring match on the file name: searching "rep" keeps "report.pdf" but not
     * "Report.pdf". Null items and items with an empty file name are skipped, so they disappear
     * while a query is active even though the unfiltered list shows them.
     */
    private List<HistoryItem> filterItemsByTitle(String searchString) {
        List<HistoryItem> filteredList = new ArrayList<>();
        for (HistoryItem historyItem: historyItems) {
            if (historyItem != null
                    && !TextUtils.isEmpty(historyItem.getFileName())) {
                if (historyItem.getFileName().contains(searchString)) {
                    filteredList.add(historyItem);
                }
            }
        }
        return filteredList;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bound to the host activity for the started period only, so search text typed while the
        // fragment is stopped is not received.
        if (getActivity() != null) {
            // search
            IntentFilter intentFilter = new IntentFilter(ACTION_SEARCH_HISTORY);
            getActivity().registerReceiver(searchBroadcast, intentFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getActivity() != null) {
            // search
            getActivity().unregisterReceiver(searchBroadcast);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.fragment_history;
    }

    private class SearchBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Searches before the first successful load are dropped, since there is nothing to
            // filter yet.
            if (historyItems != null) {
                final String searchString = intent.getStringExtra(PARAMETER_SEARCH_STRING);
                applySearch(searchString);
            }
        }
    }
}
