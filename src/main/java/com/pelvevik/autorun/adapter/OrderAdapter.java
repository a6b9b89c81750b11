/*
 * Shows a ListView of orders, each row with its number, prices, discount, state and a payment
 * countdown. bindView fills a row, restarts its countdown, then sets the state views. When the
 * countdown ends it sets the state again and reports the timeout through OrderActionListener,
 * which also receives cancel and pay taps. Timers live in a SparseArray keyed by the hash code of
 * each row's countdown TextView. startCountDown and cancelAllTimers share that array, and the
 * owner calls cancelAllTimers to stop every timer.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.bean.OrderBean;
import com.pelvevik.autorun.tools.Logger;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
	// 日志标签
	private final static String TAG = OrderAdapter.class.getSimpleName();
	// 上下文
	private Context context = null;
	// 订单列表
	private List<OrderBean> orders = null;
	// 订单相关事件监听器
	private OrderActionListener listener = null;
	// 倒计时计时器
	private SparseArray<CountDownTimer> countDownTimers = null;

	public OrderAdapter(Context context, List<OrderBean> orders) {
		super();
		this.context = context;
		this.orders = orders;
		this.countDownTimers = new SparseArray<CountDownTimer>();
	}

	/** 开启倒计时， 注意：每条订单维护自己的计时器 */
	private void startCountDown(final OrderViewHolder holder,
			final OrderBean order) {
		// 取消上一次倒计时
		int textHashCode = holder.countDownText.hashCode();
		// Keying by the row's view, not the order, means rebinding a recycled row cancels the
		// timer of its previous order, so that order stops writing into the row.
		CountDownTimer last = countDownTimers.get(textHashCode);
		if (last != null) {
			last.cancel();
			countDownTimers.remove(textHashCode);
		}

		long countDown = order.getCountDownMillis();
		// No timer runs for an order that is not pending or has no time left; its row's countdown
		// is hidden.
		if (countDown <= 0L || !order.isPending()) {
			// 如果剩余支付时间为小于等于0，或者订单不是待支付状态，则不用开启新计时
			holder.countDownText.setVisibility(View.INVISIBLE);
			return;
		}

		holder.countDownText.setVisibility(View.VISIBLE);
		// Ticks every second and writes mm:ss into the captured holder; cancelling on rebind is
		// what stops these writes to a reused row.
		CountDownTimer timer = new CountDownTimer(countDown, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// 添加显示时间
				holder.countDownText.setText(formatCountDown(millisUntilFinished));
			}

			// On expiry the row's state is set again from whatever the order now reports, and the
			// listener, if any, is told of the timeout.
			@Override
			public void onFinish() {
				// 隐藏倒计时显示框
				holder.countDownText.setVisibility(View.INVISIBLE);
				// 更新支付状态
				updateState(holder, order);
				// 通知订单支付超时
				if (listener != null) {
					listener.onTimeout(order);
				}
			}
		};

		// 计时器Start
		timer.start();
		// Stored so the next bind of this row or cancelAllTimers can stop it.
		countDownTimers.put(textHashCode, timer);
	}

	/** 格式化倒计时：mm:ss */
	public static String formatCountDown(long millisUntilFinished) {
		// Example: 125500 ms gives 125 s, 2 minutes and 5 seconds, so "02:05"; leftover
		// milliseconds are dropped and minutes above 99 print in full, so 6000000 ms gives
		// "100:00".
		StringBuffer countDown = new StringBuffer();
		int totalSeconds = (int) (millisUntilFinished / 1000);
		int minutes = totalSeconds / 60;
		if (minutes < 10) {
			countDown.append("0");
		}
		countDown.append(minutes);

		countDown.append(":");
		int seconds = totalSeconds % 60;
		if (seconds < 10) {
			countDown.append("0");
		}
		countDown.append(seconds);
		return countDown.toString();
	}

	/** 绑定数据 */
	private void bindView(View convertView, final OrderViewHolder holder,
			int index) {
		try {
			// A null order returns before any view in the row is set.
			final OrderBean order = orders.get(index);
			if (order == null) {
				return;
			}

			// 显示记录编号
			String idStr = index + 1 < 10 ? "0" + (index + 1) : String
					.valueOf(index + 1);
			// The row number is the 1-based position padded to two digits, so index 4 gives "05"
			// and index 11 gives "12", then it is placed into the order_index string.
			idStr = String.format(context.getString(R.string.order_index), idStr);
			holder.idText.setText(idStr);
			// 订单编号
			holder.orderIdText.setText(order.orderId);
			// 订单日期
			holder.dateText.setText(order.orderDate);
			// 套餐名称
			holder.packageText.setText(order.packageName);
			// 购买设备数量
			holder.deviceNumText.setText("x" + order.deviceNum);
			// 总计定金
			holder.totalPriceText.setText("￥" + order.totalPrice);
			// 实付定金
			holder.realPriceText.setText("￥" + order.realPrice);
			// 非0时显示立减数
			if (!"0".equals(order.minusPrice) && !TextUtils.isEmpty(order.minusPrice)) {
				// Discount text shows only for a non-empty value other than the exact string "0";
				// otherwise it is cleared so a reused row drops an earlier order's discount.
				String minusText = String.format(
						context.getString(R.string.voucher_minus_des), order.minusPrice);
				holder.minusText.setText(minusText);
			} else {
				holder.minusText.setText("");
			}

			// 开启倒计时
			startCountDown(holder, order);
			// 页面刷新时，更新各种状态
			updateState(holder, order);

			// 取消支付
			holder.cancelPayView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The state is checked again on each tap, since the order may have expired or
					// changed after the row was bound.
					if (listener != null && order.isPending()
							&& order.isWithinPayTime()) {
						// 只有待支付状态才可以取消支付
						listener.onCancel(order);
					}
				}
			});

			// 支付订单
			holder.payButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same check as cancel: pay reaches the listener only for a pending order
					// still within pay time.
					if (listener != null && order.isPending()
							&& order.isWithinPayTime()) {
						// 只有待支付状态才可以继续支付
						listener.onPay(order);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 更新当前订单的支付状态（成功、失败、支付中） */
	private void updateState(OrderViewHolder holder, OrderBean order) {
		// A null order or holder leaves the row unchanged.
		if (order == null || holder == null) {
			return;
		}

		try {
			// Three states: paid disables pay and shows the state image; pending within pay time
			// enables pay and shows cancel; anything else shows failed or timed out with pay
			// disabled. Each branch sets every one of these views, so a reused row keeps none of
			// them from its previous order.
			if (order.isPaid()) {
				// 支付成功
				holder.stateText.setText(R.string.order_state_succ);
				holder.payButton.setText(R.string.order_pay_succ);
				holder.payButton
						.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
				holder.payButton.setEnabled(false);
				holder.stateImage.setVisibility(View.VISIBLE);
				holder.cancelPayView.setVisibility(View.GONE);
			} else if (order.isPending() && order.isWithinPayTime()) {
				// 待支付，且当前时间没有超出最大支付期限
				holder.stateText.setText(R.string.order_state_paying);
				holder.payButton.setText(R.string.order_continue_pay);
				holder.payButton
						.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_enable);
				holder.payButton.setEnabled(true);
				holder.stateImage.setVisibility(View.INVISIBLE);
				holder.cancelPayView.setVisibility(View.VISIBLE);
			} else {
				// 支付失败或已超出支付期限
				holder.stateText.setText(R.string.order_state_fail);
				holder.payButton.setText(R.string.order_pay_time_out);
				holder.payButton
						.setBackgroundResource(R.drawable.listview_all_devicelist_pay_button_bg_unable);
				holder.payButton.setEnabled(false);
				holder.stateImage.setVisibility(View.INVISIBLE);
				holder.cancelPayView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 取消所有计时器 */
	public void cancelAllTimers() {
		if (countDownTimers == null) {
			return;
		}

		Logger.log(TAG, "cancelAllTimers size=" + countDownTimers.size());
		// Cancels each stored timer, then empties the map so later binds start fresh.
		for (int i = 0, len = countDownTimers.size(); i < len; ++i) {
			int hashCode = countDownTimers.keyAt(i);
			CountDownTimer timer = countDownTimers.get(hashCode);
			if (timer != null) {
				timer.cancel();
			}
		}

		countDownTimers.clear();
	}

	public void setListener(OrderActionListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return orders == null ? 0 : orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int id) {
		// Position serves as the id.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			OrderViewHolder holder = null;
			// A view without a holder tag is inflated anew.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listview_my_order_item, parent, false);
				holder = new OrderViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (OrderViewHolder) convertView.getTag();
			}
			bindView(convertView, holder, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class OrderViewHolder {
		// 记录编号
		TextView idText;
		// 订单编号
		TextView orderIdText;
		// 倒计时
		TextView countDownText;
		// 下单时间
		TextView dateText;
		// 套餐名称
		TextView packageText;
		// 购买机器数
		TextView deviceNumText;
		// 总计定金
		TextView totalPriceText;
		// 实付定金
		TextView realPriceText;
		// 立减额度
		TextView minusText;
		// 订单状态
		TextView stateText;
		// 状态图标
		View stateImage;
		// 取消支付
		View cancelPayView;
		// 支付按钮
		TextView payButton;

		/**
		 * Looks up all row views once so rebinding skips findViewById; the countdown view found
		 * here also keys the row's timer.
		 */
		public OrderViewHolder(View view) {
			// 记录编号
			idText = (TextView) view.findViewById(R.id.idView);
			// 订单编号
			orderIdText = (TextView) view.findViewById(R.id.orderId);
			// 倒计时
			countDownText = (TextView) view.findViewById(R.id.countDownView);
			// 下单时间
			dateText = (TextView) view.findViewById(R.id.orderDate);
			// 套餐名称
			packageText = (TextView) view.findViewById(R.id.orderPackage);
			// 购买机器数
			deviceNumText = (TextView) view.findViewById(R.id.orderDeviceNum);
			// 总计定金
			totalPriceText = (TextView) view.findViewById(R.id.totalPrice);
			// 实付定金
			realPriceText = (TextView) view.findViewById(R.id.realPrice);
			// 立减额度
			minusText = (TextView) view.findViewById(R.id.minusView);
			// 订单状态
			stateText = (TextView) view.findViewById(R.id.state);
			// 状态图标
			stateImage = view.findViewById(R.id.stateImageView);
			// 取消支付
			cancelPayView = view.findViewById(R.id.cancelPay);
			// 支付按钮
			payButton = (TextView) view.findViewById(R.id.pay);
		}
	}

	public interface OrderActionListener {
		/** 取消支付 */
		public void onCancel(OrderBean order);

		/** 支付订单 */
		public void onPay(OrderBean order);

		/** 订单支付超时 */
		public void onTimeout(OrderBean order);
	}
}
