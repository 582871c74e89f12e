/*
 * Sends all of the app's network requests through one shared repository. Each public method builds
 * a request, enqueues it on a Retrofit ApiService, and turns the asynchronous result into an
 * onSuccess or onError call on the caller's RepositoryCallback. A non-2xx response becomes an
 * ErrorResult built from the status code, the error body text (or the status message when that
 * body cannot be read) and the status message, and a transport failure becomes an ErrorResult
 * wrapping the Throwable. Persistent values such as the auth token, base URL and user details are
 * read from and written to the Storage singleton, and getUser writes fetched user details back
 * into it. filePrinting uploads several files at once and uses a shared countdown and a list of
 * failed names, settled in the synchronized waitFilePrintingFinished, to report one combined
 * result.
 */
package com.ralrolor.mobileprint.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.data.network.ApiService;
import com.ralrolor.mobileprint.data.network.RepositoryCallback;
import com.ralrolor.mobileprint.data.network.request.AddMoneyRequest;
import com.ralrolor.mobileprint.data.network.request.Authorize;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordFinishRequest;
import com.ralrolor.mobileprint.data.network.request.ForgotPasswordInitRequest;
import com.ralrolor.mobileprint.data.network.request.LoginRequest;
import com.ralrolor.mobileprint.data.network.request.OrganizationRequest;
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
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.AttachmentBodyResponse;
import com.ralrolor.mobileprint.data.network.response.models.getAllMail.GetAllMailResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudData.OfficeResponse;
import com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData.OfficeMetaDataResponse;
import com.ralrolor.mobileprint.data.network.response.models.gmail.GmailResults;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.GmailAttachmentObject;
import com.ralrolor.mobileprint.data.network.response.models.gmailMessage.MessageObject;
import com.ralrolor.mobileprint.data.network.response.models.nearest.NearestOrganisation;
import com.ralrolor.mobileprint.data.network.response.models.nearest.SimpleLatLon;
import com.ralrolor.mobileprint.data.network.utils.RetrofitHelper;
import com.ralrolor.mobileprint.data.prefs.Storage;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;
import com.ralrolor.mobileprint.utils.AppDataUtils;
import com.ralrolor.mobileprint.utils.SupportedFileTypesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import me.jessyan.retrofiturlmanager.InvalidUrlException;
import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the two ApiService instances, the Storage handle and the print-batch bookkeeping as long
 * as the instance lives. The constructor is private, so every caller reaches this state through
 * getInstance.
 */
public class RepositoryImpl implements Repository {
    /**
     * Filled lazily by getInstance and not reset anywhere in this class, so every caller shares
     * one pair of services and one print countdown.
     */
    private static RepositoryImpl instance;
    /**
     * Localized no-connection text, read from string resources once when the instance is built.
     */
    private final String noInternetConnectionErrorMessage;
    /**
     * The context from the first getInstance call; contexts passed to later calls are not stored.
     */
    private Context context;
    private Storage storage;
    /**
     * Retrofit service used by every request method in this class, including the image download in
     * getObjectLogoImage.
     */
    private ApiService apiService;
    /**
     * A second ApiService, built with RetrofitHelper's image-download factory instead of
     * createService.
     */
    private ApiService apiImageService;
    /**
     * How many files of the current filePrinting batch have not reported back yet. filePrinting
     * sets it to the batch size, and waitFilePrintingFinished decrements it once per file.
     */
    AtomicLong counterFileForPrint=new AtomicLong();
    /**
     * Names of files in the current batch that were unsupported, unreadable or rejected. It is
     * emptied only after a batch reports an error, and its toString becomes that error's message.
     */
    ArrayList<String> counterFileForPrintWithError=new ArrayList<>();
    /**
     * Resolves Storage and both API services once, so later calls reuse the same Retrofit services
     * and preference storage instead of building new ones per request.
     */
    private RepositoryImpl(Context context) {
        this.context = context;
        storage = StorageImpl.getInstance(context);
        apiService = RetrofitHelper.createService(ApiService.class);
        apiImageService = RetrofitHelper.createImageDownloadService(ApiService.class);
        // The message is resolved here with the given context, so it reflects the locale in effect
        // when the singleton was first created.
        noInternetConnectionErrorMessage = context.getString(R.string.ex_no_internet_connection);
    }

    /**
     * Lazy singleton accessor. The first call builds the instance with its context, and every
     * later call returns that same instance and ignores the context argument.
     */
    public static RepositoryImpl getInstance(Context context) {
        if (instance == null) instance = new RepositoryImpl(context);
        return instance;
    }

    /**
     * Reads the token from Storage on every call, so a value saved through setAuthToken is seen at
     * once. getObjectLogoImage passes this value as its auth argument.
     */
    public String getAuthToken() {
        return storage.getAuthToken();
    }

    /**
     * Returns the base URL held in Storage, which setBaseUrl writes after RetrofitUrlManager has
     * accepted it.
     */
    public String getBaseUrl() {
        return storage.getBaseUrl();
    }

    /**
     * Switches RetrofitUrlManager to its advanced model and makes baseUrl the global domain before
     * saving it. If either manager call throws InvalidUrlException, the method exits before
     * storage.setBaseUrl runs, so the stored URL keeps its previous value.
     */
    public void setBaseUrl(String baseUrl) throws InvalidUrlException {
        RetrofitUrlManager.getInstance().startAdvancedModel(baseUrl);
        RetrofitUrlManager.getInstance().setGlobalDomain(baseUrl);
        storage.setBaseUrl(baseUrl);
    }

    /**
     * Organization name cached in Storage. getUser refreshes it only when the server returns a
     * non-empty name.
     */
    public String getUserOrganization() {
        return storage.getUserOrganization();
    }
    /**
     * Email cached in Storage, overwritten by every successful getUser call.
     */
    public String getUserEmail() {
        return storage.getUserEmail();
    }
    /**
     * Goes through the stored User object, so it depends on Storage already holding a user when it
     * is called.
     */
    public String getUserName() {
        return storage.getUser().getUsername();
    }

    /**
     * Persists the token through Storage. login does not call this itself; it only passes the
     * token to its callback.
     */
    public void setAuthToken(String authToken){
        storage.setAuthToken(authToken);
    }

    /**
     * Posts email, password and organization as one LoginRequest and passes only the token string
     * from the response body to the callback. The caller decides whether to keep it, for example
     * through setAuthToken.
     */
    @Override
    public void login(String email, String password,String organization,final RepositoryCallback<String> loginCallback) {
        LoginRequest loginRequest = new LoginRequest(email, password,organization);
        apiService.login(loginRequest).enqueue(new Callback<AuthTokenResponse>() {
            @Override
            public void onResponse(Call<AuthTokenResponse> call, Response<AuthTokenResponse> response) {
                // isSuccessful covers status codes 200 to 299; any other code, such as 401 for
                // rejected credentials, goes to the error branch.
                if (response.isSuccessful()) {
                    String token = response.body().getToken();
                    loginCallback.onSuccess(token);
                } else {
                    String errorMessage = null;
                    try {
                        // The error body is read as text and can be consumed only once. If reading
                        // throws IOException, the status message is used instead.
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    // The ErrorResult carries the HTTP code, the body text and the status message.
                    // The other request methods build non-2xx errors the same way, except
                    // filePrinting.
                    loginCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            // Retrofit calls this when no usable HTTP response exists, such as a connection error
            // or timeout, or when the body cannot be converted. The Throwable is passed whole to
            // ErrorResult.
            @Override
            public void onFailure(Call<AuthTokenResponse> call, Throwable t) {
                loginCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Takes the token as an argument instead of reading getAuthToken, and forwards the parsed
     * PendingJobsResponse unchanged.
     */
    @Override
    public void getPendingJobs(String token, final RepositoryCallback<PendingJobsResponse> repositoryCallback) {
        apiService.getPendingJobs(token).enqueue(new Callback<PendingJobsResponse>() {
            @Override
            public void onResponse(Call<PendingJobsResponse> call, Response<PendingJobsResponse> response) {
                if (response.isSuccessful()) {
                    // A successful response with no content gives a null body, which is passed on
                    // as is.
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<PendingJobsResponse> call, Throwable t) {
                // A failed request reaches the caller as an ErrorResult built from the Throwable
                // alone, so no status code is available here.
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Fetches the print history with the token the caller supplies. Success and error mapping
     * match getPendingJobs.
     */
    @Override
    public void getHistory(String token, final RepositoryCallback<PrintHistoryResponse> repositoryCallback) {
        apiService.getHistory(token).enqueue(new Callback<PrintHistoryResponse>() {
            @Override
            public void onResponse(Call<PrintHistoryResponse> call, Response<PrintHistoryResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<PrintHistoryResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }


    /**
     * Takes no token argument. On success it caches the email and, when present, the organization
     * name in Storage before the callback runs, so a caller that reads Storage inside onSuccess
     * sees the new values.
     */
    @Override
    public void getUser( final RepositoryCallback<User> repositoryCallback) {
        apiService.getUser().enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    // The email is written without a null check, so whatever the server returned
                    // replaces the cached value.
                    storage.setUserEmail(response.body().getEmail());
                    // Skipped for null or empty names. For example, an organizationName of ""
                    // leaves the previously cached organization in place.
                    if(response.body().getOrganizationName()!=null && response.body().getOrganizationName().length()>0){
                        storage.setUserOrganization(response.body().getOrganizationName());
                    }
                    // The same User object whose fields were just stored is handed to the caller.
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Uploads each file in fileList as its own request and reports one combined result through
     * waitFilePrintingFinished. That result is onSuccess(null) when every file went through, or
     * onError with the failed names.
     */
    @Override
    public void filePrinting(Vector<File> fileList, final RepositoryCallback<PrintingFileResponse> repositoryCallback) {
        // Starts the countdown at the number of files in the list. Each file decrements it once,
        // through a response, a failure, a read error or, when its type is unsupported, at once.
        if (fileList.isEmpty()) {
            // With an empty list no file would ever count the countdown down to zero, so success
            // is reported at once and nothing is sent.
            repositoryCallback.onSuccess(null);
            return;
        }
        // Set before any request is enqueued, so no completion can decrement it first. The counter
        // and error list belong to the singleton, so they track one batch at a time.
        counterFileForPrint.set(fileList.size());
        for (final File fileItem: fileList) {
            // FilenameUtils returns the text after the last dot: "report.v2.pdf" gives "pdf", and
            // a name without a dot gives "".
            String fileExtension= FilenameUtils.getExtension(fileItem.getName());
            if (SupportedFileTypesUtil.isSupportedFile(fileExtension)) {
                try {
                    // The whole file is read into a byte array before the request is built. If the
                    // read fails, the IOException branch below counts the file as an error and no
                    // request is made for it.
                    final RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet"), FileUtils.readFileToByteArray(fileItem));
                    // The name is percent-encoded with Uri.encode, so "my file.pdf" becomes
                    // "my%20file.pdf". The type comes from the extension and the size from
                    // File.length.
                    PrintRequestHeaders printRequestHeaders = new PrintRequestHeaders(Uri.encode(fileItem.getName()), SupportedFileTypesUtil.getFileType(fileExtension), fileItem.length());
                    apiService.printingFile(printRequestHeaders, requestFile).enqueue(new Callback<PrintingFileResponse>() {
                        @Override
                        public void onResponse(Call<PrintingFileResponse> call, Response<PrintingFileResponse> response) {
                            // A 2xx response counts the file as done without reading the response
                            // body.
                            if (response.isSuccessful()) {
                                waitFilePrintingFinished(repositoryCallback);
                                Log.d("FileUpload", " success " + response.code());
                            } else {
                                // Any non-2xx status records this file's name as failed before
                                // counting it down, so the batch still finishes.
                                Log.d("FileUpload", " else success " + response.code());
                                counterFileForPrintWithError.add(fileItem.getName());
                                waitFilePrintingFinished(repositoryCallback);
                            }

                        }
                        // A transport failure also records the name and counts down, so the batch
                        // ends with an error instead of waiting.
                        @Override
                        public void onFailure(Call<PrintingFileResponse> call, Throwable t) {
                            Log.d("FileUpload", " error " + t.getLocalizedMessage());
                            counterFileForPrintWithError.add(fileItem.getName());
                            waitFilePrintingFinished(repositoryCallback);
                        }
                    });
                } catch (IOException e) {
                    // No request will call back for a file that could not be read, so it is marked
                    // failed and counted down here.
                    e.printStackTrace();
                    counterFileForPrintWithError.add(fileItem.getName());
                    waitFilePrintingFinished(repositoryCallback);
                }
            } else {
                // Unsupported extensions never reach the server. For example, in a batch of a.pdf,
                // b.xyz and c.pdf where only xyz is unsupported, the counter drops from 3 to 2
                // here before either upload answers.
                counterFileForPrintWithError.add(fileItem.getName());
                waitFilePrintingFinished(repositoryCallback);
            }
        }
    }

    /**
     * Called once per file. It is synchronized on the repository so that completions arriving
     * together decrement and test the shared state one at a time, and only the call that brings
     * the counter to zero reports. With 3 files and b.xyz failed, the counter goes 2, 1, 0; at 0
     * the error list [b.xyz] is not empty, so onError receives code 0, an empty body text and the
     * message "[b.xyz]".
     */
    private synchronized void waitFilePrintingFinished(final RepositoryCallback<PrintingFileResponse> repositoryCallback){
        long counterValue=counterFileForPrint.decrementAndGet();
        // Zero with no failed names means every file got a 2xx response.
        if(counterValue==0 && counterFileForPrintWithError.isEmpty()) {
            repositoryCallback.onSuccess(null);
            // The counter is already 0 on this path; the error list needs no clearing because it
            // is empty.
            counterFileForPrint.set(0);
        } else if (counterValue==0) {
                // The failed names are joined by ArrayList.toString, for example "[b.xyz, d.doc]".
                // They go in as the third ErrorResult argument, with code 0 and an empty body
                // text.
                repositoryCallback.onError(new ErrorResult(0,"",counterFileForPrintWithError.toString()));
            counterFileForPrint.set(0);
            // Cleared only after the report, so the next batch starts with no leftover names.
            counterFileForPrintWithError.clear();

        }
    }

    /**
     * Deletes one job by its id and forwards the server's DeleteJobsResponse as is.
     */
    @Override
    public void deleteJob(long jobId, final RepositoryCallback<DeleteJobsResponse> repositoryCallback) {

        apiService.deleteJob(jobId).enqueue(new Callback<DeleteJobsResponse>() {
            @Override
            public void onResponse(Call<DeleteJobsResponse> call, Response<DeleteJobsResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<DeleteJobsResponse> call, Throwable t) {
                // As elsewhere, a transport failure reaches the caller only as the wrapped
                // Throwable.
                repositoryCallback.onError(new ErrorResult(t));
            }
        });

    }

    /**
     * Same pattern as getHistory but for transactions, again with the token supplied by the
     * caller.
     */
    @Override
    public void getTransactionHistory(String authToken, final RepositoryCallback<TransactionHistoryResponse> repositoryCallback) {
        apiService.getTransactionHistory(authToken).enqueue(new Callback<TransactionHistoryResponse>() {
            @Override
            public void onResponse(Call<TransactionHistoryResponse> call, Response<TransactionHistoryResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<TransactionHistoryResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Sends cardData unchanged as a text/plain body, so its format is up to the caller.
     */
    @Override
    public void savedCard(String cardData, final RepositoryCallback<AddedCreateCardResponse> repositoryCallback) {
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), cardData);
        apiService.savedCard(body).enqueue(new Callback<AddedCreateCardResponse>() {
            @Override
            public void onResponse(Call<AddedCreateCardResponse> call, Response<AddedCreateCardResponse> response) {
                if (response.isSuccessful()) {
                    // A 2xx response whose body has no data counts as a failure, and onError then
                    // receives null instead of an ErrorResult. onError implementations for this
                    // call must therefore accept null.
                    if(response.body().getData()!=null){
                        repositoryCallback.onSuccess(response.body());
                    }
                    else {
                        repositoryCallback.onError(null);
                    }
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<AddedCreateCardResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }



    /**
     * Removes the saved card. The result has the same type as in savedCard and getCard, but it is
     * forwarded without savedCard's data check.
     */
    @Override
    public void deleteCard(final RepositoryCallback<AddedCreateCardResponse> repositoryCallback) {
        apiService.deleteCard().enqueue(new Callback<AddedCreateCardResponse>() {
            @Override
            public void onResponse(Call<AddedCreateCardResponse> call, Response<AddedCreateCardResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<AddedCreateCardResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Fetches the saved card. Unlike savedCard, a successful response with no data still reaches
     * onSuccess.
     */
    @Override
    public void getCard(final RepositoryCallback<AddedCreateCardResponse> repositoryCallback) {
        apiService.getCard().enqueue(new Callback<AddedCreateCardResponse>() {
            @Override
            public void onResponse(Call<AddedCreateCardResponse> call, Response<AddedCreateCardResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<AddedCreateCardResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Wraps the amount in an AddMoneyRequest and forwards the resulting transaction body. The
     * amount is sent as given; nothing here checks its sign or range.
     */
    @Override
    public void addMoney(double addedAmount, final RepositoryCallback<NewTransactionResponse> repositoryCallback) {
        AddMoneyRequest addMoneyRequest = new AddMoneyRequest(addedAmount);
        apiService.addMoney(addMoneyRequest).enqueue(new Callback<NewTransactionResponse>() {
            @Override
            public void onResponse(Call<NewTransactionResponse> call, Response<NewTransactionResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<NewTransactionResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }
    /**
     * Passes latitude, longitude, region and language to the service as separate arguments in that
     * order.
     */
    @Override
    public void getNearestLocations(double lat, double lon, String region, String lang,final RepositoryCallback<NearestLocationsResponse> repositoryCallback) {
        apiService.getNearestLocations(lat, lon, region, lang).enqueue(new Callback<NearestLocationsResponse>() {
            @Override
            public void onResponse(Call<NearestLocationsResponse> call, Response<NearestLocationsResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<NearestLocationsResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Downloads an image with the stored auth token and decodes it into a Bitmap on success.
     */
    @Override
    public void getObjectLogoImage(String url, final RepositoryCallback<Bitmap> repositoryCallback) {
        // Replaces every "/api/" with "api/", so "/api/logo/7" becomes "api/logo/7" before the
        // path is handed to the service.
        url=url.replace("/api/","api/");
        // Uses apiService, not apiImageService, and reads the token from Storage at the moment of
        // the call.
        apiService.getObjectLogoImage(url,getAuthToken()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // BitmapFactory.decodeStream returns null when the bytes do not form a
                    // decodable image, so onSuccess may receive null.
                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    repositoryCallback.onSuccess(bitmap);
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Posts the registration form and hands back the raw ResponseBody without parsing it.
     */
    @Override
    public void registration(RegistrationRequest registrationRequestRequest, final RepositoryCallback<ResponseBody> repositoryCallback) {
        apiService.registration(registrationRequestRequest).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Lists the child organizations of parentId; the list is forwarded exactly as the service
     * parsed it.
     */
    @Override
    public void getSubOrganizations(int parentId, final RepositoryCallback<ArrayList<SubOrganization>> repositoryCallback) {
        apiService.getSubOrganizations(parentId).enqueue(new Callback<ArrayList<SubOrganization>>() {
            @Override
            public void onResponse(Call<ArrayList<SubOrganization>> call, Response<ArrayList<SubOrganization>> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<ArrayList<SubOrganization>> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Sends only the name from organizationRequest, wrapped in a one-key JSON object.
     */
    @Override
    public void checkOrganization(OrganizationRequest organizationRequest, final RepositoryCallback<OrganizationResponse> repositoryCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // For the name "library" the body is {"name":"library"}. Android's JSONObject.put
            // removes the key when the value is null, which gives {}.
            jsonObject.put("name", organizationRequest.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON text is sent with a text/plain media type, unlike
        // getOrganizationDomainResponse, which uses application/json.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString());
        apiService.checkOrganization(body).enqueue(new Callback<OrganizationResponse>() {
            @Override
            public void onResponse(Call<OrganizationResponse> call, Response<OrganizationResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<OrganizationResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }


    /**
     * Starts a password reset with the given request and returns the raw ResponseBody.
     */
    @Override
    public void forgotPasswordInit(ForgotPasswordInitRequest forgotPasswordInitRequest,final RepositoryCallback<ResponseBody> repositoryCallback) {
        apiService.forgotPasswordInit(forgotPasswordInitRequest).enqueue(new Callback<ResponseBody >() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Completes a password reset. The request object goes to the service unchanged, and the raw
     * body comes back.
     */
    @Override
    public void forgotPasswordFinish(ForgotPasswordFinishRequest forgotPasswordFinishRequest,final RepositoryCallback<ResponseBody> repositoryCallback) {
        apiService.forgotPasswordFinish(forgotPasswordFinishRequest).enqueue(new Callback<ResponseBody >() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Wraps the service's getMyOrganizations call; the result is the MyOrganization body as
     * parsed.
     */
    @Override
    public void getOrganization(final RepositoryCallback<MyOrganization> repositoryCallback) {
        apiService.getMyOrganizations().enqueue(new Callback<MyOrganization>() {
            @Override
            public void onResponse(Call<MyOrganization> call, Response<MyOrganization> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<MyOrganization> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Sends the whole list of provider upload requests in one call, unlike filePrinting, which
     * sends one request per file. The callback receives the server's list of FileFromProvider
     * entries.
     */
    @Override
    public void uploadFileFromProviderMulti(List<UploadFileFromProviderRequest> uploadFileFromProviderRequest, final RepositoryCallback<List<FileFromProvider>> repositoryCallback) {
        apiService.uploadFileFromProviderMulti(uploadFileFromProviderRequest).enqueue(new Callback<List<FileFromProvider>>() {
            @Override
            public void onResponse(Call<List<FileFromProvider>> call, Response<List<FileFromProvider>> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<List<FileFromProvider>> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Sends the coordinate object as the request and forwards the parsed NearestOrganisation.
     */
    @Override
    public void getNearestOrganizations(SimpleLatLon simpleLatLon, final RepositoryCallback<NearestOrganisation> repositoryCallback) {
        apiService.getNearestOrganizations(simpleLatLon).enqueue(new Callback<NearestOrganisation>() {
            @Override
            public void onResponse(Call<NearestOrganisation> call, Response<NearestOrganisation> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<NearestOrganisation> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    @Override
    public void getOrganizationDomainResponse(String organizationDomainResponse, final RepositoryCallback<OrganizationDomainResponse> repositoryCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "https://"+organizationDomainResponse+".printportal.example");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike checkOrganization, this body is labelled application/json.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
        apiService.getOrganizationDomainResponse(body).enqueue(new Callback<OrganizationDomainResponse>() {
            @Override
            public void onResponse(Call<OrganizationDomainResponse> call, Response<OrganizationDomainResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<OrganizationDomainResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Passes the string to the service as given, without the URL building done in
     * getOrganizationDomainResponse.
     */
    @Override
    public void getRedirectURL(String organizationDomainResponse,final RepositoryCallback<RedirectURL> repositoryCallback) {
        apiService.getRedirectURL(organizationDomainResponse).enqueue(new Callback<RedirectURL>() {
            @Override
            public void onResponse(Call<RedirectURL> call, Response<RedirectURL> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<RedirectURL> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Forwards clientId, responseType, redirectUri and scope to the service in that order and
     * returns the parsed Authorize body.
     */
    @Override
    public void getAuthorize(String clientId, String responseType,String redirectUri,String scope, final RepositoryCallback<Authorize> repositoryCallback) {
        apiService.getAuthorize(clientId,responseType,redirectUri,scope).enqueue(new Callback<Authorize>() {
            @Override
            public void onResponse(Call<Authorize> call, Response<Authorize> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<Authorize> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Takes the same four values as getAuthorize but calls a different service method and yields
     * an OfficeAuthorize.
     */
    public void getOfficeAuthorize(String clientId, String responseType,String redirectUri,String scope, final RepositoryCallback<OfficeAuthorize> repositoryCallback) {
        apiService.getOfficeAuthorize(clientId,responseType,redirectUri,scope).enqueue(new Callback<OfficeAuthorize>() {
            @Override
            public void onResponse(Call<OfficeAuthorize> call, Response<OfficeAuthorize> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<OfficeAuthorize> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Forwards apiKey as the only request value and returns the parsed mail list.
     */
    public void getAllMail(String apiKey, final RepositoryCallback<GetAllMailResponse> repositoryCallback) {
        apiService.getAllMail(apiKey).enqueue(new Callback<GetAllMailResponse>() {
            @Override
            public void onResponse(Call<GetAllMailResponse> call, Response<GetAllMailResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<GetAllMailResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * The argument order differs: this method takes accountId first, but the service call receives
     * attachments first and accountId second.
     */
    public void getAttachment(String accountId, String attachments, final RepositoryCallback<AttachmentBodyResponse> repositoryCallback) {
        apiService.getAttachment(attachments,accountId).enqueue(new Callback<AttachmentBodyResponse>() {
            @Override
            public void onResponse(Call<AttachmentBodyResponse> call, Response<AttachmentBodyResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<AttachmentBodyResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Passes apiKey and accountId in the order received and returns the parsed OfficeResponse.
     */
    public void getAllData(String apiKey,String accountId, final RepositoryCallback<OfficeResponse> repositoryCallback) {
        apiService.getAllData(apiKey,accountId).enqueue(new Callback<OfficeResponse>() {
            @Override
            public void onResponse(Call<OfficeResponse> call, Response<OfficeResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<OfficeResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Adds fileId to the getAllData arguments to fetch metadata for one item.
     */
    public void getAllMetaData(String apiKey,String accountId,String fileId, final RepositoryCallback<OfficeMetaDataResponse> repositoryCallback) {
        apiService.getAllMetaData(apiKey,accountId,fileId).enqueue(new Callback<OfficeMetaDataResponse>() {
            @Override
            public void onResponse(Call<OfficeMetaDataResponse> call, Response<OfficeMetaDataResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<OfficeMetaDataResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Takes three values and no scope, unlike getAuthorize.
     */
    public void getDropboxAuthorize(String clientId, String responseType,String redirectUri, final RepositoryCallback<DropBoxAuthorize> repositoryCallback) {
        apiService.getDropboxAuthorize(clientId,responseType,redirectUri).enqueue(new Callback<DropBoxAuthorize>() {
            @Override
            public void onResponse(Call<DropBoxAuthorize> call, Response<DropBoxAuthorize> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<DropBoxAuthorize> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Lists Dropbox content using apiKey alone.
     */
    public void getAllDropBoxData(String apiKey,final RepositoryCallback<DropBoxResponse> repositoryCallback) {
        apiService.getAllDropBoxData(apiKey).enqueue(new Callback<DropBoxResponse>() {
            @Override
            public void onResponse(Call<DropBoxResponse> call, Response<DropBoxResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<DropBoxResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Returns the same DropBoxResponse type as getAllDropBoxData, for the single fileId.
     */
    public void getAllDropBoxMetaData(String apiKey,String fileId,final RepositoryCallback<DropBoxResponse> repositoryCallback) {
        apiService.getAllDropBoxMetaData(apiKey,fileId).enqueue(new Callback<DropBoxResponse>() {
            @Override
            public void onResponse(Call<DropBoxResponse> call, Response<DropBoxResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<DropBoxResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Asks for download data for one Dropbox file; the parsed DropBoxDownloadURLResponse is
     * forwarded unchanged.
     */
    public void getAllDropBoxDownloadData(String apiKey, String fileId, final RepositoryCallback<DropBoxDownloadURLResponse> repositoryCallback) {
        apiService.getAllDropBoxDownloadData(apiKey,fileId).enqueue(new Callback<DropBoxDownloadURLResponse>() {
            @Override
            public void onResponse(Call<DropBoxDownloadURLResponse> call, Response<DropBoxDownloadURLResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<DropBoxDownloadURLResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Takes an authorization code and redirect URI, where the Dropbox and Office variants take a
     * client id and response type.
     */
    public void getBoxAuthorize(String code, String redirectUri, final RepositoryCallback<BoxAuthorize> repositoryCallback) {
        apiService.getBoxAuthorize(code,redirectUri).enqueue(new Callback<BoxAuthorize>() {
            @Override
            public void onResponse(Call<BoxAuthorize> call, Response<BoxAuthorize> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<BoxAuthorize> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Lists Box content using apiKey alone, like getAllDropBoxData does for Dropbox.
     */
    public void getAllBoxData(String apiKey, final RepositoryCallback<BoxResponse> repositoryCallback) {
        apiService.getAllBoxData(apiKey).enqueue(new Callback<BoxResponse>() {
            @Override
            public void onResponse(Call<BoxResponse> call, Response<BoxResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<BoxResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Returns the same BoxResponse type as getAllBoxData, for one fileId.
     */
    public void getAllBoxMetaData(String apiKey, String fileId, final RepositoryCallback<BoxResponse> repositoryCallback) {
        apiService.getAllBoxMetaData(apiKey,fileId).enqueue(new Callback<BoxResponse>() {
            @Override
            public void onResponse(Call<BoxResponse> call, Response<BoxResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<BoxResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Asks for download data for one Box file and forwards the parsed BoxDownloadURLResponse.
     */
    public void getAllBoxDownloadData(String apiKey, String fileId, final RepositoryCallback<BoxDownloadURLResponse> repositoryCallback) {
        apiService.getAllBoxDownloadData(apiKey,fileId).enqueue(new Callback<BoxDownloadURLResponse>() {
            @Override
            public void onResponse(Call<BoxDownloadURLResponse> call, Response<BoxDownloadURLResponse> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }
            @Override
            public void onFailure(Call<BoxDownloadURLResponse> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }


    /**
     * Looks up the access token through AppDataUtils under the key "gmail" plus accountId; account
     * "3" reads "gmail3". The context parameter, not the stored field, is used for that lookup.
     * The fixed string "50" and the content type are the first two service arguments.
     */
    public void getAllGmailMessage(Context context,String accountId,final RepositoryCallback<GmailResults> repositoryCallback) {
        apiService.getGoogleGmailMessageList("50","application/json",
                AppDataUtils.getAccessToken(context,"gmail"+accountId)).enqueue(new Callback<GmailResults>() {
            @Override
            public void onResponse(Call<GmailResults> call, Response<GmailResults> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            // If no token is stored for the account, whatever AppDataUtils returns is still sent,
            // and any resulting rejection arrives through onResponse's error branch, not here.
            @Override
            public void onFailure(Call<GmailResults> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }


        });
    }

    /**
     * Same token lookup and fixed first argument as getAllGmailMessage, with pageToken forwarded
     * unchanged as the second service argument.
     */
    public void getAllNextPageGmailMessage(Context context,String accountId, String pageToken,
                                           final RepositoryCallback<GmailResults> repositoryCallback) {
        apiService.getNextGoogleGmailMessageList("50",pageToken,"application/json",
                AppDataUtils.getAccessToken(context,"gmail"+accountId)).enqueue(new Callback<GmailResults>() {
            @Override
            public void onResponse(Call<GmailResults> call, Response<GmailResults> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<GmailResults> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }


        });
    }

    /**
     * Fetches one message by messageId, using the same per-account token lookup as the list calls.
     */
    public void getGmailMessageObject(Context context,String messageId,String accountId, final RepositoryCallback<MessageObject> repositoryCallback) {
        apiService.getGoogleGmailDetailsObject(messageId,"application/json",
                AppDataUtils.getAccessToken(context,"gmail"+accountId)).enqueue(new Callback<MessageObject>() {
            @Override
            public void onResponse(Call<MessageObject> call, Response<MessageObject> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<MessageObject> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

    /**
     * Needs both messageId and attachmentId. The service receives them in that order, followed by
     * the content type and the account's token.
     */
    public void getGmailAttechementObject(Context context,String messageId,String accountId,
                                          String attachmentId, final RepositoryCallback<GmailAttachmentObject> repositoryCallback) {
        apiService.getGoogleGmailAttechementObject(messageId,attachmentId,"application/json",
                AppDataUtils.getAccessToken(context,"gmail"+accountId)).enqueue(new Callback<GmailAttachmentObject>() {
            @Override
            public void onResponse(Call<GmailAttachmentObject> call, Response<GmailAttachmentObject> response) {
                if (response.isSuccessful()) {
                    repositoryCallback.onSuccess(response.body());
                } else {
                    String errorMessage = null;
                    try {
                        errorMessage = response.errorBody().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = response.message();
                    }
                    repositoryCallback.onError(new ErrorResult(response.code(), errorMessage, response.message()));
                }
            }

            @Override
            public void onFailure(Call<GmailAttachmentObject> call, Throwable t) {
                repositoryCallback.onError(new ErrorResult(t));
            }
        });
    }

}
