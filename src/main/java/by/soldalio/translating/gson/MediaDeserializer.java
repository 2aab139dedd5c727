/*
 * Builds a Media from JSON: id, pid, pos, name and file are required and map to server id, pid id,
 * position, name and file. Content and size are copied only when present; otherwise those fields
 * keep whatever the Media constructor set.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.Media;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class MediaDeserializer implements JsonDeserializer<Media> {

    private static final String KEY_ID = "id";
    private static final String KEY_PID = "pid";
    private static final String KEY_POS = "pos";
    private static final String KEY_NAME = "name";
    private static final String KEY_FILE = "file";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_SIZE = "size";

    @Override
    public Media deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context){
        JsonObject object = json.getAsJsonObject();

        Media media = new Media();
        media.setServerId(object.get(KEY_ID).getAsLong());
        media.setPidId(object.get(KEY_PID).getAsLong());
        media.setPos(object.get(KEY_POS).getAsLong());
        media.setName(object.get(KEY_NAME).getAsString());
        media.setFile(object.get(KEY_FILE).getAsString());

        // has is also true for an explicit JSON null, and getAsString on JsonNull throws.
        if (object.has(KEY_CONTENT)) {
            media.setContent(object.get(KEY_CONTENT).getAsString());
        }

        if (object.has(KEY_SIZE)) {
            media.setSize(object.get(KEY_SIZE).getAsString());
        }

        return media;
    }
}
