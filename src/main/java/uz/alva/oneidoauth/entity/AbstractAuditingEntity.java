package uz.alva.oneidoauth.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Common superclass of the entities: keeps the creation time that lists order by and that the
 * E-IMZO challenge cleanup compares against.
 */
@MappedSuperclass
public abstract class AbstractAuditingEntity implements Serializable {

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_date", updatable = false)
    private Date createdDate;

    @PrePersist
    protected void onCreate() {
        if (createdDate == null) {
            createdDate = new Date();
        }
    }

    public Date getCreatedDate() {
        return createdDate;
    }
}
