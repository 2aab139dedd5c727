/*
 * Collects the audio ids of each sentence group's English sentences and their splits, fetches
 * their Media records with one request per group, then downloads every file. Ids are de-duplicated
 * across all groups through a shared list, so a file used by several sentences is requested once.
 * getMedias saves each group's records as it parses them. downloadFile then fetches the files
 * while posting "[7/7]" progress, and a lost connection posts ErrorWeekEvent and stops the loop.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.Media;
import by.soldalio.translating.dao.model.SentenceEng;
import by.soldalio.translating.dao.model.SentenceGroup;
import by.soldalio.translating.dao.model.SentenceSplit;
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

public class DownloadMP3SplitRequest extends RetrofitSpiceRequest<List<Media>, MediaRestService> {
    private List<SentenceGroup> mSentenceGroups;
    private int weekNumber;
    private MediaDBService mMediaDBService;
    private String token;

    public DownloadMP3SplitRequest(List<SentenceGroup> sentenceGroups, int weekNumber, String token) {
        super(((Class<List<Media>>) (Class<?>) List.class), MediaRestService.class);
        mMediaDBService = DaoServiceFactory.getInstance().getService(MediaDBService.class);
        this.mSentenceGroups = sentenceGroups;
        this.weekNumber = weekNumber;
        this.token = token;
    }

    /**
     * Adds each split's non-zero mp3 id to both lists unless it has already been seen. Null split
     * ids are written back as 0 on the split and skipped. listId gathers the current group's new
     * ids, and newListMp3Id holds every id seen so far.
     */
    private void initSecondListMp3(List<Long> listId, List<Long> newListMp3Id, SentenceEng sentenceEng) {
        for (SentenceSplit sentenceSplit : sentenceEng.getSplits()) {
            if (sentenceSplit.getMp3Id() == null) {
                sentenceSplit.setMp3Id(0L);
            }
            if (sentenceSplit.getMp3Id() == 0) continue;
            // The empty-list branch and the contains check add ids the same way, since an empty
            // list cannot already contain the id.
            if (!newListMp3Id.isEmpty()) {
                if (!newListMp3Id.contains(sentenceSplit.getMp3Id())) {
                    newListMp3Id.add(sentenceSplit.getMp3Id());
                    listId.add(sentenceSplit.getMp3Id());
                }
            } else {
                newListMp3Id.add(sentenceSplit.getMp3Id());
                listId.add(sentenceSplit.getMp3Id());
            }
        }
    }

    /**
     * Adds the sentence's own mp3 id when it has not been seen yet. Only null is skipped here:
     * unlike the split ids, an id of 0 is added and requested.
     */
    private void initFirstListMp3(List<Long> listId, List<Long> newListMp3Id, SentenceEng sentenceEng) {
        if (sentenceEng.getMp3Id() == null) {
            return;
        }
        if (!newListMp3Id.isEmpty()) {
            if (!newListMp3Id.contains(sentenceEng.getMp3Id())) {
                newListMp3Id.add(sentenceEng.getMp3Id());
                listId.add(sentenceEng.getMp3Id());
            }
        } else {
            newListMp3Id.add(sentenceEng.getMp3Id());
            listId.add(sentenceEng.getMp3Id());
        }
    }

    @Override
    public List<Media> loadDataFromNetwork() {
        List<Media> media = new ArrayList<>();
        // Ids already requested across all groups, so each file is fetched once
        List<Long> newListMp3Id = new ArrayList<>();
        for(SentenceGroup group : mSentenceGroups) {
            StringBuilder mp3BuilderId = new StringBuilder();
            // Holds only the ids new to this group. A group whose ids all appeared earlier yields
            // an empty id string.
            List<Long> listId = new ArrayList<>();
            for (SentenceEng sentence : group.getSentenceEngList()) {
                // The sentence's own id goes first, then its splits, so the request lists ids in
                // sentence order.
                initFirstListMp3(listId, newListMp3Id, sentence);
                initSecondListMp3(listId, newListMp3Id, sentence);
            }

            for (int k = 0; k < listId.size(); k++) {
                mp3BuilderId.append("," + listId.get(k));
            }
            String finalString = mp3BuilderId.toString().replaceFirst(",", "");
            try {
                // Any exception in one group's fetch is logged and the loop moves on, so the other
                // groups still load.
                media.addAll(getMedias(finalString));
            } catch (Exception ex) {
                Log.e(DownloadMP3SplitRequest.class.getSimpleName(), ex.getMessage(), ex);
            }
        }
        if (!media.isEmpty()) {
            LogsUtil.getInstance().log("Size downloading file -> " + media.size(), false);
        }
        // Downloads start only after every group has been fetched and saved.
        for (Media item : media) {
            EventBus.getDefault().post(new UpdateDialogEvent("[7/7] Downloading group audio...", media.size(), media.indexOf(item) + 1));
            // The connection is checked before each file. On loss the remaining files are skipped,
            // but the full list is still returned.
            if (!NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                break;
            }
            downloadFile(item.getServerId(), item.getFile());
        }
        return media;
    }


    /**
     * Unlike the word-based requests, saving happens here for each batch. It runs even when
     * parsing failed, in which case it is called with the empty list.
     */
    private List<Media> getMedias(String finalString) {
        List<Media> media = new ArrayList<>();
        Response response = getService().getMP3List(token, 19101810, finalString);
        Type collectionType = new TypeToken<List<Media>>() {
        }.getType();
        try {
            // A body that is not a JSON array raises JSONException and leaves the empty list.
            JSONArray jsonObject = new JSONArray(ResponseUtil.getStringFromInputStream(response.getBody().in()));
            Gson gson = new GsonBuilder().registerTypeAdapter(Media.class, new MediaDeserializer()).create();
            media = gson.fromJson(jsonObject.toString(), collectionType);
        } catch (JSONException | IOException e) {
            Log.e(DownloadMP3SplitRequest.class.getSimpleName(), e.getMessage(), e);
        }
        mMediaDBService.saveAll(media);
        return media;
    }


    /**
     * Returns true only for non-absolute paths with no ".." segment under / or \. For example,
     * "s/1.mp3" passes but "s/../1.mp3" does not.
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

    protected void downloadFile(long id ,String source) {
        if (source == null || source.isEmpty() || !isRelativeName(source)) {
            return;
        }
        String absolutePath = "http://media-host.example/" + source;
        try {
            // Stored under the server name without its four-character extension
            String localPath = source.substring(0, source.length() - 4);
            // For example, "s/1.mp3" is looked up locally as "s/1". An existing file is not
            // downloaded again, and only the completion line is logged.
            if (!StorageManager.fileExists(localPath)) {
                LogsUtil.getInstance().log("Downloading .... id->" + id + "    PATH->" + source, false);
                DownloadUtil.downloadFile(absolutePath, StorageManager.createFile(localPath).getAbsolutePath());
            }
            LogsUtil.getInstance().log(absolutePath + " ------------------ COMPLITE", false);
        } catch (IOException e) {
            Log.e(DownloadMP3SplitRequest.class.getSimpleName(), e.getMessage(), e);
            LogsUtil.getInstance().log(absolutePath + " ------------------ ERROR " + e.getMessage(), false);
            // On I/O failure, the local file (the server name without its extension) is deleted
            // along with the row for this server id.
            StorageManager.deleteFile(source.substring(0, source.length() - 4));
            // The row is removed so that no record remains for a file this run failed to store.
            mMediaDBService.deleteByServerId(id);
        }
    }


}
