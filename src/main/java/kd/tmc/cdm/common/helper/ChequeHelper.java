/*
 * Cheque purchase numbering. createNosBy builds the cheque numbers of one purchase: the code rule
 * holds a run of replace characters (e.g. "NO####" with "#") that takes the serial number,
 * zero-padded to the run's width, counting up from the start number; e.g. 3 cheques from "0098"
 * give NO0098, NO0099, NO0100. createBatchNo gives a new purchase batch number.
 */
package kd.tmc.cdm.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.tmc.fbp.common.util.EmptyUtil;

public class ChequeHelper {

    private static final AtomicInteger SEQ = new AtomicInteger();

    public static String createBatchNo() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%03d", SEQ.incrementAndGet() % 1000);
    }

    public static List<String> createNosBy(int amount, String codeRule, String startNo, String replaceChar) {
        List<String> nos = new ArrayList<>(Math.max(amount, 0));
        if (EmptyUtil.isEmpty(codeRule) || EmptyUtil.isEmpty(replaceChar) || !codeRule.contains(replaceChar)) {
            return nos;
        }
        int begin = codeRule.indexOf(replaceChar);
        int end = codeRule.lastIndexOf(replaceChar) + replaceChar.length();
        int width = (end - begin) / replaceChar.length();
        String prefix = codeRule.substring(0, begin);
        String suffix = codeRule.substring(end);
        long start = EmptyUtil.isEmpty(startNo) ? 1L : Long.parseLong(startNo.trim());
        for (int i = 0; i < amount; i++) {
            nos.add(prefix + String.format("%0" + width + "d", start + i) + suffix);
        }
        return nos;
    }
}
