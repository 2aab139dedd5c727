/*
 * The start of the app as its users run it, on the stand-in device of AppHost: the replacement
 * server comes up on a free port of 127.0.0.1, the launcher activity opens, and the device's part is
 * done until the main screen lists the weeks (with the partner-code screen over it on a first start). Each screen reached is printed and drawn under
 * target/screens. Run it with the command in README.md.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() {
        AppHost host = AppHost.withServer();
        try {
            host.show(host.startToWeekList());
        } finally {
            host.stop();
        }
    }
}
