/*
 * A new role is built from its client and a RoleDto and joins the client's role list at once;
 * update rewrites the same three values on an existing role.
 */
package uz.alva.oneidoauth.entity;

import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.springframework.security.core.GrantedAuthority;

import uz.alva.oneidoauth.dto.oauth2.RoleDto;

/**
 * A role of one OAuth client. Default roles go to every user of the client; the others only to
 * the users they are attached to. The role's name is the authority put in the token.
 */
@Entity
@Table(name = "client_role")
public class RoleEntity extends AbstractAuditingEntity implements GrantedAuthority {

    @Id
    @GeneratedValue
    @Column(name = "id")
    private UUID id;

    @Column(name = "client_id", columnDefinition = "varchar(256) NOT NULL")
    private String clientId;

    @Column(name = "is_default", nullable = false)
    private Boolean isDefault;

    @Column(name = "name", columnDefinition = "varchar(256) NOT NULL")
    private String name;

    /**
     * Read-only link to the user rows holding this role through role_id.
     */
    @OneToMany
    @JoinColumn(name = "role_id", insertable = false, updatable = false)
    private List<UserRolesEntity> userRolesEntity;

    public RoleEntity() {
    }

    public RoleEntity(OauthClientDetailsEntity client, RoleDto roleDto) {
        update(client, roleDto);
        // Keeps the in-memory client list current; the join is read-only on the client side, so
        // the role's own clientId is what is saved.
        client.getRoleEntities().add(this);
    }

    public void update(OauthClientDetailsEntity client, RoleDto roleDto) {
        // The client id must already be set, or the role gets null in a NOT NULL column.
        this.clientId = client.getClientId();
        // Null or false in the DTO both store false.
        this.isDefault = Boolean.TRUE.equals(roleDto.getIsDefault());
        this.name = roleDto.getName();
    }

    @Override
    public String getAuthority() {
        return name;
    }

    public UUID getId() {
        return id;
    }

    public String getClientId() {
        return clientId;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public String getName() {
        return name;
    }
}
