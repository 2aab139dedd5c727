/*
 * Runs the partner-code step before a payment. On start it shows the user's code statistics,
 * fetched once with GetCodeRequest and kept in rootCode and Settings. The user then enters a
 * partner code or picks "no code", and getUrlPay checks it on the server. In Google mode this
 * leads to an in-app purchase through the activity, while in the other mode the returned URL is
 * opened in a browser. After a Google purchase, onProductPurchased verifies it with
 * CheckPayRequest, and savePay records it and extends access by a month. partnerCode, set by
 * openCode or noneCode, carries the chosen code through all of these requests.
 */
package by.soldalio.translating.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.soldalio.translating.BaseFragmentNavigatorActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.event.PayDialog;
import by.soldalio.translating.service.request.CheckPayRequest;
import by.soldalio.translating.service.request.GetCodeRequest;
import by.soldalio.translating.service.request.GetUrlPayCheckCodeRequest;
import by.soldalio.translating.service.request.SavePayRequest;
import by.soldalio.translating.service.response.GCode;
import by.soldalio.translating.service.response.GetCode;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.view.ToolbarView;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import retrofit.client.Response;

public class InCodeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Argument key for mode: true, the default, takes the Google purchase path; false opens a
	 * payment URL in the browser.
	 */
	public static final String TAG_MODE = "mode";

	private boolean mode = true;

	private Settings settings;

	private RelativeLayout pbLoad;
	private TextView txtTitle;
	private TextView txtCode;
	private TextView txtCodeCount;
	private EditText edtCode;
	private Button btnCode;
	private TextView txtNoneCode;

	/**
	 * Cached GetCodeRequest result; while it is non-null, initCodeTitle skips the network request.
	 */
	private GCode rootCode;
	/**
	 * An empty string means paying without a partner code.
	 */
	private String partnerCode = null;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_in_code_partner;
	}

	@Override
	public void initToolbar(ToolbarView view) {
		super.initToolbar(view);
		mToolbar.setText(R.string.in_code_title);
	}

	@Override
	protected void mapViews(View v) {
		settings = Settings.getInstance(getActivity());
		pbLoad = (RelativeLayout) v.findViewById(R.id.pbLoad);
		txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		txtCode = (TextView) v.findViewById(R.id.txtCode);
		txtCodeCount = (TextView) v.findViewById(R.id.txtCodeCount);
		edtCode = (EditText) v.findViewById(R.id.edtCode);
		btnCode = (Button) v.findViewById(R.id.btnCode);
		txtNoneCode = (TextView) v.findViewById(R.id.txtNoneCode);
	}

	/**
	 * updateFields comes last because it calls initCodeTitle, which may start a network request
	 * and needs the listeners and mode already set.
	 */
	@Override
	protected void initActions() {
		updateLoading(false);
		if (getArguments() != null)
			mode = getArguments().getBoolean(TAG_MODE, true);

		btnCode.setOnClickListener(this);
		txtNoneCode.setOnClickListener(this);

		SpannableString word = new SpannableString(
				getString(R.string.none_code_partner));
		word.setSpan(new UnderlineSpan(), 0, word.length(), 0);
		txtNoneCode.setText(word);

		edtCode.addTextChangedListener(wtCode);
		updateFields();
	}

	/**
	 * Chooses among three states from isFirstPay and whether a partner code is saved: first
	 * payment with no code shows the input and two highlighted phrases, first payment with a code
	 * shows an expandable statistics link, and otherwise only the statistics text is shown.
	 */
	private void initCodeTitle() {
		if (settings.getCodePartner().isEmpty() && settings.isFirstPay()) {
			txtNoneCode.setVisibility(View.VISIBLE);
			txtTitle.setVisibility(View.VISIBLE);
			edtCode.setVisibility(View.VISIBLE);
		} else {
			txtTitle.setVisibility(View.GONE);
			edtCode.setVisibility(View.GONE);
			txtNoneCode.setVisibility(View.GONE);
			updateViewBtn(true);
		}

		if (settings.isFirstPay() && settings.getCodePartner().isEmpty()) {
			String value = getString(R.string.in_code_first_pay_not_code);
			String wordLink = getString(R.string.week_buy);
			// Both phrases must occur in the text: indexOf returns -1 for a missing phrase, and
			// setSpan rejects a negative start.
			int startWord = value.indexOf(wordLink);
			String wordLink2 = getString(R.string.none_code_partner);
			int startWord2 = value.indexOf(wordLink2);
			SpannableString word = new SpannableString(value);
			word.setSpan(
					new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blue_400)),
					startWord, startWord + wordLink.length(), 0);
			word.setSpan(
					new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blue_400)),
					startWord2, startWord2 + wordLink2.length(), 0);
			txtCode.setText(word);
		}

		if (settings.isFirstPay() && !settings.getCodePartner().isEmpty()) {
			// The clickable span covers the last lenthDesc characters, so the entered-code text
			// must end with text of that length; for example, with 40 characters and lenthDesc 10
			// the span is 30 to 40.
			final int lenthDesc = getString(R.string.in_code_first_pay_desc)
					.length();
			SpannableString word = new SpannableString(
					getString(R.string.in_code_first_pay_entered_code));
			word.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					txtCodeCount.setVisibility(txtCodeCount.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			}, word.length() - lenthDesc, word.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			word.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.blue_400)),
					word.length() - lenthDesc, word.length(), 0);
			word.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
					word.length() - lenthDesc, word.length(), 0);
			txtCode.setText(word);
			// Without LinkMovementMethod the ClickableSpan would not receive taps.
			txtCode.setMovementMethod(LinkMovementMethod.getInstance());
			txtCodeCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtCodeCount.setVisibility(txtCodeCount.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
		}
		if (rootCode != null) {
			iniExtra();
		} else {
			updateLoading(true);
			mSpiceManager.execute(
					new GetCodeRequest(getActivity(), settings.getAuthToken()),
					new RequestListener<GCode>() {
						@Override
						public void onRequestFailure(SpiceException arg0) {
							updateLoading(false);
							txtCodeCount
									.setText(R.string.in_code_other_pay_entered_code_no_followers);
						}

						@Override
						public void onRequestSuccess(GCode result) {
							// rootCode is set before iniExtra because iniExtra reads it.
							rootCode = result;
							iniExtra();
							// Saves the partner code already used, the user's own code and the
							// weekly cost, so later screens can read them without a request.
							settings.setCodePartner(result.getResult()
									.getUsedCode());
							settings.setCodeUser(result.getResult().getCode());
							settings.setCostWeek(result.getResult()
									.getForPay());
							settings.save();
							txtCode.setVisibility(View.VISIBLE);
							updateLoading(false);
						}
					});
		}
	}

	/**
	 * Fills the statistics text: on the first payment it goes into txtCodeCount; otherwise into
	 * txtCode, with the wording chosen by isCodeNotGen. Text with numbers is used only when both
	 * the follower count and the current discount are above zero.
	 */
	private void iniExtra() {
		String manFollowers;
		String manMoney;
		String moneyPay;
		// value is reused for three numbers. getQuantityString picks the plural form for each
		// number and also formats it into the text.
		int value = rootCode.getResult().getCount();
		manFollowers = getResources().getQuantityString(R.plurals.value_man,
				value, value);
		value = rootCode.getResult().getDiscountNow();
		manMoney = getResources().getQuantityString(R.plurals.value_rub, value,
				value);
		value = rootCode.getResult().getForPay();
		moneyPay = getResources().getQuantityString(R.plurals.value_rub, value,
				value);

		if (settings.isFirstPay()) {
			// For example, a count of 3 with a discount of 0 falls to the no-followers text.
			if (rootCode.getResult().getCount() > 0
					&& rootCode.getResult().getDiscountNow() > 0) {
				txtCodeCount.setText(getString(
						R.string.in_code_first_pay_entered_code_desc,
						rootCode.getResult().getCount() + " " + manFollowers,
						rootCode.getResult().getDiscountNow() + " "
								+ manMoney, rootCode.getResult().getForPay()
								+ " " + moneyPay));
			} else
				txtCodeCount
						.setText(R.string.in_code_first_pay_entered_code_desc_no_followers);
		} else {
			if (rootCode.getResult().getCount() > 0
					&& rootCode.getResult().getDiscountNow() > 0) {
				txtCode.setText(rootCode.getResult().isCodeNotGen() ? getString(
						R.string.in_code_first_pay_entered_code_desc,
						rootCode.getResult().getCount() + " " + manFollowers,
						rootCode.getResult().getDiscountNow() + " " + manMoney,
						rootCode.getResult().getForPay() + " " + moneyPay)
						: getString(
								R.string.in_code_other_pay_entered_code_followers,
								rootCode.getResult().getCount() + " "
										+ manFollowers,
								rootCode.getResult().getDiscountNow() + " "
										+ manMoney,
								rootCode.getResult().getForPay() + " "
										+ moneyPay));

			} else
				txtCode.setText(rootCode.getResult().isCodeNotGen() ? R.string.in_code_first_pay_entered_code_desc_no_followers
						: R.string.in_code_other_pay_entered_code_no_followers);
		}

		// Repeats initCodeTitle's visibility choice, since the request may have just saved a
		// partner code.
		if (settings.getCodePartner().isEmpty() && settings.isFirstPay()) {
			txtNoneCode.setVisibility(View.VISIBLE);
			txtTitle.setVisibility(View.VISIBLE);
			edtCode.setVisibility(View.VISIBLE);
		} else {
			txtTitle.setVisibility(View.GONE);
			edtCode.setVisibility(View.GONE);
			txtNoneCode.setVisibility(View.GONE);
			updateViewBtn(true);
		}
	}

	/**
	 * Entry is allowed only on the first payment with no saved code; the field is filled with the
	 * saved code, which also runs wtCode.
	 */
	private void updateFields() {
		initCodeTitle();
		boolean enable = settings.getCodePartner().isEmpty()
				&& settings.isFirstPay();
		edtCode.setEnabled(enable);
		edtCode.setText(settings.getCodePartner());
		txtNoneCode.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Updates the button from the typed text only while entry is allowed.
	 */
	private final TextWatcher wtCode = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (settings.getCodePartner().isEmpty() && settings.isFirstPay())
				updateBtn(s);
		}
	};

	/**
	 * A null or empty text disables the button.
	 */
	protected void updateBtn(Editable s) {
		if (s == null) {
			updateViewBtn(false);
			return;
		}

		updateViewBtn(!s.toString().isEmpty());
	}

	public void updateLoading(boolean loading) {
		pbLoad.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	public void uploadHide() {
		this.updateLoading(false);
		updateFields();
	}

	/**
	 * Padding is set again after the background change, since setBackgroundResource replaces the
	 * view's padding with the drawable's own.
	 */
	@SuppressWarnings("deprecation")
	private void updateViewBtn(boolean enable) {
		btnCode.setBackgroundResource(enable ? R.drawable.button_green
				: R.drawable.bg_button_gray);
		btnCode.setEnabled(enable);
		btnCode.setPadding(
				getResources()
						.getDimensionPixelOffset(R.dimen.ex_margin_top_bottom),
				0,
				getResources().getDimensionPixelOffset(
						R.dimen.ex_margin_top_bottom), 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCode:
			openCode();
			break;
		case R.id.txtNoneCode:
			noneCode();
			break;
		}
	}

	/**
	 * Empty input is rejected only when a code is still required; otherwise the typed code is
	 * used, or the saved one if the field is empty.
	 */
	private void openCode() {
		if (edtCode.getText().toString().isEmpty()
				&& settings.getCodePartner().isEmpty()
				&& settings.isFirstPay()) {
			Toast.makeText(getActivity(), R.string.pay_code_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		hideKeyboard();
		partnerCode = edtCode.getText().length() > 0 ? edtCode.getText()
				.toString() : settings.getCodePartner();
		getUrlPay(false);
	}

	/**
	 * In Google mode the purchase starts at once without a server check; otherwise the empty code
	 * goes through getUrlPay.
	 */
	private void noneCode() {
		partnerCode = "";
		edtCode.setText("");
		hideKeyboard();
		if (mode)
			startGpNoCode();
		else
			getUrlPay(false);
	}

	/**
	 * Offline, the call returns without any message.
	 */
	private void startGpNoCode() {
		if (!NetworkUtil.isNetworkConnection(getActivity()))
			return;

		((BaseFragmentNavigatorActivity) getActivity())
				.purchare("pay_no_code");
	}

	/**
	 * Проверяет код партнёра на сервере и при успехе переходит к оплате
	 * через Google или Яндекс.
	 * 
	 * @param isGetUrl
	 */
	private void getUrlPay(final boolean isGetUrl) {
		// Offline, the call returns without feedback or a loading indicator.
		if (!NetworkUtil.isNetworkConnection(getActivity()))
			return;

		updateLoading(true);

		// The error toast on failure appears only when isGetUrl is false, as in every call from
		// this class.
		mSpiceManager.execute(new GetUrlPayCheckCodeRequest(getActivity(),
				partnerCode, weekNumber, isGetUrl, settings
						.getAuthToken()), new RequestListener<GetCode>() {
			@Override
			public void onRequestFailure(SpiceException arg0) {
				updateLoading(false);
				if (!isGetUrl)
					Toast.makeText(getActivity(), R.string.pay_code_error,
							Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestSuccess(GetCode result) {
				// A non-empty error string stops here and nothing is saved.
				if (result.getError() != null && !result.getError().isEmpty()) {
					Toast.makeText(InCodeFragment.this.getActivity(),
							R.string.pay_code_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Saving the code before updateFields hides the entry field and disables it.
				settings.setCodePartner(partnerCode);
				settings.save();
				updateFields();
				if (mode)
					successGoogle(result);
				else
					successYandex(result);
			}
		});

	}

	/**
	 * An empty error string passes the earlier check but still leads to a toast here.
	 */
	private void successYandex(GetCode result) {
		if (result.getError() != null) {
			Toast.makeText(getActivity(), R.string.pay_code_error,
					Toast.LENGTH_SHORT).show();
			return;
		}

		successLoad(result);
	}

	/**
	 * An empty but non-null error string ends here without a purchase.
	 */
	private void successGoogle(GetCode result) {
		if (result.getError() != null) {
			return;
		}
		((BaseFragmentNavigatorActivity) getActivity())
				.purchare("pay_with_code");

	}

	/**
	 * The result is the payment URL; the loading indicator is hidden 2500 ms after the browser
	 * opens and PayDialog.SHOW is posted.
	 */
	private void successLoad(GetCode result) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(result.getResult()));
		startActivity(browserIntent);
		EventBus.getDefault().post(PayDialog.SHOW);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateLoading(false);
			}
		}, 2500);
	}

	/**
	 * Opens the week list with the "dialogpay" flag set to true.
	 */
	private void openMain() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("dialogpay", true);
		mNavigationHandler.openRootFragment(WeekListFragment.class, bundle);
	}

	/**
	 * Entry point for the hosting code once a Google purchase completes.
	 */
	public void onProductPurchased(TransactionDetails details) {
		startCheckPay(details);
	}

	/**
	 * Проверка операции с гугла
	 */
	private void startCheckPay(TransactionDetails details) {
		if (!NetworkUtil.isNetworkConnection(getActivity()))
			return;

		updateLoading(true);
		mSpiceManager.execute(
				new CheckPayRequest(getActivity(), details, settings
						.getAuthToken()), new RequestListener<GetCode>() {
					@Override
					public void onRequestFailure(SpiceException arg0) {
						updateLoading(false);
						Toast.makeText(getActivity(), R.string.pay_error,
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequestSuccess(GetCode result) {
						// setTimePay(false) is saved before savePay starts.
						settings.setTimePay(false);
						settings.save();
						savePay();
					}
				});
	}

	/**
	 * Сохраняет оплату на сервере (при ошибке повторяет запрос) и продлевает
	 * доступ на месяц.
	 */
	private void savePay() {
		// Offline, the call returns without a message or a retry.
		if (!NetworkUtil.isNetworkConnection(getActivity()))
			return;

		updateLoading(true);
		mSpiceManager.execute(new SavePayRequest(getActivity(), partnerCode,
				mode, settings.getAuthToken()), new RequestListener<Response>() {

			@Override
			public void onRequestFailure(SpiceException arg0) {
				// On failure the same request with the same partnerCode and mode is sent again at
				// once.
				savePay();
			}

			@Override
			public void onRequestSuccess(Response arg0) {
				// Calendar.add clamps the day to the month's length, so January 31 plus one month
				// becomes the last day of February.
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, 1);
				settings.setDateEnd(c.getTimeInMillis());
				settings.save();
				// Unlike openMain, this opens the week list with no arguments.
				mNavigationHandler.openRootFragment(WeekListFragment.class,
						null);
				updateLoading(false);

			}
		});
	}

	@Override
	public void onDestroyView() {
		// The keyboard is hidden while the view still exists.
		hideKeyboard();
		super.onDestroyView();
	}
}
