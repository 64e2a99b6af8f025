package se.pelrabex.mt.start;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import se.pelrabex.host.HostShell;
import se.pelrabex.mt.auth.MTAuth;

/**
 * Starts the desktop client: does what the plug-in runtime and the host application would do.
 * Settings are read from the file named by the system property {@code mt.settings}, or from
 * {@code ~/.mtclient/settings.properties}; every setting has a default.
 * Arguments: none for the interactive sign-in, or a user and a password for the command-line sign-in.
 */
public class Main {

    private static final Logger LOG = Logger.getLogger(Main.class.getName());
    static final String LOOK_AND_FEEL = "se.pelrabex.mt.ui.laf.PelrabexLookAndFeel";

    public static void main(String[] args) throws Exception {
        Properties settings = loadSettings();
        applySystemProperties(settings);
        signIn(args);
        Runtime.getRuntime().addShutdownHook(new Thread(MTAuth::shutdown));
        SwingUtilities.invokeAndWait(() -> {
            installLookAndFeel();
            HostShell shell = new HostShell(System.getProperty("2c8.product") + " " + System.getProperty("2c8.version"));
            shell.show();
        });
    }

    static Path home() {
        return Path.of(System.getProperty("user.home"), ".mtclient");
    }

    static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        Path file = System.getProperty("mt.settings") != null
                ? Path.of(System.getProperty("mt.settings"))
                : home().resolve("settings.properties");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /** Sets the {@code 2c8.*} system properties that the parts read, from the settings or their defaults. */
    static void applySystemProperties(Properties settings) {
        Path appData = home().resolve("appdata");
        setDefault(settings, "2c8.product", "MT");
        setDefault(settings, "2c8.version", "1.0.0");
        setDefault(settings, "2c8.appdata.roaming", appData.resolve("roaming").toString());
        setDefault(settings, "2c8.appdata.settings", appData.resolve("settings").toString());
        setDefault(settings, "mt.auth.user", System.getProperty("user.name"));
        setDefault(settings, "awt.useSystemAAFontSettings", "on");
        for (String name : settings.stringPropertyNames()) {
            System.setProperty(name, settings.getProperty(name));
        }
    }

    /** Signs in before anything else runs: the product ticket decides what the program may open. */
    static void signIn(String[] args) {
        if (args.length >= 2) {
            MTAuth.startCommandline(args[0], args[1]);
        } else {
            MTAuth.startProduct();
        }
        LOG.info("Signed in as " + MTAuth.getUserIdentity().getUserId());
    }

    private static void setDefault(Properties settings, String key, String value) {
        if (System.getProperty(key) != null) {
            settings.setProperty(key, System.getProperty(key));
        }
        settings.putIfAbsent(key, value);
    }

    static void installLookAndFeel() {
        try {
            UIManager.setLookAndFeel(LOOK_AND_FEEL);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not install the look and feel " + LOOK_AND_FEEL, e);
        }
    }
}
