/*
 * Spring Data JPA repository for access-token rows keyed by their UUID, with only the inherited
 * CRUD and paging methods.
 */
package uz.alva.oneidoauth.repository;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.OauthAccessTokenEntity;

@Repository
public interface OauthAccessTokenRepository extends JpaRepository<OauthAccessTokenEntity, UUID> {
}
