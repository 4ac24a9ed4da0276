/*
 * Takes a checker's failure code; code 3 means location services are off.
 */
package callbacks;

public interface ErrorCallback {
    void onError(int errorCode);
}
