/*
 * Develop mode is on only when the system property develop equals "true", ignoring case.
 */
package com.nortezo;

/**
 * 客户端配置：开发模式由系统属性 develop 决定
 */
public class ServerConfigClient {

    public static boolean isDevelop() {
        return Boolean.parseBoolean(System.getProperty("develop"));
    }
}
