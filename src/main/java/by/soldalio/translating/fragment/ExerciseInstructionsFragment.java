/*
 * Shows an exercise's instructions and, when OK is pressed, opens the fragment that runs that
 * exercise. initActions reads the exercise type, group, week, content and lesson ids from the
 * arguments, loads the matching ExerciseValue from the database and shows its HTML description.
 * onClick copies the loaded values into bundleRoot and opens the fragment that getFragmentStart
 * picks for the type.
 */
package by.soldalio.translating.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.WorkMode;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ExerciseValueDBService;
import by.soldalio.translating.util.WordGrammarUtil;
import by.soldalio.translating.view.ToolbarView;

public class ExerciseInstructionsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * KEY_TYPE, KEY_GROUP_ID, KEY_WEEK_NUMBER, KEY_CONTENT_ID and KEY_LESSON_ID are read from this
	 * fragment's arguments, while KEY_WORD_NUMBER and KEY_VALUE_ID are only written for the next
	 * fragment.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_WEEK_NUMBER = "week_number";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_VALUE_ID = "value_id";
	public static final String KEY_WORD_NUMBER = "word_number";
	public static final String KEY_CONTENT_ID = "content_id";
	public static final String KEY_LESSON_ID = "lesson_id";
	public static final String KEY_NO_ID = "no_ex_id";
	public static final String KEY_TYPE = "type";
	
	public static final String TAG_CORRECT_VARIANT = "correctVariant";
	public static final String TAG_ID_MP3 = "idMp3";
	
	protected TextView buttonOk;
	protected TextView description;
	
	/**
	 * Arguments for the exercise fragment; initBundle fills it just before navigation.
	 */
	private Bundle bundleRoot = new Bundle();
	private LessonContentType lessonContentType;

	private long groupId;
	private long valueId;
	private long lessonId;

	private int wordNumber;

	

	@Override
	public void initToolbar(ToolbarView view) {
		super.initToolbar(view);
		mToolbar.setText(R.string.instructions);
		mToolbarShadow.setVisibility(View.GONE);
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.fragment_exercise_instructions;
	}

	@Override
	protected void mapViews(View v) {
		description = (TextView) v.findViewById(R.id.description);
		buttonOk = (TextView) v.findViewById(R.id.buttonOk);
	}

	@Override
	protected void initActions() {
		buttonOk.setOnClickListener(this);
		Bundle bundle = getArguments();
		if(bundle != null){
			// KEY_TYPE must hold the exact name of a LessonContentType constant, because valueOf
			// throws for any other string, null included.
			lessonContentType = LessonContentType.valueOf(bundle.getString(KEY_TYPE));
			groupId = bundle.getLong(KEY_GROUP_ID);
			weekNumber = bundle.getInt(KEY_WEEK_NUMBER);
			long contentId = bundle.getLong(KEY_CONTENT_ID);
			lessonId = bundle.getLong(KEY_LESSON_ID);
			// The row is found by week number, type and content id together.
			ExerciseValue value = DaoServiceFactory.getInstance().getService(ExerciseValueDBService.class).readByContentId(weekNumber,lessonContentType, contentId);
			// For EX8 the stored description is replaced by a fixed string resource.
			if(lessonContentType == LessonContentType.EX8){
				value.setDesc(getString(R.string.desk_ex_8));
			}
			
			// A null description is shown as empty text.
			description.setText(Html.fromHtml(value.getDesc() != null ?  value.getDesc():""));
			// A null completed-word count is passed on as 0.
			wordNumber = value.getCompleteWordCount() == null ? 0 : value.getCompleteWordCount();
			valueId = value.getId();
	
		}
		
	}
	
	/**
	 * The same Bundle is reused, so each click overwrites these keys with the current field
	 * values.
	 */
	private void initBundle(){
		bundleRoot.putInt(KEY_WEEK_NUMBER, weekNumber);
		bundleRoot.putLong(KEY_GROUP_ID, groupId);
		bundleRoot.putInt(KEY_WORD_NUMBER, wordNumber);
		bundleRoot.putLong(KEY_VALUE_ID, valueId);
		bundleRoot.putLong(KEY_LESSON_ID, lessonId);
		
	}
	
	/**
	 * Maps EX1 to EX8 each to its own fragment class; any other type gives null.
	 */
	private Class<? extends BaseFragment> getFragmentStart(LessonContentType type){
		switch (type) {
		case EX1:
			return LearningWordsFragment.class;
		case EX2:
			return WritingWordsFragment.class;
		case EX3:
			return WordsAndGrammarFragment.class;
		case EX4:
			return CheckWordsFragment.class;
		case EX5:
			return WordsAndGrammarSecondFragment.class;
		case EX6:
			return CheckWordsSecondFragment.class;
		case EX7:
			return TranslationOnTheFlyFragment.class;
		case EX8:
			return NotCompliteFragment.class;
		default:
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonOk:
			initBundle();
			Class<? extends BaseFragment> actionFragment = getFragmentStart(lessonContentType);
			// In TRANSPORT work mode, EX1 and EX7 stay on this screen: the click returns before
			// iniDefault runs or any fragment opens.
			boolean actionNeedVip = lessonContentType == LessonContentType.EX1 || lessonContentType == LessonContentType.EX7;
			if(actionFragment != null && Cache.getWorkMode() == WorkMode.TRANSPORT && actionNeedVip)
				return;
			
			// Calls iniDefault on the shared WordGrammarUtil instance before the exercise fragment
			// opens.
			WordGrammarUtil.getInstance().iniDefault();
			mNavigationHandler.openRootFragment(actionFragment, bundleRoot);
			break;
		default:
			break;
		}
	}
	

}
