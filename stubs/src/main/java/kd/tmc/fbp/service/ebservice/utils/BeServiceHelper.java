// Stand-in for the base library (kd.tmc.fbp): bank-enterprise helpers
package kd.tmc.fbp.service.ebservice.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public class BeServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong();

    /** A serial number unique within the process: timestamp plus a running counter. */
    public static String generateSerialNumber() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + String.format("%06d", SEQ.incrementAndGet() % 1000000);
    }
}
