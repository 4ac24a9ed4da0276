/* Stand-in for the engine's Flutter view, as far as autofill needs it. */
package view;

public interface AutofillView {
    void setImportantForAutofill(int mode);
}
