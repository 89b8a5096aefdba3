/*
 * Plain holder for one drawer row: a nullable icon value, a display name, and a flag choosing full
 * or name-only display.
 */
package com.telnovia.g2.core.HamburgerCore;

public class ObjectDrawerItem
{

    public Integer icon;
    public String name;
    public boolean isCheked;

    public ObjectDrawerItem(Integer icon, String name, boolean checked)
    {
        this.icon = icon;
        this.name = name;
        isCheked = checked;
    }
}
