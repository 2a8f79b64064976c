package net.qualeren.sdk;

/**
 * Names of the SDK's files under the cache dir (and its bundled asset), each ending in the given
 * extension, e.g. whitelistFileName(".json") is "shareplus/whitelist.json".
 */
public class FileNamer {

    public static String logoFileName(String extension) {
        return "shareplus/logo" + extension;
    }

    public static String whitelistFileName(String extension) {
        return "shareplus/whitelist" + extension;
    }

    public static String cacheFileName(String extension) {
        return "shareplus/addon" + extension;
    }

    public static String assetFileName(String extension) {
        return "shareplus_addon" + extension;
    }
}
