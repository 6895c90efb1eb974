package com.torbevo.bl.beans.discover;

import com.torbevo.bl.beans.BaseBean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.List;

/** Recommended shops (user/merchantRecommend/getMerchantRecommend, type 1). */
public class DiscoverTjbpBean extends BaseBean {
    /**
     * The field's adapter unwraps the page before the list is parsed.
     */
    @JsonAdapter(Records.class)
    public List<DataBean> data;

    /** data comes as a page {records: [...]} (DiscoverFragment reads data.records of the same call); the list is its records. */
    public static class Records implements JsonDeserializer<List<?>> {
        @Override
        public List<?> deserialize(JsonElement json, Type type, JsonDeserializationContext c) {
            // Uses the field's own List<DataBean> type. An object gives its records, an array
            // parses as it is, and a missing records gives null.
            return c.deserialize(json.isJsonObject() ? json.getAsJsonObject().get("records") : json, type);
        }
    }

    public static class DataBean {
        public String merchantId;
        public String coverPlan;
    }
}
