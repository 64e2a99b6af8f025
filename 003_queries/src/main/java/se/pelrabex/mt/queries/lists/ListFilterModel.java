/*
 * Tree model that shows one filter sequence and its nested sub-sequences. The root is the Sequence
 * itself, and each node below it is a SequencePart whose children are the parts of that part's
 * sub-sequence. addNewPart and removePart change the underlying part lists directly, then send
 * events that carry no path or indices. Listeners are therefore told that something changed, but
 * not where. Any node that is neither the root nor a SequencePart is rejected with
 * IllegalArgumentException.
 */
package se.pelrabex.mt.queries.lists;

import java.util.List;
import java.util.ListIterator;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.RelationType;

public class ListFilterModel implements TreeModel {

    private ListEditorModel editorModel;
    private ListEditorModel.Sequence rootFilter;

    private EventListenerList listeners = new EventListenerList();

    public ListFilterModel(ListEditorModel editorModel, ListEditorModel.Sequence filter) {
        this.editorModel = editorModel;
        this.rootFilter = filter;
    }

    public MTListHeader.ResultType getResultType() {
        return editorModel.getList().getResultType();
    }

    public ListEditorModel getEditorModel() {
        return editorModel;
    }

    public ListEditorModel.Sequence getFilter() {
        return rootFilter;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(TreeModelListener.class, l);
    }

    @Override
    public Object getChild(Object parent, int index) {
        // The root is matched by identity, so a different Sequence with the same content is not
        // treated as the root.
        if (parent == rootFilter) {
            return rootFilter.getParts().get(index);
        } else if (parent instanceof ListEditorModel.SequencePart part) {
            return part.getSubSequence().getParts().get(index);
        } else {
            throw new IllegalArgumentException("FU!");
        }
    }

    @Override
    public int getChildCount(Object parent) {
        if (parent == rootFilter) {
            return rootFilter.getParts().size();
        } else if (parent instanceof ListEditorModel.SequencePart part) {
            return part.getSubSequence().getParts().size();
        } else {
            throw new IllegalArgumentException("FU!");
        }
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == rootFilter) {
            return rootFilter.getParts().indexOf(child);
        } else if (parent instanceof ListEditorModel.SequencePart part) {
            return part.getSubSequence().getParts().indexOf(child);
        } else {
            throw new IllegalArgumentException("FU!");
        }
    }

    @Override
    public Object getRoot() {
        return rootFilter;
    }

    @Override
    public boolean isLeaf(Object node) {
        if (node == rootFilter) {
            return false;
        } else if (node instanceof ListEditorModel.SequencePart part) {
            // A part without a relation type shows as a leaf, even if it carries a sub-sequence.
            return part.getRelationType() == null;
        } else {
            throw new IllegalArgumentException("FU!");
        }
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(TreeModelListener.class, l);
    }

    /**
     * Tree edits are not written back; changes go through addNewPart and removePart.
     */
    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {

    }

    /**
     * What gets appended depends on the first part's target symbol. A model list with exactly one
     * part gets a PROCESS part with no relation. A document list gets a placeholder document part.
     * Any other list gets a PROCESS part with a forward FLOW relation and a newly named
     * sub-sequence of its own. A parent of any other type leaves list null, and nothing is added
     * or fired.
     */
    public void addNewPart(Object parent) {
        List<ListEditorModel.SequencePart> list = null;
        ListEditorModel.Sequence filter = null;
        if (parent instanceof ListEditorModel.Sequence filter_) {
            filter = filter_;
            list = filter.getParts();
        } else if (parent instanceof ListEditorModel.SequencePart part_) {
            list = part_.getSubSequence().getParts();
        }
        if (list != null && list.get(0).getTargetSymbol().isModel() && list.size() == 1) {
            ListEditorModel.SequencePart part = new ListEditorModel.SequencePart(DataType.PROCESS);
            if (filter != null) {
                // The start symbol is switched to PROCESS as well, but only when the parent is a
                // Sequence.
                filter.setStartSymbol(DataType.PROCESS);
            }
            part.setModelContainingSymbol(DataType.PROCESS);
            part.setRelationType(null);
            list.add(part);
            firePartAdded();
        } else if (list != null && list.get(0).getTargetSymbol().isDocument()) {
            if (list.size() >= 2) {
                // A document list holds at most two parts, so adding to a list that already has
                // two throws.
                throw new IllegalStateException("Cannot add more constraints to a document list");
            }
            ListEditorModel.SequencePart part = new ListEditorModel.SequencePart(ListEditorModel.NEW_DOCUMENT_LIST_UUID);
            part.setDocumentContainedInModelUUID(ListEditorModel.NEW_DOCUMENT_LIST_UUID);
            part.setRelationType(null);
            list.add(part);
            firePartAdded();
        } else if (list != null) {
            ListEditorModel.SequencePart part = new ListEditorModel.SequencePart(DataType.PROCESS);
            part.setRelationForward(true);
            part.setRelationType(RelationType.FLOW);
            ListEditorModel.Sequence subSeq = new ListEditorModel.Sequence();
            subSeq.setName(getEditorModel().generateUniqueSequenceName());
            // The sub-sequence starts with a part built from the new one, and the new part then
            // points to that sub-sequence.
            subSeq.getParts().add(new ListEditorModel.SequencePart(part));
            part.setSubSequence(subSeq);
            list.add(part);
            firePartAdded();
        }
    }

    public void removePart(Object parent, ListEditorModel.SequencePart part) {
        List<ListEditorModel.SequencePart> list = null;
        // Removing a part that has a model-containing symbol cuts the parent's list back to its
        // first element rather than removing just that part. In this case the parent must be a
        // Sequence, or the cast fails.
        if (part.hasModelContainingSymbol()) {
            list = ((ListEditorModel.Sequence) parent).getParts();
            ListIterator<ListEditorModel.SequencePart> lit = list.listIterator();
            if (lit.hasNext()) {
                lit.next();
            }
            while (lit.hasNext()) {
                lit.next();
                lit.remove();
            }
            firePartRemoved();
            return;
        } else if (parent instanceof ListEditorModel.Sequence seq) {
            list = seq.getParts();
        } else if (parent instanceof ListEditorModel.SequencePart part_) {
            list = part_.getSubSequence().getParts();
        }
        if (list != null) {
            // Removes the first entry equal to the part.
            list.remove(part);
            firePartRemoved();
        }
    }

    public void firePartRemoved() {
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            // A null path gives listeners no location for the change.
            TreeModelEvent evt = new TreeModelEvent(this, (TreePath) null);
            l.treeNodesRemoved(evt);
        }
    }

    public void firePartAdded() {
        for (TreeModelListener l : listeners.getListeners(TreeModelListener.class)) {
            TreeModelEvent evt = new TreeModelEvent(this, (TreePath) null);
            l.treeNodesInserted(evt);
        }
    }
}
