/*
 * Fills the inherited iconName and appName fields with this game's values.
 */
package com.netease.gameforums.config;

public class LdxyData extends BaseData {

    public LdxyData() {
        iconName = "app_name_ldxy";
        appName = "乱斗西游论坛";
    }

}
