// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.context;

/** The current user and organisation (the console's "user" and "org"). */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private volatile long userId = 1L;
    private volatile long orgId = 1L;

    /**
     * One context shared by every thread, unlike the platform's per-thread context.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
