/*
 * Runs one background thread that opens the url, feeds the received bytes into a LineBuffer and
 * passes each complete line to the NmeaParser, whose listener is the app's map canvas. The thread
 * field is the stop signal: run loops only while it still refers to the running thread.
 * reset(false) or shutdown clears it, so the loop exits, while reset(true) only closes the streams
 * and the same thread connects again after its pause. A second start does nothing while a thread
 * exists.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads NMEA sentences from a Bluetooth GPS receiver (btspp:// url) and hands each line to the
 * NmeaParser, whose fixes go to the map. With autoConnectGps a lost connection is opened again.
 */
public final class GpsReader implements Runnable {
    public String url;
    private AppCore app;
    private Thread thread;
    private StreamConnection connection;
    private InputStream input;
    private boolean connected;
    private LineBuffer lines = new LineBuffer();
    private NmeaParser parser = new NmeaParser();

    public GpsReader(AppCore app) {
        this.app = app;
        // The listener is set here, so each fix parsed later goes to the canvas.
        parser.listener = app.canvas;
    }

    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Closes the connection; with reconnect it is opened again, else reading stops. */
    public final synchronized void reset(boolean reconnect) {
        if (!reconnect) {
            // Clearing thread makes run's loop conditions fail; with reconnect the same thread
            // keeps looping.
            thread = null;
        }
        close();
    }

    public final void shutdown() {
        reset(false);
    }

    public final boolean isConnected() {
        return connected;
    }

    private void close() {
        // Cleared before closing, so isConnected reports false at once.
        connected = false;
        try {
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            // Close errors are only logged, and both references are dropped anyway, so the next
            // connect starts fresh.
            MapCanvas.logError(" gpsclose " + e.toString());
        }
        input = null;
        connection = null;
    }

    public final void run() {
        byte[] buffer = new byte[256];
        while (thread == Thread.currentThread()) {
            try {
                connection = (StreamConnection) Connector.open(url);
                input = connection.openInputStream();
                connected = true;
                int count;
                // End of stream leaves this loop the same way an exception does, and both lead to
                // the close and pause below.
                while (thread == Thread.currentThread() && (count = input.read(buffer)) > 0) {
                    lines.append(buffer, count);
                    // One read may hold several lines or part of one; the LineBuffer keeps the
                    // remainder for the next read.
                    while (lines.hasLine()) {
                        parser.parse(lines.takeLine());
                    }
                }
            } catch (Exception e) {
                MapCanvas.logError(" gpsread " + e.toString());
            }
            synchronized (this) {
                // Checked under the lock so that a reset which already stopped this thread is not
                // undone; without autoConnectGps any lost connection ends reading.
                if (thread == Thread.currentThread()) {
                    close();
                    if (!app.autoConnectGps) {
                        thread = null;
                    }
                }
            }
            try {
                // The two-second pause keeps a failing receiver from being reopened in a tight
                // loop; an interrupt ends the thread.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
