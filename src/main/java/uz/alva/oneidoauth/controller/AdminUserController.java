/*
 * Serves REST endpoints under /api/r1/v1/admin/user for creating, updating, blocking, unblocking,
 * reading and listing users and for changing passwords, each one delegating to UserService. userId
 * path variables bind as UUID, so Spring rejects a malformed id before the method runs. The
 * resource server's scope rules apply: PUT needs update, POST write and GET read.
 */
package uz.alva.oneidoauth.controller;

import java.util.UUID;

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

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;
import uz.alva.oneidoauth.dto.oauth2.UserRequest;
import uz.alva.oneidoauth.dto.oauth2.UserResponse;
import uz.alva.oneidoauth.service.UserService;

@RestController
@RequestMapping("/api/r1/v1/admin/user")
public class AdminUserController {
    private final UserService userService;

    public AdminUserController(UserService userService) {
        this.userService = userService;
    }

    @PostMapping
    public UserResponse create(@RequestBody @Valid UserRequest userRequest) {
        return userService.create(userRequest);
    }

    /**
     * Replaces the user's data with the validated body, keyed by the UUID in the path.
     */
    @PutMapping("{userId}")
    public UserResponse update(@PathVariable("userId") UUID userId, @RequestBody @Valid UserRequest userRequest) {
        return userService.update(userId, userRequest);
    }

    /**
     * Block and unblock are separate PUT paths without a body, and both need the update scope.
     */
    @PutMapping("block/{userId}")
    public UserResponse block(@PathVariable("userId") UUID userId) {
        return userService.block(userId);
    }

    @PutMapping("unblock/{userId}")
    public UserResponse unblock(@PathVariable("userId") UUID userId) {
        return userService.unBlock(userId);
    }

    /**
     * Both passwords arrive as required request parameters rather than a body; if either is
     * absent, Spring rejects the request before this method runs.
     */
    @PutMapping("password/{userId}")
    public MessageResponse changePassword(@PathVariable("userId") UUID userId,
                                          @RequestParam("oldPassword") String oldPassword,
                                          @RequestParam("newPassword") String newPassword) {
        return userService.changePassword(userId, oldPassword, newPassword);
    }

    /**
     * Returns the single user with the given UUID, as found by the service.
     */
    @GetMapping("{userId}")
    public UserResponse getById(@PathVariable("userId") UUID userId) {
        return userService.getById(userId);
    }

    /**
     * The page index is zero-based; accountNonLocked and searchText are optional and reach the
     * service as null when omitted. Example: page=1&size=10 asks for users 11 to 20.
     */
    @GetMapping
    public Page<UserResponse> all(@RequestParam("page") int pageIndex,
                                  @RequestParam("size") int pageSize,
                                  @RequestParam(value = "accountNonLocked", required = false) Boolean accountNonLocked,
                                  @RequestParam(value = "searchText", required = false) String searchText) {
        return userService.all(PageRequest.of(pageIndex, pageSize), accountNonLocked, searchText);
    }
}
