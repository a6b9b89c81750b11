/*
 * Holds one order parsed from server JSON and answers questions about its payment state. parse
 * reads all fields and turns the seconds remaining to pay into a local deadline. With detail, it
 * also collects the order's device ids. getLeftTime, canPay and the state checks then work from
 * those fields, and several methods are plain aliases of others.
 */
package com.pelvevik.autorun.bean;

import com.pelvevik.autorun.tools.JsonUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单
 * fields: id, ctime, package_name, num, total, cash_pay, minus, state, left_time, type, terms (detail only)
 */
public class OrderBean implements Serializable {
    private static final long serialVersionUID = -3349517431905811466L;

    // 订单状态：0 待支付(支付中)，1 支付成功，2 支付失败(取消或超时)
    public static final int STATE_WAITING_PAY = 0;
    public static final int STATE_PAY_SUCCESS = 1;
    public static final int STATE_PAY_FAIL = 2;

    public String orderId;       // 订单编号
    public String orderDate;     // 下单时间
    public String packageName;   // 套餐名称
    public String deviceNum;     // 购买设备数量
    public String totalPrice;    // 总价
    public String realPrice;     // 实付金额
    public String minusPrice;    // 代金券立减金额
    public String voucherPrice;  // 同 minusPrice
    public String type;          // 订单类型，"vip" 为会员订单
    public int state;
    /**
     * Starts empty and is filled only when parse runs with detail, so orders parsed for a list
     * have no device ids.
     */
    public List<String> deviceIds = new ArrayList<String>(); // 订单中的设备（详情）

    // 支付期限截止的本地时间（毫秒）
    private long payDeadline;

    /**
     * Returns null for null JSON or when parsing throws. With detail the device ids of the order are
     * read as well.
     */
    public static OrderBean parse(String tag, JSONObject json, boolean detail) {
        // order stays null until every field has been read. parsed is assigned to it only at the
        // end, so any exception makes the method return null rather than a half-filled object.
        OrderBean order = null;
        if (json != null) {
            try {
                OrderBean parsed = new OrderBean();
                parsed.orderId = JsonUtils.getString("id", json);
                long ctime = JsonUtils.getLong("ctime", json);
                // ctime is unix seconds, scaled by 1000L to milliseconds and formatted in the
                // device's default time zone.
                parsed.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ctime * 1000L));
                parsed.packageName = JsonUtils.getString("package_name", json);
                parsed.deviceNum = JsonUtils.getStringOrDefault("num", json, "1");
                parsed.totalPrice = JsonUtils.getStringOrDefault("total", json, "0");
                parsed.realPrice = JsonUtils.getStringOrDefault("cash_pay", json, "0");
                parsed.minusPrice = JsonUtils.getStringOrDefault("minus", json, "0");
                parsed.voucherPrice = parsed.minusPrice;
                parsed.type = JsonUtils.getStringOrDefault("type", json, "");
                // STATE_PAY_FAIL is passed as the fallback value for the state.
                parsed.state = JsonUtils.getInt("state", json, STATE_PAY_FAIL);
                // left_time is the rest of the pay window in seconds, counted from now
                long leftSeconds = JsonUtils.getLong("left_time", json);
                // The deadline is fixed on the local clock at parse time: a left_time of 900 gives
                // now plus 900000 ms, and getLeftTime counts down from there.
                parsed.payDeadline = System.currentTimeMillis() + leftSeconds * 1000L;
                if (detail) {
                    JSONArray terms = JsonUtils.getJSONArray("terms", json);
                    for (int i = 0; terms != null && i < terms.length(); i++) {
                        parsed.deviceIds.add(terms.optString(i));
                    }
                }
                order = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    // 剩余支付时间（毫秒），不小于0
    public long getLeftTime() {
        // Clamped at zero, so a deadline that has passed reads 0 rather than a negative value;
        // canPay relies on this.
        return Math.max(0L, payDeadline - System.currentTimeMillis());
    }

    public long getCountDownMillis() {
        return getLeftTime();
    }

    // 是否待支付
    public boolean isWaitingPay() {
        return state == STATE_WAITING_PAY;
    }

    public boolean isPending() {
        return isWaitingPay();
    }

    // 是否还在支付期限内
    public boolean canPay() {
        return getLeftTime() > 0;
    }

    public boolean isWithinPayTime() {
        return canPay();
    }

    // 是否支付成功
    public boolean isPaySuccess() {
        return state == STATE_PAY_SUCCESS;
    }

    public boolean isPaid() {
        return isPaySuccess();
    }

    public boolean isVipOrder() {
        // A null type also gives false, since equals is called on the literal.
        return "vip".equals(type);
    }
}
