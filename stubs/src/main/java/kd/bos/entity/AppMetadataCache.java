// Stand-in for the host platform (kd.bos): application metadata lookup (app id = app name, e.g. "cdm").
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
