package com.zenbeto.mango;

/**
 * 声明一些公用的权限名称
 */

public final class PermissionNames {

  /**
   * 极光推送的消息权限名称
   */
  public static final class JPushPermission {
    /**
     * 极光推送消息统一权限名称
     */
    public final static String JPUSH_MESSAGE = "com.zenbeto.mango.permission.JPUSH_MESSAGE";
  }
}
