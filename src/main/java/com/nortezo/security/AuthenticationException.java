/*
 * Checked exception that carries a numeric security cause beside its message, so callers can
 * branch on the code.
 */
package com.nortezo.security;

/**
 * 认证异常；securityCause：5 未登录，100 区域被锁定，101 分区被停用
 */
public class AuthenticationException extends Exception {
    private static final long serialVersionUID = 1L;

    private int securityCause;

    public AuthenticationException(String message, int securityCause) {
        super(message);
        this.securityCause = securityCause;
    }

    public int getSecurityCause() {
        return securityCause;
    }
}
