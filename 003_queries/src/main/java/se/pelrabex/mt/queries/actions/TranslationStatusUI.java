/*
 * Builds the popup panel in which a user picks a translation status and a language scope: two
 * labels and two radio-button pairs laid out with GroupLayout. The constructor sets the starting
 * choices. save reads the selected buttons and hands them to a consumer as (translated,
 * currentLanguage), which TranslationStatusAction turns into a status update.
 */
package se.pelrabex.mt.queries.actions;

import java.util.function.BiConsumer;

import se.pelrabex.mt.queries.ui.Babel;

public class TranslationStatusUI extends javax.swing.JPanel {

  /**
   * The caller says whether the current language is the default. If it is, the all-languages
   * button is selected and the current-language button is disabled, overriding the
   * current-language default set in initComponents.
   */
  public TranslationStatusUI(boolean isCurrentLanguageDefault) {
    initComponents();

    // Fonts are enlarged after initComponents because that is where the labels are created;
    // calling setFont earlier would hit null fields.
    jLabel1.setFont(jLabel1.getFont().deriveFont(14f));
    jLabel2.setFont(jLabel2.getFont().deriveFont(14f));

    if (isCurrentLanguageDefault) {
      rbAllLanguages.setSelected(true);
      rbCurrentLanguage.setEnabled(false);
    }
  }

  /**
   * Reads both groups at call time, so the result reflects the user's last choice; for example,
   * untranslated with all languages gives (false, false).
   */
  public void save(BiConsumer<Boolean, Boolean> consumer) {
    boolean translated = rbTranslated.isSelected();
    boolean currentLanguage = rbCurrentLanguage.isSelected();

    consumer.accept(translated, currentLanguage);
  }

  // <editor-fold defaultstate="collapsed" desc="Generated Code">
  private void initComponents() {

    buttonGroup1 = new javax.swing.ButtonGroup();
    buttonGroup2 = new javax.swing.ButtonGroup();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    rbTranslated = new javax.swing.JRadioButton();
    rbUntranslated = new javax.swing.JRadioButton();
    rbCurrentLanguage = new javax.swing.JRadioButton();
    rbAllLanguages = new javax.swing.JRadioButton();

    jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    jLabel1.setText(Babel.getInstance().getString("TranslationStatusUI.status")); // NOI18N

    jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    jLabel2.setText(Babel.getInstance().getString("TranslationStatusUI.forLanguage")); // NOI18N

    // Each pair shares a ButtonGroup, so selecting one button clears the other; translated and
    // current language start selected.
    buttonGroup1.add(rbTranslated);
    rbTranslated.setSelected(true);
    rbTranslated.setText(Babel.getInstance().getString("TranslationStatusUI.translated")); // NOI18N

    buttonGroup1.add(rbUntranslated);
    rbUntranslated.setText(Babel.getInstance().getString("TranslationStatusUI.untranslated")); // NOI18N

    buttonGroup2.add(rbCurrentLanguage);
    rbCurrentLanguage.setSelected(true);
    rbCurrentLanguage.setText(Babel.getInstance().getString("TranslationStatusUI.currentLanguage")); // NOI18N
    rbCurrentLanguage.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        rbCurrentLanguageActionPerformed(evt);
      }
    });

    buttonGroup2.add(rbAllLanguages);
    rbAllLanguages.setText(Babel.getInstance().getString("TranslationStatusUI.allLanguages")); // NOI18N

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // Horizontally, each radio pair sits on one row followed by a stretchable gap of at least 56
    // pixels, while both labels span the full width.
    layout.setHorizontalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(rbTranslated)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(rbUntranslated))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(rbCurrentLanguage)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(rbAllLanguages)))
            .addGap(0, 56, Short.MAX_VALUE))
        .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
    );
    // Vertically the order is status label, status buttons, an 18-pixel gap, scope label, then
    // scope buttons.
    layout.setVerticalGroup(
        layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(jLabel1)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(rbTranslated)
                .addComponent(rbUntranslated))
            .addGap(18, 18, 18)
            .addComponent(jLabel2)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(rbCurrentLanguage)
                .addComponent(rbAllLanguages))
            .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
  }// </editor-fold>//GEN-END:initComponents

  private void rbCurrentLanguageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_rbCurrentLanguageActionPerformed
  }//GEN-LAST:event_rbCurrentLanguageActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.ButtonGroup buttonGroup1;
  /**
   * Holds rbCurrentLanguage and rbAllLanguages, the scope choice that save reads.
   */
  private javax.swing.ButtonGroup buttonGroup2;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JRadioButton rbAllLanguages;
  private javax.swing.JRadioButton rbCurrentLanguage;
  private javax.swing.JRadioButton rbTranslated;
  private javax.swing.JRadioButton rbUntranslated;
  // End of variables declaration//GEN-END:variables
}
