/*
 * Pairs a user name with a password string; the constructor sets both.
 */
package com.netease.gameforums.model;

public class User
{
    public String user_name;
    public String user_pwd;

    public User(String name, String pwd)
    {
        user_name = name;
        user_pwd = pwd;
    }
}
