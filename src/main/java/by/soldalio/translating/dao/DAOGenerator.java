/*
 * A standalone program that describes the app's database to the greenDAO generator and writes out
 * the entity and DAO sources. main builds a Schema with the version and packages, and then adds
 * fifteen entities through the create…Entity helpers. It then turns on keep sections for every
 * entity and generates into the directory named by its first argument. Each helper adds a Long
 * primary key id plus properties named by the constants in the nested Column classes. No relations
 * are declared, so references such as lessonId or mediaId are plain long properties.
 */
package by.soldalio.translating.dao;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Schema;

public class DAOGenerator {
    /**
     * Passed to the Schema as its version, so the generated code carries this number together with
     * the entity set defined below.
     */
    private static final int DB_VERSION = 26;

    /**
     * The order of steps matters: packages and entities are set on the schema first, and
     * generateAll then reads the finished schema in a single pass.
     */
    public static void main(String[] args) throws Exception {
        // All packages derive from this class's own package. Entities go to
        // by.soldalio.translating.dao.model, DAOs to by.soldalio.translating.dao.db and tests to
        // by.soldalio.translating.dao.db.test. Moving this class moves all generated code.
        Schema schema = new Schema(DB_VERSION, getPackageName()  + ".model");

        // Java utility classes for testing towards the generated DAO classes
        schema.setDefaultJavaPackageTest(getPackageName()  + ".db.test");

        schema.setDefaultJavaPackageDao(getPackageName()  + ".db");

        // Each helper registers its entity on the schema as it runs; the returned Entity is kept
        // here only so keep sections can be enabled below.
        Entity media = createMediaEntity(schema);
        Entity image = createImageEntity(schema);
        Entity vocabWord = createVocabWordEntity(schema);
        Entity vocabWordGroup = createVocabWordGroupEntity(schema);
        Entity sentenceSplit = createSentenceSplitEntity(schema);
        Entity sentenceEng = createSentenceEngEntity(schema);
        Entity sentenceRus = createSentenceRusEntity(schema);
        Entity sentenceGroup = createSentenceGroupEntity(schema);
        Entity notCompleteExercise = createNotCompleteExerciseEntity(schema);

        Entity exerciseValue = createValueEntity(schema);
        Entity lessonContent = createLessonContentEntity(schema);
        Entity lesson = createLessonEntity(schema);
        Entity week = createWeekEntity(schema);

        Entity cacheSound = createCacheSoundEntity(schema);

        Entity exceptionWord = createExceptionWordEntity(schema);



        // Keep sections let hand-written code placed between greenDAO's KEEP markers in generated
        // entity classes survive regeneration. Each of the fifteen entities gets its own call, and
        // a new entity gets keep sections only if it is given a call here too.
        exceptionWord.setHasKeepSections(true);
        media.setHasKeepSections(true);
        image.setHasKeepSections(true);
        vocabWord.setHasKeepSections(true);
        vocabWordGroup.setHasKeepSections(true);
        sentenceSplit.setHasKeepSections(true);
        sentenceEng.setHasKeepSections(true);
        sentenceRus.setHasKeepSections(true);
        sentenceGroup.setHasKeepSections(true);
        notCompleteExercise.setHasKeepSections(true);
        exerciseValue.setHasKeepSections(true);
        lessonContent.setHasKeepSections(true);
        lesson.setHasKeepSections(true);
        week.setHasKeepSections(true);
        cacheSound.setHasKeepSections(true);




        // args[0] is the output directory for the generated sources; running with no argument
        // fails with ArrayIndexOutOfBoundsException before generation starts.
        new DaoGenerator().generateAll(schema, args[0]);
    }

    /**
     * Holds a name with a long date value. greenDAO orders properties as they are added, so date
     * comes before name even though Column.ExceptionWord lists name first.
     */
    private static Entity createExceptionWordEntity(Schema schema) {
        // Dictionary: table ExceptionWord
        Entity lesson = schema.addEntity("ExceptionWord");
        // addIdProperty gives the entity a local Long primary key named id, which is separate from
        // any server id stored as an ordinary property.
        lesson.addIdProperty();
        // Date обновления
        lesson.addLongProperty(Column.ExceptionWord.DATE);
        lesson.addStringProperty(Column.ExceptionWord.NAME);

        return lesson;
    }

    /**
     * Media and Image are built from the same property list; they differ only in the entity name
     * and in which Column class supplies the names, and those hold equal strings.
     */
    private static Entity createMediaEntity(Schema schema) {
        // Dictionary: table Media (support local)
        Entity lesson = schema.addEntity("Media");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.Media.SERVER_ID);//id;
        lesson.addLongProperty(Column.Media.PID_ID);//pid;
        lesson.addLongProperty(Column.Media.POS);//pos;
        lesson.addStringProperty(Column.Media.NAME);//name;
        lesson.addStringProperty(Column.Media.FILE);//file;
        lesson.addStringProperty(Column.Media.CONTENT);//content;
        lesson.addStringProperty(Column.Media.SIZE);//size;
        return lesson;
    }

    private static Entity createImageEntity(Schema schema) {
        // Dictionary: table image (support local)
        Entity lesson = schema.addEntity("Image");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.Image.SERVER_ID);//id;
        lesson.addLongProperty(Column.Image.PID_ID);//pid;
        lesson.addLongProperty(Column.Image.POS);//pos;
        lesson.addStringProperty(Column.Image.NAME);//name;
        lesson.addStringProperty(Column.Image.FILE);//file;
        lesson.addStringProperty(Column.Image.CONTENT);//content;
        lesson.addStringProperty(Column.Image.SIZE);//size;
        return lesson;
    }

    /**
     * The local id and serverId are distinct. lessonId, mediaId and imageId are plain long
     * properties, so no relation getters or joins are generated for them.
     */
    private static Entity createVocabWordEntity(Schema schema) {
        // Dictionary: table vocabWord (local)
        Entity lesson = schema.addEntity("VocabWord");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.VocabWord.SERVER_ID);//global
        lesson.addLongProperty(Column.VocabWord.LESSON_ID);
        lesson.addStringProperty(Column.VocabWord.RUSSIAN);
        lesson.addStringProperty(Column.VocabWord.ENGLISH);
        lesson.addStringProperty(Column.VocabWord.SOURCE);
        lesson.addLongProperty(Column.VocabWord.MEDIA_ID);
        lesson.addLongProperty(Column.VocabWord.IMAGE_ID);
        // level is the int that SimHolder multiplies into the row indent; isImage is kept as an
        // int, not a boolean.
        lesson.addIntProperty(Column.VocabWord.LEVEL);
        lesson.addIntProperty(Column.VocabWord.IS_IMAGE);
        lesson.addStringProperty(Column.VocabWord.TRANSCRIPTION);

        // The property name comes from the constant's value, correctAttempts, which differs from
        // the constant name CORRECT_ATTEMPT.
        lesson.addIntProperty(Column.VocabWord.CORRECT_ATTEMPT);
        lesson.addIntProperty(Column.VocabWord.LAST_CORRECT_CHARACTER);
        return lesson;
    }

    /**
     * The example ids are stored in a single string property, examplesIdArrayStr, rather than
     * through a declared to-many relation.
     */
    private static Entity createVocabWordGroupEntity(Schema schema) {
        // Dictionary: table vocabWord group
        Entity lesson = schema.addEntity("VocabWordGroup");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.VocabWordGroup.SERVER_ID);//id;
        lesson.addLongProperty(Column.VocabWordGroup.TOPIC_ID);//topicId;
        lesson.addStringProperty(Column.VocabWordGroup.NAME);
        lesson.addStringProperty(Column.VocabWordGroup.EXAMPLES_ID_ARRAY_STR);

        return lesson;
    }

    /**
     * Unlike most entities here it has no serverId property; its only server-side long is
     * engServerId, alongside the mp3Id and imageId references.
     */
    private static Entity createSentenceSplitEntity(Schema schema) {
        // Dictionary: table SentenceSplit
        Entity lesson = schema.addEntity("SentenceSplit");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.SentenceSplit.ENG_SERVER_ID);//id;
        lesson.addStringProperty(Column.SentenceSplit.WORD);
        lesson.addIntProperty(Column.SentenceSplit.NUMBER_POSITION);
        lesson.addLongProperty(Column.SentenceSplit.MP3_ID);//mp3Id;
        lesson.addLongProperty(Column.SentenceSplit.IMAGE_ID);//imageId;
        lesson.addStringProperty(Column.SentenceSplit.COMMENT);
        lesson.addStringProperty(Column.SentenceSplit.TYPE_STR);
        return lesson;
    }

    /**
     * Carries two server ids of different types: serverId as a long and serverId2 as a string.
     */
    private static Entity createSentenceEngEntity(Schema schema) {
        // Dictionary: table SentenceEng
        Entity lesson = schema.addEntity("SentenceEng");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.SentenceEng.SERVER_ID);//id;
        lesson.addStringProperty(Column.SentenceEng.SERVER_ID_2);
        lesson.addLongProperty(Column.SentenceEng.RUS_ID);//rusId;
        lesson.addStringProperty(Column.SentenceEng.VALUE);
        lesson.addLongProperty(Column.SentenceEng.CONFORMITY);//conformity;
        lesson.addLongProperty(Column.SentenceEng.MP3_ID);//mp3Id;
        lesson.addLongProperty(Column.SentenceEng.IMAGE_ID);//imageId;
        return lesson;
    }

    /**
     * engArrStr is a plain string property; no to-many relation to SentenceEng is declared.
     */
    private static Entity createSentenceRusEntity(Schema schema) {
        // Dictionary: table SentenceRus
        Entity lesson = schema.addEntity("SentenceRus");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.SentenceRus.SERVER_ID);//id;
        lesson.addLongProperty(Column.SentenceRus.GROUP_ID);//groupId;
        lesson.addStringProperty(Column.SentenceRus.ENG_ARR_STR);//engArrStr;
        lesson.addStringProperty(Column.SentenceRus.VALUE);// value;
        lesson.addStringProperty(Column.SentenceRus.TEXT);// text;
        lesson.addLongProperty(Column.SentenceRus.TOPIC_ID);// topicId;
        return lesson;
    }

    private static Entity createSentenceGroupEntity(Schema schema) {
        // Dictionary: table SentenceGroup
        Entity lesson = schema.addEntity("SentenceGroup");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.SentenceGroup.SERVER_ID);//id;
        lesson.addLongProperty(Column.SentenceGroup.TOPIC_ID);//topicId;
        lesson.addStringProperty(Column.SentenceGroup.NAME);//name;
        return lesson;
    }

    /**
     * complete is a boolean property, and exerciseValueId is held as a plain long with no declared
     * relation to ExerciseValue.
     */
    private static Entity createNotCompleteExerciseEntity(Schema schema) {
        // Dictionary: table NotCompleteExercise
        Entity lesson = schema.addEntity("NotCompleteExercise");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.NotCompleteExercise.SERVER_ID);//id;
        lesson.addStringProperty(Column.NotCompleteExercise.VALUE_TYPE_STR);//type
        lesson.addLongProperty(Column.NotCompleteExercise.EXERCISE_VALUE_ID);// exerciseValueId;
        lesson.addBooleanProperty(Column.NotCompleteExercise.COMPLETE);// complete;

        return lesson;
    }

    /**
     * Has no serverId property. lessonContentId is a plain long, and statusStr and statusOld are
     * both strings.
     */
    private static Entity createValueEntity(Schema schema) {
        // Dictionary: table value
        Entity lesson = schema.addEntity("ExerciseValue");
        lesson.addIdProperty();
        lesson.addStringProperty(Column.ExerciseValue.SOURCE);
        lesson.addLongProperty(Column.ExerciseValue.GROUP);
        lesson.addStringProperty(Column.ExerciseValue.DESC);
        lesson.addStringProperty(Column.ExerciseValue.TEXT);
        lesson.addStringProperty(Column.ExerciseValue.INT_ARRAY_STR);
        lesson.addLongProperty(Column.ExerciseValue.LESSON_CONTENT_ID);
        lesson.addIntProperty(Column.ExerciseValue.COMPLETE_WORD_COUNT);
        lesson.addStringProperty(Column.ExerciseValue.STATUS_STR);
        lesson.addStringProperty(Column.ExerciseValue.STATUS_OLD);
        return lesson;
    }

    /**
     * typeStr holds a LessonContentType name that list holders such as SimHolder compare with
     * equals. visible and completeCount are the stored values SimHolder reads when it decides
     * whether a row is unlocked.
     */
    private static Entity createLessonContentEntity(Schema schema) {
        // Dictionary: table LessonContent
        Entity lesson = schema.addEntity("LessonContent");
        lesson.addIdProperty();
        lesson.addStringProperty(Column.LessonContent.TYPE_STR);
        lesson.addIntProperty(Column.LessonContent.ORDER);
        lesson.addLongProperty(Column.LessonContent.LESSON_ID);
        lesson.addStringProperty(Column.LessonContent.IMAGE_ID);
        lesson.addBooleanProperty(Column.LessonContent.VISIBLE);
        lesson.addBooleanProperty(Column.LessonContent.IN_THE_END);
        lesson.addIntProperty(Column.LessonContent.COMPLETE_COUNT);
        lesson.addIntProperty(Column.LessonContent.MAX_COUNT);
        // isAudio and isVideo are int properties, not booleans.
        lesson.addIntProperty(Column.LessonContent.IS_AUDIO);
        lesson.addIntProperty(Column.LessonContent.IS_VIDEO);
        lesson.addStringProperty(Column.LessonContent.SRC);
        lesson.addStringProperty(Column.LessonContent.HTML);
        return lesson;
    }

    /**
     * numberId is an int, while serverId and topicId are longs.
     */
    private static Entity createCacheSoundEntity(Schema schema) {
        // Dictionary: table CacheSound
        Entity lesson = schema.addEntity("CacheSound");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.CacheSound.SERVER_ID);//id;
        lesson.addLongProperty(Column.CacheSound.TOPIC_ID);//topicId;
        lesson.addIntProperty(Column.CacheSound.NUMBER_ID);
        lesson.addStringProperty(Column.CacheSound.PATH);
        return lesson;
    }

    /**
     * weekNumber is an int here, the same type as Week.weekNumber.
     */
    private static Entity createLessonEntity(Schema schema) {
        // Dictionary: schedule lessons
        Entity lesson = schema.addEntity("Lesson");
        lesson.addIdProperty();
        lesson.addLongProperty(Column.Lesson.SERVER_ID);
        lesson.addIntProperty(Column.Lesson.POS);
        lesson.addBooleanProperty(Column.Lesson.VISIBLE);
        lesson.addIntProperty(Column.Lesson.WEEK_NUMBER);
        lesson.addStringProperty(Column.Lesson.NAME);
        return lesson;
    }

    /**
     * Unlike the other entities, serverId is added as an int property; the two exercise counts and
     * time are longs.
     */
    private static Entity createWeekEntity(Schema schema) {
        // Dictionary: table week
        Entity lesson = schema.addEntity("Week");
        lesson.addIdProperty();
        lesson.addStringProperty(Column.Week.STATUS_STR);
        lesson.addIntProperty(Column.Week.WEEK_NUMBER);
        lesson.addIntProperty(Column.Week.SERVER_ID);
        lesson.addStringProperty(Column.Week.NAME);
        lesson.addStringProperty(Column.Week.STATUS_DESCRIPTION);
        lesson.addLongProperty(Column.Week.ALL_EXERCISE_COUNT);
        lesson.addLongProperty(Column.Week.COMPLETE_EXERCISE_COUNT);
        lesson.addLongProperty(Column.Week.TIME);
        lesson.addBooleanProperty(Column.Week.BUY);
        return lesson;
    }

    /**
     * Returns by.soldalio.translating.dao for this class, which is the base of every generated
     * package.
     */
    public static String getPackageName( ){
        return  DAOGenerator.class.getPackage( ).getName( );
    }


    /**
     * Holds the property names passed to the add…Property calls, grouped by entity. greenDAO
     * derives each generated field, getter and setter from the camelCase name, and builds an
     * upper-case column name from it.
     */
    public static class Column {

        public static class Media {
            /**
             * TABLE repeats the literal passed to schema.addEntity. The two are separate strings,
             * so renaming an entity means changing both.
             */
            public static final String TABLE = "Media";
            public final static String SERVER_ID = "serverId";
            public final static String PID_ID = "pidId";
            public final static String POS = "pos";
            public final static String NAME = "name";
            public final static String FILE = "file";
            public final static String CONTENT = "content";
            public final static String SIZE = "size";
        }

        /**
         * Same values as Media, so both entities get identically named properties.
         */
        public static class Image {
            public static final String TABLE = "Image";
            public final static String SERVER_ID = "serverId";
            public final static String PID_ID = "pidId";
            public final static String POS = "pos";
            public final static String NAME = "name";
            public final static String FILE = "file";
            public final static String CONTENT = "content";
            public final static String SIZE = "size";
        }

        public static class VocabWord {
            public static final String TABLE = "VocabWord";
            public static final String SERVER_ID = "serverId";
            public static final String LESSON_ID = "lessonId";
            public static final String RUSSIAN = "russian";
            public static final String ENGLISH = "english";
            public static final String SOURCE = "source";
            public static final String MEDIA_ID = "mediaId";
            public static final String IMAGE_ID = "imageId";
            public static final String LEVEL = "level";
            public static final String IS_IMAGE = "isImage";
            public static final String TRANSCRIPTION = "transcription";

            public static final String CORRECT_ATTEMPT = "correctAttempts";
            public static final String LAST_CORRECT_CHARACTER = "lastCorrectCharacter";
        }

        public static class VocabWordGroup {
            public static final String TABLE = "VocabWordGroup";
            public static final String SERVER_ID = "serverId";
            public static final String TOPIC_ID = "topicId";
            public static final String NAME = "name";
            public static final String EXAMPLES_ID_ARRAY_STR = "examplesIdArrayStr";

        }

        public static class SentenceSplit {
            public static final String TABLE = "SentenceSplit";
            public final static String ENG_SERVER_ID = "engServerId";
            public final static String WORD = "word";
            public final static String NUMBER_POSITION = "numberPosition";
            public final static String MP3_ID = "mp3Id";
            public static final String IMAGE_ID = "imageId";
            public final static String COMMENT = "comment";
            public final static String TYPE_STR = "typeStr";
        }


        public static class SentenceEng {
            public static final String TABLE = "SentenceEng";
            public final static String SERVER_ID = "serverId";
            public final static String SERVER_ID_2 = "serverId2";
            public final static String VALUE = "value";
            public final static String CONFORMITY = "conformity";
            public final static String MP3_ID = "mp3Id";
            public static final String IMAGE_ID = "imageId";
            public final static String RUS_ID = "rusId";
        }


        public static class SentenceRus {
            public static final String TABLE = "SentenceRus";
            public final static String SERVER_ID = "serverId";
            public final static String GROUP_ID = "groupId";
            public final static String ENG_ARR_STR = "engArrStr";
            public static final String TOPIC_ID = "topicId";
            public static final String VALUE = "value";
            public static final String TEXT = "text";
        }

        //группа для объеденения

        public static class SentenceGroup {
            public static final String TABLE = "SentenceGroup";
            public final static String SERVER_ID = "serverId";
            public final static String TOPIC_ID = "topicId";
            public final static String NAME = "name";
        }

        public static class NotCompleteExercise {
            public static final String TABLE = "NotCompleteExercise";
            public final static String SERVER_ID = "serverId";
            public static final String EXERCISE_VALUE_ID = "exerciseValueId";
            public static final String COMPLETE = "complete";
            public static final String VALUE_TYPE_STR = "valueTypeStr";
        }


        /**
         * Has no SERVER_ID entry, matching the property list in createValueEntity.
         */
        public static class ExerciseValue {
            public static final String TABLE = "ExerciseValue";
            public final static String SOURCE = "source";
            public final static String GROUP = "group";
            public final static String DESC = "desc";
            public final static String TEXT = "text";
            public final static String INT_ARRAY_STR = "intArrayStr";
            public final static String LESSON_CONTENT_ID = "lessonContentId";
            public final static String COMPLETE_WORD_COUNT = "completeWordCount";
            public final static String STATUS_STR = "statusStr";
            public final static String STATUS_OLD = "statusOld";
        }

        /**
         * The constants appear here in the same order as createLessonContentEntity adds them, but
         * only the order of the add calls decides the property order.
         */
        public static class LessonContent {
            public static final String TABLE = "LessonContent";
            public final static String TYPE_STR = "typeStr";
            public final static String ORDER = "order";
            public static final String LESSON_ID = "lessonId";
            public static final String IMAGE_ID = "imageId";
            public static final String VISIBLE = "visible";
            public static final String IN_THE_END = "inTheEnd";
            public final static String COMPLETE_COUNT = "completeCount";
            public final static String MAX_COUNT = "maxCount";
            public final static String IS_AUDIO = "isAudio";
            public final static String IS_VIDEO = "isVideo";
            public static final String SRC = "src";
            public static final String HTML = "html";

        }

        public static class Lesson {
            public final static String TABLE = "Lesson";
            public final static String SERVER_ID = "serverId";
            public final static String POS = "pos";
            public final static String VISIBLE = "visible";
            public final static String WEEK_NUMBER = "weekNumber";
            public static final String NAME = "name";
        }


        public static class CacheSound {
            public static final String TABLE = "CacheSound";
            public final static String SERVER_ID = "serverId";
            public final static String TOPIC_ID = "topicId";
            public static final String NUMBER_ID = "numberId";
            public static final String PATH = "path";
        }

        /**
         * SERVER_ID is added with addIntProperty in createWeekEntity, whereas the serverId of the
         * other entities is a long.
         */
        public static class Week {
            public static final String TABLE = "Week";
            public final static String SERVER_ID = "serverId";
            public final static String STATUS_STR = "statusStr";
            public final static String WEEK_NUMBER = "weekNumber";
            public final static String NAME = "name";
            public final static String STATUS_DESCRIPTION = "statusDescription";
            public final static String ALL_EXERCISE_COUNT = "allExerciseCount";
            public final static String COMPLETE_EXERCISE_COUNT = "completeExerciseCount";
            public final static String TIME = "time";
            public final static String BUY = "buy";
        }


        /**
         * Only two properties besides the id: name and date. createExceptionWordEntity adds date
         * first.
         */
        public static class ExceptionWord {
            public static final String TABLE = "ExceptionWord";
            public final static String NAME = "name";
            public final static String DATE = "date";
        }
    }

}
