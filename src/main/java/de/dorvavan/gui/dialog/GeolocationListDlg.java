/*
 * Lists named coordinates from the given map in a read-only, single-selection table. The first row
 * the user selects is reported to the optional listener as a name, latitude and longitude, and the
 * dialog then disposes itself. Latitude and longitude are shown truncated to one decimal place,
 * and those truncated values are also what the listener receives.
 */
package de.dorvavan.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class GeolocationListDlg extends JDialog {

	private static final long serialVersionUID = 9213388621296880624L;
	/**
	 * Each value array holds latitude at index 0 and longitude at index 1; rows follow the map's
	 * iteration order.
	 */
	private Map<String, double[]> geolocations;
	private GeolocationSelectListener listener;
	private JTable table;

	/**
	 * Create the dialog.
	 */
	public GeolocationListDlg(Frame frame, Map<String, double[]> geolocations, GeolocationSelectListener listener) {
		super(frame);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Rejects a null map up front, since the table is filled from it.
		if (geolocations == null) {
			throw new IllegalArgumentException("argument geolocations is null");
		}

		this.geolocations = geolocations;
		this.listener = listener;

		this.setTitle("Please select one of the follwoing addresses");
		this.setCenter(frame);

		// pack resizes the dialog to its preferred size but keeps the top-left corner, which was
		// computed from the 376x330 bounds set in setCenter.
		this.pack();
	}

	private void setCenter(Frame frame) {
		this.setBounds(0, 0, 376, 330);

		Rectangle parentRect = frame.getBounds();
		Rectangle selfRect = this.getBounds();

		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;

		this.setLocation(newX, newY);

		this.getContentPane().setLayout(new BorderLayout(0, 0));
		{
			JScrollPane scrollPane = new JScrollPane();
			getContentPane().add(scrollPane);
			{
				table = new JTable();
				table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				DefaultTableModel model = new DefaultTableModel(new Object[][] {}, new String[] { "Name", "Latitude",
						"Longitude" }) {

					private static final long serialVersionUID = 9203166833361852366L;
					// Declaring Double columns lets the table render and return the coordinate
					// cells as Double, which the selection listener casts.
					Class[] columnTypes = new Class[] { String.class, Double.class, Double.class };

					public Class getColumnClass(int columnIndex) {
						return columnTypes[columnIndex];
					}

					boolean[] columnEditables = new boolean[] { false, false, false };

					public boolean isCellEditable(int row, int column) {
						return columnEditables[column];
					}

				};

				table.setModel(model);
				scrollPane.setViewportView(table);

				for (Entry<String, double[]> entry : this.geolocations.entrySet()) {
					String name = entry.getKey();
					double[] d = entry.getValue();
					// Truncates toward zero to one decimal: 52.37 becomes 523.7, then 523, then
					// 52.3; -13.47 becomes -134.7, then -134, then -13.4.
					double lat = (int) (d[0] * 10) / 10D;
					double lon = (int) (d[1] * 10) / 10D;
					model.addRow(new Object[] { name, lat, lon });
				}

				table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent event) {
						int[] selectedRows = table.getSelectedRows();
						// Single selection mode means the first selected row is the only one.
						int selectedRow = selectedRows[0];

						String name = (String) table.getValueAt(selectedRow, 0);
						double lat = (Double) table.getValueAt(selectedRow, 1);
						double lon = (Double) table.getValueAt(selectedRow, 2);

						if (listener != null) {
							listener.onSelect(name, lat, lon);
						}

						// The dialog closes after the first selection, so at most one selection is
						// reported.
						GeolocationListDlg.this.dispose();
					}

				});
			}
		}

	}

	public interface GeolocationSelectListener {
		void onSelect(String name, double lat, double lon);
	}
}
