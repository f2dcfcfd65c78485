/*
 * The request constructor fills every column but the id, the secret and the additional
 * information, which come from setters or the stored row; the id must be set before any RoleEntity
 * is made for the client, since roles copy it. Spring Data's save asks isNew to choose between
 * persist and merge, and OauthClientDetailsResponse reads the values back out.
 */
package uz.alva.oneidoauth.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.springframework.data.domain.Persistable;

import uz.alva.oneidoauth.dto.oauth2.ListConverter;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;

/**
 * An OAuth client in the table that JdbcClientDetailsService reads; lists are stored comma
 * separated, as it expects. Name, description and info are for the admins only. The client id is
 * assigned, so a client not stored yet is told apart by its missing creation time; it is then
 * persisted, and the roles made for it stay in its list.
 */
@Entity
@Table(name = "oauth_client_details")
public class OauthClientDetailsEntity extends AbstractAuditingEntity implements Persistable<String> {

    /**
     * Assigned by the caller, not generated, which is why isNew cannot test it for null.
     */
    @Id
    @Column(name = "client_id", columnDefinition = "varchar(256) NOT NULL")
    private String clientId;

    /**
     * Holds whatever setClientSecret is given; it has no getter, so responses never read it.
     */
    @Column(name = "client_secret", columnDefinition = "varchar(256) NULL")
    private String clientSecret;

    @Column(name = "resource_ids", columnDefinition = "varchar(256) NULL")
    private String resource_ids;

    @Column(name = "scope", columnDefinition = "varchar(256) NULL")
    private String scope;

    @Column(name = "authorized_grant_types", columnDefinition = "varchar(256) NULL")
    private String authorizedGrantTypes;

    @Column(name = "web_server_redirect_uri", columnDefinition = "varchar(256) NULL")
    private String webServerRedirectUri;

    @Column(name = "authorities", columnDefinition = "varchar(256) NULL")
    private String authorities;

    /**
     * Token lifetimes, passed through as given; null leaves the column empty.
     */
    @Column(name = "access_token_validity")
    private Integer accessTokenValidity;

    @Column(name = "refresh_token_validity")
    private Integer refreshTokenValidity;

    /**
     * Only read here: neither constructor nor any setter writes it, so it changes only through the
     * stored row.
     */
    @Column(name = "additional_information", columnDefinition = "varchar(4096) NULL")
    private String additionalInformation;

    /**
     * Text such as "true" or "false" when built from a request.
     */
    @Column(name = "autoapprove", columnDefinition = "varchar(256) NULL")
    private String autoapprove;

    @Column(name = "name", columnDefinition = "varchar(256) NULL")
    private String name;

    @Column(name = "description", columnDefinition = "text NULL")
    private String description;

    @Column(name = "info", columnDefinition = "text NULL")
    private String info;

    /**
     * Read-only join: insertable and updatable are false, so client_id on each role row comes from
     * RoleEntity.clientId, not from this list, and no cascade is set, so roles added here must be
     * saved on their own.
     */
    @OneToMany
    @JoinColumn(name = "client_id", insertable = false, updatable = false)
    private List<RoleEntity> roleEntities = new ArrayList<>();

    /**
     * For JPA loading only.
     */
    protected OauthClientDetailsEntity() {
    }

    public OauthClientDetailsEntity(OauthClientDetailsRequest request) {
        // Null lists stay null and empty lists become empty text through ListConverter.toString.
        this.resource_ids = ListConverter.toString(request.getResource_ids());
        this.scope = ListConverter.toString(request.getScope());
        this.authorizedGrantTypes = ListConverter.toString(request.getAuthorizedGrantTypes());
        this.webServerRedirectUri = request.getWebServerRedirectUri();
        this.authorities = ListConverter.toString(request.getAuthorities());
        this.accessTokenValidity = request.getAccessTokenValidity();
        this.refreshTokenValidity = request.getRefreshTokenValidity();
        this.info = request.getInfo();
        // Boolean.toString already gives lowercase "true" or "false"; a null autoapprove would
        // throw, so the request must be validated first.
        this.autoapprove = request.getAutoapprove().toString().toLowerCase();
        this.name = request.getName();
        this.description = request.getDescription();
    }

    @Override
    public String getId() {
        return clientId;
    }

    @Override
    public boolean isNew() {
        return getCreatedDate() == null;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Must run before roles are created for this client, since RoleEntity.update copies the id at
     * that moment.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getResource_ids() {
        return resource_ids;
    }

    public void setResource_ids(String resource_ids) {
        this.resource_ids = resource_ids;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getAuthorizedGrantTypes() {
        return authorizedGrantTypes;
    }

    public void setAuthorizedGrantTypes(String authorizedGrantTypes) {
        this.authorizedGrantTypes = authorizedGrantTypes;
    }

    public String getWebServerRedirectUri() {
        return webServerRedirectUri;
    }

    public void setWebServerRedirectUri(String webServerRedirectUri) {
        this.webServerRedirectUri = webServerRedirectUri;
    }

    public String getAuthorities() {
        return authorities;
    }

    public void setAuthorities(String authorities) {
        this.authorities = authorities;
    }

    public Integer getAccessTokenValidity() {
        return accessTokenValidity;
    }

    public void setAccessTokenValidity(Integer accessTokenValidity) {
        this.accessTokenValidity = accessTokenValidity;
    }

    public Integer getRefreshTokenValidity() {
        return refreshTokenValidity;
    }

    public void setRefreshTokenValidity(Integer refreshTokenValidity) {
        this.refreshTokenValidity = refreshTokenValidity;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public String getAutoapprove() {
        return autoapprove;
    }

    public void setAutoapprove(String autoapprove) {
        this.autoapprove = autoapprove;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Returns the live list, so RoleEntity's constructor can add itself to it.
     */
    public List<RoleEntity> getRoleEntities() {
        return roleEntities;
    }
}
