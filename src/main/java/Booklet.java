/*
 * Starts the application: on first start it reads the library header and shows a splash canvas
 * when the header asks for one. It then loads the rest of the library on a background thread. The
 * start view opens once loading is done and the splash has been dismissed or has been up for over
 * three seconds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Booklet extends MIDlet implements Runnable {

    public static MIDlet midlet;
    public static Display display = null;
    private SplashCanvas screen = null;

    public final void startApp () {
        // startApp can be called again after a pause, so the null display guard limits setup to
        // the first call.
        if (display == null) {
            midlet = this;
            display = Display.getDisplay(this);

            Library lib = new Library();
            int splashResId = lib.readHeader();

            String splashPng = null;
            if (splashResId > 0) {
                splashPng = Library.resourcePath(splashResId);
            }

            if (lib.hasImages) {
                screen = new SplashCanvas(splashPng, true);
                display.setCurrent(screen);
            } else if (splashResId > 0) {
                screen = new SplashCanvas(splashPng, false);
                display.setCurrent(screen);
            }

            Thread loadingThread = new Thread(this);
            loadingThread.start();
        }
    }

    public final void pauseApp () {
    }

    public final void destroyApp (boolean unconditional) {
    }

    public final void run() {
        long start = System.currentTimeMillis();
        // The navigator is created before load, because load hands its data to
        // BookletNavigator.instance.
        BookletNavigator nav = new BookletNavigator();
        Library.instance.load();

        if (screen != null) {
            boolean dismissed = screen.dismissed;

            // keep the splash screen up for at most three seconds
            for (;;) {
                if (dismissed) break;

                long now = System.currentTimeMillis();
                if (now - start > 3000) break;

                try {
                    Thread.sleep(200);
                } catch (Exception e) {}

                dismissed = screen.dismissed;
            }

            screen = null;
        }

        nav.showStart();
    }

}
