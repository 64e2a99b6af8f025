/*
 * Filter type whose one kind of filter narrows a document query to the documents with missing
 * translations. createFilter ignores its filter string, so every filter it makes behaves the same.
 * Each filter is removable, always filtering, has no editor and saves as an empty string. init and
 * dispose do nothing because this type loads nothing to choose from.
 */
package se.pelrabex.mt.documents.filters;

import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filter type that keeps the documents whose translation is missing. Its filter has no editor and
 * no settings: once added, it filters.
 */
public class TranslationFilter extends AbstractFilterType {

    /**
     * One bundle shared by every instance, for the title.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    public TranslationFilter(MTDocumentSource source) {
        super(source);
    }

    @Override
    public void init() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public String getID() {
        return "mt.filter.translation";
    }

    @Override
    public String getTitle() {
        return langBundle.getString("TranslationFilter.title");
    }

    @Override
    public Optional<Icon> getIcon() {
        return Optional.of(new HiDpiIcon(URLS.createURL("icon:t24/earth.png")));
    }

    @Override
    public AbstractFilter createFilter() {
        // Passes null, which is fine because the string is never read.
        return createFilter(null);
    }

    @Override
    public AbstractFilter createFilter(String filterString) {
        // false makes the filter removable.
        return new AbstractFilter(false) {

            @Override
            public MTDocumentQuery apply(MTDocumentQuery query) {
                return query.withMissingTranslations();
            }

            @Override
            public boolean isFiltering() {
                // Always true, since the filter has no setting that could leave it empty.
                return true;
            }

            @Override
            public String getFilterString() {
                // Empty, because there is nothing to restore; createFilter(String) ignores the
                // string in any case.
                return "";
            }

            @Override
            public String getFilterRepresentation() {
                // Shows the type's title, as there are no chosen values to list.
                return TranslationFilter.this.getTitle();
            }

            @Override
            public FilterEditorType getEditorType() {
                return FilterEditorType.NONE;
            }

            @Override
            public DocumentFilterType getFilterType() {
                return TranslationFilter.this;
            }
        };
    }
}
