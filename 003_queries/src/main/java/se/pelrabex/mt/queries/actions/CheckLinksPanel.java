/*
 * Scans the link content of documents for the current language, lists the failing ones with a
 * suggested value, and writes back the rows the user ticks. The constructor starts a ScanWorker,
 * which tests each document off the event thread and publishes progress. Its done() then fills the
 * table with UpdateEntry rows through UpdateModel and enables the buttons. Ticking rows or using
 * select or deselect all keeps hasUpdates current, and save then starts an UpdateWorker that sets
 * and saves each changed document. Calling cancel before the scan ends sets the volatile aborted
 * flag, which stops the scan and leaves the table empty.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.mt.queries.ui.Babel;

public class CheckLinksPanel extends JPanel {

    private final MTStore store;
    /**
     * Set only in ScanWorker.done after a scan that was not aborted; isInputValid reports it, and
     * cancel uses it to decide whether there is a scan to stop.
     */
    private boolean scanCompleted = false;
    /**
     * True while at least one row is ticked; UpdateModel.checkOkButtonState recomputes it and save
     * reads it.
     */
    private boolean hasUpdates = false;
    /**
     * Written by cancel and read by the scan's background thread, hence volatile; once set, the
     * scan returns null and done skips filling the table.
     */
    private volatile boolean aborted = false;
    /**
     * Variables returned by findVariables for mtDocumentRoot; loaded by the scan and used by
     * DocumentHrefRenderer to show ${...} tokens by the variable's title.
     */
    private Collection<MTVariable> documentRoots;

    public CheckLinksPanel(MTStore store, List<MTDocument> documents) {
        this.store = store;

        initComponents();

        lblProgress.setText(Babel.getInstance().getString("CheckLinksDialog.scanningDocuments"));
        btnSelect.setText(Babel.getInstance().getString("CheckLinksDialog.selectAll"));
        btnDeselect.setText(Babel.getInstance().getString("CheckLinksDialog.deselectAll"));

        // The table stays disabled, with an empty model, until the scan finishes, so no rows can
        // be ticked while the worker runs.
        tblDocuments.setEnabled(false);
        setTableModel(new ArrayList());
        new ScanWorker(documents).execute();
    }

    /**
     * Does nothing unless some row is ticked; the UpdateWorker writes only ticked rows whose
     * suggestion differs from the current content.
     */
    public void save() {
        if (hasUpdates) {
            new UpdateWorker().execute();
        }
    }

    /**
     * Only a running scan is flagged; the worker is not interrupted and notices the flag before
     * its next document.
     */
    public void cancel() {
        if (!scanCompleted) {
            aborted = true;
        }

    }

    public boolean isInputValid() {
        return scanCompleted;
    }

    /**
     * Called with an empty list at construction and with the scan result in done. setModel makes
     * JTable recreate its columns, so widths and renderers must be applied again after each call.
     */
    private void setTableModel(List<UpdateEntry> data) {
        tblDocuments.setModel(new UpdateModel(data));
        tblDocuments.getTableHeader().setReorderingAllowed(false);

        // Pins the tick-box column to 70 pixels.
        tblDocuments.getColumnModel().getColumn(0).setMaxWidth(70);
        tblDocuments.getColumnModel().getColumn(0).setMinWidth(70);

        // The current and suggested value columns show document-root variables by their title.
        tblDocuments.getColumnModel().getColumn(3).setCellRenderer(new DocumentHrefRenderer());
        tblDocuments.getColumnModel().getColumn(4).setCellRenderer(new DocumentHrefRenderer());

    }

    private class ScanWorker extends SwingWorker<List<UpdateEntry>, Integer> {

        private final List<MTDocument> documents;
        /**
         * Matches text that starts like a local or network path: a drive letter and colon such as
         * C:, two backslashes, or a slash.
         */
        private final Pattern filePattern = Pattern.compile("^((\\w:)|(\\\\\\\\)|(/)).*");

        public ScanWorker(List<MTDocument> documents) {
            this.documents = documents;
        }

        @Override
        protected List<UpdateEntry> doInBackground() throws Exception {
            List<UpdateEntry> result = new ArrayList();
            MTLanguage language = store.getCurrentLanguage();
            MTVariableSubstitution subst = store.getCurrentRepository().createVariableSubstitution();
            // Assigned here so the renderers have it by the time done installs the result model.
            documentRoots = store.getCurrentRepository().findVariables("mtDocumentRoot");
            int count = 0;
            for (MTDocument document : documents) {
                if (aborted) {
                    return null;
                }
                checkDocument(document, language, subst, result);
                // count is read before it is incremented, so four documents publish 0, 25, 50 and
                // 75; done sets the bar to 100.
                publish((int) (((float) count++ / (float) documents.size()) * 100F));
            }
            return result;
        }

        @Override
        protected void process(List<Integer> chunks) {
            if (!chunks.isEmpty()) {
                progress.setValue(chunks.get(chunks.size() - 1));
            }
        }

        @Override
        protected void done() {
            try {
                // An aborted scan returns null from doInBackground, so this check has to come
                // before get() and the use of data below.
                if (aborted) {
                    return;
                }
                List<UpdateEntry> data = get();
                scanCompleted = true;
                progress.setValue(100);
                lblProgress.setText(Babel.getInstance().getString("CheckLinksDialog.scanCompleted"));
                setTableModel(data);
                tblDocuments.setEnabled(true);
                btnSelect.setEnabled(!data.isEmpty());
                btnDeselect.setEnabled(!data.isEmpty());
            } catch (Exception ex) {
                // A failure in the scan comes out of get() as an ExecutionException and is
                // rethrown unchecked on the event thread.
                throw new RuntimeException(ex);
            }
        }

        /**
         * Adds at most one entry per document. It adds INVALID_URL when the text cannot become a
         * URI or is a bare path, and DOCUMENT_NOT_FOUND when the URL cannot be opened; MANAGED
         * content is skipped.
         */
        private void checkDocument(MTDocument document, MTLanguage language, MTVariableSubstitution subst, List<UpdateEntry> result) {
            if (document.getContentSource().equals("MANAGED")) {
                return;
            }
            // newValue starts as the raw content, so a row with no better suggestion proposes no
            // change and getEntriesForUpdate leaves it out.
            String href = document.getContent(language);
            UpdateEntry entry = new UpdateEntry();
            entry.document = document;
            entry.language = language;
            entry.update = false;
            entry.newValue = href;

            href = subst.substituteVariables(href);

            // Comparing with the raw content shows whether substitution changed anything, that is,
            // whether the link uses variables.
            boolean hasVariables = !href.equals(document.getContent(language));

            String prefix = "file://";
            if (href.length() > prefix.length() && href.startsWith(prefix) && href.charAt(prefix.length()) != '/') {
                entry.newValue = "file:///" + href.substring(prefix.length());
            }
            URL url = null;
            try {
                // new URL rejects text without a known protocol, such as C:\docs\a.pdf, which
                // leaves url null for the path check further down. toURI is stricter and rejects,
                // for example, an unescaped space that URL accepts.
                url = new URL(href);
                if (url != null) {
                    url.toURI();
                }
            } catch (MalformedURLException ex) {
            } catch (URISyntaxException ex) {
                // For links that use variables, the suggestion is built from the raw content so
                // the ${...} tokens stay in it.
                if (hasVariables) {
                    href = document.getContent(language);
                }
                entry.newValue = href.replace("\\", "/").replace(" ", "%20");
                entry.errorType = ErrorType.INVALID_URL;
                result.add(entry);
                return;
            }

            if (url != null) {
                try {
                    // Opening the stream and closing it at once is the reachability test; any
                    // failure, not only a missing file, counts as not found.
                    url.openStream().close();
                } catch (Exception ex) {
                    entry.errorType = ErrorType.DOCUMENT_NOT_FOUND;
                    result.add(entry);
                }
            } else if (!hasVariables) {
                Matcher m = filePattern.matcher(href);
                if (m.find()) {
                    try {
                        entry.errorType = ErrorType.INVALID_URL;
                        entry.newValue = "file:///" + href.replace("\\", "/").replace(" ", "%20");
                        result.add(entry);
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
                    }
                }
            }
        }
    }

    private class UpdateWorker extends SwingWorker<Void, Integer> {

        private List<UpdateEntry> updates = new ArrayList();

        /**
         * Runs on the caller's thread before execute. It locks the table and buttons so no ticks
         * or edits change during the write, and takes the entries to write from the current model.
         */
        public UpdateWorker() {
            tblDocuments.setEnabled(false);
            btnSelect.setEnabled(false);
            btnDeselect.setEnabled(false);
            updates = ((UpdateModel) tblDocuments.getModel()).getEntriesForUpdate();
        }

        @Override
        protected Void doInBackground() throws Exception {
            for (int i = 0; i < updates.size(); i++) {
                UpdateEntry update = updates.get(i);
                // Each document is set and saved on its own, so a failure ends the loop with
                // earlier documents already saved, and the failure surfaces in done.
                update.document.setContent(update.language, update.newValue);
                update.document.save();
                // Publishes i before counting its own save, so two updates show 0 and then 50.
                publish((int) (((float) i / (float) updates.size()) * 100F));
            }
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows a save failure from the background thread, here wrapped in a
            // RuntimeException on the event thread.
            try {
                get();
            } catch (InterruptedException | ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }

        @Override
        protected void process(List<Integer> chunks) {
            if (!chunks.isEmpty()) {
                progress.setValue(chunks.get(chunks.size() - 1));
            }
        }

    }

    /**
     * One table row: the document and language that were checked, the tick state, the error found
     * and the editable suggested content.
     */
    private class UpdateEntry {

        MTDocument document;
        MTLanguage language;
        boolean update = false;
        ErrorType errorType;
        String newValue;
    }

    private enum ErrorType {

        INVALID_URL,
        DOCUMENT_NOT_FOUND
    }

    /**
     * Columns are 0 tick box, 1 document title, 2 error text, 3 current content and 4 suggested
     * content. It wraps the list passed in, so edits change the UpdateEntry objects directly.
     */
    private class UpdateModel extends AbstractTableModel {

        private final List<UpdateEntry> data;

        public UpdateModel(List<UpdateEntry> data) {
            this.data = data;
        }

        @Override
        public int getColumnCount() {
            return 5;
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            UpdateEntry entry = data.get(rowIndex);
            if (columnIndex == 0) {
                return entry.update;
            } else if (columnIndex == 1) {
                return entry.document.getTitle(entry.language);
            } else if (columnIndex == 2) {
                // Every entry the scan adds has its errorType set before it is added.
                switch (entry.errorType) {
                    case DOCUMENT_NOT_FOUND:
                        return Babel.getInstance().getString("CheckLinksDialog.failedToOpenURL");
                    case INVALID_URL:
                        return Babel.getInstance().getString("CheckLinksDialog.invalidURL");
                    default:
                        return "";
                }
            } else if (columnIndex == 3) {
                return entry.document.getContent(entry.language);
            } else {
                return entry.newValue;
            }
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Babel.getInstance().getString("CheckLinksDialog.update");
            } else if (column == 1) {
                return Babel.getInstance().getString("CheckLinksDialog.document");
            } else if (column == 2) {
                return Babel.getInstance().getString("CheckLinksDialog.typeOfError");
            } else if (column == 3) {
                return Babel.getInstance().getString("CheckLinksDialog.currentValue");
            } else {
                return Babel.getInstance().getString("CheckLinksDialog.suggestedValue");
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the tick box and the suggested value can be edited; the current content shown
            // in column 3 is read from the document.
            return columnIndex == 0 || columnIndex == 4;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean for column 0 makes JTable draw and edit it as a checkbox.
            return columnIndex == 0 ? Boolean.class : super.getColumnClass(columnIndex);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            UpdateEntry entry = data.get(rowIndex);
            if (columnIndex == 0) {
                // Each tick change recomputes hasUpdates, which save reads.
                entry.update = (Boolean) aValue;
                checkOkButtonState();
            } else if (columnIndex == 4) {
                // Text typed into the suggestion column replaces newValue, which is what
                // UpdateWorker writes.
                entry.newValue = aValue.toString();
            }
        }

        /**
         * Sets the panel's hasUpdates to whether any row is ticked, stopping at the first ticked
         * row.
         */
        private void checkOkButtonState() {
            boolean hasUpdates = false;
            for (UpdateEntry entry : data) {
                if (entry.update) {
                    hasUpdates = true;
                    break;
                }
            }
            CheckLinksPanel.this.hasUpdates = hasUpdates;
        }

        void selectAll() {
            data.stream().forEach(entry -> entry.update = true);
            checkOkButtonState();
            // Fires a full data change so every tick box redraws.
            fireTableDataChanged();
        }

        void deselectAll() {
            data.stream().forEach(entry -> entry.update = false);
            checkOkButtonState();
            fireTableDataChanged();
        }

        List<UpdateEntry> getEntriesForUpdate() {
            List<UpdateEntry> result = new ArrayList();
            for (UpdateEntry entry : data) {
                // Ticked rows whose suggestion equals the stored content are left out, so nothing
                // is saved for them.
                if (entry.update && !entry.document.getContent(entry.language).equals(entry.newValue)) {
                    result.add(entry);
                }
            }
            return result;
        }
    }

    /**
     * Renders the current and suggested links, replacing the first ${...} token with the bold
     * title of the matching document-root variable.
     */
    private class DocumentHrefRenderer extends DefaultTableCellRenderer {

        private final Pattern variablePattern = Pattern.compile("\\$\\{(.*?)\\}");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String href = (String) value;
            href = replaceDocumentRoot(href);
            setText(href);
            return this;
        }

        private String replaceDocumentRoot(String href) {
            // Only the first ${...} token is looked up, but String.replace swaps every copy of
            // that exact token. Example: ${root}/a.pdf, with a variable whose key is root and
            // whose title is Docs, renders as <html><b>{Docs}</b>/a.pdf</html>; an unknown key
            // leaves the text unchanged.
            Matcher m = variablePattern.matcher(href);
            if (m.find()) {
                String toReplace = m.group(0);
                String variableID = m.group(1);
                for (MTVariable var : documentRoots) {
                    if (variableID.equals(var.getKey())) {
                        return "<html>" + href.replace(toReplace, "<b>{" + var.getTitle() + "}</b>") + "</html>";
                    }
                }
            }
            return href;
        }

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnDeselect;
    private javax.swing.JButton btnSelect;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblProgress;
    private javax.swing.JPanel pnlProgress;
    private javax.swing.JPanel pnlTable;
    private javax.swing.JProgressBar progress;
    private javax.swing.JTable tblDocuments;
    // End of variables declaration//GEN-END:variables

    private void initComponents() {

        // Builds a progress panel above the table panel, with the two buttons below them; both
        // buttons start disabled, and the constructor replaces the placeholder texts and table
        // model.
        pnlProgress = new javax.swing.JPanel();
        progress = new javax.swing.JProgressBar();
        lblProgress = new javax.swing.JLabel();
        pnlTable = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tblDocuments = new javax.swing.JTable();
        btnSelect = new javax.swing.JButton();
        btnDeselect = new javax.swing.JButton();

        lblProgress.setText("Scanning documents...");

        javax.swing.GroupLayout pnlProgressLayout = new javax.swing.GroupLayout(pnlProgress);
        pnlProgress.setLayout(pnlProgressLayout);
        pnlProgressLayout.setHorizontalGroup(
            pnlProgressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(progress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(lblProgress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        pnlProgressLayout.setVerticalGroup(
            pnlProgressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgressLayout.createSequentialGroup()
                .addComponent(progress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblProgress))
        );

        // Placeholder model only; the constructor replaces it with an empty UpdateModel right
        // after this method returns.
        tblDocuments.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(tblDocuments);

        javax.swing.GroupLayout pnlTableLayout = new javax.swing.GroupLayout(pnlTable);
        pnlTable.setLayout(pnlTableLayout);
        pnlTableLayout.setHorizontalGroup(
            pnlTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 693, Short.MAX_VALUE)
        );
        pnlTableLayout.setVerticalGroup(
            pnlTableLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
        );

        btnSelect.setText("Select all");
        btnSelect.setEnabled(false);
        btnSelect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectActionPerformed(evt);
            }
        });

        btnDeselect.setText("Deselect all");
        btnDeselect.setEnabled(false);
        btnDeselect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeselectActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(btnSelect, javax.swing.GroupLayout.PREFERRED_SIZE, 115, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnDeselect)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(pnlProgress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pnlTable, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlProgress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlTable, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(17, 17, 17)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSelect)
                    .addComponent(btnDeselect)))
        );
    }

    /**
     * Both handlers act on whichever UpdateModel is installed; the buttons stay disabled until the
     * scan result is in place.
     */
    private void btnSelectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectActionPerformed
        ((UpdateModel) tblDocuments.getModel()).selectAll();
    }//GEN-LAST:event_btnSelectActionPerformed

    private void btnDeselectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeselectActionPerformed
        ((UpdateModel) tblDocuments.getModel()).deselectAll();
    }//GEN-LAST:event_btnDeselectActionPerformed

}
