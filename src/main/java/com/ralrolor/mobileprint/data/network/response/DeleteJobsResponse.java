package com.ralrolor.mobileprint.data.network.response;

/**
 * Answer of the job delete call. Only its status code is used.
 */
public class DeleteJobsResponse {
}
