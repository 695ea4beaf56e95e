package kd.bos.mq.rabbit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionLogger {
    private static final Log logger = LogFactory.getLog(ExceptionLogger.class);

    public static void log(String action, Exception e) {
        logger.error(action + " error", e);
    }
}
