/*
 * Declares every HTTP call of the app as a Retrofit interface: Retrofit builds the implementation,
 * fills each {name} placeholder from the @Path argument of that name, appends @Query arguments,
 * sets @Header and @HeaderMap values and converts @Body objects with the converter of the Retrofit
 * instance it was created from. Each method only builds a Call, and nothing goes over the network
 * until the caller runs execute() or enqueue(). A Call runs once, so a retry needs clone().
 * Methods that return ResponseBody skip conversion, and the caller must read and close that body
 * itself.
 */
package com.ralrolor.mobileprint.data.network;

import com.ralrolor.mobileprint.data.network.request.AddMoneyRequest;
import com.ralrolor.mobileprint.data.network.request.Authorize;
import com.ralrolor.mobileprint.data.network.request.DropboxRequest;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordFinishRequest;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordInitRequest;
import com.ralrolor.mobileprint.data.network.request.LoginRequest;
import com.ralrolor.mobileprint.data.network.request.PrintRequestHeaders;
import com.ralrolor.mobileprint.data.network.request.RegistrationRequest;
import com.ralrolor.mobileprint.data.network.request.UploadFileFromProviderRequest;
import com.ralrolor.mobileprint.data.network.response.AddedCreateCardResponse;
import com.ralrolor.mobileprint.data.network.response.AuthTokenResponse;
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
import com.ralrolor.mobileprint.data.network.response.models.OfficeAuthorize;
import com.ralrolor.mobileprint.data.network.response.models.RedirectURL;
import com.ralrolor.mobileprint.data.network.response.models.SubOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.network.response.models.WebAuthToken.DropBoxAuthorize;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxAuthorize;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxDownloadURLResponse;
import com.ralrolor.mobileprint.data.network.response.models.box.BoxResponse;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxDownloadURLResponse;
import com.ralrolor.mobileprint.data.network.response.models.dropbox.DropBoxResponse;
import com.ralrolor.mobileprint.data.network.response.models.gDrive.GoogleDriveResults;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.AttachmentBodyResponse;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.GetAllMailResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.OfficeResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData.OfficeMetaDataResponse;
import com.ralrolor.mobileprint.data.network.response.models.gmail.GmailResults;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.GmailAttachmentObject;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.MessageObject;
import com.ralrolor.mobileprint.data.network.response.models.nearest.NearestOrganisation;
import com.ralrolor.mobileprint.data.network.response.models.nearest.SimpleLatLon;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * All HTTP calls of the app. Paths are relative: the portal calls ("api/...") go through
 * RetrofitHelper's services to the portal base URL, and the provider calls through
 * RetrofitClientInstance's clients to Google, Dropbox and Outlook. Portal calls carry the stored
 * auth token in the Authorization header (added by RetrofitHelper); provider calls take their
 * Content-Type and Authorization ("Bearer ...") values as arguments.
 */
public interface ApiService {

    // Portal: account

    @POST("api/account/login")
    Call<AuthTokenResponse> login(@Body LoginRequest loginRequest);

    /**
     * The answer is left unconverted, so success is judged from the HTTP status or by reading the
     * raw body, which must then be closed.
     */
    @POST("api/account/register")
    Call<ResponseBody> registration(@Body RegistrationRequest registrationRequest);

    /**
     * Also answers with a raw body; the request names the address and the organization the account
     * belongs to.
     */
    @POST("api/account/forgot-password/init")
    Call<ResponseBody> forgotPasswordInit(@Body ForgotPasswordInitRequest forgotPasswordInitRequest);

    @POST("api/account/forgot-password/finish")
    Call<ResponseBody> forgotPasswordFinish(@Body ForgotPasswordFinishRequest forgotPasswordFinishRequest);

    /**
     * Takes no arguments, so which user comes back depends only on the credentials the request
     * carries.
     */
    @GET("api/account/user")
    Call<User> getUser();

    /**
     * The four strings become client_id, response_type, redirect_uri and scope in that order;
     * Retrofit leaves out any query parameter whose argument is null rather than sending it empty.
     */
    @GET("api/account/authorize")
    Call<Authorize> getAuthorize(@Query("client_id") String clientId, @Query("response_type") String responseType,
                                 @Query("redirect_uri") String redirectUri, @Query("scope") String scope);

    // Portal: organizations

    /**
     * The body is {"name": organizationCode}, sent as text/plain.
     */
    @POST("api/organizations/check")
    Call<OrganizationResponse> checkOrganization(@Body RequestBody body);

    /**
     * The body is {"name": "https://" + organizationCode + ".printportal.example"}.
     */
    @POST("api/organizations/domain")
    Call<OrganizationDomainResponse> getOrganizationDomainResponse(@Body RequestBody body);

    /**
     * Retrofit percent-encodes the argument as a query value, so an & or = inside it is escaped
     * and cannot add parameters of its own.
     */
    @GET("api/organizations/redirect")
    Call<RedirectURL> getRedirectURL(@Query("path") String path);

    /**
     * The answer is a bare JSON array, hence ArrayList and not a data envelope.
     */
    @GET("api/organizations/{organizationId}/suborganizations")
    Call<ArrayList<SubOrganization>> getSubOrganizations(@Path("organizationId") int organizationId);

    /**
     * The answer is one MyOrganization object, not a list.
     */
    @GET("api/organizations/my")
    Call<MyOrganization> getMyOrganizations();

    /**
     * Sends the coordinates as a JSON body, while getNearestLocations sends lat and lon as query
     * parameters.
     */
    @POST("api/organizations/nearest")
    Call<NearestOrganisation> getNearestOrganizations(@Body SimpleLatLon simpleLatLon);

    // Portal: print jobs

    @GET("api/jobs/pending")
    Call<PendingJobsResponse> getPendingJobs(@Query("pageSize") String pageSize);

    /**
     * pageSize is a String placed in the query, e.g. "20" gives api/jobs/history?pageSize=20;
     * getPendingJobs and getTransactionHistory take it the same way.
     */
    @GET("api/jobs/history")
    Call<PrintHistoryResponse> getHistory(@Query("pageSize") String pageSize);

    /**
     * jobId fills the path, e.g. 42 gives DELETE api/jobs/42; the request has no body.
     */
    @DELETE("api/jobs/{jobId}")
    Call<DeleteJobsResponse> deleteJob(@Path("jobId") long jobId);

    /**
     * The file's bytes are the body; its name, type and size go in the PrintRequestHeaders.
     */
    @POST("api/jobs/upload")
    Call<PrintingFileResponse> printingFile(@HeaderMap PrintRequestHeaders printRequestHeaders, @Body RequestBody file);

    /**
     * Sends the whole selection in one request; each FileFromProvider carries its own success
     * flag, so check every item and not only the HTTP status.
     */
    @POST("api/jobs/upload-from-provider")
    Call<List<FileFromProvider>> uploadFileFromProviderMulti(@Body List<UploadFileFromProviderRequest> files);

    // Portal: payments

    @GET("api/payments/transactions")
    Call<TransactionHistoryResponse> getTransactionHistory(@Query("pageSize") String pageSize);

    /**
     * Read the answer's success flag as well as the HTTP status before treating the money as
     * added.
     */
    @POST("api/payments/add-money")
    Call<NewTransactionResponse> addMoney(@Body AddMoneyRequest addMoneyRequest);

    /**
     * The same path serves GET, POST and DELETE for the one stored card, and all three answer with
     * AddedCreateCardResponse.
     */
    @GET("api/payments/card")
    Call<AddedCreateCardResponse> getCard();

    /**
     * The body is the card token of the payment provider, as text/plain.
     */
    @POST("api/payments/card")
    Call<AddedCreateCardResponse> savedCard(@Body RequestBody cardToken);

    /**
     * No body and no argument, so the card removed is whichever one the request's credentials own.
     */
    @DELETE("api/payments/card")
    Call<AddedCreateCardResponse> deleteCard();

    // Portal: print locations

    @GET("api/locations/nearest")
    Call<NearestLocationsResponse> getNearestLocations(@Query("lat") double lat, @Query("lon") double lon,
                                                       @Query("search") String search, @Query("radius") String radius);

    /**
     * url is relative to the portal, e.g. "api/locations/7/logo".
     */
    @GET
    Call<ResponseBody> getObjectLogoImage(@Url String url, @Header("Authorization") String authToken);

    // Portal: cloud accounts connected to the portal, their folders listed by the portal

    @GET("api/cloud/office365/authorize")
    Call<OfficeAuthorize> getOfficeAuthorize(@Query("client_id") String clientId, @Query("response_type") String responseType,
                                             @Query("redirect_uri") String redirectUri, @Query("scope") String scope);

    /**
     * provider is a path segment like accountId, so this one method lists the top level for any
     * provider name the portal accepts.
     */
    @GET("api/cloud/{provider}/accounts/{accountId}/items")
    Call<OfficeResponse> getAllData(@Path("provider") String provider, @Path("accountId") String accountId);

    /**
     * Retrofit matches placeholders by name, so the arguments go in the method's order (itemId,
     * accountId, driveId), which differs from their order in the path.
     */
    @GET("api/cloud/office365/accounts/{accountId}/drives/{driveId}/items/{itemId}/children")
    Call<OfficeMetaDataResponse> getAllMetaData(@Path("itemId") String itemId, @Path("accountId") String accountId,
                                                @Path("driveId") String driveId);

    /**
     * Same form as getOfficeAuthorize but without a scope parameter.
     */
    @GET("api/cloud/dropbox/authorize")
    Call<DropBoxAuthorize> getDropboxAuthorize(@Query("client_id") String clientId, @Query("response_type") String responseType,
                                               @Query("redirect_uri") String redirectUri);

    /**
     * Top level of a connected Dropbox account; getAllDropBoxMetaData returns the same
     * DropBoxResponse for one folder's children, so one parser handles both levels.
     */
    @GET("api/cloud/dropbox/accounts/{accountId}/items")
    Call<DropBoxResponse> getAllDropBoxData(@Path("accountId") String accountId);

    /**
     * itemId names the folder whose children are listed.
     */
    @GET("api/cloud/dropbox/accounts/{accountId}/items/{itemId}/children")
    Call<DropBoxResponse> getAllDropBoxMetaData(@Path("accountId") String accountId, @Path("itemId") String itemId);

    /**
     * Returns a download link for one file instead of its bytes; fetching the file is a separate
     * request.
     */
    @GET("api/cloud/dropbox/accounts/{accountId}/items/{itemId}/link")
    Call<DropBoxDownloadURLResponse> getAllDropBoxDownloadData(@Path("accountId") String accountId, @Path("itemId") String itemId);

    /**
     * Unlike the other authorize calls, this one takes a code and the redirect_uri, with no
     * client_id.
     */
    @GET("api/cloud/box/authorize")
    Call<BoxAuthorize> getBoxAuthorize(@Query("code") String code, @Query("redirect_uri") String redirectUri);

    /**
     * Same pattern as the Dropbox calls: the top level here, then children and download link in
     * the next two methods.
     */
    @GET("api/cloud/box/accounts/{accountId}/items")
    Call<BoxResponse> getAllBoxData(@Path("accountId") String accountId);

    @GET("api/cloud/box/accounts/{accountId}/items/{itemId}/children")
    Call<BoxResponse> getAllBoxMetaData(@Path("accountId") String accountId, @Path("itemId") String itemId);

    /**
     * Answers with a link to the file rather than its contents.
     */
    @GET("api/cloud/box/accounts/{accountId}/items/{itemId}/link")
    Call<BoxDownloadURLResponse> getAllBoxDownloadData(@Path("accountId") String accountId, @Path("itemId") String itemId);

    /**
     * Shares GetAllMailResponse with getOutlookMessageList, so both pages fill the same model.
     */
    @GET("api/mail/accounts/{accountId}/messages")
    Call<GetAllMailResponse> getAllMail(@Path("accountId") String accountId);

    /**
     * messageId comes first in the method even though accountId comes first in the path.
     */
    @GET("api/mail/accounts/{accountId}/messages/{messageId}/attachments")
    Call<AttachmentBodyResponse> getAttachment(@Path("messageId") String messageId, @Path("accountId") String accountId);

    // Google (RetrofitClientInstance.getGoogleRetrofitInstance)

    @GET("drive/v2/files")
    Call<GoogleDriveResults> getGoogleDriveDataList(@Query("maxResults") String maxResults, @Query("pageToken") String pageToken,
                                                    @Query("q") String query, @Header("Content-Type") String contentType,
                                                    @Header("Authorization") String authorization);

    /**
     * First page of threads: no pageToken is sent, and Content-Type and Authorization are whatever
     * the caller passes, e.g. "Bearer " followed by the access token.
     */
    @GET("gmail/v1/users/me/threads")
    Call<GmailResults> getGoogleGmailMessageList(@Query("maxResults") String maxResults, @Header("Content-Type") String contentType,
                                                 @Header("Authorization") String authorization);

    /**
     * Same endpoint with the page token of the previous answer; a null token drops the parameter,
     * and the call then matches getGoogleGmailMessageList.
     */
    @GET("gmail/v1/users/me/threads")
    Call<GmailResults> getNextGoogleGmailMessageList(@Query("maxResults") String maxResults, @Query("pageToken") String pageToken,
                                                     @Header("Content-Type") String contentType,
                                                     @Header("Authorization") String authorization);

    /**
     * Headers are taken per call, so a newly refreshed access token can be passed without
     * rebuilding the client.
     */
    @GET("gmail/v1/users/me/messages/{messageId}")
    Call<MessageObject> getGoogleGmailDetailsObject(@Path("messageId") String messageId, @Header("Content-Type") String contentType,
                                                    @Header("Authorization") String authorization);

    /**
     * The message id and the attachment id both fill the path; neither alone locates the
     * attachment.
     */
    @GET("gmail/v1/users/me/messages/{messageId}/attachments/{attachmentId}")
    Call<GmailAttachmentObject> getGoogleGmailAttechementObject(@Path("messageId") String messageId,
                                                                @Path("attachmentId") String attachmentId,
                                                                @Header("Content-Type") String contentType,
                                                                @Header("Authorization") String authorization);

    // Dropbox (RetrofitClientInstance.getDropboxRetrofitInstance)

    @POST("2/files/list_folder")
    Call<DropBoxResponse> getDropboxDataList(@Body DropboxRequest dropboxRequest, @Header("Content-Type") String contentType,
                                             @Header("Authorization") String authorization);

    /**
     * Build the body with the one-argument DropboxRequest constructor, so only the path is
     * serialized and list_folder's flags stay out of this call.
     */
    @POST("2/files/get_temporary_link")
    Call<DropBoxDownloadURLResponse> getDropboxDocLink(@Body DropboxRequest dropboxRequest, @Header("Content-Type") String contentType,
                                                       @Header("Authorization") String authorization);

    // Outlook (RetrofitClientInstance.getOutlookRetrofitInstance)

    /**
     * The second page of the inbox: the Outlook API pages by 10, and the portal's getAllMail
     * gives the first.
     */
    @GET("v2.0/me/messages?$skip=10")
    Call<GetAllMailResponse> getOutlookMessageList(@Header("Content-Type") String contentType,
                                                   @Header("Authorization") String authorization);
}
