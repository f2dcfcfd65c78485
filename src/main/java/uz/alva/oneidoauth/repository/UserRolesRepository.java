/*
 * Spring Data JPA repository for user-role links keyed by UUID.
 */
package uz.alva.oneidoauth.repository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.UserRolesEntity;

@Repository
public interface UserRolesRepository extends JpaRepository<UserRolesEntity, UUID> {

    /**
     * Finds the link between one role and one user, and is empty when no such link exists.
     */
    Optional<UserRolesEntity> findByRoleIdAndUserId(UUID roleId, UUID userId);
}
