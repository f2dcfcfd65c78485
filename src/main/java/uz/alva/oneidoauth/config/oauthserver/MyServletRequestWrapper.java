/*
 * Wraps an HTTP request so that code can add headers and parameters that later readers see as if
 * the client had sent them. Added entries are held in two maps and looked up before the wrapped
 * request, so an added name hides any original value of the same name. Additions are seen only by
 * readers that receive this wrapper rather than the original request.
 */
package uz.alva.oneidoauth.config.oauthserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class MyServletRequestWrapper extends HttpServletRequestWrapper {
    private Map headerMap = new HashMap();
    private Map<String, String[]> parameterMap = new LinkedHashMap();

    public MyServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public void addHeader(String name, String value) {
        headerMap.put(name, new String(value));
    }

    public void addParameter(String name, String value) {
        // Each added parameter has exactly one value; adding the same name again replaces it.
        parameterMap.put(name, new String[] {value});
    }

    @Override
    public Enumeration getHeaderNames() {
        HttpServletRequest request = (HttpServletRequest)getRequest();
        List list = new ArrayList();
        Enumeration e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            list.add(e.nextElement().toString());
        }
        // A header that the client sent and that was also added here appears twice in the returned
        // name list.
        Iterator i = headerMap.keySet().iterator();
        while (i.hasNext()) {
            list.add(i.next());
        }
        return Collections.enumeration(list);
    }

    @Override
    public String getHeader(String name) {
        Object value;
        // This lookup is case-sensitive, unlike the container's own header lookup, so asking for
        // "authorization" does not find an added "Authorization".
        if ((value = headerMap.get(""+name)) != null) {
            return value.toString();
        }
        return ((HttpServletRequest)getRequest()).getHeader(name);
    }

    @Override
    public String getParameter(String paramName) {
        if (parameterMap.containsKey(paramName)) {
            return parameterMap.get(paramName)[0];
        }
        return super.getParameter(paramName);
    }
    @Override
    public String[] getParameterValues(String paramName) {
        if (parameterMap.containsKey(paramName)) {
            return parameterMap.get(paramName);
        }
        return super.getParameterValues(paramName);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // The original parameters are copied into a new map and added ones overwrite them; with no
        // additions, the container's own map is returned unchanged.
        if (!parameterMap.isEmpty()){
            Map<String, String[]> map = new HashMap<>(super.getParameterMap());
            map.putAll(parameterMap);
            return map;
        }
        return super.getParameterMap();
    }
}
