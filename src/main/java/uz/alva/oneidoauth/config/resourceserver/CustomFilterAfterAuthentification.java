/*
 * Reads the bearer token from the Authorization header on each request, resolves it through the
 * resource-server token services, and stores the token and its converted claim map in the
 * thread-local UserHolder before passing the request on. It then calls each UserHolder accessor
 * once, so every claim value is cached on the request's RequestInfo before any controller runs. A
 * failure at any step is logged and swallowed, and the request continues down the chain with
 * whatever was filled so far.
 */
package uz.alva.oneidoauth.config.resourceserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.web.filter.GenericFilterBean;

public class CustomFilterAfterAuthentification extends GenericFilterBean {
    private static final Logger logger = LogManager.getLogger("ErrorLogger");
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Turns the token and its authentication into the flat claim map that UserHolder's accessors
     * read by key.
     */
    private final JwtAccessTokenConverter accessTokenConverter;
    private final ResourceServerTokenServices resourceServerTokenServices;

    public CustomFilterAfterAuthentification(JwtAccessTokenConverter accessTokenConverter, ResourceServerTokenServices resourceServerTokenServices) {
        this.accessTokenConverter = accessTokenConverter;
        this.resourceServerTokenServices = resourceServerTokenServices;
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Runs before chain.doFilter so downstream code already sees the claims; the casts assume
        // an HTTP request and response.
        fillUserHolder((HttpServletRequest) request, (HttpServletResponse) response);
        chain.doFilter(request, response);
    }

    private void fillUserHolder(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) {
        try {
            // Replaces any RequestInfo left on this pooled thread by an earlier request, so stale
            // claims are never read.
            UserHolder.init();
            UserHolder.getRequestInfoThreadLocal().setToken(request.getHeader("authorization"));

            // substring(7) drops the seven characters of a "Bearer " prefix, e.g. "Bearer abc"
            // becomes "abc"; a missing header gives a null token and a NullPointerException here,
            // which the catch below absorbs.
            OAuth2AccessToken token = resourceServerTokenServices.readAccessToken(UserHolder.getRequestInfoThreadLocal().getToken().substring(7));
            OAuth2Authentication authentication = resourceServerTokenServices.loadAuthentication(token.getValue());
            // Converts to the claim map; without this step every accessor below would find no
            // claims and cache null.
            UserHolder.getRequestInfoThreadLocal().setClaims(accessTokenConverter.convertAccessToken(token, authentication));

            // below work for first calling UserHolder.username()
            UserHolder.username();
            // Each accessor reads its claim on first call and stores the result on the
            // RequestInfo.
            UserHolder.phone();
            UserHolder.userId();
            UserHolder.inn();
            UserHolder.pnfl();
            UserHolder.withEImzo();
            UserHolder.clientId();
        } catch (Throwable e) {
            // Catching Throwable means a missing, short or unreadable token never rejects the
            // request here; access is left to the scope rules of the security chain.
            logger.error(e.getMessage(), e);
        }
    }
}
