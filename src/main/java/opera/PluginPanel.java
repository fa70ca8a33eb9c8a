package opera;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class PluginPanel extends Panel implements AppletStub, Runnable {
    // applet states
    private final static int APPSTATE_UNKNOWN = 0;
    private final static int APPSTATE_LOADING = 1;
    private final static int APPSTATE_NOTFOUND = 2;
    private final static int APPSTATE_STOPPED = 3;
    private final static int APPSTATE_RUNNING = 4;
    private final static int APPSTATE_CRASHED = 5;
    private final static int APPSTATE_DESTROYED = 6;
    private final static int APPSTATE_INTERRUPTED = 7;

    /**
     * Moves from LOADING to STOPPED when the applet is created, to RUNNING once started, and to
     * NOTFOUND, CRASHED or DESTROYED on the other outcomes in run and the start and stop methods.
     */
    private int appletState = APPSTATE_UNKNOWN;
    private Applet applet;
    private PluginContext context;
    private URL codeBase;
    private URL docBase;
    private Hashtable params;
    private Hashtable attr;
    private PluginClassLoader loader;
    /**
     * Set while the applet is being loaded and cleared when run finishes; destroyApplet waits for
     * it so the destroy thread never races an unfinished load.
     */
    private Thread loaderThread = null;
    /**
     * run compares the current thread with this field to decide whether to load or to destroy the
     * applet.
     */
    private Thread destroyThread = null;

    /**
     * Shared by every panel: panels whose codebase URLs are equal reuse one loader, with access
     * synchronized on the table itself.
     */
    private static Hashtable classLoaders = new Hashtable();

    /**
     * The size comes from the "width" attribute, which resizeEmbedBox rewrites, so a later start
     * reuses the resized value; without attributes the default is 10.
     */
    private int getWidthParam() {
        if (attr != null) {
            String w = (String)attr.get("width");
            return Integer.parseInt(w);
        }
        return 10;
    }

    private int getHeightParam() {
        if (attr != null) {
            String h = (String)attr.get("height");
            return Integer.parseInt(h);
        }
        return 10;
    }

    public PluginPanel(PluginContext context, Hashtable attr, Hashtable params, URL docBase) {
        // No layout manager: the panel sizes the applet itself and a layout must not undo it.
        setLayout(null);
        try {
            this.context = context;
            this.attr = attr;
            this.params = params;
            this.docBase = docBase;

            String codebaseParam = getParameter("codebase");
            if (codebaseParam != null) {
                if (!codebaseParam.endsWith("/")) {
                    codebaseParam = codebaseParam + "/";
                }
                try {
                    codeBase = new URL(this.docBase, codebaseParam);
                } catch (MalformedURLException e) {
                }
            }

            if (codeBase == null) {
                String afile = this.docBase.getFile();
                int k = afile.lastIndexOf('/');
                if (k >= 0 && k < afile.length() - 1) {
                    try {
                        codeBase = new URL(this.docBase, afile.substring(0, k + 1));
                    } catch (MalformedURLException e) {
                    }
                }
            }

            if (codeBase == null) {
                codeBase = this.docBase;
            }

            loader = getClassLoader(codeBase);
            // Taken here and given back by loader.release() in the destroy branch of run.
            loader.grab();

            if (context != null) {
                context.setClassLoader(loader);
            }

            // The "archive" value is a comma list resolved against the codebase; a name that fails
            // to form a URL or is rejected by the loader is skipped, leaving the other archives in
            // place.
            String archiveParam = getParameter("archive");
            if (archiveParam != null) {
                StringTokenizer st = new StringTokenizer(archiveParam, ",", false);
                while (st.hasMoreTokens()) {
                    String archiveFile = st.nextToken().trim();
                    try {
                        loader.addJar(new URL(codeBase, archiveFile));
                    } catch (MalformedURLException e) {
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
            loader.addJar(codeBase);
            // Skipped only when codeBase is the very object assigned from docBase at the fallback,
            // so that URL is not added a second time.
            if (this.docBase != codeBase) {
                loader.addJar(this.docBase);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    PluginClassLoader getClassLoader(URL codeBase) {
        synchronized (classLoaders) {
            PluginClassLoader loader = (PluginClassLoader)classLoaders.get(codeBase);
            if (loader == null) {
                loader = new PluginClassLoader(codeBase);
                classLoaders.put(codeBase, loader);
            }
            return loader;
        }
    }

    /**
     * The parent is cast to PluginFrame, so this must only be called while the panel sits in such
     * a frame or has no parent; the new size is written back into the attributes for later starts.
     */
    void resizeEmbedBox(int newWidth, int newHeight) {
        PluginFrame frame = (PluginFrame)getParent();
        if (frame != null) {
            frame.setSize(newWidth, newHeight);
        }
        setSize(newWidth, newHeight);
        if (applet != null) {
            applet.setSize(newWidth, newHeight);
        }
        attr.put("width", String.valueOf(newWidth));
        attr.put("height", String.valueOf(newHeight));
    }

    // AppletStub Interface
    public void appletResize(int width, int height) {
        setSize(width, height);
    }

    public AppletContext getAppletContext() {
        return context;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public URL getDocumentBase() {
        return docBase;
    }

    /**
     * Names match without regard to case: "CodeBase" is looked up as "codebase", first among the
     * params and then among the tag attributes.
     */
    public String getParameter(String name) {
        String p = (String)params.get(name.toLowerCase());
        if (p == null) {
            p = (String)attr.get(name.toLowerCase());
        }
        return p;
    }

    public boolean isActive() {
        if (appletState == APPSTATE_RUNNING) {
            return true;
        }
        return false;
    }

    /**
     * Loading runs on a new thread in the loader's thread group; that thread enters run and takes
     * the loading branch because destroyThread is not the current thread.
     */
    public void loadApplet() {
        try {
            ThreadGroup tg = loader.getThreadGroup();
            loaderThread = new Thread(tg, this);
            loaderThread.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    public void startApplet() {
        try {
            // Does nothing unless the applet was created and is STOPPED, which is the state run
            // sets right before calling this.
            if (applet != null && appletState == APPSTATE_STOPPED) {
                applet.resize(getWidthParam(), getHeightParam());
                applet.start();
                appletState = APPSTATE_RUNNING;
                applet.validate();
                applet.setVisible(true);
                context.showStatus("Applet started.");
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
            // A failure after the state became RUNNING, such as in validate or showStatus, leaves
            // the applet counted as running.
            if (appletState != APPSTATE_RUNNING) {
                appletState = APPSTATE_CRASHED;
            }
        }
    }

    public void stopApplet() {
        if (applet != null && appletState == APPSTATE_RUNNING) {
            try {
                applet.stop();
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            // The state becomes STOPPED even when stop throws, so a later start can still be
            // tried.
            appletState = APPSTATE_STOPPED;
        }
    }

    public void destroyApplet() {
        try {
            if (loaderThread != null) {
                // Interrupt the loading thread and wait for it to finish before destroying the applet.
                try {
                    loaderThread.interrupt();
                    // join makes the destroy thread below see the final applet reference instead
                    // of a half-finished load.
                    loaderThread.join();
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
                loaderThread = null;
            }
            // Destruction also runs in the loader's thread group; run recognises it by comparing
            // against this field.
            destroyThread = new Thread(loader.getThreadGroup(), this);
            destroyThread.start();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        } catch (Error e) {
            e.printStackTrace(System.err);
        }
    }

    public Applet getApplet() {
        return applet;
    }

    public void run() {
        // One run method serves two threads: the destroy thread stops and destroys the applet and
        // releases the loader, and any other thread loads it.
        if (Thread.currentThread() == destroyThread) {
            if (applet != null) {
                // A running applet is stopped first so destroy always follows stop.
                if (appletState == APPSTATE_RUNNING) {
                    stopApplet();
                }
                try {
                    applet.destroy();
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
                applet = null;
                appletState = APPSTATE_DESTROYED;
            }
            // Nulling the loader means a second destroyApplet call would fail on
            // loader.getThreadGroup and be caught there.
            if (loader != null) {
                loader.release();
                loader = null;
            }
            destroyThread = null;
        } else {
            try {
                String className = (String)attr.get("code");
                if (className != null) {
                    // drop the trailing ".class", where there is one
                    if (className.endsWith(".class")) {
                        // Removes the six characters of ".class": "Foo.class" (9 characters)
                        // becomes "Foo".
                        className = className.substring(0, className.length() - 6);
                    }

                    appletState = APPSTATE_LOADING;

                    Class cl = loader.loadClass(className);
                    if (cl != null) {
                        applet = (Applet)cl.newInstance();
                        if (applet != null) {
                            // The state is STOPPED before startApplet runs, because startApplet
                            // acts only in that state.
                            appletState = APPSTATE_STOPPED;
                            repaint();
                            applet.setStub(this);
                            // The applet stays hidden until startApplet makes it visible after
                            // start and validate.
                            applet.setVisible(false);
                            add(applet);
                            validate();
                            setSize(getWidthParam(), getHeightParam());
                            applet.resize(getWidthParam(), getHeightParam());
                            context.showStatus("Initializing applet.");
                            try {
                                applet.init();
                                validate();
                                // Init and start happen on this loading thread, so destroyApplet's
                                // join waits for them too.
                                startApplet();
                            } catch (Exception e) {
                                e.printStackTrace(System.err);
                                appletState = APPSTATE_CRASHED;
                            }
                        } else {
                            appletState = APPSTATE_NOTFOUND;
                            repaint();
                        }
                    } else {
                        appletState = APPSTATE_NOTFOUND;
                        repaint();
                    }
                }

                // Cleared on each exit path, including every catch below, so destroyApplet does
                // not join a finished thread.
                loaderThread = null;
            } catch (ClassNotFoundException e) {
                appletState = APPSTATE_NOTFOUND;
                repaint();
                loaderThread = null;
            } catch (Exception e) {
                appletState = APPSTATE_CRASHED;
                repaint();
                e.printStackTrace(System.err);
                loaderThread = null;
            } catch (Error e) {
                appletState = APPSTATE_CRASHED;
                repaint();
                e.printStackTrace(System.err);
                loaderThread = null;
            }
        }
    }

    public void paint(Graphics g) {
        try {
            // Text is drawn only when no applet is running and the state is known; a running
            // applet paints its own area.
            if (appletState != APPSTATE_UNKNOWN && appletState != APPSTATE_RUNNING) {
                FontMetrics fm = g.getFontMetrics();
                String s;
                switch (appletState) {
                    case APPSTATE_LOADING:
                        s = "Loading applet...";
                        break;
                    case APPSTATE_NOTFOUND:
                        s = "Applet not found.";
                        break;
                    case APPSTATE_STOPPED:
                        s = "Applet loaded.";
                        break;
                    case APPSTATE_CRASHED:
                        s = "Applet crashed.";
                        break;
                    case APPSTATE_DESTROYED:
                        s = "Applet destroyed.";
                        break;
                    case APPSTATE_INTERRUPTED:
                        s = "Loading interrupted.";
                        break;
                    default:
                        s = "";
                        break;
                }
                // Centred horizontally: a 200-pixel panel and an 80-pixel string give x = 60; a
                // string wider than the panel is clamped to start at 0, with the baseline at half
                // the height.
                int x = (getWidth() - fm.stringWidth(s)) / 2;
                if (x < 0) {
                    x = 0;
                }
                g.drawString(s, x, getHeight() / 2);
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

}
