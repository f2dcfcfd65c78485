/*
 * Flat result of one signature verification, filled only by EImzoClient.buildMainResponse. The
 * first seven fields are copied from the service reply's first signer and first certificate. The
 * last five are fixed-width or delimited cuts from subjectName and stay null when their key is not
 * found there.
 */
package uz.alva.oneidoauth.service.client;

import java.util.Date;

public class EImzoMainResponse {

    private Boolean success;
    /**
     * Kept exactly as the service returned it, still base64-encoded.
     */
    private String documentBase64;
    /**
     * Parsed from the signer's text with the client's "yyyy.MM.dd HH:mm:ss" pattern.
     */
    private Date signingTime;
    /**
     * Subject of the first certificate; the five fields below are cut from this text.
     */
    private String subjectName;
    /**
     * Set through asBoolean, so after a successful build this and the next two flags are never
     * null.
     */
    private Boolean verified;
    private Boolean certificateVerified;
    private Boolean certificateValidAtSigningTime;

    /**
     * The 9 characters that follow "UID=" in subjectName.
     */
    private String personalInn;
    /**
     * The 14 characters that follow the 1.2.860.3.16.1.2= key.
     */
    private String personalPnfl;
    /**
     * The 9 characters that follow the 1.2.860.3.16.1.1= key.
     */
    private String juridicInn;
    /**
     * Text between "Name" plus one character and the character before "SURNAME".
     */
    private String name;
    /**
     * Text between "SURNAME" plus one character and the character before "O=".
     */
    private String surname;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getDocumentBase64() {
        return documentBase64;
    }

    public void setDocumentBase64(String documentBase64) {
        this.documentBase64 = documentBase64;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }

    public Boolean getCertificateVerified() {
        return certificateVerified;
    }

    public void setCertificateVerified(Boolean certificateVerified) {
        this.certificateVerified = certificateVerified;
    }

    public Boolean getCertificateValidAtSigningTime() {
        return certificateValidAtSigningTime;
    }

    public void setCertificateValidAtSigningTime(Boolean certificateValidAtSigningTime) {
        this.certificateValidAtSigningTime = certificateValidAtSigningTime;
    }

    public String getPersonalInn() {
        return personalInn;
    }

    public void setPersonalInn(String personalInn) {
        this.personalInn = personalInn;
    }

    public String getPersonalPnfl() {
        return personalPnfl;
    }

    public void setPersonalPnfl(String personalPnfl) {
        this.personalPnfl = personalPnfl;
    }

    public String getJuridicInn() {
        return juridicInn;
    }

    public void setJuridicInn(String juridicInn) {
        this.juridicInn = juridicInn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }
}
