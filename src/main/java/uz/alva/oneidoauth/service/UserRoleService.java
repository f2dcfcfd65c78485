/*
 * Links users to non-default client roles and reports which roles a user has for each client.
 * Default roles are never attached or detached here: getNonDefaultRole rejects them and also
 * serves as the check that the role exists. getUserRolesByClient gives the full authority set for
 * one client, default roles plus the user's attached ones. getUserAttachedRoles gives the same
 * picture paged per client.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;
import uz.alva.oneidoauth.dto.oauth2.UserRolesResponse;
import uz.alva.oneidoauth.entity.OauthClientDetailsEntity;
import uz.alva.oneidoauth.entity.RoleEntity;
import uz.alva.oneidoauth.entity.UserRolesEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.OauthClientDetailsRepository;
import uz.alva.oneidoauth.repository.RoleRepository;
import uz.alva.oneidoauth.repository.UserRolesRepository;

@Service
public class UserRoleService {


    private final UserRolesRepository userRolesRepository;
    private final RoleRepository roleRepository;
    private final OauthClientDetailsRepository oauthClientDetailsRepository;

    public UserRoleService(UserRolesRepository userRolesRepository, RoleRepository roleRepository, OauthClientDetailsRepository oauthClientDetailsRepository) {
        this.userRolesRepository = userRolesRepository;
        this.roleRepository = roleRepository;
        this.oauthClientDetailsRepository = oauthClientDetailsRepository;
    }

    /**
     * Duplicate links are rejected first, with already.attach. After that the role must exist and
     * be non-default, or role.default is thrown. The link stores only the two ids.
     */
    public MessageResponse attach(UUID userId, UUID roleId) {
        if (userRolesRepository.findByRoleIdAndUserId(roleId, userId).isPresent()) {
            throw new ExceptionWithHttpStatusCode("already.attach");
        }
        getNonDefaultRole(roleId);
        UserRolesEntity userRolesEntity = new UserRolesEntity(userId, roleId);
        userRolesRepository.save(userRolesEntity);
        return new MessageResponse("success");
    }

    /**
     * A missing link gives already.detach. The role check still runs when the link exists, so a
     * link to a default role cannot be removed here.
     */
    public MessageResponse detach(UUID userId, UUID roleId) {
        Optional<UserRolesEntity> userRole = userRolesRepository.findByRoleIdAndUserId(roleId, userId);
        if (userRole.isEmpty()) {
            throw new ExceptionWithHttpStatusCode("already.detach");
        }
        getNonDefaultRole(roleId);
        userRolesRepository.delete(userRole.get());
        return new MessageResponse("success");
    }

    /**
     * Pages over the clients from findAllUserRolesByUserId. For each client it collects the
     * default roles, the client's role entities, and the non-default roles not among those
     * entities. For example, non-default roles A, B and C with B in the entity list leave A and C.
     * The page keeps the repository's pageable and total count.
     */
    public Page<UserRolesResponse> getUserAttachedRoles(UUID userId, Pageable pageable) {
        Page<OauthClientDetailsEntity> oauthClientDetails = oauthClientDetailsRepository.findAllUserRolesByUserId(userId, pageable);
        List<UserRolesResponse> userRolesResponses = new ArrayList<>();

        for (OauthClientDetailsEntity entity : oauthClientDetails.getContent()) {
            List<RoleEntity> nonDefaultRoles = roleRepository.findAllByClientIdAndIsDefault(entity.getClientId(), false);
            userRolesResponses.add(
                    UserRolesResponse.of(
                            userId,
                            entity.getClientId(),
                            roleRepository.findAllByClientIdAndIsDefault(entity.getClientId(), true),
                            entity.getRoleEntities(),
                            //all roles - attached list
                            nonDefaultRoles != null ? nonDefaultRoles.stream()
                                    .filter(nonDefaultRole -> {
                                                // Matches by id, with a linear scan over the entity
                                                // list for each candidate role.
                                                for (RoleEntity roleEntity : entity.getRoleEntities()) {
                                                    if (roleEntity.getId().equals(nonDefaultRole.getId()))
                                                        return false;
                                                }
                                                return true;
                                            }
                                    ).collect(Collectors.toList()) : null
                    )
            );
        }
        return new PageImpl<>(userRolesResponses, oauthClientDetails.getPageable(), oauthClientDetails.getTotalElements());
    }


    /**
     * Never returns null: with no default roles and no matching client, the list is empty. Default
     * roles come first, then attached ones. A role found in both appears twice, because nothing
     * removes duplicates.
     */
    public Collection<RoleEntity> getUserRolesByClient(UUID userId, String clientId) {
        List<RoleEntity> defaultRoles = roleRepository.findAllByClientIdAndIsDefault(clientId, true);
        Optional<OauthClientDetailsEntity> client = oauthClientDetailsRepository.findUserRolesByUserIdAndClientId(userId, clientId, false);
        Collection<RoleEntity> attachedRoles = new ArrayList<>();
        if (client.isPresent()) {
            attachedRoles = client.get().getRoleEntities();
        }
        List<RoleEntity> roles = new ArrayList<>();
        if (defaultRoles != null) {
            roles.addAll(defaultRoles);
        }
        if (attachedRoles != null) {
            roles.addAll(attachedRoles);
        }
        return roles;
    }


    /**
     * Returns the role only if it exists and is not default; either failure throws role.default.
     */
    private RoleEntity getNonDefaultRole(UUID roleId) {
        return roleRepository.findByIdAndIsDefault(roleId, false)
                .orElseThrow(() -> new ExceptionWithHttpStatusCode("role.default"));
    }


}
