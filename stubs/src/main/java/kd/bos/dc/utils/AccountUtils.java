// Stand-in for the platform's AccountUtils: the tenants of this environment (setting env.tenants, comma-separated).
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

public class AccountUtils {

    public static List<Tenant> getAllTenantsByCurrentEnv() {
        List<Tenant> tenants = new ArrayList<>();
        for (String id : System.getProperty("env.tenants", "").split(",")) {
            if (!id.isEmpty()) {
                tenants.add(new Tenant(id));
            }
        }
        return tenants;
    }

    public static class Tenant {
        private final String id;

        Tenant(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
