// Stand-in for the platform's KafkaInfo: a Kafka server's vhost and bootstrap servers.
package kd.bos.kafka;

public class KafkaInfo {
    private final String vhost;
    private final String servers;

    KafkaInfo(String vhost, String servers) {
        this.vhost = vhost;
        this.servers = servers;
    }

    public String getVhost() {
        return vhost;
    }

    public String getServers() {
        return servers;
    }
}
