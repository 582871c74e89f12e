/*
 * Stand-in for me.jessyan:retrofit-url-manager's RetrofitUrlManager (no registry serves that
 * library). An OkHttp3 interceptor, added to a client through with(), points every request at the
 * global domain: its scheme, host and port replace the request's. In advanced mode the global
 * domain's path is also put in front of the request's path, so a service built on a root base URL
 * reaches "https://host/portal/" + "api/...".
 */
package me.jessyan.retrofiturlmanager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RetrofitUrlManager {

    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private volatile HttpUrl globalDomain;
    private volatile boolean advancedModel;

    private final Interceptor interceptor = chain -> chain.proceed(processRequest(chain.request()));

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(interceptor);
    }

    /**
     * Switches the path replacement on. The URL is checked like the global domain.
     */
    public void startAdvancedModel(String baseUrl) {
        checkUrl(baseUrl);
        advancedModel = true;
    }

    public void setGlobalDomain(String globalDomain) {
        this.globalDomain = checkUrl(globalDomain);
    }

    private Request processRequest(Request request) {
        HttpUrl domain = globalDomain;
        if (domain == null) {
            return request;
        }
        HttpUrl.Builder builder = request.url().newBuilder()
                .scheme(domain.scheme())
                .host(domain.host())
                .port(domain.port());
        if (advancedModel) {
            builder.encodedPath("/");
            for (String segment : domain.encodedPathSegments()) {
                if (!segment.isEmpty()) {
                    builder.addEncodedPathSegment(segment);
                }
            }
            for (String segment : request.url().encodedPathSegments()) {
                builder.addEncodedPathSegment(segment);
            }
        }
        return request.newBuilder().url(builder.build()).build();
    }

    private static HttpUrl checkUrl(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new InvalidUrlException(url);
        }
        return httpUrl;
    }
}
