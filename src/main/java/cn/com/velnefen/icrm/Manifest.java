package cn.com.velnefen.icrm;

public final class Manifest {
  public static final class permission {
    /**
     * Custom permission name, prefixed with the application id cn.com.velnefen.icrm.
     */
    public static final String JPUSH_MESSAGE="cn.com.velnefen.icrm.permission.JPUSH_MESSAGE";
  }
}
