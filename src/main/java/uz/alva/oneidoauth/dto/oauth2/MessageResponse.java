package uz.alva.oneidoauth.dto.oauth2;

/**
 * A bare message, such as "success".
 */
public class MessageResponse {

    private final String message;

    public MessageResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
