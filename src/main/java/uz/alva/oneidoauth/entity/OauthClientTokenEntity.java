/*
 * JPA mapping of the oauth_client_token table, keyed by authentication id, with nullable token id,
 * user name and client id columns and the token stored as bytes.
 */
package uz.alva.oneidoauth.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "oauth_client_token")
public class OauthClientTokenEntity extends AbstractAuditingEntity {

    /**
     * No generator is declared, so the caller must set this key before saving, and the column is
     * NOT NULL.
     */
    @Id
    @Column(name = "authentication_id" ,columnDefinition = "varchar(256) NOT NULL")
    private String authenticationId;

    @Column(name = "token_id", columnDefinition = "varchar(256) NULL")
    private String tokenId;

    /**
     * Mapped with BinaryType so the serialized token is stored as bytes.
     */
    @Lob
    @Column(name = "token")
    @Type(type = "org.hibernate.type.BinaryType")
    private byte[] token;

    @Column(name = "user_name", columnDefinition = "varchar(256) NULL")
    private String userName;

    @Column(name = "client_id", columnDefinition = "varchar(256) NULL")
    private String clientId;

}
