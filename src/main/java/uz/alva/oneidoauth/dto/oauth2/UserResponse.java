/*
 * Made only by the of factories, which copy a UserEntity field by field; it has no setters, so a
 * response is fixed once built.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.Map;
import java.util.UUID;

import org.springframework.data.domain.Page;

import uz.alva.oneidoauth.entity.UserEntity;

/**
 * A user as the admin API shows it; the password never leaves the service.
 */
public class UserResponse {

    private UUID id;

    private String firstname;

    private String lastname;

    private String username;

    private String email;

    private String pnfl;

    private String inn;

    private Map<String, Object> userSettings;

    /**
     * May be null if the stored column is null.
     */
    private Boolean accountNonLocked;

    /**
     * Copies nine values; the entity's password and creation time are the ones left out.
     */
    public static UserResponse of(UserEntity entity) {
        UserResponse response = new UserResponse();
        response.id = entity.getId();
        response.firstname = entity.getFirstname();
        response.lastname = entity.getLastname();
        response.username = entity.getUsername();
        response.email = entity.getEmail();
        response.pnfl = entity.getPnfl();
        response.inn = entity.getInn();
        // The settings map as the entity holds it, already parsed from JSON text by the entity's
        // converter.
        response.userSettings = entity.getUserSettings();
        response.accountNonLocked = entity.getAccountNonLocked();
        return response;
    }

    /**
     * Page.map keeps page number, size and total and converts each entity with the single-entity
     * of.
     */
    public static Page<UserResponse> of(Page<UserEntity> page) {
        return page.map(UserResponse::of);
    }

    public UUID getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getPnfl() {
        return pnfl;
    }

    public String getInn() {
        return inn;
    }

    public Map<String, Object> getUserSettings() {
        return userSettings;
    }

    public Boolean getAccountNonLocked() {
        return accountNonLocked;
    }
}
