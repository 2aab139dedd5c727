/*
 * Robolectric tests of how lesson content and its exercise values persist through the
 * DaoServiceFactory services. saveDownloadedLesson parses a fixed JSON lesson with the app's Gson
 * deserializers and saves it. restart clears the session, so later reads build new objects from
 * the stored rows. One test checks a SIM entry's word ids and linked words and an EX1 entry's
 * fields. The other stores progress on EX1 and, after the clear, checks that progress and the
 * lesson's EX8 content.
 */
package by.soldalio.translating.service.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.soldalio.translating.dao.model.ExerciseValue;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.gson.ExerciseValueDeserializer;
import by.soldalio.translating.gson.LessonContentDeserializer;
import by.soldalio.translating.gson.LessonDeserializer;
import by.soldalio.translating.model.LessonContentType;

import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Lesson content and exercise progress read back from the database as after a restart: the
 * session's identity scope is cleared, so every entity is rebuilt from its stored columns.
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseValueDBServiceTest {

    /**
     * Holds two content entries: order 1 is "sim", whose value "3,5,8" lists word server ids, and
     * order 2 is "ex1", whose object value carries group 4 and desc "d".
     */
    private static final String LESSON_JSON = "{\"id\":7,\"pos\":1,\"lesson_id\":2,\"name\":\"L\",\"content\":["
            + "{\"order\":1,\"type\":\"sim\",\"value\":\"3,5,8\"},"
            + "{\"order\":2,\"type\":\"ex1\",\"value\":{\"source\":\"s\",\"group\":4,\"desc\":\"d\",\"text\":\"t\"}}]}";

    private DaoServiceFactory factory;

    @Before
    public void setUp() {
        // Before each test the shared factory is initialised with that test's Robolectric
        // application.
        factory = DaoServiceFactory.getInstance();
        factory.init(RuntimeEnvironment.getApplication());
    }

    private Lesson saveDownloadedLesson() {
        // Parsed with the adapters LessonsForWeekRequest registers, saved as a week download does.
        Lesson lesson = new GsonBuilder().registerTypeAdapter(Lesson.class, new LessonDeserializer())
                .registerTypeAdapter(LessonContent.class, new LessonContentDeserializer())
                .registerTypeAdapter(ExerciseValue.class, new ExerciseValueDeserializer())
                .create().fromJson(LESSON_JSON, Lesson.class);
        // This one save is the only write; the lesson's contents and values are read back later
        // through other services.
        factory.getService(LessonDBService.class).save(lesson);
        return lesson;
    }

    private void restart() {
        // Clearing the session empties its identity scope, so no object saved earlier is handed
        // back by a later read.
        factory.getService(LessonDBService.class).getSession().clear();
    }

    @Test
    public void downloadedContentKeepsTypeValueAndSimWords() {
        VocabWordDBService words = factory.getService(VocabWordDBService.class);
        // The words with server ids 3, 5 and 8 are saved first, so the sim entry's value has words
        // to link to.
        for (long id : new long[]{3, 5, 8}) {
            VocabWord word = new VocabWord();
            word.setServerId(id);
            word.setImageId(0L);
            words.save(word);
        }
        Lesson lesson = saveDownloadedLesson();
        restart();

        // The first argument, 0, is passed as it stands; the contents come back in order, sim
        // first and then ex1.
        List<LessonContent> contents = factory.getService(LessonContentDBService.class).readByLessonId(0, lesson.getId());
        assertEquals(2, contents.size());
        LessonContent sim = contents.get(0);
        assertEquals(LessonContentType.SIM, sim.getLessonContentType());
        // The stored "3,5,8" reads back as the integer list [3, 5, 8].
        assertEquals(Arrays.asList(3, 5, 8), sim.getValue().getSIMValue());
        // One linked word per id: three ids give three words.
        assertEquals(3, sim.getValue().getVocabWords().size());
        assertEquals(ExerciseValue.Status.NOT_STARTED, sim.getValue().getStatus());

        LessonContent ex1 = contents.get(1);
        assertEquals(LessonContentType.EX1, ex1.getLessonContentType());
        assertTrue(ex1.isExercise());
        assertEquals("d", ex1.getValue().getDesc());
        // group comes back as a Long: the JSON 4 reads as Long.valueOf(4).
        assertEquals(Long.valueOf(4), ex1.getValue().getGroup());
        assertEquals(ExerciseValue.Status.NOT_STARTED, ex1.getValue().getStatus());
    }

    @Test
    public void exerciseProgressAndEx8SurviveRestart() {
        Lesson lesson = saveDownloadedLesson();
        // Index 1 is the ex1 entry, following the order in LESSON_JSON.
        LessonContent ex1 = lesson.getLessonContents().get(1);
        ExerciseValueDBService values = factory.getService(ExerciseValueDBService.class);
        ExerciseValue value = values.readById(ex1.getValue().getId());
        // status and statusOld are separate fields: status becomes COMPLETE and statusOld holds
        // the name of TWO_STARS.
        value.setStatus(ExerciseValue.Status.COMPLETE);
        value.setStatusOld(ExerciseValue.Status.TWO_STARS.name());
        value.setCompleteWordCount(5);
        values.save(value);
        // LESSON_JSON has no ex8 entry, yet the lesson has EX8 content; its id is kept to compare
        // after the clear.
        long ex8Id = factory.getService(LessonContentDBService.class).getLessonContentEx8(0, lesson.getId()).getId();
        restart();

        LessonContentDBService contents = factory.getService(LessonContentDBService.class);
        // Read by content id through the content service, so the value arrives through its content
        // row.
        ExerciseValue read = contents.readByIdAndWeekId(0, ex1.getId()).getValue();
        assertEquals(ExerciseValue.Status.COMPLETE, read.getStatus());
        // statusOld is stored as a string and is turned back into the enum with valueOf.
        assertEquals(ExerciseValue.Status.TWO_STARS, ExerciseValue.Status.valueOf(read.getStatusOld()));
        assertEquals(Integer.valueOf(5), read.getCompleteWordCount());

        // The EX8 row is found again by its type, and its value, saved without a status, reads
        // as not started.
        LessonContent ex8 = contents.getLessonContentEx8(0, lesson.getId());
        assertEquals(ex8Id, (long) ex8.getId());
        assertEquals(ExerciseValue.Status.NOT_STARTED, ex8.getValue().getStatus());
        assertTrue(ex8.getValue().getNotCompleteExerciseList().isEmpty());
    }
}
