// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.db.tx;

import host.Store;

public class TX {
    public static TXHandle required() {
        // Always a new snapshot, unlike the platform's required, which joins a transaction already
        // open.
        return Store.begin();
    }
}
