/*
 * Offers a query-result action that marks the selected models, symbols, MT documents or document
 * types as translated or untranslated, for the current language or for all current languages.
 * getCompatible picks the subclass that matches the query's result type. Each subclass filters its
 * values in its constructor and supplies updateStatus. performAction shows a TranslationStatusUI
 * popup; its save callback turns the choice into a language collection and calls setStatus.
 * setStatus runs updateStatus for each value on a SwingWorker thread and then passes the updated
 * values back to the query support.
 */
package se.pelrabex.mt.queries.actions;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class TranslationStatusAction<T>
    extends AbstractQueryAction<T> {

  private final MTStore store;

  /**
   * Returns at most one action. It returns none when the store has at most one current language,
   * when the query has no result type, or when that type is not one of the four handled here. The
   * raw values list is handed unchecked to the chosen subclass, so its elements must match that
   * type.
   */
  @SuppressWarnings("unchecked")
  public static List<TranslationStatusAction> getCompatible(
      MTStore store,
      Shell shell,
      WidgetFactory widgetFactory,
      MTQueryActionProvider.Support support,
      List values) {

    List<TranslationStatusAction> result = new ArrayList<>();

    if (store.getCurrentLanguages().size() > 1)
      getResultType(support.getQuery())
          .ifPresent(type -> {
            switch (type) {

              case MODEL:
                result.add(new TranslationStatusAction.Models(store, shell, support, values));
                break;

              case SYMBOL:
                result.add(new TranslationStatusAction.Symbols(store, shell, support, values));
                break;

              case DOCUMENT_SOURCES:
                result.add(new TranslationStatusAction.DocumentSources(store, shell, support, values));
                break;

              case DOCUMENT_TYPE:
                result.add(new TranslationStatusAction.DocumentTypes(store, shell, support, values));
                break;

              default:
                break;
            }
          });

    return result;
  }

  /**
   * Private, so only the nested subclasses can extend it; each passes a list already narrowed to
   * the values it may change, and getValues later returns that list.
   */
  private TranslationStatusAction(
      MTStore store,
      Shell shell,
      MTQueryActionProvider.Support support,
      List<T> values) {

    super(
        shell,
        Babel.getInstance().getString("TranslationStatusAction.title"),
        new HiDpiIcon(URLS.createURL("icon:t24/environment_checkbox_checked.png")),
        support,
        values);
    this.store = store;
  }

  @Override
  public MTQueryActionProvider.Priority getPriority() {
    return MTQueryActionProvider.Priority.LOW;
  }

  @Override
  public Optional<String> getToolTip() {
    if (getValues().isEmpty())
      return Optional.of(Babel.getInstance().getString("AbstractQueryAction.noSelection"));

    return Optional.of(Babel.getInstance().getString("TranslationStatusAction.description"));
  }

  /**
   * Repeats the language check from getCompatible and also needs at least one value left after the
   * subclass filter; for example, three read-only models leave an empty list and disable the
   * action.
   */
  @Override
  public boolean isEnabled() {
    return store.getCurrentLanguages().size() > 1 && !getValues().isEmpty();
  }

  @Override
  public void performAction(
      Component invoker,
      Point p,
      MTRemoteChangeHandler errorHandler) {
    // When the current language is the default one, the panel forces the all-languages choice.
    TranslationStatusUI ui = new TranslationStatusUI(store.getCurrentLanguage().isDefaultLanguage());

    getSupport().showPopup(
        ui,
        Optional.empty(),
        () ->
            ui.save((translated, currentLanguage) -> {
              // Turns the scope flag into the languages to update: with current languages A, B and
              // C and current language B, true gives [B] and false gives all three.
              Collection<MTLanguage> languages = currentLanguage ? Arrays.asList(store.getCurrentLanguage()) : store.getCurrentLanguages();
              setStatus(getValues(), translated, languages, errorHandler);
            }),
        () -> {
        },
        () -> true,
        invoker,
        p,
        true);
  }

  private void setStatus(
      List<T> values,
      boolean translated,
      Collection<MTLanguage> languages,
      MTRemoteChangeHandler errorHandler) {
    // Completed in done whatever the outcome, so the progress indicator started here ends even
    // when an update fails.
    CompletableFuture<Void> f = new CompletableFuture<>();
    getShell().showProgress(f, Babel.getInstance().getString("TranslationStatusAction.updating"));
    new SwingWorker<List<Object>, Void>() {

      // Holds only the values whose updateStatus returned normally; done falls back to this list
      // when the worker failed.
      private final List<Object> updated = new ArrayList<>();

      @Override
      protected List<Object> doInBackground() throws Exception {
        Thread.sleep(250);
        // Values are handled in list order. A remote change goes to errorHandler and an access
        // error is only logged; in both cases the value stays out of updated and the loop goes on.
        // Any other throwable is reported through unknownError and rethrown, which stops the loop
        // so later values are not touched.
        values.stream().forEach(value -> {
          try {
            updateStatus(value, translated, languages);
            updated.add(value);
          } catch (MTRemoteChangeException ex) {
            errorHandler.remoteChangeException(ex);
          } catch (MTAccessException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
          } catch (Throwable t) {
            errorHandler.unknownError(t);
            throw t;
          }
        });
        return updated;
      }

      @Override
      protected void done() {
        try {
          f.complete(null);
          // If doInBackground threw, get() throws ExecutionException and valuesUpdated is
          // called with the values already saved.
          TranslationStatusAction.this.getSupport().valuesUpdated(get());
        } catch (ExecutionException ex) {
          // The failure was already passed to errorHandler in doInBackground.
          TranslationStatusAction.this.getSupport().valuesUpdated(updated);
        } catch (InterruptedException ex) {
          throw new RuntimeException(ex);
        }
      }
    }.execute();

  }

  /**
   * Runs on the worker thread, once per value; implementations write only the languages whose flag
   * differs and save at most once.
   */
  abstract void updateStatus(T value, boolean translated, Collection<MTLanguage> languages) throws MTRemoteChangeException;

  private static class Models
      extends TranslationStatusAction<MTModel> {

    /**
     * Keeps only models whose canUserWrite returns true, so unwritable ones never reach
     * updateStatus.
     */
    public Models(MTStore store,
        Shell shell,
        MTQueryActionProvider.Support support,
        List<MTModel> models) {
      super(
          store,
          shell,
          support,
          models.stream().filter(m -> m.canUserWrite()).collect(Collectors.toList()));
    }

    /**
     * Example: a model translated for A but not B, set to translated for [A, B], gets only B
     * changed and one save; if both already match, nothing is saved.
     */
    @Override
    void updateStatus(MTModel value, boolean translated, Collection<MTLanguage> languages) throws MTRemoteChangeException {
      boolean updated = false;
      for (MTLanguage language : languages) {
        if (value.isTranslated(language) != translated) {
          value.setTranslated(language, translated);
          updated = true;
        }
      }
      if (updated)
        value.save();
    }
  }

  private static class Symbols
      extends TranslationStatusAction<MTSymbol> {

    /**
     * Symbols check write access against the store's current user.
     */
    public Symbols(MTStore store,
        Shell shell,
        MTQueryActionProvider.Support support,
        List<MTSymbol> symbols) {
      super(
          store,
          shell,
          support,
          symbols.stream().filter(m -> m.canUserWrite(store.getCurrentUser())).collect(Collectors.toList()));
    }

    @Override
    void updateStatus(MTSymbol value, boolean translated, Collection<MTLanguage> languages) throws MTRemoteChangeException {
      boolean updated = false;
      for (MTLanguage language : languages) {
        if (value.isTranslated(language) != translated) {
          value.setTranslated(language, translated);
          updated = true;
        }
      }
      if (updated)
        value.save();
    }
  }

  private static class DocumentSources
      extends TranslationStatusAction<Document> {

    /**
     * isMTDocument runs first and && short-circuits, so source is called only on documents from
     * the matching source, and of those only writable ones are kept.
     */
    public DocumentSources(MTStore store,
        Shell shell,
        MTQueryActionProvider.Support support,
        List<Document> documents) {
      super(
          store,
          shell,
          support,
          documents.stream()
              .filter(doc
                  -> isMTDocument(doc)
                  && source(doc).canUserWrite())
              .collect(Collectors.toList()));
    }

    /**
     * Also requires every remaining value to come from the "mt.documents" source, on top of the
     * superclass's language-count and non-empty checks.
     */
    @Override
    public boolean isEnabled() {
      return super.isEnabled()
          && getValues().stream()
              .allMatch(doc -> doc.getSource().getID().equals("mt.documents"));
    }

    /**
     * Works on the MTDocument behind each Document, looked up again through source on every
     * access, and saves that object rather than the wrapper.
     */
    @Override
    void updateStatus(Document value, boolean translated, Collection<MTLanguage> languages) throws MTRemoteChangeException {
      boolean updated = false;
      for (MTLanguage language : languages) {
        if (source(value).isTranslated(language) != translated) {
          source(value).setTranslated(language, translated);
          updated = true;
        }
      }
      if (updated)
        source(value).save();
    }

    private static boolean isMTDocument(final Document document) {
      return document.getSource().getID().equals("mt.documents");
    }

    @SuppressWarnings("unchecked")
    private static MTDocument source(final Document document) {
      return ((MetaData<MTDocument>) document.getMetaData("mt.source").get()).getData();
    }
  }

  private static class DocumentTypes
      extends TranslationStatusAction<MTDocumentType> {

    /**
     * Passes the values unfiltered, so every given document type reaches updateStatus without a
     * write-access check.
     */
    public DocumentTypes(MTStore store,
        Shell shell,
        MTQueryActionProvider.Support support,
        List<MTDocumentType> values) {
      super(
          store,
          shell,
          support,
          values);
    }

    @Override
    void updateStatus(MTDocumentType value, boolean translated, Collection<MTLanguage> languages) throws MTRemoteChangeException {
      boolean updated = false;
      for (MTLanguage language : languages) {
        if (value.isTranslated(language) != translated) {
          value.setTranslated(language, translated);
          updated = true;
        }
      }
      if (updated)
        value.save();
    }
  }
}
