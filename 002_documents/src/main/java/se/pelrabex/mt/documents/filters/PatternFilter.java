/*
 * Holds a text pattern with a language and two matching flags, exactMatch and ignoreCase, as a
 * document filter. The pattern serves as both the filter string and the displayed text. There is
 * no editor, and getFilterType() returns null, so no filter type is linked to it.
 */
package se.pelrabex.mt.documents.filters;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.FilterEditorType;

public class PatternFilter implements DocumentFilter {

  private final boolean exactMatch;
  private final boolean ignoreCase;
  private final String pattern;
  private final MTLanguage language;

  public PatternFilter(String pattern, MTLanguage language,
      boolean exactMatch, boolean ignoreCase) {
    this.pattern = pattern;
    this.language = language;
    this.exactMatch = exactMatch;
    this.ignoreCase = ignoreCase;
  }

  public MTLanguage getLanguage() {
    return language;
  }

  public boolean isExactMatch() {
    return exactMatch;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  @Override
  public boolean isFiltering() {
    // A pattern of only whitespace, such as "  ", counts as no filtering.
    return !pattern.isBlank();
  }

  @Override
  public String getFilterString() {
    return pattern;
  }

  @Override
  public String getFilterRepresentation() {
    return pattern;
  }

  @Override
  public FilterEditorType getEditorType() {
    return FilterEditorType.NONE;
  }

  @Override
  public DocumentFilterType getFilterType() {
    return null;
  }

}
