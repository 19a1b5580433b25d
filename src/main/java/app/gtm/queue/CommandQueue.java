package app.gtm.queue;

import java.util.LinkedList;

/**
 * Commands waiting to be sent to the GTM, and the signal that wakes up their sender
 */
public final class CommandQueue<T> {

    private LinkedList<T> commands = new LinkedList<T>();
    private boolean noted = false;

    /**
     * Queue a command and wake up the sender
     */
    public synchronized void add(T command) {
        commands.add(command);
        notifyAll();
    }

    /**
     * @return The oldest queued command, or null
     */
    public synchronized T poll() {
        return commands.poll();
    }

    /**
     * Wake up the sender with no command
     */
    public synchronized void note() {
        noted = true;
        notifyAll();
    }

    /**
     * Wait until something is queued or noted, or ms pass
     *
     * @param ms Milliseconds
     */
    public synchronized void waitFor(long ms) {
        if (commands.isEmpty() && !noted) {
            try {
                wait(ms);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        noted = false;
    }
}
