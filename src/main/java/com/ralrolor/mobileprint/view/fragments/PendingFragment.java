/*
 * Shows the user's pending print jobs, with a title search fed by broadcasts and deletion of
 * single jobs after confirmation. loadItems fetches the jobs into pendingJobs, and setAdapterItems
 * hands a list to the adapter, records it as shownJobs and toggles the empty message.
 * SearchBroadcast is registered only between onStart and onStop, and filters pendingJobs by file
 * name when ACTION_SEARCH_PENDING_JOB arrives. onJobDelete asks for confirmation and deletes on
 * the server, then removes the job from the adapter, shownJobs and pendingJobs so that later
 * searches stay consistent.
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
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.ErrorResult;
import com.ralrolor.mobileprint.data.RepositoryImpl;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.response.DeleteJobsResponse;
import com.ralrolor.mobileprint.data.network.response.PendingJobsResponse;
import com.ralrolor.mobileprint.data.network.response.models.PendingJob;
import com.ralrolor.mobileprint.view.adapter.PendingAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PendingFragment extends BaseFragment implements PendingAdapter.DeleteJobListener {

    /**
     * Senders put the search text in the PARAMETER_SEARCH_STRING extra.
     */
    public static final String ACTION_SEARCH_PENDING_JOB = "action_search_pending_job";
    public static final String PARAMETER_SEARCH_STRING = "parameter_search_string";

    private RecyclerView recyclerView;
    PendingAdapter adapter;
    private TextView tvNoItems;
    private SearchBroadcast searchBroadcast;
    private List<PendingJob> pendingJobs;
    /** The list last handed to the adapter, either pendingJobs or a filtered copy. */
    private List<PendingJob> shownJobs;
    private SwipeRefreshLayout swipeLayout;
    private ViewGroup layoutList;
    @Override
    protected int getContentView() {
        return R.layout.fragment_pending;
    }

    FrameLayout progressBarFrameLayout;

    @Override
    protected void attachFragmentViews(View view, @Nullable Bundle savedInstanceState) {
        // Overlay shown only while a delete request runs; loading uses the progress dialog
        // instead.
        progressBarFrameLayout = view.findViewById(R.id.progress_bar_frame_layout);
        recyclerView = view.findViewById(R.id.recyclerPending);
        tvNoItems = view.findViewById(R.id.tvNoItems);
        searchBroadcast = new SearchBroadcast();
        swipeLayout = view.findViewById(R.id.swipeLayout);
        layoutList = view.findViewById(R.id.layoutList);
    }

    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PendingAdapter(getContext(), this);
        recyclerView.setAdapter(adapter);
        tvNoItems.setText(getResources().getString(R.string.no_pending_jobs_loaded));

        swipeLayout.setRefreshing(false);
        // A refresh replaces pendingJobs and shows the full list, which drops any active search
        // filter; both callbacks clear the spinner.
        swipeLayout.setOnRefreshListener(()->loadItems());
        // The blocking dialog is shown only for the first load; swipe refreshes rely on the
        // spinner.
        showProgressDialog(getString(R.string.wait));
        loadItems();
    }

    private void loadItems(){
        String numberOfRecordsToRequest = "99999";
        RepositoryImpl.getInstance(getContext()).getPendingJobs(numberOfRecordsToRequest, new RepositoryCallback<PendingJobsResponse>() {
            @Override
            public void onSuccess(PendingJobsResponse data) {
                swipeLayout.setRefreshing(false);
                // Copied into an ArrayList so deleted jobs can be removed from pendingJobs.
                pendingJobs = new ArrayList<>(Arrays.asList(data.getPendingJobs()));
                setAdapterItems(pendingJobs);
                hideProgressDialog();
            }

            @Override
            public void onError(ErrorResult error) {
                swipeLayout.setRefreshing(false);
                hideProgressDialog();
            }
        });
    }

    private void setAdapterItems(List<PendingJob> pendingJobs){
        // Adapter positions index into shownJobs, and onJobDelete relies on that to find the job
        // the user tapped.
        shownJobs = pendingJobs;
        adapter.setPendingJobs(pendingJobs);
        if(pendingJobs.size()>0) {
            tvNoItems.setVisibility(View.GONE);
            layoutList.setVisibility(View.VISIBLE);
        } else {
            tvNoItems.setVisibility(View.VISIBLE);
            layoutList.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if(getActivity() != null) {
            // Registered in onStart and unregistered in onStop, so the calls stay paired and
            // searches are handled only while the fragment is started.
            getActivity().registerReceiver(searchBroadcast, new IntentFilter(ACTION_SEARCH_PENDING_JOB));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(getActivity() != null) {
            getActivity().unregisterReceiver(searchBroadcast);
        }
    }

    private void applySearch(String searchText) {
        // A null or empty search restores the full list.
        if(TextUtils.isEmpty(searchText)) {
            setAdapterItems(pendingJobs);
        } else {
            setAdapterItems(filterItemsByTitle(searchText));
        }
    }

    private List<PendingJob> filterItemsByTitle(String searchText) {
        List<PendingJob> filteredJobs = new ArrayList<>();
        for(PendingJob pendingJob : pendingJobs) {
            // Null jobs and jobs without a file name never match.
            if(pendingJob == null || TextUtils.isEmpty(pendingJob.getFileName())) {
                continue;
            }
            // Case-sensitive substring match: "Report" matches "Report.pdf", but "report" does
            // not.
            if(pendingJob.getFileName().contains(searchText)) {
                filteredJobs.add(pendingJob);
            }
        }
        return filteredJobs;
    }

    @Override
    public void onJobDelete(long jobId, int itemPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.do_you_want_to_delete_job));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            progressBarFrameLayout.setVisibility(View.VISIBLE);
            RepositoryImpl.getInstance(getContext()).deleteJob(jobId, new RepositoryCallback<DeleteJobsResponse>() {
                @Override
                public void onSuccess(DeleteJobsResponse data) {
                    // The job is looked up before the adapter drops it so it can also be removed
                    // from pendingJobs. Example: pendingJobs [A, B, C, D] filtered to shownJobs
                    // [B, D], and position 1 is deleted: D leaves both lists. With no filter the
                    // two lists are the same object, so the second remove finds nothing.
                    PendingJob deletedJob = shownJobs.get(itemPosition);
                    adapter.deleteItem(itemPosition);
                    shownJobs.remove(deletedJob);
                    pendingJobs.remove(deletedJob);
                    progressBarFrameLayout.setVisibility(View.GONE);
                }

                @Override
                public void onError(ErrorResult error) {
                    progressBarFrameLayout.setVisibility(View.GONE);
                    Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        // The dialog can be dismissed only with its two buttons.
        builder.setCancelable(false);
        builder.create().show();
    }

    public void refresh(){
        loadItems();
    }

    private class SearchBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Searches that arrive before the first successful load are ignored, because the
            // filter reads pendingJobs.
            if(pendingJobs == null) {
                return;
            }
            String searchText = intent.getStringExtra(PARAMETER_SEARCH_STRING);
            applySearch(searchText);
        }
    }
}
