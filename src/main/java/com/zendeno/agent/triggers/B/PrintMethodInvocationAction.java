/*
 * Prints the current invocation's class, method, descriptor and arguments to stderr.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.TriggerHub.Invocation;

import java.util.Arrays;

public class PrintMethodInvocationAction extends Action {

    public PrintMethodInvocationAction(ConfigElement element) {
        super(element);
    }

    public void execute() {
        Invocation invocation = Invocation.current();
        // deepToString also prints nested array arguments element by element, for example [[1, 2],
        // x], and prints "null" for a null argument array.
        System.err.println("ZendeNo> Method invocation: " + invocation.className + "." + invocation.methodName +
            invocation.methodDescriptor + " arguments " + Arrays.deepToString(invocation.params));
    }
}
