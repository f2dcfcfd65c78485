/*
 * Exposes two utility endpoints under /oauth2/util. GET uuid wraps the value from
 * EimzoService.getUUID in a DataResponse. POST eimzotest sends the request's data string to
 * EImzoClient twice, once through doCallVerify and once through verify, and returns each outcome
 * as a DataResponse.
 */
package uz.alva.oneidoauth.controller.oauth2;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import uz.alva.oneidoauth.dto.oauth2.DataResponse;
import uz.alva.oneidoauth.service.EimzoService;
import uz.alva.oneidoauth.service.client.EImzoClient;

@RestController
@RequestMapping("/oauth2/util")
public class NoOauthController {

  private static final Logger logger = LogManager.getLogger(NoOauthController.class);

  private final EimzoService eimzoService;
  private final EImzoClient eImzoClient;

  public NoOauthController(EimzoService eimzoService, EImzoClient eImzoClient) {
    this.eimzoService = eimzoService;
    this.eImzoClient = eImzoClient;
  }

  @GetMapping("uuid")
  public DataResponse randomUUID() {
    return new DataResponse(this.eimzoService.getUUID());
  }

  @PostMapping("eimzotest")
  public List<DataResponse> check(@RequestBody DataResponse dataResponse) {
    List<DataResponse> dataResponses = new ArrayList<>();
    // Both calls share one try, so a doCallVerify failure gives one error element, a verify
    // failure gives the first result plus an error, and success gives two results. Errors thus
    // return in a normal response and never reach ErrorController.
    try {
      dataResponses.add(
          new DataResponse(this.eImzoClient.doCallVerify(dataResponse.getData()).getBody()));
      // The verify result is serialized to a JSON string with the codehaus Jackson ObjectMapper.
      dataResponses.add(new DataResponse(new ObjectMapper().writeValueAsString(this.eImzoClient.verify(dataResponse.getData()))));
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
      String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
      dataResponses.add(new DataResponse(message));
    }
    return dataResponses;
  }
}
