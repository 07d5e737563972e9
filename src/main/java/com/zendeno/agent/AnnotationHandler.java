package com.zendeno.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Annotations: spans that the engine marks in the call tree, and payloads that the Java
 * collector keeps until the engine asks for them.
 */
public class AnnotationHandler {

    /**
     * One collector for the whole JVM. Records are never removed, so each write sends totals over
     * every payload added so far.
     */
    private static final Collector collector = new Collector();

    /**
     * The engine opens a span with that description and returns its handle.
     */
    static native long enterAnnotationMethod(String description);

    static native void exitAnnotationMethod(long handle);

    /**
     * Stamps the start of the payload on enter, its time since then otherwise.
     */
    public static void fillAnnotationInfo(BasePayloadInfo payloadInfo, boolean enter) {
        long now = System.nanoTime();
        // An exit must follow an enter on the same payload. Otherwise start is still 0 and time
        // becomes the raw nanoTime reading.
        if (enter) {
            payloadInfo.start = now;
        } else {
            payloadInfo.time = now - payloadInfo.start;
        }
    }

    /**
     * The payload becomes part of a record of the Java collector; the two flags are the engine's
     * call tree settings, which the collector does not use.
     */
    static void addAnnotation(BasePayloadInfo payloadInfo, boolean flag1, boolean flag2) {
        payloadInfo.internDescription();
        collector.add(payloadInfo);
    }

    static Object getJavaCollector() {
        return collector;
    }

    private static class Collector {

        private Map records = new LinkedHashMap();

        synchronized void add(BasePayloadInfo payloadInfo) {
            // Payloads are grouped by type and description. For example, type -1 with "select 1"
            // gives the key "-1:select 1".
            String key = payloadInfo.getType() + ":" + payloadInfo.getDescription();
            CollectorRecord record = (CollectorRecord) records.get(key);
            if (record == null) {
                record = new CollectorRecord(payloadInfo);
                records.put(key, record);
            }
            record.add(payloadInfo);
        }

        /**
         * Called by the engine: hands each record to it through Agent.writeData.
         */
        synchronized void write(long address) throws IOException {
            int dataNr = 0;
            for (Iterator it = records.values().iterator(); it.hasNext();) {
                // A fresh buffer per record, so each writeData call carries exactly one record's
                // bytes.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                CollectorRecord record = (CollectorRecord) it.next();
                record.writeIdentity(out);
                // Start index 0 sums every stored time, so a record with times 3 and 5 is written
                // as count 2, time 8.
                record.writeStatistics(out, 0);
                Agent.writeData(address, bytes.toByteArray(), bytes.size(), dataNr++);
            }
        }
    }
}
