/*
 * Serves REST endpoints under /api/r1/v1/admin/user-role for listing, attaching and detaching a
 * user's roles, each one delegating to UserRoleService. Ids come as required UUID request
 * parameters, not path variables.
 */
package uz.alva.oneidoauth.controller;

import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;
import uz.alva.oneidoauth.dto.oauth2.UserRolesResponse;
import uz.alva.oneidoauth.service.UserRoleService;

@RestController
@RequestMapping("/api/r1/v1/admin/user-role")
public class AdminUserRoleController {
    private final UserRoleService userRoleService;

    public AdminUserRoleController(UserRoleService userRoleService) {
        this.userRoleService = userRoleService;
    }

    /**
     * GET needs the read scope; the page index is zero-based, so page=0&size=5 lists the first
     * five roles attached to the user.
     */
    @GetMapping
    public Page<UserRolesResponse> getUserAttachedRoles(@RequestParam("userId") UUID userId, @RequestParam("page") int pageIndex, @RequestParam("size") int pageSize) {
        return userRoleService.getUserAttachedRoles(userId, PageRequest.of(pageIndex, pageSize));
    }

    /**
     * Attach and detach are PUT requests, so they need the update scope, and each needs both
     * userId and roleId.
     */
    @PutMapping("attach")
    public MessageResponse attach(@RequestParam("userId") UUID userId, @RequestParam("roleId") UUID roleId) {
        return userRoleService.attach(userId, roleId);
    }

    @PutMapping("detach")
    public MessageResponse detach(@RequestParam("userId") UUID userId, @RequestParam("roleId") UUID roleId) {
        return userRoleService.detach(userId, roleId);
    }
}
