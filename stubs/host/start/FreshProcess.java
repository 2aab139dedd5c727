/*
 * Part of the device stand-in: on a device each start of the app is a new process, whose static
 * fields start empty. Robolectric runs every test in one JVM and keeps the app's statics from test
 * to test, so before each test's Application is created this plug-in empties what a new process
 * would not have: the app's singletons and static caches, and EventBus's default bus.
 */
package start;

import by.soldalio.translating.model.Cache;
import by.soldalio.translating.model.WorkMode;
import by.soldalio.translating.service.VoiceService;
import by.soldalio.translating.service.db.DaoServiceFactory;
import by.soldalio.translating.util.DialogUtil;
import by.soldalio.translating.util.FontUtil;
import by.soldalio.translating.util.LogsUtil;
import by.soldalio.translating.util.PayUtil;
import by.soldalio.translating.util.PositionUtil;
import by.soldalio.translating.util.Settings;
import by.soldalio.translating.util.WordGrammarUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        for (Class<?> singleton : new Class<?>[]{Settings.class, DaoServiceFactory.class, VoiceService.class,
                LogsUtil.class, PositionUtil.class, WordGrammarUtil.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        ReflectionHelpers.setStaticField(Cache.class, "mWorkMode", WorkMode.NORMAL);
        ReflectionHelpers.setStaticField(DialogUtil.class, "progressDialog", null);
        ReflectionHelpers.setStaticField(DialogUtil.class, "infoDialog", null);
        ReflectionHelpers.setStaticField(DialogUtil.class, "questionDialog", null);
        ReflectionHelpers.setStaticField(FontUtil.class, "typefaceMap", new HashMap<>());
        ReflectionHelpers.setStaticField(PayUtil.class, "mapKeys", new HashMap<>());
        ReflectionHelpers.setStaticField(PayUtil.class, "mapKeysCode", new HashMap<>());
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
