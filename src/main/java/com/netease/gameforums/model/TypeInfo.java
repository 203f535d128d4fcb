/*
 * Holds a type id, its name and a history flag; the copy constructor copies only id and name, so a
 * copy's isInHistory starts false.
 */
package com.netease.gameforums.model;

public class TypeInfo
{
    public int typeId;
    public String typeName;
    public boolean isInHistory = false;

    public TypeInfo()
    {

    }

    public TypeInfo(TypeInfo type)
    {
        typeId = type.typeId;
        typeName = type.typeName;
    }
}
