// Stand-in for the host application's shell window: a frame with a sidebar area and an editor area.
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class HostShell {

    private final JFrame frame;
    private final JTabbedPane sidebars = new JTabbedPane(JTabbedPane.LEFT);
    private final JTabbedPane editors = new JTabbedPane();

    public HostShell(String title) {
        frame = new JFrame(title);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sidebars, editors);
        split.setDividerLocation(320);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.setSize(new Dimension(1200, 800));
    }

    public JFrame getShellFrame() {
        return frame;
    }

    public void addSidebar(String title, Component sidebar) {
        sidebars.addTab(title, sidebar);
    }

    public void openEditor(String title, Component editor) {
        editors.addTab(title, editor);
        editors.setSelectedComponent(editor);
    }

    public void show() {
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
