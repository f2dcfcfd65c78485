/*
 * A UserDetailsChecker that rejects nothing: check only logs the user details at info level, so
 * any account passes whatever its locked, expired or enabled flags say.
 */
package uz.alva.oneidoauth.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Component
public class PreAuthenticationChecker implements UserDetailsChecker {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");
    @Override
    public void check(UserDetails toCheck) {
        logger.info(toCheck);
    }
}
