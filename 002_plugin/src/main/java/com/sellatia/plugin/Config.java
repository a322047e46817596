/*
 * Holds the server address and the request paths that callers append to a base url, such as the
 * share-info path that ShareActivity posts to.
 */
package com.sellatia.plugin;

public class Config {
    public static String SERVER = "https://app-server.example";
    public static String COUPONS = "/app/index.php?i=2&m=tiger_newhu&c=entry&a=wxapp&do=tmall_search_coupons";
    public static String SHARE_INFO = "/app/index.php?i=2&c=entry&a=wxapp&do=create_share&m=tiger_newhu";

}
