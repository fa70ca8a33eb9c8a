package opera;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader extends URLClassLoader {
    private ThreadGroup threadGroup;
    private int users = 0;

    public PluginClassLoader(URL codeBase) {
        super(new URL[0]);
        // One group for the loader's whole life: later panels of this codeBase start their
        // threads in it too.
        threadGroup = new ThreadGroup("applet " + codeBase);
    }

    // A URL ending in '/' is a folder, any other an archive.
    public void addJar(URL url) {
        addURL(url);
    }

    public ThreadGroup getThreadGroup() {
        return threadGroup;
    }

    public synchronized void grab() {
        users++;
    }

    public synchronized void release() {
        users--;
        if (users == 0) {
            // The last panel of this codeBase is gone: stop what its applets left running.
            threadGroup.interrupt();
        }
    }
}
