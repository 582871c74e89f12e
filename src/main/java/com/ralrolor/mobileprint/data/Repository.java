/*
 * Declares the operations the app's data layer offers: login, registration and password reset,
 * organization lookup, print jobs and history, payments and saved cards, nearby locations, file
 * printing and uploads from file providers. Every method returns void and hands its outcome to the
 * RepositoryCallback passed as its last argument. That callback is typed with the value the
 * operation delivers, so callers must take results from the callback rather than from a return
 * value. The interface itself holds no state and fixes no order of calls.
 */
package com.ralrolor.mobileprint.data;

import android.graphics.Bitmap;

import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.Authorize;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordFinishRequest;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordInitRequest;
import com.ralrolor.mobileprint.data.network.request.OrganizationRequest;
import com.ralrolor.mobileprint.data.network.request.RegistrationRequest;
import com.ralrolor.mobileprint.data.network.request.UploadFileFromProviderRequest;
import com.ralrolor.mobileprint.data.network.response.AddedCreateCardResponse;
import com.ralrolor.mobileprint.data.network.response.DeleteJobsResponse;
import com.ralrolor.mobileprint.data.network.response.FileFromProvider;
import com.ralrolor.mobileprint.data.network.response.MyOrganization;
import com.ralrolor.mobileprint.data.network.response.NearestLocationsResponse;
import com.ralrolor.mobileprint.data.network.response.NewTransactionResponse;
import com.ralrolor.mobileprint.data.network.response.OrganizationDomainResponse;
import com.ralrolor.mobileprint.data.network.response.OrganizationResponse;
import com.ralrolor.mobileprint.data.network.response.PendingJobsResponse;
import com.ralrolor.mobileprint.data.network.response.PrintHistoryResponse;
import com.ralrolor.mobileprint.data.network.response.PrintingFileResponse;
import com.ralrolor.mobileprint.data.network.response.TransactionHistoryResponse;
import com.ralrolor.mobileprint.data.network.response.models.RedirectURL;
import com.ralrolor.mobileprint.data.network.response.models.SubOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.network.response.models.nearest.NearestOrganisation;
import com.ralrolor.mobileprint.data.network.response.models.nearest.SimpleLatLon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import okhttp3.ResponseBody;

public interface Repository {
    /**
     * Takes the credentials plus a device name and delivers a String result.
     */
    void login(String email, String password, String deviceName, RepositoryCallback<String> callback);
    /**
     * Registration and both password-reset calls deliver a raw okhttp ResponseBody, so whoever
     * receives it reads and closes it.
     */
    void registration(RegistrationRequest registrationRequest, RepositoryCallback<ResponseBody> callback);
    void checkOrganization(OrganizationRequest organizationRequest, RepositoryCallback<OrganizationResponse> callback);
    void getUser(RepositoryCallback<User> callback);
    void getRedirectURL(String path, RepositoryCallback<RedirectURL> callback);
    /**
     * Sub-organizations are looked up by a numeric organization id, while getRedirectURL and
     * getOrganizationDomainResponse take a path string.
     */
    void getSubOrganizations(int organizationId, RepositoryCallback<ArrayList<SubOrganization>> callback);
    void getOrganizationDomainResponse(String path, RepositoryCallback<OrganizationDomainResponse> callback);
    void getOrganization(RepositoryCallback<MyOrganization> callback);
    /**
     * getPendingJobs, getHistory and getTransactionHistory each filter by a status string, and
     * deleteJob names its job by a long history id.
     */
    void getPendingJobs(String status, RepositoryCallback<PendingJobsResponse> callback);
    void deleteJob(long historyId, RepositoryCallback<DeleteJobsResponse> callback);
    void getObjectLogoImage(String nameOfObject, RepositoryCallback<Bitmap> callback);
    void getHistory(String status, RepositoryCallback<PrintHistoryResponse> callback);
    /**
     * The amount is passed as a double.
     */
    void addMoney(double money, RepositoryCallback<NewTransactionResponse> callback);
    void getTransactionHistory(String status, RepositoryCallback<TransactionHistoryResponse> callback);
    /**
     * Takes the coordinates as two doubles plus free-text search and sort strings, while
     * getNearestOrganizations takes the same pair wrapped in a SimpleLatLon.
     */
    void getNearestLocations(double Lat, double Lon, String Search, String Sort, RepositoryCallback<NearestLocationsResponse> callback);
    void getNearestOrganizations(SimpleLatLon simpleLatLon, RepositoryCallback<NearestOrganisation> callback);
    /**
     * getCard, savedCard and deleteCard all report an AddedCreateCardResponse, and only savedCard
     * takes input, its bt_token.
     */
    void getCard(RepositoryCallback<AddedCreateCardResponse> callback);
    void savedCard(String bt_token, RepositoryCallback<AddedCreateCardResponse> callback);
    void deleteCard(RepositoryCallback<AddedCreateCardResponse> callback);
    /**
     * Several files go in one call and come back as a single PrintingFileResponse.
     */
    void filePrinting(Vector<File> files, RepositoryCallback<PrintingFileResponse> callback);
    /**
     * Password reset is split into an init call and a finish call, each with its own request type.
     */
    void forgotPasswordInit(ForgotPasswordInitRequest request, RepositoryCallback<ResponseBody> callback);
    void forgotPasswordFinish(ForgotPasswordFinishRequest finishRequest, RepositoryCallback<ResponseBody> callback);
    /**
     * Takes a list of requests and delivers a list of FileFromProvider, so several provider files
     * go through one call.
     */
    void uploadFileFromProviderMulti(List<UploadFileFromProviderRequest> list, RepositoryCallback<List<FileFromProvider>> callback);
    /**
     * Takes client id, response type, redirect URI and scope as plain strings and delivers an
     * Authorize.
     */
    void getAuthorize(String clientId, String responseType, String redirectUri, String scope, RepositoryCallback<Authorize> callback);
}
