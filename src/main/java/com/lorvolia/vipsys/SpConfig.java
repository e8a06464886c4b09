/*
 * Holds the shared-preferences file name and key names that saveLogin writes.
 */
package com.lorvolia.vipsys;

public class SpConfig {
    public static final String SP_NAME = "vip_sp";
    public static final String SP_IS_LOGIN = "vip_islogin";
    public static final String SP_KEY = "vip_key";
}
