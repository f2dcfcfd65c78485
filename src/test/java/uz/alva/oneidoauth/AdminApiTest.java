/*
 * Drives the admin REST API end to end: it creates, updates, lists and refuses OAuth clients,
 * rotates a client secret, manages users through blocking and password change, and attaches and
 * detaches client roles. Each test builds its own clients and users through the ApiTestSupport
 * helpers under a unique tag, so runs against a shared database do not collide. It then checks
 * both the HTTP answers and their effect on token grants. The database is read directly only to
 * confirm what the API never shows, such as stored hashes and rows that must not exist.
 */
package uz.alva.oneidoauth;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

class AdminApiTest extends ApiTestSupport {

    /**
     * Used only for direct reads of the client and user tables, to check values the API never
     * returns.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Unlike admin, returns the raw response without checking its status, so refused calls can be
     * inspected.
     */
    private ResponseEntity<Map> adminCall(HttpMethod method, String path, Object body) {
        return call(method, ADMIN + path, adminToken(), body, Map.class);
    }

    /**
     * Expects the body's "messages" list to hold exactly the one given key and nothing else.
     */
    private static void assertRefused(ResponseEntity<Map> response, HttpStatus status, String messageKey) {
        assertThat(response.getStatusCode()).isEqualTo(status);
        assertThat((List<String>) response.getBody().get("messages")).containsExactly(messageKey);
    }

    /**
     * Finds a role by name in a client's "roles" list; a missing name throws from Optional.get and
     * so fails the test.
     */
    private static String roleId(Map client, String name) {
        return ((List<Map>) client.get("roles")).stream().filter(r -> name.equals(r.get("name"))).findFirst().get().get("id").toString();
    }

    /**
     * Sorted so comparisons do not depend on the order the service returns roles in; roles R1 and
     * R0 give [R0, R1].
     */
    private static List<String> names(Object roles) {
        return ((List<Map>) roles).stream().map(r -> r.get("name").toString()).sorted().collect(Collectors.toList());
    }

    /**
     * Uses the client's own id and plain secret, as returned when the client was created.
     */
    private ResponseEntity<Map> passwordGrant(Map client, String username, String password) {
        return token(text(client, "clientId"), text(client, "clientSecret"), "grant_type", "password", "username", username, "password", password);
    }

    @Test
    void oauthClientsAreCreatedUpdatedListedAndRefusedWhenUnknown() {
        String tag = unique("tag");
        // Created before the main client; the search further down expects it listed second, and
        // its Foreign role is used to probe cross-client role ids.
        Map other = createClient(tag + "-other", List.of("read"), false, Map.of("Foreign", false));
        Map created = createClient(tag + "-main", List.of("read", "write"), true, Map.of("R0", true, "R1", false));
        String clientId = text(created, "clientId");
        assertThat(names(created.get("roles"))).containsExactly("R0", "R1");
        // The stored secret must be a bcrypt hash ("$2a$" prefix) rather than the plain secret the
        // create call handed back, which is still what authenticates the client below.
        assertThat(jdbcTemplate.queryForObject("select client_secret from oauth_client_details where client_id = ?", String.class, clientId))
                .startsWith("$2a$").isNotEqualTo(created.get("clientSecret"));
        assertThat(token(clientId, text(created, "clientSecret"), "grant_type", "client_credentials").getStatusCode()).isEqualTo(HttpStatus.OK);

        // A LinkedHashMap copy because Map.of is immutable and a field is removed from this body
        // later. R1 is named by id to rename it in place. The other client's Foreign role is named
        // by id too, and is expected back as a new role, Moved, with a fresh id, while the other
        // client keeps Foreign. R0 is left out yet still expected afterwards, so roles missing
        // from an update are kept.
        Map update = new LinkedHashMap<>(Map.of("name", tag + "-renamed", "scope", List.of("read"), "autoapprove", false,
                "authorizedGrantTypes", List.of("client_credentials"), "resource_ids", List.of("resourceId"),
                "roles", List.of(Map.of("id", roleId(created, "R1"), "name", "R1-renamed", "isDefault", false),
                        Map.of("id", roleId(other, "Foreign"), "name", "Moved", "isDefault", true))));
        Map updated = admin(HttpMethod.PUT, "oauth-clients/" + clientId, update);
        // autoapprove was sent as a boolean but comes back as the string "false".
        assertThat(updated).containsEntry("name", tag + "-renamed").containsEntry("scope", List.of("read")).containsEntry("autoapprove", "false");
        assertThat(names(updated.get("roles"))).containsExactly("Moved", "R0", "R1-renamed");
        assertThat(roleId(updated, "R1-renamed")).isEqualTo(roleId(created, "R1"));
        assertThat(roleId(updated, "Moved")).isNotEqualTo(roleId(other, "Foreign"));
        assertThat(names(admin(HttpMethod.GET, "oauth-clients/" + text(other, "clientId"), null).get("roles"))).containsExactly("Foreign");

        // Upper-casing the tag checks that the search ignores case; both tagged clients match, the
        // main one expected first.
        List<Map> listed = (List<Map>) admin(HttpMethod.GET, "oauth-clients?page=0&size=10&searchText=" + tag.toUpperCase(), null).get("content");
        assertThat(listed).extracting(c -> c.get("clientId")).containsExactly(clientId, other.get("clientId"));
        // containsExactly holds only while every client in the database uses "resourceId", as
        // createClient does.
        assertThat(call(HttpMethod.GET, ADMIN + "oauth-clients/resources", adminToken(), null, List.class).getBody())
                .containsExactly(Map.of("data", "resourceId"));

        assertRefused(adminCall(HttpMethod.GET, "oauth-clients/" + unique("none"), null), HttpStatus.BAD_REQUEST, "client.not.found");
        // Without autoapprove the same update must be rejected, and its messages must name the
        // missing field.
        update.remove("autoapprove");
        ResponseEntity<Map> invalid = adminCall(HttpMethod.PUT, "oauth-clients/" + clientId, update);
        assertThat(invalid.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(invalid.getBody().get("messages").toString()).contains("autoapprove");
    }

    @Test
    void regeneratedSecretReplacesTheOldOne() {
        // Map.of() gives a client with no roles, which is enough for client_credentials.
        Map created = createClient(unique("secret"), List.of("read"), false, Map.of());
        String clientId = text(created, "clientId");
        // Regenerating answers the new plain secret; the old one must then fail client
        // authentication with 401.
        Map regenerated = admin(HttpMethod.PUT, "oauth-clients/secret/" + clientId, null);
        assertThat(token(clientId, text(regenerated, "clientSecret"), "grant_type", "client_credentials").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(token(clientId, text(created, "clientSecret"), "grant_type", "client_credentials").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void usersAreManagedBlockedAndChangeTheirPassword() {
        Map client = createClient(unique("users"), List.of("read"), false, Map.of());
        String tag = unique("tag");
        // Two users share the tag, so the tag searches below must find both.
        String userId = text(createUser(tag + "a", "old-pass"), "id");
        createUser(tag + "b", "other");
        // Passwords, like client secrets, are stored as bcrypt hashes.
        assertThat(jdbcTemplate.queryForObject("select password from users where id = ?", String.class, UUID.fromString(userId))).startsWith("$2a$");
        // A user without a password is refused with that single message key.
        assertRefused(adminCall(HttpMethod.POST, "user", Map.of("username", unique("nopass"), "accountNonLocked", true)), HttpStatus.BAD_REQUEST, "password.not.empty");
        String noLock = unique("nolock");
        // A missing accountNonLocked is refused by field validation, and the count afterwards
        // shows that no row was written.
        ResponseEntity<Map> noLockCreate = adminCall(HttpMethod.POST, "user", Map.of("username", noLock, "password", "p1"));
        assertThat(noLockCreate.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(noLockCreate.getBody().get("messages").toString()).contains("accountNonLocked");
        assertThat(jdbcTemplate.queryForObject("select count(*) from users where username = ?", Integer.class, noLock)).isZero();

        // The update resends every field, including accountNonLocked, whose absence was refused on
        // create.
        Map updated = admin(HttpMethod.PUT, "user/" + userId, Map.of("firstname", "Vali", "lastname", tag + "a",
                "username", tag + "a", "email", "vali@test.uz", "pnfl", "11122233344455", "accountNonLocked", true));
        // The password must never appear in a user answer.
        assertThat(updated).containsEntry("firstname", "Vali").containsEntry("pnfl", "11122233344455").doesNotContainKey("password");
        assertThat(admin(HttpMethod.GET, "user/" + userId, null)).containsEntry("email", "vali@test.uz");
        // Unknown users answer 404, unlike unknown clients above, which answer 400.
        assertRefused(adminCall(HttpMethod.GET, "user/" + UUID.randomUUID(), null), HttpStatus.NOT_FOUND, "user.not.found");

        assertThat(passwordGrant(client, tag + "a", "old-pass").getStatusCode()).isEqualTo(HttpStatus.OK);
        // Blocking makes the password grant fail with invalid_grant although the password is
        // right; the accountNonLocked=false filter then finds only this user.
        admin(HttpMethod.PUT, "user/block/" + userId, null);
        assertThat(passwordGrant(client, tag + "a", "old-pass").getBody()).containsEntry("error", "invalid_grant");
        assertThat((List<Map>) admin(HttpMethod.GET, "user?page=0&size=10&accountNonLocked=false&searchText=" + tag, null).get("content"))
                .extracting(u -> u.get("id")).containsExactly(userId);
        // Without the filter both tagged users match, with b expected ahead of a.
        assertThat((List<Map>) admin(HttpMethod.GET, "user?page=0&size=10&searchText=" + tag, null).get("content"))
                .extracting(u -> u.get("username")).containsExactly(tag + "b", tag + "a");
        // Unblocking restores the grant with the unchanged password.
        admin(HttpMethod.PUT, "user/unblock/" + userId, null);
        assertThat(passwordGrant(client, tag + "a", "old-pass").getStatusCode()).isEqualTo(HttpStatus.OK);

        // A wrong old password is refused and changes nothing; after the real change only the new
        // password is accepted.
        assertRefused(adminCall(HttpMethod.PUT, "user/password/" + userId + "?oldPassword=wrong&newPassword=new-pass", null),
                HttpStatus.BAD_REQUEST, "old.password.incorrect");
        assertThat(admin(HttpMethod.PUT, "user/password/" + userId + "?oldPassword=old-pass&newPassword=new-pass", null))
                .containsEntry("message", "success");
        assertThat(passwordGrant(client, tag + "a", "new-pass").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(passwordGrant(client, tag + "a", "old-pass").getBody()).containsEntry("error", "invalid_grant");
    }

    @Test
    void attachedRolesReachTheTokenAndTheListing() throws Exception {
        // R0 is the only default role; R1 to R3 reach a user only when attached.
        Map client = createClient(unique("roles"), List.of("read"), false, Map.of("R0", true, "R1", false, "R2", false, "R3", false));
        String username = unique("user");
        String userId = text(createUser(username, "pass1"), "id");
        String attach = "user-role/attach?userId=" + userId + "&roleId=";
        String detach = "user-role/detach?userId=" + userId + "&roleId=";
        admin(HttpMethod.PUT, attach + roleId(client, "R1"), null);
        admin(HttpMethod.PUT, attach + roleId(client, "R3"), null);
        // Attaching a role twice is refused, and so is attaching a default role, which the user
        // holds anyway.
        assertRefused(adminCall(HttpMethod.PUT, attach + roleId(client, "R1"), null), HttpStatus.BAD_REQUEST, "already.attach");
        assertRefused(adminCall(HttpMethod.PUT, attach + roleId(client, "R0"), null), HttpStatus.BAD_REQUEST, "role.default");
        // The token's authorities hold the default R0 although it was never attached, plus the two
        // attached roles.
        assertThat((List<String>) claims(text(passwordGrant(client, username, "pass1").getBody(), "access_token")).get("authorities"))
                .containsExactlyInAnyOrder("R0", "R1", "R3");

        // Entries are per client, splitting roles into default, attached and still attachable
        // ones; exactly one entry, for this client, is expected.
        List<Map> listing = (List<Map>) admin(HttpMethod.GET, "user-role?userId=" + userId + "&page=0&size=10", null).get("content");
        assertThat(listing).hasSize(1);
        assertThat(listing.get(0)).containsEntry("clientId", client.get("clientId"));
        assertThat(names(listing.get(0).get("defaultRoles"))).containsExactly("R0");
        assertThat(names(listing.get(0).get("addedRoles"))).containsExactly("R1", "R3");
        assertThat(names(listing.get(0).get("notAddedRoles"))).containsExactly("R2");

        // After detaching, R3 leaves the token, and a second detach of it is refused.
        admin(HttpMethod.PUT, detach + roleId(client, "R3"), null);
        assertThat((List<String>) claims(text(passwordGrant(client, username, "pass1").getBody(), "access_token")).get("authorities"))
                .containsExactlyInAnyOrder("R0", "R1");
        assertRefused(adminCall(HttpMethod.PUT, detach + roleId(client, "R3"), null), HttpStatus.BAD_REQUEST, "already.detach");
    }
}
