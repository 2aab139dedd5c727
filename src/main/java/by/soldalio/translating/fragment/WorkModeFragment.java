/*
 * Lets the user choose normal or transport work mode, stored in Cache, then picks where to go
 * next. It may return to the caller with RESULT_CODE_NEXT and the lesson id, open the
 * previous-week word check, or reopen the last total-recall screen. The KEY_FRAGMENT_MODE argument
 * selects the route. initMode must run before isTrans or the OK button, since they read mode and
 * intent. With no active network, transport mode is forced and the activity finishes at once. The
 * two radio buttons and their text labels are kept mutually exclusive by hand.
 */
package by.soldalio.translating.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.WorkMode;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.view.ToolbarView;

public class WorkModeFragment extends BaseFragment {

	/**
	 * Argument key whose value is one of the KEY_FRAGMENT_MODE_* constants below.
	 */
	public static final String KEY_FRAGMENT_MODE = "fragmentMode";
	public static final String KEY_FRAGMENT_MODE_CHECK_WORDS = "fragmentModeDefaultCheckWords";
	public static final String KEY_FRAGMENT_MODE_EX_9 = "fragmentModeEx9";
	public static final String KEY_FRAGMENT_MODE_DEFAULT = "fragmentModeDefault";
	public static final String KEY_FRAGMENT_MODE_LAST = "fragmentModeLast";

	private WeekDBService mWeekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);

	private TextView mOkTextView, btnTransport, btnNormal;
	private RadioButton mNormalRadioButton;
	private RadioButton mTransportRadioButton;
	private String mode;

	/**
	 * Stores the chosen mode first so every route sees it. Routes are tried in order:
	 * previous-week check, then ex-9 total recall, then returning to the caller.
	 */
	private final View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Cache.setWorkMode(mNormalRadioButton.isChecked() ? WorkMode.NORMAL : WorkMode.TRANSPORT);

			if (isCheckWord()) {
				return;
			}

			if (mode.equals(KEY_FRAGMENT_MODE_EX_9)) {

				runScrTotal(mode);

			} else {
				getActivity().setResult(LessonFragment.RESULT_CODE_NEXT, intent);


				if (mNavigationHandler != null) {
					mNavigationHandler.finishActivity();
				}

			}
		}
	};

	/**
	 * Result intent carrying lesson_id, built in initMode and returned with RESULT_CODE_NEXT.
	 */
	private Intent intent;

	/**
	 * Applies only in check-words mode with week_number_real above 1; week 1 returns false. The
	 * previous week is looked up from week_number. If it is NOT_LOADED the activity finishes with
	 * the result; otherwise CheckWordsPreviousWeekFragment opens with the same arguments.
	 * Returning true tells the caller navigation already happened.
	 */
	public boolean isCheckWord() {

		if (mode.equals(KEY_FRAGMENT_MODE_CHECK_WORDS)) {
			if (getArguments().getInt("week_number_real") > 1) {

				Week week = mWeekDBService.readPrevWeekNumber(getArguments().getInt("week_number"));

				if (week.getStatus().equals(Week.Status.NOT_LOADED)) {

					getActivity().setResult(LessonFragment.RESULT_CODE_NEXT, intent);

					if (mNavigationHandler != null) {
						mNavigationHandler.finishActivity();
					}

					return true;
				}

				getActivity().setResult(LessonFragment.RESULT_CODE_NEXT, intent);
				mNavigationHandler.openRootFragment(CheckWordsPreviousWeekFragment.class, getArguments());
				return true;
			}
		}
		return false;
	}

	@Override
	public void initToolbar(ToolbarView toolbarView) {
		super.initToolbar(toolbarView);
		mToolbar.setText(R.string.work_mode_title);
		mToolbarShadow.setVisibility(View.GONE);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_work_mode;
	}

	@Override
	protected void mapViews(View rootView) {
		mOkTextView = (TextView) rootView.findViewById(R.id.okTextView);
		btnTransport = (TextView) rootView.findViewById(R.id.btnTransport);
		btnNormal = (TextView) rootView.findViewById(R.id.btnNormal);
		mNormalRadioButton = (RadioButton) rootView.findViewById(R.id.normalRadioButton);
		mTransportRadioButton = (RadioButton) rootView.findViewById(R.id.transportRadioButton);
	}

	/**
	 * Counts as connected whenever any active network info exists, without checking whether it is
	 * actually connected.
	 */
	protected boolean isNetworkConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetInfo != null;
	}

	/**
	 * Without a network, transport mode is forced and the activity finishes with the result,
	 * whatever the user would choose.
	 */
	private void isTrans() {
		if (!isNetworkConnection()) {
			Cache.setWorkMode(WorkMode.TRANSPORT);

			getActivity().setResult(LessonFragment.RESULT_CODE_NEXT, intent);

			if (mNavigationHandler != null) {
				mNavigationHandler.finishActivity();
			}

		}
	}

	private void initMode() {
		// The mode falls back to KEY_FRAGMENT_MODE_DEFAULT; a missing lesson_id becomes 0.
		mode = getArguments().getString(KEY_FRAGMENT_MODE, KEY_FRAGMENT_MODE_DEFAULT);
		long id = getArguments().getLong("lesson_id");
		intent = new Intent();
		intent.putExtra("lesson_id", id);
	}

	@Override
	protected void initActions() {
		initMode();
		// Runs after initMode because it sends the intent created there. Setup below continues
		// even after finishActivity is called.
		isTrans();

		mOkTextView.setOnClickListener(okListener);

		// The switch has no default, so any other work mode leaves the radio buttons as the layout
		// sets them.
		switch (Cache.getWorkMode()) {
			case NORMAL:
				mNormalRadioButton.setChecked(true);
				mTransportRadioButton.setChecked(false);
				break;
			case TRANSPORT:
				mNormalRadioButton.setChecked(false);
				mTransportRadioButton.setChecked(true);
				break;
		}

		btnNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTransportRadioButton.setChecked(false);
				mNormalRadioButton.setChecked(true);
			}
		});
		btnTransport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mTransportRadioButton.setChecked(true);
				mNormalRadioButton.setChecked(false);
			}
		});
		// Unchecking the other button fires this listener again with false, which returns at once,
		// so the two buttons never recurse.
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (!isChecked) {
					return;
				}
				switch (compoundButton.getId()) {
					case R.id.normalRadioButton:
						mTransportRadioButton.setChecked(false);
						break;
					case R.id.transportRadioButton:
						mNormalRadioButton.setChecked(false);
						break;
				}
			}
		};
		mNormalRadioButton.setOnCheckedChangeListener(listener);
		mTransportRadioButton.setOnCheckedChangeListener(listener);
	}

	/**
	 * Settings are restored before lastFragment is read. Value 2 opens
	 * TotalRecallWordsAndGrammarFragment, 3 opens TotalRecallCheckWordsSecondFragment, and any
	 * other value opens TotalRecallCheckWordsFragment. Each screen receives this fragment's
	 * arguments. Nothing happens unless mode is KEY_FRAGMENT_MODE_EX_9.
	 */
	public void runScrTotal(String mode) {

		if (mode.equals(KEY_FRAGMENT_MODE_EX_9)) {

			Settings settings = Settings.getInstance(getActivity());
			settings.restore();

			Bundle b = getArguments();
			// reopen the screen that was last shown in the exercise
			switch (settings.getLastFragment()) {
				case 2:
					mNavigationHandler.openRootFragment(TotalRecallWordsAndGrammarFragment.class, b);
					break;
				case 3:
					mNavigationHandler.openRootFragment(TotalRecallCheckWordsSecondFragment.class, b);
					break;
				default:
					mNavigationHandler.openRootFragment(TotalRecallCheckWordsFragment.class, b);
					break;
			}
		}
	}

}
