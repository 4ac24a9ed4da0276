/* Stand-in for an engine request listener. */
package plugins;

import messaging.CallResult;
import requests.RequestData;

public interface RequestListener {
    void onRequest(RequestData requestData, CallResult result);
}
