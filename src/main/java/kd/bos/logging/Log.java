package kd.bos.logging;

public interface Log {
    void error(String msg);

    void error(String msg, Throwable t);

    void warn(String msg);
}
