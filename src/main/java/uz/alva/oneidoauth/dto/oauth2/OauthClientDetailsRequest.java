/*
 * Read-only once bound: the OauthClientDetailsEntity constructor joins its lists into comma text
 * and copies the other values, but it does not read roles.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * An OAuth client as the admin API takes it; the client id and the secret are generated.
 */
public class OauthClientDetailsRequest {

    private String name;

    private String description;

    private List<String> resource_ids;

    private List<String> scope;

    private List<String> authorizedGrantTypes;

    private String webServerRedirectUri;

    private List<String> authorities;

    /**
     * Copied to the entity unchanged; null is allowed and stays null.
     */
    private Integer accessTokenValidity;

    private Integer refreshTokenValidity;

    private String info;

    /**
     * Required because the entity constructor calls toString on it, so a null would throw; true is
     * stored as "true".
     */
    @NotNull
    private Boolean autoapprove;

    /**
     * Required, but may be empty; it is the only field the entity constructor leaves unread.
     */
    @NotNull
    private List<RoleDto> roles;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getResource_ids() {
        return resource_ids;
    }

    public List<String> getScope() {
        return scope;
    }

    public List<String> getAuthorizedGrantTypes() {
        return authorizedGrantTypes;
    }

    public String getWebServerRedirectUri() {
        return webServerRedirectUri;
    }

    public List<String> getAuthorities() {
        return authorities;
    }

    public Integer getAccessTokenValidity() {
        return accessTokenValidity;
    }

    public Integer getRefreshTokenValidity() {
        return refreshTokenValidity;
    }

    public String getInfo() {
        return info;
    }

    public Boolean getAutoapprove() {
        return autoapprove;
    }

    public List<RoleDto> getRoles() {
        return roles;
    }
}
