/*
 * Passes the HTTP request resolver on, unchanged, to UrlInterceptor.setResolver.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.Controller.HTTPRequestResolver;

public class HttpBridge {

    public static void registerHttpRequestResolver(HTTPRequestResolver resolver) {
        UrlInterceptor.setResolver(resolver);
    }
}
