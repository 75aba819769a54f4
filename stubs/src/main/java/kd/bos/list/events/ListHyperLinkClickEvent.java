// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.list.events;

public class ListHyperLinkClickEvent {
}
