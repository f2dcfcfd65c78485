/*
 * Serves REST endpoints under /api/r1/v1/admin/oauth-clients for creating, updating, reading and
 * listing OAuth client registrations and for regenerating their secrets, each one delegating to
 * OauthClientDetailsService. The path falls under the resource server's secured pattern, so POST
 * requires the write scope, PUT the update scope and GET the read scope.
 */
package uz.alva.oneidoauth.controller;

import java.util.List;

import javax.validation.Valid;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.DataResponse;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsResponse;
import uz.alva.oneidoauth.service.OauthClientDetailsService;

@RestController
@RequestMapping("/api/r1/v1/admin/oauth-clients")
public class AdminOauthClientDetailsController {
    private final OauthClientDetailsService oauthClientDetailsService;

    public AdminOauthClientDetailsController(OauthClientDetailsService oauthClientDetailsService) {
        this.oauthClientDetailsService = oauthClientDetailsService;
    }

    @PostMapping
    public OauthClientDetailsResponse create(@RequestBody @Valid OauthClientDetailsRequest request) {
        return oauthClientDetailsService.create(request);
    }

    /**
     * The client id from the path picks the record and the validated body holds the new values.
     */
    @PutMapping("{clientId}")
    public OauthClientDetailsResponse update(@PathVariable("clientId") String clientId, @RequestBody @Valid OauthClientDetailsRequest request) {
        return oauthClientDetailsService.update(clientId, request);
    }

    /**
     * Takes no body, but as a PUT it still needs the update scope.
     */
    @PutMapping("secret/{clientId}")
    public OauthClientDetailsResponse regenerateSecret(@PathVariable("clientId") String clientId) {
        return oauthClientDetailsService.regenerateSecret(clientId);
    }

    /**
     * Returns the one client with the given id, as found by the service.
     */
    @GetMapping("{clientId}")
    public OauthClientDetailsResponse get(@PathVariable("clientId") String clientId) {
        return oauthClientDetailsService.getByClientId(clientId);
    }

    /**
     * PageRequest.of takes a zero-based page, so page=0&size=20 gives the first 20 clients; a
     * negative page or a size below 1 makes it throw IllegalArgumentException. A missing
     * searchText reaches the service as null.
     */
    @GetMapping
    public Page<OauthClientDetailsResponse> all(@RequestParam("page") int pageIndex,
                                                @RequestParam("size") int pageSize,
                                                @RequestParam(value = "searchText", required = false) String searchText) {
        return oauthClientDetailsService.all(PageRequest.of(pageIndex, pageSize), searchText);
    }

    /**
     * Returns a fixed one-element list holding the same literal that the resource server registers
     * as its resource id.
     */
    @GetMapping("resources")
    public List<DataResponse> all() {

        return List.of(new DataResponse("resourceId"));
    }
}
