/*
 * Both fields are plain Object slots, so every reader casts, and a wrong type fails only at that
 * cast.
 */
package plugin;

/**
 * Shared state of the location plugin. For one-shot requests router is the ActivityResultRouter
 * and streams the pending checkers by request id; the stream holder's streams gets the bound
 * service.
 */
public final class PluginHolder {
    public Object streams;
    public Object router;
}
