/*
 * Handles sign-in by signature. getUUID issues a random one-time value and stores it with a
 * timestamp. verifyLogin sends the signed text to EImzoClient and accepts it only if the signed
 * document decodes to one of those stored values. A matched value is deleted so it works once, and
 * the user is then found by PNFL or created. clean runs on a timer to clear stored values by their
 * creation date.
 */
package uz.alva.oneidoauth.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uz.alva.oneidoauth.dto.oauth2.UserRequest;
import uz.alva.oneidoauth.entity.TimedUUIDEntity;
import uz.alva.oneidoauth.entity.UserEntity;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;
import uz.alva.oneidoauth.repository.TimedUUIDRepository;
import uz.alva.oneidoauth.repository.UserRepository;
import uz.alva.oneidoauth.service.client.EImzoClient;
import uz.alva.oneidoauth.service.client.EImzoMainResponse;

@Service
public class EimzoService {
    private final TimedUUIDRepository timedUUIDRepository;
    private final EImzoClient eImzoClient;
    private final UserRepository userRepository;

    public EimzoService(TimedUUIDRepository timedUUIDRepository, EImzoClient eImzoClient, UserRepository userRepository) {
        this.timedUUIDRepository = timedUUIDRepository;
        this.eImzoClient = eImzoClient;
        this.userRepository = userRepository;
    }

    public UserEntity verifyLogin(String encodedText) {

        EImzoMainResponse eimzoResponse = eImzoClient.verify(encodedText);

        // Both flags must be true. A failed call gives error.eimzo, and so does a signature the
        // service reports as unverified.
        if (eimzoResponse.getSuccess() && eimzoResponse.getVerified()) {
            // The signed content must be a value issued by getUUID that has not been used or
            // cleaned yet; otherwise the login is treated as an expired session.
            if (verifyUUID(eimzoResponse.getDocumentBase64())) {

                return createOrUpdateUser(eimzoResponse);
            } else {
                throw new ExceptionWithHttpStatusCode("session.expired");
            }
        } else {
            throw new ExceptionWithHttpStatusCode("error.eimzo");
        }
    }

    /**
     * Base64-decodes the signed document and uses the result as a TimedUUID id. A hit is deleted
     * before true is returned, so replaying the same signed text fails the second time.
     */
    private Boolean verifyUUID(String base64UUID) {
        String uuid = new String(Base64.getDecoder().decode(base64UUID.getBytes(StandardCharsets.UTF_8)));
        Optional<TimedUUIDEntity> uuidOptional = timedUUIDRepository.findById(uuid);
        if (uuidOptional.isPresent()) {
            timedUUIDRepository.delete(uuidOptional.get());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Saves a fresh random UUID and returns its id. The value stays valid until verifyLogin
     * consumes it or clean removes it.
     */
    public String getUUID() {
        return timedUUIDRepository.save(new TimedUUIDEntity(UUID.randomUUID().toString())).getId();
    }

    /**
     * Looks the user up by PNFL, and an existing user is returned as found, with no field changed
     * from the response. Otherwise a UserEntity is built from the response, with a random UUID
     * string among its fields, then saved and read back by id. If that read comes back empty,
     * internal.error is thrown.
     */
    protected UserEntity createOrUpdateUser(EImzoMainResponse eImzoMainResponse) {
        Optional<UserEntity> userOptional = userRepository.findByPnfl(eImzoMainResponse.getPersonalPnfl());
        if (userOptional.isEmpty()) {
            UserRequest userReq = new UserRequest(
                    eImzoMainResponse.getName(),
                    eImzoMainResponse.getSurname(),
                    eImzoMainResponse.getPersonalPnfl(),
                    UUID.randomUUID().toString(),
                    null,
                    eImzoMainResponse.getPersonalPnfl(),
                    eImzoMainResponse.getPersonalInn(),
                    new HashMap<>(),
                    true
            );
            UserEntity userEntity = new UserEntity(userReq);
            userEntity.setPassword(userReq.getPassword());
            userEntity = userRepository.save(userEntity);
            userOptional = userRepository.findById(userEntity.getId());
        }
        if (userOptional.isEmpty()) {
            throw new ExceptionWithHttpStatusCode("internal.error");
        }
        return userOptional.get();
    }

    @Scheduled(fixedDelay = 300000)
    @Transactional
    public void clean() {
        Date date = new Date(System.currentTimeMillis() - 600000);
        timedUUIDRepository.deleteByCreatedDate(date);
    }


}
