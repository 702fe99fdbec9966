package com.selberio.neteyeIntel.content_provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class CameraTable implements BaseColumns {
    public static final String AUTHORITY = CameraTable.class.getPackage().getName();
    public static final Uri    CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cameras");

    // This class cannot be instantiated
    private CameraTable() {}

    public static final String   IP = "url";
    public static final String   PORT = "port";
    public static final String   NAME = "name";
    public static final String   TYPE = "type";
    public static final String   EXTRA1 = "extra1";
    public static final String   EXTRA2 = "extra2";
    public static final String   EXTRA3 = "extra3";
    public static final String   EXTRA4 = "extra4";

    /**
     * The mime type of a directory of items.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
            "/vnd.obmetra.camera";
    /**
     * The mime type of a single item.
     */
    public static final String CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.obmetra.camera";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "name DESC";
}
