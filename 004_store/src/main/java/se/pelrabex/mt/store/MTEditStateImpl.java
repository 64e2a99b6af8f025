/*
 * Decides whether a data object may be edited by the current user. Write permission is asked of a
 * model or a symbol itself, and any other object has none. Editing also requires the object not to
 * be revision-locked and, for a model, a workflow state other than archived, new, under approval
 * or under review.
 */
package se.pelrabex.mt.store;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;

public class MTEditStateImpl
	implements MTEditState
{
	private final MTStore store;
	private final MTDataObject dao;
	
	public MTEditStateImpl(final MTStore store, final MTDataObject dao)
	{
		this.store = store;
		this.dao = dao;
	}

	public boolean hasWritePermission()
	{
		if (dao instanceof MTModel)
		{
			return ((MTModel)dao).canUserWrite();
		}
		else if (dao instanceof MTSymbol)
		{
			return ((MTSymbol)dao).canUserWrite(store.getCurrentUser());
		}
		return false;
	}
	
	public boolean isEditable()
	{
		// The revision lock is checked first, so a locked object is never editable, whatever its
		// permissions.
		if (isRevisionLocked())
			return false;
		if (dao instanceof MTModel)
		{
			final MTModel model = (MTModel)dao;
			switch (model.getWorkflowState())
			{
				case ARCHIVED:
				case NEW:
				case UNDER_APPROVAL:
				case UNDER_REVIEW:
					return false;
				default:
					break;
			}
		}
		return hasWritePermission();
	}

	public boolean isRevisionLocked()
	{
		return dao.isRevisionLocked();
	}
}
