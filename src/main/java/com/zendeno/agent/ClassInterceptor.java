/*
 * Treats the intercepted receiver as a description string, wraps it in a payload info of type -5,
 * and lets AnnotationHandler fill it and then add it as an annotation on each enter; both exit
 * hooks do nothing.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.InterceptionMethod;

public class ClassInterceptor extends BuiltInInterceptor {

    private static class DescriptionPayloadInfo extends BasePayloadInfo {

        private String description;
        
        /**
         * Internalized description!
         */
        public DescriptionPayloadInfo(String description) {
            // Throws NullPointerException for a null description; interning makes equal
            // descriptions share one String instance.
            this.description = description.intern();
        }
        
        /**
         * @return the description
         */
        public String getDescription() {
            return description;
        }
        /* (non-Javadoc)
         * @see com.zendeno.agent.BasePayloadInfo#getType()
         */
        public int getType() {
            return -5;
        }

        /**
         * Nothing to do.
         */
        public void internDescription() {
        }
    }

    public short getId() {
        return -5;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Returns null instead of an array, so no method name and signature pairs are declared
        // here.
        return null;
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
        // The receiver must be a String, or the cast throws ClassCastException before anything is
        // recorded.
        DescriptionPayloadInfo payloadInfo = new DescriptionPayloadInfo((String)_this);
        AnnotationHandler.fillAnnotationInfo(payloadInfo, true);
        payloadInfo.calcDifference(payloadInfo);
        AnnotationHandler.addAnnotation(payloadInfo, false, false);
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
    }

    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
    }

}
