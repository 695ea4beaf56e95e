import kd.bos.db.tx.TX;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.QueueManager;

public class Example extends PublisherSupport {
    private static final String QUEUE = "example.queue";

    public Example() {
        super(false);
    }

    @Override
    protected void _beginTrans() {
    }

    @Override
    protected void _commitTrans() {
    }

    @Override
    protected void _rollbackTrans() {
    }

    @Override
    public void publish(byte[] bytes) {
        checkPayload(bytes, QUEUE);
        if (isCanPublishMessage(QUEUE)) {
            startDTXAndRegistry(new Message(bytes), QUEUE, "example", getStandardQueue(QUEUE));
        }
    }

    public static void main(String[] args) throws Exception {
        QueueManager.registerQueue("example", QUEUE, new QueueDef(null, false, 1000000), new ConsumerDef(false, 1),
                body -> System.out.println("received " + new String(body)));
        Example publisher = new Example();
        for (String arg : args) {
            publisher.publish(arg.getBytes());
        }
        TX.commit();
        Thread.sleep(1000);
        System.exit(0);
    }
}
