package com.zendeno.agent;

import java.util.ArrayList;

/**
 * A payload record of the Java collector: all calls with the same type and description.
 */
public class PayloadRecord {

    protected short type;

    protected String description;

    protected int count;

    /**
     * One entry per call, so memory grows with the call count.
     */
    private ArrayList times = new ArrayList();

    public PayloadRecord() {
    }

    public PayloadRecord(BasePayloadInfo basePayloadInfo) {
        // Types outside the short range are truncated by the cast.
        type = (short) basePayloadInfo.getType();
        description = basePayloadInfo.getDescription() == null ? "" : basePayloadInfo.getDescription();
    }

    void add(BasePayloadInfo basePayloadInfo) {
        count++;
        times.add(new Long(basePayloadInfo.time));
    }

    /**
     * The summed time of the calls from call number startIndex on.
     */
    public long getTime(int startIndex) {
        long time = 0;
        // Times 3, 5 and 7 with startIndex 1 give 12. A start past the end gives 0.
        for (int i = startIndex; i < times.size(); i++) {
            time += ((Long) times.get(i)).longValue();
        }
        return time;
    }
}
