/*
 * Singleton that looks up the user cached under a session id in CachedClient; if any value other
 * than a UserVO is stored under that key, the cast throws ClassCastException.
 */
package com.nortezo.client;

import com.nortezo.cache.client.CachedClient;
import com.nortezo.model.UserVO;

/**
 * 用户库客户端：取得已登录的用户
 */
public class UDBServiceClient {
    private static final UDBServiceClient instance = new UDBServiceClient();

    public static UDBServiceClient getInstance() {
        return instance;
    }

    /**
     * @return authenticate 时以此会话Id缓存的用户，没有时为 null
     */
    public UserVO getUserBySessionId(String sessionId) {
        return (UserVO) CachedClient.getInstance().get(sessionId);
    }
}
