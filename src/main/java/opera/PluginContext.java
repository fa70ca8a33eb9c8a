/*
 * Serves applets as their AppletContext. Status text and requests to show a page go to standard
 * output, images come from the default AWT toolkit and audio from Applet.newAudioClip. It also
 * keeps a per-context table of named input streams, where setting a null stream removes the key.
 * The loader passed to setClassLoader is stored but not read by any method shown here.
 */
package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class PluginContext implements AppletContext {
    private PluginClassLoader classLoader;
    /**
     * Hashtable rejects null keys and values, so setStream must never store a null stream.
     */
    private Hashtable streams = new Hashtable();

    public void setClassLoader(PluginClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    // Standard output stands for the browser's status bar and its requests to show a page.
    public void showStatus(String status) {
        System.out.println(status);
    }

    public void showDocument(URL url) {
        System.out.println(url);
    }

    public void showDocument(URL url, String target) {
        System.out.println(url + " " + target);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    // The page's other applets are not handed to the context.
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration getApplets() {
        return new Vector().elements();
    }

    public void setStream(String key, InputStream stream) {
        // A null stream cannot be put into the Hashtable, so it instead deletes any stream under
        // the key, and getStream then returns null for that key.
        if (stream == null) {
            streams.remove(key);
        } else {
            streams.put(key, stream);
        }
    }

    public InputStream getStream(String key) {
        return (InputStream)streams.get(key);
    }

    /**
     * Iterates the live key set of the table.
     */
    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
