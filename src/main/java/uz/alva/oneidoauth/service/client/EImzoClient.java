/*
 * Sends a base64 PKCS#7 signature to a SOAP verification service and flattens the reply into one
 * result object. Within verify, buildVerifyXml wraps the text in an envelope and doCallVerify
 * posts it with the shared headers. The XML reply is then read as a tree, and the text under
 * verifyPkcs7Response/return is parsed as JSON into EImzoResponse. buildMainResponse copies out
 * the first signer and its first certificate, then cuts identifiers and names from the subject
 * name. The mappers, RestTemplate and headers are built once per instance and shared by every
 * call; the date formatter, which is not thread-safe, is one per thread.
 */
package uz.alva.oneidoauth.service.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;

@Service
public class EImzoClient {

    private final static Logger logger = LogManager.getLogger(EImzoClient.class);

    private final XmlMapper xmlMapper = new XmlMapper();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Pattern used to parse each signer's signingTime text. Text that does not fit it makes parse
     * throw ParseException.
     */
    private final ThreadLocal<DateFormat> formatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy.MM.dd HH:mm:ss"));
    private final HttpHeaders headers = new HttpHeaders();

    @Value(value = "${custom.eimzo.verifyUrl}")
    private String eimzoVerifyUrl;

    /**
     * Headers are filled once here and reused on every request: an XML content type, an empty
     * SOAPAction, and keep-alive.
     */
    public EImzoClient() {
        this.headers.setContentType(MediaType.TEXT_XML);
        this.headers.add("SOAPAction", "");
        this.headers.add("Connection", "keep-alive");
    }

    public ResponseEntity<String> doCallVerify(String encodedText) {

        String body = buildVerifyXml(encodedText);
        // Returns the raw XML reply body as a String, and verify does all the parsing.
        return restTemplate.postForEntity(eimzoVerifyUrl, new HttpEntity(body, headers), String.class);
    }

    public EImzoMainResponse verify(String encodedText) {

        try {
            ResponseEntity<String> response = doCallVerify(encodedText);
            // XmlMapper drops the root Envelope element name, so Body is a top-level field of the
            // resulting tree.
            JsonNode jsonNode = xmlMapper.readValue(response.getBody(), JsonNode.class);
            var verifyPkcs7Response = jsonNode.get("Body").get("verifyPkcs7Response").toString();
            // The response node is turned back into JSON text and read again only to reach its
            // "return" child. That child's text value is itself a JSON document, parsed on the
            // next line.
            jsonNode = objectMapper.readValue(verifyPkcs7Response, JsonNode.class).get("return");
            EImzoResponse eImzoResponse = objectMapper.readValue(jsonNode.textValue(), EImzoResponse.class);
            return buildMainResponse(eImzoResponse);

        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw new ExceptionWithHttpStatusCode(e);
        }
    }

    private String buildVerifyXml(String encodedText) {
        // escape markup so the caller's text cannot alter the SOAP envelope
        String safeText = encodedText == null ? null
                : encodedText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "    <Body>\n" +
                "        <verifyPkcs7 xmlns=\"http://v1.pkcs7.plugin.server.dsv.eimzo.yt.uz/\">\n" +
                "            <pkcs7B64 xmlns=\"\">" + safeText + "</pkcs7B64>\n" +
                "        </verifyPkcs7>\n" +
                "    </Body>\n" +
                "</Envelope>";
    }

    private EImzoMainResponse buildMainResponse(EImzoResponse response) throws ParseException {

        EImzoMainResponse eImzoMainResponse = new EImzoMainResponse();

        eImzoMainResponse.setSuccess(response.getSuccess());
        eImzoMainResponse.setDocumentBase64(response.getPkcs7Info().get("documentBase64").asText());

        JsonNode signers = response.getPkcs7Info().get("signers");
        JsonNode signersFirst = null;
        // Takes only the first signer by iterating once and breaking. If there are no signers,
        // signersFirst stays null and the next line throws, which verify wraps.
        for (JsonNode signer : signers) {
            signersFirst = signer;
            break;
        }
        eImzoMainResponse.setSigningTime(formatter.get().parse(signersFirst.get("signingTime").asText()));

        JsonNode certificateFirst = null;
        JsonNode certificate = signersFirst.get("certificate");
        // Same first-element pattern for the signer's certificates, so only the first
        // certificate's subject name is used.
        for (JsonNode cer : certificate) {
            certificateFirst = cer;
            break;
        }
        eImzoMainResponse.setSubjectName(certificateFirst.get("subjectName").asText());
        eImzoMainResponse.setVerified(signersFirst.get("verified").asBoolean());
        eImzoMainResponse.setCertificateVerified(signersFirst.get("certificateVerified").asBoolean());
        eImzoMainResponse.setCertificateValidAtSigningTime(signersFirst.get("certificateValidAtSigningTime").asBoolean());

        // pull identifiers and names out of fixed positions in the subject name
        int index;

        String subjectName = eImzoMainResponse.getSubjectName();
        // index > 0 means a key found at position 0 is ignored. "UID=" is 4 characters, so the
        // substring takes the next 9; for "CN=X,UID=123456789,..." it yields "123456789". Fewer
        // remaining characters make substring throw.
        index = subjectName.indexOf("UID=");
        if (index > 0)
            eImzoMainResponse.setPersonalInn(subjectName.substring(index + 4, index + 13));

        // The key is 17 characters long, so index + 17 starts right after it and index + 31 takes
        // the next 14 characters.
        index = subjectName.indexOf("1.2.860.3.16.1.2=");
        if (index > 0)
            eImzoMainResponse.setPersonalPnfl(subjectName.substring(index + 17, index + 31));

        index = subjectName.indexOf("1.2.860.3.16.1.1=");
        if (index > 0)
            eImzoMainResponse.setJuridicInn(subjectName.substring(index + 17, index + 26));

        // index + 5 skips "Name" and one separator character, and end - 1 drops the single
        // character before "SURNAME". For "Name=ABC,SURNAME=DEF,O=..." this yields "ABC".
        index = subjectName.indexOf("Name");
        int end = subjectName.indexOf("SURNAME");
        if (index > 0 && end > 0)
            eImzoMainResponse.setName(subjectName.substring(index + 5, end - 1));

        // index + 8 skips "SURNAME" and one separator, and end - 1 stops before the character
        // ahead of "O=". For "SURNAME=DEF,O=..." this gives "DEF".
        index = subjectName.indexOf("SURNAME");
        end = subjectName.indexOf("O=");
        if (index > 0 && end > 0)
            eImzoMainResponse.setSurname(subjectName.substring(index + 8, end - 1));

        return eImzoMainResponse;
    }
}
