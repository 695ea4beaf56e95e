package kd.bos.db.tx;

public interface CommitListener {
    void onCommitted();

    void onRollbacked();
}
