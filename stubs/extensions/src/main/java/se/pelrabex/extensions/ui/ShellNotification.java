// Stand-in for the host application's extension API (se.pelrabex.extensions.ui).
package se.pelrabex.extensions.ui;

/** A message shown by the shell for a while (duration in milliseconds). */
public final class ShellNotification {

    public enum Category {
        INFO, WARN
    }

    private final Category category;
    private final String title;
    private final String text;
    private final boolean sticky;
    private final long duration;

    private ShellNotification(Category category, String title, String text, boolean sticky, long duration) {
        this.category = category;
        this.title = title;
        this.text = text;
        this.sticky = sticky;
        this.duration = duration;
    }

    public static ShellNotification newShellNotification(Category category, String title, String text,
            boolean sticky, long duration) {
        return new ShellNotification(category, title, text, sticky, duration);
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isSticky() {
        return sticky;
    }

    public long getDuration() {
        return duration;
    }
}
