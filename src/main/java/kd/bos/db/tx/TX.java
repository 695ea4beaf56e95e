package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

// The current thread's transaction: a context opened on first use, ended by commit or rollback.
public class TX {
    private static final AtomicLong ids = new AtomicLong();
    private static final ThreadLocal<TXContext> current = new ThreadLocal<>();

    public static TXContext __getTXContext() {
        TXContext context = current.get();
        if (context == null) {
            context = new TXContext(ids.incrementAndGet());
            current.set(context);
        }
        return context;
    }

    public static void addCommitListener(CommitListener listener) {
        __getTXContext().listeners.add(listener);
    }

    public static void commit() {
        for (CommitListener listener : end()) {
            listener.onCommitted();
        }
    }

    public static void rollback() {
        for (CommitListener listener : end()) {
            listener.onRollbacked();
        }
    }

    private static List<CommitListener> end() {
        List<CommitListener> listeners = __getTXContext().listeners;
        current.remove();
        return listeners;
    }

    public static class TXContext {
        private final long id;
        private final List<CommitListener> listeners = new ArrayList<>();

        TXContext(long id) {
            this.id = id;
        }

        public long id() {
            return id;
        }
    }
}
