/*
 * Like LdxyData, sets the inherited iconName and appName fields, here to this game's values.
 */
package com.netease.gameforums.config;

public class MhxyData extends BaseData {

    public MhxyData() {
        iconName = "app_name_mhxy";
        appName = "梦幻西游论坛";
    }

}
