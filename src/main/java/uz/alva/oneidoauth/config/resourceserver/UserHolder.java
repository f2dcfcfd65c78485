/*
 * Keeps the current request's token, claims and user attributes in a per-thread RequestInfo. The
 * authentication filter calls init and then sets the token and claims. Each accessor reads its
 * claim on the first call and caches it on the RequestInfo, so later calls return the stored value
 * without another map lookup. clean removes the thread's entry altogether.
 */
package uz.alva.oneidoauth.config.resourceserver;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserHolder {
    private static final Logger logger = LogManager.getLogger(UserHolder.class);
    /**
     * Servlet threads are reused, so a value stays here until it is removed or replaced.
     */
    private static final ThreadLocal<RequestInfo> userInfoThreadLocal = new ThreadLocal<>();


    /**
     * Drops this thread's RequestInfo, so the next request served by the thread starts empty.
     */
    public static void clean() {
        userInfoThreadLocal.remove();
    }

    /**
     * Protected, so only the same package, such as the filter, can reset the holder; it always
     * leaves a fresh, empty RequestInfo.
     */
    protected static void init() {
        if (userInfoThreadLocal.get() != null) {
            userInfoThreadLocal.remove();
        }
        userInfoThreadLocal.set(new RequestInfo());
    }

    /**
     * Creates an empty RequestInfo on demand, so callers never get null; on a thread where init
     * was not called, the result simply has no claims.
     */
    public static RequestInfo getRequestInfoThreadLocal() {
        if (userInfoThreadLocal.get() == null) {
            userInfoThreadLocal.set(new RequestInfo());
        }
        return userInfoThreadLocal.get();
    }

    /**
     * Caching works only for present claims; a missing claim stores null, so the lookup is
     * repeated on every call.
     */
    public static String username() {
        if (getRequestInfoThreadLocal().getUsername() == null) {
            getRequestInfoThreadLocal().setUsername(getParamFromJwt("user_name"));
        }
        return getRequestInfoThreadLocal().getUsername();
    }

    public static String phone() {
        if (getRequestInfoThreadLocal().getUserPhone() == null) {
            getRequestInfoThreadLocal().setUserPhone(getParamFromJwt("phone"));
        }
        return getRequestInfoThreadLocal().getUserPhone();
    }

    public static String userId() {
        if (getRequestInfoThreadLocal().getUserId() == null) {
            getRequestInfoThreadLocal().setUserId(getParamFromJwt("userId"));
        }
        return getRequestInfoThreadLocal().getUserId();
    }

    public static String inn() {
        if (getRequestInfoThreadLocal().getInn() == null) {
            getRequestInfoThreadLocal().setInn(getParamFromJwt("inn"));
        }
        return getRequestInfoThreadLocal().getInn();
    }

    public static String pnfl() {
        if (getRequestInfoThreadLocal().getPnfl() == null) {
            getRequestInfoThreadLocal().setPnfl(getParamFromJwt("pnfl"));
        }
        return getRequestInfoThreadLocal().getPnfl();
    }

    /**
     * Unlike the String accessors, this always caches a non-null value: "TRUE" or "true" gives
     * true, while a missing claim or any other text, such as "yes", gives false.
     */
    public static Boolean withEImzo() {
        if (getRequestInfoThreadLocal().getWithEImzo() == null) {
            String val = getParamFromJwt("EIMZO");
            getRequestInfoThreadLocal().setWithEImzo(val != null && val.equalsIgnoreCase("true"));
        }
        return getRequestInfoThreadLocal().getWithEImzo();
    }

    public static String clientId() {
        if (getRequestInfoThreadLocal().getClientId() == null) {
            getRequestInfoThreadLocal().setClientId(getParamFromJwt("client_id"));
        }
        return getRequestInfoThreadLocal().getClientId();
    }

    /**
     * When the claims map is null or the key is absent, the NullPointerException is logged at
     * trace level and null is returned. Non-string values come back through toString, e.g. a
     * numeric 42 becomes "42".
     */
    public static String getParamFromJwt(String key) {
        try {
            Map<String, ?> claims = getRequestInfoThreadLocal().getClaims();
            return claims.get(key).toString();
        } catch (Throwable e) {
            logger.trace(e);
        }
        return null;
    }
}
