// Stand-in for the host platform's application-parameter key: an application and an org.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
