package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TranscationSupport {
    private static final TranscationSupport instance = new TranscationSupport();
    final Map<String, String> records = new ConcurrentHashMap<>();

    public static TranscationSupport instance() {
        return instance;
    }

    public void insert(String routeKey, String xid) {
        records.put(xid, routeKey);
    }

    public void xidRollBack(String xid) {
        records.remove(xid);
    }

    public static boolean longTxDelayStrategyEnable() {
        return Boolean.getBoolean("mq.longtx.delay.strategy");
    }
}
