/*
 * Swing panel showing a gateway's advanced settings. Its controls are placed with absolute bounds
 * and are shown, filled and enabled according to the capability flags of the selected Gateway. The
 * owner calls setSelectedGateway to store the gateway, fill the controls and then hide or lock
 * them, and later calls unlockSelectedGateway to reveal and enable what that gateway supports;
 * updateSelectedGateway only refreshes values. Edits go back to the device as newline-separated
 * "KEY:value" lines (user password, radio mode, extender ID) through the discovery service, and
 * the admin-password link sends an "APWD" line the same way. Other links open dialogs for keys,
 * system ID, frequency and firmware, run EEPROM backup or restore against a local file, or send an
 * LED color as soon as it is picked; every handler reads the shared currentGateway field.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.AppManager;
import de.dorvavan.gui.Utils;
import de.dorvavan.gui.dialog.AdminPasswordDlg;
import de.dorvavan.gui.dialog.BackupEEPROMDlg;
import de.dorvavan.gui.dialog.LocalFirmwareUpdateDlg;
import de.dorvavan.gui.dialog.SetFeatureKey;
import de.dorvavan.gui.dialog.SetKeeLoqKey;
import de.dorvavan.gui.dialog.SetKoppFreqDlg;
import de.dorvavan.gui.dialog.SetSystemID;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.GatewayEEPBackupService;
import de.dorvavan.java.services.GatewayEEPBackupServiceFactory;
import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.java.services.impl.GatewayHttpServiceImpl;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.message.Gateway;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class AdvancedTab extends JPanel {
    private static final long serialVersionUID = 8397274841766453957L;
    private static final Logger logger = Logger.getLogger(AdvancedTab.class);
    /**
     * User password field. Save sends its text unchanged as the UPWD line, and Revert restores it
     * from the gateway only when the stored password is non-empty.
     */
    private final JTextField txtPassword;
    private final JLabel lblSetAdmin;
    private final JLabel lblSensorMode;
    /**
     * Radio mode selector. It shares the row near y 70 with cbExtensionID, so for a given gateway
     * only one of the two is made visible.
     */
    private final JComboBox cbSensorMode;
    private final JLabel lblExtensionID;
    /**
     * Extender ID selector holding "1" to "4", used for gateways without sensor mode. It sits in
     * the same row as the sensor-mode combo.
     */
    private final JComboBox cbExtensionID;
    private final JLabel lblExtensionID2;
    /**
     * Second extender ID selector with the same "1" to "4" entries, placed lower at y 130. It is
     * used when the sensor-mode combo occupies the upper row, so the two never overlap on screen.
     */
    private final JComboBox cbExtensionID2;
    private final JLabel lblSetFeatureKay;
    private final JLabel lblSetKeeLoqKey;
    private final JLabel lblSetSystemID;
    private final JLabel lblUpdateFirmwareLocal;
    private final JLabel lblSetKoppFreq;
    private final JLabel lblSaveGatewayConfiguration;
    private final JLabel lblRestoreGatewayConfiguration;
    private final JButton btnAdvanceSave;
    private final JButton btnAdvanceRevert;

    /**
     * Gateway whose settings are shown. It is set by setSelectedGateway or updateSelectedGateway
     * and read by every handler and helper without a null check, so a gateway must be set before
     * any control is used.
     */
    private Gateway currentGateway;

    /**
     * Current model of cbSensorMode. setComponentValue replaces it with a list that depends on the
     * gateway revision, and saveAdvancedSettings maps the selected label back to an RF868Mode by
     * its text.
     */
    private DefaultComboBoxModel rfModel;

    /**
     * New admin password most recently submitted from the admin-password link, kept for the owner
     * through getNewAdminPWD. It is reset to null when a new gateway is selected or when
     * clearNewAdminPWD is called.
     */
    private String lastAdminPassword = null;

    /**
     * LED color choices. Its model is filled from the gateway's LED command strings, and each new
     * selection is sent to the device at once.
     */
    private JComboBox comboRGB;
    private JLabel lblRGB;

    public AdvancedTab() {
        // With a null layout every component is placed by the setBounds values below, so moving
        // one control means checking its neighbors' rectangles by hand.
        setLayout(null);

        JLabel lblPassword = new JLabel("User Password");
        lblPassword.setHorizontalAlignment(SwingConstants.LEFT);
        lblPassword.setBounds(27, 22, 109, 14);
        add(lblPassword);

        txtPassword = new JTextField();
        txtPassword.setColumns(10);
        txtPassword.setBounds(139, 19, 170, 20);
        add(txtPassword);

        lblSetAdmin = new JLabel("Set admin password");
        lblSetAdmin.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the primary mouse button opens the dialog; other clicks are ignored.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    AdminPasswordDlg dlg = new AdminPasswordDlg((JFrame) SwingUtilities.getRoot(AdvancedTab.this));
                    // getPassword is read as soon as setVisible returns; a null result ends the
                    // handler without sending anything or changing lastAdminPassword.
                    dlg.setVisible(true);

                    String newAdminPass = dlg.getPassword();
                    if (newAdminPass == null) {
                        return;
                    }

                    // Builds a single "APWD:<new password>\n" line, the same line format that
                    // saveAdvancedSettings uses for its settings.
                    StringBuilder sbRequest = new StringBuilder();
                    sbRequest.append("APWD:");
                    sbRequest.append(newAdminPass);
                    sbRequest.append("\n");

                    // Stored before the send, so getNewAdminPWD returns the new value even when
                    // the request below throws.
                    lastAdminPassword = newAdminPass;

                    // send request
                    try {
                        GatewayDiscoveryService discoveryService = GatewayDiscoveryServiceFactory.getService();
                        // The request is authenticated with the admin password the discovery
                        // service currently holds, not the new one carried in the body. The
                        // gateway is addressed by its income socket and MAC address.
                        discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), currentGateway
                                .getMacAddress(), discoveryService.getAdminPassword(), sbRequest.toString());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        });
        lblSetAdmin.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblSetAdmin.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSetAdmin.setForeground(Color.BLUE);
        lblSetAdmin.setBounds(139, 43, 170, 14);
        add(lblSetAdmin);

        lblSensorMode = new JLabel("Sensor Mode");
        lblSensorMode.setBounds(27, 74, 99, 14);
        // Stays hidden until lockComponent finds a gateway that supports sensor mode.
        lblSensorMode.setVisible(false);
        add(lblSensorMode);

        cbSensorMode = new JComboBox();
        cbSensorMode.setVisible(false);
        // Initial two-entry model; setComponentValue replaces it for the gateway's revision before
        // the combo is shown.
        rfModel = new DefaultComboBoxModel(new String[] { "Standard", "Free control" });
        cbSensorMode.setModel(rfModel);
        cbSensorMode.setBounds(139, 70, 170, 20);
        add(cbSensorMode);

        lblExtensionID = new JLabel("Extender ID");
        lblExtensionID.setBounds(27, 74, 104, 16);
        lblExtensionID.setVisible(false);
        add(lblExtensionID);

        cbExtensionID = new JComboBox();
        cbExtensionID.setModel(new DefaultComboBoxModel(new String[] { "1", "2", "3", "4" }));
        cbExtensionID.setSelectedIndex(0);
        cbExtensionID.setBounds(139, 72, 170, 20);
        cbExtensionID.setVisible(false);
        add(cbExtensionID);

        lblExtensionID2 = new JLabel("Extender ID");
        lblExtensionID2.setBounds(27, 134, 104, 16);
        lblExtensionID2.setVisible(false);
        add(lblExtensionID2);

        cbExtensionID2 = new JComboBox();
        cbExtensionID2.setModel(new DefaultComboBoxModel(new String[] { "1", "2", "3", "4" }));
        cbExtensionID2.setSelectedIndex(0);
        cbExtensionID2.setBounds(139, 130, 170, 20);
        cbExtensionID2.setVisible(false);
        add(cbExtensionID2);

        lblSetKoppFreq = new JLabel("Set Kopp Frequency");
        lblSetKoppFreq.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                // Opens the frequency dialog for the shared currentGateway. unlockComponent shows
                // this link only for gateways that report frequency support.
                Dialog dialog = new SetKoppFreqDlg((JFrame) SwingUtilities.getRoot(AdvancedTab.this), currentGateway);
                dialog.setVisible(true);
            }
        });
        lblSetKoppFreq.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblSetKoppFreq.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSetKoppFreq.setForeground(Color.BLUE);
        lblSetKoppFreq.setBounds(95, 103, 214, 16);
        lblSetKoppFreq.setVisible(false);
        add(lblSetKoppFreq);

        lblSetFeatureKay = new JLabel("Set Feature Key");
        lblSetFeatureKay.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                Dialog dialog = new SetFeatureKey((JFrame) SwingUtilities.getRoot(AdvancedTab.this), currentGateway);
                dialog.setVisible(true);
            }
        });
        lblSetFeatureKay.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblSetFeatureKay.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSetFeatureKay.setForeground(Color.BLUE);
        lblSetFeatureKay.setBounds(95, 130, 214, 14);
        lblSetFeatureKay.setVisible(false);
        add(lblSetFeatureKay);

        lblSetKeeLoqKey = new JLabel("Set KeeLog Key");
        lblSetKeeLoqKey.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                Dialog dialog = new SetKeeLoqKey((JFrame) SwingUtilities.getRoot(AdvancedTab.this), currentGateway);
                dialog.setVisible(true);
            }
        });
        lblSetKeeLoqKey.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblSetKeeLoqKey.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSetKeeLoqKey.setForeground(Color.BLUE);
        lblSetKeeLoqKey.setBounds(174, 150, 135, 14);
        lblSetKeeLoqKey.setVisible(false);
        add(lblSetKeeLoqKey);

        lblSetSystemID = new JLabel("Set System ID");
        lblSetSystemID.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                Dialog dialog = new SetSystemID((JFrame) SwingUtilities.getRoot(AdvancedTab.this), currentGateway);
                dialog.setVisible(true);
            }
        });
        lblSetSystemID.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblSetSystemID.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSetSystemID.setForeground(Color.BLUE);
        lblSetSystemID.setBounds(174, 170, 135, 15);
        lblSetSystemID.setVisible(false);
        add(lblSetSystemID);

        lblUpdateFirmwareLocal = new JLabel("Update Gateway Firmware from local File");
        lblUpdateFirmwareLocal.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                logger.debug("The user has clicked the mouse.");
                // Local firmware update requires the gateway's IP to match a subnet of this host.
                // Otherwise an error box is shown and nothing else happens.
                if (!isInSubnet()) {
                    // OK_CANCEL is requested, but the answer is not read, so either button just
                    // closes the box.
                    JOptionPane
                            .showConfirmDialog(
                                    AdvancedTab.this,
                                    "Unable to update firmware (subnet doesn't match).\nPlease make sure the gateway to update is in the same subnet.",
                                    "Error", JOptionPane.OK_CANCEL_OPTION);

                    return;
                }
                try {
                    // Any failure while getting the service or building the dialog is only logged;
                    // the user sees no message.
                    GatewayDiscoveryService discoveryService = GatewayDiscoveryServiceFactory.getService();
                    LocalFirmwareUpdateDlg dlg = new LocalFirmwareUpdateDlg((JFrame) SwingUtilities
                            .getRoot(AdvancedTab.this), discoveryService, currentGateway);
                    dlg.setVisible(true);
                } catch (Exception ex) {
                    logger.error("Cannot update locally.", ex);
                }
            }
        });
        lblUpdateFirmwareLocal.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblUpdateFirmwareLocal.setHorizontalAlignment(SwingConstants.RIGHT);
        lblUpdateFirmwareLocal.setForeground(Color.BLUE);
        lblUpdateFirmwareLocal.setBounds(27, 190, 282, 14);
        lblUpdateFirmwareLocal.setVisible(false);
        add(lblUpdateFirmwareLocal);
        btnAdvanceSave = new JButton("Save");
        btnAdvanceSave.setBounds(155, 256, 71, 28);
        btnAdvanceSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAdvancedSettings();
            }
        });
        add(btnAdvanceSave);

        btnAdvanceRevert = new JButton("Revert");
        btnAdvanceRevert.setBounds(238, 256, 71, 28);
        btnAdvanceRevert.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Revert re-reads values from currentGateway into the controls without sending
                // anything. An empty stored password leaves the field as the user edited it.
                if (!"".equals(currentGateway.getPassword())) {
                    txtPassword.setText(currentGateway.getPassword());
                }
                // Uses the same index mapping as setComponentValue. It relies on the model that
                // setComponentValue already installed for this revision, so these positions must
                // stay in step with those lists.
                if (currentGateway.isSupportSensorMode()) {
                    Gateway.GatewayRevision revision = currentGateway.getGatewayRevision();
                    if (revision == Gateway.GatewayRevision.V_4 || revision == Gateway.GatewayRevision.V_4_2) {
                        // Indexes follow the five-entry list built for V_4 and V_4_2, from 0 for
                        // the first label to 4 for the last. A mode not listed leaves the
                        // selection as it was.
                        switch (currentGateway.getRf868Mode()) {
                            case RS2W:
                                cbSensorMode.setSelectedIndex(4);
                                break;

                            case ABUS:
                                cbSensorMode.setSelectedIndex(3);
                                break;

                            case KOPP:
                                cbSensorMode.setSelectedIndex(2);
                                break;

                            case FS20:
                                cbSensorMode.setSelectedIndex(1);
                                break;

                            case HOMEMATIC:
                                cbSensorMode.setSelectedIndex(0);
                                break;

                            default:
                                break;
                        }

                    } else if (revision == Gateway.GatewayRevision.V_4_2_PLUS) {
                        // this revision's list has no HomeMatic entry
                        switch (currentGateway.getRf868Mode()) {
                            // Each mode sits one position lower than in the five-entry list, so
                            // the last label is index 3 here.
                            case RS2W:
                                cbSensorMode.setSelectedIndex(3);
                                break;

                            case ABUS:
                                cbSensorMode.setSelectedIndex(2);
                                break;

                            case KOPP:
                                cbSensorMode.setSelectedIndex(1);
                                break;

                            case FS20:
                                cbSensorMode.setSelectedIndex(0);
                                break;

                            default:
                                break;
                        }

                    } else {
                        // Other revisions use the two-entry list, where STANDARD is 0 and
                        // FREE_CONTROL is 1; any other mode leaves the selection unchanged.
                        switch (currentGateway.getRf868Mode()) {
                            case FREE_CONTROL:
                                cbSensorMode.setSelectedIndex(1);
                                break;

                            case STANDARD:
                                cbSensorMode.setSelectedIndex(0);
                                break;

                            default:
                                break;
                        }
                    }
                }
                // Like setComponentValue, this also runs for IR-only gateways, so their stored EID
                // is restored even when isSupportExtender is false.
                if (currentGateway.isSupportExtender() || currentGateway.isIROnly()) {
                    // An EID of "2" gives index 1, the second entry. Text that is not a number
                    // falls back to index 0 after the error is logged.
                    String strEid = currentGateway.getEid();
                    int index = 0;
                    try {
                        index = Integer.parseInt(strEid) - 1;
                    } catch (NumberFormatException ex) {
                        index = 0;
                        logger.error("EID number is invalid.", ex);
                    }
                    // Out-of-range values are clamped, so an EID of "0" selects the first entry.
                    if (index > 3) {
                        logger.warn("The Extender ID should not be greater than 4.");
                        index = 3;
                    }
                    if (index < 0) {
                        logger.warn("The Extender ID should not be less than 1.");
                        index = 0;
                    }

                    // Writes into whichever extender combo is visible for this gateway: the lower
                    // one when sensor mode is supported, otherwise the upper one.
                    if (currentGateway.isSupportSensorMode()) {
                        cbExtensionID2.setSelectedIndex(index);
                    } else {
                        cbExtensionID.setSelectedIndex(index);
                    }
                }
            }
        });
        add(btnAdvanceRevert);

        lblSaveGatewayConfiguration = new JLabel("Backup Gateway");
        lblSaveGatewayConfiguration.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent arg0) {
                // Backup copies the gateway's EEPROM into a local file through the backup service,
                // using the gateway's stored admin password, its IP and port "80".
                String adminPassword = currentGateway.getAdminPassword();
                String ipAddress = currentGateway.getIpAddress();
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Create a file to save the backup data");

                // The filter lists only names ending in ".backup". The comparison is
                // case-sensitive, so a name ending in ".BACKUP" is not listed.
                chooser.setFileFilter(new FileFilter() {

                    @Override
                    public String getDescription() {
                        return "Backup file.(*.backup)";
                    }

                    @Override
                    public boolean accept(File f) {
                        String fileName = f.getName();
                        if (fileName.endsWith(".backup")) {
                            return true;
                        }
                        return false;
                    }
                });

                int result = chooser.showSaveDialog(AdvancedTab.this);

                if (result != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = chooser.getSelectedFile();
                if (file == null) {
                    return;
                }
                // Adds the extension when it is missing, so choosing "config" writes
                // "config.backup".
                if (!file.getAbsolutePath().endsWith(".backup")) {
                    file = new File(file.getAbsolutePath() + ".backup");
                }

                // Mode 0 sets up the progress dialog for a backup; the restore handler passes 1.
                BackupEEPROMDlg dlg = new BackupEEPROMDlg(0, currentGateway);
                GatewayEEPBackupService service = GatewayEEPBackupServiceFactory.getService();

                // The same dialog receives both the EEPROM and the RF EEPROM progress callbacks.
                // Both listeners are registered before the dialog is shown and before the job
                // starts.
                service.setEEPBackupListener(dlg);
                service.setRFEEPBackupListener(dlg);
                dlg.setVisible(true);
                try {
                    // If starting the job throws, the message is shown with the progress dialog as
                    // its parent, and the dialog is then hidden.
                    service.startBackupEEP(ipAddress, "80", adminPassword, file, currentGateway);
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(dlg, "Backup gateway configuration fail. Error: " + e.getMessage(),
                            "Error", JOptionPane.INFORMATION_MESSAGE);
                    dlg.setVisible(false);
                }

            }
        });
        lblSaveGatewayConfiguration.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblSaveGatewayConfiguration.setHorizontalAlignment(SwingConstants.RIGHT);
        lblSaveGatewayConfiguration.setForeground(Color.BLUE);
        lblSaveGatewayConfiguration.setBounds(199, 210, 110, 14);
        lblSaveGatewayConfiguration.setVisible(false);
        add(lblSaveGatewayConfiguration);

        lblRestoreGatewayConfiguration = new JLabel("Restore Gateway");
        lblRestoreGatewayConfiguration.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Restore sends a chosen .backup file back to the gateway. Unlike backup, the
                // selected path is used as it is, with no extension added.
                String adminPassword = currentGateway.getAdminPassword();
                String ipAddress = currentGateway.getIpAddress();
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Select a backup file");

                chooser.setFileFilter(new FileFilter() {

                    @Override
                    public String getDescription() {
                        return "Backup file.(*.backup)";
                    }

                    @Override
                    public boolean accept(File f) {
                        String fileName = f.getName();
                        if (fileName.endsWith(".backup")) {
                            return true;
                        }
                        return false;
                    }
                });

                int result = chooser.showOpenDialog(AdvancedTab.this);

                if (result != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File file = chooser.getSelectedFile();
                // Mode 1 marks the progress dialog as a restore.
                BackupEEPROMDlg dlg = new BackupEEPROMDlg(1, currentGateway);
                GatewayEEPBackupService service = GatewayEEPBackupServiceFactory.getService();

                service.setEEPBackupListener(dlg);
                service.setRFEEPBackupListener(dlg);
                dlg.setVisible(true);
                try {
                    service.startRestoreEEP(ipAddress, "80", adminPassword, file, currentGateway);
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(dlg, "Restore gateway configuration fail. Error: " + e1.getMessage(),
                            "Error", JOptionPane.INFORMATION_MESSAGE);
                    dlg.setVisible(false);
                }
            }
        });
        lblRestoreGatewayConfiguration.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblRestoreGatewayConfiguration.setHorizontalAlignment(SwingConstants.RIGHT);
        lblRestoreGatewayConfiguration.setForeground(Color.BLUE);
        lblRestoreGatewayConfiguration.setBounds(199, 230, 110, 14);
        lblRestoreGatewayConfiguration.setVisible(false);
        add(lblRestoreGatewayConfiguration);

        comboRGB = new JComboBox();
        comboRGB.setBounds(139, 100, 170, 20);
        comboRGB.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Acts only on SELECTED events, so the deselect event that comes with each change
                // does not send a second request.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String item = (String) e.getItem();
                    if (item != null && item.length() > 0) {
                        GatewayHttpService service = new GatewayHttpServiceImpl();
                        // Empty items are skipped, and so are labels that resolveString maps to
                        // null.
                        Gateway.GatewayLedColor color = Gateway.GatewayLedColor.resolveString(item);
                        if (color != null) {
                            // The color goes to the device immediately over HTTP; Save does not
                            // need to be pressed.
                            service.setLed(color, currentGateway);
                        }
                    }
                }
            }
        });
        add(comboRGB);

        lblRGB = new JLabel("RGB");
        lblRGB.setBounds(27, 101, 99, 14);
        add(lblRGB);

        // Runs after all components are added, because it works on the current getComponents
        // array.
        adjustUI();
    }

    /**
     * Set the new select gateway
     * 
     * @param selectedGateway
     */
    public void setSelectedGateway(Gateway selectedGateway) {
        // Order matters here. The gateway is stored first because setComponentValue reads
        // currentGateway, and lockComponent runs last, so the controls end up filled but hidden or
        // read-only until unlockSelectedGateway.
        currentGateway = selectedGateway;
        lastAdminPassword = null;
        setComponentValue(selectedGateway);
        lockComponent();
    }

    /**
     * Unlock the components that the given gateway supports.
     * 
     * @param gateway
     */
    public void unlockSelectedGateway(Gateway gateway) {
        // Expects setSelectedGateway to have run first. unlockComponent reads flags from
        // currentGateway and only turns some labels on, relying on lockComponent to have hidden
        // them.
        unlockComponent(gateway);
    }

    /**
     * Only update component value (e.g. Sensormode)
     * 
     * @param gateway
     */
    public void updateSelectedGateway(Gateway gateway) {
        // Unlike setSelectedGateway, this neither resets lastAdminPassword nor changes visibility
        // or editability.
        currentGateway = gateway;
        setComponentValue(gateway);
    }

    /**
     * Copies gateway values into the controls. The password and the LED list are filled for any
     * gateway, while extender ID and sensor mode are filled only for gateways with DHCP/advanced
     * support. It reads both the parameter and currentGateway, so callers set currentGateway to
     * the same gateway first.
     */
    private void setComponentValue(Gateway gateway) {
        // Cleared first, so the previous gateway's password does not linger when this gateway has
        // none.
        txtPassword.setText("");
        if (!gateway.getPassword().equals("")) {
            txtPassword.setText(gateway.getPassword());
        }

        if (currentGateway.isSupportDhcpAndAdvanced()) {
            if (currentGateway.isSupportExtender() || currentGateway.isIROnly()) {
                String strEid = currentGateway.getEid();
                int index = 0;
                try {
                    // EID text "1" to "4" maps to index 0 to 3. Parse failures fall back to 0, and
                    // results outside 0 to 3 are clamped, so "9" gives 3 and "0" gives 0.
                    index = Integer.parseInt(strEid) - 1;
                } catch (NumberFormatException ex) {
                    index = 0;
                    logger.error("EID number is invalid.", ex);
                }
                if (index > 3) {
                    logger.warn("The Extender ID should not be greater than 4.");
                    index = 3;
                }
                if (index < 0) {
                    logger.warn("The Extender ID should not be less than 1.");
                    index = 0;
                }

                if (currentGateway.isSupportSensorMode()) {
                    cbExtensionID2.setSelectedIndex(index);
                } else {
                    cbExtensionID.setSelectedIndex(index);
                }
            }

            // The sensor-mode list is rebuilt here on every call, so the Revert handler always
            // finds a model that matches the revision.
            if (currentGateway.isSupportSensorMode()) {
                Gateway.GatewayRevision revision = currentGateway.getGatewayRevision();
                if (revision == Gateway.GatewayRevision.V_4 || revision == Gateway.GatewayRevision.V_4_2) {
                    // Five-entry list whose positions are used by the switch below and by the
                    // Revert handler.
                    rfModel = new DefaultComboBoxModel(new String[] { "HomeMatic", "FS20", "Kopp", "Abus", "RS2W" });
                } else if (revision == Gateway.GatewayRevision.V_4 || revision == Gateway.GatewayRevision.V_4_2
                        || revision == Gateway.GatewayRevision.V_4_2_PLUS) {
                    // Reached only for V_4_2_PLUS, because the first test already took V_4 and
                    // V_4_2. This list leaves out the first label of the five-entry one.
                    rfModel = new DefaultComboBoxModel(new String[] { "FS20", "Kopp", "Abus", "RS2W" });
                } else {
                    rfModel = new DefaultComboBoxModel(new String[] { "Standard", "Free control" });
                }
                // The new model is installed before selecting, so the index lookup works against
                // the list it was written for.
                cbSensorMode.setModel(rfModel);

                if (revision == Gateway.GatewayRevision.V_4 || revision == Gateway.GatewayRevision.V_4_2) {
                    // Same index mapping as in the Revert handler; keep both in step when a list
                    // changes.
                    switch (currentGateway.getRf868Mode()) {
                        case RS2W:
                            cbSensorMode.setSelectedIndex(4);
                            break;

                        case ABUS:
                            cbSensorMode.setSelectedIndex(3);
                            break;

                        case KOPP:
                            cbSensorMode.setSelectedIndex(2);
                            break;

                        case FS20:
                            cbSensorMode.setSelectedIndex(1);
                            break;

                        case HOMEMATIC:
                            cbSensorMode.setSelectedIndex(0);
                            break;

                        default:
                            break;
                    }
                } else if (revision == Gateway.GatewayRevision.V_4_2_PLUS) {
                    switch (currentGateway.getRf868Mode()) {
                        case RS2W:
                            cbSensorMode.setSelectedIndex(3);
                            break;

                        case ABUS:
                            cbSensorMode.setSelectedIndex(2);
                            break;

                        case KOPP:
                            cbSensorMode.setSelectedIndex(1);
                            break;

                        case FS20:
                            cbSensorMode.setSelectedIndex(0);
                            break;

                        default:
                            break;
                    }
                } else {
                    switch (currentGateway.getRf868Mode()) {
                        case FREE_CONTROL:
                            cbSensorMode.setSelectedIndex(1);
                            break;

                        case STANDARD:
                            cbSensorMode.setSelectedIndex(0);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The LED list is replaced by the gateway's command strings, and the first one is
        // selected. A gateway without LED support keeps whatever list the previous gateway left.
        if (gateway.isSupportGatewayLed()) {
            String[] cmds = gateway.getGatewayLedCommands();
            DefaultComboBoxModel model = new DefaultComboBoxModel(cmds);
            comboRGB.setModel(model);
            comboRGB.setSelectedIndex(0);
        }
    }

    /**
     * Puts the panel into its read-only state. Sensor and extender rows are re-evaluated only when
     * currentGateway is non-null and supports DHCP/advanced; otherwise they keep their previous
     * visibility. Action links, Save and Revert are hidden, and the value controls are made
     * non-editable.
     */
    private void lockComponent() {
        // Clears the password even though setComponentValue has just filled it, so a locked panel
        // shows no password.
        txtPassword.setText("");

        if (currentGateway != null) {
            if (currentGateway.isSupportDhcpAndAdvanced()) {
                if (currentGateway.isSupportSensorMode()) {
                    lblSensorMode.setVisible(true);
                    cbSensorMode.setVisible(true);
                } else {
                    lblSensorMode.setVisible(false);
                    cbSensorMode.setVisible(false);
                }
                // Both extender rows are made visible, and then the one that would clash with the
                // sensor-mode row is hidden again. With sensor mode the lower combo stays; without
                // it the upper one stays.
                if (currentGateway.isSupportExtender() || currentGateway.isIROnly()) {
                    lblExtensionID.setVisible(true);
                    cbExtensionID.setVisible(true);

                    lblExtensionID2.setVisible(true);
                    cbExtensionID2.setVisible(true);
                    if (currentGateway.isSupportSensorMode()) {
                        lblExtensionID.setVisible(false);
                        cbExtensionID.setVisible(false);
                    } else {
                        lblExtensionID2.setVisible(false);
                        cbExtensionID2.setVisible(false);
                    }
                } else {
                    lblExtensionID.setVisible(false);
                    cbExtensionID.setVisible(false);

                    lblExtensionID2.setVisible(false);
                    cbExtensionID2.setVisible(false);
                }
            }
        }

        lblSetFeatureKay.setVisible(false);
        lblSetKeeLoqKey.setVisible(false);
        lblSetSystemID.setVisible(false);
        lblUpdateFirmwareLocal.setVisible(false);

        Utils.setControlEditable(false, txtPassword, cbSensorMode, cbExtensionID, cbExtensionID2);
        Utils.setControlVisible(false, btnAdvanceSave, btnAdvanceRevert, lblSetAdmin, lblSaveGatewayConfiguration,
                lblRestoreGatewayConfiguration);

        comboRGB.setVisible(false);
        lblRGB.setVisible(false);
        lblSetKoppFreq.setVisible(false);
    }

    /**
     * Reveals what the gateway supports after lockComponent. The backup links, the LED row and the
     * frequency link are only ever turned on here, so hiding them again depends on lockComponent.
     */
    private void unlockComponent(Gateway gateway) {

        // Restores the password that lockComponent cleared, if the gateway has one.
        if (!gateway.getPassword().equals("")) {
            txtPassword.setText(gateway.getPassword());
        }
        // All value controls are made editable first and then enabled or disabled one by one by
        // capability, matching the rows that lockComponent made visible.
        Utils.setControlEditable(true, txtPassword, cbSensorMode, cbExtensionID, cbExtensionID2);
        if (currentGateway.isSupportSensorMode()) {
            cbSensorMode.setEnabled(true);
        } else {
            cbSensorMode.setEnabled(false);
        }
        if (currentGateway.isSupportExtender() || currentGateway.isIROnly()) {
            cbExtensionID.setEnabled(true);
            cbExtensionID2.setEnabled(true);
            if (currentGateway.isSupportSensorMode()) {
                cbExtensionID.setEnabled(false);
            } else {
                cbExtensionID2.setEnabled(false);
            }
        } else {
            cbExtensionID.setEnabled(false);
            cbExtensionID2.setEnabled(false);
        }

        if (currentGateway.isSupportFeatureFlag()) {
            lblSetFeatureKay.setVisible(true);
        } else {
            lblSetFeatureKay.setVisible(false);
        }

        // This link depends on an application-wide flag in AppManager, not on the gateway.
        if (AppManager.allowKeeLog) {
            lblSetKeeLoqKey.setVisible(true);
        } else {
            lblSetKeeLoqKey.setVisible(false);
        }
        // The system ID link is shown only for revision V2S.
        if (gateway.getGatewayRevision() == Gateway.GatewayRevision.V2S) {
            lblSetSystemID.setVisible(true);
        } else {
            lblSetSystemID.setVisible(false);
        }

        // Local firmware update is offered for every revision except V1.
        if (gateway.getGatewayRevision() == Gateway.GatewayRevision.V1) {
            lblUpdateFirmwareLocal.setVisible(false);
        } else {
            lblUpdateFirmwareLocal.setVisible(true);
        }

        if (gateway.isSupportRFChip()) {

        }

        if (currentGateway.supportedEEPROMBackup()) {
            lblSaveGatewayConfiguration.setVisible(true);
            lblRestoreGatewayConfiguration.setVisible(true);
        }

        // The admin link, Save and Revert are shown for every gateway, whatever its capabilities.
        Utils.setControlVisible(true, lblSetAdmin, btnAdvanceRevert, btnAdvanceSave);

        if (gateway.isSupportGatewayLed()) {
            comboRGB.setVisible(true);
            lblRGB.setVisible(true);
        }

        if (currentGateway.isSupportKoppFrequency()) {
            lblSetKoppFreq.setVisible(true);
        }
    }

    /**
     * Builds the settings message and sends it through the discovery service. A UPWD line is
     * always included, an RFM line only when the selected mode differs from the gateway's current
     * one, and an EID line for extender or IR-only gateways. Example: password "abc", an unchanged
     * mode and extender 2 give "UPWD:abc\nEID:02\n". If the discovery service cannot be obtained,
     * nothing is sent.
     */
    private void saveAdvancedSettings() {
        Gateway.RF868Mode mode = null;
        StringBuilder sbSettings = new StringBuilder();
        // UPWD
        sbSettings.append("UPWD:").append(txtPassword.getText()).append("\n");

        // RFM
        if (currentGateway.isSupportSensorMode()) {
            // Maps the displayed label back to an RF868Mode by exact text, so these labels must
            // match the ones built in setComponentValue and in the constructor.
            String selected = cbSensorMode.getSelectedItem().toString();
            if (selected.equals("Standard")) {
                mode = Gateway.RF868Mode.STANDARD;
            } else if (selected.equals("Free control")) {
                mode = Gateway.RF868Mode.FREE_CONTROL;
            } else if (selected.equals("HomeMatic")) {
                mode = Gateway.RF868Mode.HOMEMATIC;
            } else if (selected.equals("FS20")) {
                mode = Gateway.RF868Mode.FS20;
            } else if (selected.equals("Kopp")) {
                mode = Gateway.RF868Mode.KOPP;
            } else if (selected.equals("Abus")) {
                mode = Gateway.RF868Mode.ABUS;
            } else if (selected.equals("RS2W")) {
                mode = Gateway.RF868Mode.RS2W;
            }

            // Comparing with the gateway's stored mode keeps an unchanged mode out of the message.
            if (currentGateway.getRf868Mode() != mode) {
                sbSettings.append("RFM:");
                sbSettings.append(mode.stringValue());
                sbSettings.append("\n");
            }
        }
        // EID
        if (currentGateway.isSupportExtender() || currentGateway.isIROnly()) {
            sbSettings.append("EID:");
            if (currentGateway.isSupportSensorMode()) {
                // The single-digit item is prefixed with "0", so "3" is sent as "03".
                sbSettings.append("0" + cbExtensionID2.getSelectedItem().toString());
            } else {
                sbSettings.append("0" + cbExtensionID.getSelectedItem().toString());
            }
            sbSettings.append("\n");
        }

        GatewayDiscoveryService discoveryService = null;
        try {
            discoveryService = GatewayDiscoveryServiceFactory.getService();
        } catch (IOException e) {
            logger.debug("get discovery service error", e);
        }
        if (discoveryService == null) {
            return;
        }
        // Because of the UPWD line, the buffer is never empty at this point.
        if (sbSettings.length() != 0) {
            // Uses the same addressing and the same admin-password authentication as the
            // admin-password request in the constructor.
            discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), currentGateway.getMacAddress(),
                    discoveryService.getAdminPassword(), sbSettings.toString());
        }
    }

    /**
     * Passes all of this host's addresses and the gateway's IP to NetworkUtil, whose answer
     * decides whether a local firmware update may start.
     */
    private boolean isInSubnet() {
        return NetworkUtil.isInSameSubnetMultiAddress(NetworkUtil.getHostAddresses(), currentGateway.getIpAddress());
    }

    /**
     * Hands every child component to Utils.adjustTextField. Only components already added are
     * affected, which is why the call comes at the end of the constructor.
     */
    private void adjustUI() {
        Component[] comps = this.getComponents();
        Utils.adjustTextField(comps);
    }

    /**
     * Empties the controls and returns the panel to its locked state; currentGateway is kept.
     */
    public void cleanData() {
        cleanComponentValue();
        lockComponent();
    }

    private void cleanComponentValue() {
        txtPassword.setText("");
        // Index -1 leaves the combo with no selection.
        cbExtensionID.setSelectedIndex(-1);
        cbSensorMode.setSelectedIndex(-1);
    }

    /**
     * Null unless a new admin password has been submitted since the last gateway selection or
     * clear.
     */
    public String getNewAdminPWD() {
        return lastAdminPassword;
    }

    public void clearNewAdminPWD() {
        lastAdminPassword = null;
    }

}
