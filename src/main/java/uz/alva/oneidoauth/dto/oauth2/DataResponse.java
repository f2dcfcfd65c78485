package uz.alva.oneidoauth.dto.oauth2;

/**
 * One string value under "data", used both as a request body and as a response.
 */
public class DataResponse {

    private String data;

    public DataResponse() {
    }

    public DataResponse(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
