// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent e);
}
