package by.soldalio.translating.util;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppHost;

/** A media file that can't be fetched is a failure for the week download's steps, which then remove it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {

    private final AppHost host = AppHost.withServer();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void aFileTheServerDoesNotHaveIsAFailure() throws IOException {
        File local = File.createTempFile("download", null);
        local.deleteOnExit();
        assertThrows(IOException.class,
                () -> DownloadUtil.downloadFile("http://media-host.example/audio/none.wav", local.getPath()));
    }
}
