// Stand-in for the platform's pigeon store configuration: names the store a region or business type uses.
package kd.bos.pigeon.core.store.db;

public interface IStoreDbConfig {
}
