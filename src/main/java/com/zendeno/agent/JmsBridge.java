/*
 * Passes the JMS resolver to JmsInterceptor.setResolver; null makes descriptions fall back to
 * String.valueOf.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.Controller.JMSResolver;

public class JmsBridge {

    public static void registerJmsResolver(JMSResolver resolver) {
        JmsInterceptor.setResolver(resolver);
    }
}
