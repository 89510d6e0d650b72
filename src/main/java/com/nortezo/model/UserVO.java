/*
 * Serializable user record whose id, name and level id are fixed at construction; only
 * currentRegionBH can change, and it starts as null. ClientState keeps the logged-in user, and
 * UDBServiceClient reads one from the cache by session id.
 */
package com.nortezo.model;

import java.io.Serializable;

/**
 * 用户
 */
public class UserVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String name;
    private String levelid;
    private String currentRegionBH;

    public UserVO(String uuid, String name, String levelid) {
        this.uuid = uuid;
        this.name = name;
        this.levelid = levelid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * @return 用户所属区域
     */
    public String getLevelid() {
        return levelid;
    }

    public String getCurrentRegionBH() {
        return currentRegionBH;
    }

    public void setCurrentRegionBH(String currentRegionBH) {
        this.currentRegionBH = currentRegionBH;
    }
}
