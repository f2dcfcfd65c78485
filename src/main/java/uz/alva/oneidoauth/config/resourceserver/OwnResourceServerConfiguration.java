package uz.alva.oneidoauth.config.resourceserver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestFilter;

@Configuration
@EnableResourceServer
public class OwnResourceServerConfiguration extends ResourceServerConfigurerAdapter {
    private static final Logger logger = LogManager.getLogger("ServiceLogger");
    /**
     * The same literal is what the admin client controller's resources endpoint offers.
     */
    private static final String RESOURCE_ID = "resourceId";
    /**
     * Spring Security OAuth2 expressions, each passing only when the token's scopes include the
     * named one.
     */
    private static final String SECURED_READ_SCOPE = "#oauth2.hasScope('read')";
    private static final String SECURED_WRITE_SCOPE = "#oauth2.hasScope('write')";
    private static final String SECURED_DELETE_SCOPE = "#oauth2.hasScope('delete')";
    private static final String SECURED_UPDATE_SCOPE = "#oauth2.hasScope('update')";
    private static final String SECURED_PATTERN = "/api/r1/**";
    private final JwtAccessTokenConverter jwtAccessTokenConverter;
    private final ResourceServerTokenServices resourceServerTokenServices;

    DefaultTokenServices defaultTokenServices;

    public OwnResourceServerConfiguration(JwtAccessTokenConverter jwtAccessTokenConverter,
                                          ResourceServerTokenServices resourceServerTokenServices) {
        this.jwtAccessTokenConverter = jwtAccessTokenConverter;
        this.resourceServerTokenServices = resourceServerTokenServices;
    }

    @Override
    public void configure(ResourceServerSecurityConfigurer resources) {
        // Registers the resource id with the framework, which uses it when checking incoming
        // tokens.
        resources.resourceId(RESOURCE_ID);
    }


    @Override
    public void configure(HttpSecurity http) throws Exception {
        // requestMatchers limits this chain to the secured pattern, so other paths are not handled
        // by these rules; within it, matchers are tried in order and the first match wins, so POST
        // needs write, DELETE delete and PUT update, while GET and every other method fall through
        // to read. Example: PUT /api/r1/v1/admin/user/block/{id} needs the update scope.
        http
                .requestMatchers()
                .antMatchers(SECURED_PATTERN)
                .and()
                .authorizeRequests()
                .antMatchers(HttpMethod.POST, SECURED_PATTERN).access(SECURED_WRITE_SCOPE)
                .antMatchers(HttpMethod.DELETE, SECURED_PATTERN).access(SECURED_DELETE_SCOPE)
                .antMatchers(HttpMethod.PUT, SECURED_PATTERN).access(SECURED_UPDATE_SCOPE)
                .anyRequest().access(SECURED_READ_SCOPE);
        // Placed after SecurityContextHolderAwareRequestFilter, so it runs inside this chain only
        // for requests under the secured pattern.
        http.addFilterAfter(new CustomFilterAfterAuthentification(jwtAccessTokenConverter, resourceServerTokenServices), SecurityContextHolderAwareRequestFilter.class);
    }
}
