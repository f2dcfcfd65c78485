/*
 * Tests sign-in by a signed challenge: the service hands out a stored challenge, a Signer signs it
 * as attached PKCS#7 under a self-signed certificate, and the result is posted to the password
 * grant with eimzo=true. The tests check the signer details reported by the utility endpoint, that
 * one certificate value maps to one user reused on later sign-ins, that a used challenge is
 * refused, and that a signature not matching the certificate is refused. Each Signer makes a fresh
 * RSA key pair, so each test has its own certificate.
 */
package uz.alva.oneidoauth;

import static org.assertj.core.api.Assertions.assertThat;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import uz.alva.oneidoauth.repository.TimedUUIDRepository;

/**
 * Signs challenges with BouncyCastle as an E-IMZO key would, and has them checked by the
 * verification stand-in that ./run.sh test starts.
 */
class EimzoTest extends ApiTestSupport {

    /**
     * Read directly to confirm that an issued challenge was stored with its own value as id.
     */
    @Autowired
    private TimedUUIDRepository timedUUIDRepository;

    /** A self-signed key whose subject ends with the given attributes. */
    private static class Signer {
        final KeyPair keys;
        final X509CertificateHolder certificate;

        /**
         * The subject ends with two attributes under custom object identifiers: the first holds
         * the pnfl argument, the second, added only when juridicInn is not null, the juridic INN.
         * The UID value is what the service is expected to report as the signer's INN.
         */
        Signer(String pnfl, String juridicInn) throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE)
                    .addRDN(BCStyle.CN, "Ali Valiyev").addRDN(BCStyle.GIVENNAME, "Ali").addRDN(BCStyle.SURNAME, "Valiyev")
                    .addRDN(BCStyle.O, "Test").addRDN(BCStyle.UID, "123456789")
                    .addRDN(new ASN1ObjectIdentifier("1.2.860.3.16.1.2"), pnfl);
            if (juridicInn != null) {
                subject.addRDN(new ASN1ObjectIdentifier("1.2.860.3.16.1.1"), juridicInn);
            }
            X500Name name = subject.build();
            // Issuer and subject are the same name, the serial is the current time in
            // milliseconds, and validity runs from 86400000 ms, one day, before now to one day
            // after.
            long now = System.currentTimeMillis();
            certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                    new Date(now + 86400000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        }

        String sign(String text) throws Exception {
            return sign(text, keys.getPrivate());
        }

        /**
         * Signs with any key while still embedding this certificate, which lets a test make a
         * signature that does not match the certificate's public key.
         */
        String sign(String text, PrivateKey key) throws Exception {
            return sign(text, key, null);
        }

        /** Attached PKCS#7 with the signing time (now, where null) among the signed attributes, in base64. */
        String sign(String text, PrivateKey key, Date signingTime) throws Exception {
            JcaSignerInfoGeneratorBuilder signerInfo = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
            // Without a time, the builder's default signed attributes are used.
            if (signingTime != null) {
                signerInfo.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(
                        new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))))));
            }
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(signerInfo.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), certificate));
            // The certificate travels inside the message so the verifier needs nothing else, and
            // true in generate embeds the signed text itself.
            generator.addCertificate(certificate);
            return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(utf8(text)), true).getEncoded());
        }
    }

    /**
     * Draws from 10000000000000 inclusive to 99999999999999 exclusive, so the result always has
     * exactly 14 digits; a random value keeps users from earlier runs from being matched.
     */
    private static String randomPnfl() {
        return String.valueOf(ThreadLocalRandom.current().nextLong(10000000000000L, 99999999999999L));
    }

    /**
     * Fetched without any credentials; the challenge is in the "data" field.
     */
    private String challenge() {
        return text(rest.getForEntity("/oauth2/util/uuid", Map.class).getBody(), "data");
    }

    /**
     * Signs in as the seeded client; the PKCS#7 is the plain-text body, and the grant fields
     * travel in the query string, where username and password only fill the required slots.
     */
    private ResponseEntity<Map> signIn(String pkcs7) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("clientId", "secret");
        headers.setContentType(MediaType.TEXT_PLAIN);
        return rest.postForEntity("/oauth/token?grant_type=password&username=any&password=password&eimzo=true",
                new HttpEntity<>(pkcs7, headers), Map.class);
    }

    @Test
    void challengeIsIssuedWithoutSignInAndStored() {
        String challenge = challenge();
        // 36 characters of hex digits and dashes, the textual UUID form.
        assertThat(challenge).matches("[0-9a-f-]{36}");
        assertThat(timedUUIDRepository.existsById(challenge)).isTrue();
    }

    @Test
    void testEndpointAnswersTheRawReplyAndTheParsedSigner() throws Exception {
        // signed in the noon hour, which a 12-hour pattern would read as just after midnight
        Date noon = Date.from(LocalDate.now().atTime(12, 30).atZone(ZoneId.systemDefault()).toInstant());
        Signer signer = new Signer("12345678901234", "987654321");
        String pkcs7 = signer.sign("hello", signer.keys.getPrivate(), noon);
        // The endpoint answers an array: the verifier's raw reply first, then the parsed signer as
        // a JSON string that is read again below.
        List<Map> answer = List.of(rest.postForEntity("/oauth2/util/eimzotest", Map.of("data", pkcs7), Map[].class).getBody());

        assertThat(answer).hasSize(2);
        assertThat(text(answer.get(0), "data")).contains("verifyPkcs7Response");
        Map parsed = JSON.readValue(text(answer.get(1), "data"), Map.class);
        // signingTime comes back as epoch milliseconds, and documentBase64 is the signed text
        // "hello" itself in base64.
        assertThat(parsed).containsEntry("success", true).containsEntry("verified", true)
                .containsEntry("certificateVerified", true).containsEntry("certificateValidAtSigningTime", true)
                .containsEntry("name", "Ali").containsEntry("surname", "Valiyev")
                .containsEntry("personalInn", "123456789").containsEntry("personalPnfl", "12345678901234")
                .containsEntry("juridicInn", "987654321").containsEntry("signingTime", noon.getTime())
                .containsEntry("documentBase64", Base64.getEncoder().encodeToString(utf8("hello")));
    }

    @Test
    void signInWithASignedChallengeCreatesOneUserPerCertificate() throws Exception {
        String pnfl = randomPnfl();
        Signer signer = new Signer(pnfl, null);

        String challenge = challenge();
        String pkcs7 = signer.sign(challenge);
        ResponseEntity<Map> first = signIn(pkcs7);
        assertThat(first.getStatusCode()).isEqualTo(HttpStatus.OK);
        Map claims = claims(text(first.getBody(), "access_token"));
        // The token marks a signature sign-in and uses the pnfl as user name; the user it names
        // has the pnfl as username, the certificate UID as inn and names from the subject.
        assertThat(claims).containsEntry("EIMZO", true).containsEntry("user_name", pnfl);
        Map user = admin(org.springframework.http.HttpMethod.GET, "user/" + claims.get("userId"), null);
        assertThat(user).containsEntry("pnfl", pnfl).containsEntry("username", pnfl).containsEntry("inn", "123456789")
                .containsEntry("firstname", "Ali").containsEntry("lastname", "Valiyev");

        // A second sign-in with a fresh challenge must land on the same userId, so users are
        // matched by certificate rather than created per sign-in.
        ResponseEntity<Map> second = signIn(signer.sign(challenge()));
        assertThat(claims(text(second.getBody(), "access_token"))).containsEntry("userId", claims.get("userId"));

        // Reposting the first signature fails because its challenge is already spent.
        ResponseEntity<Map> spent = signIn(pkcs7);
        assertThat(spent.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(spent.getBody()).containsEntry("error_description", "session.expired");

        // A fresh challenge signed by an unrelated key under the same certificate isolates the
        // signature check: it fails with error.eimzo, not session.expired.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        ResponseEntity<Map> forged = signIn(signer.sign(challenge(), generator.generateKeyPair().getPrivate()));
        assertThat(forged.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(forged.getBody()).containsEntry("error_description", "error.eimzo");
    }
}
