/*
 * Shared constants: timeouts, request and result codes, preference, action and provider names,
 * byte sizes, counts and product SKUs.
 */
package huu.phong.streamvpn.model;

public interface Properties {
    int CHECK_REACHABLE_TIMEOUT = 2000;
    int PING_TIMEOUT = 2;
    String NOTIFICATION = "System Message";
    String SERVER_KEY = "huu.phong.streamvpn.server";
    int REQUEST_READ_EXTERNAL_STORAGE = 100;
    int REQUEST_DRAW_OVERLAY = 101;
    int REQUEST_IMPORT_SERVER = 102;
    int RESULT_IMPORT_SERVER = 1;
    int RESULT_GOTO_PROFILE = 2;
    String FILE_PROVIDER_AUTHORITY = "huu.phong.streamvpn.provider";

    String DEFAULT_SHARED_PREFERENCES = "huu.phong.streamvpn_preferences";
    String ACTION_GET_STATUS = "huu.phong.streamvpn.VPN_STATUS";

    /**
     * 512 * 1024 * 1024 = 536870912 bytes, which is 512 MiB; the L makes the last multiplication
     * long.
     */
    long DEFAULT_REWARD_BYTE = 512 * 1024 * 1024L;
    long EXTRA_NETWORK_VALUE = 200L * 1024;
    long MAX_DOWNLOAD_VALUE = 100L * 1024;
    /**
     * 1024 * 1024 * 10 = 10485760 bytes.
     */
    long TEN_MEGABYTE = 1024 * 1024 * 10L;
    int MAX_VISIBLE_VALUE = 25;
    int NUMBER_OF_CHART_LABEL = 5;
    int NUMBER_OF_OPEN_TO_REVIEW = 5;
    long TRANSFER_UPDATE_TIME = 2000;

    String BUY_10GB_SKU = "buy_transfer_data_10gb";
    String BUY_50GB_SKU = "buy_transfer_data_50gb";
    String BUY_100GB_SKU = "buy_transfer_data_100gb";
}
