// A stand-in for the web browser that loads this plug-in: it embeds the applets of one page and drives them.
package opera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * java opera.Browser PAGE TAG...: PAGE is the page's address, each TAG one applet of it as
 * "name=value" attribute words and "param:name=value" parameter words. Then each line of standard
 * input, "stop", "start", "resize W H" or "destroy", is applied to every applet of the page.
 */
public class Browser {
    public static void main(String[] args) throws Exception {
        URL page = new URL(args[0]);
        Vector panels = new Vector();
        int y = 0;
        for (int i = 1; i < args.length; i++) {
            Hashtable attr = new Hashtable();
            Hashtable params = new Hashtable();
            StringTokenizer st = new StringTokenizer(args[i]);
            while (st.hasMoreTokens()) {
                String word = st.nextToken();
                int k = word.indexOf('=');
                String name = word.substring(0, k).toLowerCase();
                if (name.startsWith("param:")) {
                    params.put(name.substring(6), word.substring(k + 1));
                } else {
                    attr.put(name, word.substring(k + 1));
                }
            }
            int width = Integer.parseInt((String)attr.get("width"));
            int height = Integer.parseInt((String)attr.get("height"));
            PluginPanel panel = new PluginPanel(new PluginContext(), attr, params, page);
            PluginFrame frame = new PluginFrame(panel);
            // Xvfb has no window manager to place the windows, so each goes below the one before.
            frame.setLocation(0, y);
            y += height;
            frame.setVisible(true);
            panel.resizeEmbedBox(width, height);
            panel.loadApplet();
            panels.add(panel);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line);
            if (!st.hasMoreTokens()) {
                continue;
            }
            String command = st.nextToken();
            int width = 0;
            int height = 0;
            if (command.equals("resize")) {
                width = Integer.parseInt(st.nextToken());
                height = Integer.parseInt(st.nextToken());
            }
            for (int i = 0; i < panels.size(); i++) {
                PluginPanel panel = (PluginPanel)panels.get(i);
                if (command.equals("stop")) {
                    panel.stopApplet();
                } else if (command.equals("start")) {
                    panel.startApplet();
                } else if (command.equals("resize")) {
                    panel.resizeEmbedBox(width, height);
                } else if (command.equals("destroy")) {
                    panel.destroyApplet();
                }
            }
        }
        System.exit(0);
    }
}
