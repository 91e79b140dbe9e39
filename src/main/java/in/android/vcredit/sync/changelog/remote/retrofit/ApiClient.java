package in.android.vcredit.sync.changelog.remote.retrofit;

import e.x;

import java.util.concurrent.TimeUnit;

import retrofit2.m;
import retrofit2.p.a.a_2;

/**
 * Holds one shared Retrofit instance and two lazily created API proxies, all pointed at the same
 * base URL.
 */
public class ApiClient {

    /**
     * All three timeout settings on both clients use this value, so each of them is 300 seconds.
     */
    private static final long TIMEOUT_SECONDS = 300;
    private static ApiClient instance;

    private m retrofit;
    private ApiInterface api;
    private ApiInterface apiWithoutRetry;


    private ApiClient() {

        x.b_2 client = new x().p();
        client.a(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.b(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.c(TIMEOUT_SECONDS, TimeUnit.SECONDS);

        x httpClient = client.a();

        m.b_2 builder = new m.b_2()
                .a(httpClient)
                .a("https://api.example/")
                .a(a_2.a());

        this.retrofit = builder.a();

        // The default proxy is built eagerly, so later getApi() calls return the cached one.
        this.api = getApi();
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    public m getRetrofit() {
        return retrofit;
    }

    public ApiInterface getApi() {
        if (api == null) {
            api = getRetrofit().a(ApiInterface.class);
        }
        return api;
    }

    /**
     * Synchronized and built only once. It uses its own client and Retrofit instance, and differs
     * from the default only by the client.a(false) call.
     */
    public synchronized ApiInterface getApiWithoutRetry() {
        if (apiWithoutRetry == null) {
            x.b_2 client = new x().p();
            client.a(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            client.b(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            client.c(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            client.a(false);
            x httpClient = client.a();

            m.b_2 builder = new m.b_2()
                    .a(httpClient)
                    .a("https://api.example/")
                    .a(a_2.a());

            apiWithoutRetry = builder.a().a(ApiInterface.class);
        }

        return apiWithoutRetry;
    }
}
