/*
 * Sends HTTP requests either synchronously through one static OkHttp client or asynchronously
 * through a per-instance Volley queue. Every request carries a JSON User-Agent built from device
 * and app info at construction, plus a Basic Authorization header once setToken has set a
 * non-empty token. Synchronous calls throw on a non-2xx status, while async calls report through a
 * Callback. The object-returning sync calls and async get and post unwrap a non-empty "data" field
 * of a JSON object before parsing it into the caller's class.
 */
package cn.com.garrolix.corelib.rest;

import android.content.Context;
import android.os.Build;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class RestClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so a connect timeout set through setConnectTimeout on any instance applies to the
     * sync calls of all instances.
     */
    private static OkHttpClient sHttpClient = new OkHttpClient();
    private HeaderModel headerModel;
    private RequestQueue mQueue;
    private Context mContext;
    private String mToken;

    static {
        // Rebuilds the client with a 30 second connect timeout, keeping the other settings of the
        // client it starts from.
        sHttpClient = sHttpClient.newBuilder().connectTimeout(30, TimeUnit.SECONDS).build();
    }


    public RestClient(Context context) {
        mQueue = Volley.newRequestQueue(context);
        mContext = context;
        // If MODEL already contains BRAND it is used alone, otherwise BRAND is prefixed with no
        // separator: brand "abc" and model "X1" give "abcX1". The ROM field takes Build.HOST.
        headerModel = new HeaderModel(AppUtils.encodeString(AppUtils.getTenantCode(mContext)), AppUtils.encodeString(AppUtils.getUserCode(mContext)),
                Build.MODEL.contains(Build.BRAND) ? Build.MODEL : Build.BRAND + Build.MODEL, "Android " + Build.VERSION.RELEASE,
                AppUtils.getVersionName(mContext), AppUtils.getHtmlVersionCode(mContext),Build.HOST);
    }

    /**
     * The token is read when each request is built, so requests built before this call go without
     * it; a null or empty token adds no Authorization header.
     */
    public void setToken(String token) {
        mToken = token;
    }

    /**
     * 同步get请求
     */
    public String getSync(String url) throws IOException {
        // The url is used exactly as given, unlike getByteSync, which prefixes relative paths.
        Request.Builder builder = new Request.Builder().url(url).get();
        if (!StringUtils.isNullOrEmpty(mToken)) {
            builder.addHeader("Authorization", "Basic " + mToken);
        }
        builder.addHeader("User-Agent", headerModel.toString());
        Response response = sHttpClient.newCall(builder.build()).execute();
        // The body is read before the status check so it can become the exception message.
        String responseStr = response.body().string();
        if (!response.isSuccessful()) {
            // Status 404 and 405 throw ApiNotFoundException, and any other non-2xx status throws a
            // plain RuntimeException; both carry the body text.
            if (response.code() == 404 || response.code() == 405)
                throw new ApiNotFoundException(responseStr);
            else
                throw new RuntimeException(responseStr);
        }
        return responseStr;
    }


    /**
     * 同步get请求
     */
    public byte[] getByteSync(String url) throws IOException {
        String fullUrl = "";
        // Any url not starting with "http" (which also covers "https") is treated as relative:
        // "/img/1.png" becomes the base server url followed by "/img/1.png".
        if(!url.startsWith("http"))
            fullUrl = AppUtils.getBaseServerUrl(mContext) + url;
        else fullUrl = url;
        Request.Builder builder = new Request.Builder().url(fullUrl).get();
        if (!StringUtils.isNullOrEmpty(mToken)) {
            builder.addHeader("Authorization", "Basic " + mToken);
        }
        builder.addHeader("User-Agent", headerModel.toString());
        Response response = sHttpClient.newCall(builder.build()).execute();
        byte[] responseByte = response.body().bytes();
        if (!response.isSuccessful()) {
            if (response.code() == 404 || response.code() == 405)
                throw new ApiNotFoundException(new String(responseByte));
            else
                throw new RuntimeException(new String(responseByte));
        }
        return responseByte;
    }


    /**
     * Returns null for an empty body. Otherwise, if the body is a JSON object with a non-empty
     * "data" value, that value is parsed into clazz. A JSONException from parsing or reading
     * "data" is printed, and the whole body is parsed into clazz instead.
     */
    public <Result> Result getObjectSync(String url, Class<Result> clazz) throws IOException {
        String s = getSync(url);
        if (StringUtils.isNullOrEmpty(s)) return null;
        try {
            if(JsonUtils.parseObject(s) != null){
                String data = JsonUtils.parseObject(s).get("data").toString();
                if (!StringUtils.isNullOrEmpty(data))
                    return JsonUtils.parseObject(data,clazz);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // Also reached when "data" is empty, so an empty "data" falls back to parsing the whole
        // body.
        return JsonUtils.parseObject(s, clazz);
    }

    /**
     * The body is serialized to JSON and sent with the JSON media type. Unlike getSync, every
     * non-2xx status, 404 included, throws a plain RuntimeException, and a null response body
     * counts as empty text.
     */
    public <Body> String postSync(String url, Body body) throws IOException {
        RequestBody requestBody = RequestBody.create(JSON, JsonUtils.toJSONString(body));
        Request.Builder builder = new Request.Builder().url(url).post(requestBody);
        if (!StringUtils.isNullOrEmpty(mToken)) {
            builder.addHeader("Authorization", "Basic " + mToken);
        }
        builder.addHeader("User-Agent", headerModel.toString());
        Response response = sHttpClient.newCall(builder.build()).execute();
        String responseStr;
        if(response.body() == null)
            responseStr = "";
        else
            responseStr = response.body().string();
        if (!response.isSuccessful())
            throw new RuntimeException(responseStr);
        return responseStr;
    }

    /**
     * Unwraps "data" the same way getObjectSync does, but has no early null return for an empty
     * response.
     */
    public <Body, Result> Result postSync(String url, Body body, Class<Result> clazz) throws IOException {
        String s = postSync(url, body);
        try {
            if(JsonUtils.parseObject(s) != null){
                String data = JsonUtils.parseObject(s).get("data").toString();
                if (!StringUtils.isNullOrEmpty(data))
                    return JsonUtils.parseObject(data,clazz);
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return JsonUtils.parseObject(s, clazz);
    }

    /**
     * Takes milliseconds, unlike the seconds of the static default. Negative values are ignored,
     * and zero is passed on to OkHttp, where it means no connect timeout. Only the shared OkHttp
     * client is rebuilt, so the Volley calls are not affected.
     */
    public void setConnectTimeout(int time){
        if (time < 0) return;
        sHttpClient = sHttpClient.newBuilder().connectTimeout(time, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Async results go to the onSuccess overload that matches the response shape: T for a JSON
     * object, the List overload for an array, and String otherwise. type is the class handed to
     * the JSON parser. Every method defaults to a no-op, so a subclass overrides only the shapes
     * it expects.
     */
    public abstract static class Callback<T> {
        public Class<T> type;

        protected Callback(Class<T> t) {
            type = t;
        }

        public void onSuccess(T t) {
        }

        public void onSuccess(List<T> t) {
        }

        public void onSuccess(String responseBody) {
        }

        public void onError(String error) {
        }
    }

    /**
     * The token and User-Agent are fixed when the request is built, and the request then waits in
     * this instance's Volley queue. Object responses go through the "data" unwrapping before
     * reaching the callback.
     */
    public <T> void get(String url, final Callback<T> callback) {
        SerializeRequest request = new SerializeRequest(mToken,com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // An object without a "data" field is parsed whole, as the sync calls do.
                if (JsonUtils.isJSONObject(s)) {
                    try {
                        if ( JsonUtils.parseObject(s) != null){
                            String data = JsonUtils.parseObject(s).get("data").toString();
                            if (!StringUtils.isNullOrEmpty(data))
                                callback.onSuccess(JsonUtils.parseObject(data, callback.type));
                            else
                                callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                        }else
                            callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        // Any JSONException falls back to parsing the whole object into the
                        // callback type.
                        callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                    }
                } else if (JsonUtils.isJSONArray(s))
                    callback.onSuccess(JsonUtils.parseArray(s, callback.type));
                else
                    callback.onSuccess(s);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every Volley failure reaches the callback as one string, built by handleError.
                callback.onError(handleError(volleyError));
            }
        });
        request.setUserAgent(headerModel.toString());
        mQueue.add(request);
    }

    /**
     * Same response handling as the two-argument get, but the caller sets Volley's initial timeout
     * in milliseconds.
     */
    public <T> void get(String url, final Callback<T> callback, int timeOut) {
        SerializeRequest request = new SerializeRequest(mToken,com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (JsonUtils.isJSONObject(s)) {
                    try {
                        if(JsonUtils.parseObject(s) != null) {
                            String data = JsonUtils.parseObject(s).get("data").toString();
                            if (!StringUtils.isNullOrEmpty(data))
                                callback.onSuccess(JsonUtils.parseObject(data, callback.type));
                            else
                                callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                        }else
                            callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                    }
                } else if (JsonUtils.isJSONArray(s))
                    callback.onSuccess(JsonUtils.parseArray(s, callback.type));
                else
                    callback.onSuccess(s);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onError(handleError(volleyError));
            }
        });
        // A timeOut above 10 allows 1 retry, and one of 10 or below allows 3, both with backoff
        // multiplier 1.0: timeOut 5000 retries once, timeOut 5 retries three times.
        if(timeOut > 10)
            request.setRetryPolicy(new DefaultRetryPolicy(timeOut, 1, 1.0f));
        else
            request.setRetryPolicy(new DefaultRetryPolicy(timeOut,3,1.0f));
        request.setUserAgent(headerModel.toString());
        mQueue.add(request);
    }

    /**
     * Same response and error handling as get, with the body passed to SerializeRequest for
     * sending.
     */
    public <Body, T> void post(String url, Body body, final Callback<T> callback) {
        SerializeRequest request = new SerializeRequest(mToken,com.android.volley.Request.Method.POST, url, body, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (JsonUtils.isJSONObject(s)) {
                    try {
                        if( JsonUtils.parseObject(s) != null){
                            String data = JsonUtils.parseObject(s).get("data").toString();
                            if (!StringUtils.isNullOrEmpty(data))
                                callback.onSuccess(JsonUtils.parseObject(data, callback.type));
                            else
                                callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                        }else
                            callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                    }
                } else if (JsonUtils.isJSONArray(s))
                    callback.onSuccess(JsonUtils.parseArray(s, callback.type));
                else
                    callback.onSuccess(s);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onError(handleError(volleyError));
            }
        });
        request.setUserAgent(headerModel.toString());
        mQueue.add(request);
    }

    /**
     * Unlike get and post, an object response is parsed whole into the callback type, with no
     * "data" unwrapping and no JSONException fallback.
     */
    public <Body, T> void delete(String url, Body body, final Callback<T> callback) {
        SerializeRequest request = new SerializeRequest(mToken,com.android.volley.Request.Method.DELETE, url, body, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if (JsonUtils.isJSONObject(s))
                    callback.onSuccess(JsonUtils.parseObject(s, callback.type));
                else if (JsonUtils.isJSONArray(s))
                    callback.onSuccess(JsonUtils.parseArray(s, callback.type));
                else
                    callback.onSuccess(s);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onError(handleError(volleyError));
            }
        });
        request.setUserAgent(headerModel.toString());
        mQueue.add(request);
    }

    /**
     * Stops this instance's Volley queue; nothing here restarts it, so async requests added
     * afterwards are not processed. Sync OkHttp calls are unaffected.
     */
    public void cancleAllRequest() {
        mQueue.stop();
    }

    /**
     * A response body wins over the timeout text, which wins over the error's own message: a
     * timeout with no networkResponse yields the fixed timeout message. Body bytes are decoded
     * with the platform default charset.
     */
    private String handleError(VolleyError volleyError) {
        String error = volleyError.getMessage();
        if (volleyError instanceof TimeoutError)
            error = "网络访问超时,请稍后再试";
        if (volleyError.networkResponse != null)
            error = new String(volleyError.networkResponse.data);
        return error;
    }
}
