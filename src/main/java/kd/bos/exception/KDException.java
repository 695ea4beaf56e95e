package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(ErrorCode code, Object... args) {
        super(code.getCode() + ": " + String.format(code.getMessage(), args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(code.getCode() + ": " + String.format(code.getMessage(), args), cause);
    }
}
