import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the game: creates the canvas once and runs its loop in a thread of its own.
 */
public final class RouteGameMIDlet extends MIDlet {
    private RouteGameCanvas canvas;

    protected final void startApp() {
        // startApp may run again after a pause; keeping the canvas keeps the game's state.
        if (canvas == null) {
            canvas = new RouteGameCanvas(this);
        }
        // A new loop thread starts only when none runs, so two loops never run at once.
        if (!RouteGameCanvas.isLoopRunning()) {
            new Thread(canvas).start();
        }
    }

    protected final void pauseApp() {
        // no-op
    }

    protected final void destroyApp(boolean unconditional) {
        RouteGameCanvas.stopLoop();
    }
}
