/*
 * Maps the code table with only the default constructor and no accessors, so nothing in this class
 * reads or writes its own two fields.
 */
package uz.alva.oneidoauth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Authorization codes as JdbcAuthorizationCodeServices writes them: the code and the serialized
 * authentication.
 */
@Entity
@Table(name = "oauth_code")
public class OauthCodeEntity extends AbstractAuditingEntity {

    @Id
    @Column(name = "code", columnDefinition = "varchar(256) NOT NULL")
    private String code;

    @Lob
    @Column(name = "authentication")
    @Type(type = "org.hibernate.type.BinaryType")
    private byte[] authentication;
}
