/*
 * Adapts a UserEntity to Spring Security's UserDetails and adds a flag for sign-ins already
 * checked by signature. Username, password and lock state come from the entity, while account
 * expiry, credential expiry and enabled always report true. Authorities start empty and are
 * replaced through setGrantedAuthorities after construction.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import uz.alva.oneidoauth.entity.UserEntity;

public class UserDetailsImpl implements UserDetails {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");
    private static final long serialVersionUID = 1231543543L;
    private static final String EIMZO_PASSWORD = "$2a$10$bA9Y6aKl69hhgvG.tcJGUOSJJKoRYvKrFFWR392xG5O.iMPiEKvBm";
    private final UserEntity userEntity;
    /**
     * Stays empty until setGrantedAuthorities runs. getAuthorities returns this collection itself.
     */
    private Collection<GrantedAuthority> grantedAuthorities = new ArrayList<>();
    private final Boolean withEImzo;

    public UserDetailsImpl(UserEntity userEntity,Boolean withEImzo) {
        this.userEntity = userEntity;
        this.withEImzo = withEImzo;
    }

    public void getMyMethod() {
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return grantedAuthorities;
    }

    public void setGrantedAuthorities(Collection<GrantedAuthority> grantedAuthorities) {
        this.grantedAuthorities = grantedAuthorities;
    }

    @Override
    public String getPassword() {
        // For signature logins the fixed encoded constant is returned instead of the user's stored
        // hash. Boolean.TRUE.equals treats a null flag as false.
        if (Boolean.TRUE.equals(withEImzo)) {
            return EIMZO_PASSWORD;
        }
        return userEntity.getPassword();
    }

    @Override
    public String getUsername() {
        return userEntity.getUsername();
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return userEntity.getAccountNonLocked();
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    public UserEntity getUserEntity() {
        return userEntity;
    }

    public Boolean getWithEImzo() {
        return withEImzo;
    }
}
