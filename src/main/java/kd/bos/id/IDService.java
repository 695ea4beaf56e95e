package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
    private static final IDService instance = new IDService();
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis() << 16);

    public static IDService get() {
        return instance;
    }

    public long genLongId() {
        return counter.incrementAndGet();
    }
}
