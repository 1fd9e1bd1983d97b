package in.calvaza.signbridge.handlers;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

/**
 * Gives this process the foreground before signing, so that a PIN prompt
 * opened by a token's driver comes in front of the desktop app that started
 * us. Where there is no display, both methods do nothing.
 */
public final class ForegroundHelper {

    private static boolean displayAvailable;

    private ForegroundHelper() {
    }

    /** Called once at start: notes whether a display is there. */
    public static void initialize() {
        displayAvailable = !GraphicsEnvironment.isHeadless();
        System.err.println("[ForegroundHelper] display available: " + displayAvailable);
    }

    /**
     * Briefly shows a tiny window of this process in front, which hands the
     * foreground to this process for the prompt that follows.
     */
    public static void bringToForeground() {
        if (!displayAvailable) return;
        try {
            EventQueue.invokeAndWait(() -> {
                Frame frame = new Frame();
                frame.setUndecorated(true);
                frame.setSize(1, 1);
                frame.setAlwaysOnTop(true);
                frame.setVisible(true);
                frame.toFront();
                frame.requestFocus();
                frame.dispose();
            });
        } catch (Exception e) {
            System.err.println("[ForegroundHelper] could not take the foreground: " + e.getMessage());
        }
    }
}
