/*
 * Provides a filter type that limits a document query to documents changed since a chosen day.
 * Each filter instance holds one Date. It restores that Date from a filter string of epoch
 * milliseconds and writes it back in the same form. A custom editor shows a date picker. When the
 * editor is hidden, the picked date is cut back to midnight, stored, and the onChange callback
 * runs. A null date means the filter is inactive.
 */
package se.pelrabex.mt.documents.filters;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.JXDatePicker;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.mt.documents.MTDocumentSource;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ChangedSinceFilter extends AbstractFilterType {

  /**
   * Holds the localised text, looked up by key, for the filter title.
   */
  private static final ResourceBundle langBundle
      = ResourceBundle.getBundle("DocumentStrings");

  public ChangedSinceFilter(MTDocumentSource source) {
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
    return "mt.filter.changedSince";
  }

  @Override
  public String getTitle() {
    return langBundle.getString("ChangedSinceFilter.title");
  }

  @Override
  public Optional<Icon> getIcon() {
    return Optional.of(new HiDpiIcon(URLS
        .createURL("icon:t24/calendar_clock.png")));
  }

  @Override
  public AbstractFilter createFilter() {
    // With no filter string, the new filter starts at the current time rather than at no date.
    return createFilter(null);
  }

  @Override
  public AbstractFilter createFilter(String filterString) {
    return new ChangedSinceFilterImpl(filterString, this);
  }

  /**
   * An inner class, so it can reach the outer getTitle() for its representation text.
   */
  private class ChangedSinceFilterImpl extends AbstractFilter {

    /**
     * The short locale style is used only for the representation text. The picker uses its own
     * pattern.
     */
    private final DateFormat dateFormat = DateFormat
        .getDateInstance(DateFormat.SHORT);
    private final ChangedSinceFilter filterType;
    /**
     * Starts as now. It becomes null when the picker is cleared, which switches filtering off.
     */
    private Date date = new Date();
    private JXDatePicker datePicker;

    public ChangedSinceFilterImpl(String filter, ChangedSinceFilter filterType) {
      super(false);
      this.filterType = filterType;
      // The filter string must be a decimal count of milliseconds. For example, "0" gives the
      // epoch instant. A string that is not numeric makes Long.parseLong throw
      // NumberFormatException.
      if (filter != null)
        date = new Date(Long.parseLong(filter));
    }

    @Override
    public MTDocumentQuery apply(MTDocumentQuery query) {
      return query.withChangesSince(date);
    }

    @Override
    public DocumentFilterType getFilterType() {
      return filterType;
    }

    @Override
    public String getFilterString() {
      // Returns null when no date is set, matching isFiltering() returning false.
      return date == null ? null : Long.toString(date.getTime());
    }

    @Override
    public String getFilterRepresentation() {
      // Produces the title, then ": ", then the short-format date. When the date is null, the text
      // ends after the colon.
      String s = ChangedSinceFilter.this.getTitle() + ": "; //$NON-NLS-1$
      if (date != null)
        s += dateFormat.format(date);
      return s;
    }

    @Override
    public boolean isFiltering() {
      return date != null;
    }

    @Override
    public FilterEditorType getEditorType() {
      return FilterEditorType.CUSTOM;
    }

    @Override
    public FilterEditor createCustomEditor(Font defaultFont,
        Runnable onChange, Optional<Runnable> optional) {
      // getEditorComponent() builds a new picker on each call and keeps it in the datePicker
      // field. onHide() reads the picked value from that field, so the component must be created
      // before the editor is hidden.
      return new DocumentFilter.FilterEditor() {

        @Override
        public JComponent getEditorComponent() {
          JPanel content = new JPanel(new HorizontalLayout());

          Calendar.getInstance();

          datePicker = new JXDatePicker();
          datePicker.setDate(date);
          // The picker shows and parses yyyy-MM-dd, whatever the locale's short format is.
          datePicker.setFormats(new DateFormat[] {
              new SimpleDateFormat("yyyy-MM-dd") });
          datePicker.setFont(datePicker.getFont().deriveFont(14.0f));
          datePicker.getMonthView()
              .setMonthStringBackground(
                  UIColorScheme.PELRABEX_ORANGE_MEDIUM);
          datePicker.getMonthView().setSelectionBackground(Color.decode("#E4E4E4"));
          datePicker.getMonthView().setTodayBackground(Color.WHITE);
          datePicker.setBorder(null);
          // Losing focus on the month view runs the optional callback, if one was given.
          datePicker.getMonthView().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
              optional.ifPresent(Runnable::run);
            }
          });
          content.add(datePicker);

          return content;
        }

        @Override
        public void onHide() {
          // The date is stored before onChange runs, so listeners read the new value.
          setDate(datePicker.getDate());
          onChange.run();
        }

        // A null picker value clears the filter. Any other value is moved to the start of its day
        // in the default time zone. For example, 15:42:10.500 becomes 00:00:00.000 on the same
        // day, so changes made earlier that day still match.
        private void setDate(Date d) {
          if (d == null) {
            date = null;
            return;
          }
          Calendar cal = Calendar.getInstance();
          cal.setTime(d);

          // Filter for the whole day.
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);

          date = cal.getTime();
        }
      };
    }

  }
}
