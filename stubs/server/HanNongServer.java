/*
 * Stand-in for the app's backend (the server the code names https://203.0.113.10:8080), which cannot be had.
 * JDK only, one file. Start:   java stubs/server/HanNongServer.java PORT
 * In-process (tests):          HanNongServer s = HanNongServer.start(0); s.port(); s.ssl(); s.stop();
 * It speaks https with a self-signed certificate for 127.0.0.1 that the JDK's keytool makes at the first start;
 * ssl() trusts it as a client, and the standalone start keeps it in hannong-server.p12 (password "hannong") under
 * java.io.tmpdir, for a client's javax.net.ssl.trustStore.
 * It listens on 127.0.0.1 only and answers on the servlet name (the last path segment without its extension) and
 * the "behavior" parameter, under any context path (/hannong, /app, /api, /shop) and extension (.hoyip, .do).
 * Replies are {"status":int,"msg":String,"data":...}; -991 = bad token. GET on an image url it handed out returns
 * the image (seeded placeholders and uploads).
 * State is kept in memory and seeded at start:
 *   - one verified restaurant account: user name "canguan01" (phone 13800000001), password "123456"
 *     (pay type Alipay, two orders, four coupons, one favourite store, one common goods);
 *   - new accounts come from behavior=register: unverified (-2) until InitRestaurant, then under review (-1);
 *   - store circles, stores with coordinates, goods, coupons, hot spots, banners, messages of each type.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HanNongServer {
    private static final int PAGE = 10;

    static class Fail extends RuntimeException {
        final int mStatus;

        Fail(int status, String msg) {
            super(msg);
            mStatus = status;
        }
    }

    static class User {
        String mId, mUserName, mPhone, mPwd, mNickName, mAvatar = "", mToken;
        int mSex = 2, mVerify = -2, mPayType;
        String mResName = "", mAddress = "", mContract = "", mResPhone = "", mCaiXi = "0";
        Set<String> mCollects = new LinkedHashSet<String>();
        Map<String, String> mCommon = new LinkedHashMap<String, String>(); // common goods id -> merchance id
        Set<String> mRead = new HashSet<String>();
    }

    static class Circle {
        String mId, mName, mAddress;
        double mLng, mLat;
    }

    static class Store {
        String mId, mCircle, mName, mAddress, mContract, mPhone;
        double mLng, mLat;
        int mDelivers, mStars, mRates;
    }

    static class Good {
        String mTmerId, mMerId, mStoreId;
        double mPrice, mSale; // mSale > 0: special offer
        int mMount;
    }

    static class Line { // a shop car row or an order line
        String mId, mUserId;
        Good mGood;
        int mNums, mType;
    }

    static class Coupon {
        String mId, mUserId, mCreated, mExpires, mOrderId;
        double mAchieve, mGive;
        boolean mUsed;
    }

    static class Order {
        String mId, mUserId, mStoreId, mCreated, mBegin = "", mEnd = "", mCouponId;
        int mType, mState;
        double mDiscount = 1;
        List<Line> mLines = new ArrayList<Line>();
        List<Order> mBatch; // the orders of its CreOrders call
    }

    static class Msg {
        String mId, mUserId, mTitle, mContent, mTime, mOrderId = "";
        int mType;
    }

    private static final char[] PASSWORD = "hannong".toCharArray();
    private static File sKeyStore;
    private static SSLContext sSsl;
    private final HttpsServer mServer;
    private int mSeq = 1000;
    private String mOrigin;
    private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
    private final Map<String, Circle> mCircles = new LinkedHashMap<String, Circle>();
    private final Map<String, Store> mStores = new LinkedHashMap<String, Store>();
    private final Map<String, String[]> mMerchance = new LinkedHashMap<String, String[]>(); // id -> {name, kind}
    private final Map<String, Good> mGoods = new LinkedHashMap<String, Good>();
    private final List<Line> mCar = new ArrayList<Line>();
    private final List<Coupon> mCoupons = new ArrayList<Coupon>();
    private final List<Order> mOrders = new ArrayList<Order>();
    private final List<Msg> mMsgs = new ArrayList<Msg>();
    private final List<String[]> mHotSpots = new ArrayList<String[]>(); // {id, title, createtime, content}
    private final List<String[]> mBanners = new ArrayList<String[]>(); // {id, type, image name}
    private final Map<String, String> mCaiXi = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();

    private HanNongServer(int port) throws IOException {
        seed();
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        mServer.createContext("/", ex -> handle(ex));
        mServer.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static HanNongServer start(int port) throws IOException {
        return new HanNongServer(port);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The server's TLS context; as a client's, it trusts the server's certificate. */
    public static synchronized SSLContext ssl() throws IOException {
        if (sSsl == null) {
            try {
                if (sKeyStore == null) {
                    sKeyStore = File.createTempFile("hannong-server", ".p12");
                    sKeyStore.deleteOnExit();
                }
                sKeyStore.delete();
                Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                        "-genkeypair", "-keystore", sKeyStore.getPath(), "-storetype", "PKCS12", "-storepass", "hannong",
                        "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                        "-validity", "3650").inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(sKeyStore)) {
                    store.load(in, PASSWORD);
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(store, PASSWORD);
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(store);
                sSsl = SSLContext.getInstance("TLS");
                sSsl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return sSsl;
    }

    public static void main(String[] args) throws IOException {
        sKeyStore = new File(System.getProperty("java.io.tmpdir"), "hannong-server.p12");
        HanNongServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HanNongServer on https://127.0.0.1:" + s.port() + "; certificate: " + sKeyStore
                + " (password hannong)");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(ex.getRequestBody());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (mImages.containsKey(last)) {
                send(ex, 200, last.endsWith(".jpg") ? "image/jpeg" : "image/png", mImages.get(last));
                return;
            }
            Map<String, String> p = query(ex.getRequestURI().getRawQuery());
            int dot = last.indexOf('.');
            String key = (dot < 0 ? last : last.substring(0, dot)) + "." + p.get("behavior");
            Map<String, Object> reply;
            synchronized (this) {
                mOrigin = "https://" + (host != null ? host : "127.0.0.1:" + port());
                try {
                    reply = dispatch(key, p, body);
                } catch (Fail f) {
                    reply = reply(f.mStatus, f.getMessage(), null);
                }
            }
            if (reply == null) {
                send(ex, 404, "application/json;charset=UTF-8", json(reply(-1, "未知请求 " + key, null)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json;charset=UTF-8", json(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json;charset=UTF-8", json(reply(-1, "服务器错误: " + e, null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<String, String>();
        if (raw == null) {
            return p;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // not encoded: keep as sent
            }
            p.put(name, value);
        }
        return p;
    }

    // ---------------------------------------------------------------- requests

    private Map<String, Object> dispatch(String key, Map<String, String> p, byte[] body) {
        User u;
        switch (key) {
        // ---- account
        case "Toer.login": {
            String name = p.get("username");
            for (User x : mUsers.values()) {
                if (x.mUserName.equals(name) || x.mPhone.equals(name)) {
                    if (!x.mPwd.equals(md5(str(p, "pwd")))) {
                        break;
                    }
                    x.mToken = UUID.randomUUID().toString().replace("-", "");
                    return reply(1, "登录成功", obj("userid", x.mId, "tokenid", x.mToken, "username", x.mUserName,
                            "phone", x.mPhone, "avator", x.mAvatar, "nickname", x.mNickName, "sex", x.mSex, "usertype", 3));
                }
            }
            return reply(-1, "用户名或密码错误", null);
        }
        case "Toer.logout":
            auth(p).mToken = null;
            return reply(1, "已退出登录", null);
        case "Toer.register": {
            String phone = str(p, "phone");
            if (!phone.matches("1\\d{10}") || str(p, "pwd").isEmpty()) {
                return reply(-1, "请输入正确的手机号和密码", null);
            }
            if (userByPhone(phone) != null) {
                return reply(-1, "该手机号已注册", null);
            }
            User x = new User();
            x.mId = next();
            x.mUserName = phone;
            x.mPhone = phone;
            x.mNickName = phone;
            x.mPwd = p.get("pwd");
            mUsers.put(x.mId, x);
            return reply(1, "注册成功", null);
        }
        case "Toer.findPwd": {
            User x = userByPhone(str(p, "phone"));
            if (x == null) {
                return reply(-1, "该手机号未注册", null);
            }
            if (str(p, "nPwd").isEmpty()) {
                return reply(-1, "请输入新密码", null);
            }
            x.mPwd = p.get("nPwd");
            return reply(1, "密码已重置，请重新登录", null);
        }
        case "Toer.chaPwdNoVa":
            u = auth(p);
            if (!u.mPwd.equals(md5(str(p, "odPwd")))) {
                return reply(-1, "原密码错误", null);
            }
            if (str(p, "nPwd").isEmpty()) {
                return reply(-1, "请输入新密码", null);
            }
            u.mPwd = p.get("nPwd");
            return reply(1, "密码修改成功，请重新登录", null);
        case "Toer.bindPhone": {
            u = auth(p);
            String phone = str(p, "phone");
            User other = userByPhone(phone);
            if (!phone.matches("1\\d{10}")) {
                return reply(-1, "请输入正确的手机号", null);
            }
            if (other != null && other != u) {
                return reply(-1, "该手机号已被其他账号绑定", null);
            }
            u.mPhone = phone;
            return reply(1, "手机号已绑定为" + phone, null);
        }
        case "Toer.alterAvator":
            u = auth(p);
            if (str(p, "url").isEmpty()) {
                return reply(-1, "头像地址为空", null);
            }
            u.mAvatar = p.get("url");
            return reply(1, "修改头像成功", null);
        case "UpLoadImage.upload": {
            auth(p);
            if (body.length == 0) {
                return reply(-1, "文件为空", null);
            }
            String id = next();
            String name = id + (str(p, "filename").toLowerCase(Locale.ROOT).endsWith(".jpg") ? ".jpg" : ".png");
            mImages.put(name, body);
            return reply(1, "上传成功", obj("url", mOrigin + "/hannong/upload/" + name, "id", id));
        }
        case "Toer.getNum": {
            u = auth(p);
            int orders = 0;
            for (Order o : mOrders) {
                if (o.mUserId.equals(u.mId) && o.mState < 4) {
                    orders++;
                }
            }
            int unread = unread(u, 0) + unread(u, 2) + unread(u, 3);
            return reply(1, "", obj("ordernum", orders + "", "msgnum", unread + "", "collectnum", u.mCollects.size() + "",
                    "isread", unread == 0 ? "1" : "0"));
        }
        // ---- restaurant
        case "RestaurantInit.verifyRestaurant":
            u = auth(p);
            if (u.mVerify == 1) {
                return reply(1, "已认证", u.mPayType);
            }
            return reply(u.mVerify, u.mVerify == -1 ? "资料审核中，请耐心等待" : "请先完善餐馆资料", null);
        case "RestaurantInit.InitRestaurant": {
            u = auth(p);
            if (u.mVerify == 1) {
                return reply(-1, "餐馆已认证", null);
            }
            String[] need = {"restaurantname", "address", "contract", "idnum", "phone", "paytype"};
            for (String n : need) {
                if (str(p, n).isEmpty()) {
                    return reply(-1, "请填写完整的餐馆资料", null);
                }
            }
            u.mResName = p.get("restaurantname");
            u.mAddress = p.get("address");
            u.mContract = p.get("contract");
            u.mResPhone = p.get("phone");
            u.mPayType = num(p.get("paytype"));
            u.mVerify = -1;
            return reply(1, "资料已提交，请等待审核", null);
        }
        case "RestaurantInit.ReplaceResInfo":
            u = auth(p);
            if (str(p, "nickname").isEmpty() || !mCaiXi.containsKey(str(p, "restauranttype"))) {
                return reply(-1, "请填写昵称并选择菜系", null);
            }
            u.mNickName = str(p, "nickname");
            u.mSex = num(p.get("sex"));
            u.mPayType = num(p.get("paytype"));
            u.mCaiXi = p.get("restauranttype");
            return reply(1, "修改成功", null);
        case "RestaurantInit.getResInfo":
            u = auth(p);
            return reply(1, "", obj("restaurantname", u.mResName, "address", u.mAddress, "contract", u.mContract,
                    "phone", u.mResPhone, "paytype", u.mPayType, "caixiid", u.mCaiXi, "caixiname", mCaiXi.get(u.mCaiXi)));
        case "RestaurantInit.getCaiXi": {
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, String> e : mCaiXi.entrySet()) {
                list.add(obj("caixiid", e.getKey(), "caixiname", e.getValue()));
            }
            return reply(1, "", list);
        }
        // ---- home: banner, hot spots, messages
        case "Toer.getBanner": {
            List<Object> list = new ArrayList<Object>();
            for (String[] b : mBanners) {
                if (b[1].equals(p.get("type"))) {
                    list.add(obj("id", b[0], "imgurl", img(b[2])));
                }
            }
            return reply(1, "", list);
        }
        case "Toer.getHotSpot": {
            List<Object> list = new ArrayList<Object>();
            for (String[] h : page(mHotSpots, p)) {
                list.add(obj("hotspotid", h[0], "title", h[1], "createtime", h[2]));
            }
            return reply(1, "", list);
        }
        case "Toer.getHotSpotDetail":
            for (String[] h : mHotSpots) {
                if (h[0].equals(p.get("hotspotid"))) {
                    return reply(1, "", obj("title", h[1], "createtime", h[2], "content", h[3]));
                }
            }
            return reply(-1, "文章不存在", null);
        case "Toer.msgTys":
            u = auth(p);
            return reply(1, "", Collections.singletonList(obj("systemMsgNums", unread(u, 0), "ordersMsgNums", unread(u, 2),
                    "specialMsgNums", unread(u, 3))));
        case "Toer.getMsg": {
            u = auth(p);
            List<Msg> mine = new ArrayList<Msg>();
            for (int i = mMsgs.size() - 1; i >= 0; i--) {
                Msg m = mMsgs.get(i);
                if (m.mType == num(p.get("type")) && (m.mUserId == null || m.mUserId.equals(u.mId))) {
                    mine.add(m);
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (Msg m : page(mine, p)) {
                u.mRead.add(m.mId);
                list.add(obj("msgid", m.mId, "title", m.mTitle, "content", m.mContent, "createtime", m.mTime, "orderid", m.mOrderId));
            }
            return reply(1, "", list);
        }
        // ---- stores and goods
        case "GetStore.getStoreCircle": {
            List<Circle> circles = new ArrayList<Circle>(mCircles.values());
            Collections.sort(circles, Comparator.comparingDouble(c -> dist(p, c.mLng, c.mLat)));
            List<Object> list = new ArrayList<Object>();
            for (Circle c : page(circles, p)) {
                int delivers = 1;
                Set<String> kinds = new LinkedHashSet<String>();
                for (Good g : mGoods.values()) {
                    Store s = mStores.get(g.mStoreId);
                    if (s.mCircle.equals(c.mId)) {
                        kinds.add(mMerchance.get(g.mMerId)[1]);
                        delivers = Math.max(delivers, s.mDelivers);
                    }
                }
                List<Object> types = new ArrayList<Object>();
                for (String k : kinds) {
                    types.add(obj("name", k));
                }
                list.add(obj("districtid", c.mId, "name", c.mName, "imgurl", img("circle" + c.mId + ".png"), "address", c.mAddress,
                        "delivers", delivers, "distance", distText(p, c.mLng, c.mLat), "mertypes", types));
            }
            return reply(1, "", list);
        }
        case "GetStore.getStore": {
            List<Store> stores = new ArrayList<Store>();
            for (Store s : mStores.values()) {
                if (str(p, "districtid").isEmpty() || s.mCircle.equals(p.get("districtid"))) {
                    stores.add(s);
                }
            }
            sortStores(stores, p);
            if ("1".equals(p.get("sort"))) {
                Collections.sort(stores, (a, b) -> level(b) - level(a));
            }
            return reply(1, "", stores(page(stores, p), p, null));
        }
        case "GetStore.getHotStore": {
            List<Store> stores = new ArrayList<Store>();
            for (Store s : mStores.values()) {
                if (level(s) >= 4) {
                    stores.add(s);
                }
            }
            sortStores(stores, p);
            return reply(1, "", stores(page(stores, p), p, null));
        }
        case "GetStore.getCollectStore": {
            u = auth(p);
            List<Store> stores = new ArrayList<Store>();
            for (String id : u.mCollects) {
                stores.add(mStores.get(id));
            }
            return reply(1, "", stores(page(stores, p), p, u));
        }
        case "GetStore.getStoreInfo":
            u = str(p, "userid").isEmpty() ? null : auth(p);
            return reply(1, "", store(store(p.get("storeid")), p, u));
        case "GetStore.SaveStore": {
            u = auth(p);
            String id = store(p.get("storeid")).mId;
            if (u.mCollects.remove(id)) {
                return reply(1, "已取消收藏", 2);
            }
            u.mCollects.add(id);
            return reply(1, "收藏成功", 1);
        }
        case "GetStore.getStoreGood": {
            String storeId = store(p.get("storeid")).mId;
            List<Good> goods = new ArrayList<Good>();
            for (Good g : mGoods.values()) {
                if (g.mStoreId.equals(storeId)) {
                    goods.add(g);
                }
            }
            return reply(1, "", goods(page(goods, p), p));
        }
        case "GetStore.getSpecialOffer":
        case "GetStore.search": {
            String k = str(p, "key");
            if (key.endsWith("search") && "0".equals(p.get("type"))) {
                List<Store> stores = new ArrayList<Store>();
                for (Store s : mStores.values()) {
                    if (s.mName.contains(k) || s.mAddress.contains(k)) {
                        stores.add(s);
                    }
                }
                sortStores(stores, p);
                return reply(1, "", stores(page(stores, p), p, null));
            }
            List<Good> goods = new ArrayList<Good>();
            for (Good g : mGoods.values()) {
                if (mMerchance.get(g.mMerId)[0].contains(k) && (key.endsWith("search") || g.mSale > 0)) {
                    goods.add(g);
                }
            }
            Collections.sort(goods, Comparator.comparingDouble(g -> dist(p, mStores.get(g.mStoreId).mLng, mStores.get(g.mStoreId).mLat)));
            return reply(1, "", goods(page(goods, p), p));
        }
        // ---- purchasable goods and common goods
        case "commonmerc.getAllPurchase":
        case "commonmerc.searchPurchase": {
            u = str(p, "userid").isEmpty() ? null : auth(p);
            List<String> ids = new ArrayList<String>();
            for (Map.Entry<String, String[]> e : mMerchance.entrySet()) {
                if (key.endsWith("getAllPurchase") || e.getValue()[0].contains(str(p, "key"))) {
                    ids.add(e.getKey());
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (String id : page(ids, p)) {
                String comId = "";
                for (Map.Entry<String, String> c : u == null ? Collections.<String, String>emptyMap().entrySet() : u.mCommon.entrySet()) {
                    if (c.getValue().equals(id)) {
                        comId = c.getKey();
                    }
                }
                list.add(obj("tmerid", id, "merchancename", mMerchance.get(id)[0], "imgurl", img("goods" + id + ".png"),
                        "isCommon", comId.isEmpty() ? "0" : "1", "commonmerchanceid", comId));
            }
            return reply(1, "", list);
        }
        case "commonmerc.AddCommonMerch": {
            u = auth(p);
            String id = str(p, "tmerid");
            if (!mMerchance.containsKey(id)) {
                return reply(-1, "商品不存在", null);
            }
            if (u.mCommon.containsValue(id)) {
                return reply(-1, "已在常用商品中", null);
            }
            u.mCommon.put(next(), id);
            return reply(1, "已加入常用商品", null);
        }
        case "commonmerc.Del":
            u = auth(p);
            if (u.mCommon.remove(str(p, "comid")) == null) {
                return reply(-1, "常用商品不存在", null);
            }
            return reply(1, "已移出常用商品", null);
        // ---- shop car
        case "shopcar.getShopCar": {
            u = auth(p);
            Map<String, List<Object>> byStore = new LinkedHashMap<String, List<Object>>();
            for (Line l : mCar) {
                if (l.mUserId.equals(u.mId) && l.mType == num(p.get("ordertype"))) {
                    List<Object> goods = byStore.get(l.mGood.mStoreId);
                    if (goods == null) {
                        byStore.put(l.mGood.mStoreId, goods = new ArrayList<Object>());
                    }
                    Map<String, Object> g = product(l.mGood, l.mNums, p);
                    g.put("shoppingcarid", l.mId);
                    goods.add(g);
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (Map.Entry<String, List<Object>> e : byStore.entrySet()) {
                list.add(obj("store", store(mStores.get(e.getKey()), p, u), "merchance", e.getValue()));
            }
            return reply(1, "", list);
        }
        case "shopcar.AddToCar": {
            u = auth(p);
            List<Line> rows = new ArrayList<Line>();
            for (Object o : array(p.get("orderjson"))) {
                Map<?, ?> it = (Map<?, ?>) o;
                Line add = new Line();
                add.mType = num(text(it.get("ordertype")).isEmpty() ? str(p, "ordertype") : text(it.get("ordertype")));
                add.mGood = good(text(it.get("tmerid")));
                add.mNums = num(text(it.get("nums")));
                if (add.mType != 1 && add.mType != 2) {
                    return reply(-1, "配送方式错误", null);
                }
                Line row = carRow(u, add.mGood, add.mType);
                if (add.mNums + (row == null ? 0 : row.mNums) > add.mGood.mMount) {
                    return reply(-1, mMerchance.get(add.mGood.mMerId)[0] + "库存不足", null);
                }
                if (add.mNums > 0) {
                    rows.add(add);
                }
            }
            if (rows.isEmpty()) {
                return reply(-1, "未选择商品", null);
            }
            for (Line add : rows) {
                Line row = carRow(u, add.mGood, add.mType);
                if (row == null) {
                    add.mId = next();
                    add.mUserId = u.mId;
                    mCar.add(add);
                } else {
                    row.mNums += add.mNums;
                }
            }
            return reply(1, "已加入购物车", null);
        }
        case "shopcar.UpdateNum": {
            Line l = carRow(auth(p), p);
            int nums = num(p.get("nums"));
            if (nums <= 0 || nums > l.mGood.mMount) {
                return reply(-1, nums <= 0 ? "数量至少为1" : "库存不足", null);
            }
            l.mNums = nums;
            return reply(1, "数量已修改为" + nums, null);
        }
        case "shopcar.DeleteOneFromCar":
            mCar.remove(carRow(auth(p), p));
            return reply(1, "已删除", null);
        // ---- orders
        case "shopcar.CreOrders":
            return createOrders(auth(p), p);
        case "orderr.getOrderList": {
            u = auth(p);
            long start = num(str(p, "start"));
            List<Order> list = new ArrayList<Order>();
            for (int i = mOrders.size() - 1; i >= 0 && list.size() < PAGE; i--) {
                Order o = mOrders.get(i);
                boolean history = o.mState >= 4;
                if (o.mUserId.equals(u.mId) && history == "1".equals(p.get("type")) && (start == 0 || Long.parseLong(o.mId) < start)) {
                    list.add(o);
                }
            }
            List<Object> out = new ArrayList<Object>();
            for (Order o : list) {
                out.add(order(o, p));
            }
            return reply(1, "", out);
        }
        case "orderr.getOrder":
            u = auth(p);
            return reply(1, "", order(order(u, p.get("orderid")), p));
        case "orderr.getOrderMr": {
            u = auth(p);
            List<Object> list = new ArrayList<Object>();
            for (Line l : order(u, p.get("orderid")).mLines) {
                list.add(product(l.mGood, l.mNums, p));
            }
            return reply(1, "", list);
        }
        case "orderr.delOrder": {
            u = auth(p);
            Order o = order(u, p.get("orderid"));
            if (o.mState == 2) {
                return reply(-1, "订单配送中，不能删除", null);
            }
            releaseCoupon(o);
            mOrders.remove(o);
            return reply(1, "订单已删除", null);
        }
        case "orderr.addPay": {
            u = auth(p);
            List<Order> orders = orders(u, p.get("orderid"));
            String state = str(p, "paystate");
            if (!"3".equals(state)) {
                return reply(1, "2".equals(state) ? "支付已取消" : "支付失败", null);
            }
            for (Order o : orders) {
                if (o.mState == 0) {
                    o.mState = 2;
                    msg(u.mId, 2, "订单支付成功", "订单" + o.mId + "已支付￥" + money(cus(o)) + "，商家正在备货。", o.mId);
                }
            }
            return reply(1, "支付成功", null);
        }
        case "orderr.upOrState": {
            u = auth(p);
            Order o = order(u, p.get("orderid"));
            if (!"4".equals(p.get("state")) || o.mState != 2) {
                return reply(-1, o.mState == 0 ? "订单未支付" : "订单状态错误", null);
            }
            o.mState = 4;
            msg(u.mId, 2, "订单已签收", "订单" + o.mId + "已签收，欢迎评价。", o.mId);
            return reply(1, "已确认收货", null);
        }
        case "Toer.ResPL": {
            u = auth(p);
            Order o = order(u, p.get("orderid"));
            int star = num(p.get("star"));
            if (o.mState != 4 || !o.mStoreId.equals(p.get("storeid"))) {
                return reply(-1, o.mState == 5 ? "订单已评价" : "订单不能评价", null);
            }
            if (star < 1 || star > 5) {
                return reply(-1, "请选择评分", null);
            }
            o.mState = 5;
            mStores.get(o.mStoreId).mStars += star;
            mStores.get(o.mStoreId).mRates++;
            return reply(1, "评价成功", null);
        }
        // ---- coupons and payment
        case "orderr.getCoupon": {
            u = auth(p);
            List<Coupon> list = new ArrayList<Coupon>();
            for (Coupon c : mCoupons) {
                if (c.mUserId.equals(u.mId) && ("-1".equals(p.get("type")) || state(c).equals(p.get("type")))) {
                    list.add(c);
                }
            }
            return reply(1, "", coupons(page(list, p)));
        }
        case "orderr.getCouponNow": {
            u = auth(p);
            double amount = dbl(p.get("amount"));
            List<Coupon> list = new ArrayList<Coupon>();
            for (Coupon c : mCoupons) {
                if (c.mUserId.equals(u.mId) && state(c).equals("0") && c.mAchieve <= amount) {
                    list.add(c);
                }
            }
            return reply(1, "", coupons(list));
        }
        case "orderr.cleaUsrPre": {
            u = auth(p);
            Order o = order(u, p.get("orderid"));
            for (Order x : o.mBatch) { // the coupon may be held by another order of the same CreOrders call
                if (x.mState == 0 && x.mCouponId != null) {
                    o = x;
                }
            }
            if (o.mState != 0 || o.mCouponId == null) {
                return reply(-1, o.mState != 0 ? "订单已支付" : "订单未使用优惠券", null);
            }
            releaseCoupon(o);
            return reply(1, "优惠券已退回", null);
        }
        case "AlipayRequest.alipayrequest": {
            List<Order> orders = payOrders(auth(p), p);
            String info = "out_trade_no=\"" + ids(orders) + "\"&subject=\"餐馆订单\"&body=\"" + orders.size()
                    + "个订单\"&total_fee=\"" + money(sum(orders)) + "\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
            // Alipay's MD5 sign is taken over the parameter string with the merchant's key
            // appended. Here only the order string itself is hashed, so the sign carries no key.
            return reply(1, "", info + "&sign=\"" + md5(info) + "\"&sign_type=\"MD5\"");
        }
        case "MyWxpay.exrepwn": {
            List<Order> orders = payOrders(auth(p), p);
            // WeChat Pay hands out the prepayid from its unified-order call. Here it is made
            // locally from an MD5 of the comma-joined order ids and the total, so WeChat has no
            // record of it.
            Map<String, Object> req = obj("appid", "wxcanguan", "partnerid", "canguan", "prepayid",
                    "wx" + md5(ids(orders) + money(sum(orders))).substring(0, 24), "package", "Sign=WXPay",
                    "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", System.currentTimeMillis() / 1000 + "");
            // WeChat Pay signs the key=value pairs sorted by name, with the merchant's API key
            // appended, as an uppercase MD5. This instead hashes the JSON text of the request in
            // insertion order, with no key.
            req.put("sign", md5(json(req)).toUpperCase(Locale.ROOT));
            return reply(1, "", req);
        }
        case "YlPay.getTn": {
            List<Order> orders = payOrders(auth(p), p);
            // UnionPay hands out the tn from its own order service, which knows the amount. Here
            // it is only the current time followed by the first order's id padded to eight digits:
            // order 1005 gives the timestamp then 00001005. Any further orders and the total are
            // left out.
            return reply(1, "", obj("tn", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                    + String.format(Locale.ROOT, "%08d", Long.parseLong(orders.get(0).mId))));
        }
        default:
            return null;
        }
    }

    // ---------------------------------------------------------------- work

    private User auth(Map<String, String> p) {
        User u = mUsers.get(str(p, "userid"));
        if (u == null || u.mToken == null || !u.mToken.equals(p.get("tokenid"))) {
            throw new Fail(-991, "登录已过期，请重新登录");
        }
        return u;
    }

    private User userByPhone(String phone) {
        for (User x : mUsers.values()) {
            if (x.mPhone.equals(phone)) {
                return x;
            }
        }
        return null;
    }

    private Store store(String id) {
        Store s = mStores.get(id);
        if (s == null) {
            throw new Fail(-1, "店铺不存在");
        }
        return s;
    }

    private Good good(String tmerid) {
        Good g = mGoods.get(tmerid);
        if (g == null) {
            throw new Fail(-1, "商品不存在");
        }
        return g;
    }

    private Line carRow(User u, Map<String, String> p) {
        for (Line l : mCar) {
            if (l.mUserId.equals(u.mId) && l.mId.equals(p.get("shoppingcarid"))) {
                return l;
            }
        }
        throw new Fail(-1, "购物车中没有该商品");
    }

    private Line carRow(User u, Good g, int type) {
        for (Line l : mCar) {
            if (l.mUserId.equals(u.mId) && l.mGood == g && l.mType == type) {
                return l;
            }
        }
        return null;
    }

    private Order order(User u, String id) {
        for (Order o : mOrders) {
            if (o.mId.equals(id) && o.mUserId.equals(u.mId)) {
                return o;
            }
        }
        throw new Fail(-1, "订单不存在");
    }

    /** The orders named by an orderid that is a JSON array of ids, or one id. */
    private List<Order> orders(User u, String orderid) {
        List<Order> list = new ArrayList<Order>();
        String s = orderid == null ? "" : orderid.trim();
        for (Object id : s.startsWith("[") ? array(s) : Collections.<Object>singletonList(s)) {
            list.add(order(u, text(id)));
        }
        if (list.isEmpty()) {
            throw new Fail(-1, "订单不存在");
        }
        return list;
    }

    /** The unpaid orders to pay; the coupon preferentialid goes to the first order it fits if none holds one. */
    private List<Order> payOrders(User u, Map<String, String> p) {
        List<Order> orders = orders(u, p.get("orderid"));
        boolean held = false;
        for (Order o : orders) {
            if (o.mState != 0) {
                throw new Fail(-1, "订单" + o.mId + "已支付");
            }
            held |= o.mCouponId != null;
        }
        if (!held) {
            useCoupon(u, orders, str(p, "preferentialid"));
        }
        return orders;
    }

    private void useCoupon(User u, List<Order> orders, String id) {
        if (id.isEmpty() || "-1".equals(id)) {
            return;
        }
        for (Coupon c : mCoupons) {
            if (c.mId.equals(id) && c.mUserId.equals(u.mId) && state(c).equals("0")) {
                for (Order o : orders) {
                    if (c.mAchieve <= base(o)) {
                        c.mUsed = true;
                        c.mOrderId = o.mId;
                        o.mCouponId = c.mId;
                        return;
                    }
                }
                throw new Fail(-1, "订单金额未达到优惠券使用条件");
            }
        }
        throw new Fail(-1, "优惠券不可用");
    }

    private void releaseCoupon(Order o) {
        for (Coupon c : mCoupons) {
            if (c.mId.equals(o.mCouponId) && o.mState == 0) {
                c.mUsed = false;
                c.mOrderId = null;
                o.mCouponId = null;
            }
        }
    }

    /** CreOrders: one order per store of orderjson, goods and totals from the server's goods. */
    private Map<String, Object> createOrders(User u, Map<String, String> p) {
        int type = num(p.get("ordertype"));
        if (type != 1 && type != 2) {
            return reply(-1, "配送方式错误", null);
        }
        if (type == 2 && (str(p, "contract").isEmpty() || !str(p, "phone").matches("1\\d{10}"))) {
            return reply(-1, "请填写联系人和正确的手机号", null);
        }
        double discount = dbl(p.get("discount"));
        List<Order> orders = new ArrayList<Order>();
        Map<Good, Integer> need = new HashMap<Good, Integer>();
        for (Object item : array(p.get("orderjson"))) {
            Map<?, ?> it = (Map<?, ?>) item;
            Order o = new Order();
            o.mBatch = orders;
            o.mUserId = u.mId;
            o.mStoreId = store(text(it.get("storeid"))).mId;
            o.mType = type;
            o.mCreated = now(0);
            if (type == 2) {
                o.mBegin = str(p, "delievestart");
                o.mEnd = str(p, "delieveend");
                o.mDiscount = discount > 0 && discount <= 1 ? discount : 1;
            }
            if (!(it.get("merchance") instanceof List)) {
                return reply(-1, "订单中没有商品", null);
            }
            for (Object m : (List<?>) it.get("merchance")) {
                Line l = new Line();
                l.mGood = good(text(((Map<?, ?>) m).get("tmerid")));
                l.mNums = num(text(((Map<?, ?>) m).get("nums")));
                if (!l.mGood.mStoreId.equals(o.mStoreId) || l.mNums <= 0) {
                    return reply(-1, "订单商品有误", null);
                }
                Integer before = need.get(l.mGood);
                need.put(l.mGood, (before == null ? 0 : before) + l.mNums);
                if (need.get(l.mGood) > l.mGood.mMount) {
                    return reply(-1, mMerchance.get(l.mGood.mMerId)[0] + "库存不足", null);
                }
                o.mLines.add(l);
            }
            if (o.mLines.isEmpty()) {
                return reply(-1, "订单中没有商品", null);
            }
            orders.add(o);
        }
        if (orders.isEmpty()) {
            return reply(-1, "订单中没有商品", null);
        }
        useCoupon(u, orders, str(p, "preferentialid"));
        List<Object> ids = new ArrayList<Object>();
        for (Order o : orders) {
            o.mId = next();
            if (o.mCouponId != null) {
                for (Coupon c : mCoupons) {
                    if (c.mId.equals(o.mCouponId)) {
                        c.mOrderId = o.mId;
                    }
                }
            }
            mOrders.add(o);
            ids.add(o.mId);
            for (Line l : o.mLines) {
                l.mGood.mMount -= l.mNums;
                for (Iterator<Line> it = mCar.iterator(); it.hasNext(); ) {
                    Line row = it.next();
                    if (row.mUserId.equals(u.mId) && row.mGood == l.mGood && row.mType == type) {
                        it.remove();
                    }
                }
            }
            msg(u.mId, 2, "订单已提交", "订单" + o.mId + "已提交，应付￥" + money(cus(o)) + "。", o.mId);
        }
        return reply(1, "下单成功", ids);
    }

    /** Sale total of an order before discount and coupon. */
    private static double base(Order o) {
        double sum = 0;
        for (Line l : o.mLines) {
            sum += (l.mGood.mSale > 0 ? l.mGood.mSale : l.mGood.mPrice) * l.mNums;
        }
        return sum;
    }

    /** What the customer pays: sale total × discount − the held coupon. */
    private double cus(Order o) {
        double give = 0;
        for (Coupon c : mCoupons) {
            if (c.mId.equals(o.mCouponId)) {
                give = c.mGive;
            }
        }
        return Math.max(0, Math.round(base(o) * o.mDiscount * 100) / 100.0 - give);
    }

    private double sum(List<Order> orders) {
        double sum = 0;
        for (Order o : orders) {
            sum += cus(o);
        }
        return sum;
    }

    private static String ids(List<Order> orders) {
        StringBuilder sb = new StringBuilder();
        for (Order o : orders) {
            sb.append(sb.length() > 0 ? "," : "").append(o.mId);
        }
        return sb.toString();
    }

    private static String state(Coupon c) {
        if (c.mUsed) {
            return "1";
        }
        return c.mExpires.compareTo(now(0)) < 0 ? "2" : "0";
    }

    private int unread(User u, int type) {
        int n = 0;
        for (Msg m : mMsgs) {
            if (m.mType == type && (m.mUserId == null || m.mUserId.equals(u.mId)) && !u.mRead.contains(m.mId)) {
                n++;
            }
        }
        return n;
    }

    private void msg(String userId, int type, String title, String content, String orderId) {
        Msg m = new Msg();
        m.mId = next();
        m.mUserId = userId;
        m.mType = type;
        m.mTitle = title;
        m.mContent = content;
        m.mTime = now(0);
        m.mOrderId = orderId;
        mMsgs.add(m);
    }

    private static int level(Store s) {
        return Math.round((float) s.mStars / Math.max(1, s.mRates));
    }

    /** Metres from the request's longitude/latitude; 0 when the request gives none (0,0). */
    private static double dist(Map<String, String> p, double lng, double lat) {
        double lng0 = dbl(p.get("longitude")), lat0 = dbl(p.get("latitude"));
        if (lng0 == 0 && lat0 == 0) {
            return 0;
        }
        double dLat = Math.toRadians(lat - lat0), dLng = Math.toRadians(lng - lng0);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat0)) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String distText(Map<String, String> p, double lng, double lat) {
        return String.valueOf(Math.round(dist(p, lng, lat)));
    }

    private static void sortStores(List<Store> stores, final Map<String, String> p) {
        Collections.sort(stores, Comparator.comparingDouble(s -> dist(p, s.mLng, s.mLat)));
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int start = Math.max(0, Math.min(num(p.get("start")), all.size()));
        return all.subList(start, Math.min(start + PAGE, all.size()));
    }

    // ---------------------------------------------------------------- reply objects

    private String img(String name) {
        return mOrigin + "/hannong/img/" + name;
    }

    private Map<String, Object> store(Store s, Map<String, String> p, User u) {
        return obj("storeid", s.mId, "storename", s.mName, "imgurl", img("store" + s.mId + ".png"), "address", s.mAddress,
                "level", level(s) + "", "distance", distText(p, s.mLng, s.mLat), "delivers", s.mDelivers, "contract", s.mContract,
                "phone", s.mPhone, "iscollect", u != null && u.mCollects.contains(s.mId) ? 2 : 1);
    }

    private List<Object> stores(List<Store> stores, Map<String, String> p, User u) {
        List<Object> list = new ArrayList<Object>();
        for (Store s : stores) {
            list.add(store(s, p, u));
        }
        return list;
    }

    private Map<String, Object> product(Good g, int nums, Map<String, String> p) {
        Store s = mStores.get(g.mStoreId);
        return obj("tmerid", g.mTmerId, "merchanceid", g.mMerId, "name", mMerchance.get(g.mMerId)[0],
                "imgurl", img("goods" + g.mMerId + ".png"), "price", money(g.mPrice), "saleprice", money(g.mSale > 0 ? g.mSale : g.mPrice),
                "isspecal", g.mSale > 0 ? 1 : 0, "nums", nums, "mount", g.mMount, "storeid", s.mId, "storename", s.mName,
                "typedelivery", s.mDelivers, "distance", distText(p, s.mLng, s.mLat));
    }

    private List<Object> goods(List<Good> goods, Map<String, String> p) {
        List<Object> list = new ArrayList<Object>();
        for (Good g : goods) {
            list.add(product(g, 0, p));
        }
        return list;
    }

    private Map<String, Object> order(Order o, Map<String, String> p) {
        double total = 0;
        int weight = 0;
        List<Object> goods = new ArrayList<Object>();
        for (Line l : o.mLines) {
            total += l.mGood.mPrice * l.mNums;
            weight += l.mNums;
            goods.add(product(l.mGood, l.mNums, p));
        }
        return obj("orderid", o.mId, "store", store(mStores.get(o.mStoreId), p, mUsers.get(o.mUserId)), "deliverymethods", o.mType,
                "state", o.mState, "totalprice", money(total), "cusprice", money(cus(o)), "total", weight,
                "productcount", o.mLines.size(), "createtime", o.mCreated, "begintime", o.mBegin, "endtime", o.mEnd,
                "discount", String.valueOf(o.mDiscount), "merchance", goods);
    }

    private static List<Object> coupons(List<Coupon> coupons) {
        List<Object> list = new ArrayList<Object>();
        for (Coupon c : coupons) {
            list.add(obj("preferentialid", c.mId, "preferentialtype", "0", "achieve", money(c.mAchieve), "give", money(c.mGive),
                    "createtime", c.mCreated, "expiress", c.mExpires, "state", state(c)));
        }
        return list;
    }

    // ---------------------------------------------------------------- seed

    private void seed() {
        String[][] caixi = {{"0", "粤菜"}, {"1", "川菜"}, {"2", "湘菜"}};
        for (String[] c : caixi) {
            mCaiXi.put(c[0], c[1]);
        }
        String[][] circles = {
            {"1", "青石桥市场", "锦江区青石桥中街18号", "104.0712", "30.6558"},
            {"2", "抚琴农贸市场", "金牛区抚琴西路96号", "104.0386", "30.6835"},
            {"3", "双楠菜市", "武侯区双楠大道中段", "104.0219", "30.6402"}};
        for (String[] r : circles) {
            Circle c = new Circle();
            c.mId = r[0];
            c.mName = r[1];
            c.mAddress = r[2];
            c.mLng = Double.parseDouble(r[3]);
            c.mLat = Double.parseDouble(r[4]);
            mCircles.put(c.mId, c);
            image("circle" + c.mId + ".png", 160, 120);
        }
        // id, circle, name, address, contact, phone, longitude, latitude, delivers, level
        String[][] stores = {
            {"1", "1", "青石桥鲜蔬行", "青石桥市场A区12号", "李明", "13900000011", "104.0715", "30.6561", "2", "4"},
            {"2", "3", "老张肉铺", "双楠菜市B区3号", "张强", "13900000012", "104.0216", "30.6399", "1", "5"},
            {"3", "2", "抚琴水产", "抚琴农贸市场C区8号", "王芳", "13900000013", "104.0390", "30.6840", "2", "3"},
            {"4", "2", "金牛粮油店", "抚琴西路102号", "赵军", "13900000014", "104.0379", "30.6829", "2", "4"},
            {"5", "3", "双楠果蔬批发", "双楠菜市1号门", "陈静", "13900000015", "104.0222", "30.6405", "1", "5"}};
        for (String[] r : stores) {
            Store s = new Store();
            s.mId = r[0];
            s.mCircle = r[1];
            s.mName = r[2];
            s.mAddress = r[3];
            s.mContract = r[4];
            s.mPhone = r[5];
            s.mLng = Double.parseDouble(r[6]);
            s.mLat = Double.parseDouble(r[7]);
            s.mDelivers = Integer.parseInt(r[8]);
            s.mRates = 3;
            s.mStars = 3 * Integer.parseInt(r[9]);
            mStores.put(s.mId, s);
            image("store" + s.mId + ".png", 120, 120);
        }
        String[][] merchance = {{"1", "白菜", "蔬菜"}, {"2", "土豆", "蔬菜"}, {"3", "西红柿", "蔬菜"}, {"4", "猪肉", "肉类"},
            {"5", "牛肉", "肉类"}, {"6", "鲫鱼", "水产"}, {"7", "大米", "粮油"}, {"8", "菜籽油", "粮油"}};
        for (String[] m : merchance) {
            mMerchance.put(m[0], new String[] {m[1], m[2]});
            image("goods" + m[0] + ".png", 120, 120);
        }
        // tmerid, store, merchance, price, special price (0 = none), stock
        String[][] goods = {
            {"101", "1", "1", "1.20", "0.98", "500"}, {"102", "1", "2", "1.50", "0", "400"}, {"103", "1", "3", "3.00", "2.50", "300"},
            {"104", "2", "4", "13.50", "0", "200"}, {"105", "2", "5", "32.00", "29.90", "100"}, {"106", "3", "6", "12.00", "0", "150"},
            {"107", "4", "7", "2.80", "0", "1000"}, {"108", "4", "8", "9.50", "8.80", "300"}, {"109", "5", "1", "1.10", "0", "600"},
            {"110", "5", "3", "2.80", "0", "400"}};
        for (String[] r : goods) {
            Good g = new Good();
            g.mTmerId = r[0];
            g.mStoreId = r[1];
            g.mMerId = r[2];
            g.mPrice = Double.parseDouble(r[3]);
            g.mSale = Double.parseDouble(r[4]);
            g.mMount = Integer.parseInt(r[5]);
            mGoods.put(g.mTmerId, g);
        }
        String[][] spots = {
            {"1", "本周蔬菜价格走势", "本周蔬菜供应充足，叶菜类价格小幅下降，白菜每斤降至1元左右。\n根茎类价格平稳，建议餐馆按需采购。"},
            {"2", "猪肉价格回落", "受生猪出栏量增加影响，本月猪肉批发价较上月下降约5%。\n预计下月价格继续平稳。"},
            {"3", "食用油采购小贴士", "采购菜籽油时请认准生产日期与质检标志。\n大桶装更适合用量大的餐馆，开封后请避光保存。"}};
        for (int i = 0; i < spots.length; i++) {
            mHotSpots.add(new String[] {spots[i][0], spots[i][1], now(-i - 1), spots[i][2]});
        }
        for (int i = 1; i <= 2; i++) {
            mBanners.add(new String[] {String.valueOf(i), "1", "banner" + i + ".png"});
            image("banner" + i + ".png", 320, 120);
        }
        msg(null, 0, "欢迎使用餐馆", "在这里可以向附近的商店采购蔬菜、肉类、水产和粮油。", "");
        msg(null, 0, "系统维护通知", "本周六凌晨2点至4点系统维护，期间暂停下单。", "");
        msg(null, 3, "鲜蔬特价", "青石桥鲜蔬行白菜特价0.98元/斤，西红柿2.50元/斤。", "");
        msg(null, 3, "牛肉限时优惠", "老张肉铺牛肉特价29.90元/斤，数量有限。", "");

        User u = new User();
        u.mId = "1";
        u.mUserName = "canguan01";
        u.mPhone = "13800000001";
        u.mPwd = md5("123456");
        u.mNickName = "王老板";
        u.mSex = 0;
        u.mVerify = 1;
        u.mPayType = 0;
        u.mResName = "王记川菜馆";
        u.mAddress = "锦江区红星路二段66号";
        u.mContract = "王伟";
        u.mResPhone = "13800000001";
        u.mCaiXi = "1";
        u.mCollects.add("1");
        u.mCommon.put(next(), "1");
        mUsers.put(u.mId, u);
        // 满 achieve 减 give (preferentialtype "0"): achieve, give, days until expiry
        String[][] coupons = {{"100", "10", "30"}, {"50", "5", "30"}, {"20", "3", "30"}, {"30", "3", "-5"}};
        for (String[] r : coupons) {
            Coupon c = new Coupon();
            c.mId = next();
            c.mUserId = u.mId;
            c.mAchieve = Double.parseDouble(r[0]);
            c.mGive = Double.parseDouble(r[1]);
            c.mCreated = now(-10);
            c.mExpires = now(Integer.parseInt(r[2]));
            mCoupons.add(c);
        }
        // a received self-pickup order and a paid home-delivery order that used the third coupon
        Map<String, String> p = new HashMap<String, String>();
        p.put("ordertype", "1");
        p.put("orderjson", "[{\"storeid\":\"2\",\"merchance\":[{\"tmerid\":\"104\",\"nums\":5}]}]");
        Order o = order(u, text(((List<?>) createOrders(u, p).get("data")).get(0)));
        o.mState = 4;
        p.put("ordertype", "2");
        p.put("orderjson", "[{\"storeid\":\"1\",\"merchance\":[{\"tmerid\":\"101\",\"nums\":10},{\"tmerid\":\"103\",\"nums\":5}]}]");
        p.put("contract", u.mContract);
        p.put("phone", u.mPhone);
        p.put("discount", "0.9");
        p.put("delievestart", now(1).substring(0, 10) + " 08:00:00");
        p.put("delieveend", now(1).substring(0, 10) + " 10:00:00");
        p.put("preferentialid", mCoupons.get(2).mId);
        o = order(u, text(((List<?>) createOrders(u, p).get("data")).get(0)));
        o.mState = 2;
    }

    /** A solid placeholder image, its colour from its name. */
    private void image(String name, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mImages.put(name, out.toByteArray());
    }

    private String next() {
        return String.valueOf(++mSeq);
    }

    // ---------------------------------------------------------------- small helpers

    private static String now(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String str(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private static int num(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A parsed JSON value as text (numbers without a needless ".0"). */
    private static String text(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return v == null ? "" : v.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> reply(int status, String msg, Object data) {
        Map<String, Object> r = obj("status", status, "msg", msg);
        if (data != null) {
            r.put("data", data);
        }
        return r;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // ---------------------------------------------------------------- tiny JSON

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') {
                    sb.append(',');
                }
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            for (Object e : (Collection<?>) o) {
                if (sb.charAt(sb.length() - 1) != '[') {
                    sb.append(',');
                }
                write(sb, e);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o instanceof Double ? text(o) : o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c == '\n') {
                    sb.append("\\n");
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /** Parses a JSON array (orderjson, orderid); anything else is a bad request. */
    private static List<Object> array(String s) {
        Object v;
        try {
            int[] at = {0};
            v = parse(s == null ? "" : s, at);
        } catch (RuntimeException e) {
            throw new Fail(-1, "参数格式错误");
        }
        if (!(v instanceof List)) {
            throw new Fail(-1, "参数格式错误");
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) v;
        return list;
    }

    private static Object parse(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            boolean isObj = c == '{';
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            List<Object> l = new ArrayList<Object>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') {
                    at[0]++;
                }
                if (s.charAt(at[0]) == (isObj ? '}' : ']')) {
                    at[0]++;
                    return isObj ? m : l;
                }
                if (isObj) {
                    String k = (String) parse(s, at);
                    while (s.charAt(at[0]) != ':') {
                        at[0]++;
                    }
                    at[0]++;
                    m.put(k, parse(s, at));
                } else {
                    l.add(parse(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch == '\\') {
                    ch = s.charAt(++at[0]);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16);
                        at[0] += 4;
                    } else if ("nrtbf".indexOf(ch) >= 0) {
                        ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                    }
                }
                sb.append(ch);
            }
            at[0]++;
            return sb.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",]}: \t\r\n".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        return word.equals("null") ? null : (Object) Double.valueOf(word);
    }
}
