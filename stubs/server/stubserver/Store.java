package stubserver;

import com.google.gson.*;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

/** The stand-in server's data and its paths (see StubServer for what it stands for). Callers hold its lock. */
class Store {
    static final int EXPIRED = 700;
    static final String EXPIRED_MSG = "登录已过期，请重新登录";

    interface H { JsonElement run(Req r); }

    private final Map<String, H> routes = new HashMap<>();
    private final Set<String> bare = new HashSet<>();
    private final JsonObject settings;
    private final JsonArray areas, shopTypes, serviceTypes, merchants, coupons, userCoupons, banners, activities, prizes,
            helpers, vips, equities, notices, comments, users;
    private final List<JsonObject> addresses = new ArrayList<>(), orders = new ArrayList<>(), carts = new ArrayList<>(),
            collections = new ArrayList<>(), applications = new ArrayList<>(), feedback = new ArrayList<>(),
            complaints = new ArrayList<>(), draws = new ArrayList<>(), payments = new ArrayList<>(), buyRecords = new ArrayList<>();
    private final Map<String, JsonObject> sms = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Set<String> readNotices = new HashSet<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random rnd = new Random();
    private int seq = 10000;
    private String base = "http://localhost/";

    Store(JsonObject d) {
        settings = d.getAsJsonObject("settings");
        areas = d.getAsJsonArray("areas");
        shopTypes = d.getAsJsonArray("shopTypes");
        serviceTypes = d.getAsJsonArray("serviceTypes");
        merchants = d.getAsJsonArray("merchants");
        coupons = d.getAsJsonArray("coupons");
        userCoupons = d.getAsJsonArray("userCoupons");
        banners = d.getAsJsonArray("banners");
        activities = d.getAsJsonArray("activities");
        prizes = d.getAsJsonArray("prizes");
        helpers = d.getAsJsonArray("helpers");
        vips = d.getAsJsonArray("vips");
        equities = d.getAsJsonArray("equities");
        notices = d.getAsJsonArray("notices");
        comments = d.getAsJsonArray("comments");
        users = d.getAsJsonArray("users");
        for (JsonElement c : userCoupons) fillCoupon(c.getAsJsonObject());
        routes();
    }

    // ================================================================ dispatch

    JsonElement call(Req r) {
        base = r.base;
        H h = routes.get(r.path);
        if (h == null) return env(404, "没有这个接口: " + r.path, JsonNull.INSTANCE);
        try {
            if (r.sign != null) {
                JsonObject u = userOpt(r);
                String key = u != null && u.has("randomKey") ? s(u, "randomKey") : null;
                if (key != null && !StubServer.md5(r.object + key).equals(r.sign)) return env(701, "签名错误，请重新登录", JsonNull.INSTANCE);
            }
            JsonElement data = h.run(r);
            return bare.contains(r.path) ? data : env(0, "成功", data == null ? JsonNull.INSTANCE : data);
        } catch (Refuse e) {
            return env(e.code, e.getMessage(), JsonNull.INSTANCE);
        }
    }

    static JsonObject env(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", msg);
        o.addProperty("status", code == 0 ? "success" : "fail");
        o.add("data", data);
        return o;
    }

    private void on(String path, H h) { routes.put("user/" + path, h); }

    // ================================================================ the paths

    private void routes() {
        // ---- account
        on("sendSmsForLogin", r -> sendSms(r.s("telephoneNumber"), "login"));
        on("sendSmsForUpdatePwd", r -> {
            if (byField(users, "telephoneNumber", r.s("telephoneNumber")) == null) throw refuse("该手机号未注册");
            return sendSms(r.s("telephoneNumber"), "pwd");
        });
        on("sendSmsForUpdateTel", r -> {
            user(r);
            if (byField(users, "telephoneNumber", r.s("newTelephoneNumber")) != null) throw refuse("该手机号已被使用");
            return sendSms(r.s("newTelephoneNumber"), "tel");
        });
        on("loginBySms", r -> {
            useSms(r.s("telephoneNumber"), r.s("code"), "login");
            return login(userByPhone(r.s("telephoneNumber"), true));
        });
        on("loginByPwd", r -> {
            JsonObject u = userByPhone(r.s("telephoneNumber"), false);
            if (u == null) throw refuse("该账号未注册");
            if (!"1".equals(s(u, "isSetPwd"))) throw refuse("该账号未设置密码，请用验证码登录");
            if (!s(u, "password").equalsIgnoreCase(r.s("password"))) throw refuse("密码错误");
            return login(u);
        });
        on("loginByWeiChatForApp", r -> {
            need(r, "code");
            JsonObject u = byField(users, "openId", r.s("code"));
            if (u == null) throw refuse("该微信未注册，请绑定手机号");
            return login(u);
        });
        on("registAndLoginByWeiChatForApp", r -> {
            need(r, "code");
            useSms(r.s("telephoneNumber"), r.s("smsCode"), "login");
            JsonObject u = userByPhone(r.s("telephoneNumber"), true);
            bindWx(u, r.s("code"));
            return login(u);
        });
        on("bindWeiChatForApp", r -> { bindWx(user(r), r.s("code")); return new JsonPrimitive("绑定成功"); });
        on("removeWeiChatForApp", r -> {
            JsonObject u = user(r);
            u.addProperty("openId", "");
            u.addProperty("isAuthorization", "1");
            return new JsonObject();
        });
        on("checkCode", r -> {
            useSms(r.s("telephoneNumber"), r.s("code"), "pwd");
            verified.put(r.s("telephoneNumber"), System.currentTimeMillis());
            return new JsonObject();
        });
        on("updatePwdBySms", r -> {
            Long t = verified.remove(r.s("telephoneNumber"));
            if (t == null || System.currentTimeMillis() - t > 600_000) throw refuse("请先验证手机号");
            need(r, "password");
            JsonObject u = userByPhone(r.s("telephoneNumber"), false);
            u.addProperty("password", r.s("password"));
            u.addProperty("isSetPwd", "1");
            u.remove("token");
            return new JsonObject();
        });
        on("updatePwd", r -> {
            JsonObject u = user(r);
            need(r, "newPassword");
            if (!s(u, "password").equalsIgnoreCase(r.s("oldPassword"))) throw refuse("原密码错误");
            u.addProperty("password", r.s("newPassword"));
            return new JsonPrimitive("修改成功");
        });
        on("updateUserInfo", r -> {
            if (!r.has("userId")) r.p.put("userId", r.s("id"));
            JsonObject u = user(r);
            for (String k : new String[]{"alias", "gender", "birthday", "headPic", "password"})
                if (r.p.containsKey(k)) {
                    if (!r.has(k)) throw refuse("内容不能为空");
                    u.addProperty(k, r.s(k));
                }
            if (r.has("password")) u.addProperty("isSetPwd", "1");
            return new JsonPrimitive("修改成功");
        });
        on("updateTel", r -> {
            JsonObject u = user(r);
            String tel = r.s("newTelephoneNumber");
            if (byField(users, "telephoneNumber", tel) != null) throw refuse("该手机号已被使用");
            useSms(tel, r.s("code"), "tel");
            u.addProperty("telephoneNumber", tel);
            return new JsonPrimitive("修改成功");
        });
        on("getById", r -> userJson(user(r)));
        on("inviteNumber", r -> new JsonPrimitive(count(users, u -> s(u, "inviterId").equals(s(user(r), "id")))));
        on("getRedNum", r -> {
            JsonObject u = user(r), o = new JsonObject();
            o.addProperty("noticeReadNum", unread(u, "push"));
            o.addProperty("msgRedNum", unread(u, "push") + unread(u, "activity"));
            o.addProperty("activityNum", unread(u, "activity"));
            return o;
        });

        // ---- settings, areas, banners
        on("tSystemSet/getSystemSet", r -> setAt(r.d("latitude"), r.d("longitude")));
        on("tAppSet/getAppSet", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("servicePhone", s(setAt(r.d("latitude"), r.d("longitude")), "servicePhone"));
            return o;
        });
        on("tAppSet/cqapi", r -> { JsonObject o = new JsonObject(); o.addProperty("fdl", s(settings, "fdl")); return o; });
        on("upPriceSet", r -> {
            JsonObject set = setAt(r.d("latitude"), r.d("longitude")), o = new JsonObject();
            o.add("up_flor_price_set", set.get("up_flor_price_set"));
            o.add("up_mountain_price_set", set.get("up_mountain_price_set"));
            return o;
        });
        on("tOpenArea/getList", r -> list(areas, a -> true, this::img));
        on("helper/getAreaList", r -> list(areas, a -> true, this::img));
        on("tBanner/getStartBanner", r -> {
            JsonObject b = first(banners, x -> "start".equals(s(x, "kind")));
            return b == null ? JsonNull.INSTANCE : img(b);
        });
        on("tBanner/getBanner", r -> list(banners, b -> "home".equals(s(b, "kind")), b -> {
            JsonObject o = img(b);
            o.addProperty("icon", s(o, "picUrl"));
            o.addProperty("jumpWayValue", s(b, "merchantId").isEmpty() ? s(b, "linkAddress") : s(b, "merchantId"));
            o.addProperty("h5_url", s(b, "linkAddress").isEmpty() ? "" : base + s(b, "linkAddress"));
            return o;
        }));
        bare.add("user/tBanner/getBanner");
        on("getServiceType", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : serviceTypes) out.add(serviceNode(e.getAsJsonObject()));
            return out;
        });

        // ---- merchants and goods
        on("userCoupon/getTypeList", r -> list(shopTypes, t -> true, t -> {
            JsonObject o = t.deepCopy();
            o.addProperty("icon", url(s(t, "icon")));
            o.addProperty("activityIcon", url(s(t, "activityIcon")));
            o.addProperty("id", s(t, "num"));
            o.addProperty("name", s(t, "merchantName"));
            o.addProperty("iconPic", url(s(t, "icon")));
            return o;
        }));
        on("merchant/getPage", r -> {
            List<JsonObject> ms = all(merchants, m -> (!r.has("category") || s(m, "category").equals(r.s("category")))
                    && (!r.has("early") || Arrays.asList(s(m, "early").split(",")).contains(r.s("early"))));
            sortShops(ms, r);
            return page(map(ms, m -> shop(m, r, userOpt(r), false)), r, 10);
        });
        on("merchant/getMerchant", r -> shop(merchant(r.s("merchantId")), r, userOpt(r), true));
        on("merchant/getMerchantDetail", r -> shop(merchant(r.s("merchantId")), r, userOpt(r), false));
        on("merchantGoodsType/getGoodsType", r -> merchant(r.s("merchantId")).get("goodsTypes").deepCopy());
        on("merchantGoods/getGoods", r -> {
            JsonObject m = merchant(r.s("merchantId")), u = userOpt(r);
            JsonArray out = new JsonArray();
            for (JsonElement e : m.getAsJsonArray("goods")) {
                JsonObject g = goodsJson(e.getAsJsonObject());
                int n = 0;
                if (u != null) for (JsonObject c : cart(s(u, "id"), s(m, "merchantId")))
                    if (s(c, "goodsId").equals(s(g, "merchantGoodsId"))) n += i(c, "num");
                g.addProperty("buyNum", n);
                g.addProperty("price", d(g, "goodsPrice"));
                g.addProperty("totalPrice", round(n * d(g, "goodsPrice")));
                out.add(g);
            }
            return out;
        });
        on("merchantGoods/getGoodsDetail", r -> goodsJson(goods(r.s("merchantGoodsId"))));
        on("merchantGoods/getGoodsSpec", r -> {
            JsonObject g = goods(r.s("goodsId"));
            if (!g.has("specs")) throw refuse("该商品没有规格");
            JsonArray out = g.getAsJsonArray("specs").deepCopy();
            for (JsonElement sp : out)
                for (JsonElement x : sp.getAsJsonObject().getAsJsonArray("goodsSpecList")) {
                    JsonObject o = x.getAsJsonObject();
                    o.addProperty("img", url(s(o, "img")));
                    o.addProperty("num", 0);
                }
            return out;
        });
        on("merchantGoods/searchMerchants", r -> {
            List<JsonObject> ms = all(merchants, m -> s(m, "name").contains(r.s("name")));
            sortShops(ms, r);
            return slice(map(ms, m -> {
                JsonObject o = new JsonObject();
                o.addProperty("merchantId", s(m, "merchantId"));
                o.addProperty("name", s(m, "name"));
                o.addProperty("detailAddress", s(m, "detailAddress"));
                o.addProperty("isOnline", i(m, "isOnline") == 1 && openNow(m));
                o.addProperty("distance", String.valueOf(dist(m, r)));
                o.addProperty("merchantLogo", url(s(m, "merchantLogo")));
                return o;
            }), r, 10);
        });
        on("merchantGoods/searchGoods", r -> {
            need(r, "goodsName");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : all(merchants, x -> true)) {
                JsonArray gl = new JsonArray();
                for (JsonElement e : m.getAsJsonArray("goods")) {
                    JsonObject g = e.getAsJsonObject();
                    if (!s(g, "goodsName").contains(r.s("goodsName"))) continue;
                    JsonObject o = goodsJson(g);
                    o.addProperty("category", i(m, "category"));
                    o.addProperty("merchantId", s(m, "merchantId"));
                    o.add("merchantMinCost", m.get("merchantMinCost"));
                    o.addProperty("distance", dist(m, r));
                    gl.add(o);
                }
                if (gl.size() == 0) continue;
                JsonObject o = new JsonObject();
                o.addProperty("merchantId", s(m, "merchantId"));
                o.addProperty("name", s(m, "name"));
                o.addProperty("category", i(m, "category"));
                o.addProperty("distance", dist(m, r));
                o.add("goodsList", gl);
                out.add(o);
            }
            out.sort(Comparator.comparingDouble(o -> d(o, "distance")));
            return slice(out, r, 20);
        });
        on("merchantRecommend/getMerchantRecommend", r -> {
            List<JsonObject> recs = new ArrayList<>();
            for (JsonObject m : all(merchants, x -> true))
                for (JsonElement e : m.getAsJsonArray("goods")) {
                    JsonObject g = e.getAsJsonObject();
                    if (r.i("type") == 1 && d(g, "originalPrice") <= d(g, "goodsPrice")) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("merchantId", s(m, "merchantId"));
                    o.addProperty("merchantName", s(m, "name"));
                    o.addProperty("merchantLogo", url(s(m, "merchantLogo")));
                    o.addProperty("coverPlan", url(s(g, "goodsImg")));
                    o.addProperty("image", url(s(g, "goodsImg")));
                    o.addProperty("url", "");
                    o.addProperty("goodsName", s(g, "goodsName"));
                    o.add("goodsPrice", g.get("goodsPrice"));
                    o.add("originalPrice", g.get("originalPrice"));
                    o.add("saleNumber", g.get("saleNumber"));
                    o.addProperty("distance", dist(m, r));
                    recs.add(o);
                }
            recs.sort(Comparator.comparingInt(o -> -i(o, "saleNumber")));
            return page(recs, r, 20);
        });
        on("merchant/add", r -> apply(r, "merchant", "phone", "leader", "name", "areaId"));
        on("helper/add", r -> apply(r, "helper", "contactNumber", "name", "areaId"));

        // ---- cart
        on("shoppingcar/getShoppingCar", r -> cartJson(s(user(r), "id"), merchant(r.s("merchandId"))));
        on("shoppingcar/addShoppingCar", r -> {
            JsonObject u = user(r), m = merchant(r.s("merchandId"));
            int n = Math.max(1, r.i("num"));
            JsonObject line = r.has("carId") ? cartLine(u, r.s("carId")) : null;
            if (line == null) {
                JsonObject g = goods(r.s("goodsId"));
                String spec = r.has("specId") ? r.s("specId") : "";
                if (!spec.isEmpty() && spec(g, spec) == null) throw refuse("规格不存在");
                if (spec.isEmpty() && g.has("specs")) throw refuse("请选择规格");
                line = first(carts, c -> s(c, "userId").equals(s(u, "id")) && s(c, "goodsId").equals(s(g, "merchantGoodsId")) && s(c, "specId").equals(spec));
                if (line == null) {
                    line = new JsonObject();
                    line.addProperty("cardId", id());
                    line.addProperty("userId", s(u, "id"));
                    line.addProperty("merchantId", s(m, "merchantId"));
                    line.addProperty("goodsId", s(g, "merchantGoodsId"));
                    line.addProperty("specId", spec);
                    line.addProperty("num", 0);
                    carts.add(line);
                }
            }
            JsonObject g = goods(s(line, "goodsId"));
            int total = n;
            for (JsonObject c : cart(s(u, "id"), s(m, "merchantId"))) if (s(c, "goodsId").equals(s(g, "merchantGoodsId"))) total += i(c, "num");
            if (i(g, "quota") > 0 && total > i(g, "quota")) throw refuse("该商品限购" + i(g, "quota") + "份");
            line.addProperty("num", i(line, "num") + n);
            return new JsonPrimitive(s(line, "cardId"));
        });
        on("shoppingcar/subtractShoppingCar", r -> {
            JsonObject u = user(r), line = cartLine(u, r.s("carId"));
            if (line == null) throw refuse("购物车中没有该商品");
            int left = i(line, "num") - Math.max(1, r.i("num"));
            if (left <= 0) carts.remove(line); else line.addProperty("num", left);
            return new JsonPrimitive(Math.max(left, 0));
        });
        on("shoppingcar/emptyShoppingCar", r -> {
            JsonObject u = user(r);
            carts.removeAll(cart(s(u, "id"), r.s("merchandId")));
            return new JsonPrimitive(0);
        });

        // ---- addresses and collections
        on("userAddress/getAddress", r -> slice(map(all(addresses, a -> s(a, "userId").equals(s(user(r), "id"))), JsonObject::deepCopy), r, 20));
        on("userAddress/add", r -> {
            JsonObject u = user(r), a = new JsonObject();
            a.addProperty("userAddressId", id());
            a.addProperty("userId", s(u, "id"));
            address(a, r);
            addresses.add(a);
            return new JsonPrimitive(s(a, "userAddressId"));
        });
        on("userAddress/update", r -> {
            JsonObject u = user(r), a = first(addresses, x -> s(x, "userAddressId").equals(r.s("userAddressId")) && s(x, "userId").equals(s(u, "id")));
            if (a == null) throw refuse("地址不存在");
            address(a, r);
            return new JsonPrimitive(s(a, "userAddressId"));
        });
        on("userAddress/delete", r -> {
            List<String> ids = Arrays.asList(r.s("userAddressId").split(","));
            JsonObject u = userOpt(r);
            int n = addresses.size();
            addresses.removeIf(a -> ids.contains(s(a, "userAddressId")) && (u == null || s(a, "userId").equals(s(u, "id"))));
            if (n == addresses.size()) throw refuse("地址不存在");
            return new JsonPrimitive(n - addresses.size());
        });
        on("userCollectionRecord/addOrDelete", r -> {
            JsonObject u = user(r), m = merchant(r.s("merchantId"));
            JsonObject c = first(collections, x -> s(x, "userId").equals(s(u, "id")) && s(x, "merchantId").equals(s(m, "merchantId")));
            if ("0".equals(r.s("collectionCode"))) {
                if (c == null) {
                    c = new JsonObject();
                    c.addProperty("userId", s(u, "id"));
                    c.addProperty("merchantId", s(m, "merchantId"));
                    collections.add(c);
                }
            } else collections.remove(c);
            return new JsonPrimitive(r.s("collectionCode"));
        });
        on("userCollectionRecord/getCollectionRecord", r -> {
            JsonObject u = user(r);
            List<JsonObject> ms = all(merchants, m -> first(collections, c -> s(c, "userId").equals(s(u, "id")) && s(c, "merchantId").equals(s(m, "merchantId"))) != null);
            return slice(map(ms, m -> shop(m, r, u, false)), r, 20);
        });

        // ---- orders and payment
        on("orderRecord/getOrderPrice", r -> {
            JsonObject p = price(r, userOpt(r));
            p.remove("lines");
            return p;
        });
        on("orderRecord/addOrder", r -> addOrder(r, user(r)));
        on("orderRecord/getOrderDetail", r -> orderJson(order(r, r.s("orderRecordId"))));
        on("orderRecord/cancelOrder", r -> {
            JsonObject o = order(r, r.s("orderRecordId"));
            int st = i(o, "orderStatus");
            if (st == 0 || st == 1 || st == 9 || st == 15 || st == 16) {
                o.addProperty("orderStatus", 5);
                restoreCoupon(o);
            } else if (st == 2 || st == 3 || (st >= 10 && st <= 13)) o.addProperty("orderStatus", 20);
            else throw refuse("订单当前状态不能取消");
            o.addProperty("userCancelTime", now());
            o.addProperty("cancelOrderReason", r.has("cancelOrderReason") ? r.i("cancelOrderReason") : -1);
            o.addProperty("cancelOrderDescription", r.s("cancelOrderDescription"));
            return new JsonPrimitive(i(o, "orderStatus"));
        });
        on("orderRecord/deleteOrder", r -> {
            JsonObject o = order(r, r.s("orderRecordId"));
            int st = i(o, "orderStatus");
            if (!(st == 0 || st == 4 || st == 14 || (st >= 5 && st <= 8))) throw refuse("进行中的订单不能删除");
            if (st == 0) restoreCoupon(o);
            orders.remove(o);
            return new JsonPrimitive(s(o, "id"));
        });
        on("userPaymentRecord/payForOrder", r -> {
            JsonObject u = user(r), o = order(r, r.s("orderRecordId"));
            if (!s(o, "userId").equals(s(u, "id"))) throw refuse("订单不存在");
            if (i(o, "orderStatus") != 0) throw refuse("订单不是待支付状态");
            if (r.has("helperTime")) o.addProperty("helpeTime", r.s("helperTime"));
            return payRequest(u, "order", s(o, "id"), d(o, "paymentPrice"), r.s("paymentTypeCode"), "订单" + s(o, "outTradeNo"));
        });
        on("userPaymentRecord/payTailMoney", r -> {
            JsonObject u = user(r), o = order(r, r.s("orderRecordId"));
            if (i(o, "orderStatus") != 11) throw refuse("订单没有待付尾款");
            return payRequest(u, "tail", s(o, "id"), d(o, "tailPrice"), r.s("paymentTypeCode"), "尾款" + s(o, "outTradeNo"));
        });
        on("userPaymentRecord/payForMember", r -> {
            JsonObject u = user(r), v = byField(vips, "type", r.s("vipType"));
            if (v == null) v = byField(vips, "id", r.s("vipType"));
            if (v == null) throw refuse("会员类型不存在");
            return payRequest(u, "member", s(v, "id"), d(v, "discountPrice"), r.s("paymentTypeCode"), s(v, "vipName"));
        });
        on("userBuyMemberRecord/getBuyMemberRecord", r -> slice(all(buyRecords, b -> s(b, "userId").equals(s(user(r), "id"))), r, 20));
        on("commentRecord/add", r -> comment(r, user(r)));
        on("commentRecord/merchantRecord", r -> {
            List<JsonObject> cs = all(comments, c -> s(c, "merchantId").equals(r.s("merchantId")));
            cs.sort((a, b) -> s(b, "createTime").compareTo(s(a, "createTime")));
            JsonArray list = new JsonArray();
            for (JsonObject c : cs) {
                JsonObject o = c.deepCopy(), w = byField(users, "id", s(c, "userId"));
                o.addProperty("alias", w == null ? "用户" : s(w, "alias"));
                o.addProperty("headPic", w == null ? "" : url(s(w, "headPic")));
                o.addProperty("isVIP", w == null ? 1 : i(w, "isVIP"));
                JsonArray reply = new JsonArray();
                if (!s(c, "reply").isEmpty()) { JsonObject x = new JsonObject(); x.addProperty("comtent", s(c, "reply")); reply.add(x); }
                o.add("merchantRecord", reply);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("sum", String.valueOf(cs.size()));
            o.add("userRecordList", list);
            return o;
        });
        on("complaintRecord/add", r -> {
            JsonObject u = user(r), o = order(r, r.s("orderRecordId"));
            if (!s(o, "userId").equals(s(u, "id"))) throw refuse("订单不存在");
            if (i(o, "orderStatus") != 4 && i(o, "orderStatus") != 14) throw refuse("订单完成后才能投诉");
            if (i(o, "isComplaint") != 1) throw refuse("该订单已投诉");
            if (r.i("complaintType") == 3 && !r.has("complaintContent")) throw refuse("请填写投诉内容");
            JsonObject c = copyParams(r, "userId", "helperId", "orderRecordId", "complaintType", "complaintContent");
            c.addProperty("createTime", now());
            complaints.add(c);
            o.addProperty("isComplaint", 0);
            return new JsonPrimitive("投诉成功");
        });

        // ---- helpers
        on("getHelpers", r -> {
            List<JsonObject> hs = all(helpers, h -> !r.has("buyType") || hasType(h, r.i("buyType")));
            hs.sort(Comparator.comparingDouble(h -> meters(d(h, "latitude"), d(h, "longitude"), r.d("startLatitude"), r.d("startLongitude"))));
            JsonArray out = new JsonArray();
            for (JsonObject h : hs) out.add(helperJson(h));
            return out;
        });
        on("helper/getPosition", r -> {
            // the helpers within 5 km of the place asked about
            List<JsonObject> hs = all(helpers, h -> meters(d(h, "latitude"), d(h, "longitude"), r.d("latitude"), r.d("longitude")) <= 5000);
            JsonArray out = new JsonArray();
            hs.sort(Comparator.comparingDouble(h -> meters(d(h, "latitude"), d(h, "longitude"), r.d("latitude"), r.d("longitude"))));
            for (JsonObject h : hs) {
                JsonObject o = new JsonObject();
                o.addProperty("helperId", s(h, "id"));
                o.add("latitude", h.get("latitude"));
                o.add("longitude", h.get("longitude"));
                o.addProperty("distance", Math.round(meters(d(h, "latitude"), d(h, "longitude"), r.d("latitude"), r.d("longitude"))));
                out.add(o);
            }
            return out;
        });
        on("helper/realTimePosition", r -> {
            JsonObject o = order(r, r.s("orderId"));
            JsonObject h = byField(helpers, "id", s(o, "helperId"));
            if (h == null) throw refuse("帮手尚未接单");
            JsonObject pos = helperPosition(h, o, 0, 0);
            JsonObject out = new JsonObject();
            boolean goods = "1".equals(s(o, "isHaveGoods"));
            out.addProperty("type", goods ? 2 : 1);
            out.add("distance", pos.get("Distance"));
            out.add("min", pos.get("Minute"));
            out.addProperty("isHaveGoods", goods ? "1" : "0");
            out.add("latitude", h.get("latitude"));
            out.add("longitude", h.get("longitude"));
            out.addProperty("outTime", fmt("yyyy-MM-dd HH:mm", System.currentTimeMillis() + pos.get("Minute").getAsLong() * 60_000));
            return out;
        });

        // ---- coupons
        on("userCoupon/getCoupon", r -> {
            JsonObject u = user(r);
            int status = r.i("couponStatusCode");
            return slice(map(all(userCoupons, c -> s(c, "userId").equals(s(u, "id")) && status(c) == status), c -> couponJson(c, true)), r, 20);
        });
        on("userCoupon/deleteCoupon", r -> {
            JsonObject c = byField(userCoupons, "userCouponId", r.s("couponId"));
            JsonObject u = userOpt(r);
            if (c == null || (u != null && !s(c, "userId").equals(s(u, "id")))) throw refuse("优惠券不存在");
            userCoupons.remove(c);
            return new JsonPrimitive(r.s("couponId"));
        });
        on("userCoupon/getCouponByType", r -> {
            JsonObject u = user(r);
            List<JsonObject> cs = all(userCoupons, c -> s(c, "userId").equals(s(u, "id")) && status(c) == 0);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject c : cs) out.add(couponJson(c, usable(c, r.i("orderType"), r.s("merchantId"), r.s("buyWay"), r.d("totalPrice") > 0 ? r.d("totalPrice") : r.d("goodsAmount"))));
            out.sort(Comparator.comparingInt(c -> -i(c, "isUse")));
            return slice(out, r, 50);
        });
        on("userCoupon/getMemberCouponAndCommonCoupon", r -> {
            JsonObject u = user(r), o = new JsonObject();
            o.add("memberCoupon", list(coupons, t -> t.has("member"), this::templateJson));
            JsonArray common = new JsonArray();
            for (JsonObject c : all(userCoupons, c -> s(c, "userId").equals(s(u, "id")) && status(c) == 0)) common.add(couponJson(c, true));
            o.add("commonCoupon", common);
            return o;
        });
        on("activityUser/userConpons", r -> {
            JsonObject u = userOpt(r);
            return list(coupons, t -> !t.has("member") && !t.has("session"), t -> {
                JsonObject c = templateJson(t);
                c.addProperty("istrue", u != null && has(u, s(t, "id")) ? "1" : "0");
                return c;
            });
        });
        on("activityUser/getConpons", r -> {
            JsonObject u = user(r), t = byField(coupons, "id", r.s("couponId"));
            if (t == null || t.has("member") || t.has("session")) throw refuse("优惠券不存在");
            if (has(u, s(t, "id"))) throw refuse("您已领取过该优惠券");
            return new JsonPrimitive(give(u, t));
        });
        on("activityUser/isGetConpon", r -> new JsonPrimitive(has(user(r), r.s("couponId")) ? 1 : 0));

        // ---- 大额抢券 and lottery
        on("activityUser/getSysTime", r -> new JsonPrimitive(fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() + clock)));
        on("activityUser/getUserActivityAreaId", r -> {
            JsonObject o = new JsonObject(), a = nearestArea(r.d("latitude"), r.d("longitude"));
            boolean in = a != null && meters(d(a, "latitude"), d(a, "longitude"), r.d("latitude"), r.d("longitude")) < 30_000
                    && first(activities, x -> s(x, "areaId").equals(s(a, "id"))) != null;
            o.addProperty("areaId", in ? s(a, "id") : "0");
            return o;
        });
        on("activityUser/getUserActivityForHome", r -> {
            JsonObject act = first(activities, x -> s(x, "areaId").equals(r.s("areaId")));
            if (act == null) throw refuse("该地区暂无活动");
            JsonObject u = userOpt(r), o = new JsonObject();
            for (String k : new String[]{"titleName", "twoName", "guize"}) o.add(k, act.get(k));
            JsonArray ss = new JsonArray();
            for (JsonElement e : act.getAsJsonArray("sessions")) {
                JsonObject sn = e.getAsJsonObject(), x = new JsonObject();
                x.add("id", sn.get("id"));
                x.add("timeStr", sn.get("timeStr"));
                x.add("timesName", sn.get("timesName"));
                x.addProperty("isNextStart", sessionState(sn));
                JsonArray cl = new JsonArray();
                for (JsonElement cid : sn.getAsJsonArray("couponIds")) {
                    JsonObject c = templateJson(byField(coupons, "id", cid.getAsString()));
                    c.addProperty("isGet", u != null && has(u, cid.getAsString()) ? 1 : 0);
                    sessionCoupon(c, sn, u);
                    cl.add(c);
                }
                x.add("couponsList", cl);
                ss.add(x);
            }
            o.add("aqzList", ss);
            return o;
        });
        on("activityUser/getUserActivityForHomeMerchantId", r -> {
            JsonObject sn = null;
            for (JsonElement a : activities)
                for (JsonElement e : a.getAsJsonObject().getAsJsonArray("sessions"))
                    if (s(e.getAsJsonObject(), "id").equals(r.s("id"))) sn = e.getAsJsonObject();
            if (sn == null) throw refuse("场次不存在");
            JsonArray out = new JsonArray();
            for (JsonElement mid : sn.getAsJsonArray("merchantIds")) {
                JsonObject m = merchant(mid.getAsString());
                for (JsonElement e : m.getAsJsonArray("goods")) {
                    JsonObject g = e.getAsJsonObject(), o = new JsonObject();
                    o.addProperty("goodsImg", url(s(g, "goodsImg")));
                    o.add("goodsName", g.get("goodsName"));
                    o.add("saleNumberOrder", g.get("saleNumber"));
                    o.add("sendingPrice", m.get("sendingPrice"));
                    o.add("goodsPrice", g.get("goodsPrice"));
                    o.add("originalPrice", g.get("originalPrice"));
                    o.add("fullSubMap", fullSubMap(m));
                    o.addProperty("merchantLogo", url(s(m, "merchantLogo")));
                    o.add("name", m.get("name"));
                    o.add("merchantId", m.get("merchantId"));
                    out.add(o);
                }
            }
            return out;
        });
        on("activityUser/userActivityForHomeConpon", r -> {
            JsonObject u = user(r), act = first(activities, x -> s(x, "areaId").equals(r.s("areaId")));
            if (act == null) throw refuse("该地区暂无活动");
            JsonObject open = null;
            for (JsonElement e : act.getAsJsonArray("sessions")) {
                JsonObject sn = e.getAsJsonObject();
                for (JsonElement c : sn.getAsJsonArray("couponIds"))
                    if (c.getAsString().equals(r.s("azqId")) && sessionState(sn) == 1) open = sn;
            }
            if (open == null) throw refuse("当前场次未开始或已结束");
            if (has(u, r.s("azqId"))) throw refuse("您已抢过该券");
            if (left(open, r.s("azqId")) <= 0) throw refuse("该券已抢光");
            grabs.merge(s(open, "id") + "/" + r.s("azqId"), 1, Integer::sum);
            return new JsonPrimitive(give(u, byField(coupons, "id", r.s("azqId"))));
        });
        on("userActivity/getPrizeList", r -> list(prizes, p -> i(p, "type") == Math.max(1, r.i("type")), this::prizeJson));
        on("userActivity/luckyDraw", r -> draw(r, user(r)));
        on("userActivity/isSYTimes", r -> new JsonPrimitive(i(user(r), "terraceLottery")));
        on("userActivity/insertAddressForLuckyDraw", r -> {
            JsonObject d = first(draws, x -> s(x, "id").equals(r.s("couponId")));
            if (d == null || i(d, "isKind") != 1) throw refuse("奖品不存在");
            need(r, "name", "phone", "address");
            if (d.has("address")) throw refuse("已填写过收货地址");
            for (String k : new String[]{"name", "phone", "address"}) d.addProperty(k, r.s(k));
            return new JsonPrimitive("提交成功");
        });

        // ---- messages, feedback, vip, upload
        on("tUserHelperMerchantNotice/getPushInfo", r -> notices(r, user(r), "push"));
        on("tUserHelperMerchantNotice/getActivityCenterInfo", r -> notices(r, user(r), "activity"));
        on("tFeedbackRecord/add", r -> {
            JsonObject u = user(r);
            need(r, "feedbackContent");
            JsonObject f = copyParams(r, "userId", "contactWay", "feedbackContent", "feedbackPersonType", "picOne");
            f.addProperty("createTime", now());
            feedback.add(f);
            return new JsonPrimitive("提交成功");
        });
        on("getVIPList", r -> {
            JsonObject u = userOpt(r), o = new JsonObject();
            JsonArray eq = new JsonArray();
            for (JsonElement e : equities) { JsonObject x = new JsonObject(); x.add("equity", e); eq.add(x); }
            o.add("equityList", eq);
            o.add("vipList", list(vips, v -> true, v -> {
                JsonObject x = v.deepCopy();
                x.addProperty("orderType", u != null && "0".equals(s(u, "isVIP")) && s(v, "type").equals(s(u, "vipType")) ? 1 : 6); // the app: 6 buy it, else renew it
                return x;
            }));
            return o;
        });
        on("upload", r -> {
            if (r.files.isEmpty()) throw refuse("没有文件");
            String name = id() + "-" + r.files.keySet().iterator().next().replaceAll("[^A-Za-z0-9._-]", "_");
            files.put(name, r.files.values().iterator().next());
            return new JsonPrimitive(base + "files/" + name);
        });
    }

    // ================================================================ account helpers

    private JsonElement sendSms(String phone, String purpose) {
        if (!phone.matches("1\\d{10}")) throw refuse("请输入正确的手机号");
        JsonObject c = sms.get(phone);
        if (c != null && s(c, "purpose").equals(purpose) && System.currentTimeMillis() - c.get("time").getAsLong() < 1000)
            throw refuse("发送太频繁，请稍后再试");
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        c = new JsonObject();
        c.addProperty("code", code);
        c.addProperty("purpose", purpose);
        c.addProperty("time", System.currentTimeMillis());
        sms.put(phone, c);
        System.out.println("[sms] " + phone + " " + purpose + " code: " + code);
        return new JsonPrimitive("发送成功");
    }

    private void useSms(String phone, String code, String purpose) {
        JsonObject c = sms.get(phone);
        if (code.isEmpty()) throw refuse("请输入验证码");
        if (c == null || !s(c, "purpose").equals(purpose) || !s(c, "code").equals(code)) throw refuse("验证码错误");
        if (System.currentTimeMillis() - c.get("time").getAsLong() > 300_000) throw refuse("验证码已过期");
        sms.remove(phone);
    }

    String lastSms(String phone) { JsonObject c = sms.get(phone); return c == null ? null : s(c, "code"); }

    private JsonObject userByPhone(String phone, boolean create) {
        if (!phone.matches("1\\d{10}")) throw refuse("请输入正确的手机号");
        JsonObject u = byField(users, "telephoneNumber", phone);
        if (u == null && create) {
            u = new JsonObject();
            u.addProperty("id", id());
            u.addProperty("telephoneNumber", phone);
            u.addProperty("password", "");
            u.addProperty("alias", "用户" + phone.substring(7));
            for (String k : new String[]{"gender", "birthday", "headPic", "vipStartTime", "vipEndTime", "headPicWachat", "aliasWachat", "openId", "inviterId"})
                u.addProperty(k, "");
            u.addProperty("userLevel", "1");
            u.addProperty("isVIP", "1");
            u.addProperty("isSetPwd", "0");
            u.addProperty("isAuthorization", "1");
            u.addProperty("IMToken", "im-" + s(u, "id"));
            u.addProperty("terraceLottery", 1);
            users.add(u);
        }
        return u;
    }

    private JsonObject login(JsonObject u) {
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("randomKey", Long.toHexString(rnd.nextLong()));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "token", "randomKey"}) o.add(k, u.get(k));
        return o;
    }

    /**
     * The WeChat login code is stored as the openId as it stands. WeChat gives a fresh one-time
     * code on each authorization, which a server trades at WeChat for the openId. So here a later
     * WeChat login matches only when the app sends that same code again.
     */
    private void bindWx(JsonObject u, String code) {
        if (code.isEmpty()) throw refuse("微信授权失败");
        JsonObject other = byField(users, "openId", code);
        if (other != null && other != u) throw refuse("该微信已绑定其他账号");
        u.addProperty("openId", code);
        u.addProperty("isAuthorization", "0");
        u.addProperty("aliasWachat", "微信用户" + code.substring(Math.max(0, code.length() - 4)));
        u.addProperty("headPicWachat", url("wx.png"));
    }

    JsonObject userOpt(Req r) {
        if (r.token != null && !r.token.isEmpty()) return byField(users, "token", r.token);
        return r.has("userId") ? byField(users, "id", r.s("userId")) : null;
    }

    private JsonObject user(Req r) {
        JsonObject u = userOpt(r);
        if (u == null) throw new Refuse(EXPIRED, EXPIRED_MSG);
        return u;
    }

    private JsonObject userJson(JsonObject u) {
        JsonObject o = u.deepCopy();
        for (String k : new String[]{"password", "token", "randomKey", "openId"}) o.remove(k);
        o.addProperty("headPic", url(s(u, "headPic")));
        o.addProperty("collectionNumber", String.valueOf(count(collections, c -> s(c, "userId").equals(s(u, "id")))));
        o.addProperty("noticeNumber", unread(u, "push"));
        o.addProperty("activityNumber", unread(u, "activity"));
        return o;
    }

    private int unread(JsonObject u, String kind) {
        return count(notices, n -> s(n, "kind").equals(kind) && !readNotices.contains(s(u, "id") + "/" + s(n, "tNoticeId")));
    }

    private JsonElement notices(Req r, JsonObject u, String kind) {
        List<JsonObject> ns = all(notices, n -> s(n, "kind").equals(kind));
        ns.sort((a, b) -> s(b, "createTime").compareTo(s(a, "createTime")));
        JsonArray out = slice(map(ns, n -> {
            JsonObject o = img(n);
            o.addProperty("isRead", readNotices.contains(s(u, "id") + "/" + s(n, "tNoticeId")) ? 0 : 1); // the app: 0 = read
            o.addProperty("count", unread(u, kind));
            return o;
        }), r, 20);
        for (JsonElement e : out) readNotices.add(s(u, "id") + "/" + s(e.getAsJsonObject(), "tNoticeId")); // shown = read
        return out;
    }

    private JsonElement apply(Req r, String kind, String... keys) {
        need(r, keys);
        String phone = r.has("phone") ? r.s("phone") : r.s("contactNumber");
        if (!phone.matches("1\\d{10}")) throw refuse("请输入正确的手机号");
        if (byField(areas, "id", r.s("areaId")) == null) throw refuse("请选择所在区域");
        if (first(applications, a -> s(a, "kind").equals(kind) && s(a, "phone").equals(phone)) != null) throw refuse("该手机号已提交过申请");
        JsonObject a = copyParams(r, keys);
        a.addProperty("kind", kind);
        a.addProperty("phone", phone);
        a.addProperty("createTime", now());
        applications.add(a);
        return new JsonPrimitive("提交成功");
    }

    private void address(JsonObject a, Req r) {
        need(r, "name", "telephoneNumber", "locationAddress");
        if (!r.has("latitude") || !r.has("longitude")) throw refuse("请选择地址位置");
        for (String k : new String[]{"name", "telephoneNumber", "locationAddress", "detailedAddress"}) a.addProperty(k, r.s(k));
        a.addProperty("latitude", r.d("latitude"));
        a.addProperty("longitude", r.d("longitude"));
        a.addProperty("addressType", Math.min(2, Math.max(0, r.has("addressType") ? r.i("addressType") : 2)));
    }

    // ================================================================ merchants, goods, cart

    private JsonObject merchant(String id) {
        JsonObject m = byField(merchants, "merchantId", id);
        if (m == null) throw refuse("商家不存在");
        return m;
    }

    private JsonObject goods(String id) {
        for (JsonElement m : merchants)
            for (JsonElement g : m.getAsJsonObject().getAsJsonArray("goods"))
                if (s(g.getAsJsonObject(), "merchantGoodsId").equals(id)) return g.getAsJsonObject();
        throw refuse("商品不存在");
    }

    private JsonObject merchantOf(JsonObject g) {
        for (JsonElement m : merchants) if (m.getAsJsonObject().getAsJsonArray("goods").contains(g)) return m.getAsJsonObject();
        throw refuse("商家不存在");
    }

    private static JsonObject spec(JsonObject g, String specId) {
        if (!g.has("specs") || specId == null || specId.isEmpty()) return null;
        for (JsonElement sp : g.getAsJsonArray("specs"))
            for (JsonElement x : sp.getAsJsonObject().getAsJsonArray("goodsSpecList"))
                if (s(x.getAsJsonObject(), "id").equals(specId)) return x.getAsJsonObject();
        return null;
    }

    private JsonObject goodsJson(JsonObject g) {
        JsonObject o = g.deepCopy();
        o.remove("specs");
        o.addProperty("goodsImg", url(s(g, "goodsImg")));
        o.addProperty("saleNumber", s(g, "saleNumber"));
        o.addProperty("hasSpec", g.has("specs") ? 1 : 0);
        o.addProperty("num", i(g, "stock")); // the stock the spec picker offers
        return o;
    }

    private JsonObject shop(JsonObject m, Req r, JsonObject u, boolean shop1) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"merchantId", "name", "phone", "beginTime", "endTime", "category", "province", "city", "area",
                "detailAddress", "latitude", "longitude", "sendingPrice", "distributionPrice", "merchantMinCost", "persionAverage",
                "score", "stockUpTime", "isOnline", "isReserve", "freeRunPirceOld", "freeRunPirce", "fullOfDraw"})
            o.add(k, m.get(k));
        o.addProperty("merchantLogo", url(s(m, "merchantLogo")));
        o.addProperty("merchantImgOne", url(s(m, "merchantImgOne")));
        o.addProperty("merchantName", s(m, "name"));
        o.addProperty("packingPrice", s(m, "packingPrice"));
        int sales = 0;
        for (JsonElement g : m.getAsJsonArray("goods")) sales += i(g.getAsJsonObject(), "saleNumber");
        o.addProperty("saleNamber", sales);
        int dist = dist(m, r);
        o.addProperty("distance", dist);
        o.addProperty("yjsdsj", i(m, "stockUpTime") + (int) Math.ceil(dist / 250.0));
        o.addProperty("isNight", !openNow(m));
        JsonObject t = byField(shopTypes, "num", s(m, "category"));
        o.addProperty("smallIcon", t == null ? "" : url(s(t, "icon")));
        o.add("fullSubMap", fullSubMap(m));
        o.addProperty("fullReductionActivity", String.join(",", strings(fullSubMap(m))));
        JsonArray cm = new JsonArray();
        boolean allGot = true;
        for (JsonElement e : coupons) {
            JsonObject c = e.getAsJsonObject();
            if (!s(c, "merchantId").equals(s(m, "merchantId")) || c.has("session")) continue;
            JsonObject x = new JsonObject();
            for (String k : new String[]{"couponName", "remark", "moneyOne", "id"}) x.add(k, c.get(k));
            cm.add(x);
            allGot &= u != null && has(u, s(c, "id"));
        }
        o.add("couponMap", cm);
        o.addProperty("isGetConpons", cm.size() > 0 && allGot ? 1 : 0);
        boolean fav = u != null && first(collections, c -> s(c, "userId").equals(s(u, "id")) && s(c, "merchantId").equals(s(m, "merchantId"))) != null;
        o.addProperty("collectionCode", fav ? 0 : 1);
        float sub = newUserSub(m, u);
        if (shop1) {
            JsonObject n = new JsonObject();
            n.addProperty("times", sub > 0 ? 1 : 0);
            n.addProperty("subMoney", sub);
            o.add("newUserSub", n);
        } else o.addProperty("newUserSub", sub);
        return o;
    }

    private void sortShops(List<JsonObject> ms, Req r) {
        if ("1".equals(r.s("sortCode"))) ms.sort(Comparator.comparingInt(m -> dist(m, r)));
        else ms.sort(Comparator.comparingInt(m -> {
            int n = 0;
            for (JsonElement g : m.getAsJsonArray("goods")) n -= i(g.getAsJsonObject(), "saleNumber");
            return n;
        }));
    }

    private static JsonArray fullSubMap(JsonObject m) {
        JsonArray a = new JsonArray();
        for (JsonElement e : m.getAsJsonArray("fullRules"))
            a.add("满" + fmtNum(d(e.getAsJsonObject(), "full")) + "减" + fmtNum(d(e.getAsJsonObject(), "sub")));
        return a;
    }

    private static double fullSub(JsonObject m, double amount) {
        double best = 0;
        for (JsonElement e : m.getAsJsonArray("fullRules"))
            if (amount >= d(e.getAsJsonObject(), "full")) best = Math.max(best, d(e.getAsJsonObject(), "sub"));
        return best;
    }

    private float newUserSub(JsonObject m, JsonObject u) {
        JsonObject n = m.getAsJsonObject("newUserSub");
        if (n == null || i(n, "times") <= 0) return 0;
        if (u != null && count(orders, o -> s(o, "userId").equals(s(u, "id")) && s(o, "merchantId").equals(s(m, "merchantId"))
                && i(o, "orderType") == 4 && !(i(o, "orderStatus") >= 5 && i(o, "orderStatus") <= 8)) >= i(n, "times")) return 0;
        return (float) d(n, "subMoney");
    }

    private boolean openNow(JsonObject m) {
        String t = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + clock));
        return i(m, "isOnline") == 1 && t.compareTo(s(m, "beginTime")) >= 0 && t.compareTo(s(m, "endTime")) <= 0;
    }

    private List<JsonObject> cart(String userId, String merchantId) {
        return all(carts, c -> s(c, "userId").equals(userId) && s(c, "merchantId").equals(merchantId));
    }

    private JsonObject cartLine(JsonObject u, String id) {
        return first(carts, c -> s(c, "cardId").equals(id) && s(c, "userId").equals(s(u, "id")));
    }

    /** One cart line as the app reads it; price = line total. */
    private JsonObject lineJson(JsonObject c) {
        JsonObject g = goods(s(c, "goodsId")), sp = spec(g, s(c, "specId")), o = new JsonObject();
        double unit = d(g, "goodsPrice") + (sp != null ? d(sp, "specPrice") : 0); // a spec's price is added to the goods price
        int n = i(c, "num");
        o.addProperty("cardId", s(c, "cardId"));
        o.addProperty("goodsId", s(c, "goodsId"));
        o.addProperty("goodsImg", url(s(g, "goodsImg")));
        o.addProperty("goodsName", s(g, "goodsName"));
        o.addProperty("goodsPrice", unit);
        o.addProperty("num", n);
        o.addProperty("originalPrice", round(Math.max(unit, d(g, "originalPrice")) * n));
        o.addProperty("price", round(unit * n));
        o.addProperty("quota", i(g, "quota"));
        o.addProperty("specId", s(c, "specId"));
        o.addProperty("specName", sp == null ? "" : s(sp, "specName"));
        o.addProperty("packing", round(d(g, "packingPrice") * n));
        return o;
    }

    private JsonObject cartJson(String userId, JsonObject m) {
        JsonArray list = new JsonArray();
        double sum = 0, orig = 0, packing = 0;
        int num = 0;
        for (JsonObject c : cart(userId, s(m, "merchantId"))) {
            JsonObject l = lineJson(c);
            sum += d(l, "price");
            orig += d(l, "originalPrice");
            packing += d(l, "packing");
            num += i(l, "num");
            l.remove("packing");
            list.add(l);
        }
        JsonObject all = new JsonObject(), o = new JsonObject();
        all.addProperty("sumPrice", round(sum));
        all.addProperty("sumNum", num);
        all.addProperty("originalPrice", round(orig));
        o.add("all", all);
        o.addProperty("packingPrice", round(packing));
        double sub = fullSub(m, sum);
        String applied = "";
        for (JsonElement e : fullSubMap(m)) if (sub > 0 && e.getAsString().endsWith("减" + fmtNum(sub))) applied = e.getAsString();
        o.addProperty("full", applied);
        o.addProperty("fullSub", fmtNum(sub));
        o.add("shoppingList", list);
        return o;
    }

    // ================================================================ price and orders

    /** Computes an order's price from what was sent: goods and numbers, packing, distance, floor/door, coupon. */
    private JsonObject price(Req r, JsonObject u) {
        int type = r.i("orderType");
        if (type < 0 || type > 4) throw refuse("订单类型错误");
        boolean shopOrder = type == 4, delivery = !shopOrder || !"1".equals(r.s("isDelivery"));
        JsonObject m = shopOrder || (type == 2 && "0".equals(r.s("buyWay")) && r.has("merchantId")) ? merchant(r.s("merchantId")) : null;
        double sLat = shopOrder ? d(m, "latitude") : r.d("startLatitude"), sLng = shopOrder ? d(m, "longitude") : r.d("startLongitude");
        double eLat = r.d("endLatitude"), eLng = r.d("endLongitude");
        if (delivery && type != 0 && (eLat == 0 || eLng == 0)) throw refuse("请选择收货地址");
        double km = sLat != 0 && eLat != 0 ? Math.round(meters(sLat, sLng, eLat, eLng) / 10.0) / 100.0 : 0;
        JsonObject set = setAt(sLat != 0 ? sLat : eLat, sLat != 0 ? sLng : eLng);
        JsonArray lines = new JsonArray();
        double goodsAmount = 0, packing = 0, orig = 0;
        if (shopOrder) {
            List<String> ids = Arrays.asList(r.s("merchantSellRecords").split(","));
            List<JsonObject> cs = u == null ? new ArrayList<>() : cart(s(u, "id"), s(m, "merchantId"));
            if (r.has("merchantSellRecords")) cs.removeIf(c -> !ids.contains(s(c, "cardId")));
            if (cs.isEmpty()) throw refuse("购物车为空，请先选择商品");
            for (JsonObject c : cs) {
                JsonObject l = lineJson(c);
                goodsAmount += d(l, "price");
                orig += d(l, "originalPrice");
                packing += d(l, "packing");
                lines.add(l);
            }
        } else if (type == 2) goodsAmount = r.d("goodsAmount");
        double kmCost = delivery ? Math.max(0, Math.ceil(km - d(set, "startScope"))) * d(set, "surpassKilometerPrice") : 0;
        double weightCost = type == 1 || type == 3 ? Math.max(0, r.d("itemWeight") - d(set, "basicsWeight")) * d(set, "weightPrice") : 0;
        double extra = (r.i("isUpFloor") == 1 ? d(set, "up_flor_price_set") : 0) + (r.i("isUpMouth") == 1 ? d(set, "up_mountain_price_set") : 0);
        double serviceCost = 0, runBefore, run;
        if (type == 0) {
            JsonObject ht = helperType(r.i("helperType"));
            serviceCost = d(set, s(ht, "price"));
            runBefore = run = serviceCost;
        } else if (shopOrder) {
            runBefore = delivery ? d(m, "freeRunPirceOld") + kmCost + extra : 0;
            run = delivery ? d(m, "freeRunPirce") + kmCost + extra : 0;
        } else runBefore = run = d(set, "basicsPrice") + kmCost + weightCost + extra;
        double vipOff = u != null && "0".equals(s(u, "isVIP")) && type != 0 ? round(run * (1 - d(set, "memberPrice"))) : 0;
        run = round(run - vipOff);
        double full = m != null && shopOrder ? fullSub(m, goodsAmount) : 0;
        float newSub = shopOrder ? newUserSub(m, u) : 0;
        double total = round(Math.max(0, goodsAmount + packing + run - full - newSub));
        JsonObject coupon = null;
        double spend = shopOrder ? goodsAmount : total; // a shop coupon's threshold is on the goods, as getCouponByType is asked
        if (u != null && r.i("isUse") != 1) {
            String mid = m == null ? "" : s(m, "merchantId");
            if (r.has("userCouponId")) {
                coupon = byField(userCoupons, "userCouponId", r.s("userCouponId"));
                if (coupon == null || !s(coupon, "userId").equals(s(u, "id")) || !usable(coupon, type, mid, r.s("buyWay"), spend))
                    throw refuse("该优惠券不可用");
            } else for (JsonObject c : all(userCoupons, c -> s(c, "userId").equals(s(u, "id"))))
                if (usable(c, type, mid, r.s("buyWay"), spend) && (coupon == null || d(c, "money") > d(coupon, "money"))) coupon = c;
        }
        double discount = coupon == null ? 0 : Math.min(d(coupon, "money"), total);
        JsonObject o = new JsonObject();
        o.addProperty("orderType", type);
        o.addProperty("distance", km);
        o.addProperty("kilometreCost", round(kmCost));
        o.addProperty("weightCost", round(weightCost));
        o.addProperty("serviceCost", serviceCost);
        o.addProperty("runBeforeCost", round(runBefore));
        o.addProperty("runCost", run);
        o.addProperty("discountPrice", vipOff);
        o.addProperty("goodsAmount", round(goodsAmount));
        o.addProperty("originalPrice", round(orig));
        o.addProperty("packingPrice", round(packing));
        o.addProperty("merchantMinCost", m == null ? 0 : d(m, "sendingPrice"));
        o.addProperty("fullSub", fmtNum(full));
        o.addProperty("times", full > 0 ? 1 : 0);
        o.addProperty("newUserSub", newSub);
        o.addProperty("newUserSubTimes", newSub > 0 ? 1 : 0);
        o.addProperty("totalPrice", total);
        o.addProperty("userCouponId", coupon == null ? "" : s(coupon, "userCouponId"));
        o.addProperty("discountAmount", round(discount));
        o.addProperty("paymentPrice", round(total - discount));
        o.add("full", m != null && m.has("fullReturn") ? fullReturn(m) : JsonNull.INSTANCE);
        o.add("lines", lines);
        return o;
    }

    private JsonElement addOrder(Req r, JsonObject u) {
        int type = r.i("orderType");
        if (type == 0 && !r.has("helpeTime")) throw refuse("请选择服务时间");
        if ((type == 1 || type == 3) && (!r.has("startLatitude") || !r.has("endLatitude"))) throw refuse("请填写取件和收件地址");
        if (type == 2 && !r.has("content") && !r.has("merchantSellRecords")) throw refuse("请填写要买的商品");
        JsonObject p = price(r, u);
        JsonObject m = r.has("merchantId") && (type == 4 || "0".equals(r.s("buyWay"))) ? merchant(r.s("merchantId")) : null;
        if (type == 4) {
            if (!openNow(m) && i(m, "isReserve") != 1) throw refuse("商家已打烊");
            if (!"1".equals(r.s("isDelivery")) && d(p, "goodsAmount") < d(m, "sendingPrice")) throw refuse("未达到起送价" + fmtNum(d(m, "sendingPrice")) + "元");
        }
        JsonObject o = new JsonObject();
        String id = id();
        o.addProperty("id", id);
        o.addProperty("outTradeNo", "BL" + System.currentTimeMillis() + id);
        o.addProperty("userId", s(u, "id"));
        o.addProperty("orderType", type);
        o.addProperty("orderStatus", 0);
        o.addProperty("createTime", now());
        for (String k : new String[]{"content", "startAddress", "startAddressDetail", "startContactPerson", "startTelephoneNumber",
                "endAddress", "endAddressDetail", "endContactPerson", "endTelephoneNumber", "helpeTime", "orderRemark"})
            o.addProperty(k, r.s(k));
        for (String k : new String[]{"startLatitude", "startLongitude", "endLatitude", "endLongitude", "estimatedCost"})
            o.addProperty(k, r.d(k));
        o.addProperty("helperType", r.i("helperType"));
        if (type == 0) o.addProperty("helperTypeName", s(helperType(r.i("helperType")), "serviceName"));
        o.addProperty("buyWay", r.i("buyWay"));
        o.addProperty("buyType", r.i("buyType"));
        o.addProperty("isDelivery", r.has("isDelivery") ? r.s("isDelivery") : "0");
        o.addProperty("ItemType", r.i("itemType"));
        o.addProperty("ItemValue", r.s("ItemValue"));
        o.addProperty("ItemWeight", r.i("itemWeight"));
        o.addProperty("isUpFloor", r.i("isUpFloor"));
        o.addProperty("isUpMouth", r.i("isUpMouth"));
        o.addProperty("isFloor", r.i("isUpFloor") == 1 ? d(setAt(r.d("endLatitude"), r.d("endLongitude")), "up_flor_price_set") : 0);
        o.addProperty("isMons", r.i("isUpMouth") == 1 ? d(setAt(r.d("endLatitude"), r.d("endLongitude")), "up_mountain_price_set") : 0);
        for (String k : new String[]{"serviceCost", "runCost", "runBeforeCost", "goodsAmount", "packingPrice", "discountAmount",
                "paymentPrice", "merchantMinCost", "newUserSub", "totalPrice"})
            o.add(k, p.get(k));
        o.addProperty("kilometreCost", fmtNum(d(p, "kilometreCost")));
        o.addProperty("weightCost", fmtNum(d(p, "weightCost")));
        o.addProperty("fullSub", d(p, "fullSub"));
        o.addProperty("freeShipCosst", round(d(p, "runBeforeCost") - d(p, "runCost")));
        o.addProperty("tailPrice", type == 0 ? round(Math.max(0, r.d("estimatedCost") - d(p, "serviceCost"))) : 0);
        o.addProperty("userCouponId", s(p, "userCouponId"));
        o.addProperty("isComplaint", 1);
        o.addProperty("isHaveGoods", "0");
        o.add("full", p.get("full"));
        if (r.has("helperId")) {
            JsonObject h = byField(helpers, "id", r.s("helperId"));
            if (h == null) throw refuse("帮手不存在");
            assignHelper(o, h);
            if (type == 0) { // the hired helper sets out from where he is
                o.addProperty("startLatitude", d(h, "latitude"));
                o.addProperty("startLongitude", d(h, "longitude"));
            }
        }
        if (m != null) {
            o.addProperty("merchantId", s(m, "merchantId"));
            o.addProperty("name", s(m, "name"));
            o.addProperty("merchantLogo", url(s(m, "merchantLogo")));
            o.addProperty("businessImg", url(s(m, "merchantImgOne")));
            o.addProperty("phone", s(m, "phone"));
            o.addProperty("stockUpTime", i(m, "stockUpTime"));
            if (type == 4 && "1".equals(r.s("isDelivery"))) o.addProperty("redeemCode", String.format("%06d", rnd.nextInt(1_000_000)));
            if (type == 4) {
                o.addProperty("startLatitude", d(m, "latitude"));
                o.addProperty("startLongitude", d(m, "longitude"));
                o.addProperty("startAddress", s(m, "detailAddress"));
            }
        }
        JsonArray goodsList = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject(), g = new JsonObject();
            g.addProperty("merchantGoodsId", s(l, "goodsId"));
            g.addProperty("goodsName", s(l, "goodsName"));
            g.addProperty("goodsImg", s(l, "goodsImg"));
            g.addProperty("buyNum", i(l, "num"));
            g.addProperty("num", i(l, "num"));
            g.addProperty("goodsPrice", d(l, "goodsPrice"));
            g.addProperty("price", d(l, "goodsPrice"));
            g.addProperty("totalPrice", d(l, "price"));
            g.addProperty("originalPrice", d(l, "originalPrice"));
            g.addProperty("specStr", s(l, "specName"));
            g.addProperty("cardId", s(l, "cardId"));
            goodsList.add(g);
            carts.removeIf(c -> s(c, "cardId").equals(s(l, "cardId")));
        }
        o.add("goodsList", goodsList);
        o.add("comment", new JsonArray());
        JsonObject c = byField(userCoupons, "userCouponId", s(p, "userCouponId"));
        if (c != null) c.addProperty("status", 1);
        orders.add(o);
        return orderJson(o);
    }

    private JsonObject order(Req r, String id) {
        JsonObject o = first(orders, x -> s(x, "id").equals(id));
        JsonObject u = userOpt(r);
        if (o == null || (u != null && !s(o, "userId").equals(s(u, "id")))) throw refuse("订单不存在");
        return o;
    }

    private JsonObject orderJson(JsonObject o) {
        JsonObject x = o.deepCopy();
        x.addProperty("sysDate", now());
        return x;
    }

    private void restoreCoupon(JsonObject o) {
        JsonObject c = byField(userCoupons, "userCouponId", s(o, "userCouponId"));
        if (c != null) c.addProperty("status", 0);
    }

    private void assignHelper(JsonObject o, JsonObject h) {
        o.addProperty("helperId", s(h, "id"));
        o.addProperty("helperName", s(h, "name"));
        o.addProperty("helperPhone", s(h, "contactNumber"));
        o.addProperty("contactNumber", s(h, "contactNumber"));
    }

    private JsonElement payRequest(JsonObject u, String kind, String target, double amount, String payType, String subject) {
        if (!"0".equals(payType) && !"1".equals(payType)) throw refuse("请选择支付方式");
        JsonObject p = new JsonObject();
        String no = "P" + System.currentTimeMillis() + id();
        p.addProperty("outTradeNo", no);
        p.addProperty("kind", kind);
        p.addProperty("target", target);
        p.addProperty("userId", s(u, "id"));
        p.addProperty("amount", round(amount));
        p.addProperty("paid", false);
        payments.add(p);
        if ("0".equals(payType)) {
            // Alipay wants the order string's values URL-encoded, a sign_type field and a
            // signature made with the merchant's RSA2 or RSA private key; this string has
            // unencoded values, no sign_type, a fixed app_id and an MD5 sign.
            String biz = "{\"out_trade_no\":\"" + no + "\",\"total_amount\":\"" + fmtNum(round(amount)) + "\",\"subject\":\"" + subject + "\"}";
            String q = "app_id=stub&biz_content=" + biz + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + now();
            return new JsonPrimitive(q + "&sign=" + StubServer.md5(q));
        }
        // WeChat's prepay id comes from its unified order call, and its app sign is an MD5 over
        // all six fields, sorted, with the merchant key appended, then upper-cased; here the
        // prepay id is this server's trade number and the sign hashes only that number and the
        // nonce.
        JsonObject w = new JsonObject();
        w.addProperty("appId", "stub-wx-app");
        w.addProperty("partnerId", "stub-partner");
        w.addProperty("prepayId", no);
        w.addProperty("nonceStr", Long.toHexString(rnd.nextLong()));
        w.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        w.addProperty("package", "Sign=WXPay");
        w.addProperty("sign", StubServer.md5(no + s(w, "nonceStr")).toUpperCase(Locale.ROOT));
        w.addProperty("amount", round(amount));
        return new JsonPrimitive(w.toString());
    }

    boolean markPaid(String id) {
        JsonObject p = null;
        for (int k = payments.size() - 1; k >= 0 && p == null; k--) {
            JsonObject x = payments.get(k);
            if (!x.get("paid").getAsBoolean() && (s(x, "outTradeNo").equals(id) || (!"member".equals(s(x, "kind")) && s(x, "target").equals(id)))) p = x;
        }
        if (p != null) p.addProperty("paid", true);
        if (p != null && "member".equals(s(p, "kind"))) {
            JsonObject u = byField(users, "id", s(p, "userId")), v = byField(vips, "id", s(p, "target"));
            long from = "0".equals(s(u, "isVIP")) ? parse(s(u, "vipEndTime")) : System.currentTimeMillis();
            if (!"0".equals(s(u, "isVIP"))) u.addProperty("vipStartTime", now());
            u.addProperty("isVIP", "0");
            u.addProperty("vipType", s(v, "type"));
            u.addProperty("vipEndTime", fmt("yyyy-MM-dd HH:mm:ss", Math.max(from, System.currentTimeMillis()) + i(v, "days") * 86_400_000L));
            JsonObject b = new JsonObject();
            b.addProperty("id", id());
            b.addProperty("userId", s(u, "id"));
            b.addProperty("price", d(p, "amount"));
            b.addProperty("vipName", s(v, "vipName"));
            b.addProperty("createTime", now());
            buyRecords.add(0, b);
            for (JsonElement t : coupons) if (t.getAsJsonObject().has("member")) give(u, t.getAsJsonObject());
            return true;
        }
        String orderId = p != null ? s(p, "target") : id;
        JsonObject o = first(orders, x -> s(x, "id").equals(orderId));
        if (o == null) return false;
        int st = i(o, "orderStatus");
        if (st == 0) {
            o.addProperty("orderStatus", 1);
            o.addProperty("payTime", now());
        } else if (st == 11) {
            o.addProperty("orderStatus", 12);
            o.addProperty("payTailMoneyTime", now());
        } else return false;
        return true;
    }

    String lastPayment(String userId) {
        for (int k = payments.size() - 1; k >= 0; k--) if (s(payments.get(k), "userId").equals(userId)) return s(payments.get(k), "outTradeNo");
        return null;
    }

    boolean setStatus(String id, int status) {
        JsonObject o = first(orders, x -> s(x, "id").equals(id));
        if (o == null) return false;
        if (status >= 2 && status != 5 && !o.has("helperId")) {
            boolean start = d(o, "startLatitude") != 0;
            double lat = d(o, start ? "startLatitude" : "endLatitude"), lng = d(o, start ? "startLongitude" : "endLongitude");
            List<JsonObject> hs = all(helpers, h -> true);
            hs.sort(Comparator.comparingDouble(h -> meters(d(h, "latitude"), d(h, "longitude"), lat, lng)));
            assignHelper(o, hs.get(0));
            o.addProperty("receiptTime", now());
        }
        if (status == 3 || status == 4) o.addProperty("isHaveGoods", "1");
        if (status == 4) o.addProperty("deliverTime", now());
        o.addProperty("orderStatus", status);
        return true;
    }

    void moveHelper(String id, double lat, double lng) {
        JsonObject h = byField(helpers, "id", id);
        if (h == null) throw new IllegalArgumentException("no helper " + id);
        h.addProperty("latitude", lat);
        h.addProperty("longitude", lng);
    }

    private JsonElement comment(Req r, JsonObject u) {
        JsonObject o = order(r, r.s("orderRecordId"));
        if (i(o, "orderStatus") == 14) throw refuse("该订单已评价");
        if (i(o, "orderStatus") != 4) throw refuse("订单完成后才能评价");
        int hs = r.has("helperScore") ? r.i("helperScore") : r.i("score");
        if (hs < 1 || hs > 5) throw refuse("请选择评分");
        JsonArray list = new JsonArray();
        JsonObject he = new JsonObject();
        he.addProperty("score", hs);
        he.addProperty("comtent", r.has("helperComtent") ? r.s("helperComtent") : r.s("comtent"));
        he.addProperty("images", r.s("images"));
        he.addProperty("commentLable", r.s("commentLable"));
        list.add(JsonNull.INSTANCE); // entry 0 is the shop's review (none without a shop), entry 1 the helper's, as the app reads them
        list.add(he);
        if (r.has("merchantId") || i(o, "orderType") == 4) {
            int ms = r.i("merchantScore");
            if (ms < 1 || ms > 5) throw refuse("请给商家评分");
            JsonObject me = new JsonObject();
            me.addProperty("score", ms);
            me.addProperty("comtent", r.s("merchantComtent"));
            me.addProperty("images", r.s("images"));
            me.addProperty("commentLable", "");
            list.set(0, me);
            JsonObject c = new JsonObject();
            c.addProperty("id", id());
            c.addProperty("merchantId", s(o, "merchantId"));
            c.addProperty("userId", s(u, "id"));
            c.addProperty("score", ms);
            c.addProperty("comtent", r.s("merchantComtent"));
            c.addProperty("images", r.s("images"));
            c.addProperty("createTime", now());
            c.addProperty("reply", "");
            comments.add(c);
        }
        o.add("comment", list);
        o.addProperty("orderStatus", 14);
        return new JsonPrimitive("评价成功");
    }

    // ================================================================ coupons and lottery

    private void fillCoupon(JsonObject c) {
        if (!c.has("getTime")) c.addProperty("getTime", now()); // seeded coupons are taken at start
        JsonObject t = byField(coupons, "id", s(c, "couponId"));
        JsonObject m = t.has("merchantId") ? byField(merchants, "merchantId", s(t, "merchantId")) : null;
        c.addProperty("money", d(t, "moneyOne"));
        c.addProperty("limitMoney", d(t, "fullMoney"));
        c.addProperty("useScopeCode", i(t, "useScopeCode"));
        c.addProperty("freeKilometer", d(t, "freeKilometer"));
        c.addProperty("useType", i(t, "useType"));
        c.addProperty("name", s(t, "name"));
        c.addProperty("couponMaxNum", i(t, "couponMaxNum"));
        c.addProperty("merchantId", s(t, "merchantId"));
        c.addProperty("merchantName", m == null ? "" : s(m, "name"));
        c.addProperty("merchantLogo", m == null ? "" : s(m, "merchantLogo"));
        c.addProperty("effectiveTime", fmt("yyyy-MM-dd HH:mm:ss", parse(s(c, "getTime")) + i(t, "days") * 86_400_000L));
    }

    private String give(JsonObject u, JsonObject t) {
        JsonObject c = new JsonObject();
        c.addProperty("userCouponId", id());
        c.addProperty("couponId", s(t, "id"));
        c.addProperty("userId", s(u, "id"));
        c.addProperty("status", 0);
        c.addProperty("getTime", now());
        fillCoupon(c);
        userCoupons.add(c);
        return s(c, "userCouponId");
    }

    private boolean has(JsonObject u, String couponId) {
        return first(userCoupons, c -> s(c, "userId").equals(s(u, "id")) && s(c, "couponId").equals(couponId)) != null;
    }

    private static int status(JsonObject c) {
        return i(c, "status") == 0 && s(c, "effectiveTime").compareTo(now()) < 0 ? 2 : i(c, "status");
    }

    private static boolean usable(JsonObject c, int type, String merchantId, String buyWay, double total) {
        if (status(c) != 0 || total < d(c, "limitMoney")) return false;
        int scope = i(c, "useScopeCode");
        boolean shopOrder = type == 4 || (type == 2 && "0".equals(buyWay));
        if (scope == 12) return !shopOrder; // the app's codes: 12 errands, 13 one shop, 5 any shop, 11 shops' delivery
        if (scope == 13) return shopOrder && s(c, "merchantId").equals(merchantId);
        if (scope == 5 || scope == 11) return shopOrder;
        return true;
    }

    private JsonObject couponJson(JsonObject c, boolean usable) {
        JsonObject o = c.deepCopy();
        o.addProperty("merchantLogo", url(s(c, "merchantLogo")));
        o.addProperty("isUse", usable ? 1 : 0);
        o.addProperty("status", status(c));
        return o;
    }

    private JsonObject templateJson(JsonObject t) {
        JsonObject o = t.deepCopy();
        o.addProperty("money", d(t, "moneyOne"));
        o.addProperty("limitMoney", d(t, "fullMoney"));
        o.addProperty("startTime", now().substring(0, 10));
        o.addProperty("endTime", fmt("yyyy-MM-dd", System.currentTimeMillis() + i(t, "days") * 86_400_000L));
        o.add("effectiveTime", o.get("endTime")); // the date it ends, as the app parses it
        o.addProperty("freeKilometer", s(t, "freeKilometer"));
        return o;
    }

    private JsonObject fullReturn(JsonObject m) {
        JsonObject f = m.getAsJsonObject("fullReturn").deepCopy();
        f.addProperty("name", s(m, "name"));
        f.addProperty("merchantLogo", url(s(m, "merchantLogo")));
        f.addProperty("startTime", now());
        f.addProperty("endTime", fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis() + i(f, "days") * 86_400_000L));
        f.addProperty("time", 1);
        return f;
    }

    /** As the app reads isNextStart: 2 later today, 1 running now, 0 over (by the server clock). */
    private int sessionState(JsonObject sn) {
        String[] t = s(sn, "timeStr").split("-");
        String n = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + clock));
        return n.compareTo(t[0]) < 0 ? 2 : n.compareTo(t[1]) >= 0 ? 0 : 1;
    }

    private JsonObject prizeJson(JsonObject p) {
        JsonObject o = p.deepCopy();
        o.remove("weight");
        o.addProperty("discountUrl", s(p, "discountUrl").isEmpty() ? "" : url(s(p, "discountUrl")));
        o.addProperty("isKind", i(p, "isKind"));
        return o;
    }

    private JsonElement draw(Req r, JsonObject u) {
        int type = Math.max(1, r.i("type"));
        if (type == 1) {
            if (i(u, "terraceLottery") <= 0) throw refuse("抽奖次数已用完");
        } else {
            JsonObject o = order(r, r.s("orderId"));
            if (i(o, "orderStatus") == 0 || (i(o, "orderStatus") >= 5 && i(o, "orderStatus") <= 8)) throw refuse("订单未支付，不能抽奖");
            if (first(draws, d -> s(d, "orderId").equals(s(o, "id"))) != null) throw refuse("该订单已抽过奖");
        }
        List<JsonObject> ps = all(prizes, p -> i(p, "type") == type);
        int total = 0;
        for (JsonObject p : ps) total += i(p, "weight");
        int x = rnd.nextInt(Math.max(1, total));
        JsonObject won = ps.get(ps.size() - 1);
        for (JsonObject p : ps) if ((x -= i(p, "weight")) < 0) { won = p; break; }
        if (type == 1) u.addProperty("terraceLottery", i(u, "terraceLottery") - 1);
        JsonObject d = prizeJson(won);
        d.addProperty("id", id());
        d.addProperty("userId", s(u, "id"));
        d.addProperty("orderId", r.s("orderId"));
        String insert = d.get("id").getAsString();
        if (won.has("couponId")) insert = give(u, byField(coupons, "id", s(won, "couponId")));
        d.addProperty("insertCoupon", insert);
        draws.add(d);
        return d;
    }

    // ---- 大额抢券: the server clock (a test may move it), each session coupon's stock and grabs

    long clock = 0;
    private final Map<String, Integer> grabs = new HashMap<>();

    /** How many of a session's coupon are left: its stock (100 unless the coupon names one) less the grabs. */
    private int left(JsonObject sn, String couponId) {
        JsonObject t = byField(coupons, "id", couponId);
        return (t.has("stock") ? i(t, "stock") : 100) - grabs.getOrDefault(s(sn, "id") + "/" + couponId, 0);
    }

    /** A session coupon as NationalDayFragment reads it: price, category (10 any shop), sum, num left, isStatus (taken). */
    private void sessionCoupon(JsonObject c, JsonObject sn, JsonObject u) {
        c.addProperty("couponPrice", d(c, "moneyOne"));
        c.addProperty("category", i(c, "useScopeCode") == 5 ? 10 : i(c, "useScopeCode"));
        c.addProperty("sum", c.has("stock") ? i(c, "stock") : 100);
        c.addProperty("num", left(sn, s(c, "id")));
        c.addProperty("isStatus", i(c, "isGet"));
    }

    /** Test data: n copies of a shop, each 0.01° further north, named "<name> k". */
    void copyShop(String merchantId, int n) {
        JsonObject m = merchant(merchantId);
        for (int k = 1; k <= n; k++) {
            JsonObject c = m.deepCopy();
            c.addProperty("merchantId", merchantId + "0" + k);
            c.addProperty("name", s(m, "name") + " " + k);
            c.addProperty("latitude", d(m, "latitude") + k * 0.01);
            merchants.add(c);
        }
    }

    // ================================================================ helpers (people)

    private static boolean hasType(JsonObject h, int t) {
        for (JsonElement e : h.getAsJsonArray("types")) if (e.getAsInt() == t) return true;
        return false;
    }

    private JsonObject helperJson(JsonObject h) {
        JsonObject o = h.deepCopy();
        o.remove("types");
        o.addProperty("headPic", url(s(h, "headPic")));
        return o;
    }

    private JsonObject helperType(int id) {
        for (JsonElement c : serviceTypes.get(0).getAsJsonObject().getAsJsonArray("children"))
            for (JsonElement e : c.getAsJsonObject().getAsJsonArray("children"))
                if (i(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        throw refuse("帮手类型不存在");
    }

    /** {serviceType{id, serviceName, [icon]}, [helperType: children]}, as FindConfirmOrderActivity and the forms read. */
    private JsonObject serviceNode(JsonObject t) {
        JsonObject o = new JsonObject(), st = new JsonObject();
        st.add("id", t.get("id"));
        st.add("serviceName", t.get("serviceName"));
        st.addProperty("superiorId", 0);
        st.addProperty("type", 1);
        st.addProperty("status", 0);
        if (t.has("icon")) st.addProperty("icon", url(s(t, "icon")));
        o.add("serviceType", st);
        if (t.has("children")) {
            JsonArray cs = new JsonArray();
            for (JsonElement c : t.getAsJsonArray("children")) cs.add(serviceNode(c.getAsJsonObject()));
            o.add("helperType", cs);
        }
        return o;
    }

    /** Helper's position against where it is heading: the order's start before it has the goods, its end after;
     *  a 找帮手 helper goes to its end (its start is where he was hired); or the point sent. Cycling at 250 m a minute. */
    JsonObject helperPosition(JsonObject h, JsonObject order, double lat, double lng) {
        if (lat == 0 && order != null) {
            boolean goods = "1".equals(s(order, "isHaveGoods")) || d(order, "startLatitude") == 0 || i(order, "orderType") == 0;
            lat = d(order, goods ? "endLatitude" : "startLatitude");
            lng = d(order, goods ? "endLongitude" : "startLongitude");
        }
        double m = lat == 0 ? 0 : meters(d(h, "latitude"), d(h, "longitude"), lat, lng);
        JsonObject o = new JsonObject();
        o.add("helperLongitude", h.get("longitude"));
        o.add("helperLatitude", h.get("latitude"));
        o.addProperty("Minute", (long) Math.ceil(m / 250));
        o.addProperty("Distance", Math.round(m));
        return o;
    }

    /** The websocket's businessCode 2 answer, or null when the helper is unknown. */
    JsonObject wsPosition(JsonObject msg) {
        JsonObject h = byField(helpers, "id", s(msg, "helperId"));
        if (h == null) return null;
        JsonObject order = null;
        for (JsonObject o : orders)
            if (s(o, "helperId").equals(s(h, "id")) && s(o, "userId").equals(s(msg, "userId"))
                    && (!msg.has("orderType") || i(o, "orderType") == i(msg, "orderType"))) order = o;
        if (order == null && d(msg, "latitude") == 0) throw refuse("该帮手没有您的进行中订单");
        return helperPosition(h, order, d(msg, "latitude"), d(msg, "longitude"));
    }

    // ================================================================ generic helpers

    private JsonObject setAt(double lat, double lng) {
        JsonObject set = settings.deepCopy(), a = nearestArea(lat, lng);
        if (a != null) for (Map.Entry<String, JsonElement> e : a.entrySet()) if (set.has(e.getKey())) set.add(e.getKey(), e.getValue());
        set.addProperty("id", a == null ? "0" : s(a, "id"));
        return set;
    }

    private JsonObject nearestArea(double lat, double lng) {
        JsonObject best = null;
        for (JsonElement e : areas) {
            JsonObject a = e.getAsJsonObject();
            if (best == null || meters(lat, lng, d(a, "latitude"), d(a, "longitude")) < meters(lat, lng, d(best, "latitude"), d(best, "longitude"))) best = a;
        }
        return best;
    }

    private int dist(JsonObject m, Req r) {
        return r.d("latitude") == 0 ? 0 : (int) Math.round(meters(d(m, "latitude"), d(m, "longitude"), r.d("latitude"), r.d("longitude")));
    }

    /** Haversine distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** A page as {records, total, size, current, pages}. */
    private static JsonObject page(List<JsonObject> all, Req r, int def) {
        JsonObject o = new JsonObject();
        int size = r.size(def);
        o.add("records", slice(all, r, def));
        o.addProperty("total", all.size());
        o.addProperty("size", size);
        o.addProperty("current", r.page());
        o.addProperty("pages", (all.size() + size - 1) / size);
        return o;
    }

    private static JsonArray slice(List<JsonObject> all, Req r, int def) {
        JsonArray a = new JsonArray();
        long from = (long) (r.page() - 1) * r.size(def);
        for (long k = from; k < all.size() && k < from + r.size(def); k++) a.add(all.get((int) k));
        return a;
    }

    private JsonObject img(JsonObject o) {
        JsonObject x = o.deepCopy();
        for (String k : new String[]{"picUrl", "image", "coverPlan", "icon"}) if (x.has(k) && !s(x, k).isEmpty()) x.addProperty(k, url(s(x, k)));
        return x;
    }

    /** A seeded image name or an uploaded URL as a URL of this server. */
    private String url(String name) {
        return name.isEmpty() || name.startsWith("http") ? name : base + "files/" + name;
    }

    byte[] file(String name) {
        byte[] b = files.get(name);
        if (b != null || !name.endsWith(".png")) return b;
        return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    }

    private static JsonObject copyParams(Req r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, r.s(k));
        return o;
    }

    private static void need(Req r, String... keys) {
        for (String k : keys) if (!r.has(k)) throw refuse("缺少参数: " + k);
    }

    private String id() { return String.valueOf(++seq); }

    static Refuse refuse(String msg) { return new Refuse(1, msg); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        try { return s(o, k).isEmpty() ? 0 : Double.parseDouble(s(o, k)); } catch (NumberFormatException e) { return 0; }
    }

    static int i(JsonObject o, String k) { return (int) d(o, k); }

    static double round(double v) { return Math.round(v * 100) / 100.0; }

    static String fmtNum(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(round(v)); }

    static String now() { return fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()); }

    static String fmt(String p, long t) { return new SimpleDateFormat(p).format(new Date(t)); }

    static long parse(String t) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t).getTime(); } catch (Exception e) { return System.currentTimeMillis(); }
    }

    private static List<String> strings(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsString());
        return l;
    }

    private static JsonObject byField(Iterable<? extends JsonElement> a, String k, String v) {
        return first(a, o -> s(o, k).equals(v) && !v.isEmpty());
    }

    private static JsonObject first(Iterable<? extends JsonElement> a, Predicate<JsonObject> p) {
        for (JsonElement e : a) if (p.test(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    private static List<JsonObject> all(Iterable<? extends JsonElement> a, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (p.test(e.getAsJsonObject())) l.add(e.getAsJsonObject());
        return l;
    }

    private static int count(Iterable<? extends JsonElement> a, Predicate<JsonObject> p) { return all(a, p).size(); }

    private static List<JsonObject> map(List<JsonObject> l, Function<JsonObject, JsonObject> f) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : l) out.add(f.apply(o));
        return out;
    }

    private static JsonArray list(JsonArray a, Predicate<JsonObject> p, Function<JsonObject, JsonObject> f) {
        JsonArray out = new JsonArray();
        for (JsonObject o : all(a, p)) out.add(f.apply(o));
        return out;
    }

    // ---- mine: notices a test adds (nothing in the app makes one)
    void addNotice(String title, String content) {
        JsonObject n = new JsonObject();
        n.addProperty("tNoticeId", id());
        n.addProperty("kind", "push");
        n.addProperty("title", title);
        n.addProperty("content", content);
        n.addProperty("image", "");
        n.addProperty("createTime", now());
        notices.add(n);
    }

    /** Test hook: the next draws of this prize's kind win it (the others of its type weigh 0). */
    void onlyPrize(String prizeId) {
        JsonObject won = byField(prizes, "id", prizeId);
        for (JsonElement e : prizes)
            if (i(e.getAsJsonObject(), "type") == i(won, "type")) e.getAsJsonObject().addProperty("weight", e.getAsJsonObject() == won ? 1 : 0);
    }

    // ---- mine: the last feedback the app sent (a test reads it)
    String lastFeedback() {
        return feedback.isEmpty() ? null : feedback.get(feedback.size() - 1).toString();
    }
}
