-- The first OAuth client (StaticParams): clientId / secret, stored as a BCrypt hash.
INSERT INTO oauth_client_details (client_id, client_secret, resource_ids, scope, authorized_grant_types,
                                  autoapprove, name, created_date)
VALUES ('clientId', '$2a$10$ngguh0kHKGx6N3kqbhU4IesQYRBmJPk/rG9ZbQd0aNUAE6Pjbedkm', 'resourceId',
        'read,write,update,delete', 'password,refresh_token,client_credentials,authorization_code',
        'false', 'clientId', now())
ON CONFLICT (client_id) DO NOTHING;
