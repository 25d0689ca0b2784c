/*
 * Builds Volley requests whose response body Gson decodes into an instance of clazz, which is then
 * handed to the listener. The two POST-capable constructors turn a map into a JSON string up
 * front. That string then drives getBody, getBodyContentType and the JSON Content-Type header.
 * Without it, each of these falls back to Volley's defaults. The GET constructor instead takes
 * caller-supplied headers and always sets the 15-second, no-retry policy.
 */
package com.renrafen.vending.manager.network.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley adapter for JSON requests that will be parsed into Java objects by Gson.
 */
public class GsonRequest<T> extends Request<T> {
    /**
     * One Gson instance per request, used only when parsing responses. Request bodies are built
     * with a separate default GsonBuilder instance, so both directions use default Gson settings.
     */
    private final Gson gson = new Gson();
    /**
     * Type handed to gson.fromJson for every response of this request.
     */
    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    /**
     * Returned as-is by getParams, and null for the GET constructor.
     */
    private final Map<String, String> params;
    /**
     * Serialized JSON body, set only when a POST constructor's condition holds. While it is null,
     * getBody and getBodyContentType use Volley's behaviour.
     */
    private String postString;
    private Map<String, String> headers;
    private Map<String, Object> jsonParams;


    /**
     * For a POST with a non-empty string map, the map becomes a JSON object body, e.g. {"id":"7"},
     * with a JSON Content-Type. Any other method, or a null or empty map, leaves headers, body and
     * retry policy at Volley's defaults, while getParams still returns the map.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorlistener) {
        super(method, url, errorlistener);
        this.clazz = clazz;
        this.params = params;
        this.listener = listener;
        this.headers = null;
        if (method == Method.POST && params != null && params.size() > 0) {
            // With a 15000 ms timeout and -1 retries, Volley makes no second attempt, so the POST is
            // never sent twice.
            setRetryPolicy(new DefaultRetryPolicy(15000, -1, 1f));
            headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            postString = new GsonBuilder().create().toJson(params);
        }
    }

    /**
     * Like the first constructor, but the body comes from jsonParams, whose values may be any
     * objects Gson can serialize. An empty map still produces the body {}, since only null is
     * rejected. params is stored separately and only reaches getParams.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorlistener, Map<String, Object> jsonParams) {
        super(method, url, errorlistener);
        this.clazz = clazz;
        this.params = params;
        this.jsonParams = jsonParams;
        this.listener = listener;
        this.headers = null;
        if (method == Method.POST && jsonParams != null) {
            setRetryPolicy(new DefaultRetryPolicy(15000, -1, 1f));
            headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            postString = new GsonBuilder().create().toJson(jsonParams);
        }
    }

    /**
     * GET request with no body. The caller's headers replace Volley's default headers whenever
     * they are non-null.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        this.params = null;
        setRetryPolicy(new DefaultRetryPolicy(15000, -1, 1f));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // headers holds either the JSON Content-Type map built by a POST constructor or the map
        // given to the GET constructor.
        if (headers != null)
            return headers;
        else
            return super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }


    @Override
    protected void deliverResponse(T response) {
        // Receives the object built by parseNetworkResponse. listener is called without a null
        // check.
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // When postString is null, Volley's default body encodes getParams as a form body if the
        // map is non-empty.
        if (postString != null) {
            return postString.getBytes(Charset.forName("UTF-8"));
        }

        return super.getBody();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = null;
        try {
            // Decodes with the charset from the response's Content-Type header, or Volley's
            // default when none is named.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache entry is derived from the response headers so Volley can cache the parsed
            // result.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public String getBodyContentType() {
        // Kept in step with getBody: JSON content type exactly when the JSON body exists.
        if (postString != null) {
            return "application/json; charset=utf-8";
        }

        return super.getBodyContentType();

    }

}
