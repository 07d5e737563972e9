package com.zendeno.agent;

import java.io.DataOutputStream;
import java.io.IOException;

public class J extends V {

    private long timestamp;

    public J(BasePayloadInfo basePayloadInfo) {
        super(basePayloadInfo);
    }

    public J() {
    }

    public long Ǖ() {
        return timestamp;
    }

    public void Ǘ(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void ǖ(DataOutputStream out) throws IOException {
        // The short comes first, then the UTF string, and readers must use the same order.
        out.writeShort(ź);
        out.writeUTF(Ż);
    }

    public void ǘ(DataOutputStream out, int startIndex) throws IOException {
        // The count comes first, then the time for startIndex.
        out.writeInt(count);
        out.writeLong(getTime(startIndex));
    }
}
