/*
 * Spring Data queries over OAuth client details keyed by a String id. They cover lookup by client
 * id, paged lists of a user's clients with role collections fetched, one client's roles for a user
 * filtered by the default flag, and Specification-based paged search.
 */
package uz.alva.oneidoauth.repository;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;

@Repository
public interface OauthClientDetailsRepository extends JpaRepository<OauthClientDetailsEntity, String> {

  /**
   * The left join places no condition on roles and does not fetch them, so a client without roles
   * is still found and its role collection loads separately.
   */
  @Query("select o from OauthClientDetailsEntity o left join o.roleEntities r where o.clientId = :clientId")
  Optional<OauthClientDetailsEntity> findByClientId(String clientId);

  //find by userId on UserRolesEntity; each client's roleEntities hold only the roles joined here
  @Query(value = "select distinct o from OauthClientDetailsEntity o " +
          "inner join fetch o.roleEntities r " +
          "inner join r.userRolesEntity ur " +
          "where ur.userId = :userId",
          countQuery = "select count(distinct o) from OauthClientDetailsEntity o " +
                  "inner join o.roleEntities r " +
                  "inner join r.userRolesEntity ur " +
                  "where ur.userId = :userId")
  Page<OauthClientDetailsEntity> findAllUserRolesByUserId(UUID userId, Pageable pageable);

  ///find by userID and clientId on UserRolesEntity

  @Query("select distinct o from OauthClientDetailsEntity o " +
          "inner join fetch o.roleEntities r " +
          "inner join r.userRolesEntity ur " +
          "where ur.userId = :userId and o.clientId = :clientId and r.isDefault = :isDefault")
  Optional<OauthClientDetailsEntity> findUserRolesByUserIdAndClientId(UUID userId, String clientId, Boolean isDefault);

  /**
   * The caller's Specification supplies the filter, and the Pageable supplies the page, size and
   * sort.
   */
  Page<OauthClientDetailsEntity> findAll(Specification<OauthClientDetailsEntity> spec, Pageable pageable);
}
