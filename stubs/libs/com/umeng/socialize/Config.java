// Stand-in for the Umeng share SDK (com.umeng.socialize, not served by Maven); a global setting the app writes.
package com.umeng.socialize;

public class Config {
    public static boolean isNeedAuth;
}
