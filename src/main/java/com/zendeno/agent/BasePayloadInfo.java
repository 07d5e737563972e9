package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.PayloadInfo;

/**
 * The payload of one intercepted call: a description, a memento and the time of the call.
 */
public class BasePayloadInfo implements PayloadInfo {

    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int type;
    private String description;
    private Object memento;

    /**
     * Both are in System.nanoTime units: start is an absolute reading, and time is a difference.
     */
    long start;
    long time;

    public BasePayloadInfo() {
    }

    public BasePayloadInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getMemento() {
        return memento;
    }

    public void setMemento(Object memento) {
        this.memento = memento;
    }

    /**
     * Interns the description, so records with equal descriptions share one String.
     */
    public void internDescription() {
        if (description != null) {
            description = description.intern();
        }
    }

    /**
     * The time from the start of startInfo to the start of this payload.
     */
    public void calcDifference(BasePayloadInfo startInfo) {
        // Example: start 1500 here and 1000 in startInfo gives time 500.
        time = start - startInfo.start;
    }

    public void addToCallTree(boolean flag1, boolean flag2) {
        AnnotationHandler.addAnnotation(this, flag1, flag2);
    }

    public void calculateTime() {
        AnnotationHandler.fillAnnotationInfo(this, false);
    }

    public void discardTime() {
        AnnotationHandler.fillAnnotationInfo(this, true);
        // start was just set to now, so the difference with itself makes time 0.
        calcDifference(this);
    }
}
