package com.netease.pushservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the push client, kept in the preferences file "pushservice_config" so that a
 * later init(Context) (e.g. from a receiver) sees what init(host, port, Context) stored:
 * "NETEASE_HOST" and "NETEASE_PORT" for the message service to connect to. "NETEASE_DOMAIN",
 * the domain whose "<domain>/sys_G7" replies this app listens to, is the domain this package
 * last registered or bound with (register_domain.dat) unless set explicitly.
 * getProperty never returns null: a missing key gives "value not exist.".
 */
public class ConfigManager {

    private static final String NOT_EXIST = "value not exist.";

    private SharedPreferences preferences;

    private String packageName;

    public ConfigManager(Context context) {
        preferences = context.getSharedPreferences("pushservice_config", Context.MODE_PRIVATE);
        packageName = context.getPackageName();
        FileUtil.setDir(context.getFilesDir());
    }

    public ConfigManager(String host, int port, Context context) {
        this(context);
        setProperty("NETEASE_HOST", host);
        setProperty("NETEASE_PORT", String.valueOf(port));
    }

    public String getProperty(String key) {
        String value = preferences.getString(key, null);
        if (value == null && "NETEASE_DOMAIN".equals(key)) {
            value = FileUtil.readProperty("register_domain.dat", packageName);
        }
        return value != null ? value : NOT_EXIST;
    }

    public void setProperty(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
