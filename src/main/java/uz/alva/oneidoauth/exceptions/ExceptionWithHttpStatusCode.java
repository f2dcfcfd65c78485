/*
 * Runtime exception carrying a message key and an HTTP status, which ErrorController turns into
 * the response body and status.
 */
package uz.alva.oneidoauth.exceptions;

public class ExceptionWithHttpStatusCode extends RuntimeException {

    private String messageKey;

    /**
     * Stays 400 for every constructor except the one taking a status.
     */
    private Integer status = 400;

    public ExceptionWithHttpStatusCode(String messageKey, Integer status) {
        super(messageKey);
        this.messageKey = messageKey;
        this.status = status;
    }

    public ExceptionWithHttpStatusCode() {
        super();
    }

    public ExceptionWithHttpStatusCode(String messageKey) {
        super(messageKey);
        this.messageKey = messageKey;
    }

    public ExceptionWithHttpStatusCode(String messageKey, Throwable cause) {
        super(messageKey, cause);
        this.messageKey = messageKey;
    }

    /**
     * Leaves messageKey null, so getMessage returns null even though the superclass stores the
     * cause's text.
     */
    public ExceptionWithHttpStatusCode(Throwable cause) {
        super(cause);
    }

    public ExceptionWithHttpStatusCode(String messageKey, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(messageKey, cause, enableSuppression, writableStackTrace);
        this.messageKey = messageKey;
    }

    /**
     * Returns the mutable key instead of the superclass message, so setMessageKey changes what
     * callers see.
     */
    @Override
    public String getMessage() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
