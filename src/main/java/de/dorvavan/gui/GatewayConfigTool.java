/*
 * Swing main window that lists gateways reported by a discovery service and lets the user select
 * one, enter a password and view or edit it in a tab container. Discovery callbacks arrive through
 * the listener methods and hand their work to the event thread with invokeLater, where gateways
 * are added to or replaced in the shared list model, matched by Gateway equality. The fields
 * currentGateway, lastMacAddress and lastAction carry state from a user action to the later
 * callback that answers it, and onGatewayUpdate picks what to refresh from the last recorded
 * action. A recovery mode replaces single discovery rounds with repeated polling on a background
 * thread while an instruction dialog is shown.
 */
package de.dorvavan.gui;

import ch.randelshofer.quaqua.QuaquaManager;

import de.dorvavan.gui.dialog.DownloadGCTUpdateDlg;
import de.dorvavan.gui.dialog.PasswordDlg;
import de.dorvavan.gui.dialog.RecoveryInstructionDlg;
import de.dorvavan.gui.elements.OnOffButton;
import de.dorvavan.gui.elements.TabContainer;
import de.dorvavan.java.platform.PlatformManager;
import de.dorvavan.java.services.FirmwareCheckService;
import de.dorvavan.java.services.FirmwareCheckServiceFactory;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.event.AuthErrorEvent;
import de.dorvavan.java.services.event.FirmwareUpdateEvent;
import de.dorvavan.java.services.event.GatewayDiscoveryEvent;
import de.dorvavan.java.services.event.GatewayErrorEvent;
import de.dorvavan.java.services.listener.FirmwareUpdateServiceListener;
import de.dorvavan.java.services.listener.GatewayDiscoveryListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.message.Gateway;
import de.dorvavan.threadpool.MExecutor;
import de.dorvavan.update.UpdateService;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayConfigTool extends JFrame implements GatewayDiscoveryListener {
	
	private static final String APPLICATION_TITLE = "Gateway ConfigTool";
	private static final String FW_DIR = "C:/Users/example";
	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	/**
	 * Backing model for lstGateways; updateGateway and onGatewayFound synchronize on this model
	 * object while changing it.
	 */
	private DefaultListModel lmGateways;
	
	// GUI Components
	private final JButton btnSetup;
	/**
	 * Subnet warning, shown or hidden only through checkSubnetWarning.
	 */
	private final JLabel lblWarn;
	private final JList lstGateways;
	private final TabContainer tabContainer;
	private final JLabel lbldebug;
	private final OnOffButton mode_toggle;
	
	private static final Log logger = LogFactory.getLog(GatewayConfigTool.class);
	
	// Gateway discovery service.
	private GatewayDiscoveryService discoveryService;
	/**
	 * Assigned when the window opens, not in the constructor.
	 */
	private FirmwareCheckService firmwareUpdateService;
	
	/**
	 * Gateway selected in the list, or null when nothing is selected; updateGateway swaps in the
	 * newer object when an update with the same MAC address arrives.
	 */
	private Gateway currentGateway;
	/**
	 * MAC address of the gateway last asked for secure data; onAuthError compares each error
	 * against it to decide whether to prompt for a password again.
	 */
	private String lastMacAddress;
	/**
	 * Last recorded user action, which onGatewayUpdate reads to choose its extra work; in this
	 * class only BTN_SETUP_CLICKED and BTN_REFRESH_CLICKED are ever assigned.
	 */
	private Action lastAction;
	private JLabel lblversion;
	
	/**
	 * Mode values stored in currentMode and passed to TabContainer.setMode.
	 */
	public static final int NORMAL_MODE = 0;
	public static final int RECOVERY_MODE = 1;
	
	public enum Action
	{
	    SAVE_CLICKED,
	    NETWORK_SAVE_CLICKED,
	    BTN_SETUP_CLICKED,
	    BTN_REFRESH_CLICKED,
		SETTING_SAVE_CLICKED,
		UPDATE_FIRMWARE_CLICKED,
		UPDATE_SET_ADMIN_PASSWORD_CLICKED
	}

	/**
	 * Starting in NORMAL_MODE makes the setNormalMode call in the constructor return at once,
	 * before discoveryService has been assigned.
	 */
	private int currentMode = NORMAL_MODE;
	
	
	/**
	 * Sets AppManager.allowKeeLog when any argument equals -keeloq ignoring case, picks a look and
	 * feel, then builds and shows the frame.
	 */
	public static void main(String[] args) {
		for(String arg:args){
			if(arg.toLowerCase().equals("-keeloq")){
				AppManager.allowKeeLog = true;
			}
		}
		
		try{		
			String osName = PlatformManager.getInstance().getOSName();
			// Windows gets the Windows look and feel, Mac gets Quaqua, any other OS the system
			// default; if setting it fails the error is only logged and Swing keeps its default.
			if(osName.contains("Windows")) {
				UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			}
			else if(osName.contains("Mac")) {
				UIManager.setLookAndFeel(QuaquaManager.getLookAndFeel());
			}
			else {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}
		}
		catch(Exception ex) {
			logger.error("Can not set the look and feel.", ex);
		}
		
		// The frame is built on the event dispatch thread; if construction throws, the exception
		// is logged and no window is shown.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					GatewayConfigTool frame = new GatewayConfigTool();
					frame.setVisible(true);
				} catch (Exception e) {
					logger.error("Exception happens, while initializing", e);
				}
			}
		});
	}

	/**
	 * Builds the absolute-layout window and its listeners, then obtains the discovery service and
	 * starts the update check; the window listener added first touches discoveryService only once
	 * the window opens, after this constructor has set it.
	 */
	public GatewayConfigTool() {		
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(GatewayConfigTool.class.getResource("/de/dorvavan/manager/gateway-settings.png")));
		setWindowListener();
		setResizable(false);
		
		setTitle(APPLICATION_TITLE);
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Starts 250 wide so only the gateway list is visible; the tab container at x 260 and the
		// Setup button appear once a list selection widens the frame to 640.
		setBounds(100, 100, 250, 430); // Initial!
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		 mode_toggle  = new OnOffButton(); 
		 mode_toggle.setSelected(true); 
		 mode_toggle.setBounds(50, 21, 160, 20); 
		 mode_toggle.setVisible(false); contentPane.add(mode_toggle);
		 // Selected maps to recovery mode and deselected to normal mode; both mode methods return
		 // early when that mode is already active.
		 mode_toggle.addActionListener(new ActionListener() {
		 @Override
		 public void actionPerformed(ActionEvent actionEvent) {
		 AbstractButton abstractButton = (AbstractButton) actionEvent.getSource();
		 boolean selected = abstractButton.getModel().isSelected();
		 if (selected) {
         setRecoveryMode();
		 } else {
		 setNormalMode();
		 }
		 }
		 });
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(24, 21, 205, 348);
		contentPane.add(scrollPane);
		
		lmGateways = new DefaultListModel();
		
		lstGateways = new JList();
		// Acts only after the selection settles: widens the frame, clears the service's admin-auth
		// flag, updates the Setup button, and, if a gateway is selected, refreshes the subnet
		// warning, tabs, Setup visibility and debug label.
		lstGateways.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if(e.getValueIsAdjusting() == false){									
					setSize(640,430);	
					discoveryService.setAdminAuthExecuted(false);
					lockComponent();
					checkListStatus();	
					
					// Read after checkListStatus; null here means the selection was cleared, for
					// example when a mode change empties the model.
					currentGateway = (Gateway) lstGateways.getSelectedValue();										
					if(currentGateway != null){
						checkSubnetWarning();
						tabContainer.setSelectedGateway(currentGateway);
						setGatewayInformation(currentGateway);
						lbldebug.setText(currentGateway.getHwv());
					}
				}
			}
		});
		lstGateways.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstGateways.setFont(UIManager.getFont("List.font"));
		scrollPane.setViewportView(lstGateways);
		lstGateways.setModel(lmGateways);
		
		tabContainer = new TabContainer();
		tabContainer.setBounds(260, 17, 351, 336);
		contentPane.add(tabContainer);
		setNormalMode();
		btnSetup = new JButton("Setup");
		// getPassword is read right after the dialog's setVisible returns; a non-null password
		// requests secure data for the selected gateway and records its MAC and the action, so
		// onAuthError and onGatewayUpdate can match the reply.
		btnSetup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PasswordDlg dlg = new PasswordDlg(GatewayConfigTool.this);
				dlg.setVisible(true);
				String password = dlg.getPassword();
				if (password != null && currentGateway != null) {
					discoveryService.getSecureGatewayData(currentGateway.getIncomeSocket(), currentGateway.getMacAddress(), password);
					lastMacAddress = currentGateway.getMacAddress();
					lastAction = Action.BTN_SETUP_CLICKED;
				}
			}
		});
		btnSetup.setFont(UIManager.getFont("Button.font"));
		btnSetup.setBounds(522, 365, 80, 28);
		
		contentPane.add(btnSetup);
		
		JLabel lblRefresh = new JLabel("Refresh gateway list");
		lblRefresh.setCursor(Cursor
				.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblRefresh.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Normal mode sends one discovery round and records the action; recovery mode
				// reopens the instruction dialog with a fresh DiscoveryTask, as setRecoveryMode
				// does.
				if(currentMode == NORMAL_MODE ){
					discoveryService.discoveryGateways();
					lastAction = Action.BTN_REFRESH_CLICKED;	
				}else{
					// Recovery mode: keep discovering while the instruction dialog runs
					final DiscoveryTask task = new DiscoveryTask();
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run(){
							RecoveryInstructionDlg dlg  = new RecoveryInstructionDlg((JFrame)SwingUtilities.getRoot(GatewayConfigTool.this),new RecoveryInstructionDlg.RecoveryInstructionDlgListener() {			
								@Override
								public void onNext(int status) {
									// Status 0 starts polling on a new thread and status 1 stops
									// it; other values are ignored, and closing the dialog also
									// stops the task.
									switch(status){
									case 0:
										Thread th = new Thread(task);
										th.start();
									break;
									case 1:
										task.stop();
									break;
									}
								}
								
								@Override
								public void onClose() {
									task.stop();
								}
							});
							dlg.setVisible(true);
						}
					});
				}
			}
		});
		
		lblRefresh.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRefresh.setForeground(Color.BLUE);
		lblRefresh.setBounds(88, 371, 142, 14);
		contentPane.add(lblRefresh);
		

		lblversion = new JLabel(AppVersion.getVersion());
		lblversion.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// The debug label flips only when getClickCount is exactly 5, so clicks past the
				// fifth in the same sequence do not toggle it again.
				if(event.getClickCount() == 5){
					lbldebug.setVisible(!lbldebug.isVisible());
				}
			}
		});
		
		lblversion.setHorizontalAlignment(SwingConstants.LEFT);
		lblversion.setBounds(24, 388, 100, 14);
		Font f = new Font("version", Font.ITALIC, 11);
		lblversion.setFont(f);
		contentPane.add(lblversion);

		lblWarn = new JLabel("<html>Subnet doesn't match,<br> click setup to change.</html>");
		lblWarn.setForeground(Color.RED);
		lblWarn.setBounds(270, 350, 175, 45);
		contentPane.add(lblWarn);

		lbldebug = new JLabel("debug");
		lbldebug.setHorizontalAlignment(SwingConstants.LEFT);
		lbldebug.setFont(new Font("Dialog", Font.PLAIN, 10));
		lbldebug.setBounds(147, 448, 100, 14);
		lbldebug.setVisible(false);
		contentPane.add(lbldebug);
		
		lockComponent();
		// Create gateway discovery services and add listener.
		try{
			discoveryService = GatewayDiscoveryServiceFactory.getService();
			discoveryService.addListener(this);
		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		
		// Checks for a newer version on the shared executor; when one is found the user is asked,
		// and Yes opens the download dialog while No does nothing. The download and error
		// callbacks have empty bodies.
		UpdateService.getService().startCheckUpdateTask(AppVersion.getVersionNum(), MExecutor.getInstance().getExecutor(), new UpdateService.UpdateServiceListener() {
			
			@Override
			public void onUpdateFound(String remoteVersion) {
				int n = JOptionPane.showConfirmDialog(
					    GatewayConfigTool.this,
					    "New Gateway ConfigTool ("+ remoteVersion +") available. Do you like to update to the new version?",
					    "Info",
					    JOptionPane.YES_NO_OPTION);
				switch(n){
				case JOptionPane.YES_OPTION:
					DownloadGCTUpdateDlg dlg = new DownloadGCTUpdateDlg(GatewayConfigTool.this);
					dlg.setVisible(true);
					break;
				case JOptionPane.NO_OPTION:
					break;
				}
				
			}
			
			@Override
			public void onStartDownload() {
			}
			
			@Override
			public void onFinishDownload() {
			}
			
			@Override
			public void onError(String message) {
			}
			
			@Override
			public void onDownloadProgress(int progress) {
			}
		});
	}

	/**
	 * Does nothing if recovery mode is already active. Otherwise it switches the tabs, clears
	 * their data, the gateway list and the service's MAC list, then shows the instruction dialog
	 * on the event thread; polling begins only when the dialog reports status 0.
	 */
	protected void setRecoveryMode() {
		if(currentMode == RECOVERY_MODE){
			return;
		}
		currentMode = RECOVERY_MODE;
		this.tabContainer.setMode(currentMode);
		this.tabContainer.cleanData();
		lmGateways.removeAllElements();
		discoveryService.clearMacList();
		
		// One task per dialog; stop lets its loop end after one final discovery round.
		final DiscoveryTask task = new DiscoveryTask();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				RecoveryInstructionDlg dlg  = new RecoveryInstructionDlg((JFrame)SwingUtilities.getRoot(GatewayConfigTool.this),new RecoveryInstructionDlg.RecoveryInstructionDlgListener() {			
					@Override
					public void onNext(int status) {
						switch(status){
						case 0:
							Thread th = new Thread(task);
							th.start();
						break;
						case 1:
							task.stop();
						break;
						}
					}
					
					@Override
					public void onClose() {
						task.stop();
					}
				});
				dlg.setVisible(true);
			}
		});
}

	/**
	 * Does nothing if normal mode is already active. Otherwise it clears the gateway list, the
	 * service's MAC list and the tab data, then sends a single discovery round.
	 */
	protected void setNormalMode() {
		if(currentMode == NORMAL_MODE){
			return;
		}
		currentMode = NORMAL_MODE;
		this.tabContainer.setMode(currentMode);
		lmGateways.removeAllElements();
		discoveryService.clearMacList();
		this.tabContainer.cleanData();
		discoveryService.discoveryGateways();
	}

	/**
	 * Set the window listener.
	 */
	private void setWindowListener() {
		// Ties the discovery service to the window: started when the window opens and stopped when
		// it is closing; the firmware check daemon also starts on open, with a listener whose
		// callback is empty.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				discoveryService.stopService();
			}
			
			@Override
			public void windowOpened(WindowEvent e) {
				discoveryService.startService();
				
				// Start the firmware checker.
				firmwareUpdateService = FirmwareCheckServiceFactory.getService();
				firmwareUpdateService.startUpdateServiceDaemon(new FirmwareUpdateServiceListener() {					
					@Override
					public void onRemoteSiteAvailable(FirmwareUpdateEvent event) {
					}
			
					});
			}
		});
	}
	
	private void checkFirmwareStatus(Gateway gateway) {
	}
	
	private void lockComponent(){
	}

	private void unlockComponent() {
	}

	/**
	 * Shows lblWarn when NetworkUtil.isInSameSubnetMultiAddress returns false for the host
	 * addresses and the gateway's IP, hides it otherwise; with no selected gateway the warning is
	 * left as it is.
	 */
	private void checkSubnetWarning(){
		if(currentGateway == null)
			return;
		
		if (!NetworkUtil.isInSameSubnetMultiAddress(NetworkUtil.getHostAddresses(), currentGateway.getIpAddress())) {						
			Utils.setControlVisible(true, lblWarn);
		}
		else {
			Utils.setControlVisible(false, lblWarn);
		}
	}
	
	/**
	 * Setup is enabled only while a row is selected; index -1 means no selection.
	 */
	private void checkListStatus(){	
		int i = lstGateways.getSelectedIndex();		
		if(i == -1){
			btnSetup.setEnabled(false);
		}else{
			btnSetup.setEnabled(true);
		}
	}

	/**
	 * Replaces an equal entry in the model with the newer object so the list shows fresh data; a
	 * gateway not already listed is not added here. currentGateway is matched separately by MAC
	 * address, so later handlers read the new object.
	 */
	private void updateGateway(Gateway gateway) {
		synchronized (this.lmGateways) {
			int i = lmGateways.indexOf(gateway);
			if (i != -1) {
				// NOTE: This operation will replace the old element with the new
				// one.
				lmGateways.set(i, gateway);
			}
			// Update  the current Gateway Object.
			if( currentGateway != null && currentGateway.getMacAddress().equals(gateway.getMacAddress()))
					currentGateway = gateway;
				
		}
	}

	/**
	 * Setup is hidden while the gateway reports state BL and shown for any other state.
	 */
	private void setGatewayInformation(Gateway gateway) {		
		if (gateway.getGatewayState() == Gateway.GatewayState.BL)
			btnSetup.setVisible(false);
		else{
			btnSetup.setVisible(true);
		}	
	}
	
	//-------------------------------------------------------------------------------------------------- Interfaces
	@Override
	public synchronized void onGatewayFound(final GatewayDiscoveryEvent event) {
		// Called by the discovery service; the model change is deferred to the event thread and
		// skipped when an equal gateway is already listed, so repeated announcements do not add
		// duplicate rows.
		final Gateway gateway = event.getGateway();
		logger.debug("A new gateway found. " + gateway.toString() + "|" + gateway.getMacAddress());
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {						
				synchronized (lmGateways) {
					int i = lmGateways.indexOf(gateway);
					if (i == -1) {
						// Add this gateway only if it is not registered.
						lmGateways.addElement(gateway);
					}
				}
			}
		});
	}
	
	/**
	 * An error for the MAC last requested resets lastMacAddress to the selected gateway's MAC and
	 * returns with no prompt. Example: Setup on gateway A stores A, so an auth error for A is
	 * dropped, while an error for B stores B, prompts for a password on the event thread and
	 * retries with the selected gateway.
	 */
	public synchronized void onAuthError(final AuthErrorEvent event) {
		if (lastMacAddress.equals(event.getMacAddress())) {
			lastMacAddress = currentGateway.getMacAddress();
			return;
		}
		
		lastMacAddress = event.getMacAddress();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {						
				PasswordDlg dlg = new PasswordDlg(GatewayConfigTool.this);
				dlg.setVisible(true);
				String password = dlg.getPassword();
				if (password != null && currentGateway != null) {
					discoveryService.getSecureGatewayData(currentGateway.getIncomeSocket(), currentGateway.getMacAddress(), password);
				}
			}
		});	
		
		
	}
	
	@Override
	public synchronized void onError(GatewayErrorEvent event) {
		logger.error("Error occurs, the reason is " + event.getReason());
		
	}

	@Override
	public synchronized void onGatewayUpdate(final GatewayDiscoveryEvent event) {
		// Updates are ignored in recovery mode. Otherwise the event thread refreshes the list
		// entry and currentGateway, then lastAction picks the extra work: after Setup the tabs are
		// unlocked with the new gateway, and after Refresh or Save its Setup visibility is
		// updated.
		logger.debug("------Auth passed!------\n" + 
					"---------Information of gateway updated!!! MAC:" + event.getGateway().getMacAddress() + "-----------");
		
		if(currentMode == RECOVERY_MODE)
			return;
		
		final Gateway gateway = event.getGateway();		
		final String macAddress = gateway.getMacAddress();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {	
				
				updateGateway(gateway);
				if(macAddress != null && currentGateway != null &&
						macAddress.equals(currentGateway.getMacAddress())) {	
						// A new admin password from the advanced tab is copied onto the fresh
						// object, which has just replaced the old one in the model.
						if(tabContainer.getAdvancedTab().getNewAdminPWD()!=null)
							gateway.setAdminPassword(tabContainer.getAdvancedTab().getNewAdminPWD());											
						if(lastAction == Action.BTN_SETUP_CLICKED) {
							checkFirmwareStatus(currentGateway);
							//refresh tab containter
							tabContainer.unlockSelectedGateway(gateway);
							unlockComponent();
						}
						else if(lastAction == Action.BTN_REFRESH_CLICKED 
								&& currentGateway.getMacAddress().equals(gateway.getMacAddress()))
							setGatewayInformation(gateway);	
				}
				// This check and the save check below apply to any updated gateway, not only the
				// selected one.
				if(lastAction == Action.UPDATE_FIRMWARE_CLICKED){		
					setGatewayInformation(gateway);
				}
				if(lastAction == Action.SAVE_CLICKED || lastAction == Action.NETWORK_SAVE_CLICKED){	
					setGatewayInformation(gateway);
					checkSubnetWarning();
				}	
				
				// Runs on every update, after the save branch above may already have run it.
				checkSubnetWarning();
				tabContainer.updateSelectedGateway(gateway);
			}
		});
	}

	/**
	 * Polls discovery about once a second until stop is called from a dialog callback; the
	 * AtomicBoolean makes the flag written on the event thread visible to the polling thread. It
	 * first empties the list and the service's MAC list, and interrupts are caught and ignored, so
	 * only stop ends the loop.
	 */
	private class DiscoveryTask implements Runnable {
		private AtomicBoolean run = new AtomicBoolean(true);
		public void stop(){
			run.set(false);
		}
		
		@Override
		public void run() {
			lmGateways.removeAllElements();
			discoveryService.clearMacList();
			while(run.get()){
				discoveryService.discoveryGateways();
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			// One more round after stop, so a gateway that appears just as the dialog advances is
			// still requested.
			discoveryService.discoveryGateways();  //Last time
		}
	}

	//-------------------------------------------------------------------------------------------------- End Interfaces
}
