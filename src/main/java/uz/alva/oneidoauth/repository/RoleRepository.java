/*
 * Spring Data JPA repository for roles keyed by UUID, with derived queries that filter on the
 * default flag.
 */
package uz.alva.oneidoauth.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.RoleEntity;

@Repository
public interface RoleRepository extends JpaRepository<RoleEntity, UUID> {

    /**
     * Empty unless the role with this id also has the given isDefault value.
     */
    Optional<RoleEntity> findByIdAndIsDefault(UUID id, Boolean isDefault);

    List<RoleEntity> findAllByClientIdAndIsDefault(String clientId, Boolean isDefault);
}
