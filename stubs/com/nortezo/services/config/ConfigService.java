/*
 * Stand-in for the platform's config service (not part of this project): its interface.
 */
package com.nortezo.services.config;

import java.util.List;
import java.util.Map;

public interface ConfigService {

    /**
     * @return 服务Id及服务器Id到URL的映射
     */
    Map<String, String> getServiceServerURL();

    /**
     * @return 服务器Id到其表名的映射
     */
    Map<String, List<String>> getServerTables();
}
