package com.nortezo.services.lov;

import com.nortezo.cache.client.CachedClient;
import com.nortezo.services.lov.model.LovIndex;

/**
 * 值列表（LOV）索引管理
 */
public class LovManager {

    /**
     * @return CachedClient 中键 lovId + "_lov" 下的LOV索引，没有时为 null
     */
    public static LovIndex getLovIndex(String lovId) {
        return (LovIndex) CachedClient.getInstance().get(lovId + "_lov");
    }
}
