/*
 * Plain mutable bean with no logic: every field is set and read on its own, nothing is derived
 * from another field, and any field never set stays null.
 */
package uz.alva.oneidoauth.config.resourceserver;

import java.util.Map;

/**
 * What UserHolder keeps for the current request: the bearer token, its claims, and the values
 * read from them.
 */
public class RequestInfo {

    /**
     * The bearer token as text; nothing here checks or parses it.
     */
    private String token;

    /**
     * The raw claim map; setting it does not fill the typed fields below, which must each be set
     * apart.
     */
    private Map<String, ?> claims;

    private String userPhone;

    private String username;

    private String userId;

    private String pnfl;

    private String inn;

    /**
     * A Boolean rather than boolean, so a value never set stays null and is distinct from false.
     */
    private Boolean withEImzo;

    private String clientId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, ?> getClaims() {
        return claims;
    }

    public void setClaims(Map<String, ?> claims) {
        this.claims = claims;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPnfl() {
        return pnfl;
    }

    public void setPnfl(String pnfl) {
        this.pnfl = pnfl;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public Boolean getWithEImzo() {
        return withEImzo;
    }

    public void setWithEImzo(Boolean withEImzo) {
        this.withEImzo = withEImzo;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
