/*
 * Immutable serializable record of the user who holds the lock on a region.
 */
package com.nortezo.services.organization;

import java.io.Serializable;

/**
 * 区域锁定：锁定 region 的是 lockRegion 区域的 lockUser
 */
public class RegionLockVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String region;
    private String lockRegion;
    private String lockUser;

    public RegionLockVO(String region, String lockRegion, String lockUser) {
        this.region = region;
        this.lockRegion = lockRegion;
        this.lockUser = lockUser;
    }

    public String getRegion() {
        return region;
    }

    public String getLockRegion() {
        return lockRegion;
    }

    public String getLockUser() {
        return lockUser;
    }

    public String toString() {
        // For example, new RegionLockVO("50", "10", "admin") prints 区域50已被10的用户admin锁定; a null
        // field prints as null.
        return "区域" + region + "已被" + lockRegion + "的用户" + lockUser + "锁定";
    }
}
