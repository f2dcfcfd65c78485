/*
 * Shared base for the HTTP tests: it starts the application on a random port, gets admin access
 * tokens by the client-credentials grant, and offers helpers for token requests, bearer-authorized
 * JSON calls, admin calls and creating clients and users. Subclasses chain these helpers. admin
 * fails the test on any non-2xx answer, while call leaves the status to the caller. claims reads a
 * JWT payload without checking its signature, for assertions on token contents.
 */
package uz.alva.oneidoauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Runs the whole service on a random port against the PostgreSQL database and the E-IMZO
 * stand-in that ./run.sh test starts, and calls it over HTTP as its users do.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestSupport {
    /**
     * Admin paths are appended to this prefix, so callers pass them without a leading slash.
     */
    protected static final String ADMIN = "/api/r1/v1/admin/";
    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Appends the first 12 hex digits of a random UUID with its dashes removed, so unique("tag")
     * gives "tag" plus 12 characters.
     */
    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** POST /oauth/token as the client, with the given form fields. */
    protected ResponseEntity<Map> token(String clientId, String secret, String... fields) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // Fields come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        // The client authenticates with HTTP Basic while the fields travel as a form body.
        headers.setBasicAuth(clientId, secret);
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
    }

    /** An admin token of the seeded client, with every scope. */
    protected String adminToken() {
        // A fresh token is requested on every call, so each admin call makes two HTTP requests.
        return (String) token("clientId", "secret", "grant_type", "client_credentials").getBody().get("access_token");
    }

    protected <T> ResponseEntity<T> call(HttpMethod method, String path, String token, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type);
    }

    /**
     * Throws on any non-2xx answer; tests that expect a refusal use call or their own wrapper
     * instead.
     */
    protected Map admin(HttpMethod method, String path, Object body) {
        ResponseEntity<Map> response = call(method, ADMIN + path, adminToken(), body, Map.class);
        if (!response.getStatusCode().is2xxSuccessful()) {
            throw new AssertionError(method + " " + path + " answered " + response);
        }
        return response.getBody();
    }

    /** Creates a client through the admin API; roles are name to isDefault. */
    protected Map createClient(String name, List<String> scope, boolean autoapprove, Map<String, Boolean> roles) {
        // All four grant types and the callback URI are granted so every grant test can use a
        // client made here; the role map becomes a list of name and isDefault objects, empty when
        // the map is.
        return admin(HttpMethod.POST, "oauth-clients", Map.of(
                "name", name,
                "description", "test client",
                "scope", scope,
                "authorizedGrantTypes", List.of("password", "refresh_token", "authorization_code", "client_credentials"),
                "resource_ids", List.of("resourceId"),
                "webServerRedirectUri", "http://localhost/callback",
                "authorities", List.of(),
                "info", "info",
                "autoapprove", autoapprove,
                "roles", roles.entrySet().stream().map(r -> Map.of("name", r.getKey(), "isDefault", r.getValue())).toArray()));
    }

    protected Map createUser(String username, String password) {
        return admin(HttpMethod.POST, "user", Map.of("firstname", "Ali", "lastname", username,
                "username", username, "password", password, "email", username + "@test.uz", "accountNonLocked", true));
    }

    protected static Map claims(String jwt) throws Exception {
        // Decodes only the payload, the second dot-separated segment, from base64url; the
        // signature is not checked.
        return JSON.readValue(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), Map.class);
    }

    protected static String text(Map body, String key) {
        // A missing key gives the string "null", not null.
        return String.valueOf(body.get(key));
    }

    protected static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
