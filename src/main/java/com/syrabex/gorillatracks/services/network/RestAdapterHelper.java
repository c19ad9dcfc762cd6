/*
 * Builds Retrofit instances whose OkHttp client runs two interceptors in the order they are added.
 * The first sets the API version header and then either fixed Basic credentials or the token read
 * from NetworkProvider at each call. The second logs the request line, then the status, time and
 * optionally the start of the body to the LogQueue, and to logcat while the static debug flag is
 * on. A converter factory that skips bodies for Response types is asked before Gson, and the
 * RxJava2 call adapters are wrapped so that Observables turn HttpException into ApiError with its
 * status.
 */
package com.syrabex.gorillatracks.services.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.syrabex.gorillatracks.services.network.auth.ApiVersionHeader;
import com.syrabex.gorillatracks.services.network.auth.AuthTokenHeader;
import com.syrabex.gorillatracks.services.network.auth.AuthorizationHeader;
import com.syrabex.gorillatracks.services.network.auth.BasicAuthorizationHeader;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit adapters of NetworkProvider: Gson bodies, RxJava2 Observables whose HTTP
 * errors arrive as ApiError with the status code, the API version header on every call, and a
 * line per call in the given LogQueue.
 */
public class RestAdapterHelper {

    private static final String TAG = RestAdapterHelper.class.getSimpleName();
    private static final String API_VERSION = "1";
    /**
     * Longest part of a response body kept in the log.
     */
    private static final long MAX_LOGGED_BODY = 1024;

    /**
     * Static and read on each log line, so changing it also affects adapters built earlier.
     */
    private static boolean sDebug = false;

    /**
     * With debug on, the log lines also go to logcat.
     */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Basic authorization when a user name and password are given, otherwise the token that
     * NetworkProvider holds at the time of each call. Response bodies are logged.
     */
    public static Retrofit generateAdapterWithCredentials(String endpoint, String user, String password, LogQueue logQueue) {
        // When user or password is null, the header is null, and the interceptor falls back to the
        // NetworkProvider token because withToken is true.
        return generateAdapter(endpoint, getCredentialsHeader(user, password), true, logQueue, true);
    }

    /**
     * As generateAdapterWithCredentials, but only request lines and status codes are logged (for
     * uploads).
     */
    public static Retrofit generateAdapterWithCredentialsAndSimpleLoggin(String endpoint, String user, String password, LogQueue logQueue) {
        return generateAdapter(endpoint, getCredentialsHeader(user, password), true, logQueue, false);
    }

    public static Retrofit generateAdapterForAnonymousAccess(String endpoint, LogQueue logQueue) {
        // No credentials and withToken false, so these calls carry only the API version header.
        return generateAdapter(endpoint, null, false, logQueue, true);
    }

    private static AuthorizationHeader getCredentialsHeader(String user, String password) {
        // Both values must be non-null; one of them alone gives no Basic header.
        if (user != null && password != null) {
            return new BasicAuthorizationHeader(user, password);
        }
        return null;
    }

    private static Retrofit generateAdapter(String endpoint, final AuthorizationHeader credentials, final boolean withToken,
                                            final LogQueue logQueue, final boolean logBodies) {
        final AuthorizationHeader version = new ApiVersionHeader(API_VERSION);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // header() replaces any value already set under the same name, so these
                        // headers override same-named ones declared on the request.
                        Request.Builder request = chain.request().newBuilder()
                                .header(version.getHeaderName(), version.getHeaderValue());
                        // Fixed credentials take precedence; the token is only looked up when
                        // there are none and withToken is set.
                        if (credentials != null) {
                            request.header(credentials.getHeaderName(), credentials.getHeaderValue());
                        } else if (withToken) {
                            // Read per request, so a token stored after the adapter was built is
                            // still sent; a null token sends no auth header at all.
                            String token = NetworkProvider.getProvider().getAuthToken();
                            if (token != null) {
                                AuthTokenHeader tokenHeader = new AuthTokenHeader(token);
                                request.header(tokenHeader.getHeaderName(), tokenHeader.getHeaderValue());
                            }
                        }
                        return chain.proceed(request.build());
                    }
                })
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return logCall(chain, logQueue, logBodies);
                    }
                })
                .build();
        return new Retrofit.Builder()
                .baseUrl(endpoint)
                .client(client)
                // Call<Response<Void>> (DELETE dailyDocuments/{id}) asks for the status alone: its
                // body is not parsed, as for Call<Void>
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        // For a raw type of retrofit2.Response this returns a converter that
                        // discards the body and yields null; for any other type null is returned,
                        // which makes Retrofit ask the next factory, Gson.
                        return getRawType(type) == retrofit2.Response.class ? (Converter<ResponseBody, Object>) body -> null : null;
                    }
                })
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(new ApiErrorCallAdapterFactory())
                // Call callbacks on the main thread, as Retrofit does on Android's own VM
                .callbackExecutor(new Executor() {
                    // Each callback Runnable is posted to the main looper's queue, so it runs
                    // later on the main thread and never inline on the network thread.
                    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mMainHandler.post(command);
                    }
                })
                .build();
    }

    private static Response logCall(Interceptor.Chain chain, LogQueue logQueue, boolean logBodies) throws IOException {
        Request request = chain.request();
        // Taken before proceed, so the logged time covers the whole network exchange.
        long start = System.currentTimeMillis();
        log(logQueue, "--> " + request.method() + " " + request.url());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // Logged with the exception, then rethrown, so the caller still gets the IOException;
            // no status exists because no response came.
            log(logQueue, "<-- FAILED " + request.url() + ": " + e);
            throw e;
        }
        // Example: a 404 that took 120 ms gives "<-- 404 " followed by the URL and " (120 ms)".
        String line = "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)";
        if (logBodies) {
            // peekBody buffers at most MAX_LOGGED_BODY bytes without consuming the response, so
            // the converter can still read the full body; a 5000 byte body shows only its first
            // 1024 bytes here.
            line += " " + response.peekBody(MAX_LOGGED_BODY).string();
        }
        log(logQueue, line);
        return response;
    }

    private static void log(LogQueue logQueue, String line) {
        // A null queue is allowed; the line then reaches logcat only in debug mode.
        if (logQueue != null) {
            logQueue.add(line);
        }
        if (sDebug) {
            Log.d(TAG, line);
        }
    }

    /**
     * RxJava2 adapters whose Observables report an HTTP error status as ApiError.
     */
    private static final class ApiErrorCallAdapterFactory extends CallAdapter.Factory {

        /**
         * One RxJava2 factory instance is reused for every call adapter this factory hands out.
         */
        private final RxJava2CallAdapterFactory mRxFactory = RxJava2CallAdapterFactory.create();

        /**
         * Only HttpException, which carries a non-2xx status, is converted, so a 401 becomes
         * ApiError with response code 401; transport IOExceptions and all other errors pass
         * through unchanged.
         */
        private static final Function<Throwable, ObservableSource<Object>> TO_API_ERROR = new Function<Throwable, ObservableSource<Object>>() {
            @Override
            public ObservableSource<Object> apply(Throwable throwable) {
                if (throwable instanceof HttpException) {
                    return Observable.error(new ApiError(throwable.getMessage(), ((HttpException) throwable).code()));
                }
                return Observable.error(throwable);
            }
        };

        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            @SuppressWarnings("unchecked")
            final CallAdapter<Object, Object> delegate =
                    (CallAdapter<Object, Object>) mRxFactory.get(returnType, annotations, retrofit);
            // The RxJava2 factory returns null for return types it does not handle, such as a
            // plain Call, so Retrofit moves on to its next adapter.
            if (delegate == null) {
                return null;
            }
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return delegate.responseType();
                }

                @Override
                public Object adapt(Call<Object> call) {
                    Object adapted = delegate.adapt(call);
                    // Only an Observable is mapped; any other reactive type from the delegate is
                    // returned as it is and still reports HttpException.
                    if (adapted instanceof Observable) {
                        return ((Observable<Object>) adapted).onErrorResumeNext(TO_API_ERROR);
                    }
                    return adapted;
                }
            };
        }
    }
}
