package plugins;

import messaging.CallResult;
import requests.RequestData;

/** Stand-in for an engine request listener. */
public interface RequestListener {
    void onRequest(RequestData requestData, CallResult result);
}
