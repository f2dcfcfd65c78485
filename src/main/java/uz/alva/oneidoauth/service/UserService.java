/*
 * Manages user accounts: creating, editing, locking and unlocking, changing passwords, a filtered
 * page listing, and fetching one user. Each method that changes a user loads it through findById,
 * which turns a missing id into a 404. It then changes fields, saves, and reads the user again
 * through getById, so the returned UserResponse is built from the stored entity. Every password
 * these methods set is first hashed with the injected BCrypt encoder. Listing builds a JPA
 * Specification from an optional lock flag and optional search text.
 */
package uz.alva.oneidoauth.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.criteria.Predicate;

import org.hibernate.query.criteria.internal.OrderImpl;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.dto.oauth2.MessageResponse;
import uz.alva.oneidoauth.dto.oauth2.UserRequest;
import uz.alva.oneidoauth.dto.oauth2.UserResponse;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.UserRepository;

@Service
public class UserService {

    private final UserRepository userRepository;
    private final BCryptPasswordEncoder passwordEncoder;

    public UserService(UserRepository userRepository, BCryptPasswordEncoder passwordEncoder) {
        this.userRepository = userRepository;
        this.passwordEncoder = passwordEncoder;

        System.out.println(passwordEncoder.encode("password"));
    }

    @Transactional
    public UserResponse create(UserRequest userRequest) {

        if (userRequest.getPassword() == null) {
            throw new ExceptionWithHttpStatusCode("password.not.empty", 400);
        }

        UserEntity userEntity  = new UserEntity(userRequest);

        // Whatever password the entity constructor copied from the request is replaced here, so
        // the value that gets saved is the hash.
        userEntity.setPassword(passwordEncoder.encode(userRequest.getPassword()));

        userEntity = userRepository.save(userEntity);
        // Uses the id returned by save, which may have been generated on insert, and does a fresh
        // lookup to build the response.
        return getById(userEntity.getId());
    }

    @Transactional
    public UserResponse update(UUID id, UserRequest userRequest) {

        UserEntity userEntity = findById(id);

        // Every field below is copied as given, so a null in the request clears that field on the
        // stored user.
        userEntity.setFirstname(userRequest.getFirstname());
        userEntity.setLastname(userRequest.getLastname());
        userEntity.setUsername(userRequest.getUsername());
        userEntity.setEmail(userRequest.getEmail());
        userEntity.setPnfl(userRequest.getPnfl());
        userEntity.setInn(userRequest.getInn());
        userEntity.setUserSettings(userRequest.getUserSettings());
        userEntity.setAccountNonLocked(userRequest.getAccountNonLocked());

        // Password is the one exception to the full overwrite: a null keeps the existing hash, and
        // only a non-null value replaces it.
        if (userRequest.getPassword() != null) {
            userEntity.setPassword(passwordEncoder.encode(userRequest.getPassword()));
        }

        userEntity = userRepository.save(userEntity);
        return getById(userEntity.getId());
    }

    /**
     * Sets the lock flag to false and saves. Calling it on a user who is already locked simply
     * saves the same state again.
     */
    public UserResponse block(UUID id) {

        UserEntity userEntity = findById(id);
        userEntity.setAccountNonLocked(false);

        userEntity = userRepository.save(userEntity);
        return getById(userEntity.getId());
    }

    /**
     * Mirror of block: sets accountNonLocked back to true and returns the refreshed user.
     */
    public UserResponse unBlock(UUID id) {

        UserEntity userEntity = findById(id);
        userEntity.setAccountNonLocked(true);

        userEntity = userRepository.save(userEntity);
        return getById(userEntity.getId());
    }

    @Transactional
    public MessageResponse changePassword(UUID id, String oldPassword, String newPassword) {

        UserEntity userEntity = findById(id);

        // Checks the plain old password against the stored hash. On a mismatch it throws 400
        // before anything is changed or saved.
        if (!passwordEncoder.matches(oldPassword, userEntity.getPassword())) {
            throw new ExceptionWithHttpStatusCode("old.password.incorrect", 400);
        }

        userEntity.setPassword(passwordEncoder.encode(newPassword));
        userRepository.save(userEntity);
        // Returns a fixed "success" message rather than the user, so no account data goes back to
        // the caller.
        return new MessageResponse("success");
    }

    public Page<UserResponse> all(Pageable pageable, Boolean accountNonLocked, String searchText) {
        // The Specification applies the filters and the createdDate ordering, and the Pageable
        // supplies the page size and offset.
        return UserResponse.of(userRepository.findAll(getSpecificationUser(accountNonLocked, searchText), pageable));
    }

    public UserResponse getById(UUID id) {
        return UserResponse.of(findById(id));
    }

    private Specification<UserEntity> getSpecificationUser(Boolean accountNonLocked, String searchText) {
        return (root, query, criteriaBuilder) -> {

            final List<Predicate> predicates = new ArrayList<>();
            // The second argument is the ascending flag, so false lists the newest users first.
            query.orderBy(new OrderImpl(root.get("createdDate"), false));

            // A null lock flag adds no lock filter at all.
            if (!Objects.isNull(accountNonLocked))
                predicates.add(criteriaBuilder.equal(root.get("accountNonLocked"), accountNonLocked));

            // With no search text, the collected filters are ANDed. An empty list gives a
            // predicate that matches every row.
            if (Objects.isNull(searchText) || searchText.isEmpty()) {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }

            // The search text is lowercased and wrapped in percent signs, and each column is
            // lowercased too, so "Ali" becomes "%ali%" and matches case-insensitively anywhere in
            // the six columns. The lock filter collected above must hold as well.
            int filters = predicates.size();
            predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("firstname")), "%" + searchText.toLowerCase() + "%"));
            predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("lastname")), "%" + searchText.toLowerCase() + "%"));
            predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("username")), "%" + searchText.toLowerCase() + "%"));
            predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("email")), "%" + searchText.toLowerCase() + "%"));
            predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("pnfl")), "%" + searchText.toLowerCase() + "%"));
            predicates.add(criteriaBuilder.like(criteriaBuilder.lower(root.get("inn")), "%" + searchText.toLowerCase() + "%"));

            Predicate search = criteriaBuilder.or(predicates.subList(filters, predicates.size()).toArray(new Predicate[0]));
            return criteriaBuilder.and(criteriaBuilder.and(predicates.subList(0, filters).toArray(new Predicate[0])), search);
        };
    }

    private UserEntity findById(UUID id) {
        // Shared lookup for every public method. An unknown id always ends the call with 404
        // "user.not.found".
        return userRepository.findById(id).orElseThrow(() -> new ExceptionWithHttpStatusCode("user.not.found", 404));
    }
}
