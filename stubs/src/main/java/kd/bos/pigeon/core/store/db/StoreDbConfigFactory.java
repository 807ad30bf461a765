// Stand-in for the platform's StoreDbConfigFactory: every region and business type reach the one in-memory store.
package kd.bos.pigeon.core.store.db;

public class StoreDbConfigFactory {
    private static final IStoreDbConfig STORE = new IStoreDbConfig() {
    };

    public static IStoreDbConfig getDbConfigByRegion(String region) {
        return STORE;
    }

    public static IStoreDbConfig getDbConfigByBizType(String bizType) {
        return STORE;
    }
}
