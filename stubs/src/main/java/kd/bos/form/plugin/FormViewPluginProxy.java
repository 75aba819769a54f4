// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The plug-ins of a view, in the order the schema lists them; fire gives an event to each. */
public class FormViewPluginProxy {
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    public void addPlugin(AbstractFormPlugin plugin) {
        plugins.add(plugin);
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }
}
