/*
 * Exercises the token endpoint's grants and the resource-server side: password, refresh token,
 * authorization code through a login page and approval form, client credentials limited by scope,
 * token checking and the token-key endpoint. Most tests begin with clientAndUser, which fills the
 * instance fields with a fresh client and a user holding one attached role. JUnit makes a new
 * instance per test, so these fields never carry over. The last test drives
 * CustomFilterAfterAuthentification directly with a re-signed token carrying extra claims and
 * reads back what UserHolder exposes inside the filter chain.
 */
package uz.alva.oneidoauth;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.provider.token.ResourceServerTokenServices;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import uz.alva.oneidoauth.config.resourceserver.CustomFilterAfterAuthentification;
import uz.alva.oneidoauth.config.resourceserver.UserHolder;

class OAuthGrantsTest extends ApiTestSupport {

    /**
     * Used to re-encode and re-sign a token after its claims are extended.
     */
    @Autowired
    private JwtAccessTokenConverter accessTokenConverter;

    /**
     * Parses and validates a token, giving both the token and its authentication.
     */
    @Autowired
    private ResourceServerTokenServices resourceServerTokenServices;

    /** A client with a default role R0 and non-default R1 and R2, and a user with R1 attached. */
    private Map client;
    private String username;
    private String userId;

    /**
     * Must run before clientToken, which reads client; the user gets R1 attached, leaving R2 as
     * the only role it lacks.
     */
    private void clientAndUser() {
        client = createClient(unique("grants"), List.of("read", "write"), false, Map.of("R0", true, "R1", false, "R2", false));
        username = unique("user");
        userId = text(createUser(username, "pass1"), "id");
        String r1 = ((List<Map>) client.get("roles")).stream().filter(r -> "R1".equals(r.get("name"))).findFirst().get().get("id").toString();
        admin(HttpMethod.PUT, "user-role/attach?userId=" + userId + "&roleId=" + r1, null);
    }

    /**
     * Takes name, value pairs, as token does.
     */
    private ResponseEntity<Map> clientToken(String... fields) {
        return token(text(client, "clientId"), text(client, "clientSecret"), fields);
    }

    @Test
    void passwordGrantCarriesTheUserAndItsRoles() throws Exception {
        clientAndUser();
        ResponseEntity<Map> response = clientToken("grant_type", "password", "username", username, "password", "pass1");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        Map claims = claims(text(response.getBody(), "access_token"));
        // EIMZO false marks a password sign-in; scope holds every scope of the client since none
        // was requested.
        assertThat(claims).containsEntry("user_name", username).containsEntry("userId", userId).containsEntry("EIMZO", false);
        assertThat((List<String>) claims.get("scope")).containsExactlyInAnyOrder("read", "write");
        // R0 reaches the token as a default role without being attached, while R2 does not.
        assertThat((List<String>) claims.get("authorities")).containsExactlyInAnyOrder("R0", "R1");

        // A wrong password answers 400 invalid_grant, while an unknown user needs only some 4xx
        // with a fixed localized description.
        ResponseEntity<Map> wrongPassword = clientToken("grant_type", "password", "username", username, "password", "nope");
        assertThat(wrongPassword.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(wrongPassword.getBody()).containsEntry("error", "invalid_grant");
        ResponseEntity<Map> unknownUser = clientToken("grant_type", "password", "username", unique("nobody"), "password", "pass1");
        assertThat(unknownUser.getStatusCode().is4xxClientError()).isTrue();
        assertThat(unknownUser.getBody()).containsEntry("error_description", "Имя пользователя или пароль неверен");
    }

    @Test
    void refreshTokenGivesANewAccessTokenForTheSameUser() throws Exception {
        clientAndUser();
        Map first = clientToken("grant_type", "password", "username", username, "password", "pass1").getBody();
        // Refreshing uses the same client credentials; the new access token differs but names the
        // same user.
        ResponseEntity<Map> refreshed = clientToken("grant_type", "refresh_token", "refresh_token", text(first, "refresh_token"));
        assertThat(refreshed.getStatusCode()).isEqualTo(HttpStatus.OK);
        String access = text(refreshed.getBody(), "access_token");
        assertThat(access).isNotEqualTo(text(first, "access_token"));
        assertThat(claims(access)).containsEntry("user_name", username).containsEntry("userId", userId);
    }

    @Test
    void authorizationCodeGrantSignsInApprovesAndRedeemsTheCode() throws Exception {
        clientAndUser();
        // java.net.http.HttpClient does not follow redirects unless told to, so each Location
        // header can be checked, and the CookieManager keeps the login session between requests as
        // a browser would.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String root = rest.getRootUri();
        String authorize = "/oauth/authorize?response_type=code&client_id=" + text(client, "clientId")
                + "&redirect_uri=http://localhost/callback&scope=read";

        // Unauthenticated, authorize redirects to the login page, which is fetched for its CSRF
        // token before the credentials are posted.
        HttpResponse<String> page = browser.send(get(root + authorize), HttpResponse.BodyHandlers.ofString());
        assertThat(page.headers().firstValue("Location").orElse("")).endsWith("/login");
        page = browser.send(get(root + "/login"), HttpResponse.BodyHandlers.ofString());
        page = browser.send(post(root + "/login", "username=" + username + "&password=pass1&_csrf=" + csrf(page.body())),
                HttpResponse.BodyHandlers.ofString());
        assertThat(page.headers().firstValue("Location").orElse("")).contains("/oauth/authorize");

        // Once signed in, authorize shows the approval form, since the client was created with
        // autoapprove false.
        page = browser.send(get(root + authorize), HttpResponse.BodyHandlers.ofString());
        assertThat(page.body()).contains("user_oauth_approval");
        // Approving read sends the browser to the registered redirect URI with the code.
        page = browser.send(post(root + "/oauth/authorize", "user_oauth_approval=true&scope.read=true&_csrf=" + csrf(page.body())),
                HttpResponse.BodyHandlers.ofString());
        String location = page.headers().firstValue("Location").orElse("");
        assertThat(location).startsWith("http://localhost/callback?code=");

        // No state was sent, so the code is the last parameter and runs to the end of the URI.
        String code = location.substring(location.indexOf("code=") + 5);
        ResponseEntity<Map> token = clientToken("grant_type", "authorization_code", "code", code, "redirect_uri", "http://localhost/callback");
        assertThat(token.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(claims(text(token.getBody(), "access_token"))).containsEntry("user_name", username).containsEntry("userId", userId);
        // Redeeming the same code again is refused, so each code works once.
        assertThat(clientToken("grant_type", "authorization_code", "code", code, "redirect_uri", "http://localhost/callback")
                .getBody()).containsEntry("error", "invalid_grant");
    }

    @Test
    void checkTokenAnswersTheClaimsOfAnIntactTokenOnly() {
        clientAndUser();
        String access = text(clientToken("grant_type", "password", "username", username, "password", "pass1").getBody(), "access_token");
        // The token goes in the query string, and no client credentials are sent.
        ResponseEntity<Map> checked = rest.postForEntity("/oauth/check_token?token=" + access, null, Map.class);
        assertThat(checked.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(checked.getBody()).containsEntry("user_name", username).containsEntry("userId", userId).containsEntry("active", true);

        // the signature's first character: its last one may hold only unused padding bits
        int signature = access.lastIndexOf('.') + 1;
        // Flips that character between A and B so it always differs; a signature starting with "A"
        // starts with "B" afterwards.
        String tampered = access.substring(0, signature) + (access.charAt(signature) == 'A' ? 'B' : 'A') + access.substring(signature + 1);
        ResponseEntity<Map> refused = rest.postForEntity("/oauth/check_token?token=" + tampered, null, Map.class);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).containsEntry("error", "invalid_token");
    }

    @Test
    void readScopeMayOnlyReadTheResourceServer() {
        // Sets client directly instead of calling clientAndUser, since a client_credentials token
        // with only the read scope needs no user.
        client = createClient(unique("reader"), List.of("read"), false, Map.of());
        String read = text(clientToken("grant_type", "client_credentials").getBody(), "access_token");
        // Only the GET gets through; POST, PUT and DELETE answer 403, the POST even though its
        // body lacks the fields a user needs.
        assertThat(call(HttpMethod.GET, ADMIN + "user?page=0&size=1", read, null, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(HttpMethod.POST, ADMIN + "user", read, Map.of("password", "x"), Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.PUT, ADMIN + "user/block/" + java.util.UUID.randomUUID(), read, null, Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.DELETE, ADMIN + "user", read, null, Map.class).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void tokenKeyIsNotHandedToAClient() {
        clientAndUser();
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth(text(client, "clientId"), text(client, "clientSecret"));
        // Authenticated as an ordinary client, the key endpoint answers 403, and the body must not
        // contain the text "signing-key".
        ResponseEntity<String> key = rest.exchange("/oauth/token_key", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(key.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(key.getBody()).doesNotContain("signing-key");
    }

    @Test
    void resourceFilterKeepsEachClaimOfTheTokenApart() throws Exception {
        clientAndUser();
        String access = text(clientToken("grant_type", "password", "username", username, "password", "pass1").getBody(), "access_token");
        // Copies the parsed token so that its additional information can be replaced.
        DefaultOAuth2AccessToken token = new DefaultOAuth2AccessToken(resourceServerTokenServices.readAccessToken(access));
        Map<String, Object> info = new HashMap<>(token.getAdditionalInformation());
        // Adds three claims the password grant did not issue, each with a distinct value, so any
        // mix-up between them shows in the final comparison.
        info.putAll(Map.of("phone", "998901234567", "inn", "123456789", "pnfl", "12345678901234"));
        token.setAdditionalInformation(info);
        // the request is bound to the thread as the servlet container binds it: the user is
        // reloaded from the token through UserDetailsServiceImpl, which reads the request
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        // enhance re-signs the token with the extended claims, so the filter receives a valid
        // token that carries them.
        request.addHeader("authorization", "Bearer "
                + accessTokenConverter.enhance(token, resourceServerTokenServices.loadAuthentication(access)).getValue());

        List<String> seen = new ArrayList<>();
        // The chain lambda runs inside doFilter, so it reads UserHolder while the filter's state
        // is in place; the order of seen matches the expected list.
        new CustomFilterAfterAuthentification(accessTokenConverter, resourceServerTokenServices).doFilter(request,
                new MockHttpServletResponse(), (req, res) -> seen.addAll(Arrays.asList(UserHolder.username(), UserHolder.phone(),
                        UserHolder.userId(), UserHolder.inn(), UserHolder.pnfl(), UserHolder.clientId())));
        // Unbinds the mock request so later code on this thread does not see it.
        RequestContextHolder.resetRequestAttributes();
        assertThat(seen).containsExactly(username, "998901234567", userId, "123456789", "12345678901234", text(client, "clientId"));
    }

    private static HttpRequest get(String url) {
        return HttpRequest.newBuilder(URI.create(url)).GET().build();
    }

    private static HttpRequest post(String url, String form) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
    }

    private static String csrf(String html) {
        // Two alternatives because the name and value attributes may come in either order in the
        // input tag, so group 1 or group 2 holds the token. No match fails with the page in the
        // message. The token is URL-encoded because it is sent in a form body.
        Matcher matcher = Pattern.compile("name=\"_csrf\"[^>]*value=\"([^\"]+)\"|value=\"([^\"]+)\"[^>]*name=\"_csrf\"").matcher(html);
        assertThat(matcher.find()).as("csrf field in %s", html).isTrue();
        return URLEncoder.encode(matcher.group(1) != null ? matcher.group(1) : matcher.group(2), StandardCharsets.UTF_8);
    }
}
