/*
 * Stand-in for the platform's config service (not part of this project): answers from the server's
 * settings, "url.<service or server id>=<URL>" and "tables.<server id>=<TABLE>,<TABLE>,...".
 */
package com.nortezo.services.config;

import com.nortezo.ServerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigServiceImpl implements ConfigService {

    public Map<String, String> getServiceServerURL() {
        return settings("url.");
    }

    public Map<String, List<String>> getServerTables() {
        Map<String, List<String>> tables = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> entry : settings("tables.").entrySet()) {
            tables.put(entry.getKey(), new ArrayList<String>(
                entry.getValue().isEmpty() ? List.of() : Arrays.asList(entry.getValue().split("\\s*,\\s*"))));
        }
        return tables;
    }

    /**
     * @return the settings whose keys start with prefix, keyed by the rest of the key
     */
    private static Map<String, String> settings(String prefix) {
        Map<String, String> settings = new HashMap<String, String>();
        for (String key : ServerConfig.getInstance().getConfigProperties().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                settings.put(key.substring(prefix.length()), ServerConfig.getInstance().getConfigProperty(key).trim());
            }
        }
        return settings;
    }
}
