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
        Map<String, String> urls = new HashMap<String, String>();
        for (String key : ServerConfig.getInstance().getConfigProperties().stringPropertyNames()) {
            if (key.startsWith("url.")) {
                urls.put(key.substring(4), ServerConfig.getInstance().getConfigProperty(key).trim());
            }
        }
        return urls;
    }

    public Map<String, List<String>> getServerTables() {
        Map<String, List<String>> tables = new HashMap<String, List<String>>();
        for (String key : ServerConfig.getInstance().getConfigProperties().stringPropertyNames()) {
            if (key.startsWith("tables.")) {
                String names = ServerConfig.getInstance().getConfigProperty(key).trim();
                tables.put(key.substring(7), new ArrayList<String>(
                    names.isEmpty() ? List.of() : Arrays.asList(names.split("\\s*,\\s*"))));
            }
        }
        return tables;
    }
}
