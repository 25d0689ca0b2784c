package com.renrafen.vending.manager.network.http.messages;

/** Posted on the bus with the parsed answer to the Volley request requestId. */
public class MultipartRequestSuccess<T> {
    public int requestId;
    public T response;

    public MultipartRequestSuccess(int requestId, T response) {
        this.requestId = requestId;
        this.response = response;
    }
}
