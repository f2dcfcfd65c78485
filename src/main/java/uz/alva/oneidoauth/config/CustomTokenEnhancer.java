/*
 * Adds the authenticated user's id and EIMZO flag to an access token's additional information. In
 * the enhancer chain set up by the authorization server configuration it runs before the JWT
 * converter, so these entries end up inside the signed token.
 */
package uz.alva.oneidoauth.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;

import uz.alva.oneidoauth.service.UserDetailsImpl;

public class CustomTokenEnhancer implements TokenEnhancer {
    private static final Logger logger = LogManager.getLogger(TokenEnhancer.class);
    @Override
    public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        Map<String, Object> additionalInfo = new HashMap<>();
        try{
            // The cast fails for any principal that is not a UserDetailsImpl, for example a
            // client-credentials grant, where the principal is the client id string.
            UserDetailsImpl user = (UserDetailsImpl) authentication.getPrincipal();
            additionalInfo.put("userId", user.getUserEntity().getId());
            additionalInfo.put("EIMZO", user.getWithEImzo());
        }catch (Exception e){
            // Errors are only logged, so the token is still issued carrying whatever entries were
            // put before the failure; the setter that follows replaces any additional information
            // the token already had.
            logger.error(e.getMessage(), e);
        }
        ((DefaultOAuth2AccessToken) accessToken).setAdditionalInformation(additionalInfo);
        return accessToken;
    }
}
