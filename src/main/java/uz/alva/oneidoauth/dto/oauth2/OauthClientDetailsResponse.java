/*
 * Built only through the two of factories, which read an OauthClientDetailsEntity field by field;
 * the only setter is for the secret, which stays null unless a caller sets it after generating
 * one. The comma-joined columns come back as lists through ListConverter, and the roles through
 * RoleDto.of, so the result holds no entity references.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;

import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;

/**
 * An OAuth client as the admin API shows it. The stored secret hash is never shown; the plain
 * secret is set only right after it was generated.
 */
public class OauthClientDetailsResponse {

    private String clientId;

    /**
     * Null in every response built by of; set only through setClientSecret.
     */
    private String clientSecret;

    private String name;

    private String description;

    private List<String> resource_ids;

    private List<String> scope;

    private List<String> authorizedGrantTypes;

    private String webServerRedirectUri;

    private List<String> authorities;

    private Integer accessTokenValidity;

    private Integer refreshTokenValidity;

    /**
     * Copied as raw text; unlike the list columns it is not split.
     */
    private String additionalInformation;

    private String autoapprove;

    private String info;

    private List<RoleDto> roles;

    public static OauthClientDetailsResponse of(OauthClientDetailsEntity entity) {
        OauthClientDetailsResponse response = new OauthClientDetailsResponse();
        response.clientId = entity.getClientId();
        response.name = entity.getName();
        response.description = entity.getDescription();
        // Null or empty column text gives an empty list, never null, so clients see [] for an
        // unset value; "read,write" gives [read, write].
        response.resource_ids = ListConverter.toList(entity.getResource_ids());
        response.scope = ListConverter.toList(entity.getScope());
        response.authorizedGrantTypes = ListConverter.toList(entity.getAuthorizedGrantTypes());
        response.webServerRedirectUri = entity.getWebServerRedirectUri();
        response.authorities = ListConverter.toList(entity.getAuthorities());
        response.accessTokenValidity = entity.getAccessTokenValidity();
        response.refreshTokenValidity = entity.getRefreshTokenValidity();
        response.additionalInformation = entity.getAdditionalInformation();
        // Kept as the stored text, such as "true", not parsed back into a Boolean.
        response.autoapprove = entity.getAutoapprove();
        response.info = entity.getInfo();
        // Reading getRoleEntities loads the roles; since @OneToMany loads lazily by default, this
        // needs the persistence context still open.
        response.roles = entity.getRoleEntities().stream().map(RoleDto::of).collect(Collectors.toList());
        return response;
    }

    /**
     * Page.map keeps the page number, size and total count and converts only the content.
     */
    public static Page<OauthClientDetailsResponse> of(Page<OauthClientDetailsEntity> page) {
        return page.map(OauthClientDetailsResponse::of);
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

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

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public String getAutoapprove() {
        return autoapprove;
    }

    public String getInfo() {
        return info;
    }

    public List<RoleDto> getRoles() {
        return roles;
    }
}
