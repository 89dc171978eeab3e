import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The online ranking client of the score screens. A request (a ranking page, a submission, a name
 * check) is handed to the worker thread through dispatch; the screens poll it every frame and read
 * its status: -1 while it runs, 0 once done, -2 when the server could not be reached, -100 once
 * cancelled, and otherwise the HTTP code the server answered with.
 *
 * The server is the one the application property Ranking-URL names (BaseMidlet). Every request
 * POSTs plain text lines (UTF-8) to a path of it, and a 200 answer is read as lines too:
 * - /page: name, category, row count, first row (from 1), extra values a row; answers the row
 *   count, the player's best score in the category (0 without one), the extra values a row, then
 *   for each row its rank, score, name and extra values.
 * - /submit: name, number, then for each entry its category, score, count of extra values and the
 *   values; the server keeps the best score of a name in each category.
 * - /check: name, number. Both this and /submit answer 409 when another number holds the name.
 */
public final class EventDispatcher extends BaseMidlet implements Runnable {

    private Vector listeners;
    private Vector eventQueue;
    private int queuedCount;

    /**
     * The worker thread waits on this monitor, the only listener, and every field the two threads
     * share is read and written under it.
     */
    private Object worker;
    /**
     * Path and body of the request the worker has yet to send; path is null when there is none.
     */
    private String path;
    private String body;
    /**
     * Raised by every new request and by close, so that the worker's answer to an earlier one is
     * dropped.
     */
    private int serial;
    /**
     * What the worker got back for the current request, kept until poll hands it over: the status
     * (-1 while there is none) and the answer's lines.
     */
    private int outcome;
    private Vector answer;
    /**
     * True while the current request asks for a ranking page, whose answer poll keeps in page.
     */
    private boolean paging;
    private int status;
    private Vector page;
    /**
     * Entries kept by record for finish and submit: category, score, then the extra values.
     */
    private Vector entries;
    private String playerName;
    /**
     * The ten digits the player enters after the name, saved with it (saveEntry); empty until then.
     */
    private String number;
    private String title;
    private String message;

    public EventDispatcher(final MIDlet midlet) {
        super(midlet);
        this.listeners = new Vector(1, 1);
        this.queuedCount = 0;
        this.eventQueue = new Vector(10, 1);
        this.worker = new Object();
        this.listeners.addElement(this.worker);
        this.status = -1;
        this.outcome = -1;
        this.entries = new Vector();
        this.playerName = "";
        this.number = "";
        this.title = "";
        this.message = "";
        load();
        new Thread(this).start();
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
                el = this.eventQueue.firstElement();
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

    /**
     * The worker: waits until dispatch wakes it with a request, sends it and keeps the answer for
     * poll.
     */
    public void run() {
        while (true) {
            String sending;
            String lines;
            int ticket;
            synchronized (this.worker) {
                while (this.path == null) {
                    try {
                        this.worker.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sending = this.path;
                lines = this.body;
                ticket = this.serial;
                this.path = null;
            }
            int result;
            Vector read = new Vector();
            HttpConnection connection = null;
            try {
                connection = (HttpConnection) Connector.open(serverUrl() + sending);
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream out = connection.openOutputStream();
                out.write(lines.getBytes("UTF-8"));
                out.close();
                result = connection.getResponseCode();
                if (result == HttpConnection.HTTP_OK) {
                    result = 0;
                    InputStream in = connection.openInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b = in.read(); b != -1; b = in.read()) {
                        bytes.write(b);
                    }
                    in.close();
                    String text = new String(bytes.toByteArray(), "UTF-8");
                    for (int i = 0, j; (j = text.indexOf('\n', i)) != -1; i = j + 1) {
                        read.addElement(text.substring(i, j));
                    }
                }
            } catch (Exception e) {
                // No server at the address, no network or no setting
                result = -2;
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            synchronized (this.worker) {
                if (ticket == this.serial) {
                    this.outcome = result;
                    this.answer = read;
                }
            }
        }
    }

    /**
     * Hands the request to the worker: the status is -1 until poll finds the worker's answer.
     */
    private void send(String path, StringBuffer lines, boolean paging) {
        synchronized (this.worker) {
            this.serial++;
            this.path = path;
            this.body = lines.toString();
            this.paging = paging;
            this.outcome = -1;
            this.status = -1;
        }
        dispatch((byte) 0, null);
    }

    /**
     * Asks for count rows of the table of a category, from row first (1 is the top), each with
     * extras extra values.
     */
    public void start(int category, int count, int first, int extras) {
        send("/page", new StringBuffer().append(this.playerName).append('\n').append(category).append('\n').append(count)
                .append('\n').append(first).append('\n').append(extras).append('\n'), true);
    }

    public void requestPage(int category, int count, int first, int extras) {
        start(category, count, first, extras);
    }

    public void startCheck() {
        send("/check", identity(), false);
    }

    /**
     * Sends every entry kept since reset.
     */
    public void finish() {
        submit(0, this.entries.size());
    }

    /**
     * Sends the kept entry of that number, 1 being the first kept.
     */
    public void submit(int entry) {
        submit(entry - 1, entry);
    }

    private void submit(int from, int to) {
        StringBuffer lines = identity();
        for (int i = from; i < to && i < this.entries.size(); i++) {
            int[] entry = (int[]) this.entries.elementAt(i);
            lines.append(entry[0]).append('\n').append(entry[1]).append('\n').append(entry.length - 2).append('\n');
            for (int j = 2; j < entry.length; j++) {
                lines.append(entry[j]).append('\n');
            }
        }
        send("/submit", lines, false);
    }

    private StringBuffer identity() {
        return new StringBuffer().append(this.playerName).append('\n').append(this.number).append('\n');
    }

    public void reset() {
        this.entries.removeAllElements();
    }

    /**
     * Keeps a score of a category for the next finish, with the first count values of extra.
     */
    public void record(int score, int category, int count, int[] extra) {
        int[] entry = new int[2 + count];
        entry[0] = category;
        entry[1] = score;
        System.arraycopy(extra, 0, entry, 2, count);
        this.entries.addElement(entry);
    }

    /**
     * Takes the worker's answer once it has one; a ranking page is kept for the readers below.
     */
    public void poll() {
        synchronized (this.worker) {
            if (this.status == -1 && this.outcome != -1) {
                this.status = this.outcome;
                if (this.paging && this.status == 0) {
                    this.page = this.answer;
                }
            }
        }
    }

    public void pollPage() {
        poll();
    }

    public void pollSubmit() {
        poll();
    }

    public void pollCheck() {
        poll();
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Ends the request: whatever the worker still has for it is dropped; the status and the page
     * stay.
     */
    public void close() {
        synchronized (this.worker) {
            this.serial++;
            this.path = null;
        }
    }

    public void cancel() {
        close();
        this.status = -100;
    }

    public int getCount() {
        return pageNumber(0);
    }

    /**
     * The player's best score in the category of the last page.
     */
    public int getResult() {
        return pageNumber(1);
    }

    public int getRank(int row) {
        return pageNumber(pageRow(row));
    }

    public int getScore(int row) {
        return pageNumber(pageRow(row) + 1);
    }

    public String getName(int row) {
        return (String) this.page.elementAt(pageRow(row) + 2);
    }

    public int[] getExtra(int row) {
        int[] extra = new int[pageNumber(2)];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = pageNumber(pageRow(row) + 3 + i);
        }
        return extra;
    }

    /**
     * The line of a row's rank: the rows follow the three head lines, each 3 lines long plus its
     * extra values.
     */
    private int pageRow(int row) {
        return 3 + row * (3 + pageNumber(2));
    }

    private int pageNumber(int line) {
        return this.page == null ? 0 : Integer.parseInt((String) this.page.elementAt(line));
    }

    public void setName(String name) {
        this.playerName = name;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    /**
     * True once the name and number are saved, here or in an earlier run.
     */
    public boolean hasRecord() {
        return this.number.length() > 0;
    }

    /**
     * Saves the ten digits with the name in the record store "ranking", for the requests and the
     * next runs.
     */
    public void saveEntry(String number) {
        this.number = number;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(this.playerName);
            out.writeUTF(number);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("ranking", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("ranking", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                this.playerName = in.readUTF();
                this.number = in.readUTF();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Hides the dialog's title and message; true when it had either to hide.
     */
    public boolean dismiss() {
        boolean shown = this.title.length() > 0 || this.message.length() > 0;
        this.title = "";
        this.message = "";
        return shown;
    }

}
