/*
 * Input for creating a user: the UserEntity constructor copies every field as is, including the
 * password and the settings map.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.Map;

import javax.validation.constraints.NotNull;

public class UserRequest {

    private String firstname;

    private String lastname;

    private String username;

    /**
     * Passed on to UserEntity unchanged by its constructor.
     */
    private String password;

    private String email;

    private String pnfl;

    private String inn;

    /**
     * Free-form settings; UserEntity stores this map as JSON text.
     */
    private Map<String, Object> userSettings;

    /**
     * Required, so the entity never gets null here from a validated request.
     */
    @NotNull
    private Boolean accountNonLocked;

    /**
     * Leaves every field null; the full constructor sets all nine at once.
     */
    public UserRequest() {
    }

    public UserRequest(String firstname, String lastname, String username, String password, String email, String pnfl, String inn, Map<String, Object> userSettings, Boolean accountNonLocked) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.username = username;
        this.password = password;
        this.email = email;
        this.pnfl = pnfl;
        this.inn = inn;
        this.userSettings = userSettings;
        this.accountNonLocked = accountNonLocked;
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

    public String getPassword() {
        return password;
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
