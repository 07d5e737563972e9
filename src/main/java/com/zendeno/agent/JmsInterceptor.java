/*
 * Times both receiving through MessageListener.onMessage and sending through MessageProducer.send.
 * The payload is created on entry and finished on either exit. The resolver set through JmsBridge
 * decides how each Message becomes the payload's description.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.Controller.JMSResolver;
import com.zendeno.api.agent.interceptor.InterceptionMethod;

/**
 * JMS: the description of a message is the payload of its sending and receiving.
 */
public class JmsInterceptor extends BuiltInInterceptor {

    /**
     * The field is static, so one resolver serves all instances and threads; it stays null until
     * setResolver is called.
     */
    private static JMSResolver messageResolver;

    public static void setResolver(JMSResolver resolver) {
        messageResolver = resolver;
    }

    public short getId() {
        return -2;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Only the single-Message send overload matches, so sends that pass a destination or
        // delivery options are not intercepted.
        return new InterceptionMethod[] {
            new InterceptionMethod("javax.jms.MessageListener", "onMessage", "(Ljavax/jms/Message;)V"),
            new InterceptionMethod("javax.jms.MessageProducer", "send", "(Ljavax/jms/Message;)V")
        };
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
        Object message = params[0];
        // Without a resolver, the message's own toString becomes the description, and a null
        // message gives "null".
        createPayloadInfo(_this).setDescription(messageResolver == null ? String.valueOf(message) : messageResolver.getMessageDescription(message));
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
        finishPayload(_this);
    }

    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
        finishPayload(_this);
    }
}
