/* Stand-in for the XPay SDK's base request (see it.evroza.xpay.XPay): merchant alias, time stamp, MAC and extra keys. */
package it.evroza.xpay.Models.WebApi.Requests;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiBaseRequest {
    protected final String alias;
    protected long timeStamp = System.currentTimeMillis();
    protected String mac;
    protected final Map<String, String> extraParameters = new LinkedHashMap<>();

    protected ApiBaseRequest(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void addExtraKey(String key, String value) {
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }
}
