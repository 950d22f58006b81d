import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Booklet extends MIDlet implements Runnable {

    public static MIDlet midlet;
    public static Display display = null;
    private SplashCanvas screen = null;

    public final void startApp () {
        if (display == null) {
            midlet = this;
            display = Display.getDisplay(this);

            Library lib = new Library();
            int r = lib.readHeader();

            String splashPng = null;
            if (r > 0) {
                splashPng = Library.resourcePath(r);
            }

            if (lib.hasImages) {
                screen = new SplashCanvas(splashPng, true);
                display.setCurrent(screen);
            } else if (r > 0) {
                screen = new SplashCanvas(splashPng, false);
                display.setCurrent(screen);
            }

            Thread loadingThread = new Thread(this);
            loadingThread.start();
        }
    }

    public final void pauseApp () {
    }

    public final void destroyApp (boolean c) {
    }

    public final void run() {
        long start = System.currentTimeMillis();
        BookletNavigator nav = new BookletNavigator();
        Library.instance.load();

        if (screen != null) {
            boolean loadFailed = screen.loadFailed;

            // keep the splash screen up for at most three seconds
            for (;;) {
                if (loadFailed) break;

                long now = System.currentTimeMillis();
                if (now - start > 3000) break;

                try {
                    Thread.sleep(200);
                } catch (Exception e) {}

                loadFailed = screen.loadFailed;
            }

            screen = null;
        }

        nav.showStart();
    }

}
