import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class EventDispatcher extends BaseMidlet {

    private Vector listeners;
    private Vector eventQueue;
    private int queuedCount;

    public EventDispatcher(final MIDlet midlet) {
        super(midlet);
        this.listeners = new Vector(1, 1);
        this.queuedCount = 0;
        this.eventQueue = new Vector(10, 1);
    }

    /**
     * Every call wakes all listeners. When ten events are already queued, the oldest queued entry
     * moves to the back and is reused, so no new entry is created for this event.
     */
    public final void dispatch(byte eventId, Object eventData) {
        Object el;
        // Only queue changes are made under this lock. Listeners are notified after it is
        // released, so the lock is never held while waiting for another monitor.
        synchronized (this) {
            // Ten is the queue's capacity. queuedCount only grows up to this value, after which
            // entries are recycled.
            if (this.queuedCount >= 10) {
                // queue is full: move the oldest entry to the end instead of allocating
                el = (EmptyHolder) this.eventQueue.firstElement();
                this.eventQueue.removeElementAt(0);
                this.eventQueue.addElement(el);
            } else {
                el = new EmptyHolder(eventId, null);
                this.eventQueue.addElement(el);
                this.queuedCount += 1;
            }
        }

        // wake every listener waiting on its own monitor
        for (int i = 0; i < this.listeners.size(); ++i) {
            el = this.listeners.elementAt(i);
            // notify() requires holding the listener's own monitor, or it throws
            // IllegalMonitorStateException.
            synchronized (el) {
                el.notify();
            }
        }
    }

}
