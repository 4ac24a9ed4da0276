package core;

/** Stand-in for the Kotlin runtime's function marker. */
public interface FunctionBase {
}
