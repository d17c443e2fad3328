/*
 * Checks whether the current time falls inside a company's configured electronic-bill working
 * window, converts between seconds-of-day and "HH:mm:ss" strings, and looks up working-calendar
 * settings. The two isCorrectTimeToEB overloads read the same start and end parameters (seconds
 * since midnight), turn the current time into seconds through setDateToHHMMSS and time2Second, and
 * compare; second2Time only formats the bounds for the error text. The NoteResult variant marks
 * the caller's result list, and the Set variant returns a per-company message map. The class holds
 * no mutable state, so its static methods can be called in any order.
 */
package kd.tmc.cdm.business.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

public class EleBillCommonHelper {

    private static final Log logger = LogFactory.getLog(EleBillCommonHelper.class);

    /**
     * Application id passed to every TmcParameterHelper lookup in the time-window methods;
     * isExistByOrgID and isInternalUnit resolve their own id instead.
     */
    public static final String appId = TmcAppEnum.CDM.getId();

    /**
     * Walks the endorsement records in collection order and returns false as soon as a record's
     * endorsee differs from the endorser of the last counted record. An empty collection returns
     * true.
     */
    public static boolean isBackInfoSeries(DynamicObjectCollection sideInfos) {
        String preEndorser = "";
        boolean hasPrev = false;
        for (int i = 0; i <sideInfos.size(); i++) {
            // 业务代码为 02 和 17 的记录不参与连续性校验
            if (!"02".equals(sideInfos.get(i).getString("businesscode")) && !"17".equals(sideInfos.get(i).getString("businesscode"))) {
                String endorse = sideInfos.get(i).getString("endorsee");
                // The first counted record is never compared, because there is no earlier
                // endorser yet.
                if (hasPrev && !endorse.equals(preEndorser)) {
                    return Boolean.FALSE;
                }
                preEndorser = sideInfos.get(i).getString("endorser");
                hasPrev = true;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Uses the current server time and delegates to isWorkTime, which writes the error into every
     * element of result when outside the window. Returns true when inside the window or when no
     * window is configured.
     */
    public static boolean isCorrectTimeToEB(List<NoteResult> result, Long companyId) {
        try {
            Date rightNowDate = new Date();
            return isWorkTime(companyId, rightNowDate, result);
        } catch (NumberFormatException e) {
            logger.error("EleBillCommonHelper.isCorrectTimeToEB Exception :", e);
            throw e;
        }
    }

    /**
     * Batch form of the window check: every company in the set gets an entry, holding null when
     * the operation is allowed and the localized "work time" message when it is not. All companies
     * are compared against one Date taken before the loop.
     */
    public static Map<Long, String> isCorrectTimeToEB(Set<Long> companyIdSet) {
        try {
            Map<Long, String> resultMap = new HashMap<>(16);
            Date rightNowDate = new Date();
            for (Long companyId : companyIdSet) {
                Object eleBillWorkTimeS = TmcParameterHelper.getAppParameter(appId, companyId, "elebillworktime_start");
                Object eleBillWorkTimeE = TmcParameterHelper.getAppParameter(appId, companyId, "elebillworktime_end");
                int eleBillWorkTimeIntS = Integer.parseInt(eleBillWorkTimeS.toString());
                int eleBillWorkTimeIntE = Integer.parseInt(eleBillWorkTimeE.toString());
                String message = null;
                // A negative start or end value means no window is configured, so the message
                // stays null.
                if (eleBillWorkTimeIntS > -1 && eleBillWorkTimeIntE > -1) {
                    String eleBillWorkTimeSS = second2Time(Integer.parseInt(eleBillWorkTimeS.toString()));
                    String eleBillWorkTimeSE = second2Time(Integer.parseInt(eleBillWorkTimeE.toString()));
                    String rightNowTime = setDateToHHMMSS(rightNowDate);
                    int rightNowTimeToSeconds = time2Second(rightNowTime);
                    // Bounds are inclusive. Example: start 32400 and end 64800 give
                    // 09:00:00-18:00:00; a current time of 19:30:00 is 70200 seconds, which is
                    // greater than 64800, so the message is set.
                    if (eleBillWorkTimeIntS > rightNowTimeToSeconds || rightNowTimeToSeconds > eleBillWorkTimeIntE) {
                        message = ResManager.loadKDString("请在工作时间“%1$s-%2$s” 操作。",
                                "EleBillCommonHelper_0", "tmc-cdm-business", eleBillWorkTimeSS, eleBillWorkTimeSE);
                    }
                }
                // put is called even when message is null, so containsKey is true for every input
                // company.
                resultMap.put(companyId, message);
            }
            return resultMap;
        } catch (NumberFormatException e) {
            logger.error("EleBillCommonHelper.isCorrectTimeToEB Map Exception :", e);
            throw e;
        }
    }
    
    /**
     * Shared logic for the list variant. Parameters are read and parsed before any timing starts,
     * and every return path logs the elapsed time through costTime.
     */
    private static boolean isWorkTime(Long companyId, Date rightNowDate, List<NoteResult> result) {
        Object eleBillWorkTimeS = TmcParameterHelper.getAppParameter(appId, companyId, "elebillworktime_start");
        Object eleBillWorkTimeE = TmcParameterHelper.getAppParameter(appId, companyId, "elebillworktime_end");
        int eleBillWorkTimeIntS = Integer.parseInt(eleBillWorkTimeS.toString());
        int eleBillWorkTimeIntE = Integer.parseInt(eleBillWorkTimeE.toString());

        long startTime = System.currentTimeMillis();
        // Only when both bounds are non-negative is the window enforced; otherwise the else branch
        // returns true at once.
        if (eleBillWorkTimeIntS > -1 && eleBillWorkTimeIntE > -1) {
            String eleBillWorkTimeSS = second2Time(Integer.parseInt(eleBillWorkTimeS.toString()));
            String eleBillWorkTimeSE = second2Time(Integer.parseInt(eleBillWorkTimeE.toString()));
            String rightNowTime = setDateToHHMMSS(rightNowDate);
            int rightNowTimeToSeconds = time2Second(rightNowTime);
            if (eleBillWorkTimeIntS > rightNowTimeToSeconds || rightNowTimeToSeconds > eleBillWorkTimeIntE) {
                // Every NoteResult in the list gets ERROR and the same message, so a caller can
                // pass a single placeholder element and read its errMsg, as the discount helper
                // does.
                for (NoteResult noteResult : result) {
                    noteResult.setStatusCode(EBResultStatusCode.ERROR);
                    noteResult.setErrMsg(String.format(ResManager.loadKDString("请在工作时间“%1$s-%2$s” 操作。",
                                    "EleBillCommonHelper_0", "tmc-cdm-business", new Object[0]),
                            eleBillWorkTimeSS, eleBillWorkTimeSE));
                }

                long endTime = System.currentTimeMillis();
                costTime(startTime, endTime);
                return Boolean.FALSE;
            }
        } else {
            long endTime = System.currentTimeMillis();
            costTime(startTime, endTime);
            return Boolean.TRUE;
        }
        long endTime = System.currentTimeMillis();
        costTime(startTime, endTime);
        return Boolean.TRUE;
    }

    /**
     * Returns true if at least one enabled tbd_workcalendar record has an entry whose year equals
     * the argument.
     */
    public static boolean existCalendar (int year) {
        QFilter[] qf = {new QFilter("entitys.year", "=", year),
                new QFilter("enable", "=", Boolean.TRUE)};
        return QueryServiceHelper.exists("tbd_workcalendar", qf);
    }

    /**
     * Returns the work-calendar parameter map chosen by the "workcalendardatasource" setting:
     * "tmc" reads "workcalendar", and "cts" reads "workcalendar_cts", matched case-insensitively.
     * An empty setting, any other value, or a missing parameter yields null.
     */
    public static Map<String, Object> isExistByOrgID(long companyId) {
        Map<String, Object> workcalendar = null;
        // This local appId hides the class field and is resolved from the "cdm" app metadata.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        String workCalendarDatasource = (String) TmcParameterHelper.getAppParameter(appId, companyId, "workcalendardatasource");
        if (EmptyUtil.isNoEmpty(workCalendarDatasource)) {
            if ("tmc".equalsIgnoreCase(workCalendarDatasource)) {
                workcalendar = (Map<String, Object>) TmcParameterHelper.getAppParameter(appId, companyId, "workcalendar");
                // The DataEntityType key is put into the map returned by the parameter lookup and
                // names the entity that the calendar's data comes from.
                if (workcalendar != null) {
                    workcalendar.put("DataEntityType", "tbd_workcalendar");
                }
            } else if ("cts".equalsIgnoreCase(workCalendarDatasource)) {
                workcalendar = (Map<String, Object>) TmcParameterHelper.getAppParameter(appId, companyId, "workcalendar_cts");
                if (workcalendar != null) {
                    workcalendar.put("DataEntityType", "working_plan");
                }
            }
        }
        return workcalendar;
    }

    /**
     * Formats seconds as zero-padded "HH:mm:ss", for example 3725 gives "01:02:05". Null or
     * negative input gives "00:00:00". Hours are not wrapped at 24, so 90000 gives "25:00:00".
     */
    public static String second2Time (Integer seconds){
        if (seconds == null || seconds < 0 ){
            return  "00:00:00";
        }else {
            int hour =seconds/3600;
            int minute = seconds%3600/60;
            int second = seconds%60;
            String timeFormat = (hour < 10 ? "0"+hour : hour)  + ":";
            timeFormat += (minute < 10 ? "0"+minute : minute) + ":";
            timeFormat += (second < 10 ? "0"+second : second);
            return timeFormat;
        }
    }

    /**
     * Inverse of second2Time. The input needs two colons, for example "09:30:15" gives 9*3600 +
     * 30*60 + 15 = 34215. Text without two colons or with non-numeric parts throws from substring
     * or parseInt.
     */
    public static int time2Second(String timeFormat){
        int index1 = timeFormat.indexOf(":");
        int index2 = timeFormat.indexOf(":",index1+1);
        int hh = Integer.parseInt( timeFormat.substring(0, index1));
        int mi = Integer.parseInt(timeFormat.substring(index1+1, index2));
        int ss = Integer.parseInt(timeFormat.substring(index2+1));
        return hh*60*60 + mi*60 + ss;
    }

    /**
     * The full pattern is always 19 characters with the time starting at index 11, so the
     * substring is "HH:mm:ss" in the JVM default time zone. A new formatter is created on each
     * call because SimpleDateFormat is not thread-safe.
     */
    public static String setDateToHHMMSS (Date newDate){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String newDateStr = dateFormat.format(newDate);
        return newDateStr.substring(11);
    }


    /**
     * Logs the start, end and elapsed milliseconds of a window check at info level.
     */
    private static void costTime(long startTime, long endTime) {
        logger.info("EleBillCommonHelper.isCorrectTimeToEB start time ={}", startTime);
        logger.info("EleBillCommonHelper.isCorrectTimeToEB end time ={}", endTime);
        logger.info("EleBillCommonHelper.isCorrectTimeToEB cost time ={}", endTime - startTime);
    }

    /**
     * Returns false straight away unless the company's "isautosignin" parameter is true. Otherwise
     * it treats the name as internal if the first matching customer or supplier has an internal
     * company, or if any organization has that name.
     */
    @SdkDeprecated
    public static boolean isInternalUnit(String value, DynamicObject company) {
        // A null company is looked up with org id 0.
        long orgId = company == null ? 0L : company.getLong("id");
        boolean isAutoSignIn =  (boolean) TmcParameterHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), orgId, "isautosignin") ;
        if (!isAutoSignIn) {
            return Boolean.FALSE;
        }
        QFilter nameQFilter = new QFilter("name", "=", value);
        // and() adds the status "C" condition to nameQFilter itself, so all three queries below
        // use both the name and the status condition.
        nameQFilter.and(new QFilter("status", "=", "C"));
        DynamicObject[] customerArr = TmcDataServiceHelper.load("bd_customer",
                "id,internal_company", new QFilter[] { nameQFilter });
        if (customerArr.length > 0) {
            // Only the first customer returned is checked; other customers with the same name are
            // ignored.
            DynamicObject internalCompany = customerArr[0].getDynamicObject("internal_company");
            if (!ObjectUtils.isEmpty(internalCompany)) {
                return Boolean.TRUE;
            }
        }
        DynamicObject[] supplierArr = TmcDataServiceHelper.load("bd_supplier",
                "id,internal_company", new QFilter[] { nameQFilter });
        if (supplierArr.length > 0) {
            DynamicObject internalCompany = supplierArr[0].getDynamicObject("internal_company");
            if (!ObjectUtils.isEmpty(internalCompany)) {
                return Boolean.TRUE;
            }
        }
        DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org",
                "id", new QFilter[] { nameQFilter });
        if (orgArr.length > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
