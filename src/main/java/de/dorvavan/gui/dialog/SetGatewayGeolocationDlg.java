/*
 * Lets the user view and change a gateway's stored latitude and longitude through a Swing form.
 * When the window opens, a background thread asks the geolocation service for the gateway's
 * current position and fills the "?" labels. Search sends the typed address to the service, turns
 * the reply into named coordinate pairs and hands them to a GeolocationListDlg, which calls back
 * onSelect to fill the new-location fields. Save parses those fields and writes them to the
 * gateway. Each network call runs on a daemon thread while a busy dialog covers the wait, and
 * widget updates and message boxes are posted to the event dispatch thread through
 * SwingUtilities.invokeLater; each worker pairs its busy show with a close on its success path and
 * in its catch blocks.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewayGeolocationService;
import de.dorvavan.java.services.GatewayGeolocationServiceFactory;
import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.JSONException;

/**
 * Implements GeolocationSelectListener so the result list dialog can report the chosen place back
 * to this form.
 */
public class SetGatewayGeolocationDlg extends JDialog implements GeolocationListDlg.GeolocationSelectListener {
	
	private static final long serialVersionUID = -170555852454335413L;
	
	/**
	 * Gateway whose IP address and password go into every service call; set once in the
	 * constructor and non-null once the constructor has returned.
	 */
	private Gateway currentGateway;
	/**
	 * Most recent busy dialog, written only inside showBusyDialog's EDT task and read by
	 * closeBusyDialog's EDT task, so both accesses happen on the same thread.
	 */
	private JDialog busyDlg;
	private JTextField txtAddress;
	/**
	 * Read-only display of the position fetched when the window opens; stays "?" if the fetch
	 * fails or returns nothing.
	 */
	private JLabel current_lat;
	private JLabel current_lon;
	/**
	 * Editable target coordinates, filled by onSelect or typed by hand, and read only by the Save
	 * handler.
	 */
	private JTextField new_lat;
	private JTextField new_lon;

	/**
	 * Create the dialog.
	 */
	public SetGatewayGeolocationDlg(Frame frame, final Gateway gateway) {
		super(frame);
		// The current location is fetched only when the window first opens and in a worker thread,
		// so the EDT stays free to paint the dialog and the busy message while the network call
		// waits.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				showBusyDialog("Retrieve gateway current location info ...");
				Thread th = new Thread(new Runnable() {
					
					@Override
					public void run() {
						GatewayGeolocationService service = GatewayGeolocationServiceFactory.getService();
						try {
							// Null means the gateway has no stored location; otherwise index 0 is
							// shown as latitude and index 1 as longitude.
							double[] response = service.getGatewayGeolocation(currentGateway.getIpAddress(), currentGateway.getPassword());
							// Posting the close first means the EDT disposes the busy dialog
							// before it runs the error box or label update posted next.
							closeBusyDialog();
							if(response == null) {
								showErrorDialog("Gateway has no location info");
							} else {
								// The labels are Swing components, so they are updated on the EDT
								// rather than from this worker thread.
								SwingUtilities.invokeLater(new Runnable() {
									
									@Override
									public void run() {
										current_lat.setText(String.valueOf(response[0]));
										current_lon.setText(String.valueOf(response[1]));
									}
								});								
							}
						} catch (IOException e) {
							// Each catch closes the busy dialog before reporting, because the busy
							// box has no buttons and ignores the close button, so nothing else
							// would remove it.
							closeBusyDialog();
							showErrorDialog("get current gateway location info error", e);
						} catch (JSONException e) {
							closeBusyDialog();
							showErrorDialog("get current gateway location info error", e);
						} catch (RuntimeException e) {
							closeBusyDialog();
							showErrorDialog("get current gateway location info error", e);
						}
					}
				});
				// Daemon threads do not keep the JVM alive if the application exits while a
				// request is still waiting on the network.
				th.setDaemon(true);
				th.start();
			}
		});
		if(gateway == null) {
			throw new IllegalArgumentException("argument gateway is null");
		}
		this.currentGateway = gateway;
		this.setTitle("Set Gateway Location");
		// setCenter also builds the whole layout and wires the buttons, so the dialog has no
		// content until it has run.
		setCenter();
	}
	
	private void setCenter() {
		// The fixed 500x297 size is set before centering because the centering math reads this
		// dialog's own bounds.
		this.setBounds(0, 0, 500, 297);
		this.setResizable(false);
		Rectangle parentRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();
		// Centers over the parent: with a parent of 800x600 at (100, 50), newX = (800 - 500) / 2 +
		// 100 = 250 and newY = (600 - 297) / 2 + 50 = 201, integer division dropping the half
		// pixel.
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
        int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;
        this.setLocation(newX, newY);
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{15, 140, 150, 150, 15, 0};
        gridBagLayout.rowHeights = new int[]{0, 17, 16, 16, 0, 29, 31, 0, 0, 0, 0, 0};
        // Only the outer margin columns 0 and 4 and rows 0 and 10 carry weight, so extra space
        // goes to the edges and the controls stay grouped in the middle.
        gridBagLayout.columnWeights = new double[]{1.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        gridBagLayout.rowWeights = new double[]{1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);
        
        JLabel lblLatitude = new JLabel("latitude");
        GridBagConstraints gbc_lblLatitude = new GridBagConstraints();
        gbc_lblLatitude.insets = new Insets(0, 0, 5, 5);
        gbc_lblLatitude.gridx = 2;
        gbc_lblLatitude.gridy = 1;
        getContentPane().add(lblLatitude, gbc_lblLatitude);
        
        JLabel lblLongtitude = new JLabel("longitude");
        GridBagConstraints gbc_lblLongtitude = new GridBagConstraints();
        gbc_lblLongtitude.insets = new Insets(0, 0, 5, 5);
        gbc_lblLongtitude.gridx = 3;
        gbc_lblLongtitude.gridy = 1;
        getContentPane().add(lblLongtitude, gbc_lblLongtitude);
        
        JLabel lblNewLabel = new JLabel("Current Location:");
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
        gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 2;
        getContentPane().add(lblNewLabel, gbc_lblNewLabel);
        
        current_lat = new JLabel("?");
        GridBagConstraints gbc_current_lat = new GridBagConstraints();
        gbc_current_lat.insets = new Insets(0, 0, 5, 5);
        gbc_current_lat.gridx = 2;
        gbc_current_lat.gridy = 2;
        getContentPane().add(current_lat, gbc_current_lat);
        
        current_lon = new JLabel("?");
        GridBagConstraints gbc_current_lon = new GridBagConstraints();
        gbc_current_lon.insets = new Insets(0, 0, 5, 5);
        gbc_current_lon.gridx = 3;
        gbc_current_lon.gridy = 2;
        getContentPane().add(current_lon, gbc_current_lon);
        
        JLabel lblNewGeolocation = new JLabel("New Location:");
        GridBagConstraints gbc_lblNewGeolocation = new GridBagConstraints();
        gbc_lblNewGeolocation.anchor = GridBagConstraints.EAST;
        gbc_lblNewGeolocation.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewGeolocation.gridx = 1;
        gbc_lblNewGeolocation.gridy = 3;
        getContentPane().add(lblNewGeolocation, gbc_lblNewGeolocation);
        
        new_lat = new JTextField();
        GridBagConstraints gbc_new_lat = new GridBagConstraints();
        gbc_new_lat.insets = new Insets(0, 0, 5, 5);
        gbc_new_lat.gridx = 2;
        gbc_new_lat.gridy = 3;
        getContentPane().add(new_lat, gbc_new_lat);
        // These fields have no fill, so GridBagLayout uses their preferred size; setColumns gives
        // them a width of five characters instead of one sized to empty text.
        new_lat.setColumns(5);
        
        new_lon = new JTextField();
        GridBagConstraints gbc_new_lon = new GridBagConstraints();
        gbc_new_lon.insets = new Insets(0, 0, 5, 5);
        gbc_new_lon.gridx = 3;
        gbc_new_lon.gridy = 3;
        getContentPane().add(new_lon, gbc_new_lon);
        new_lon.setColumns(5);
        
        JSeparator separator = new JSeparator();
        GridBagConstraints gbc_separator = new GridBagConstraints();
        gbc_separator.gridwidth = 3;
        gbc_separator.insets = new Insets(0, 0, 5, 5);
        gbc_separator.gridx = 1;
        gbc_separator.gridy = 4;
        getContentPane().add(separator, gbc_separator);
        
        JLabel lblPleaseEnterThe = new JLabel("Please enter the new address here and click \"search\"");
        GridBagConstraints gbc_lblPleaseEnterThe = new GridBagConstraints();
        gbc_lblPleaseEnterThe.anchor = GridBagConstraints.SOUTHWEST;
        gbc_lblPleaseEnterThe.insets = new Insets(0, 0, 5, 5);
        gbc_lblPleaseEnterThe.gridwidth = 3;
        gbc_lblPleaseEnterThe.gridx = 1;
        gbc_lblPleaseEnterThe.gridy = 5;
        getContentPane().add(lblPleaseEnterThe, gbc_lblPleaseEnterThe);
        
        txtAddress = new JTextField();
        GridBagConstraints gbc_txtAddress = new GridBagConstraints();
        gbc_txtAddress.anchor = GridBagConstraints.SOUTH;
        gbc_txtAddress.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtAddress.insets = new Insets(0, 0, 5, 5);
        gbc_txtAddress.gridwidth = 2;
        gbc_txtAddress.gridx = 1;
        gbc_txtAddress.gridy = 6;
        getContentPane().add(txtAddress, gbc_txtAddress);
        txtAddress.setColumns(10);
        
        JButton btnSearch = new JButton("Search");
        btnSearch.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent event) {
        		// Trimmed so an address made only of spaces is rejected as empty instead of being
        		// sent to the service.
        		final String address = txtAddress.getText().trim();
        		if(address.length() <= 0) {
        			showErrorDialog("the address is empty");
        			return;
        		}
        		// The busy box is modal, so its setVisible blocks only that EDT task while events
        		// keep being dispatched, which lets the closeBusyDialog task posted later by the
        		// worker run and dispose it.
        		showBusyDialog("Searching ...");
        		Thread th = new Thread(new Runnable() {
					
					@Override
					public void run() {
						GatewayGeolocationService service = GatewayGeolocationServiceFactory.getService();
						try {
							
							// The raw reply text is passed to resolveGeolocation, which yields a
							// map from place name to coordinate pair; an empty map means nothing
							// matched.
							String response = service.searchGeolocation(address);
							Map<String, double[]> geolocations = service.resolveGeolocation(response);
							if(geolocations.size() > 0) {
								// The chosen entry comes back to this form through onSelect.
								showLocationListDialog(geolocations);
							} else {
								showErrorDialog("no address found");
							}
							closeBusyDialog();
						} catch (IOException e) {
							closeBusyDialog();
							showErrorDialog("search geolocation error", e);
						} catch (JSONException e) {
							closeBusyDialog();
							showErrorDialog("search geolocation error", e);
						}
						
					}
				});
        		th.setDaemon(true);
        		th.start();
        	}
        });
        GridBagConstraints gbc_btnSearch = new GridBagConstraints();
        gbc_btnSearch.fill = GridBagConstraints.HORIZONTAL;
        gbc_btnSearch.insets = new Insets(0, 0, 5, 5);
        gbc_btnSearch.gridx = 3;
        gbc_btnSearch.gridy = 6;
        getContentPane().add(btnSearch, gbc_btnSearch);
        
        JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Closes without saving; any typed or selected coordinates are discarded.
        		SetGatewayGeolocationDlg.this.dispose();
        	}
        });
        GridBagConstraints gbc_btnCancel = new GridBagConstraints();
        gbc_btnCancel.fill = GridBagConstraints.HORIZONTAL;
        gbc_btnCancel.insets = new Insets(0, 0, 5, 5);
        gbc_btnCancel.gridx = 2;
        gbc_btnCancel.gridy = 7;
        getContentPane().add(btnCancel, gbc_btnCancel);
        
        JButton btnSave = new JButton("Save");
        btnSave.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent e) {
        		// Both fields must be non-empty after trimming before parsing is tried; an empty
        		// latitude or longitude gets the same prompt.
        		String lat_str = new_lat.getText().trim();
        		String lon_str = new_lon.getText().trim();
        		if (lat_str == null || lat_str.length() == 0 || lat_str == "?") {
        			showErrorDialog("Please set the new address first.");
					return;
				}
        		if (lon_str == null || lon_str.length() == 0 || lon_str == "?") {
        			showErrorDialog("Please set the new address first.");
					return;
				}
        		
        		try {
        			// Double.valueOf accepts text such as "48.1" or "-2.5e1" and throws
        			// NumberFormatException for text like "abc", which the catch below turns into
        			// a message; lat and lon are effectively final, so the worker can capture
        			// them.
        			double lat = Double.valueOf(lat_str);
					double lon = Double.valueOf(lon_str);
					showBusyDialog("Saving new gateway location...");
	        		Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							GatewayGeolocationService service = GatewayGeolocationServiceFactory.getService();
							try {
								service.setGatewayGeolocation(currentGateway.getIpAddress(), lat, lon, currentGateway.getPassword());
								closeBusyDialog();
								// The form closes only after the service call returns without
								// exception; on failure it stays open so the values can be
								// corrected and saved again.
								SetGatewayGeolocationDlg.this.dispose();
							} catch (IOException e) {
								closeBusyDialog();
								showErrorDialog("Save new gateway location error", e);
							} catch (RuntimeException e) {
								closeBusyDialog();
								showErrorDialog("Save new gateway location error", e);
							}
						}
					});
	        		th.setDaemon(true);
	        		th.start();
				} catch (NumberFormatException ex) {
					showErrorDialog("invalid longitude or latitude");
				}
        	}
        });
        GridBagConstraints gbc_btnSave = new GridBagConstraints();
        gbc_btnSave.fill = GridBagConstraints.HORIZONTAL;
        gbc_btnSave.insets = new Insets(0, 0, 5, 5);
        gbc_btnSave.gridx = 3;
        gbc_btnSave.gridy = 7;
        getContentPane().add(btnSave, gbc_btnSave);
        
        JLabel lblYourComupterMust = new JLabel("* your comupter must have internet access");
        lblYourComupterMust.setForeground(Color.RED);
        lblYourComupterMust.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        GridBagConstraints gbc_lblYourComupterMust = new GridBagConstraints();
        gbc_lblYourComupterMust.anchor = GridBagConstraints.WEST;
        gbc_lblYourComupterMust.gridwidth = 3;
        gbc_lblYourComupterMust.insets = new Insets(0, 0, 5, 5);
        gbc_lblYourComupterMust.gridx = 1;
        gbc_lblYourComupterMust.gridy = 8;
        getContentPane().add(lblYourComupterMust, gbc_lblYourComupterMust);
        
        JLabel lblTheLocationData = new JLabel("* the location data are from openstreetmap.org");
        lblTheLocationData.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
        
        GridBagConstraints gbc_lblTheLocationData = new GridBagConstraints();
        gbc_lblTheLocationData.anchor = GridBagConstraints.WEST;
        gbc_lblTheLocationData.gridwidth = 2;
        gbc_lblTheLocationData.insets = new Insets(0, 0, 5, 5);
        gbc_lblTheLocationData.gridx = 1;
        gbc_lblTheLocationData.gridy = 9;
        getContentPane().add(lblTheLocationData, gbc_lblTheLocationData);
	}
	
	/**
	 * Builds the busy box on the EDT as a JOptionPane with an empty options array, so it shows
	 * only the message with no buttons and goes away only through closeBusyDialog.
	 */
	protected void showBusyDialog(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Create the JOptionPane.
				JOptionPane optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE,
						JOptionPane.CLOSED_OPTION, null, new Object[] {}, null);
				 
				// Configure the dialog.
				busyDlg = new JDialog((JFrame) SetGatewayGeolocationDlg.this.getParent());
				busyDlg.setTitle("Message");
				// Modality blocks input to the other windows of the application while a request
				// runs.
				busyDlg.setModal(true);
				busyDlg.setContentPane(optionPane);
				// DO_NOTHING_ON_CLOSE stops the title bar close button from dismissing the box
				// before the work finishes.
				busyDlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				busyDlg.pack();
				// Same centering formula as setCenter, applied over the parent frame after pack
				// has fixed the box's size.
				Rectangle parentRect = busyDlg.getParent().getBounds();
				Rectangle selfRect = busyDlg.getBounds();
				int newX = (parentRect.width - selfRect.width) / 2
						+ parentRect.x;
				int newY = (parentRect.height - selfRect.height) / 2
						+ parentRect.y;
				busyDlg.setLocation(newX, newY);
				busyDlg.getContentPane().setLayout(new BorderLayout(0, 0));
				// Show the dialog.
				busyDlg.setVisible(true);				
			}
		});
	}

	/**
	 * Posted through invokeLater, so it runs after a show task queued earlier; the null check
	 * covers a close that arrives before any busy dialog was created.
	 */
	protected void closeBusyDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(busyDlg != null) {
					busyDlg.dispose();
				}				
			}
		});
	}
	
	/**
	 * Appends the throwable's message on a new line; a throwable with no message adds the text
	 * "null" by Java string concatenation.
	 */
	protected void showErrorDialog(String message, Throwable t) {
		showErrorDialog(message + "\n" + t.getMessage());
	}

	/**
	 * May be called from any thread; the message box itself is shown on the EDT, parented to this
	 * dialog.
	 */
	protected void showErrorDialog(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				JOptionPane.showMessageDialog(SetGatewayGeolocationDlg.this, message, "Error", JOptionPane.ERROR_MESSAGE);
				
			}
		});
	}

	/**
	 * Hides this form while the result list is open so only the list is in front; onSelect makes
	 * it visible again.
	 */
	protected void showLocationListDialog(final Map<String, double[]> geolocations) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				SetGatewayGeolocationDlg.this.setVisible(false);
				GeolocationListDlg dialog = new GeolocationListDlg((JFrame) SetGatewayGeolocationDlg.this.getParent(), geolocations, SetGatewayGeolocationDlg.this);
				dialog.setVisible(true);
				dialog.toFront();
				dialog.repaint();
			}
		});
		
	}

	/**
	 * Called by the list dialog with the chosen place, whose name is not used here; it shows this
	 * form again and fills only the new-location fields, so the gateway is not changed until Save
	 * is clicked.
	 */
	@Override
	public void onSelect(final String name, final double lat, final double lon) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				SetGatewayGeolocationDlg.this.setVisible(true);
				new_lat.setText(String.valueOf(lat));
				new_lon.setText(String.valueOf(lon));				
			}
		});
	}
}
