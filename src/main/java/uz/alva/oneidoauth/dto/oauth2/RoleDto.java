/*
 * Serves both ways: of copies a RoleEntity for output, and input instances are read by
 * RoleEntity.update.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.UUID;

import uz.alva.oneidoauth.entity.RoleEntity;

/**
 * A client's role; a request without an id makes a new role.
 */
public class RoleDto {

    private UUID id;

    private String name;

    /**
     * May be null in input; RoleEntity.update stores null as false.
     */
    private Boolean isDefault;

    public static RoleDto of(RoleEntity entity) {
        RoleDto roleDto = new RoleDto();
        roleDto.id = entity.getId();
        roleDto.name = entity.getName();
        roleDto.isDefault = entity.getIsDefault();
        return roleDto;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }
}
