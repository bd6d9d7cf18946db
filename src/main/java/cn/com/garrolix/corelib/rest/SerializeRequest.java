/*
 * Builds one Volley call whose request and response are plain strings. Volley reads getHeaders,
 * getBodyContentType and getBody while sending, then parseNetworkResponse turns the reply bytes
 * into text. It then hands that text to deliverResponse, which passes it on to the listener. The
 * only state is the listener and the user agent; a user agent set after Volley has read the
 * headers is not sent. cancel clears the listener, which cuts the last step of this path.
 */
package cn.com.garrolix.corelib.rest;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.StringUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * RestClient使用的Volley请求：带Token时发送"Authorization: Basic <token>"，设置了User-Agent时一并发送，
 * 请求体序列化为JSON（UTF-8），响应以字符串交给listener。
 */
public class SerializeRequest extends Request<String> {
    /**
     * One charset is used both to encode the outgoing body and to decode replies that declare no
     * charset.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * getBodyContentType sends this header, so the server decodes the body's bytes with the same
     * charset that getBody used to encode them.
     */
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    private final String mToken;
    private final Object mBody;
    /**
     * This field is not final because cancel sets it to null.
     */
    private Response.Listener<String> mListener;
    private String mUserAgent;

    public SerializeRequest(String token, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // With a null body, getBody returns null and no body is sent.
        this(token, method, url, null, listener, errorListener);
    }

    public SerializeRequest(String token, int method, String url, Object body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mToken = token;
        mBody = body;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The base headers are copied into a new HashMap so that the entries below can be added
        // whatever kind of map the superclass returns.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        // The token is sent exactly as given; for example, token "abc" gives "Authorization: Basic
        // abc". A null or empty token adds no header at all.
        if (!StringUtils.isNullOrEmpty(mToken)) {
            headers.put("Authorization", "Basic " + mToken);
        }
        // Only a null value is skipped, so an empty string would be sent as an empty User-Agent.
        if (mUserAgent != null) {
            headers.put("User-Agent", mUserAgent);
        }
        return headers;
    }

    /**
     * RestClient的HeaderModel（JSON），与同步请求发送的User-Agent相同
     */
    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    /**
     * 没有请求体时返回null，Volley不发送请求体
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody == null) return null;
        try {
            return JsonUtils.toJSONString(mBody).getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 响应按其Content-Type中的字符集解码，没有声明时按UTF-8
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // parseCharset takes the charset from the Content-Type header. For example,
            // "text/html; charset=gbk" decodes as GBK, and a header with no charset decodes as
            // UTF-8.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
        } catch (UnsupportedEncodingException e) {
            // If the named charset is unknown to the JVM, the platform default charset is used
            // instead.
            parsed = new String(response.data);
        }
        // The cache entry is built from the reply's headers, so Volley's cache follows what the
        // server declared.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // After cancel this is null, so a reply that arrives late is dropped.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        mListener = null;
    }
}
