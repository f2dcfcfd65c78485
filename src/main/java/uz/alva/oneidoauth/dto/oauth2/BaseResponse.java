package uz.alva.oneidoauth.dto.oauth2;

import java.util.List;

/**
 * Envelope of the error answers: the data, a list of error details and the message keys.
 */
public class BaseResponse<T> {

    private final T data;

    private final List<?> errors;

    private final List<String> messages;

    public BaseResponse(T data, List<?> errors, List<String> messages) {
        this.data = data;
        this.errors = errors;
        this.messages = messages;
    }

    public T getData() {
        return data;
    }

    public List<?> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }
}
