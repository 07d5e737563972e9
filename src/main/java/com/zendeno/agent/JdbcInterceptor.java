/*
 * On entry to a Statement execution, creates a payload for the statement whose description is the
 * SQL text. On a normal or an exceptional exit, finishPayload computes the payload's elapsed time
 * and adds it to the call tree.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.InterceptionMethod;

/**
 * JDBC: the SQL of a statement is the payload of its execution.
 */
public class JdbcInterceptor extends BuiltInInterceptor {

    public short getId() {
        return -1;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // The strings are JVM method descriptors, so only the single-String overloads match; for
        // example, execute(String, int) is not intercepted.
        return new InterceptionMethod[] {
            new InterceptionMethod("java.sql.Statement", "execute", "(Ljava/lang/String;)Z"),
            new InterceptionMethod("java.sql.Statement", "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;"),
            new InterceptionMethod("java.sql.Statement", "executeUpdate", "(Ljava/lang/String;)I")
        };
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
        // Each of the three matched methods takes exactly one String, so params[0] is always the
        // SQL; a null SQL leaves the description null.
        createPayloadInfo(_this).setDescription((String) params[0]);
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
        finishPayload(_this);
    }

    /**
     * A statement that throws is still finished and recorded with its elapsed time.
     */
    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
        finishPayload(_this);
    }
}
