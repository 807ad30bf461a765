/*
 * Wraps a business body with its request context and the values used to route, delay, track and
 * dead-letter it. Dead-letter records are keyed by innerId, and
 * DelayControlManager.installDelayInfo sets startDeliverTime. Being Serializable, it can be
 * written only when the body and the request context are serializable too.
 */
package kd.bos.mq.support;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * 队列中传输的消息：业务消息体及其请求上下文、事务与延迟信息。
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Any Object may be set here; serialization throws NotSerializableException if the body is not
     * serializable.
     */
    private Object body;
    private RequestContext requestContext;
    /**
     * Zero unless set. Dead-letter records are stored under this id, so equal ids overwrite each
     * other.
     */
    private long innerId;
    /**
     * Zero until setMessageTime runs.
     */
    private long messageTime;
    private String consumeSynchronizeTag;
    private int retryTimes;
    private String kdtxId;
    /**
     * KdtxSupport keys its records by the pair kdtxId:seq.
     */
    private int seq;
    private String transcationTag;
    private String routeKey;
    /**
     * Epoch milliseconds, 0 by default. installDelayInfo with 30 seconds sets now plus 30000, and
     * with 0 or less it leaves the value unchanged.
     */
    private long startDeliverTime;
    private boolean DLXMessage;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public long getInnerId() {
        return innerId;
    }

    public void setInnerId(long innerId) {
        this.innerId = innerId;
    }

    public long getMessageTime() {
        return messageTime;
    }

    /**
     * Takes no argument and stamps the clock at the moment of the call.
     */
    public void setMessageTime() {
        this.messageTime = System.currentTimeMillis();
    }

    public String getConsumeSynchronizeTag() {
        return consumeSynchronizeTag;
    }

    public void setConsumeSynchronizeTag(String consumeSynchronizeTag) {
        this.consumeSynchronizeTag = consumeSynchronizeTag;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public String getKdtxId() {
        return kdtxId;
    }

    public void setKdtxId(String kdtxId) {
        this.kdtxId = kdtxId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTranscationTag() {
        return transcationTag;
    }

    public void setTranscationTag(String transcationTag) {
        this.transcationTag = transcationTag;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public long getStartDeliverTime() {
        return startDeliverTime;
    }

    public void setStartDeliverTime(long startDeliverTime) {
        this.startDeliverTime = startDeliverTime;
    }

    public boolean isDLXMessage() {
        return DLXMessage;
    }

    public void setDLXMessage(boolean DLXMessage) {
        this.DLXMessage = DLXMessage;
    }
}
