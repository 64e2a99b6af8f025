/*
 * Shows one checkbox per language so the user can choose which translation columns to display,
 * with the model's current languages ticked at the start. The default language comes first and its
 * box is disabled, and the rest follow by title, ignoring case. An edited flag records whether any
 * box was clicked, and getLanguages reports the languages ticked at that moment.
 */
package se.pelrabex.mt.queries.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.queries.ui.models.TranslationModel;

public class TranslationColumnFilter extends JPanel {

  private final TranslationModel<?, ?> model;
  private final Map<MTLanguage, JCheckBox> columnControls;
  /**
   * Set by any click, even one that restores a box to its original state.
   */
  private boolean edited;

  public TranslationColumnFilter(
          List<MTLanguage> allLanguages, TranslationModel<?, ?> model) {
    this.model = model;
    this.columnControls = new HashMap<>();

    setLayout(new VerticalLayout());
    List<MTLanguage> current = model.getLanguages();
    allLanguages.stream().
            sorted((a, b) -> {
              if (a.isDefaultLanguage()) {
                return -1;
              }
              if (b.isDefaultLanguage()) {
                return 1;
              }
              return a.getTitle().compareToIgnoreCase(b.getTitle());
            }).
            forEach(lang -> {
              JCheckBox control = new JCheckBox(lang.getTitle(), current.contains(lang));
              // The default language's box is only disabled; like every other box, its initial
              // tick comes from the model.
              control.setEnabled(!lang.isDefaultLanguage());
              columnControls.put(lang, control);
              control.addActionListener(evt -> edited = true);
              add(control);
            });
  }

  public boolean isEdited() {
    return edited;
  }

  /**
   * Order follows HashMap iteration, not the on-screen order; the disabled default box counts
   * whenever it is ticked.
   */
  public List<MTLanguage> getLanguages() {
    return columnControls.entrySet().stream().
            filter(entry -> entry.getValue().isSelected()).
            map(Map.Entry::getKey).collect(Collectors.toList());
  }
}
