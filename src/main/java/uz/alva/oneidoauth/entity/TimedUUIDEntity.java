package uz.alva.oneidoauth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One E-IMZO challenge: the text a user signs to sign in. It is spent on use or removed by the
 * cleanup once old.
 */
@Entity
@Table(name = "timed_uuid")
public class TimedUUIDEntity extends AbstractAuditingEntity {

    @Id
    @Column(name = "id", columnDefinition = "varchar(64) NOT NULL")
    private String id;

    protected TimedUUIDEntity() {
    }

    public TimedUUIDEntity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
