/*
 * Checks that constructing a MainFrame whose initData throws still returns and can be disposed, so
 * a loading failure does not leave construction waiting forever; the 60-second timeout turns a
 * hang into a failure.
 */
package nop.ndsc;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuBar;

import org.junit.Test;

/**
 * Startup of a MainFrame.
 */
public class MainFrameTest {

    /** main frame whose loading fails */
    static class FailingFrame extends MainFrame {
        FailingFrame() {
            super("MainFrame Test", "test.png");
        }

        public void initData() {
            throw new IllegalStateException("no data");
        }

        public void initMenu(JMenuBar menu) {
        }
    }

    @Test(timeout = 60000)
    public void failedLoadingEndsTheWait() throws Exception {
        File dir = Files.createTempDirectory("ndscmain").toFile();
        System.setProperty("user.dir", dir.getPath());
        new FailingFrame().dispose();
    }
}
