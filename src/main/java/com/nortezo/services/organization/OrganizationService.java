/*
 * Login and logout service. ClientExample treats a null user from authenticate as a failed login,
 * and authenticate may also fail with AuthenticationException.
 */
package com.nortezo.services.organization;

import com.nortezo.model.UserVO;
import com.nortezo.security.AuthenticationException;

/**
 * 组织机构服务：登录与退出
 */
public interface OrganizationService {

    UserVO authenticate(String region, String userName, String password) throws AuthenticationException;

    /**
     * 退出登录，由 HttpSessionServer 处理
     */
    String logout();
}
