/*
 * Turns exceptions thrown by controllers under the uz.alva packages into JSON error responses.
 * Each handler logs the exception and builds a BaseResponse whose first two arguments are null and
 * whose third is a one-element message list from getMessage. The status depends on the exception:
 * 400 for validation failures, the exception's own status for ExceptionWithHttpStatusCode, 403 for
 * access denials and 500 for anything else.
 */
package uz.alva.oneidoauth.controller.error;

import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.ServletWebRequest;

import uz.alva.oneidoauth.dto.oauth2.BaseResponse;
import uz.alva.oneidoauth.exceptions.ExceptionWithHttpStatusCode;

/**
 * basePackages limits this advice to controllers in uz.alva and its subpackages.
 */
@RestControllerAdvice(basePackages = "uz.alva")
public class ErrorController {

    private static final Logger logger = LogManager.getLogger(ErrorController.class);

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<BaseResponse<?>> handledException(MethodArgumentNotValidException e, ServletWebRequest webRequest) {
        logger.error(e.getMessage(), e);
        BaseResponse<Object> response = new BaseResponse<>(null,
                null,
                getMessage(e));
        return ResponseEntity.status(400).body(response);
    }

    @ExceptionHandler(ExceptionWithHttpStatusCode.class)
    public ResponseEntity<BaseResponse<?>> handledException(ExceptionWithHttpStatusCode e, ServletWebRequest webRequest) {
        logger.error(e.getMessage(), e);
        // ExceptionWithHttpStatusCode.getMessage returns its message key, so a key-less instance
        // gets "internal.server.error" here and keeps its status. For example, one from the no-arg
        // constructor is answered with that key and status 400.
        if(e.getMessage() == null){
            e.setMessageKey("internal.server.error");
        }
        BaseResponse<Object> response = new BaseResponse<>(null, null, getMessage(e));
        return ResponseEntity.status(e.getStatus()).body(response);
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<BaseResponse<?>> validException(AccessDeniedException e, ServletWebRequest webRequest) {
        // Logs the exception object itself at error level, without a separate message argument.
        logger.error(e);
        BaseResponse<Object> response = new BaseResponse<>(null,
                null,
                getMessage(e));
        return ResponseEntity.status(403).body(response);
    }

    /**
     * Spring prefers the most specific matching handler, so this Throwable handler only receives
     * exceptions that the three handlers above do not match.
     */
    @ExceptionHandler(Throwable.class)
    public ResponseEntity<BaseResponse<?>> internalError(Throwable e, ServletWebRequest webRequest) {
        logger.error(e.getMessage(), e);
        BaseResponse<Object> response = new BaseResponse<>(null,
                null,
                getMessage(e));
        return ResponseEntity.status(500).body(response);
    }

    /**
     * Falls back from the message to toString() and then to "internal.error". A null throwable
     * yields a list holding the empty string, so the list never holds null.
     */
    private List<String> getMessage(Throwable e) {
        String messageKey = "";
        if (e != null) {
            if (e.getMessage() != null) {
                messageKey = e.getMessage();
            } else if (e.toString() != null) {
                messageKey = e.toString();
            } else {
                messageKey = "internal.error";
            }
        }
        return List.of(messageKey);
    }

    private ResponseEntity<BaseResponse<?>> defaultResponse(Integer status, ServletWebRequest webRequest){
        BaseResponse<Object> response=new BaseResponse<>(null, List.of(UUID.randomUUID()),List.of("error"));
        return ResponseEntity.status(status).body(response);
    }
}
