// Stand-in for the host platform (kd.bos): the key of an app's custom parameters.
package kd.bos.entity.param;

public class AppCustomParam {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
