package com.torbevo.bl.beans.find;

public class FindTwoLevelBean{
    //显示的文字
    public String name;
    //类型标识
    public int id;
    //是否被选中
    public boolean check;

}
