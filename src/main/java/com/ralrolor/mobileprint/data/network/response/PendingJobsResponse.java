/*
 * Gson unwraps the jobs from the response's "data" key into an array; when that key is missing,
 * the array stays null rather than empty.
 */
package com.ralrolor.mobileprint.data.network.response;

import com.ralrolor.mobileprint.data.network.response.models.PendingJob;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the pending jobs call.
 */
public class PendingJobsResponse {
    @SerializedName("data")
    @Expose
    private PendingJob[] pendingJobs;

    public PendingJob[] getPendingJobs() {
        return pendingJobs;
    }
}
