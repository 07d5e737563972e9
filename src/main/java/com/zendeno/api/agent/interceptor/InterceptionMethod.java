/*
 * Value object naming one method to intercept by class name, method name and JVM signature;
 * interceptors return these from getInterceptionMethods.
 */
package com.zendeno.api.agent.interceptor;

/**
 * A method to intercept; without a class name, the engine chooses the classes.
 */
public class InterceptionMethod {

    private String className;
    private String methodName;
    private String methodSignature;

    public InterceptionMethod(String methodName, String methodSignature) {
        // Leaves the class name null, as the servlet entries with a null class name show in the
        // engine registration.
        this(null, methodName, methodSignature);
    }

    public InterceptionMethod(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }
}
