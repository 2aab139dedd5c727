/*
 * Loads the list of lesson weeks from the lesson service, passing only the caller's token and the
 * fixed number 19101810.
 */
package by.soldalio.translating.service.request;

import by.soldalio.translating.service.query.net.rest.LessonRestService;
import by.soldalio.translating.service.request.model.WeekItem;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.List;

public class GetLessonsRequest extends RetrofitSpiceRequest<List<WeekItem>, LessonRestService> {
    private String token;

    public GetLessonsRequest(String token) {
        // The raw List.class is cast because a class literal cannot express List<WeekItem>, and
        // the generic result type needs it.
        super(((Class<List<WeekItem>>) (Class<?>) List.class), LessonRestService.class);
        this.token = token;
    }

    @Override
    public List<WeekItem> loadDataFromNetwork() throws Exception {
        return getService().getLessons(token, 19101810);
    }
}
