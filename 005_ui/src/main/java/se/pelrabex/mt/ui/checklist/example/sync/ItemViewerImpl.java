package se.pelrabex.mt.ui.checklist.example.sync;

import javax.swing.Icon;

import se.pelrabex.mt.ui.checklist.UIChecklistItemViewer;

/**
 * This UIChecklistItemViewer implementation get its data from the DAO object
 */
class ItemViewerImpl implements UIChecklistItemViewer<DAOImpl> {

  /**
   * Every display value comes from the DAO. DAOImpl fixes its values at construction, so repeated
   * calls for the same item return the same result.
   */
  @Override
  public Icon getIcon(DAOImpl value) {
    return value.getIcon();
  }

  @Override
  public String getTitle(DAOImpl value) {
    return value.getTitle();
  }

  @Override
  public String getTooltip(DAOImpl value) {
    // This implementation doesn't differ between description and tooltip
    return value.getDescription();
  }

  @Override
  public String getDescription(DAOImpl value) {
    return value.getDescription();
  }

  /**
   * @return false since we're not using an editor
   */
  @Override
  public boolean isEditable(DAOImpl value) {
    return false;
  }

  /**
   * @return false since we're not using an editor
   */
  @Override
  public boolean isRemovable(DAOImpl value) {
    return false;
  }
}
