/*
 * Turns a JSON object into an Image, mapping id to the server id, pid to the pid id, and copying
 * pos, name and file. All five keys are required: a missing one makes get return null and the
 * getAs call throw, and a value of the wrong type makes Gson throw.
 */
package by.soldalio.translating.gson;

import by.soldalio.translating.dao.model.Image;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class ImageDeserializer implements JsonDeserializer<Image> {

    private static final String KEY_ID = "id";
    private static final String KEY_PID = "pid";
    private static final String KEY_POS = "pos";
    private static final String KEY_NAME = "name";
    private static final String KEY_FILE = "file";

    @Override
    public Image deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();

        Image image = new Image();
        image.setServerId(object.get(KEY_ID).getAsLong());
        image.setPidId(object.get(KEY_PID).getAsLong());
        image.setPos(object.get(KEY_POS).getAsLong());
        image.setName(object.get(KEY_NAME).getAsString());
        image.setFile(object.get(KEY_FILE).getAsString());

        return image;
    }
}
