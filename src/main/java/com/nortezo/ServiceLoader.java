package com.nortezo;

/**
 * 判断当前代码是否运行在服务器中
 */
public class ServiceLoader {

    /**
     * @return 服务器配置目录（系统属性 pfwk.data.path）已设置时为 true
     */
    public static boolean isRunInServer() {
        return System.getProperty("pfwk.data.path") != null;
    }
}
