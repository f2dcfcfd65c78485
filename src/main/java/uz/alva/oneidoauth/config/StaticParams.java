/*
 * Holds shared string constants for OAuth client settings and for the names of the EIMZO request
 * parameters.
 */
package uz.alva.oneidoauth.config;

public class StaticParams {
    public static final String clientId = "clientId";
    public static final String clientSecret = "secret";
    public static final String resourceId = "resourceId";
    public static final String withEimzoParamName = "eimzo";
    public static final String eimzoTextParamName = "eimzoText";
}
