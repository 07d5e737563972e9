/*
 * A payload record that also carries a timestamp and writes itself in two parts: an identity of
 * type and description, and statistics of count and time.
 */
package com.zendeno.agent;

import java.io.DataOutputStream;
import java.io.IOException;

public class CollectorRecord extends PayloadRecord {

    private long timestamp;

    public CollectorRecord(BasePayloadInfo basePayloadInfo) {
        super(basePayloadInfo);
    }

    public CollectorRecord() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Type goes out as a short and description as modified UTF, so a reader must call readShort
     * and then readUTF in this order.
     */
    public void writeIdentity(DataOutputStream out) throws IOException {
        out.writeShort(type);
        out.writeUTF(description);
    }

    public void writeStatistics(DataOutputStream out, int startIndex) throws IOException {
        out.writeInt(count);
        out.writeLong(getTime(startIndex));
    }
}
