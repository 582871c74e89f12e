package com.ralrolor.mobileprint.data.network.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.data.network.response.deserializers.SubOrganizationsDeserializer;
import com.ralrolor.mobileprint.data.network.response.deserializers.UserDeserializer;
import com.ralrolor.mobileprint.data.network.response.models.SubOrganization;
import com.ralrolor.mobileprint.data.network.response.models.User;
import com.ralrolor.mobileprint.data.prefs.StorageImpl;

import java.util.ArrayList;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the portal services. Retrofit needs a base URL when it is built, but the portal address
 * is only known once RepositoryImpl.setBaseUrl has run, so the services are built on a root
 * placeholder and RetrofitUrlManager points each request at the global domain.
 */
public class RetrofitHelper {
    private static final String PLACEHOLDER_BASE_URL = "http://localhost/";
    private static final String AUTHORIZATION = "Authorization";

    public static <S> S createService(Class<S> serviceClass) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer())
                .registerTypeAdapter(new TypeToken<ArrayList<SubOrganization>>() {}.getType(), new SubOrganizationsDeserializer())
                .create();
        return new Retrofit.Builder()
                .baseUrl(PLACEHOLDER_BASE_URL)
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(serviceClass);
    }

    /**
     * Images come back as raw bodies, so this service has no converter.
     */
    public static <S> S createImageDownloadService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(PLACEHOLDER_BASE_URL)
                .client(createClient())
                .build()
                .create(serviceClass);
    }

    /**
     * The stored auth token goes in the Authorization header of every request that does not set
     * one itself, as it is stored (the same value getObjectLogoImage passes).
     */
    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String authToken = StorageImpl.getInstance(RalrolorApplication.getInstance()).getAuthToken();
                    if (request.header(AUTHORIZATION) == null && authToken != null && !authToken.isEmpty()) {
                        request = request.newBuilder().header(AUTHORIZATION, authToken).build();
                    }
                    return chain.proceed(request);
                });
        return RetrofitUrlManager.getInstance().with(builder).build();
    }
}
