package opera;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.swing.DebugGraphics;
import javax.swing.ImageIcon;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PluginPanelTest {
    // Compiled into each test's own folder, so that only the panel's loader finds it. It tells its
    // life through its context's status line, and in start() leaves a thread that tells when it
    // is interrupted.
    static final String APPLET = """
        public class T extends java.applet.Applet {
            public void init() { say("init " + getParameter("greeting")); if (getParameter("fail") != null) throw new RuntimeException(); }
            public void start() { say("start"); Thread t = new Thread() { public void run() { try { sleep(60000); } catch (InterruptedException e) { say("interrupted"); } } }; t.setDaemon(true); t.start(); }
            public void stop() { say("stop"); }
            public void destroy() { say("destroy"); }
            void say(String s) { getAppletContext().showStatus(s); }
            public static class Slow extends java.applet.Applet { public Slow() throws Exception { Thread.sleep(20000); } }
        }
        """;

    /**
     * Captured during field initialisation, before captureStatusLine swaps System.out, so
     * closeFrames can put the real stream back.
     */
    PrintStream stdout = System.out;
    /**
     * Holds all text printed to System.out during a test; tests call reset to drop earlier lines
     * before the part they check.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Vector<Frame> frames = new Vector<>();

    @Before
    public void captureStatusLine() {
        // From here on, every status line the applets send through their context lands in out.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void closeFrames() {
        System.setOut(stdout);
        frames.forEach(Frame::dispose);
    }

    static File compiledApplet() throws Exception {
        // A new folder on each call gives a distinct codebase, which sharesOneLoaderPerCodebase
        // relies on.
        File dir = Files.createTempDirectory("codebase").toFile();
        File source = new File(dir, "T.java");
        Files.writeString(source.toPath(), APPLET);
        // With "-d dir", T.class and its nested classes T$1 and T$Slow land in the same folder.
        // The third argument silences diagnostics, and run returns 0 only when compilation
        // succeeds.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, OutputStream.nullOutputStream(), "-d", dir.getPath(), source.getPath()));
        return dir;
    }

    /**
     * Reads the arguments as name, value pairs: table("a", "1", "b", "2") gives {a=1, b=2}, and no
     * arguments give an empty table.
     */
    static Hashtable<String, String> table(String... pairs) {
        Hashtable<String, String> t = new Hashtable<>();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put(pairs[i], pairs[i + 1]);
        }
        return t;
    }

    // As the browser embeds an applet of the page dir/index.html: a panel in its frame, the box
    // sized, then the load.
    PluginPanel open(File dir, Hashtable<String, String> params, String... attr) throws Exception {
        Hashtable<String, String> tag = table("code", "T.class", "width", "120", "height", "80");
        // Extra attributes override the defaults, so passing "code", "T" replaces "T.class".
        tag.putAll(table(attr));
        // The page dir/index.html is never written; only its URL is used, and the codebase is
        // derived from it.
        PluginPanel panel = new PluginPanel(new PluginContext(), tag, params, new File(dir, "index.html").toURI().toURL());
        PluginFrame frame = new PluginFrame(panel);
        frames.add(frame);
        frame.setVisible(true);
        panel.resizeEmbedBox(120, 80);
        panel.loadApplet();
        return panel;
    }

    /**
     * Checks the condition every 20 ms and fails the test once 10 seconds pass without it holding.
     * A condition that is already true returns at once.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void waitForStatus(String tail) throws InterruptedException {
        // Only the latest output matters, so text printed earlier in the test does not stop the
        // match.
        waitFor(() -> out.toString().endsWith(tail));
    }

    // What the panel paints, read through a Graphics that logs each call.
    static String painted(PluginPanel panel) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log stream is a static setting, so each call points it at a new buffer before
        // painting.
        DebugGraphics.setLogStream(new PrintStream(log, true));
        // A 1x1 image is enough, because only the logged calls are read and never the pixels.
        DebugGraphics g = new DebugGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics());
        // LOG_OPTION writes each Graphics call to the log, with drawn strings in quotes, which is
        // why the tests search for text like "\"Applet loaded.\"".
        g.setDebugOptions(DebugGraphics.LOG_OPTION);
        panel.paint(g);
        return log.toString();
    }

    @Test
    public void embedsAndRunsAnApplet() throws Exception {
        File dir = compiledApplet();
        // The other tests name the class with its ".class" suffix, this one without.
        PluginPanel panel = open(dir, table("greeting", "Hi"), "code", "T");
        waitForStatus("Applet started.\n");
        // The panel's own lines surround the applet's lines: "Initializing applet." comes before
        // init and start, and "Applet started." comes after them.
        assertEquals("Initializing applet.\ninit Hi\nstart\nApplet started.\n", out.toString());
        Applet applet = panel.getApplet();
        assertTrue(panel.isActive());
        assertTrue(applet.isVisible());
        assertEquals(new Rectangle(0, 0, 120, 80), applet.getBounds());
        // T exists only in the temporary folder, so it can only have come through the panel's own
        // loader.
        assertTrue(applet.getClass().getClassLoader() instanceof PluginClassLoader);
    }

    @Test
    public void loadsTheAppletFromAnArchiveRelativeToTheCodebase() throws Exception {
        File classes = compiledApplet();
        File page = Files.createTempDirectory("page").toFile();
        new File(page, "app").mkdir();
        // Packs the contents of the classes folder at the root of app/a.jar, beside the page.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
            "cf", new File(page, "app/a.jar").getPath(), "-C", classes.getPath(), ".");
        // The codebase "app" resolves against the page folder, and the archive list is comma
        // separated. The test passes only if a.jar is still found after missing.jar fails.
        PluginPanel panel = open(page, table(), "codebase", "app", "archive", "missing.jar, a.jar");
        waitForStatus("Applet started.\n");
        assertTrue(panel.isActive());
    }

    @Test
    public void stopsAndStartsOnlyAStoppedApplet() throws Exception {
        PluginPanel panel = open(compiledApplet(), table());
        waitForStatus("Applet started.\n");
        out.reset();
        panel.stopApplet();
        assertFalse(panel.isActive());
        assertTrue(painted(panel).contains("\"Applet loaded.\""));
        // Shrinks the applet by hand to show that startApplet puts back the 120x80 box.
        panel.getApplet().setSize(10, 10);
        panel.startApplet();
        // The second start must add nothing, since the expected output holds a single "start".
        panel.startApplet();
        assertTrue(panel.isActive());
        assertEquals(new Rectangle(0, 0, 120, 80), panel.getApplet().getBounds());
        assertEquals("stop\nstart\nApplet started.\n", out.toString());
    }

    @Test
    public void resizedBoxHoldsThroughLayoutAndRestart() throws Exception {
        PluginPanel panel = open(compiledApplet(), table());
        waitForStatus("Applet started.\n");
        // The parent is the PluginFrame created in open.
        Frame frame = (Frame)panel.getParent();
        panel.resizeEmbedBox(300, 150);
        frame.validate();
        assertEquals(new Rectangle(0, 0, 300, 150), frame.getBounds());
        assertEquals(new Rectangle(0, 0, 300, 150), panel.getApplet().getBounds());
        // A restart must keep the resized 300x150 box, not the 120x80 given in the tag.
        panel.stopApplet();
        panel.startApplet();
        frame.validate();
        assertEquals(new Rectangle(0, 0, 300, 150), panel.getApplet().getBounds());
    }

    @Test
    public void destroyStopsThenDestroysAndInterruptsTheLeftThreads() throws Exception {
        PluginPanel panel = open(compiledApplet(), table());
        waitForStatus("Applet started.\n");
        out.reset();
        panel.destroyApplet();
        waitForStatus("interrupted\n");
        // The thread left by T.start reports its interrupt only after stop and destroy have run.
        assertEquals("stop\ndestroy\ninterrupted\n", out.toString());
        assertNull(panel.getApplet());
        assertTrue(painted(panel).contains("\"Applet destroyed.\""));
    }

    @Test
    public void destroyDuringTheLoadInterruptsIt() throws Exception {
        File dir = compiledApplet();
        // T$Slow's constructor sleeps 20 seconds, longer than waitFor's 10-second limit, so the
        // load is still under way when destroy is called.
        PluginPanel panel = open(dir, table(), "code", "T$Slow.class");
        waitFor(() -> painted(panel).contains("\"Loading applet...\""));
        panel.destroyApplet();
        // Checked without waiting: the "Applet crashed." message is expected as soon as
        // destroyApplet returns.
        assertTrue(painted(panel).contains("\"Applet crashed.\""));
    }

    @Test
    public void paintsWhyNoAppletRuns() throws Exception {
        File dir = compiledApplet();
        // The "fail" parameter makes init throw, and the panel is expected to report a crash and
        // stay inactive.
        PluginPanel crashed = open(dir, table("fail", "yes"));
        // No Missing.class exists in the folder, so the panel is expected to report "Applet not
        // found.".
        PluginPanel missing = open(dir, table(), "code", "Missing.class");
        waitFor(() -> painted(crashed).contains("\"Applet crashed.\""));
        assertFalse(crashed.isActive());
        waitFor(() -> painted(missing).contains("\"Applet not found.\""));
    }

    @Test
    public void servesTheAppletAsStubAndContext() throws Exception {
        File dir = compiledApplet();
        // "greeting" is given both as an attribute and as a parameter. The parameter value "Hi"
        // must win, and lookup must ignore case.
        PluginPanel panel = open(dir, table("greeting", "Hi"), "greeting", "attribute");
        waitForStatus("Applet started.\n");
        Applet applet = panel.getApplet();
        assertEquals("Hi", applet.getParameter("GREETING"));
        // "Width" is not a parameter, so its value comes from the tag attributes.
        assertEquals("120", applet.getParameter("Width"));
        assertEquals(dir.toURI().toURL(), applet.getCodeBase());
        assertEquals(new File(dir, "index.html").toURI().toURL(), applet.getDocumentBase());
        assertTrue(applet.isActive());
        // A resize requested by the applet must reach the embedding panel.
        applet.resize(50, 40);
        assertEquals(50, panel.getWidth());

        out.reset();
        java.applet.AppletContext context = applet.getAppletContext();
        // The context only prints this address; it never fetches it.
        URL other = new URL("http://localhost/other.html");
        context.showDocument(other);
        context.showDocument(other, "_blank");
        assertEquals(other + "\n" + other + " _blank\n", out.toString());

        File png = new File(dir, "a.png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // ImageIcon waits for the image to load, so the 3-pixel width can be read straight away.
        assertEquals(3, new ImageIcon(context.getImage(png.toURI().toURL())).getIconWidth());
        // a.wav is never written, yet a clip object is still expected.
        assertNotNull(context.getAudioClip(new File(dir, "a.wav").toURI().toURL()));

        InputStream stream = new ByteArrayInputStream(new byte[1]);
        context.setStream("k", stream);
        assertSame(stream, context.getStream("k"));
        assertEquals("k", context.getStreamKeys().next());
        // Setting a null stream removes the key, leaving the table empty.
        context.setStream("k", null);
        assertFalse(context.getStreamKeys().hasNext());
    }

    @Test
    public void sharesOneLoaderPerCodebase() throws Exception {
        File dir = compiledApplet();
        PluginPanel first = open(dir, table());
        PluginPanel second = open(dir, table());
        PluginPanel elsewhere = open(compiledApplet(), table());
        waitFor(() -> first.isActive() && second.isActive() && elsewhere.isActive());
        // Both panels use the same folder, so one loader defines T and both applets share one
        // Class object.
        assertSame(first.getApplet().getClass(), second.getApplet().getClass());
        // A second compiled folder is a different codebase, so its T is a distinct class even
        // though it has the same name and bytes.
        assertNotSame(first.getApplet().getClass(), elsewhere.getApplet().getClass());
    }

    @Test
    public void codebaseComesFromTheAttributeElseThePageFolderElseThePage() throws Exception {
        URL page = new URL("file:/site/a/page.html");
        // A relative codebase resolves against the page's folder and gains a trailing slash: "lib"
        // on file:/site/a/page.html gives file:/site/a/lib/.
        assertEquals(new URL("file:/site/a/lib/"), new PluginPanel(null, table("codebase", "lib"), table(), page).getCodeBase());
        assertEquals(new URL("file:/site/lib/"), new PluginPanel(null, table("codebase", "../lib/"), table(), page).getCodeBase());
        // With no codebase attribute, the page's folder is used, and a page address that already
        // ends in '/' is used as it is.
        assertEquals(new URL("file:/site/a/"), new PluginPanel(null, table(), table(), page).getCodeBase());
        URL folder = new URL("file:/site/a/");
        assertEquals(folder, new PluginPanel(null, table(), table(), folder).getCodeBase());
    }

    @Test
    public void loaderInterruptsItsThreadsOnlyAtTheLastRelease() throws Exception {
        // Tested on its own, without a panel, so only grab and release change the user count.
        PluginClassLoader loader = new PluginClassLoader(new URL("file:/site/"));
        Object lock = new Object();
        // Blocked on a monitor, the thread keeps its interrupt flag where the test can read it.
        Thread thread = new Thread(loader.getThreadGroup(), () -> {
            synchronized (lock) {
            }
        });
        // Holding the lock keeps the new thread blocked and alive in the loader's group while the
        // counts change.
        synchronized (lock) {
            thread.start();
            waitFor(() -> thread.getState() == Thread.State.BLOCKED);
            loader.grab();
            loader.grab();
            // The count drops from 2 to 1, so no interrupt is expected yet.
            loader.release();
            assertFalse(thread.isInterrupted());
            // The count reaches 0, and the group's interrupt sets the blocked thread's flag.
            // Leaving the synchronized block then lets the thread finish.
            loader.release();
            assertTrue(thread.isInterrupted());
        }
    }
}
