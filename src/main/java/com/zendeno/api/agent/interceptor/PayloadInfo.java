/*
 * Declares accessors for a payload's description text and its opaque memento object, plus hooks
 * for call-tree insertion and for calculating or discarding time.
 */
package com.zendeno.api.agent.interceptor;

public abstract interface PayloadInfo {

    public abstract String getDescription();

    public abstract void setDescription(String description);

    public abstract Object getMemento();

    public abstract void setMemento(Object memento);

    public abstract void addToCallTree(boolean paramBoolean1, boolean paramBoolean2);

    public abstract void calculateTime();

    public abstract void discardTime();
}
