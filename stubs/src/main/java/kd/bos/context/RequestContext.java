// Stand-in for the platform's RequestContext: the request's tenant, account and trace, kept per thread.
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String tenantId;
    private String tenantCode;
    private String accountId;
    private String traceId;

    /** The thread's context; an empty one when the thread has none yet. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.tenantId = tenantId;
        rc.tenantCode = tenantCode;
        rc.accountId = accountId;
        rc.traceId = traceId;
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
