/*
 * Filters model queries by notification subscribers, and only when revisions are enabled. The
 * editor loads all subscribers sorted by name, with a dynamic-proxy placeholder at the head that
 * stands for "no subscriber". Its popup panel hands the ticked items back to
 * setSelectedSubscribers, which updates the label and fires a change. apply splits that selection
 * into an include-no-subscriber flag plus the real subscribers. loadFromQuery rebuilds the
 * selection from a query's state and puts the placeholder back first when the state's
 * include-no-subscribers flag is set; an empty selection leaves the query untouched.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscriberFilter extends AbstractQueryFilter {

    /**
     * The editor gets loadSortedSubscribers as its list source and createEditor as the builder of
     * the popup for that list.
     */
    private final DefaultFilterEditor editor = DefaultFilterEditor.fromEditorSupplier(List.class,
            () -> loadSortedSubscribers(), (list) -> createEditor(list));
    /**
     * Shared placeholder instance, put first both in the available list and in selections loaded
     * from a query; the popup and apply recognise it by id -1 rather than by identity.
     */
    protected final MTSubscriber noSubscriberProxy = createNoSubscriberProxy();
    /**
     * Current selection, possibly including the placeholder; empty means no subscriber constraint.
     * The list passed to setSelectedSubscribers is stored as is, not copied.
     */
    private List<MTSubscriber> selectedSubscribers;

    public SubscriberFilter(Context context) {
        super(context);
        // Starts with an empty selection and fires no change, so building the filter only sets the
        // "all" label and sends no notification.
        setSelectedSubscribers(new ArrayList<MTSubscriber>(), false);
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/user_earth.png"));
    }

    private boolean isApplicable(QueryBuilderFactory.QueryType type) {
        // Needs both revisions enabled in the configuration and a MODEL result type; a SUBSCRIBER
        // query, for example, is rejected even with revisions on.
        return getContext().getConfiguration().isRevisionsEnabled() && (type == QueryBuilderFactory.QueryType.MODEL);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        return query.getState().isWithSubscribers();
    }

    /**
     * Example: selecting the placeholder, A and B yields withSubscribers(true, [A, B]); selecting
     * only the placeholder yields withSubscribers(true, []); selecting A alone yields
     * withSubscribers(false, [A]).
     */
    private MTQuery apply(MTQuery query, MTSubscriber... subscribers) {
        List<MTSubscriber> selected = Arrays.asList(subscribers);
        // The "no subscriber" placeholder is identified by id -1
        boolean includeNoSubscriber = selected.stream().anyMatch(s -> s.getId() == -1L);
        selected = selected.stream().filter(s -> s.getId() != -1L).collect(Collectors.toList());
        // The cast expects a model query, which matches the MODEL result type that isApplicable
        // requires.
        return ((MTModelQuery) query).withSubscribers(includeNoSubscriber, selected.toArray(new MTSubscriber[]{}));
    }

    private List<MTSubscriber> loadSubscriberFromQuery(MTQuery query) {
        if (query.getState().isWithSubscribers()) {
            // Copies the state's list so that inserting the placeholder below does not change the
            // list held by the query state.
            List<MTSubscriber> subscribers = new ArrayList<>(query.getState().getSubscribers());
            if (query.getState().isIncludeNoSubscribers()) {
                // Index 0 mirrors loadSortedSubscribers, where the placeholder also leads.
                subscribers.add(0, noSubscriberProxy);
            }
            return subscribers;
        } else {
            // Returns a fresh list rather than a shared one, because setSelectedSubscribers keeps
            // the list it receives.
            return new ArrayList<>();
        }
    }

    private List<? extends MTSubscriber> loadSortedSubscribers() {
        // Sorts by full name ignoring case, with a missing name compared as an empty string, then
        // breaks ties by email. The placeholder is inserted after sorting, so it is always first
        // whatever its display name.
        List<MTSubscriber> result = getContext().getStore().getNotificationStore().findSubscribers().stream()
                .sorted(getComparator().thenComparing(MTSubscriber::getEmail)).collect(Collectors.toList());
        result.add(0, noSubscriberProxy);
        return result;
    }

    /**
     * Gives the primary order only; loadSortedSubscribers always appends the email tie-break, so
     * an override changes the name ordering but not that fallback.
     */
    protected Comparator<MTSubscriber> getComparator() {
        return (o1, o2) -> o1.getFullName().orElse("").compareToIgnoreCase(o2.getFullName().orElse(""));
    }

    /**
     * Looked up on every getFullName call on the placeholder, so its display text comes from the
     * current Babel string each time.
     */
    private String getNoSubscriber() {
        return Babel.getInstance().getString("SubscriberFilter.none");
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // An empty result type counts as not applicable.
        return super.getResultType(query).map(type -> isApplicable(type)).orElse(false);
    }

    @Override
    public void loadFromQuery(MTQuery query) {
        // Fires a change, unlike the constructor, so listeners see the selection taken from the
        // query.
        setSelectedSubscribers(loadSubscriberFromQuery(query), true);
    }

    @Override
    public MTQuery apply(MTQuery query) {
        // An empty selection returns the same query object, which the label shows as "all".
        return (selectedSubscribers.isEmpty()) ? query : apply(query, selectedSubscribers.toArray(new MTSubscriber[]{}));
    }

    @Override
    public JComponent getFilterComponent() {
        return editor;
    }

    private void setSelectedSubscribers(List<MTSubscriber> subscribers, boolean fireChange) {
        this.selectedSubscribers = subscribers;
        if (subscribers.isEmpty()) {
            editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
        } else {
            editor.setText(subscribers.stream()
                    .map(subscriber -> subscriber.getFullName().orElse(subscriber.getEmail()))
                    .collect(Collectors.joining(", ", getName() + ": ", "")));
        }
        editor.setActive(!subscribers.isEmpty());
        if (fireChange) {
            fireChange();
        }
    }

    private DefaultFilterEditor.EditorPopup createEditor(List<MTSubscriber> availableSubscribers) {
        return new DefaultFilterEditor.EditorPopup() {
            @Override
            public JComponent getPopupComponent(Optional<Runnable> disposer) {
                // A new panel is built on each popup request, seeded with the available list and
                // the current selection. Every change in it goes straight back through
                // setSelectedSubscribers with a change event.
                return new MultipleSelectionPanel<MTSubscriber>(availableSubscribers, selectedSubscribers) {
                    @Override
                    protected String getName(MTSubscriber value) {
                        return value.getFullName().orElse(value.getEmail());
                    }

                    @Override
                    protected Icon getIcon(MTSubscriber value) {
                        // The placeholder gets its own icon; other entries use the user icon when
                        // isUser is true and the earth icon otherwise.
                        if (value.getId() == -1L) {
                            return new HiDpiIcon(URLS.createURL("icon:t24/navigate_minus.png"));
                        } else {
                            return new HiDpiIcon(URLS.createURL(value.isUser() ? "icon:t24/user.png" : "icon:t24/user_earth.png"));
                        }
                    }

                    @Override
                    protected void setSelected(List<MTSubscriber> selected) {
                        setSelectedSubscribers(selected, true);
                    }
                };
            }
        };
    }

    private MTSubscriber createNoSubscriberProxy() {
        // The proxy answers only getId, getEmail, getFullName, hashCode and equals. toString and
        // every other call throw UnsupportedOperationException.
        return (MTSubscriber) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{
                MTSubscriber.class}, (proxy, method, args) -> {
                    if ("getId".equals(method.getName())) {
                        return -1L;
                    } else if ("getEmail".equals(method.getName())) {
                        return "none";
                    } else if ("getFullName".equals(method.getName())) {
                        return Optional.of(getNoSubscriber());
                    } else if ("hashCode".equals(method.getName())) {
                        // Long.hashCode(-1L) is 0, because the upper and lower 32-bit halves of -1
                        // are equal and XOR to zero.
                        return Long.hashCode(-1L);
                    } else if ("equals".equals(method.getName())) {
                        // Any MTSubscriber with id -1 counts as equal, including another
                        // placeholder instance, which matches how apply and getIcon test for it.
                        return ((args[0] instanceof MTSubscriber) && (((MTSubscriber) args[0]).getId() == -1L));
                    } else {
                        throw new UnsupportedOperationException(method.getName() + " not supported on proxy.");
                    }
                }
        );
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString("SubscriberFilter.description"));
    }

    @Override
    public String getName() {
        return Babel.getInstance().getString("SubscriberFilter.title");
    }
}
