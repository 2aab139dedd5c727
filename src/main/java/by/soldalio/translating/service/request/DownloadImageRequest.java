/*
 * Looks up the image records for a list of vocabulary words, stores them, then downloads each
 * image file. loadDataFromNetwork groups the words' non-zero image ids into comma-separated
 * batches, and getPart fetches and parses each batch. ImageDBService saves the combined list, then
 * downloadFile fetches each file into local storage while a progress event is posted per image.
 * Losing the connection stops the downloads and posts ErrorWeekEvent for weekNumber.
 */
package by.soldalio.translating.service.request;

import android.util.Log;

import by.soldalio.translating.dao.model.Image;
import by.soldalio.translating.dao.model.VocabWord;
import by.soldalio.translating.event.ErrorWeekEvent;
import by.soldalio.translating.event.UpdateDialogEvent;
import by.soldalio.translating.gson.ImageDeserializer;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.ImageDBService;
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

public class DownloadImageRequest extends RetrofitSpiceRequest<List<Image>, MediaRestService> {
    private List<VocabWord> mVocabWords;
    private LogsUtil logsUtil;
    private int weekNumber;
    private ImageDBService mImageDBService;
    private String token;

    public DownloadImageRequest(List<VocabWord> vocabWords, int weekNumber, String token) {
        super(((Class<List<Image>>) (Class<?>) List.class), MediaRestService.class);
        mImageDBService = DaoServiceFactory.getInstance().getService(ImageDBService.class);
        this.logsUtil = LogsUtil.getInstance();
        this.mVocabWords = vocabWords;
        this.weekNumber = weekNumber;
        this.token = token;
    }

    @Override
    public List<Image> loadDataFromNetwork() {
        List<Image> images = new ArrayList<>();
        StringBuilder imageIdBuilder = new StringBuilder();
        // Image ids are requested in parts of roughly a tenth of the word list
        int step = mVocabWords.size() / 10;
        // indexPart counts flushed batches, and the first non-zero word whose index exceeds
        // indexPart * step closes the current batch, itself included. With 25 words step is 2, so
        // indexes 0-3 form the first request and 4-5 the next. With fewer than ten words step is
        // 0, and each word after index 0 is sent alone.
        int indexPart = 1;
        VocabWord vocabWord;
        for (int i = 0; i < mVocabWords.size(); i++) {
            vocabWord  = mVocabWords.get(i);
            // A null id is written back as 0 on the caller's word object and then skipped like a
            // real zero. Skipped words never advance indexPart, so after a run of zeros, single-id
            // batches follow until i falls back under the boundary.
            if (vocabWord.getImageId() == null) {
                vocabWord.setImageId(0L);
            }
            if (vocabWord.getImageId() == 0) continue;
            if (i > indexPart * step) {
                indexPart++;

                imageIdBuilder.append("," + vocabWord.getImageId());
                // replaceFirst drops the comma each append puts in front, turning ",12,15" into
                // "12,15".
                images.addAll(getPart(imageIdBuilder.toString().replaceFirst(",", "")));
                imageIdBuilder = new StringBuilder();
            } else {
                imageIdBuilder.append("," + vocabWord.getImageId());
            }
        }
        // Sends the ids left after the loop. This is an empty string when the last non-zero word
        // closed a batch or no word had an image.
        images.addAll(getPart(imageIdBuilder.toString().replaceFirst(",", "")));
        // Rows are saved before any file is fetched. downloadFile deletes a row again only when
        // its download throws IOException.
        mImageDBService.saveAll(images);

        for (Image image : images) {
            EventBus.getDefault().post(new UpdateDialogEvent("[4/7] Downloading images...", images.size(), images.indexOf(image) + 1));
            // The connection is checked before every file. On loss the list is still returned,
            // including images that were never downloaded.
            if (!NetworkUtil.isNetworkConnection(LogsUtil.getInstance().getContext())) {
                EventBus.getDefault().post(new ErrorWeekEvent(weekNumber));
                break;
            }
            downloadFile(image.getServerId(), image.getFile());
        }

        return images;
    }


    private List<Image> getPart(String imageIds) {
        List<Image> images = new ArrayList<>();
        Response response = getService().getImageList(token, 19101810, imageIds);
        Type collectionType = new TypeToken<List<Image>>() {
        }.getType();
        try {
            // Parsing into a JSONArray first makes a body that is not a JSON array raise
            // JSONException. That, or a read error, leaves the empty list, so the batch adds
            // nothing.
            JSONArray jsonObject = new JSONArray(ResponseUtil.getStringFromInputStream(response.getBody().in()));
            Gson gson = new GsonBuilder().registerTypeAdapter(Image.class, new ImageDeserializer()).create();
            images = gson.fromJson(jsonObject.toString(), collectionType);
        } catch (JSONException | IOException e) {
            Log.e(DownloadImageRequest.class.getSimpleName(), e.getMessage(), e);
        }
        return images;
    }


    /**
     * Rejects absolute paths and any ".." segment, splitting on either slash. "img/a.png" passes,
     * while "/a.png" and "img/../a.png" do not.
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
            logsUtil.log("DownloadImagesRequest (downloadFile)-> " + absolutePath, false);

            // An existing local file is reused, so running the request again downloads only the
            // files that are missing.
            if (!StorageManager.fileExists(source)) {
                DownloadUtil.downloadFile(absolutePath, StorageManager.createFile(source).getAbsolutePath());
            }
            LogsUtil.getInstance().log(absolutePath + " ------------------ COMPLITE", false);
        } catch (IOException e) {
            Log.e(DownloadImageRequest.class.getSimpleName(), e.getMessage(), e);
            logsUtil.log("DownloadImagesRequest (Error downloadFile)-> " + absolutePath, false);
            StorageManager.deleteFile(source);
            mImageDBService.deleteByServerId(id);
        }
    }
}
