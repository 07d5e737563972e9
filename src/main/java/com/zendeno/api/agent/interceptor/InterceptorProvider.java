/*
 * Declares a single source for the Interceptor array that an implementer supplies.
 */
package com.zendeno.api.agent.interceptor;

public abstract interface InterceptorProvider {

    public Interceptor[] getInterceptors();
}
