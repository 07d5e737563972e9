package com.zendeno.agent;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.Vector;

public class ElementUtils {

    /**
     * The first child of that type, or null.
     */
    public static ConfigElement getChild(ConfigElement element, String type) {
        Vector children = element.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ConfigElement child = (ConfigElement) children.get(i);
            if (child.getType().equals(type)) {
                return child;
            }
        }
        return null;
    }
}
