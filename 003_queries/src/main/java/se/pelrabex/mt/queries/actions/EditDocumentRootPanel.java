/*
 * Swing panel for editing a document root variable's title and path, filled from the variable when
 * constructed. The browse button opens a directory chooser and writes the chosen folder into the
 * path field as a file URL normalised by fixJavaURL. saveChanges reads the fields, then writes and
 * saves the variable on a SwingWorker thread while the shell shows progress. When the save
 * succeeds, it calls the update callback. setPopup is optional; when set, the popup's hideable
 * flag is turned off while the chooser is open.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class EditDocumentRootPanel extends JPanel
{
    /**
     * Edited in place: saveChanges mutates and saves this same object and then hands it to the
     * callback.
     */
    private final MTVariable root;
    /**
     * Null until setPopup is called; the browse action checks for null before each use.
     */
    private UIPopup popup;

    public EditDocumentRootPanel(MTVariable root)
    {
        this.root = root;
        initComponents();
        tfTitle.setText(root.getTitle());
        tfPath.setText(root.getValue());
        btnBrowse.setAction(new AbstractAction("", new HiDpiIcon(
            URLS.createURL("icon:t16/folders.png")))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hideable is switched off only while the chooser is open and is restored as soon
                // as it returns, whether a folder was chosen or not.
                if (popup != null) popup.setHideable(false);
                File dir = UISwingUtils.selectDirectory(EditDocumentRootPanel.this, null, "", "OK");
                if (popup != null) popup.setHideable(true);
                // A null result, or a path that is no longer a directory, leaves the field
                // unchanged.
                if (dir != null && dir.isDirectory())
                {
                    try
                    {
                        URL url = dir.toURI().toURL();
                        tfPath.setText(fixJavaURL(url.toString()));
                    }
                    catch (MalformedURLException ex)
                    {
                        // A malformed URL is only logged, and the field keeps its previous text.
                        Logger.getLogger(getClass().getName())
                            .log(Level.WARNING, null, ex);
                    }
                }
            }
        });
    }

    public void setPopup(UIPopup popup)
    {
        this.popup = popup;
    }

    /**
     * Fields are read here, before the worker starts, so the background thread never touches the
     * text fields; the title is trimmed, but the path is taken verbatim.
     */
    public void saveChanges(Shell shell, Consumer<MTVariable> onUpdate)
    {
        String title = tfTitle.getText().trim();
        String value = tfPath.getText();

        // done() completes this before checking the outcome, so it is completed whether the save
        // succeeded or failed.
        CompletableFuture<Void> f = new CompletableFuture<>();
        shell.showProgress(f,
            Babel.getInstance().getString("EditDocumentRootPanel.updating"));

        new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                // Waits 250 ms, then sets both title and value before the single save() call that
                // persists them together.
                Thread.sleep(250L);
                root.setTitle(title);
                root.setValue(value);
                root.save();
                return null;
            }

            @Override
            protected void done()
            {
                try
                {
                    // get() rethrows a failure from doInBackground as ExecutionException, which is
                    // wrapped in RuntimeException; in that case onUpdate is never called.
                    f.complete(null);
                    get();
                    onUpdate.accept(root);
                }
                catch (ExecutionException | InterruptedException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }.execute();
    }
    
    private String fixJavaURL(String urlString)
    {
        if (urlString.startsWith("file:/")
            && urlString.length() > 6
            && urlString.charAt(6) != '/')
        {
            return "file:///" + urlString.substring(6);
        }

        if (urlString.startsWith("file:////")
            && urlString.length() > 9
            && urlString.charAt(9) != '/')
        {
            return "file://///" + urlString.substring(9);
        }

        return urlString;
    }

    /**
     * Lays out the title and path fields with their labels. The path field has a preferred width
     * of 274 and may grow without limit, with the browse button to its right. linkSize gives the
     * button and the path field the same height.
     */
    private void initComponents()
    {
        jLabel1 = new JLabel();
        tfTitle = new JTextField();
        tfPath = new JTextField();
        jLabel2 = new JLabel();
        btnBrowse = new JButton();

        jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel1.setText(Babel.getInstance().getString("EditDocumentRootPanel.title"));

        tfTitle.setFont(new Font("Tahoma", Font.PLAIN, 14));

        tfPath.setFont(new Font("Tahoma", Font.PLAIN, 14));

        jLabel2.setFont(new Font("Tahoma", Font.PLAIN, 14));
        jLabel2.setText(Babel.getInstance().getString("EditDocumentRootPanel.path"));

        // Placeholder only: the constructor's setAction replaces it with the action's empty name
        // and folder icon.
        btnBrowse.setText("jButton1");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jLabel2))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(tfPath, GroupLayout.DEFAULT_SIZE, 274, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnBrowse))
                    .addComponent(tfTitle))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tfTitle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(tfPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBrowse))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {btnBrowse, tfPath});
    }

    private JButton btnBrowse;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JTextField tfPath;
    private JTextField tfTitle;
}
