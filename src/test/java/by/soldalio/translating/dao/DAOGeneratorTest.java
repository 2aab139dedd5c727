/*
 * Runs the DAO generator into a temporary folder and checks the sources it writes. dao/model must
 * hold one entity class for each name in ENTITIES. dao/db must hold each entity's Dao plus
 * DaoMaster and DaoSession, and DaoMaster must carry schema version 26.
 */
package by.soldalio.translating.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAOGeneratorTest {

    /**
     * Fifteen names, each checked by file name in both output folders.
     */
    private static final List<String> ENTITIES = Arrays.asList("CacheSound", "ExceptionWord", "ExerciseValue",
            "Image", "Lesson", "LessonContent", "Media", "NotCompleteExercise", "SentenceEng", "SentenceGroup",
            "SentenceRus", "SentenceSplit", "VocabWord", "VocabWordGroup", "Week");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEntitiesDaosMasterAndSessionOfSchema26() throws Exception {
        File out = folder.getRoot();
        // The only argument is the output root; the package folders are created beneath it.
        DAOGenerator.main(new String[]{out.getPath()});

        File model = new File(out, "by/soldalio/translating/dao/model");
        File db = new File(out, "by/soldalio/translating/dao/db");
        assertEquals(15, model.list().length);
        // 17 is the 15 Daos plus DaoMaster and DaoSession, so any extra or missing file fails here
        // before the per-name checks.
        assertEquals(17, db.list().length);
        for (String entity : ENTITIES) {
            assertTrue(entity, new File(model, entity + ".java").isFile());
            assertTrue(entity + "Dao", new File(db, entity + "Dao.java").isFile());
        }
        String master = new String(Files.readAllBytes(new File(db, "DaoMaster.java").toPath()), StandardCharsets.UTF_8);
        // Checked in the generated source text, so a schema bump must also change this string.
        assertTrue(master.contains("SCHEMA_VERSION = 26;"));
        assertTrue(new File(db, "DaoSession.java").isFile());
    }
}
