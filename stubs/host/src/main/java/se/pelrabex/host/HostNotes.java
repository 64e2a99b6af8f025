// Stand-in for a plug-in of the host application that keeps its own data in the repository (MTDataProvider) and shows
// it (MTDataPresenter): notes, each a title in every language, kept as the provider's plug-in data.
package se.pelrabex.host;

import java.awt.Component;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.plugin.MTDataPresenter;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;

public class HostNotes implements MTDataProvider, MTDataPresenter {

    public static final UUID PROVIDER_UUID = UUID.fromString("5b0c7a8e-2f4d-4e61-9a37-0d6c1e2b8f45");

    private final MTStore store;

    public HostNotes(MTStore store) {
        this.store = store;
    }

    @Override
    public UUID getProviderUUID() {
        return PROVIDER_UUID;
    }

    @Override
    public Optional<MTDataPresenter> getPresenter() {
        return Optional.of(this);
    }

    /** A note's text holds its titles by language UUID; a copied language gets the titles of its source. */
    @Override
    public String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        Properties titles = read(data.getTextContent());
        if (!titles.containsKey(fromLangUUID)) {
            return data.getTextContent();
        }
        titles.setProperty(toLangUUID, titles.getProperty(fromLangUUID));
        return write(titles);
    }

    @Override
    public byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID) {
        return data.getBinaryContent();
    }

    /** Notes are read from the repository each time, so there is nothing to reload. */
    @Override
    public void imported() {
    }

    @Override
    public MTDataProvider getProvider() {
        return this;
    }

    @Override
    public String getTypeName() {
        return "Note";
    }

    @Override
    public String getTypeNamePlural() {
        return "Notes";
    }

    @Override
    public Icon getTypeIcon(int size) {
        return blank(size);
    }

    @Override
    public Icon getFindIcon(int size) {
        return blank(size);
    }

    @Override
    public MTQuery findContent(MTRepository repository, MTWorkspace workspace) {
        return workspace.createQuery().pluginData().selectAll().withProvider(PROVIDER_UUID.toString());
    }

    @Override
    public Presentable getPresentable(MTPluginData data) {
        return new Note(data);
    }

    @Override
    public boolean isCreatable() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isTitleEditable(Optional<MTPluginData> data) {
        return true;
    }

    /** Asks for the title, which the note gets in every language. */
    @Override
    public void create(Component invoker, Point p, Consumer<Presentable> created) {
        String title = askTitle(invoker, "New note", "");
        if (title != null) {
            Note note = new Note(store.getCurrentRepository().createPluginData(this, "note"));
            Properties titles = new Properties();
            store.getCurrentLanguages().forEach(language -> titles.setProperty(language.getUUID(), title));
            note.save(titles);
            created.accept(note);
        }
    }

    /** Asks for a new title in the current language. */
    @Override
    public void edit(Presentable presentable, Component invoker, Point p) {
        String title = askTitle(invoker, "Rename note", presentable.getTitle());
        if (title != null) {
            presentable.setTitle(title);
            invoker.repaint();
        }
    }

    @Override
    public void remove(Presentable presentable) {
        try {
            ((Note) presentable).data.remove();
        } catch (MTRemoteChangeException e) {
            throw new RuntimeException(e);
        }
    }

    private static String askTitle(Component invoker, String dialogTitle, String title) {
        Object answer = JOptionPane.showInputDialog(invoker, "Title", dialogTitle, JOptionPane.QUESTION_MESSAGE,
                null, null, title);
        return answer == null || answer.toString().isBlank() ? null : answer.toString();
    }

    private static Icon blank(int size) {
        return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
    }

    private static Properties read(String text) {
        Properties titles = new Properties();
        try {
            titles.load(new StringReader(text == null ? "" : text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return titles;
    }

    private static String write(Properties titles) {
        StringWriter text = new StringWriter();
        try {
            titles.store(text, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return text.toString();
    }

    /** One note: a view of its plug-in data, whose text is read at each call. */
    private class Note implements Presentable {
        private final MTPluginData data;

        Note(MTPluginData data) {
            this.data = data;
        }

        @Override
        public String getTitle() {
            return getTitle(store.getCurrentLanguage());
        }

        @Override
        public String getTitle(MTLanguage language) {
            return read(data.getTextContent()).getProperty(language.getUUID());
        }

        @Override
        public void setTitle(String title) {
            Properties titles = read(data.getTextContent());
            titles.setProperty(store.getCurrentLanguage().getUUID(), title);
            save(titles);
        }

        @Override
        public Icon getIcon(int size) {
            return blank(size);
        }

        void save(Properties titles) {
            data.setTextContent(write(titles));
            try {
                data.save();
            } catch (MTRemoteChangeException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
