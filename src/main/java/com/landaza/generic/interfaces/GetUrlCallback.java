package com.landaza.generic.interfaces;

public interface GetUrlCallback {

    void onUrlFound(String url);

    // code: -1 no connection, -2 key missing from the DNS directory
    void onError(String message, int code);
}
