package app.trip;

/** The options that a location checker is created with. */
public interface CheckListener {
}
