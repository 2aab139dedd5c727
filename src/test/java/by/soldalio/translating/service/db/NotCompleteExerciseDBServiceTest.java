/*
 * Robolectric tests of NotCompleteExerciseDBService, the store of items that are marked not
 * complete under an EX8 exercise value id. The helpers save a Russian sentence or a vocabulary
 * word by server id, and miss saves an item linking one of them to a value id. The test stores
 * repeats, including a word whose server id equals a sentence's. It then clears the session, reads
 * by value id, and checks that each repeat comes back once and that its copies are removed from
 * the database.
 */
package by.soldalio.translating.service.db;

import static org.junit.Assert.assertEquals;

import by.soldalio.translating.dao.model.NotCompleteExercise;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.VocabWord;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EX8 bookkeeping: what the speech screens store as not complete, as EX8 reads it back. */
@RunWith(RobolectricTestRunner.class)
public class NotCompleteExerciseDBServiceTest {

    private DaoServiceFactory factory;
    private NotCompleteExerciseDBService notComplete;

    @Before
    public void setUp() {
        factory = DaoServiceFactory.getInstance();
        factory.init(RuntimeEnvironment.getApplication());
        notComplete = factory.getService(NotCompleteExerciseDBService.class);
    }

    private SentenceRus sentence(long serverId) {
        SentenceRus sentence = new SentenceRus();
        sentence.setServerId(serverId);
        // The sentence's text is "s" followed by its server id, so 70 gives "s70".
        sentence.setValue("s" + serverId);
        factory.getService(SentenceRusDBService.class).save(sentence);
        return sentence;
    }

    private VocabWord word(long serverId) {
        VocabWord word = new VocabWord();
        word.setServerId(serverId);
        word.setImageId(0L);
        factory.getService(VocabWordDBService.class).save(word);
        return word;
    }

    /** Stores an item as SpeechBaseFragment.saveNotComplite does, under this EX8 value. */
    private void miss(long ex8ValueId, SentenceRus sentence, VocabWord word) {
        NotCompleteExercise item = new NotCompleteExercise();
        // Each item holds either a sentence or a word; when a sentence is given, the word is
        // ignored.
        if (sentence != null) {
            item.setSentenceRus(sentence);
        } else {
            item.setVocabWord(word);
        }
        // The value id groups the items; this test uses 1 and 2.
        item.setExerciseValueId(ex8ValueId);
        notComplete.save(item);
    }

    @Test
    public void anItemMissedTwiceIsAskedOnceAndItsCopyDeleted() {
        SentenceRus sentence = sentence(70);
        VocabWord word = word(12);
        // Shares server id 70 with the sentence, to show that a word and a sentence count as
        // different items.
        VocabWord wordSharingTheSentenceId = word(70);
        miss(1, sentence, null);
        miss(1, null, word);
        // Repeats the sentence under value 1; word 12 is repeated below, and value 2 gets its own
        // copy of the sentence.
        miss(1, sentence, null);
        miss(1, null, wordSharingTheSentenceId);
        miss(1, null, word);
        miss(2, sentence, null);
        // Cleared so that the reads rebuild the items from their stored rows.
        factory.getService(LessonDBService.class).getSession().clear();

        List<NotCompleteExercise> items = notComplete.readByExerciseValueId(1);
        // Value 1 has five saves (the sentence, word 12, the sentence, word 70, word 12) and three
        // distinct items, returned in first-saved order: "s70", 12, 70.
        assertEquals(3, items.size());
        assertEquals("s70", items.get(0).getSentenceRus().getValue());
        assertEquals(Long.valueOf(12), items.get(1).getVocabWord().getServerId());
        assertEquals(Long.valueOf(70), items.get(2).getVocabWord().getServerId());
        // The copies are gone from the database; the other EX8 value keeps its item.
        assertEquals(4, notComplete.readAll().size());
        // The sentence saved under value 2 is not a repeat of value 1's copy, so it stays.
        assertEquals(1, notComplete.readByExerciseValueId(2).size());
    }
}
