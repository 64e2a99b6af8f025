package se.pelrabex.mt.start;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import se.pelrabex.host.HostShell;
import se.pelrabex.mt.server.standin.ServerMain;

/**
 * The program as its start wires it, once per test run (the sign-in is one-shot): a repository server stand-in on a
 * free loopback port, signed in as its administrator, the start's components created, bound and activated, and the
 * shell built (not shown).
 */
final class StartFixture {

    private static Main main;

    private StartFixture() {
    }

    static synchronized Main main() throws Exception {
        if (main == null) {
            File home = Files.createTempDirectory("mt-start").toFile();
            org.eclipse.jetty.server.Server server = ServerMain.start(0, new File(home, "server"), settings());
            int port = server.getConnectors()[0].getLocalPort();
            System.setProperty("user.home", home.getAbsolutePath());
            System.setProperty("mt.auth.user", "admin");
            System.setProperty("mt.auth.server", String.valueOf(port));
            Main.applySystemProperties(Main.loadSettings());
            Main.signIn(new String[0]);
            Main started = new Main();
            SwingUtilities.invokeAndWait(() -> started.shell = new HostShell("test"));
            started.start();
            main = started;
        }
        return main;
    }

    private static Properties settings() {
        Properties settings = new Properties();
        settings.setProperty("admin.username", "admin");
        settings.setProperty("admin.password", "admin");
        return settings;
    }
}
