package uz.alva.oneidoauth;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import uz.alva.oneidoauth.repository.TimedUUIDRepository;
import uz.alva.oneidoauth.service.EimzoService;

class StartTest extends ApiTestSupport {

    @Autowired
    private EimzoService eimzoService;

    @Autowired
    private TimedUUIDRepository timedUUIDRepository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void seededClientGetsATokenThatOpensTheAdminApi() throws Exception {
        ResponseEntity<Map> token = token("clientId", "secret", "grant_type", "client_credentials");
        assertThat(token.getStatusCode()).isEqualTo(HttpStatus.OK);
        String jwt = text(token.getBody(), "access_token");
        assertThat(claims(jwt)).containsEntry("client_id", "clientId");

        ResponseEntity<Map> clients = call(HttpMethod.GET, ADMIN + "oauth-clients?page=0&size=1000", jwt, null, Map.class);
        assertThat(clients.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((List<Map>) clients.getBody().get("content")).anySatisfy(client -> {
            assertThat(client).containsEntry("clientId", "clientId");
            assertThat(client.get("clientSecret")).isNull();
        });

        assertThat(token("clientId", "wrong", "grant_type", "client_credentials").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(rest.getForEntity(ADMIN + "oauth-clients?page=0&size=1", Map.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        ResponseEntity<Map> uuid = rest.getForEntity("/oauth2/util/uuid", Map.class);
        assertThat(uuid.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(text(uuid.getBody(), "data")).matches("[0-9a-f-]{36}");
    }

    @Test
    void cleanupRemovesChallengesOlderThanTenMinutes() {
        String old = eimzoService.getUUID();
        String fresh = eimzoService.getUUID();
        jdbcTemplate.update("update timed_uuid set created_date = ? where id = ?",
                new Date(System.currentTimeMillis() - 11 * 60 * 1000), old);

        eimzoService.clean();

        assertThat(timedUUIDRepository.existsById(old)).isFalse();
        assertThat(timedUUIDRepository.existsById(fresh)).isTrue();
    }
}
