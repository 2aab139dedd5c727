package by.soldalio.translating.jobs;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import by.soldalio.translating.ExerciseActivity;
import by.soldalio.translating.MainActivity;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.fragment.LessonFragment;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.model.SentenceComment;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.SentenceEngDBService;
import by.soldalio.translating.service.db.SentenceSplitDBService;

import java.util.Collections;
import java.util.List;

import start.AppHost;

/** The way to exercises 5 to 8: the earlier steps of the first week stored as done, then the tile and its instructions. */
final class LaterExercises {

    /** The sentences of group 31, which EX5 to EX7 run through: Russian and the first English translation. */
    static final String[] RUSSIAN = {"У меня есть кошка", "Это моя собака", "Дом большой", "Сегодня я читаю книгу"};
    static final String[] ENGLISH = {"I have a cat", "This is my dog", "The house is big", "I read a book today"};

    private LaterExercises() {
    }

    /** Stores the first week's lesson at this position with its words read and, with three stars, every exercise before this type. */
    static void passBefore(int lessonPosition, LessonContentType until) {
        LessonContentDBService contents = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
        for (LessonContent content : contents(lessonPosition)) {
            if (content.isExercise() && content.getLessonContentType().compareTo(until) >= 0) {
                continue;
            }
            content.setVisible(true);
            if (content.getLessonContentType() == LessonContentType.SIM) {
                // As LessonListFragment stores the tap on the last word.
                content.setCompleteCount(content.getValue().getSIMValue().size());
                content.getValue().setStatus(ExerciseValue.Status.COMPLETE);
            } else if (content.isExercise()) {
                // As ExampleFragment.saveFullStatus stores a finished exercise.
                content.getValue().setCompleteWordCount(content.getMaxCount());
                content.getValue().setStatus(ExerciseValue.Status.THREE_STARS);
            }
            contents.save(content);
        }
    }

    /** From the start: downloads the first week, passes its lessons up to this one before this type, opens the week. */
    static MainActivity openWeek(AppHost host, int lessonPosition, LessonContentType type) {
        MainActivity main = Journey.start(host);
        Journey.download(host, main, 0);
        for (int i = 0; i <= lessonPosition; i++) {
            passBefore(i, i < lessonPosition ? LessonContentType.EX8 : type);
        }
        Journey.tapRow(host, (ListView) main.findViewById(R.id.weekListView), 0);
        host.pumpUntil("the lessons", 10000, () -> ExerciseJourney.fragment(main) instanceof LessonFragment
                && ExerciseJourney.listOf(main).getAdapter() != null);
        return main;
    }

    /** Then opens the lesson in normal mode, taps the exercise's tile and OK on its instructions. */
    static ExerciseActivity open(AppHost host, MainActivity main, int lessonPosition, LessonContentType type) {
        ExerciseJourney.openLesson(host, main, lessonPosition);
        ExerciseActivity exercise = ExerciseJourney.tapTile(host, main, type);
        ExerciseJourney.passInstructions(host, exercise);
        return exercise;
    }

    static ExerciseActivity open(AppHost host, int lessonPosition, LessonContentType type) {
        return open(host, openWeek(host, lessonPosition, type), lessonPosition, type);
    }

    /** The first week's lesson at this position (server ids 101, 102). */
    static Lesson lesson(int position) {
        Lesson lesson = null;
        for (Lesson each : DaoServiceFactory.getInstance().getService(LessonDBService.class).readAll()) {
            lesson = each.getServerId() == 101 + position ? each : lesson;
        }
        return lesson;
    }

    /** The contents of the first week's lesson at this position, as stored now. */
    static List<LessonContent> contents(int lessonPosition) {
        Lesson lesson = lesson(lessonPosition);
        return DaoServiceFactory.getInstance().getService(LessonContentDBService.class)
                .readByLessonId(lesson.getWeekNumber(), lesson.getId());
    }

    /** The content of this type in the first week's lesson at this position, as stored now. */
    static LessonContent stored(int lessonPosition, LessonContentType type) {
        for (LessonContent content : contents(lessonPosition)) {
            if (content.getLessonContentType() == type) {
                return content;
            }
        }
        return null;
    }

    /** Makes the last sentence's second right order longer than the first, with a comma: "Today, I read a good book". */
    static void longerSecondOrder() {
        SentenceSplitDBService splits = DaoServiceFactory.getInstance().getService(SentenceSplitDBService.class);
        for (SentenceSplit split : splits.readBySentenceEngServerId(731L)) {
            split.setNumberPosition(split.getWord().equals("book") ? 5 : split.getNumberPosition());
            splits.save(split);
        }
        splits.save(new SentenceSplit(null, 731L, "good", 4, 0L, 0L, "", "NORMAL"));
        SentenceEngDBService sentences = DaoServiceFactory.getInstance().getService(SentenceEngDBService.class);
        SentenceEng english = sentences.readByServerIds(Collections.singletonList(731L)).get(0);
        english.setValue("Today, I read a good book");
        sentences.save(english);
    }

    /** Taps the grid part with this word, then, once the sentence is built, waits the second before the speech screen. */
    static void build(AppHost host, ExerciseActivity exercise, String sentence) {
        GridView grid = view(exercise, R.id.content);
        for (String word : sentence.split(" ")) {
            int i = 0;
            while (!((SentenceComment) grid.getAdapter().getItem(i)).getWord().equalsIgnoreCase(word)
                    || !((SentenceComment) grid.getAdapter().getItem(i)).isShowPart()) {
                i++;
            }
            grid.performItemClick(null, i, i);
            host.pump();
        }
        host.advance(1000);
    }

    /** Presses the microphone of the screen shown and says the words. */
    static void say(AppHost host, ExerciseActivity exercise, String words) {
        ExerciseJourney.press(host, view(exercise, R.id.imgMic));
        host.say(words);
    }

    /** Says the words, which leave one word out, five times: the speech screen gives up and keeps the item for EX8. */
    static void giveUp(AppHost host, ExerciseActivity exercise, String words) {
        for (int i = 0; i < 5; i++) {
            say(host, exercise, words);
        }
    }

    /** The first lesson's EX8, with what it holds to be said again. */
    static LessonContent ex8() {
        return DaoServiceFactory.getInstance().getService(LessonContentDBService.class)
                .getLessonContentEx8(lesson(0).getWeekNumber(), lesson(0).getId());
    }

    /** The text of a view of the screen the exercise shows now. */
    static String text(ExerciseActivity exercise, int id) {
        return ((TextView) view(exercise, id)).getText().toString();
    }

    /** A view of the screen the exercise shows now. */
    static <T extends View> T view(ExerciseActivity exercise, int id) {
        return ExerciseJourney.fragment(exercise).getView().findViewById(id);
    }
}
