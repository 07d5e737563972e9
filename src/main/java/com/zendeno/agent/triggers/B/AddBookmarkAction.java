/*
 * When its trigger fires, adds a bookmark whose text comes from the config's text attribute.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

public class AddBookmarkAction extends Action {

    private String text;

    public AddBookmarkAction(ConfigElement element) {
        super(element);
        // If the attribute is absent, the text is null.
        text = element.getAttribute("text");
    }

    public void execute() {
        Controller.addBookmark(text);
    }
}
