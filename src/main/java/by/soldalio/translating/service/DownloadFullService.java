/*
 * Downloads one week of course data as a chain of asynchronous requests and stores each result
 * through the DB services. onStartCommand reads the week number from the intent and starts the
 * chain. Each step starts from the previous step's success callback, in this order: lessons,
 * vocabulary words, word audio, images, exercise word groups, sentence groups, sentence audio.
 * Before each step the network is checked. A lost connection or a failed request marks the week
 * NOT_LOADED, broadcasts paramFinish, posts an ErrorWeekEvent and stops the service.
 */
package by.soldalio.translating.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import by.soldalio.translating.Constants;
import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Image;
import by.soldalio.translating.dao.model.Lesson;
import by.soldalio.translating.dao.model.LessonContent;
import by.soldalio.translating.dao.model.Media;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceRus;
import by.soldalio.translating.dao.model.SentenceSplit;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.dao.model.VocabWordGroup;
import by.soldalio.translating.dao.model.Week;
import by.soldalio.translating.event.ErrorWeekEvent;
import by.soldalio.translating.model.LessonContentType;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.LessonContentDBService;
import by.soldalio.translating.service.db.LessonDBService;
import by.soldalio.translating.service.db.SentenceEngDBService;
import by.soldalio.translating.service.db.SentenceGroupDBService;
import by.soldalio.translating.service.db.SentenceRusDBService;
import by.soldalio.translating.service.db.SentenceSplitDBService;
import by.soldalio.translating.service.db.VocabWordDBService;
import by.soldalio.translating.service.db.VocabWordGroupDBService;
import by.soldalio.translating.service.db.WeekDBService;
import by.soldalio.translating.service.request.DownloadImageRequest;
import by.soldalio.translating.service.request.DownloadMP3Request;
import by.soldalio.translating.service.request.DownloadMP3SplitRequest;
import by.soldalio.translating.service.request.LessonsForWeekRequest;
import by.soldalio.translating.service.request.SentenceGroupRequest;
import by.soldalio.translating.service.request.VocabWordForContentRequest;
import by.soldalio.translating.service.request.VocabWordGroupForContentRequest;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.Settings;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DownloadFullService extends Service {

    /**
     * Week number taken from the start intent; every broadcast sent by updateAdapter carries it.
     */
    private int weekNumber;

    /**
     * Runs the REST requests through TranslatingSpiceService; it is started in onCreate and told
     * to stop in onDestroy.
     */
    protected SpiceManager mSpiceManager = new SpiceManager(TranslatingSpiceService.class);

    private LogsUtil logsUtil = LogsUtil.getInstance();

    private WeekDBService mWeekDBService;
    private LessonDBService mLessonDBService;
    private VocabWordDBService mVocabWordDBService;
    private VocabWordGroupDBService mVocabWordGroupDBService;
    private SentenceGroupDBService mSentenceGroupDBService;
    private SentenceRusDBService mSentenceRusDBService;
    private SentenceEngDBService mSentenceEngDBService;
    private SentenceSplitDBService mSentenceSplitDBService;
    private LessonContentDBService mLessonContentDBService;

    /**
     * Cached list of all weeks, read again from the database after each status change.
     */
    protected List<Week> weeks;

    private Settings settings;

    /**
     * Per week number, set to false when a download fails, when a week has no lessons, or when its
     * status becomes LOADING.
     */
    private HashMap<Integer, Boolean> loadingMap = new HashMap<>();
    /**
     * Week being loaded, picked from weeks by initCorrectWeek; the error path and the
     * empty-lessons path write its status through this object rather than reading the week again
     * by number.
     */
    protected Week week;

    /**
     * Fetches every DB service from the shared factory; called on each start command, before any
     * of them is used.
     */
    private void initServices() {
        mWeekDBService = DaoServiceFactory.getInstance().getService(WeekDBService.class);
        mLessonDBService = DaoServiceFactory.getInstance().getService(LessonDBService.class);
        mVocabWordDBService = DaoServiceFactory.getInstance().getService(VocabWordDBService.class);
        mVocabWordGroupDBService = DaoServiceFactory.getInstance().getService(VocabWordGroupDBService.class);
        mSentenceGroupDBService = DaoServiceFactory.getInstance().getService(SentenceGroupDBService.class);
        mSentenceRusDBService = DaoServiceFactory.getInstance().getService(SentenceRusDBService.class);
        mSentenceEngDBService = DaoServiceFactory.getInstance().getService(SentenceEngDBService.class);
        mSentenceSplitDBService = DaoServiceFactory.getInstance().getService(SentenceSplitDBService.class);
        mLessonContentDBService = DaoServiceFactory.getInstance().getService(LessonContentDBService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settings = Settings.getInstance(this.getApplicationContext());

        // The SpiceManager must be started before execute is called, and execute is first reached
        // from onStartCommand.
        mSpiceManager.start(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mSpiceManager.shouldStop();

        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logsUtil.init(getApplicationContext());
        initServices();

        // START_STICKY lets the system restart the service with a null intent; in that case no
        // download starts.
        if (intent != null) {
            // Falls back to week 1 when the extra is missing.
            weekNumber = intent.getIntExtra("weekNumberService", 1);

            weeks = mWeekDBService.readAll();
            // All weeks are read and written back before the download begins; initCorrectWeek
            // searches this list, so weeks must be set first.
            mWeekDBService.saveAll(weeks);
            initCorrectWeek(weekNumber);
            doDownloadWeek(weekNumber);
        }

        super.onStartCommand(intent, flags, startId);

        return START_STICKY;
    }

    /**
     * NotificationChannel exists only from API 26, hence the version check; the app name serves as
     * both the channel id and its visible name.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(description, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stop();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Sends the status key and week number to the screen; paramLoading marks a status change and
     * paramFinish marks the end of the chain, whether it succeeded or failed.
     */
    protected void updateAdapter(String key) {
        Intent broadcastIntent = new Intent("by.soldalio.translating.fragment.servicebackbroadcast");
        broadcastIntent.putExtra("paramStatus", key);
        broadcastIntent.putExtra("weekNumberService", weekNumber);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Saves the new status if a week with this number exists, reads the full list again and
     * broadcasts paramLoading. For example, LOADING_PROGRESS is set after lessons arrive,
     * NOT_LOADED on failure and LOADING at the end.
     */
    private void updateStatusWeek(int week, Week.Status status) {

        Week w;
        w = mWeekDBService.readByWeekNumber(week);
        if (w != null) {
            w.setStatus(status);
            mWeekDBService.saveCheck(w);
        }
        // Only the LOADING status clears the week's loadingMap entry.
        if (status.equals(Week.Status.LOADING)){
            loadingMap.put(week, false);
        }

        weeks = mWeekDBService.readAll();
        updateAdapter("paramLoading");
    }

    /**
     * Шаг 0-1. Получаем все уроки по идентификатору недели
     */
    protected void doDownloadWeek(int weekNumber) {
        // Lessons already stored for this week are removed first, so lessons from an earlier
        // download do not remain next to the new ones.
        mLessonDBService.removeWeek(weekNumber);

        // The callbacks run once the request finishes; failure goes to doDownloadWeekError and
        // success continues the chain.
        mSpiceManager.execute(new LessonsForWeekRequest(weekNumber, settings.getAuthToken()), new RequestListener<List<Lesson>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                doDownloadWeekError(weekNumber, spiceException);
            }

            @Override
            public void onRequestSuccess(List<Lesson> lessons) {
                doDownloadWeekSucces(weekNumber, lessons);
            }
        });
    }

    /**
     * Matches on the server id, not a list position; if nothing matches, week keeps its previous
     * value.
     */
    private void initCorrectWeek(int weekNumber) {
        for (Week w : weeks) {
            if (w.getServerId().equals(weekNumber)) {
                week = w;
                break;
            }
        }
    }


    /**
     * Saves the lessons, sets the progress status and gathers every lesson's content. With a
     * connection it then starts the vocabulary step.
     */
    private void doDownloadWeekSucces(int weekNumber, List<Lesson> lessons) {
        mLessonDBService.saveAll(lessons);

        // With no lessons the week is reset (NOT_LOADED, time 0) and paramFinish is sent. The
        // method still continues, and the empty content list below sets NOT_LOADED again and
        // returns.
        if (lessons.isEmpty()) {
            week.setStatus(Week.Status.NOT_LOADED);
            week.setTime(0L);
            mWeekDBService.saveCheck(week);
            loadingMap.put(weekNumber, false);
            weeks = mWeekDBService.readAll();
            updateAdapter("paramFinish");
            LogsUtil.getInstance().log("Error weeks size!");
        } else {
            updateStatusWeek(weekNumber, Week.Status.LOADING_PROGRESS);
        }

        // создаем список контента из уроков
        List<LessonContent> lessonContents = new ArrayList<>();

        for (Lesson lesson : lessons) {
            lessonContents.addAll(lesson.getLessonContents());
        }

        //Если контента нет, то выходим
        if (lessonContents.isEmpty()) {
            updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);
            return;
        }

        // Being offline is treated like a failed request and goes through doDownloadWeekError with
        // a NoNetworkException.
        if (NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
            loadVocabWords(lessonContents, weekNumber);
        } else {
            doDownloadWeekError(weekNumber, new NoNetworkException());
        }
    }

    /**
     * Shared failure end: marks the week NOT_LOADED through the week field, broadcasts
     * paramFinish, posts ErrorWeekEvent for listeners and stops the service.
     */
    private void doDownloadWeekError(int weekNumber, SpiceException e) {
        week.setStatus(Week.Status.NOT_LOADED);
        mWeekDBService.saveCheck(week);
        loadingMap.put(weekNumber, false);
        updateAdapter("paramFinish");
        LogsUtil.getInstance().log("Error downloading weeks! " + e.toString());
        EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
        stop();
    }

    /**
     *  Шаг 1. Скачиваем все слова из всех уроков
     */
    private void loadVocabWords(List<LessonContent> list, int weekNumber) {

        LogsUtil.getInstance().log("[2/7] Downloading words...");
        // Words are requested for all gathered content at once; the same content list is passed
        // down to the exercise and sentence steps.
        mSpiceManager.execute(new VocabWordForContentRequest(list, settings.getAuthToken()), new RequestListener<List<VocabWord>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);
                LogsUtil.getInstance().log("Error downloading words! " + spiceException.toString());
                updateAdapter("paramFinish");
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                stop();
            }

            @Override
            public void onRequestSuccess(List<VocabWord> vocabWords) {
                // Words are saved before the audio step, which receives the same word list.
                mVocabWordDBService.saveAll(vocabWords);
                if (NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
                    loadMP3Words(vocabWords, list, weekNumber);
                } else {
                    doDownloadWeekError(weekNumber, new NoNetworkException());
                }
            }
        });
    }

    private void loadMP3Words(List<VocabWord> vocabWords, List<LessonContent> list, int weekNumber) {
        LogsUtil.getInstance().log("[3/7] Downloading words audio...");
        // Audio is requested for the words under this week number; on success the same word list
        // goes on to the image step.
        mSpiceManager.execute(new DownloadMP3Request(vocabWords, weekNumber, settings.getAuthToken()), new RequestListener<List<Media>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);
                LogsUtil.getInstance().log("Error downloading words audio! " + spiceException.toString());
                updateAdapter("paramFinish");
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                stop();
            }

            @Override
            public void onRequestSuccess(List<Media> media) {
                if (NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
                    loadImages(vocabWords, list, weekNumber);
                } else {
                    doDownloadWeekError(weekNumber, new NoNetworkException());
                }
            }
        });
    }

    private void loadImages(List<VocabWord> vocabWords, List<LessonContent> list, int weekNumber) {
        LogsUtil.getInstance().log("[4/7] Downloading images...");
        // Images use the same word list; on success the chain moves on to exercise word groups for
        // the content list.
        mSpiceManager.execute(new DownloadImageRequest(vocabWords, weekNumber, settings.getAuthToken()), new RequestListener<List<Image>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);
                LogsUtil.getInstance().log("Error downloading words audio! " + spiceException.toString());
                updateAdapter("paramFinish");
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                stop();
            }

            @Override
            public void onRequestSuccess(List<Image> media) {
                if (NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
                    loadExercise(list, weekNumber);
                } else {
                    doDownloadWeekError(weekNumber, new NoNetworkException());
                }
            }

        });
    }

    /**
     * Шаг 2. Скачиваем все слова к упражнениям
     */
    private void loadExercise(List<LessonContent> list, int weekNumber) {
        LogsUtil.getInstance().log("[5/7] Downloading exercises...");
        // Word groups are requested for the content list gathered from the lessons.
        mSpiceManager.execute(new VocabWordGroupForContentRequest(list, settings.getAuthToken()), new RequestListener<List<VocabWordGroup>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                loadExerciseError(weekNumber, spiceException);
            }

            @Override
            public void onRequestSuccess(List<VocabWordGroup> vocabWordGroups) {
                loadExerciseSuccess(weekNumber, list, vocabWordGroups);
            }
        });
    }

    /**
     * Saves the exercise word groups and sets the maximum count of each EX1, EX2 and EX4 content
     * item to the size of its word group. It then moves on to sentence groups.
     */
    private void loadExerciseSuccess(int weekNumber, List<LessonContent> list, List<VocabWordGroup> vocabWordGroups) {
        // With no word groups, the sentence step starts at once without a network check, and
        // paramFinish is broadcast after that request is queued.
        if (vocabWordGroups.isEmpty()) {
            loadSentenceGroup(list, weekNumber);
            LogsUtil.getInstance().log("Error exercises size!");
            updateAdapter("paramFinish");
            return;
        }
        mVocabWordGroupDBService.saveAll(vocabWordGroups);

        List<String> type = new ArrayList<>();
        type.add(LessonContentType.EX1.name());
        type.add(LessonContentType.EX2.name());
        type.add(LessonContentType.EX4.name());

        // Content is read again from the database by this week's lesson ids, so it reflects the
        // lessons saved in the first step.
        List<Long> listId = mLessonDBService.getLessonListId(weekNumber);
        List<LessonContent> listContent = mLessonContentDBService.readListLessonType(listId, type);
        List<Long> listLong = new ArrayList<>();
        for (int i = 0; i < listContent.size(); i++) {
            // An item with no value has no group and is skipped.
            if (listContent.get(i).getValue() != null) {
                listLong.add(listContent.get(i).getValue().getGroup());
            }
        }

        // Counts are queried only when at least one group id was found.
        if( !listLong.isEmpty() ){
            initMaxPrm(listContent, listLong);
            mLessonContentDBService.saveAll(listContent);
        }

        if (NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
            loadSentenceGroup(list, weekNumber);
        } else {
            doDownloadWeekError(weekNumber, new NoNetworkException());
        }
    }

    /**
     * Looks up word counts per group id and copies each count onto the matching content item.
     * Items whose group has no count keep their current maxCount. Example: content in group 7 with
     * map {7=12} gets maxCount 12.
     */
    private void initMaxPrm(List<LessonContent> listContent, List<Long> listLong){
        Map<Long, Integer> map = mVocabWordGroupDBService.getVocabWordsListCount(listLong);
        for (int i = 0; i < listContent.size(); i++) {
            if (listContent.get(i).getValue() != null) {
                Integer count = map.get(listContent.get(i).getValue().getGroup());
                if (count != null){
                    listContent.get(i).setMaxCount(count);
                }
            }
        }
    }

    private void loadExerciseError(int weekNumber, SpiceException e) {
        // Same end as the other failures, except that the status goes through updateStatusWeek,
        // which reads the week by number and sends paramLoading before paramFinish.
        updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);
        LogsUtil.getInstance().log("Error downloading exercises! " + e.toString());
        updateAdapter("paramFinish");
        EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
        stop();
    }

    /**
     * Шаг 3-1. Отправляем запрос для получения инфы по преложениям
     */
    private void loadSentenceGroup(List<LessonContent> list, int weekNumber) {

        LogsUtil.getInstance().log("[6/7] Downloading group...");
        // Sentence groups are requested for the same content list gathered from the lessons.
        mSpiceManager.execute(new SentenceGroupRequest(list, settings.getAuthToken()), new RequestListener<List<SentenceGroup>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                loadSentenceGroupError(weekNumber, spiceException);
            }

            @Override
            public void onRequestSuccess(List<SentenceGroup> sentenceGroups) {
                loadSentenceGroupSuccess(weekNumber, sentenceGroups);
            }
        });
    }

    private void loadSentenceGroupError(int weekNumber, SpiceException e) {
        updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);
        LogsUtil.getInstance().log("Error downloading group! " + e.toString());
        updateAdapter("paramFinish");
        EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
        stop();
    }

    private void loadSentenceGroupSuccess(int weekNumber, List<SentenceGroup> sentenceGroups) {
        // An empty result ends the chain as a success: status LOADING, completion logged,
        // paramFinish sent, service stopped.
        if (sentenceGroups.isEmpty()) {
            updateStatusWeek(weekNumber, Week.Status.LOADING);
            LogsUtil.getInstance().log("Error group size!");
            LogsUtil.getInstance().log(Constants.COMPLETE_TEXT);
            updateAdapter("paramFinish");
            stop();
            return;
        }

        mSentenceGroupDBService.saveAll(sentenceGroups);

        // собираем предложения и их разбиения из групп
        List<SentenceRus> sentenceRusList = new ArrayList<>();
        List<SentenceEng> sentenceEngList = new ArrayList<>();
        List<SentenceSplit> sentenceSplitList = new ArrayList<>();

        // Flattens the groups into three lists so each type can be saved in one call: Russian
        // sentences, English sentences, and the splits of each English sentence.
        for (SentenceGroup sentenceGroup : sentenceGroups) {
            sentenceRusList.addAll(sentenceGroup.getSentenceRusList());
            sentenceEngList.addAll(sentenceGroup.getSentenceEngList());
            for (SentenceEng sentenceEng : sentenceGroup.getSentenceEngList()) {
                sentenceSplitList.addAll(sentenceEng.getSplits());
            }
        }

        mSentenceRusDBService.saveAll(sentenceRusList);
        mSentenceEngDBService.saveAll(sentenceEngList);
        mSentenceSplitDBService.saveAll(sentenceSplitList);

        // Sentence exercises are EX3, EX5, EX6 and EX7; their maximum count is the number of
        // Russian sentences in the content's group.
        List<String> type = new ArrayList<>();
        type.add(LessonContentType.EX3.name());
        type.add(LessonContentType.EX5.name());
        type.add(LessonContentType.EX6.name());
        type.add(LessonContentType.EX7.name());

        List<Long> listId = mLessonDBService.getLessonListId(weekNumber);
        List<LessonContent> listContent = mLessonContentDBService.readListLessonType(listId, type);
        List<Long> listLong = new ArrayList<>();
        for (int i = 0; i < listContent.size(); i++) {
            listLong.add(listContent.get(i).getValue().getGroup());
        }

        if( !listLong.isEmpty() ){
            // установка максимального количества объектов для упражнений
            Map<Long, Integer> map = mSentenceGroupDBService.getSentenceRusListCount(listLong);
            for (int j = 0; j < listContent.size(); j++) {
                // Example: content in group 3 with map {3=5} gets maxCount 5; a group absent from
                // the map keeps the old value.
                Integer count = map.get(listContent.get(j).getValue().getGroup());
                if (count != null){
                    listContent.get(j).setMaxCount(count);
                }
            }

            mLessonContentDBService.saveAll(listContent);
        }

        if (NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
            loadMP3Split(sentenceGroups, weekNumber);
        } else {
            doDownloadWeekError(weekNumber, new NoNetworkException());
        }
    }


    /**
     * Шаг 3-2. Загружаем Media файлы для групп предложений
     */
    private void loadMP3Split(List<SentenceGroup> list, int weekNumber) {
        LogsUtil.getInstance().log("[7/7] Downloading group audio...");
        // Audio for sentence splits is the last request; its success sets the final LOADING
        // status.
        mSpiceManager.execute(new DownloadMP3SplitRequest(list, weekNumber, settings.getAuthToken()), new RequestListener<List<Media>>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                updateStatusWeek(weekNumber, Week.Status.NOT_LOADED);

                LogsUtil.getInstance().log("Error downloading group audio! " + spiceException.toString());
                updateAdapter("paramFinish");
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                stop();
            }

            @Override
            public void onRequestSuccess(List<Media> media) {
                updateStatusWeek(weekNumber, Week.Status.LOADING);
                LogsUtil.getInstance().log(Constants.COMPLETE_TEXT);
                updateAdapter("paramFinish");
                stop();
            }
        });
    }

    private class AudioAttributes {

    }

    /**
     * Stops the service through an explicit intent for its runtime class, which leads to
     * onDestroy; onDestroy also calls this method.
     */
    private void stop() {
        Intent stopIntent = new Intent(this, DownloadFullService.this.getClass());
        stopService(stopIntent);
    }
}
