// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A named lock of this process: a second tryLock on a held key fails until the holder closes it. */
public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return HELD.putIfAbsent(key, this) == null;
    }

    @Override
    public void close() {
        HELD.remove(key, this);
    }
}
