// The README's example applet: it shows its "greeting" parameter and tells its life on the status line.
public class Hello extends java.applet.Applet {
    public void init() { setBackground(java.awt.Color.yellow); say("init"); }
    public void start() { say("start"); }
    public void stop() { say("stop"); }
    public void destroy() { say("destroy"); }
    public void paint(java.awt.Graphics g) { g.drawString(getParameter("greeting"), 10, 20); }
    void say(String s) { getAppletContext().showStatus(getParameter("greeting") + ": " + s); }
}
