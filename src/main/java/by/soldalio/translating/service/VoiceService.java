package by.soldalio.translating.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import by.soldalio.translating.R;
import by.soldalio.translating.dao.model.Media;
import by.soldalio.translating.event.ErrorEvent;
import by.soldalio.translating.event.ReturnSpeechRecognizerEvent;
import by.soldalio.translating.event.SpeechStop;
import by.soldalio.translating.service.db.CacheSoundDBService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.service.db.MediaDBService;
import by.soldalio.translating.util.StorageManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Singleton for the app's sound. It plays the downloaded audio and the app's own sounds through
 * MediaPlayer, speaks and caches text through TextToSpeech, and runs English speech recognition,
 * whose results, errors and end go out on EventBus.
 */
public class VoiceService {

    /**
     * Called once a clip has played to its end, or at once when it cannot be played, so callers
     * can chain the next clip or start their timer.
     */
    public interface OpenListener {
        void onOpen();
    }

    /**
     * Called when text has been synthesized to a file and stored as a CacheSound, possibly off the
     * UI thread.
     */
    public interface SaveListener {
        void onSave(String path);

        void onError();
    }

    private static final String TAG = VoiceService.class.getSimpleName();

    /**
     * A recognition with no answer by then ends as a timeout.
     */
    private static final long RECOGNITION_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    private static final String TEXT_TIMEOUT = "Вас не слышно, попробуйте ещё раз";
    private static final String TEXT_NO_MATCH = "Речь не распознана, попробуйте ещё раз";

    /**
     * Folder under the storage root for synthesized sentences.
     */
    private static final String CACHE_FOLDER = "cache";

    private static VoiceService instance;

    private Context context;

    /**
     * Plays the downloaded words and sentences and the cached speech.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Plays the app's own sounds, so they can sound together with a clip.
     */
    private MediaPlayer soundPlayer;

    private TextToSpeech textToSpeech;
    private boolean isTtsReady = false;

    /**
     * Pending saveCacheSound calls by utterance id.
     */
    private final Map<String, CacheRequest> cacheRequests = new ConcurrentHashMap<>();

    private SpeechRecognizer speechRecognizer;
    private boolean isListening = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isListening) {
                return;
            }
            speechRecognizer.cancel();
            endRecognition(new ErrorEvent(TEXT_TIMEOUT, true));
        }
    };

    private VoiceService() {
    }

    public static synchronized VoiceService getInstance() {
        if (null == instance) {
            synchronized (VoiceService.class) {
                if (null == instance) {
                    instance = new VoiceService();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                isTtsReady = status == TextToSpeech.SUCCESS;
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                CacheRequest request = cacheRequests.remove(utteranceId);
                if (request == null) {
                    return;
                }
                DaoServiceFactory.getInstance().getService(CacheSoundDBService.class)
                        .saveItem(utteranceId, request.serverId, request.topicId, request.number);
                request.listener.onSave(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                CacheRequest request = cacheRequests.remove(utteranceId);
                if (request == null) {
                    return;
                }
                new File(utteranceId).delete();
                request.listener.onError();
            }
        });
    }

    public void destroy() {
        stopMedia();
        stopSpeech();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            isTtsReady = false;
        }
    }

    // ---------------------------------------------------------------- playback

    public void playMedia(long mediaId) {
        playMedia(mediaId, null);
    }

    /**
     * Plays the file that the download saved for this Media server id: the server's file name
     * without its four-character extension, under the storage root.
     */
    public void playMedia(long mediaId, OpenListener listener) {
        Media media = DaoServiceFactory.getInstance().getService(MediaDBService.class).readByServerId(mediaId);
        if (media == null || media.getFile() == null || media.getFile().length() < 4) {
            Log.e(TAG, "No media for id " + mediaId);
            if (listener != null) {
                listener.onOpen();
            }
            return;
        }
        String file = media.getFile();
        playMedia(StorageManager.getFile(file.substring(0, file.length() - 4)).getAbsolutePath(), listener);
    }

    /**
     * Replaces the clip that is playing; the app's own sounds go on.
     */
    public synchronized void playMedia(String path, final OpenListener listener) {
        releaseMediaPlayer();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (VoiceService.this) {
                        if (mp == mediaPlayer) {
                            releaseMediaPlayer();
                        }
                    }
                    if (listener != null) {
                        listener.onOpen();
                    }
                }
            });
            player.prepare();
            player.start();
            mediaPlayer = player;
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + path, e);
            player.release();
            if (listener != null) {
                listener.onOpen();
            }
        }
    }

    /**
     * Stops the clip and the app's sounds. A stopped clip calls no OpenListener.
     */
    public synchronized void stopMedia() {
        releaseMediaPlayer();
        releaseSoundPlayer();
    }

    public void playNo(Context context) {
        playSound(context, R.raw.sound_no);
    }

    /**
     * Background noise for a listening task; it plays along with the clip that follows.
     */
    public void playBackSound(Context context) {
        playSound(context, R.raw.sound_back);
    }

    public void startErrorSound() {
        playSound(context, R.raw.sound_error);
    }

    public void startErrorMessage(String text) {
        if (text == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private synchronized void playSound(Context context, int resId) {
        releaseSoundPlayer();
        soundPlayer = MediaPlayer.create(context, resId);
        if (soundPlayer == null) {
            Log.e(TAG, "Cannot play sound " + resId);
            return;
        }
        soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (VoiceService.this) {
                    if (mp == soundPlayer) {
                        releaseSoundPlayer();
                    }
                }
            }
        });
        soundPlayer.start();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void releaseSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    // ---------------------------------------------------------------- text to speech

    /**
     * Speaks the text in English with an Indian accent. Nothing is said before the engine is
     * ready.
     */
    public void playSpeakIndian(String text) {
        if (!isTtsReady) {
            Log.e(TAG, "Text to speech is not ready");
            return;
        }
        textToSpeech.setLanguage(new Locale("en", "IN"));
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
    }

    /**
     * Synthesizes the text to a file, stores its path as the CacheSound row for these keys, then
     * calls onSave with the path. Any failure, or an engine that is not ready, calls onError.
     */
    public void saveCacheSound(String text, long serverId, long topicId, int number, SaveListener listener) {
        if (!isTtsReady) {
            listener.onError();
            return;
        }
        try {
            File file = StorageManager.createFile(CACHE_FOLDER + "/" + serverId + "_" + topicId + "_" + number + ".wav");
            String utteranceId = file.getAbsolutePath();
            cacheRequests.put(utteranceId, new CacheRequest(serverId, topicId, number, listener));
            textToSpeech.setLanguage(Locale.US);
            // The file name serves as the utterance id; this form of the call exists from API 4 on.
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            if (textToSpeech.synthesizeToFile(text, params, utteranceId) != TextToSpeech.SUCCESS
                    && cacheRequests.remove(utteranceId) != null) {
                listener.onError();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            listener.onError();
        }
    }

    private static class CacheRequest {
        private final long serverId;
        private final long topicId;
        private final int number;
        private final SaveListener listener;

        CacheRequest(long serverId, long topicId, int number, SaveListener listener) {
            this.serverId = serverId;
            this.topicId = topicId;
            this.number = number;
            this.listener = listener;
        }
    }

    // ---------------------------------------------------------------- speech recognition

    public void initRecord() {
        if (speechRecognizer != null) {
            return;
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                if (!isListening) {
                    return;
                }
                if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    endRecognition(new ErrorEvent(TEXT_TIMEOUT, true));
                } else if (error == SpeechRecognizer.ERROR_NO_MATCH) {
                    endRecognition(new ErrorEvent(TEXT_NO_MATCH, false));
                } else {
                    endRecognition(new ErrorEvent());
                }
            }

            @Override
            public void onResults(Bundle results) {
                if (!isListening) {
                    return;
                }
                List<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                endRecognition(new ReturnSpeechRecognizerEvent(matches == null ? new ArrayList<String>() : matches));
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
    }

    /**
     * Listens for English speech. The answer comes as a ReturnSpeechRecognizerEvent or an
     * ErrorEvent, then SpeechStop.STOP.
     */
    public void startVoiceRecognitionActivity() {
        initRecord();
        stopTimer();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        isListening = true;
        speechRecognizer.startListening(intent);
        handler.postDelayed(timeoutRunnable, RECOGNITION_TIMEOUT);
    }

    /**
     * Cancels a running recognition, which then ends with SpeechStop.STOP alone.
     */
    public void stopSpeech() {
        stopTimer();
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        if (isListening) {
            isListening = false;
            EventBus.getDefault().post(SpeechStop.STOP);
        }
    }

    public void stopTimer() {
        handler.removeCallbacks(timeoutRunnable);
    }

    private void endRecognition(Object event) {
        stopTimer();
        isListening = false;
        EventBus.getDefault().post(event);
        EventBus.getDefault().post(SpeechStop.STOP);
    }
}
