/*
 * Prints the message attribute to stderr; if the attribute is absent, it prints "null".
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;

public class PrintMessageAction extends Action {

    private String message;

    public PrintMessageAction(ConfigElement element) {
        super(element);
        message = element.getAttribute("message");
    }

    public void execute() {
        System.err.println(message);
    }
}
