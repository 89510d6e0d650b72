/*
 * Stand-in for the platform's sign-in service (not part of this project): checks the user and password
 * against the users of the server's settings, "user.<name>=<password>,<region>".
 */
package com.nortezo.services.organization;

import com.nortezo.ServerConfig;
import com.nortezo.model.UserVO;
import com.nortezo.security.AuthenticationException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OrganizationServiceImpl implements OrganizationService {

    /**
     * 用户名或密码错误
     */
    private static final int WRONG_USER_OR_PASSWORD = 1;

    public UserVO authenticate(String region, String userName, String password) throws AuthenticationException {
        String user = ServerConfig.getInstance().getConfigProperty("user." + userName);
        String[] passwordAndRegion = user == null ? null : user.split(",");
        if (user == null || !passwordAndRegion[0].trim().equals(password)) {
            throw new AuthenticationException("用户名或密码错误", WRONG_USER_OR_PASSWORD);
        }
        String uuid = UUID.nameUUIDFromBytes(userName.getBytes(StandardCharsets.UTF_8)).toString();
        return new UserVO(uuid, userName, passwordAndRegion[1].trim());
    }

    public String logout() {
        return "logout";
    }
}
