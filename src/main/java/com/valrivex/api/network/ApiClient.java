package com.valrivex.api.network;

import android.os.Handler;
import android.os.Looper;

import com.valrivex.api.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The Retrofit service for the posts that screens build themselves: registration, profile update,
 * audio bio, audio comment, new post, post video and search. Like ServerApi, every call is a POST
 * to ApiUtils.baseUrl, read when the call is sent, and the form field func names the operation.
 * Each map is sent as the text parts of a multipart form; the Part arguments are the files.
 */
public interface ApiClient {
    @Multipart @POST(".") Call<ResponseBody> postRequest(@PartMap Map<String, RequestBody> map);
    @Multipart @POST(".") Call<ResponseBody> postMultipart(@PartMap Map<String, RequestBody> map);
    @Multipart @POST(".") Call<ResponseBody> postMultipart(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);
    @Multipart @POST(".") Call<ResponseBody> postMultipartWithFile(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);
    @Multipart @POST(".") Call<ResponseBody> post(@PartMap HashMap<String, RequestBody> map);
    /** The same post as a plain form, for a map of strings. */
    @FormUrlEncoded @POST(".") Call<ResponseBody> post(@FieldMap Map<String, String> fields);
    @Multipart @POST(".") Call<ResponseBody> postForm(@PartMap Map<String, RequestBody> map);
    @Multipart @POST(".") Call<ResponseBody> register(@PartMap Map<String, RequestBody> map);
    @Multipart @POST(".") Call<ResponseBody> registerWithFile(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);
    @Multipart @POST(".") Call<ResponseBody> insertSelfDesc(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part audio);
    @Multipart @POST(".") Call<ResponseBody> removeSelfBio(@PartMap Map<String, RequestBody> map);
    @Multipart @POST(".") Call<ResponseBody> insertAudioComment(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part audio);
    @Multipart @POST(".") Call<ResponseBody> postWithAudio(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part audio);
    @Multipart @POST(".") Call<ResponseBody> postWithImage(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part image);
    @Multipart @POST(".") Call<ResponseBody> postWithAudioAndImage(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part audio, @Part MultipartBody.Part image);

    Holder INSTANCE = new Holder();

    /** Holds the one service instance, created on first use; Factory and Companion are its other names. */
    class Holder {
        private static ApiClient service;

        public static synchronized ApiClient get() {
            if (service == null) {
                // Each request is sent to ApiUtils.baseUrl as it is at that moment, so a changed
                // setting applies to a service created before it.
                OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain ->
                        chain.proceed(chain.request().newBuilder().url(ApiUtils.baseUrl).build())).build();
                // Replies are handed to the main thread, as Retrofit does on a device (it detects
                // Android by the VM's name, which a JVM host such as Robolectric lacks).
                Handler main = new Handler(Looper.getMainLooper());
                service = new Retrofit.Builder().baseUrl(HttpUrl.get(ApiUtils.baseUrl).resolve("/"))
                        .client(http).callbackExecutor(main::post).build().create(ApiClient.class);
            }
            return service;
        }

        public static ApiClient getService() { return get(); }

        public static ApiClient create() { return get(); }

        public ApiClient getApi() { return get(); }
    }

    class Factory extends Holder {}

    class Companion extends Holder {}
}
