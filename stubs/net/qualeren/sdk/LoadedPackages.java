// Stand-in for the add-on host's list of loaded add-on packages (none are loaded here).
package net.qualeren.sdk;

import java.util.ArrayList;
import java.util.List;

public class LoadedPackages {
    @SuppressWarnings("rawtypes")
    public static List packages = new ArrayList();
}
