// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list.events;

public class ListHyperLinkClickEvent {
    private final String key;

    public ListHyperLinkClickEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
