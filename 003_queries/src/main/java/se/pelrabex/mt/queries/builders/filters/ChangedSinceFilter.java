/*
 * Adds a changed-since date to queries that support date filtering. The date is always held at the
 * start of a day: setDate truncates the time to midnight, updates the editor label and fires a
 * change. The popup editor is a date picker that closes through the stored disposer when its month
 * view loses focus. Hiding the popup copies the picked date back through setDate.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.HorizontalLayout;
import org.jdesktop.swingx.JXDatePicker;

import se.pelrabex.extensions.store.query.MTDateFilterQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class ChangedSinceFilter extends AbstractQueryFilter {

    /**
     * Short localised format used only for the editor label, separate from the picker's fixed
     * year-month-day format.
     */
    private final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(() -> createEditor());
    /**
     * Stored by getPopupComponent so that the focus listener built earlier in createEditor can
     * close the popup. It is null when no disposer was given.
     */
    private Runnable disposer;
    private Date date;

    public ChangedSinceFilter(Context context) {
        super(context);

        // The editor is shown active from the start, because the filter always carries a date.
        editor.setActive(true);
        // Defaults to today at midnight. This already fires a change during construction, before
        // any listener can have been registered.
        setDate(new Date());
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("ChangedSinceFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("ChangedSinceFilter.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/calendar_clock.png"));
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        return query instanceof MTDateFilterQuery;
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithChangesSince();
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // A query without a changes-since date keeps the current date instead of clearing it.
        if (query.getState().isWithChangesSince()) {
            setDate(query.getState().getChangesDate());
        }
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // The cast relies on isApplicable having accepted the query as an MTDateFilterQuery; the
        // held date is always applied.
        return ((MTDateFilterQuery) query).withChangesSince(date);
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setDate(Date date) {
        // For example, 14:35:20.500 on a given day becomes 00:00:00.000 of that same day in the
        // default calendar's time zone.
        var cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        this.date = cal.getTime();
        editor.setText(getName() + ": " + dateFormat.format(this.date));
        fireChange();
    }

    private DefaultFilterEditor.EditorPopup createEditor() {
        JPanel content = new JPanel(new HorizontalLayout());
        Calendar.getInstance();
        final JXDatePicker datePicker = new JXDatePicker();

        datePicker.setDate(date);
        datePicker.setFormats(new SimpleDateFormat("yyyy-MM-dd"));
        datePicker.setFont(datePicker.getFont().deriveFont(14.f));
        datePicker.setBorder(null);
        datePicker.getMonthView().setMonthStringBackground(UIColorScheme.PELRABEX_ORANGE_MEDIUM);
        datePicker.getMonthView().setSelectionBackground(Color.decode("#E4E4E4"));
        datePicker.getMonthView().setTodayBackground(Color.WHITE);
        datePicker.getMonthView().addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Only closes the popup when getPopupComponent has stored a disposer.
                if (disposer != null) {
                    disposer.run();
                }
            }
        });
        content.add(datePicker);

        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                ChangedSinceFilter.this.disposer = disposer.orElse(null);
                return content;
            }

            @Override
            public void onHide() {
                // A cleared picker returns null, which is ignored, so the previous date stays.
                if (datePicker.getDate() != null) {
                    setDate(datePicker.getDate());
                }
            }
        };
    }
}
