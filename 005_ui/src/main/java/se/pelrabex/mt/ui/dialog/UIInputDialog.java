/*
 * Modal single-line text prompt. showInputDialog builds the dialog and shows it, which blocks
 * because the constructor makes it modal, then returns the text after OK or null after Cancel,
 * closing or Escape. Unless empty input is allowed, a document listener keeps OK disabled while
 * the field is empty, and the field can enforce a maximum length.
 */
package se.pelrabex.mt.ui.dialog;

import java.awt.Component;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.text.UIBoundedTextField;

public class UIInputDialog extends UIDialog {

	/**
	 * Answer read by getValue once the dialog has been disposed.
	 */
	private String value;
	private boolean allowEmpty;
	
	public static String showInputDialog( Window parent,
			String title,
			String initialVal,
			boolean allowEmpty,
			int maxLength){
		
		UIInputDialog id = new UIInputDialog(parent, title, initialVal, allowEmpty, maxLength);
		id.setLocationRelativeTo(parent);
		id.setVisible(true);	

		return id.getValue();
	}
	
	public static String showInputDialog( Window parent,
			String title,
			String initialVal,
			boolean allowEmpty){
		return showInputDialog(parent, title, initialVal, allowEmpty, UIBoundedTextField.NO_MAX_LENGTH);
	}
	
	public UIInputDialog( Window parent, String title, String initialVal, boolean allowEmpty ){
		this( parent, title, initialVal, allowEmpty, UIBoundedTextField.NO_MAX_LENGTH );
	}
	
	public UIInputDialog( Window parent, String title, String initialVal, boolean allowEmpty, int maxLength ){
		super(parent);
		
		// Modality is what makes setVisible in showInputDialog block until the dialog is disposed,
		// so getValue is read only after an answer.
		super.setModal(true);
		super.setTitle( title );
		
		// Must run before any use of tfValue or btnOk, since it creates them; the field starts
		// unbounded and receives the caller's maxLength just after.
		initComponents();
		this.allowEmpty = allowEmpty;
		
		((UIBoundedTextField)tfValue).setMaxLength(maxLength);
		tfValue.setText( initialVal );
		// Starts OK disabled for a null or empty initial value when empty input is refused, since
		// the listener below only reacts to later edits.
		if( allowEmpty == false && (initialVal == null || initialVal.length() == 0 )  )
			btnOk.setEnabled(false);

		// Select the content of the initial value:
		tfValue.setSelectionStart(0);
		// Selecting the whole initial text lets the first keystroke replace it; a null initial
		// value selects nothing.
		tfValue.setSelectionEnd(initialVal == null ? 0 : initialVal.length());
		
		if( allowEmpty== false )
			createTextListener();
		else
			tfValue.setEnabled(true);

		// give the text field the initial focus
		setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {

			@Override
			public Component getInitialComponent(Window aWindow) {
				return tfValue;
			}
		});
		
		// Enter presses OK, which submits the text.
		getRootPane().setDefaultButton( btnOk );

		setLocationRelativeTo( parent );
		
	}
	
	public String getValue(){
		return value;
	}
	

	/**
	 * Creates a listener for the input field text, so no empty message can be submitted
	 */
	private void createTextListener(){
		tfValue.getDocument().addDocumentListener(new DocumentListener(){
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				// Registered only when allowEmpty is false, so the check amounts to requiring at
				// least one character; the three callbacks cover typing, deletion and attribute
				// changes.
				btnOk.setEnabled( allowEmpty || tfValue.getText().length() > 0 );
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				btnOk.setEnabled( allowEmpty || tfValue.getText().length() > 0 );
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				btnOk.setEnabled( allowEmpty || tfValue.getText().length() > 0 );
			}

		});
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        tfValue = new UIBoundedTextField(UIBoundedTextField.NO_MAX_LENGTH);
        btnCancel = new JButton();
        btnOk = new JButton();

        // Closing through the window system or Escape disposes without touching value, leaving it
        // null.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        btnCancel.setText(UIBabel.getInstance().getString("text.cancel"));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOk.setText(UIBabel.getInstance().getString("text.ok"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnOkActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The text field is at least 322 pixels wide, with the buttons right-aligned beneath it,
        // OK first.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(tfValue, GroupLayout.DEFAULT_SIZE, 322, Short.MAX_VALUE)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(btnOk, GroupLayout.PREFERRED_SIZE, 84, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(btnCancel)))
                .addContainerGap())
        );

        // Gives both buttons the same width, the larger of their preferred widths.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnOk});

        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(tfValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnOk))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    /**
     * Null rather than an empty string lets callers tell a cancel from an accepted empty entry.
     */
    private void btnCancelActionPerformed(ActionEvent evt) {
        value = null;
        dispose();
    }

    private void btnOkActionPerformed(ActionEvent evt) {
       value = tfValue.getText();
        dispose();
    }

    private JButton btnCancel;
    private JButton btnOk;
    private JTextField tfValue;
}
