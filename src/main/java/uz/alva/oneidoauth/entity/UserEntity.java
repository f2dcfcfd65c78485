/*
 * Built from a UserRequest by copying all its values, then changed field by field through setters;
 * the id and creation time are the only values filled on save. The settings map passes through the
 * nested converter on every write and read, so callers work with a plain map while the column
 * holds JSON text.
 */
package uz.alva.oneidoauth.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import uz.alva.oneidoauth.dto.oauth2.UserRequest;

/**
 * A person who signs in, with a password or with E-IMZO. The table is "users" because "user" is
 * reserved in PostgreSQL.
 */
@Entity
@Table(name = "users")
public class UserEntity extends AbstractAuditingEntity {

    /**
     * Generated on insert, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue
    @Column(name = "id")
    private UUID id;

    @Column(name = "firstname")
    private String firstname;

    @Column(name = "lastname")
    private String lastname;

    @Column(name = "username")
    private String username;

    @Column(name = "email")
    private String email;

    /**
     * Holds whatever the request or setPassword gives; no encoding happens in this class.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "pnfl")
    private String pnfl;

    @Column(name = "inn")
    private String inn;

    /**
     * Kept as JSON text, so the entity holds a plain map.
     */
    @Convert(converter = UserSettingsConverter.class)
    @Column(name = "user_settings", columnDefinition = "text")
    private Map<String, Object> userSettings;

    /**
     * A Boolean that may be null when the column is null.
     */
    @Column(name = "account_non_locked")
    private Boolean accountNonLocked;

    /**
     * For JPA loading only.
     */
    protected UserEntity() {
    }

    public UserEntity(UserRequest request) {
        this.firstname = request.getFirstname();
        this.lastname = request.getLastname();
        this.username = request.getUsername();
        this.email = request.getEmail();
        this.password = request.getPassword();
        this.pnfl = request.getPnfl();
        this.inn = request.getInn();
        // Keeps the request's map itself, not a copy.
        this.userSettings = request.getUserSettings();
        this.accountNonLocked = request.getAccountNonLocked();
    }

    public UUID getId() {
        return id;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPnfl() {
        return pnfl;
    }

    public void setPnfl(String pnfl) {
        this.pnfl = pnfl;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public Map<String, Object> getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(Map<String, Object> userSettings) {
        this.userSettings = userSettings;
    }

    public Boolean getAccountNonLocked() {
        return accountNonLocked;
    }

    public void setAccountNonLocked(Boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
    }

    public static class UserSettingsConverter implements AttributeConverter<Map<String, Object>, String> {
        private static final ObjectMapper objectMapper = new ObjectMapper();

        /**
         * A null map stores null; any other map becomes a JSON object, so {lang=uz} becomes
         * {"lang":"uz"}. A map Jackson cannot serialize surfaces as IllegalArgumentException.
         */
        @Override
        public String convertToDatabaseColumn(Map<String, Object> attribute) {
            try {
                return attribute == null ? null : objectMapper.writeValueAsString(attribute);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public Map<String, Object> convertToEntityAttribute(String dbData) {
            try {
                // A null column gives a null map, not an empty one. Nested objects come back as
                // maps and numbers as Jackson's default types, so 5 reads back as an Integer and
                // 5.0 as a Double even if written as other number types.
                return dbData == null ? null : objectMapper.readValue(dbData, new TypeReference<HashMap<String, Object>>() {});
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
