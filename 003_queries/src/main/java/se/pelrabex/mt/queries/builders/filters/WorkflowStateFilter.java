/*
 * Restricts a model query to the workflow states the user picks, shown as a drop-down button whose
 * popup lists five states as check boxes. The selected list is the shared state. The constructor,
 * loadFromQuery and each check box toggle all go through setSelectedStates, which rewrites the
 * button caption and highlight and can fire a change. apply then copies the list into the query.
 * An empty list means no restriction.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;

import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.filters.editors.DefaultFilterEditor;
import se.pelrabex.mt.queries.builders.filters.editors.MultipleSelectionPanel;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class WorkflowStateFilter extends AbstractQueryFilter {

	/**
	 * Built once in the constructor. Each click calls createEditor again, so every popup starts
	 * from the current selection.
	 */
	private final DefaultFilterEditor editor;

	/**
	 * Replaced whole, never edited in place. It comes from the constructor, the query state or the
	 * selection panel, and empty means every state is accepted.
	 */
	private List<WorkflowState> selectedStates;

	public WorkflowStateFilter(Context context) {
		super(context);
		this.editor = DefaultFilterEditor.fromEditorSupplier(this::createEditor);
		// The editor must already exist because setSelectedStates writes its caption. The false
		// flag keeps construction from firing a change.
		setSelectedStates(new ArrayList<>(), false);
	}

	@Override
	public Optional<String> getDescription() {
		return Optional.of(Babel.getInstance().getString("MaintenanceStateFilter.description"));
	}

	@Override
	public String getName() {
		return Babel.getInstance().getString("MaintenanceFilter.title");
	}

	@Override
	public Icon getIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t24/workflow.png"));
	}

	@Override
	public boolean isRemovable() {
		return true;
	}

	@Override
	public MTQuery apply(MTQuery query) {
		// An empty selection returns the query unchanged. The cast assumes a model query, the only
		// result type isApplicable accepts.
		return this.selectedStates.isEmpty() ? query : ((MTModelQuery) query).withWorkflowStates(this.selectedStates.toArray(WorkflowState[]::new));
	}

	@Override
	public boolean isApplicable(MTQuery query) {
		// Revisions must be enabled in the configuration and the result type must be MODEL. An
		// absent result type counts as not applicable.
		return getContext().getConfiguration().isRevisionsEnabled() && getResultType(query).map(type -> type == QueryBuilderFactory.QueryType.MODEL).orElse(false);
	}

	@Override
	public boolean isApplied(MTQuery query) {
		return query.getState().isWithWorkflowStates();
	}

	@Override
	public void loadFromQuery(MTQuery query) {
		// A query without workflow states resets the selection to empty. Both branches fire a
		// change.
		if (query.getState().isWithWorkflowStates()) {
			setSelectedStates(query.getState().getWorkflowStates(), true);
		} else {
			setSelectedStates(new ArrayList<>(), true);
		}
	}

	@Override
	public JComponent getFilterComponent() {
		return this.editor;
	}

	private void setSelectedStates(List<WorkflowState> states, boolean fireChange) {
		this.selectedStates = states;
		if (states.isEmpty()) {
			this.editor.setText(getName() + ": " + Babel.getInstance().getString("Text.all"));
		} else {
			// With two states selected the caption becomes "<filter name>: <title1>, <title2>",
			// with the name added by the joining prefix. The editor shortens it past 30
			// characters.
			this.editor.setText(states.stream().map(state -> getStateTitle(state)).collect(Collectors.joining(", ", getName() + ": ", "")));
		}
		// The highlighted border appears only while at least one state is selected.
		this.editor.setActive(!states.isEmpty());
		if (fireChange) {
			fireChange();
		}
	}

	private DefaultFilterEditor.EditorPopup createEditor() {
		// Only these five are offered. Other states loaded from a query still get a title from
		// getStateTitle.
		var availableStates = Arrays.asList(WorkflowState.EDITABLE, WorkflowState.UNDER_REVIEW, WorkflowState.UNDER_APPROVAL, WorkflowState.UNDER_REVISION, WorkflowState.APPROVED);

		return new DefaultFilterEditor.EditorPopup() {

			@Override
			public JComponent getPopupComponent(Optional<Runnable> disposer) {

				// The popup uses EditorPopup's default isHideable of true, so it has no confirm
				// step. Every toggle passes the panel's whole selection straight to
				// setSelectedStates, firing a change at once.
				return new MultipleSelectionPanel<>(availableStates, selectedStates) {

					@Override
					protected String getName(WorkflowState value) {
						return getStateTitle(value);
					}

					@Override
					protected Icon getIcon(WorkflowState value) {
						return new HiDpiIcon(URLS.createURL("icon:t24/" + value.getLargeIconName()));
					}

					@Override
					protected void setSelected(List<WorkflowState> selected) {
						setSelectedStates(selected, true);
					}

				};
			}
		};
	}

	/**
	 * Maps a state to its localized title. States not listed here yield an empty string.
	 */
	private String getStateTitle(WorkflowState state) {
		switch (state) {
		case APPROVED:
			return Babel.getInstance().getString("WorkflowState.approved");
		case ARCHIVED:
			return Babel.getInstance().getString("WorkflowState.archived");
		case DRAFT:
			return Babel.getInstance().getString("WorkflowState.draft");
		case EDITABLE:
			return Babel.getInstance().getString("WorkflowState.maintenance");
		case NEW:
			return Babel.getInstance().getString("WorkflowState.new");
		case UNDER_REVIEW:
			return Babel.getInstance().getString("WorkflowState.underReview");
		case UNDER_APPROVAL:
			return Babel.getInstance().getString("WorkflowState.underApproval");
		case UNDER_REVISION:
			return Babel.getInstance().getString("WorkflowState.rejected");
		default:
			break;
		}
		return "";
	}

}
