/* Stand-in for the data of an engine request. */
package requests;

public final class RequestData {
}
