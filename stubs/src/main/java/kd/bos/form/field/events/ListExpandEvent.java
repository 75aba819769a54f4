// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.field.events;

public class ListExpandEvent {
}
