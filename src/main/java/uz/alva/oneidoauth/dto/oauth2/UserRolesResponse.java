/*
 * Describes one user's roles for one client, split into default, added and not-added lists of
 * RoleDto. Instances come from the factory, which converts each RoleEntity collection with
 * RoleDto::of, and the setters allow later changes to every field.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import uz.alva.oneidoauth.entity.RoleEntity;

public class UserRolesResponse {

    private UUID userId;

    private String clientId;

    private List<RoleDto> defaultRoles;

    /**
     * Filled from the attachedRoles argument of the factory.
     */
    private List<RoleDto> addedRoles;

    private List<RoleDto> notAddedRoles;

    private UserRolesResponse(UUID userId, String clientId, List<RoleDto> defaultRoles, List<RoleDto> addedRoles, List<RoleDto> notAddedRoles) {
        this.userId = userId;
        this.clientId = clientId;
        this.defaultRoles = defaultRoles;
        this.addedRoles = addedRoles;
        this.notAddedRoles = notAddedRoles;
    }

    /**
     * A null collection leaves its field null rather than an empty list, while an empty collection
     * gives an empty list. For example, attachedRoles holding two entities yields addedRoles of
     * two RoleDto, in the collection's iteration order.
     */
    public static UserRolesResponse of(UUID userId, String clientId, Collection<RoleEntity> defaultRoles, Collection<RoleEntity> attachedRoles, Collection<RoleEntity> notAddedRoles) {
        return new UserRolesResponse(userId,
                clientId,
                defaultRoles != null ? defaultRoles.stream().map(RoleDto::of).collect(Collectors.toList()) : null,
                attachedRoles != null ? attachedRoles.stream().map(RoleDto::of).collect(Collectors.toList()) : null,
                notAddedRoles != null ? notAddedRoles.stream().map(RoleDto::of).collect(Collectors.toList()) : null);
    }


    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<RoleDto> getDefaultRoles() {
        return defaultRoles;
    }

    public void setDefaultRoles(List<RoleDto> defaultRoles) {
        this.defaultRoles = defaultRoles;
    }

    public List<RoleDto> getAddedRoles() {
        return addedRoles;
    }

    public void setAddedRoles(List<RoleDto> addedRoles) {
        this.addedRoles = addedRoles;
    }

    public List<RoleDto> getNotAddedRoles() {
        return notAddedRoles;
    }

    public void setNotAddedRoles(List<RoleDto> notAddedRoles) {
        this.notAddedRoles = notAddedRoles;
    }
}
