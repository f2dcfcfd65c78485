/*
 * Loads the user for Spring Security in one of two ways, chosen by the eimzo request parameter: a
 * lookup by username, or a signature check of the POST body through EimzoService. On either path,
 * if a caller is already authenticated in the security context, its name is used as a client id.
 * That client's default and attached roles are then set as the user's authorities.
 */
package uz.alva.oneidoauth.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.UserRepository;

@Service("userDetailsService")
public class UserDetailsServiceImpl implements UserDetailsService {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");

    private final UserRepository userRepository;
    private final EimzoService eimzoService;
    private final UserRoleService userRoleService;

    /**
     * Spring injects a proxy that resolves to the request handled by the current thread, which
     * lets this singleton read that request's parameters and body.
     */
    @Autowired
    private HttpServletRequest httpServletRequest;

    public UserDetailsServiceImpl(UserRepository userRepository, EimzoService eimzoService, UserRoleService userRoleService) {
        this.userRepository = userRepository;
        this.eimzoService = eimzoService;
        this.userRoleService = userRoleService;
    }

    @Transactional
    @Override
    public UserDetails loadUserByUsername(String username)
            throws UsernameNotFoundException {
        logger.debug(" username : " + username);
        // A null or empty username is rejected before any lookup, even on the signature path,
        // which otherwise ignores the username.
        if (username != null && !username.isEmpty()) {
            String val = httpServletRequest.getParameter("eimzo");
            UserDetailsImpl userDetails = null;
            // Any value of the eimzo parameter takes the signature path. Values other than "true"
            // fail there instead of falling back to the username lookup.
            if (val != null) {
                userDetails = eimzo(val);
            } else {
                Optional<UserEntity> userEntityOptional = userRepository.findByUsername(username);
                if (userEntityOptional.isEmpty()) {
                    throw new ExceptionWithHttpStatusCode("Имя пользователя или пароль неверен");
                }
                UserEntity userEntity = userEntityOptional.get();
                userDetails = new UserDetailsImpl(userEntity, false);
            }

            // Without an authentication in the context, the returned details keep an empty
            // authority list. RoleEntity is itself a GrantedAuthority, which is why the roles can
            // be copied straight in.
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

            if (authentication != null) {
                Collection<RoleEntity> roles = userRoleService.getUserRolesByClient(userDetails.getUserEntity().getId(), authentication.getName());
                if (roles != null) {
                    userDetails.setGrantedAuthorities(new ArrayList<>(roles));
                }
            }
            return userDetails;
        } else {
            logger.debug("Username cannot be empty ");
            throw new UsernameNotFoundException(
                    "Имя пользователя не может быть пустым ");
        }
    }

    /**
     * Reads the whole body as text, with lines joined by the platform separator, but only for
     * POST; any other method leaves the text null. The parameter must be exactly "true" and the
     * body must have been read, or incorrect.params is thrown. A failed read gives
     * incorrect.params as well.
     */
    private UserDetailsImpl eimzo(String withEImzo) {
        String eimzoText = null;
        if ("POST".equalsIgnoreCase(httpServletRequest.getMethod())) {
            try {
                eimzoText = httpServletRequest.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            } catch (IOException e) {
                throw new ExceptionWithHttpStatusCode("incorrect.params");
            }
        }
        if (Objects.equals(withEImzo, "true") && eimzoText != null) {
            UserEntity userEntity = eimzoService.verifyLogin(eimzoText);
            return new UserDetailsImpl(userEntity, true);
        }
        throw new ExceptionWithHttpStatusCode("incorrect.params");
    }


}
