/*
 * Manages OAuth client registrations and their roles: creation, update, secret regeneration,
 * lookup and a searchable paged list. Client ids and secrets come from Utils.generateRandomString,
 * and only a BCrypt hash of the secret is stored. The plain secret therefore appears only in the
 * response of create or regenerateSecret. Writers save the client before its roles and then reload
 * it through getByClientId to build the response. Every lookup by client id throws
 * client.not.found with status 400 when the client is absent.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.criteria.Predicate;

import org.hibernate.query.criteria.internal.OrderImpl;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.config.Utils;
import uz.alva.oneidoauth.dto.oauth2.ListConverter;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsRequest;
import uz.alva.oneidoauth.dto.oauth2.OauthClientDetailsResponse;
import uz.alva.oneidoauth.dto.oauth2.RoleDto;
import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;
import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.OauthClientDetailsRepository;
import uz.alva.oneidoauth.repository.RoleRepository;

@Service
public class OauthClientDetailsService {
    private final OauthClientDetailsRepository oauthClientDetailsRepository;
    private final RoleRepository roleRepository;
    /**
     * Hashes every generated secret; the plain value is never persisted by this class.
     */
    private final BCryptPasswordEncoder passwordEncoder;

    public OauthClientDetailsService(OauthClientDetailsRepository oauthClientDetailsRepository, RoleRepository roleRepository, @Qualifier("encoder") BCryptPasswordEncoder passwordEncoder) {
        this.oauthClientDetailsRepository = oauthClientDetailsRepository;
        this.roleRepository = roleRepository;
        this.passwordEncoder = passwordEncoder;
    }

    /**
     * Runs in one transaction, so a failing role save also rolls back the new client row. The
     * client is saved first, and its roles are then built from that entity. The plain secret is
     * put on the response only after the reload, because the stored column holds just its hash.
     */
    @Transactional
    public OauthClientDetailsResponse create(OauthClientDetailsRequest request) {
        OauthClientDetailsEntity oauthClientDetailsEntity = new OauthClientDetailsEntity(request);
        oauthClientDetailsEntity.setClientId(Utils.generateRandomString());
        String clientSecret = Utils.generateRandomString();
        oauthClientDetailsEntity.setClientSecret(passwordEncoder.encode(clientSecret));
        oauthClientDetailsRepository.save(oauthClientDetailsEntity);
        // Each role in the request is saved as a new RoleEntity tied to this client. The request
        // must carry a roles collection, even if it is empty.
        for (RoleDto roleDto : request.getRoles()) {
            roleRepository.save(new RoleEntity(oauthClientDetailsEntity, roleDto));
        }
        OauthClientDetailsResponse res = getByClientId(oauthClientDetailsEntity.getClientId());
        res.setClientSecret(clientSecret);
        return res;
    }

    /**
     * Overwrites the listed fields of an existing client and leaves clientId and the secret hash
     * unchanged. List fields are flattened to strings by ListConverter before storing.
     */
    @Transactional
    public OauthClientDetailsResponse update(String clientId, OauthClientDetailsRequest detailsRequest) {
        OauthClientDetailsEntity oauthClientDetailsEntity = findByClientId(clientId);
        oauthClientDetailsEntity.setResource_ids(ListConverter.toString(detailsRequest.getResource_ids()));
        oauthClientDetailsEntity.setScope(ListConverter.toString(detailsRequest.getScope()));
        oauthClientDetailsEntity.setAuthorizedGrantTypes(ListConverter.toString(detailsRequest.getAuthorizedGrantTypes()));
        oauthClientDetailsEntity.setWebServerRedirectUri(detailsRequest.getWebServerRedirectUri());
        oauthClientDetailsEntity.setAuthorities(ListConverter.toString(detailsRequest.getAuthorities()));
        oauthClientDetailsEntity.setAccessTokenValidity(detailsRequest.getAccessTokenValidity());
        oauthClientDetailsEntity.setRefreshTokenValidity(detailsRequest.getRefreshTokenValidity());
        oauthClientDetailsEntity.setInfo(detailsRequest.getInfo());
        // Autoapprove is stored as a lowercase string, for example TRUE becomes "true". The
        // request requires it, as it does the roles below.
        oauthClientDetailsEntity.setAutoapprove(detailsRequest.getAutoapprove().toString().toLowerCase());
        oauthClientDetailsEntity.setName(detailsRequest.getName());
        oauthClientDetailsEntity.setDescription(detailsRequest.getDescription());
        oauthClientDetailsRepository.save(oauthClientDetailsEntity);
        // Roles are added or edited, never removed, so a role left out of the request stays on the
        // client. A DTO with an id loads that role, and role.not.found (400) is thrown if it is
        // absent. If the loaded role belongs to another client, a new RoleEntity is created
        // instead, so this call cannot edit another client's role. A DTO without an id always
        // creates a new role.
        for (RoleDto roleDto : detailsRequest.getRoles()) {
            RoleEntity roleEntity = new RoleEntity();
            if (roleDto.getId() != null) {
                roleEntity = findByRoleId(roleDto.getId());
                if (!roleEntity.getClientId().equals(oauthClientDetailsEntity.getClientId())) {
                    roleEntity = new RoleEntity();
                }
            }
            roleEntity.update(oauthClientDetailsEntity, roleDto);
            roleRepository.save(roleEntity);
        }
        return getByClientId(oauthClientDetailsEntity.getClientId());
    }

    /**
     * Issues a new random secret and replaces the stored hash, so only the new secret's hash
     * remains. The new plain secret is returned once, on this response.
     */
    @Transactional
    public OauthClientDetailsResponse regenerateSecret(String clientId) {
        OauthClientDetailsEntity oauthClientDetailsEntity = findByClientId(clientId);
        String clientSecret = Utils.generateRandomString();
        oauthClientDetailsEntity.setClientSecret(passwordEncoder.encode(clientSecret));
        oauthClientDetailsRepository.save(oauthClientDetailsEntity);
        OauthClientDetailsResponse res = getByClientId(oauthClientDetailsEntity.getClientId());
        res.setClientSecret(clientSecret);
        return res;
    }

    public OauthClientDetailsResponse getByClientId(String clientId) {
        return OauthClientDetailsResponse.of(findByClientId(clientId));
    }

    /**
     * A null or empty searchText lists every client. Page size and number come from pageable.
     */
    public Page<OauthClientDetailsResponse> all(Pageable pageable, String searchText) {
        return OauthClientDetailsResponse.of(oauthClientDetailsRepository.findAll(
                getSpecificationClient(searchText),
                pageable
        ));
    }

    /**
     * Builds a filter that sorts by createdDate, newest first (OrderImpl with false is
     * descending). With search text, a row matches if any of eight lowercased columns contains the
     * lowercased text. For example, "Api" gives the pattern "%api%", OR'd across clientId,
     * resource_ids, scope and the rest. Without text, the predicate list stays empty, and an AND
     * of nothing matches every row.
     */
    private Specification<OauthClientDetailsEntity> getSpecificationClient(String searchText) {
        return (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<Predicate>();

            query.orderBy(new OrderImpl(root.get("createdDate"), false));
            if (!Objects.isNull(searchText) && !searchText.isEmpty()) {

                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("clientId")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("resource_ids")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("scope")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("authorizedGrantTypes")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("webServerRedirectUri")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("authorities")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("additionalInformation")), "%" + searchText.toLowerCase() + "%"));
                predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("name")), "%" + searchText.toLowerCase() + "%"));

                return criteriaBuilder.or(predicates.toArray(new Predicate[0]));
            } else {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }
        };
    }

    /**
     * Shared by every method that needs an existing client; an unknown id gives client.not.found
     * with status 400.
     */
    private OauthClientDetailsEntity findByClientId(String clientId) {
        return oauthClientDetailsRepository.findByClientId(clientId)
                .orElseThrow(() -> new ExceptionWithHttpStatusCode("client.not.found", 400));
    }

    /**
     * Used by update for DTOs that carry an id; an unknown id gives role.not.found with status
     * 400.
     */
    private RoleEntity findByRoleId(UUID id) {
        return roleRepository.findById(id)
                .orElseThrow(() -> new ExceptionWithHttpStatusCode("role.not.found", 400));
    }


}
