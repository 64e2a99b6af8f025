/*
 * Builds a panel that tells the user why a save was refused because of a change on the server,
 * using the details in an MTRemoteChangeException. The constructor first lays out six labels
 * through initComponents and then replaces their texts. The change cause picks the title and
 * description, and isModel picks between the model wording and the object wording. The exception
 * also supplies the object name and the user, and every text is looked up by key through Babel.
 */
package se.pelrabex.mt.queries.ui;

import javax.swing.JPanel;

import se.pelrabex.extensions.store.MTRemoteChangeException;

public class QueryRemoteChangePanel extends JPanel
{
	/**
	 * initComponents has to run first because it creates the labels and gives them their designer
	 * texts, and each setText call below overwrites one of those.
	 */
	public QueryRemoteChangePanel(MTRemoteChangeException ex)
	{
		initComponents();

		// Cause 0 selects the out-of-date strings and cause 1 the locked strings; within each
		// case, isModel chooses the ...DescriptionModel key or the ...DescriptionObject key.
		switch (ex.getChangeCause())
		{
			case 0:
				lblTitle.setText(Babel.getInstance().getString("QueryRemoteChangePanel.outOfDateTitle"));
				lblDescription.setText(Babel.getInstance().getString(ex.isModel() ? "QueryRemoteChangePanel.outOfDateDescriptionModel":"QueryRemoteChangePanel.outOfDateDescriptionObject"));

				break;
			case 1:
				lblTitle.setText(Babel.getInstance().getString("QueryRemoteChangePanel.lockedTitle"));
				lblDescription.setText(Babel.getInstance().getString(ex.isModel() ? "QueryRemoteChangePanel.lockedDescriptionModel":"QueryRemoteChangePanel.lockedDescriptionObject"));

				break;
			// Any other cause shows only the unknown title, and the description is emptied so the
			// out-of-date HTML text set in initComponents does not appear beside it.
			default:
				lblTitle.setText(Babel.getInstance().getString("QueryRemoteChangePanel.unknown"));
				lblDescription.setText("");

				break;
		}

		// The heading above the name uses the same isModel choice as the description.
		lblObjectTitle.setText(Babel.getInstance().getString(ex.isModel() ? "QueryRemoteChangePanel.model" : "QueryRemoteChangePanel.object"));
		lblObject.setText(ex.getDataObjectName());
		// The user is shown as the full name followed by the user name in square brackets, so a
		// full name of "A B" and a user name of "ab" give "A B [ab]".
		lblUser.setText(ex.getUserFullName() + " [" + ex.getUserName() +"]");

	}

	/**
	 * Creates the six labels with fonts and centred text and stacks them in a GroupLayout; of
	 * these texts, only jLabel3's user heading from Babel remains after the constructor runs.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblTitle = new javax.swing.JLabel();
        lblObjectTitle = new javax.swing.JLabel();
        lblObject = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        lblUser = new javax.swing.JLabel();
        lblDescription = new javax.swing.JLabel();

        lblTitle.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 16)); // NOI18N
        lblTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblTitle.setText("Newer changes detected on server");

        lblObjectTitle.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        lblObjectTitle.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblObjectTitle.setText("Object");

        lblObject.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12)); // NOI18N
        lblObject.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblObject.setText("Manage quotations");

        jLabel3.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 14)); // NOI18N
        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel3.setText(Babel.getInstance().getString("QueryRemoteChangePanel.user"));

        lblUser.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12)); // NOI18N
        lblUser.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblUser.setText("Alex Sample (asample)");

        lblDescription.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 12)); // NOI18N
        lblDescription.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblDescription.setText("<html><center>\nThe object could not be saved because it has newer changes on the server.<br>\nThis happens when changes are made to the object after the list results were loaded<br>\nPlease try closing this window and re-run the action.\n</center></html>");

        // Horizontally, every label stretches across the full width between the container gaps,
        // and the description asks for a preferred width of 484.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(lblDescription, javax.swing.GroupLayout.DEFAULT_SIZE, 484, Short.MAX_VALUE)
                    .addComponent(lblTitle, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblObjectTitle, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblObject, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel3, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblUser, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the order is title, object heading, object name, user heading, user and
        // description, with 18-pixel gaps between the groups. The description is fixed at 61
        // pixels high and the last gap grows without limit, so any extra height collects below the
        // labels.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblTitle)
                .addGap(18, 18, 18)
                .addComponent(lblObjectTitle)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblObject)
                .addGap(18, 18, 18)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblUser)
                .addGap(18, 18, 18)
                .addComponent(lblDescription, javax.swing.GroupLayout.PREFERRED_SIZE, 61, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel lblDescription;
    private javax.swing.JLabel lblObject;
    private javax.swing.JLabel lblObjectTitle;
    private javax.swing.JLabel lblTitle;
    private javax.swing.JLabel lblUser;
    // End of variables declaration//GEN-END:variables

}
