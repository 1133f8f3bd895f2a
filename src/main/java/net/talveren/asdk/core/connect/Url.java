package net.talveren.asdk.core.connect;

import net.talveren.asdk.core.util.CoreData;

/**
 * Base URL of the connect REST API.
 */
public class Url {

    public String getConnectUrl() {
        String platform = CoreData.get("platformUrl");
        return platform == null ? null : platform.replaceAll("/+$", "") + "/connect";
    }
}
