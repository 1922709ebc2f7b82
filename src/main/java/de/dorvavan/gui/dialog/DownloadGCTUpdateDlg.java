/*
 * Shows a small progress dialog that, once its window opens, picks a file name in the system temp
 * directory from PlatformManager.CURRENT_OS and asks UpdateService to download the update there on
 * the MExecutor executor, with itself as listener. The service's callbacks drive the dialog: start
 * and progress update the label and bar, finish allows closing and launches the downloaded file,
 * and errors show a message and dispose. Each Swing change made from a callback is queued with
 * SwingUtilities.invokeLater. tmpFile links the open handler to the launch step.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.platform.PlatformManager;
import de.dorvavan.threadpool.MExecutor;
import de.dorvavan.update.UpdateService;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadGCTUpdateDlg extends JDialog implements UpdateService.UpdateServiceListener
{

   private static final long serialVersionUID = 3839305857608151306L;

   private Log               logger           = LogFactory.getLog(DownloadGCTUpdateDlg.class);
   
   private final JLabel      lblDownloadingFirmware;
   
   private final JProgressBar downloadBar;
   
   private final JLabel      lblDownloadResult;
   
   /**
    * Set in windowOpened before the download starts; startUpdateInstaller refuses to run while it
    * is still null.
    */
   private File              tmpFile;
   

   public DownloadGCTUpdateDlg(Frame frame)
   {
      super(frame);
      // Closing is ignored until onFinishDownload switches to DISPOSE_ON_CLOSE, so the window
      // cannot be dismissed during the download.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      
      setResizable(false);
      setBounds(100, 100, 312, 100);
      // With no layout manager, each component is placed by absolute setBounds coordinates inside
      // the fixed 312x100 window.
      getContentPane().setLayout(null);
      
      downloadBar = new JProgressBar();
      downloadBar.setBounds(30, 20, 250, 20);
      getContentPane().add(downloadBar);
      
      lblDownloadingFirmware = new JLabel("Downloading");
      lblDownloadingFirmware.setBounds(30, 43, 250, 14);
      getContentPane().add(lblDownloadingFirmware);
      
      lblDownloadResult = new JLabel("");
      lblDownloadResult.setBounds(234, 43, 50, 14);
      getContentPane().add(lblDownloadResult);
      
      JLabel lblUpdateResult = new JLabel("");
      lblUpdateResult.setBounds(234, 96, 46, 14);
      getContentPane().add(lblUpdateResult);
      
      Utils.setCenter(this);
      // The download starts in windowOpened rather than in the constructor, so it begins only once
      // the dialog is shown.
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowOpened(WindowEvent e)
         {
             String file;
             switch (PlatformManager.CURRENT_OS)
             {
             case 1:
                file = "aioGatewayConfigTool.exe";
                break;
             case 0:
                file = "aioGatewayConfigTool.dmg";
                break;
             default:
                file = "aioGatewayConfigTool.jar";
                break;
             }
             
             // The same fixed name is used on every run, e.g. <tmpdir>/aioGatewayConfigTool.jar in
             // the default case.
             tmpFile = new File(System.getProperty("java.io.tmpdir"), file);
             
             UpdateService.getService().startDownloadUpdateTask(tmpFile, MExecutor.getInstance().getExecutor(), DownloadGCTUpdateDlg.this);
         }
     });
   }

   /**
    * Starts the file at tmpFile as a separate process, then ends this JVM with exit code 0. Any
    * CURRENT_OS value other than 1 or 0 only shows an error and disposes. An IOException from
    * starting the process propagates to onFinishDownload.
    */
   private void startUpdateInstaller() throws IOException
   {
      if(tmpFile == null)
      {
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
               JOptionPane.showMessageDialog(DownloadGCTUpdateDlg.this, "Error occurs: downloaded file is null", "Error", JOptionPane.ERROR_MESSAGE);
               dispose();
            }
         });
         return;
      }
      
      // Launch the downloaded installer and quit the running application
      switch (PlatformManager.CURRENT_OS)
      {
      case 1:
      {
         ProcessBuilder pb = new ProcessBuilder(tmpFile.getAbsolutePath());
         // Merges the child's stderr into its stdout; that output is never read here.
         pb.redirectErrorStream( true );
         pb.start();
         
         // Exit follows start at once and does not return, so the break after it is never reached.
         System.exit(0);
         break;
      }
      case 0:
      {
         // In this case the file is handed to the open command instead of being executed directly.
         ProcessBuilder pb = new ProcessBuilder("open", tmpFile.getAbsolutePath());
         pb.redirectErrorStream( true );
         pb.start();
         
         System.exit(0);
         break;
      }
      default:
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
               JOptionPane.showMessageDialog(DownloadGCTUpdateDlg.this, "Error occurs: current operation system do not support auto update", "Error", JOptionPane.ERROR_MESSAGE);
               dispose();
            }
         });
         break;
      }      
   }

   @Override
   public void onUpdateFound(String remoteVersion)
   {
      // Nothing just for interface
   }

   @Override
   public void onStartDownload()
   {
      logger.debug("starts to download new version of software.");
      
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run()
         {
            lblDownloadingFirmware.setText("Start download");
         }
      });
   }

   @Override
   public void onDownloadProgress(final int progress)
   {
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run()
         {
            lblDownloadingFirmware.setText("Downloading...");
            downloadBar.setValue(progress);
         }
      });
   }

   @Override
   public void onFinishDownload()
   {
      // From here the user may close the window, even if launching the installer then fails.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      
      logger.debug("success download new version of software.");

      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run()
         {
            lblDownloadingFirmware.setText("Download Finish");
         }
      });
      
      try
      {
         // Runs on the callback's thread right after queueing the label change; on success the JVM
         // exits, so that label may never appear.
         startUpdateInstaller();
      }
      catch (final IOException e)
      {
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
               JOptionPane.showMessageDialog(DownloadGCTUpdateDlg.this, "Error occurs when start new version of software: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               dispose();
            }
         });
      }
   }

   @Override
   public void onError(final String message)
   {
      // The detailed reason goes only to the log; the user sees a generic message.
      logger.error("Download new version of software.!! The reason is " + message);
      
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run()
         {
            JOptionPane.showMessageDialog(DownloadGCTUpdateDlg.this, "Error occurs. While downloading update.", "Error", JOptionPane.ERROR_MESSAGE);
            dispose();
         }
      });
   }
}
