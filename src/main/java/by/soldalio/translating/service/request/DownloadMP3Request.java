/*
 * Fetches the audio records for a list of vocabulary words and downloads each MP3.
 * loadDataFromNetwork groups the words' non-zero media ids into comma-separated batches, and
 * getPart requests and parses each batch into Media records. MediaDBService saves them all, then
 * downloadFile stores each file locally while posting "[3/7]" progress events. A lost connection
 * ends the download loop and posts ErrorWeekEvent for weekNumber, but the saved records and the
 * full list remain.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.Media;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.event.ErrorWeekEvent;
import by.soldalio.translating.event.UpdateDialogEvent;
import by.soldalio.translating.gson.MediaDeserializer;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.MediaDBService;
import by.soldalio.translating.service.query.net.rest.MediaRestService;
import by.soldalio.translating.util.DownloadUtil;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.NetworkUtil;
import by.soldalio.translating.util.ResponseUtil;
import by.soldalio.translating.util.StorageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.client.Response;

public class DownloadMP3Request  extends RetrofitSpiceRequest<List<Media>, MediaRestService> {
    private List<VocabWord> mVocabWords;
    private LogsUtil logsUtil;
    private int weekNumber;
    private MediaDBService mMediaDBService;
    private String token;

    public DownloadMP3Request(List<VocabWord> vocabWords, int weekNumber, String token) {
        super(((Class<List<Media>>) (Class<?>) List.class), MediaRestService.class);
        mMediaDBService = DaoServiceFactory.getInstance().getService(MediaDBService.class);
        this.logsUtil = LogsUtil.getInstance();
        this.mVocabWords = vocabWords;
        this.weekNumber = weekNumber;
        this.token = token;
    }

    @Override
    public List<Media> loadDataFromNetwork() {
        List<Media> media = new ArrayList<>();
        StringBuilder mediaIdBuilder = new StringBuilder();
        // Media ids are requested in parts of roughly a tenth of the word list
        int step = mVocabWords.size() / 10;
        // A batch closes at the first non-zero word whose index exceeds indexPart * step, and that
        // word is included. For example, 40 words give step 4, so indexes 0-5 make the first
        // request and 6-9 the second. Under ten words step is 0, and every word past index 0 is
        // requested alone.
        int indexPart = 1;
        VocabWord vocabWord;
        for (int i = 0; i < mVocabWords.size(); i++) {
            vocabWord  = mVocabWords.get(i);
            // Null media ids are replaced by 0 on the caller's objects, so after this call those
            // words read 0 rather than null.
            if (vocabWord.getMediaId() == null) {
                vocabWord.setMediaId(0L);
            }
            // Zero ids are skipped without advancing indexPart, so a batch may run past its
            // boundary until the next non-zero word.
            if (vocabWord.getMediaId() == 0) continue;
            if (i > indexPart * step) {
                indexPart++;

                mediaIdBuilder.append("," + vocabWord.getMediaId());
                media.addAll(getPart(mediaIdBuilder.toString().replaceFirst(",", "")));
                mediaIdBuilder = new StringBuilder();
            } else {
                mediaIdBuilder.append("," + vocabWord.getMediaId());
            }
        }
        // Flushes the remaining ids. With nothing left the string is empty and the request is
        // still sent.
        media.addAll(getPart(mediaIdBuilder.toString().replaceFirst(",", "")));
        // All records are stored before downloading, so a row exists for each file even if the
        // loop below stops early.
        mMediaDBService.saveAll(media);

        for (Media item : media) {
            // The position is 1-based, taken from indexOf, giving values 1 through media.size().
            EventBus.getDefault().post(new UpdateDialogEvent("[3/7] Downloading words audio...", media.size(), media.indexOf(item) + 1));
            if (!NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                break;
            }
            downloadFile(item.getServerId(), item.getFile());
        }

        return media;
    }

    private List<Media> getPart(String mediaIds) {
        List<Media> media = new ArrayList<>();
        Response response = getService().getMP3List(token, 19101810, mediaIds);
        Type collectionType = new TypeToken<List<Media>>() {
        }.getType();
        try {
            // The body is read in full and checked as a JSON array before Gson maps it with
            // MediaDeserializer. A JSONException or IOException yields an empty list for that
            // batch.
            JSONArray jsonObject = new JSONArray(ResponseUtil.getStringFromInputStream(response.getBody().in()));
            Gson gson = new GsonBuilder().registerTypeAdapter(Media.class, new MediaDeserializer()).create();
            media = gson.fromJson(jsonObject.toString(), collectionType);
        } catch (JSONException | IOException e) {
            Log.e(DownloadMP3SplitRequest.class.getSimpleName(), e.getMessage(), e);
        }
        return media;
    }


    /**
     * Accepts only relative paths with no ".." segment under either slash. For example, "a/b.mp3"
     * passes and "../b.mp3" fails.
     */
    private static boolean isRelativeName(String source) {
        if (new File(source).isAbsolute()) {
            return false;
        }
        for (String part : source.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    protected void downloadFile(long id, String source) {
        LogsUtil logsUtil = LogsUtil.getInstance();
        if (source == null || source.isEmpty() || !isRelativeName(source)) {
            return;
        }
        String absolutePath = "http://media-host.example/" + source;
        try {
            logsUtil.log("DownloadMP3Request (downloadFile)-> " + absolutePath, false);
            // Stored under the server name without its four-character extension
            String localPath = source.substring(0, source.length() - 4);
            // For example, the server name "audio/w1.mp3" is checked and stored locally as
            // "audio/w1". If that file exists, nothing is downloaded.
            if (!StorageManager.fileExists(localPath)) {
                DownloadUtil.downloadFile(absolutePath, StorageManager.createFile(localPath).getAbsolutePath());
            }
            LogsUtil.getInstance().log(absolutePath + " ------------------ COMPLITE", false);
        } catch (IOException e) {
            Log.e(DownloadMP3Request.class.getSimpleName(), e.getMessage(), e);
            logsUtil.log("DownloadMP3Request (Error downloadFile)-> " + absolutePath, false);
            // On I/O failure, the local file (the server name without its extension) and the row
            // with this server id are deleted.
            StorageManager.deleteFile(source.substring(0, source.length() - 4));
            // Removing the row by server id means no record remains for audio this run failed to
            // store.
            mMediaDBService.deleteByServerId(id);
        }
    }
}
