/*
 * Spring Data JPA repository for users keyed by UUID, with lookups by username or pnfl and
 * Specification-based paged search.
 */
package uz.alva.oneidoauth.repository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.UserEntity;

@Repository
public interface UserRepository extends JpaRepository<UserEntity, UUID> {

    /**
     * A derived query that returns an empty Optional when no user matches; findByPnfl below works
     * the same way.
     */
    Optional<UserEntity> findByUsername(String username);

    Optional<UserEntity> findByPnfl(String pnfl);

    Page<UserEntity> findAll(Specification<UserEntity> spec, Pageable pageable);

}
