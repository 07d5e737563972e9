package com.zendeno.agent;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.Vector;

public class ElementUtils {

    /**
     * The first child of that type; an empty element when there is none or element is null.
     */
    public static ConfigElement getChild(ConfigElement element, String type) {
        // Never returns null, so callers can chain getChildren, as updateConfig does.
        Vector children = element == null ? new Vector() : element.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ConfigElement child = (ConfigElement) children.get(i);
            // The type is compared with equals, so a null type argument matches nothing.
            if (child.getType().equals(type)) {
                return child;
            }
        }
        return new ConfigElement();
    }
}
