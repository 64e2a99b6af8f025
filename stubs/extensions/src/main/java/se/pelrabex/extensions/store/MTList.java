// Stand-in for the host application's extension API (se.pelrabex.extensions.store).
package se.pelrabex.extensions.store;

import java.util.Date;
import java.util.List;

public interface MTList extends MTListHeader, MTHistoryEnabled {

    String getScript();

    void setScript(String script);

    boolean isUIGenerated();

    void setUIGenerated(boolean uiGenerated);

    /** Whether the script compiles. */
    boolean isCompilable();

    boolean isStatic();

    String getActionObject();

    List<String> getColumns();

    String getTitle(MTLanguageHeader language);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    Date getLastModified();

    /** Runs the list's script; the arguments are pairs of parameter name and value. */
    <T> MTIterator<T> execute(Class<T> resultClass, String... parameters);

    void remove();

    void save();
}
