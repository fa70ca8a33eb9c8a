/*
 * An AWT window that holds one plug-in panel, added in its constructor.
 */
package opera;

import java.awt.Frame;

public class PluginFrame extends Frame {
    public PluginFrame(PluginPanel panel) {
        add(panel);
    }
}
