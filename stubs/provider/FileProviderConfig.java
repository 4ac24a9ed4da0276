/* Stand-in for androidx FileProvider's path strategy: the named roots it serves, by authority. */
package provider;

import java.io.File;
import java.util.HashMap;

public final class FileProviderConfig {
    public final String authority;
    /**
     * Starts empty and is filled from no paths XML, unlike FileProvider.
     */
    public final HashMap<String, File> roots = new HashMap<>();

    public FileProviderConfig(String authority) {
        this.authority = authority;
    }
}
