/*
 * Adds an action that rewrites the start of each selected writable document's content to a chosen
 * document-root placeholder "${key}", or removes the placeholder. performAction loads the
 * repository's "mtDocumentRoot" variables on a SwingWorker, sorted by title, then on the event
 * thread opens a SingleUpdateUI preselected with the root that all values share. Confirming calls
 * setDocumentRoot. For each document whose content source is not "MANAGED", it swaps a leading
 * literal root value or an existing placeholder for the new one, saves the changed documents in
 * the background and reports them to the support object.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingWorker;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentRootAction extends AbstractQueryAction<MTDocument> {

  private final MTStore store;
  
  /**
   * Yields a single action only when the query's result type is DOCUMENT, and an empty list
   * otherwise.
   */
  public static List<DocumentRootAction> getCompatible(MTStore store,
          Shell shell,
          WidgetFactory widgetFactory,
          MTQueryActionProvider.Support support,
          List values) {
    List<DocumentRootAction> result = new ArrayList<>();
    getResultType(support.getQuery()).ifPresent(type -> {
      switch (type) {
        case DOCUMENT:
          result.add(new DocumentRootAction(store, shell, support, values));
          break;
        default:
      }
    });
    
    return result;
  }
  
  private DocumentRootAction(MTStore store , Shell shell , MTQueryActionProvider.Support support , List<MTDocument> values) {
    // The values keep only the documents the current user may write, checked once here.
    super(shell,
            Babel.getInstance().getString("DocumentRootAction.title"),
            new HiDpiIcon(URLS.createURL("icon:t24/folder.png")),
            support,
            values.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));
    this.store = store;
  }
  
  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }
  
  @Override
  public Optional<String> getToolTip() {
    // An empty list can also come from a selection in which every document was read-only.
    if (getValues().isEmpty()) {
      return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));
    }
    // The description's HTML line breaks become spaces so the tooltip stays on one line.
    return Optional.of(Babel.getInstance().getString("DocumentRootAction.description").replace("<br>", " "));
  }
  
  @Override
  public boolean isEnabled() {
    // An unknown result type gives false. Otherwise the action is enabled for a DOCUMENT type with
    // at least one writable value.
    return getResultType(getSupport().getQuery()).
            map(type -> !getValues().isEmpty() && type == QueryBuilderFactory.QueryType.DOCUMENT).
            orElse(false);
  }
  
  @Override
  public void performAction(Component invoker , Point p , MTRemoteChangeHandler errorHandler) {
    
    SwingWorker<List<MTVariable> , Void> worker = new SwingWorker<List<MTVariable>, Void>() {
      @Override
      protected List<MTVariable> doInBackground() throws Exception {
        // The roots are sorted with String.compareTo on their titles, so the order is
        // case-sensitive and uppercase titles come before lowercase ones.
        List<MTVariable> roots = store.getCurrentRepository().
                findVariables("mtDocumentRoot").
                stream().
                sorted((a , b) -> a.getTitle().compareTo(b.getTitle())).
                collect(Collectors.toList());
        return roots;
      }
      
      @Override
      protected void done() {
        try {
          // done runs on the event thread after doInBackground has finished, so both get() calls
          // return the same loaded list at once. A loading failure is wrapped in a
          // RuntimeException.
          SingleUpdateUI<MTVariable> ui = new SingleUpdateUI<MTVariable>(get(),
                  getInitialValue(get()) ,
                  true ,
                  Optional.empty()) {
                    @Override
                    String getNoSelectionText() {
                      return Babel.getInstance().getString("DocumentRootAction.noRoot");
                    }
                    
                    @Override
                    String getValueText(MTVariable value) {
                      return value.getTitle();
                    }
                    
                    @Override
                    Icon getValueIcon(MTVariable value) {
                      return new HiDpiIcon(URLS.createURL("icon:t16/folder.png"));
                    }
                  };
          getSupport().showPopup(ui,
                  Optional.of(Babel.getInstance().getString("DocumentRootAction.description")),
                  () -> ui.save(root -> setDocumentRoot(getValues(), root)),
                  () -> {
                  },
                  ui::isInputValid ,
                  invoker,
                  p ,
                  true);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    };
    worker.execute();
  }
  
  private Optional<MTVariable> getInitialValue(Collection<MTVariable> roots) {
    // Assumes getValues is not empty, since get(0) throws on an empty list. For example, roots A
    // and A give A, roots A and none give empty, and none and none give Optional.ofNullable(null),
    // which is also empty.
    MTVariable firstRoot = getRoot(getValues().get(0) , roots);
    if (getValues().stream().allMatch(value -> Objects.equals(firstRoot, getRoot(value, roots)))) {
      return Optional.ofNullable(firstRoot);
    }
    return Optional.empty();
  }
  
  private MTVariable getRoot(MTDocument document , Collection<MTVariable> roots) {
    // The prefix includes the closing brace, so key "a" does not match content "${ab}/x". If two
    // roots share a key, findAny may return either one.
    return roots.stream().
            filter(root -> document.getContent().startsWith("${" + root.getKey() + "}")).
            findAny().
            orElse(null);
  }
  
  /**
   * Group 1 is an optional leading "${...}" placeholder and group 2 is the rest of the first line,
   * so find() always succeeds. Group 1 ends at the first "}", so later braces stay in group 2. For
   * example, "${old}/a.pdf" gives group 2 "/a.pdf".
   */
  private final Pattern pattern = Pattern.compile("^(\\$\\{[^}]*\\})?(.*)");
  
  /**
   * Each document is handled on its own. A failed save restores that document's content and does
   * not stop the others.
   */
  private void setDocumentRoot(List<MTDocument> values , Optional<MTVariable> documentRoot) {
    CompletableFuture<Void> f = new CompletableFuture<>();
    getShell().showProgress(f, Babel.getInstance().getString("DocumentRootAction.updating"));
    new SwingWorker<List<Object>, Void>() {
      @Override
      protected List<Object> doInBackground() throws Exception {
        Thread.sleep(250);
        List<Object> updated = new ArrayList<>();
        values.stream().forEach(value -> {
          // Documents whose content source is "MANAGED" are skipped entirely: they are neither
          // changed nor reported.
          if (!value.getContentSource().equals("MANAGED")) {
            boolean contentChanged = false;
            String oldContent = value.getContent();
            String newContent = oldContent;
            // With no root chosen, the replacement prefix is the empty string, so the rewrite only
            // removes a placeholder.
            String rootKey = documentRoot.
                    map(root -> "${" + root.getKey() + "}").orElse("");
            // A content that begins with the root's literal value gets that value swapped for the
            // placeholder. For example, with key "docs" and value "/srv/docs", "/srv/docs/a.pdf"
            // becomes "${docs}/a.pdf".
            if (documentRoot.isPresent() && oldContent.startsWith(documentRoot.get().getValue())) {
              newContent = rootKey + oldContent.substring(documentRoot.get().getValue().length());
            } else {
              // The pattern always matches. "${old}/a.pdf" becomes "${docs}/a.pdf", or "/a.pdf"
              // when no root is chosen, and "/a.pdf" with no placeholder gets "${docs}" prepended.
              Matcher m = pattern.matcher(oldContent);
              if (m.find()) {
                newContent = rootKey + m.group(2);
              }
            }
            // Unchanged content is not saved. For example, applying root "docs" again to
            // "${docs}/a.pdf" rebuilds the same string and skips the document.
            if (!oldContent.equals(newContent)) {
              value.setContent(newContent);
              contentChanged = true;
            }
            if (contentChanged) {
              try {
                value.save();
                updated.add(value);
              } catch (MTAccessException ex) {
                Logger.getLogger(getClass().getName()).
                        log(Level.WARNING, null, ex);
                // Restores the in-memory content after a failed save. The document is not added to
                // updated.
                value.setContent(oldContent);
                getSupport().showError(Babel.getInstance().getString("MergeAction.permissionsFailed"));
              }
            }
          }
        });
        return updated;
      }
      
      @Override
      protected void done() {
        try {
          // f completes before get(), so progress ends even when the background work threw. The
          // failure is then rethrown and valuesUpdated is skipped.
          f.complete(null);
          getSupport().valuesUpdated(get());
        } catch (ExecutionException | InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();
  }
}
