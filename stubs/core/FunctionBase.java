/* Stand-in for the Kotlin runtime's function marker. */
package core;

public interface FunctionBase {
}
