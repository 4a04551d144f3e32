/*
 * Modal dialog that asks the user for a file name, with two layouts chosen by the constructor
 * flag. When the file already exists it offers Overwrite (keeps the old name), Save File As with a
 * new name, or Cancel; otherwise it offers a name field with OK. The caller shows the dialog,
 * which blocks until hidden, then reads m_success, m_overwrite and getFilename(). Cancel leaves
 * m_success false and the file name null.
 */
package ep.clients;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FilenameDialog extends JDialog {

    private static final long serialVersionUID = -3134587935413553005L;
    JTextField m_filenameField = new JTextField();
    JButton m_okButton = new JButton("OK");
    JButton m_overwriteButton = new JButton("Overwrite");
    JButton m_saveasButton = new JButton("Save File As");
    JButton m_cancelButton = new JButton("Cancel");
    JPanel m_saveAsPanel = new JPanel();
    private String m_filename = null;
    private boolean m_isExists;
    public boolean m_success = false; // no problem from the user
    public boolean m_overwrite = false; // overwrite the old file
    private String m_oldname;
    
    /**
     * oldname is the existing name: it is returned on overwrite and rejected as a save-as name by
     * check().
     */
    public FilenameDialog(boolean isExists, String oldname) {

        m_isExists = isExists;
        m_oldname = oldname;
        createGUI();
    }
    
    private void createGUI() {
        setBackground(new Color(204, 204, 204));
        setFont(new Font("Tahoma", Font.BOLD, 11));
        // Application-modal, so setVisible(true) blocks the caller until one of the buttons hides
        // the dialog.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(panel);
        
        // Shared by the save-as or OK button and Enter in the text field; an invalid name keeps
        // the dialog open with nothing stored.
        ActionListener okListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if (check()) {
                    fill();
                    setVisible(false);
                }
            }
        };
        
        if (m_isExists) {
            setTitle("File already exists on the server");
            panel.setLayout(new FlowLayout());
            panel.add(m_overwriteButton);
            // Overwrite skips check() and returns the old name with both flags set.
            m_overwriteButton.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent ae) {
                            m_success = true;
                            m_overwrite = true;
                            m_filename = m_oldname;
                            setVisible(false);
                        }
                    });
            
            m_saveAsPanel.setLayout(new BoxLayout(m_saveAsPanel, BoxLayout.PAGE_AXIS));
            m_saveAsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            m_saveAsPanel.add(m_saveasButton);
            m_saveAsPanel.add(m_filenameField);
            panel.add(m_saveAsPanel);
            m_saveasButton.addActionListener(okListener);
            m_filenameField.addActionListener(okListener);
            
            panel.add(m_cancelButton);
            // Only hides the dialog, leaving m_success and the file name as they were.
            m_cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    setVisible(false);
                }
            });
            
        } else {
            setTitle("Insert filename");
            panel.setLayout(new BorderLayout());

            JPanel mainPanel = new JPanel();
            
            JPanel controlPanel = new JPanel();
            panel.add(mainPanel, BorderLayout.CENTER);
            panel.add(controlPanel, BorderLayout.SOUTH);
            
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
            mainPanel.add(new JLabel("Insert filename (no extension needed)"));
            mainPanel.add(m_filenameField);
            
            for (Component comp : mainPanel.getComponents()) {
                if (comp instanceof JComponent)
                    ((JComponent)comp).setAlignmentX(Component.LEFT_ALIGNMENT);
            }
            
            controlPanel.add(m_okButton);
            m_okButton.addActionListener(okListener);
            m_filenameField.addActionListener(okListener);
        }
    }

    /**
     * Accepts a trimmed, non-empty name that differs from the old one; e.g. old name "scan" and
     * input " scan " trim to "scan" and fail, while "scan2" passes. A null old name allows any
     * non-empty text.
     */
    boolean check() {
        String newname = m_filenameField.getText().trim();
        
        m_success = (newname.length() > 0 && (m_oldname == null || !m_oldname.equals(newname)));
        return m_success;
    }
    
    void fill() {
        m_filename = m_filenameField.getText().trim();
    }

    /**
     * Pushes the colour to the content pane's direct children present at call time, then to the
     * dialog itself; setFont below works the same way.
     */
    public void setBackground(Color c) {
        int count = getContentPane().getComponentCount();
        for (int i = 0; i < count; i++) {
            getContentPane().getComponent(i).setBackground(c);
        }
        super.setBackground(c);
    }

    public void setFont(Font f) {
        int count = getContentPane().getComponentCount();
        for (int i = 0; i < count; i++) {
            getContentPane().getComponent(i).setFont(f);
        }
        super.setFont(f);
    }

    public String getFilename() {
        return m_filename;
    }
}
