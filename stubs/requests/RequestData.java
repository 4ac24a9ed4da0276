package requests;

/** Stand-in for the data of an engine request. */
public final class RequestData {
}
