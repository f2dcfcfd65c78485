/*
 * Holds the two ids as plain UUID columns with no entity references, so making one loads neither
 * the user nor the role.
 */
package uz.alva.oneidoauth.entity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Link of one user to one non-default role.
 */
@Entity
@Table(name = "user_roles")
public class UserRolesEntity extends AbstractAuditingEntity {

    @Id
    @GeneratedValue
    @Column(name = "id")
    private UUID id;

    @Column(name = "user_id", nullable = false)
    private UUID userId;

    @Column(name = "role_id", nullable = false)
    private UUID roleId;

    protected UserRolesEntity() {
    }

    /**
     * The only way to set the ids; they have no setters or getters.
     */
    public UserRolesEntity(UUID userId, UUID roleId) {
        this.userId = userId;
        this.roleId = roleId;
    }
}
