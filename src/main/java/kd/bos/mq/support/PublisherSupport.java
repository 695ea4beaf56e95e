/*
 * Base class for MQ publishers that holds shared per-app controls and helpers; subclasses supply
 * the transaction hooks and call the protected helpers while publishing. Two static maps keyed by
 * app id can switch an app's publishing off, or redirect its queue name to the one in
 * QueueManager's queue-name map. recordMqTrans writes a transaction record for a message and hooks
 * the database transaction so that a rollback undoes it. startDTXAndRegistry registers a message
 * with KdtxSupport, and checkPayload enforces a size limit read from system properties.
 */
package kd.bos.mq.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;

public abstract class PublisherSupport implements MessagePublisher {

    private static Log logger = LogFactory.getLog(PublisherSupport.class);

    /**
     * App id to send flag. Entries are only added, through putIfAbsent, so once an app is disabled
     * it stays disabled for the life of the JVM.
     */
    private static Map<String, Boolean> messageSendController;
    /**
     * App id to redirect flag, filled the same add-only way by $$changePublishMessage.
     */
    private static Map<String, Boolean> messageChangeController;
    static {
        messageSendController = new ConcurrentHashMap<>(8);
        messageChangeController = new ConcurrentHashMap<>(8);
    }

    protected PublisherSupport(boolean isTransactional) {
    }

    /**
     * 开始事务
     */
    protected abstract void _beginTrans();

    /**
     * 提交事务
     */
    protected abstract void _commitTrans();

    /**
     * 回滚事务
     */
    protected abstract void _rollbackTrans();

    @Override
    public void publish(byte[] bytes) {

    }

    @Override
    public void $$publishConfirm(byte[] message) {

    }

    @Override
    public void close() {

    }

    protected static boolean isCanPublishMessage(String queueNameWithAppGroup) {
        // The lookup uses an empty region. A queue with no app id always passes; an app with no
        // entry defaults to TRUE, so publishing is allowed unless $$disablePublishMessage was
        // called for it.
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        String appId = queueDef.getAppid();
        if(appId == null)return true;
        return messageSendController.getOrDefault(appId, Boolean.TRUE);
    }

    protected static boolean isChangePublishMessage(String appId) {
        return messageChangeController.getOrDefault(appId, Boolean.FALSE);
    }

    protected static String getStandardQueue(String queueNameWithAppGroup){
        QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName("", queueNameWithAppGroup);
        if(queueDef.getAppid() == null)return queueNameWithAppGroup;
        if(isChangePublishMessage(queueDef.getAppid())){
            // The redirected name comes from the queue-name map keyed by the app-group name;
            // unflagged apps keep the name they passed in.
            return QueueManager.getQueueNameMap().get(queueNameWithAppGroup);
        }else{
            return queueNameWithAppGroup;
        }
    }

    /**
     * Ids of database transactions that still have an MQ record pending. Several messages in one
     * transaction share a single entry, and the first listener to fire removes it.
     */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();

    protected final void recordMqTrans(String routeKey, Message message) {
        String xid = String.valueOf(IDService.get().genLongId());
        TranscationSupport.instance().insert(routeKey, xid);
        message.setTranscationTag(xid);
        message.setRouteKey(routeKey);
        // Retry count starts at 0 when the long-transaction delay strategy is on and at -1
        // otherwise.
        message.setRetryTimes(TranscationSupport.longTxDelayStrategyEnable() ? 0 : -1);
        // Taken from the current transaction context, so the listener below is tied to the
        // transaction that is open at publish time.
        long dbTxId = TX.__getTXContext().id();
        // Each message registers its own commit listener, so a rollback drops every message's record.
        dbTxIds.add(dbTxId);
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                dbTxIds.remove(dbTxId);
            }

            @Override
            public void onRollbacked() {
                try {
                    // The finally removes the id even when the rollback of the record throws.
                    TranscationSupport.instance().xidRollBack(xid);
                } finally {
                    dbTxIds.remove(dbTxId);
                }
            }
        });
    }

    protected final void startDTXAndRegistry(Message message, String routeKey, String region, String realQueueName) {
        message.setRealQueueName(realQueueName);
        message.setRegion(region);
        message.setRouteKey(routeKey);
        Object ec = KdtxSupport.createSimpleEc(routeKey);
        List<String> biz = new ArrayList<>();
        biz.add(realQueueName);
        // The business key list holds only the real queue name.
        KdtxSupport.register(ec, message, biz);
    }

    protected final void checkPayload(byte[] bytes, String publishQueueName) {
        //恒定带上21字节头部信息
        int limit = Integer.parseInt(System.getProperty("mq.message.payload", "52428800")) + 21;
        if (bytes.length > limit) {
            if (Boolean.parseBoolean(System.getProperty("mq.message.overload.throw", "true"))) {
                throw new KDException(BosErrorCode.mqException, String.format(
                		"message body overload,limit %s bytes,actual %s bytes  ,queue %s",
                        limit, bytes.length,publishQueueName));
            }
            // With mq.message.overload.throw=false, an oversized body is only logged, with the
            // exception attached for its stack, and the method returns normally.
            logger.error("publish0 overload", new KDException(BosErrorCode.mqException, String.format(
            		"message body overload,limit %s bytes,actual %s bytes ,queue %s",
                    limit, bytes.length,publishQueueName)));
        } 

    }

    public static void $$disablePublishMessage(String appid) {
        messageSendController.putIfAbsent(appid, Boolean.FALSE);
    }

    public static void $$changePublishMessage(String appid) {
        messageChangeController.putIfAbsent(appid, Boolean.TRUE);
    }
}
