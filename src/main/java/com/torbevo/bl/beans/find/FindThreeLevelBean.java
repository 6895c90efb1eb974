package com.torbevo.bl.beans.find;

 /**
  * Adds an icon to the fields shared with FindTwoLevelBean.
  */
 public class  FindThreeLevelBean {
        //显示的文字
        public String name;
        //类型标识
        public int id;
        //是否被选中
        public boolean check;
        public String icon;
    }
