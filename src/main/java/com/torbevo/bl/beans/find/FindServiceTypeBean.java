/*
 * Describes a three-level service-type tree through nested public fields. Each DataBean pairs a
 * top-level serviceType with a list of HelperTypeBeanX. Each HelperTypeBeanX pairs its own
 * serviceType with a list of HelperTypeBean. HelperTypeBean holds only a serviceType, so the tree
 * ends at that level. The three ServiceType classes carry the same seven fields under different
 * class names.
 */
package com.torbevo.bl.beans.find;

import com.torbevo.bl.beans.BaseBean;

import java.util.List;

public class FindServiceTypeBean extends BaseBean {

    /**
     * May be null or empty, and nothing here guards either case, so each list level needs a check
     * before it is iterated.
     */
    public List<DataBean> data;

    public static class DataBean {

        public ServiceTypeBean serviceType;
        public List<HelperTypeBeanX> helperType;

        public static class ServiceTypeBean {

            public int superiorId;
            public int id;
            public String createTime;
            public int type;
            public String serviceName;
            public int status;
            public String updateTime;
        }

        public static class HelperTypeBeanX {

            public ServiceTypeBeanX serviceType;
            public List<HelperTypeBean> helperType;

            public static class ServiceTypeBeanX {

                public int superiorId;
                public int id;
                public String createTime;
                public int type;
                public String serviceName;
                public int status;
                public String updateTime;

            }
            public static class HelperTypeBean{
                public ServiceTypeBeanXX serviceType;
                public static class ServiceTypeBeanXX{
                    public int id;
                    public String createTime;
                    public int type;
                    public String serviceName;
                    public int status;
                    public String updateTime;
                    public int superiorId;
                }
            }

        }
    }
}
