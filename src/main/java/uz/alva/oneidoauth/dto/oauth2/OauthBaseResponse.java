/*
 * Holds a single success flag, set only through the constructor and read through getSuccess.
 */
package uz.alva.oneidoauth.dto.oauth2;

public class OauthBaseResponse {

    private Boolean success;

    public OauthBaseResponse(Boolean success) {
        this.success = success;
    }

    public Boolean getSuccess() {
        return success;
    }

}
