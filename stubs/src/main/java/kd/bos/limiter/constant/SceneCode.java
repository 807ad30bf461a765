// Stand-in for the platform's SceneCode: the limiter's scenes.
package kd.bos.limiter.constant;

public enum SceneCode {
    MQ("mq");

    private final String code;

    SceneCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
