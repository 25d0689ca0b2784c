/* Stand-in for the XPay SDK's Volley request (see it.evroza.xpay.XPay): posts a JSON body, reads the JSON answer into the given class. */
package it.evroza.xpay.WebApi.Communication;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

public class BaseRequest<T> extends JsonRequest<T> {
    private final String requestBody;
    private final Class<T> responseClass;

    public BaseRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, Class<T> responseClass) {
        super(method, url, requestBody, listener, errorListener);
        this.requestBody = requestBody;
        this.responseClass = responseClass;
    }

    public String getRequestBody() {
        return requestBody;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            T parsed = new Gson().fromJson(new String(response.data, StandardCharsets.UTF_8), responseClass);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }
}
