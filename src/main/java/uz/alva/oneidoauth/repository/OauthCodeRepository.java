/*
 * Spring Data JPA repository for OauthCodeEntity rows with a String key, using only inherited
 * methods.
 */
package uz.alva.oneidoauth.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.OauthCodeEntity;

@Repository
public interface OauthCodeRepository extends JpaRepository<OauthCodeEntity, String> {
}
