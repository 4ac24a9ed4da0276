package view;

/** Stand-in for the engine's Flutter view, as far as autofill needs it. */
public interface AutofillView {
    void setImportantForAutofill(int mode);
}
