/*
 * Spring Data JPA repository for client-token rows keyed by their String authentication id, with
 * inherited methods only.
 */
package uz.alva.oneidoauth.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.OauthClientTokenEntity;

@Repository
public interface OauthClientTokenRepository extends JpaRepository<OauthClientTokenEntity, String> {
}
