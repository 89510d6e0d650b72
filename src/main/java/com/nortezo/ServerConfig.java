/*
 * Loads server.properties from the pfwk.data.path directory once, on the first getInstance, and
 * answers keys from it; each named getter reads one fixed key.
 */
package com.nortezo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 服务器配置：读取系统属性 pfwk.data.path 所指目录下的 server.properties
 */
public class ServerConfig {
    public static final String PROJECT_STAGE_DEVELOPMENT = "development";

    private static ServerConfig instance;

    private Properties properties = new Properties();

    private ServerConfig() {
        // With pfwk.data.path unset, File(null, child) resolves server.properties against the
        // working directory.
        File file = new File(System.getProperty("pfwk.data.path"), "server.properties");
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            // A failed load throws and leaves instance null, so the next getInstance tries to read
            // the file again.
            throw new RuntimeException("无法读取服务器配置: " + file, e);
        }
    }

    public static synchronized ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public String getConfigProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return 全部配置参数
     */
    public Properties getConfigProperties() {
        // The live Properties object is returned, so changes made through it are also seen by
        // getConfigProperty.
        return properties;
    }

    public String getJms_server_url() {
        return getConfigProperty("jms.server.url");
    }

    public String getServerName() {
        return getConfigProperty("server.name");
    }

    public String getServerType() {
        return getConfigProperty("server.type");
    }

    public String getProjectStage() {
        return getConfigProperty("project.stage");
    }
}
