// Stand-in for the host platform (kd.bos): the platform's unchecked exception, optionally with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    private static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String pattern = code.getMessage() == null ? code.getCode() : code.getMessage();
        return args == null || args.length == 0 ? pattern : String.format(pattern, args);
    }
}
