/*
 * Defines the OAuth2 building blocks that the authorization server wires together: a BCrypt
 * encoder, a JWT converter signed with a configured key, a token store that reads tokens back from
 * the JWT itself, JDBC-backed client details and authorization codes, and an approval handler.
 * Several @Bean methods call each other directly. In a @Configuration class those calls go through
 * the container, so each returns the one shared bean rather than a new instance.
 */
package uz.alva.oneidoauth.config.oauthserver;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.provider.approval.TokenStoreUserApprovalHandler;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.request.DefaultOAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultUserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.UserAuthenticationConverter;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

@Configuration
public class CustomConfigurations {
    private final static Logger logger  =  LogManager.getLogger("ServiceLogger");
    private final DataSource dataSource;
    private final UserDetailsService userDetailsService;
    /**
     * Both keys must be present in the configuration, or startup fails on the unresolved
     * placeholder.
     */
    @Value(value = "${custom.jwt.signingKey}")
    private String signingKey;

    @Value(value = "${custom.jwt.verifierKey}")
    private String verifierKey;

    public CustomConfigurations(DataSource dataSource, UserDetailsService userDetailsService) {
        this.dataSource = dataSource;
        this.userDetailsService = userDetailsService;
    }

    /**
     * Uses BCrypt's default strength of 10; stored client secrets must be BCrypt hashes for the
     * checks to match.
     */
    @Bean("encoder")
    public BCryptPasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean("jwtTokenStore")
    public TokenStore jwtTokenStore() {
        // JwtTokenStore persists nothing; reading a token decodes and verifies the JWT value with
        // the converter.
        return new JwtTokenStore(jwtAccessTokenConverter());
    }

    @Bean
    public UserAuthenticationConverter userAuthenticationConverter(){
        DefaultUserAuthenticationConverter defaultUserAuthenticationConverter = new DefaultUserAuthenticationConverter();
        defaultUserAuthenticationConverter.setUserDetailsService(userDetailsService);
        return defaultUserAuthenticationConverter;
    }

    @Bean("jwtAccessTokenConverter")
    public JwtAccessTokenConverter jwtAccessTokenConverter() {
        final JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
        // A plain string key makes the converter sign with HMAC-SHA256 using that string as the
        // shared secret; the same string is set as the verifier, so verification uses that secret
        // too.
        converter.setSigningKey(signingKey);
        converter.setVerifierKey(signingKey);
        ((DefaultAccessTokenConverter) converter.getAccessTokenConverter()).setUserTokenConverter(userAuthenticationConverter());
        return converter;
    }
    /**
     * Primary, so injection of DefaultTokenServices or its token-service interfaces by type picks
     * this bean.
     */
    @Primary
    @Bean("jwtTokenServices")
    public DefaultTokenServices jwtTokenServices() {
        final DefaultTokenServices defaultTokenServices = new DefaultTokenServices();
        defaultTokenServices.setTokenStore(jwtTokenStore());
        // With reuse on, each refresh returns the same refresh token rather than a new one, so its
        // expiry counts from the first issue.
        defaultTokenServices.setSupportRefreshToken(true);
        defaultTokenServices.setReuseRefreshToken(true);
        // Only the JWT converter enhances tokens made by this service, so they carry no userId or
        // EIMZO entries from CustomTokenEnhancer.
        defaultTokenServices.setTokenEnhancer(jwtAccessTokenConverter());
        // Access tokens last 60*60*24*30 = 2,592,000 seconds (30 days) and refresh tokens
        // 2,592,000*3 = 7,776,000 seconds (90 days), both well within int range.
        defaultTokenServices.setAccessTokenValiditySeconds(60 * 60 * 24 * 30);
        defaultTokenServices.setRefreshTokenValiditySeconds(60 * 60 * 24 * 30 * 3);
        return defaultTokenServices;
    }

    /**
     * The returned instance checks client secrets with the BCrypt encoder.
     */
    @Bean("JdbcClientDetailsService")
    public JdbcClientDetailsService clientDetailsService(){
        JdbcClientDetailsService jdbcClientDetailsService = new JdbcClientDetailsService(dataSource);
        jdbcClientDetailsService.setPasswordEncoder(passwordEncoder());
        return jdbcClientDetailsService;
    }

    @Bean("JdbcAuthorizationCodeServices")
    public JdbcAuthorizationCodeServices jdbcAuthorizationCodeServices() {
        // Codes are stored in the oauth_code table and deleted when redeemed, so each code can be
        // exchanged only once.
        return new JdbcAuthorizationCodeServices(dataSource);
    }

    @Bean("CustomTokenStoreUserApprovalHandler")
    public TokenStoreUserApprovalHandler tokenStoreUserApprovalHandler(){
        TokenStoreUserApprovalHandler userApprovalHandler = new TokenStoreUserApprovalHandler();
        userApprovalHandler.setTokenStore(jwtTokenStore());
        userApprovalHandler.setClientDetailsService(clientDetailsService());
        // The request factory reads client details to fill in the client's registered scopes when
        // a request names none.
        userApprovalHandler.setRequestFactory(new DefaultOAuth2RequestFactory(clientDetailsService()));
        return userApprovalHandler;
    }

}
