/*
 * Reuses the word quiz for a short review drawn from earlier weeks. It gathers the words of the
 * EX1 and EX7 groups in lessons before the given week, picks up to five distinct ones at random,
 * and draws distractors from the whole gathered pool. Progress and stars are not saved because
 * mSaveMode is turned off. A right answer moves straight to the next word without the speech
 * screen, and finishing or closing ends the activity with a result code that tells the caller
 * which of the two happened.
 */
package by.soldalio.translating.fragment;

import android.view.View;

import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.VocabWordGroup;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.view.ToolbarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckWordsPreviousWeekFragment extends CheckWordsFragment {

    /**
     * Upper bound on questions; fewer are asked when the earlier weeks hold fewer distinct words.
     */
    private static final int WORD_COUNT = 5;
    /**
     * Every gathered word; getAnswers uses it as the distractor pool.
     */
    private List<VocabWord> mVocabWordsQuestion = new ArrayList<>();
    private Map<Long, Long> mVocabWordGroupId = new HashMap<>();

    @Override
    public void initToolbar(ToolbarView view) {
        super.initToolbar(view);
        // Both the close and the navigation button go through close, so either one ends the
        // activity with RESULT_CODE_CLOSE.
        mToolbar.setCloseOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    @Override
    protected void setStartWord() {
        numberWord = 0;
    }

    @Override
    protected void initModels() {
        // A missing week_number reads as -1, which is below 1 and takes the complete path.
        weekNumber = getArguments().getInt("week_number", -1);
        if (weekNumber < 1) complete();
        LessonDBService lessonDBService = DaoServiceFactory.getInstance().getService(LessonDBService.class);
        WeekDBService weekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        List<Lesson> lessons = lessonDBService.readByWeekPrevNumber(weekDBService.loadPrevWeeks(weekNumber), weekNumber);

        VocabWordGroupDBService vocabWordGroupDBService = DaoServiceFactory.getInstance().getService(VocabWordGroupDBService.class);
        Map<Long, VocabWord> mapVocabWord = new HashMap<>();
        for (Lesson lesson : lessons) {
            initModelsI(vocabWordGroupDBService, lesson, mapVocabWord);
        }
        // With no words found, the review finishes at once with RESULT_CODE_NEXT.
        if (mapVocabWord.values().isEmpty()) {
            complete();
            return;
        } else {
            initEnd(mapVocabWord);
        }
    }

    /**
     * Only EX1 and EX7 contents contribute, and a group not found for this week is skipped; keying
     * by word id keeps a single entry for a word found in more than one group.
     */
    protected void initModelsI(VocabWordGroupDBService vocabWordGroupDBService, Lesson lesson, Map<Long, VocabWord> mapVocabWord) {
        for (LessonContent lessonContent : lesson.getLessonContents()) {
            if (lessonContent.getLessonContentType().equals(LessonContentType.EX1) || lessonContent.getLessonContentType().equals(LessonContentType.EX7)) {
                VocabWordGroup vocabWordGroup = vocabWordGroupDBService.readByServerId(weekNumber, lessonContent.getValue().getGroup());
                if (vocabWordGroup == null) continue;
                for (VocabWord vocabWord : vocabWordGroup.getVocabWords()) {
                    mapVocabWord.put(vocabWord.getId(), vocabWord);
                    mVocabWordGroupId.put(vocabWord.getId(), vocabWordGroup.getServerId());
                }
            }
        }
    }

    /**
     * Example: 12 gathered words give wordCount 5, and random draws repeat until five different
     * ids are in the map; with only 3 gathered words, all three are asked. The question order
     * follows the map's iteration order, not the draw order.
     */
    private void initEnd(Map<Long, VocabWord> mapVocabWord) {
        mVocabWordsQuestion = new ArrayList<>(mapVocabWord.values());

        mVocabWords = new ArrayList<>();
        mapVocabWord.clear();
        // pick up to WORD_COUNT distinct random words
        int wordCount = Math.min(WORD_COUNT, mVocabWordsQuestion.size());
        while (mapVocabWord.size() < wordCount) {
            VocabWord vocabWord = mVocabWordsQuestion.get(mRandom.nextInt(mVocabWordsQuestion.size()));
            mapVocabWord.put(vocabWord.getId(), vocabWord);
        }

        mVocabWords = new ArrayList<>(mapVocabWord.values());
        // Turning saving off makes saveCurrentWord and threeStar return at once, so the
        // mExerciseValue that this class never loads is not touched.
        mSaveMode = false;
    }

    @Override
    protected String[] getAnswers() {
        // Distractors come from the whole gathered pool, not only from the chosen question words.
        return getAnswers(mVocabWordsQuestion, mVocabWords.get(numberWord).getRussian());
    }

    @Override
    protected void startSpeechFragment() {
        nextWord();
    }

    /**
     * Unlike the parent version, no status or progress is written before moving on.
     */
    @Override
    protected void nextWord() {
        numberWord++;
        if (numberWord >= mVocabWords.size()) {
            complete();
            return;
        }
        saveCurrentWord();
        setModel();
        startSpeak();
    }

    /**
     * Replaces the parent's save-and-dialog step: it writes no exercise record and shows no
     * dialog, but sets RESULT_CODE_NEXT and ends the activity.
     */
    @Override
    protected void complete() {
        getActivity().setResult(LessonFragment.RESULT_CODE_NEXT);
        if (mNavigationHandler != null) {
            mNavigationHandler.finishActivity();
        }
    }

    protected void close() {
        getActivity().setResult(LessonFragment.RESULT_CODE_CLOSE);
        if (mNavigationHandler != null) {
            mNavigationHandler.finishActivity();
        }
    }
}
