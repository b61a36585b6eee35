// Stand-in for the host platform: the business error an operation reports to its caller.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
