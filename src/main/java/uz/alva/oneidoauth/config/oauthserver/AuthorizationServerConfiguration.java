/*
 * Configures the Spring Security OAuth2 authorization server from beans defined elsewhere. Client
 * registrations are read from the database, authorization codes are kept through JDBC, and tokens
 * are JWTs. The constructor picks each collaborator by bean qualifier. The framework calls the
 * three configure overrides while it builds the client details service, the token and authorize
 * endpoints, and the endpoint security.
 */
package uz.alva.oneidoauth.config.oauthserver;

import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.approval.UserApprovalHandler;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeServices;
import org.springframework.security.oauth2.provider.code.JdbcAuthorizationCodeServices;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancerChain;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

import uz.alva.oneidoauth.config.CustomTokenEnhancer;

@Configuration
@EnableAuthorizationServer
public class AuthorizationServerConfiguration extends AuthorizationServerConfigurerAdapter {
    private final static Logger logger  =  LogManager.getLogger("ServiceLogger");
    private final DataSource dataSource;
    private final UserDetailsService userDetailsService;
    private final AuthenticationManager authenticationManager;
    /**
     * Used only to check client secrets when clients authenticate at the token endpoint.
     */
    private final BCryptPasswordEncoder passwordEncoder;
    private final TokenStore tokenStore;
    private final DefaultTokenServices defaultTokenServices;

    private final JwtAccessTokenConverter accessTokenConverter;
    private final AuthorizationCodeServices authorizationCodeServices;
    private final UserApprovalHandler userApprovalHandler;

    /**
     * Each qualifier must match a bean name declared in CustomConfigurations, or startup fails;
     * the DataSource carries no qualifier and is resolved by type, here the Hikari pool from
     * DataBaseConfig.
     */
    public AuthorizationServerConfiguration(
                                            DataSource dataSource,
                                            @Qualifier("userDetailsService") UserDetailsService userDetailsService,
                                            @Qualifier("authenticationManagerBean") AuthenticationManager authenticationManager,
                                            @Qualifier("encoder") BCryptPasswordEncoder passwordEncoder,
                                            @Qualifier("jwtTokenStore") TokenStore tokenStore,
                                            @Qualifier("jwtTokenServices") DefaultTokenServices defaultTokenServices,
                                            @Qualifier("jwtAccessTokenConverter") JwtAccessTokenConverter accessTokenConverter,
                                            @Qualifier("JdbcAuthorizationCodeServices") JdbcAuthorizationCodeServices jdbcAuthorizationCodeServices,
                                            @Qualifier("CustomTokenStoreUserApprovalHandler") UserApprovalHandler userApprovalHandler
    ) {
        this.dataSource = dataSource;
        this.userDetailsService = userDetailsService;
        this.authenticationManager = authenticationManager;
        this.passwordEncoder = passwordEncoder;
        this.tokenStore = tokenStore;
        this.defaultTokenServices = defaultTokenServices;
        this.accessTokenConverter = accessTokenConverter;
        // The field is typed to the interface, but the constructor demands the JDBC
        // implementation, so issued codes live in the database and can be redeemed on any instance
        // using the same database.
        this.authorizationCodeServices = jdbcAuthorizationCodeServices;
        this.userApprovalHandler = userApprovalHandler;
    }



    @Override
    public void configure(final ClientDetailsServiceConfigurer clients) throws Exception {
        // Builds a JDBC-backed client details service that reads client ids, secrets, grant types,
        // scopes and redirect URIs from the oauth_client_details table through this DataSource; it
        // is a separate instance from the JdbcClientDetailsService bean.
        clients.jdbc(dataSource);
    }


    @Override
    public void configure(final AuthorizationServerEndpointsConfigurer endpoints) {
        TokenEnhancerChain tokenEnhancerChain = new TokenEnhancerChain();
        // Order matters: CustomTokenEnhancer first puts userId and EIMZO into the additional
        // information, then the JWT converter encodes and signs the token from it. Reversed, the
        // extra fields would be set after the JWT value was built and would not appear inside it.
        tokenEnhancerChain.setTokenEnhancers(List.of(new CustomTokenEnhancer(),  accessTokenConverter));
        // No tokenServices(...) is set, so the endpoints assemble their own token services from
        // the store, enhancer chain and client details given here, rather than using the
        // jwtTokenServices bean. The authenticationManager enables the password grant, and the
        // userDetailsService lets the refresh-token grant reload the user. The approval handler
        // decides whether the user is shown the consent page on the authorize endpoint.
        endpoints
                .authorizationCodeServices(authorizationCodeServices) // code qabul qiladi
                .authenticationManager(authenticationManager)
                .accessTokenConverter(accessTokenConverter)
                .userDetailsService(userDetailsService)
                .tokenStore(tokenStore)
                .tokenEnhancer(tokenEnhancerChain)
                .userApprovalHandler(userApprovalHandler)
        ;
    }

    @Override
    public void configure(final AuthorizationServerSecurityConfigurer oauthServer) {
        // Client secrets are checked with BCrypt, so the stored secrets must be BCrypt hashes. The
        // token-key endpoint is closed, since its key is the symmetric signing key; the check-token
        // endpoint is open to everyone.
        oauthServer
                .passwordEncoder(passwordEncoder)
                .tokenKeyAccess("denyAll()")
                .checkTokenAccess("permitAll()");
    }
}
