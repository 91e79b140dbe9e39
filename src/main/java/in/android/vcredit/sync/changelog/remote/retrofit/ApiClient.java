/*
 * Builds one shared Retrofit setup aimed at BASE_URL, with Gson conversion and 300-second
 * timeouts, and hands out two ApiInterface proxies. getInstance creates the client on its first
 * call, and the constructor fills the default proxy at once. getApiWithoutRetry builds a second
 * OkHttp client and Retrofit of its own on first use, with retry on connection failure turned off,
 * so that setting never touches the default proxy.
 */
package in.android.vcredit.sync.changelog.remote.retrofit;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Used for connect, read and write on both OkHttp clients, so one slow phase can stall a call
     * for up to five minutes before it fails.
     */
    private static final long TIMEOUT_SECONDS = 300;
    /**
     * The JVM system property vcredit.api.base, when set, replaces the base URL.
     */
    public static final String BASE_URL = System.getProperty("vcredit.api.base", "https://api.example/");
    private static ApiClient instance;

    private Retrofit retrofit;
    private ApiInterface api;
    private ApiInterface apiWithoutRetry;


    private ApiClient() {

        OkHttpClient.Builder client = new OkHttpClient().newBuilder();
        client.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        OkHttpClient httpClient = client.build();

        Retrofit.Builder builder = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create());

        this.retrofit = builder.build();

        // getApi reads the retrofit field, so this call has to come after the assignment above;
        // moving it earlier would hit a null retrofit.
        this.api = getApi();
    }

    public static ApiClient getInstance() {
        // Only the first call runs the constructor; every later call gets the same object back,
        // with the same clients and proxies.
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public ApiInterface getApi() {
        if (api == null) {
            api = getRetrofit().create(ApiInterface.class);
        }
        return api;
    }

    /**
     * The method is synchronized on the ApiClient, so two threads making the first call at the
     * same time still end up sharing one proxy.
     */
    public synchronized ApiInterface getApiWithoutRetry() {
        if (apiWithoutRetry == null) {
            OkHttpClient.Builder client = new OkHttpClient().newBuilder();
            client.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            client.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            client.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // With this false, OkHttp does not quietly resend a request after a connection
            // failure; the caller sees the failure and decides what to do.
            client.retryOnConnectionFailure(false);
            OkHttpClient httpClient = client.build();

            Retrofit.Builder builder = new Retrofit.Builder()
                    .client(httpClient)
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create());

            apiWithoutRetry = builder.build().create(ApiInterface.class);
        }

        return apiWithoutRetry;
    }
}
