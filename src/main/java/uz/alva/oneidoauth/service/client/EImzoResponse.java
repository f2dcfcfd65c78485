package uz.alva.oneidoauth.service.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The JSON that the verification server returns inside its SOAP reply; EImzoClient reads the
 * pkcs7Info tree itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EImzoResponse {

    private Boolean success;

    private JsonNode pkcs7Info;

    public Boolean getSuccess() {
        return success;
    }

    public JsonNode getPkcs7Info() {
        return pkcs7Info;
    }
}
