package tasks;

/** Stand-in for Google Play services' task failure listener. */
public interface FailureListener {
    void handleException(Exception e);
}
