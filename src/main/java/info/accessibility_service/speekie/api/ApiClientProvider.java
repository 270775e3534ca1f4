/*
 * Builds and caches a Retrofit ConnectApi for one base URL. getApi creates an OkHttp client with
 * timeouts and basic logging, wraps it in Retrofit with a lenient Gson converter and an RxJava 2
 * call adapter, and reuses that instance on later calls.
 */
package info.accessibility_service.speekie.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClientProvider {

    private final String baseUrl;
    private ConnectApi api;

    public ApiClientProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ConnectApi getApi() {
        // Built lazily on first use; later calls return the same proxy.
        if (api == null) {
            final OkHttpClient client = createHttpClient();
            final Retrofit retrofit = createRetrofit(baseUrl, client);
            api = retrofit.create(ConnectApi.class);
        }
        return api;
    }

    private OkHttpClient createHttpClient() {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

        // BASIC logs only request and response lines, not headers or bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    private Retrofit createRetrofit(final String baseUrl, final OkHttpClient client) {
        // Lenient parsing accepts slightly malformed JSON in responses.
        final Gson gson = new GsonBuilder().setLenient().create();
        // Retrofit rejects a base URL whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
    }
}
