/*
 * Holds one first-level choice: display name, numeric id and checked flag.
 */
package com.torbevo.bl.beans.find;

public class FindFirstLevelBean {
    //显示的文字
    public String name;
    //类型标识
    public int id;
    //是否被选中
    public boolean checked;

}
