/*
 * Adds a redirect URI to the success flag from OauthBaseResponse; both are fixed at construction,
 * since neither has a setter.
 */
package uz.alva.oneidoauth.dto.oauth2;

public class Oauth2CodeResponse extends OauthBaseResponse {

  private String redirectUri;

  public Oauth2CodeResponse(Boolean success, String redirectUri) {
    super(success);
    this.redirectUri = redirectUri;
  }

  public String getRedirectUri() {
    return redirectUri;
  }
}
