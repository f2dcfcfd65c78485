/*
 * JPA mapping of the oauth_access_token table. It has a generated UUID key, token and
 * authentication stored as binary large objects, and nullable varchar(256) columns for token id,
 * authentication id, user name, client id and refresh token.
 */
package uz.alva.oneidoauth.entity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "oauth_access_token")
public class OauthAccessTokenEntity extends AbstractAuditingEntity {

    /**
     * The persistence provider generates the id on insert, so new entities are saved with it null.
     */
    @Id
    @GeneratedValue
    @Column(name = "id")
    private UUID id;

    @Column(name = "token_id", columnDefinition = "varchar(256) NULL")
    private String tokenId;

    /**
     * Lob with BinaryType stores the token as raw bytes; the authentication field below uses the
     * same mapping.
     */
    @Lob
    @Column(name = "token")
    @Type(type = "org.hibernate.type.BinaryType")
    private byte[] token;

    @Column(name = "authentication_id", columnDefinition = "varchar(256) NULL")
    private String authenticationId;

    @Column(name = "user_name", columnDefinition = "varchar(256) NULL")
    private String userName;

    @Column(name = "client_id", columnDefinition = "varchar(256) NULL")
    private String clientId;

    @Lob
    @Column(name = "authentication")
    @Type(type = "org.hibernate.type.BinaryType")
    private byte[] authentication;

    @Column(name = "refresh_token", columnDefinition = "varchar(256) NULL")
    private String refreshToken;
}
