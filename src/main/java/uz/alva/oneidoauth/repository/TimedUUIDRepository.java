package uz.alva.oneidoauth.repository;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

import uz.alva.oneidoauth.entity.TimedUUIDEntity;

@Repository
public interface TimedUUIDRepository extends JpaRepository<TimedUUIDEntity, String> {

    /**
     * Bulk delete of the TimedUUID rows created before the given date; needs a running transaction
     * because of Modifying.
     */
    @Modifying
    @Query("delete from TimedUUIDEntity t where t.createdDate < :createdDate")
    void deleteByCreatedDate(Date createdDate);

}
