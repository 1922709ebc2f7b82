/*
 * Checks a remote XML manifest for a newer build of the tool and downloads that build, through one
 * shared instance. checkGCTVersionOnServer parses the manifest and, only when version, url and md5
 * are all present and non-empty for the current platform, stores them in fields.
 * DownloadUpdateTask later reads updateLocation and updateMD5 from those fields, so a successful
 * check must come before a download. Both start methods run their work on the caller's Executor
 * and report through the single listener field, which each call replaces. downloadUpdateFile
 * streams the file in about a hundred steps and then verifies its MD5.
 */
package de.dorvavan.update;

import de.dorvavan.java.platform.PlatformManager;
import de.dorvavan.java.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class UpdateService {
	
	/**
	 * One manifest serves every platform, with a child element per platform under its root.
	 */
	private static final String UPDATE_URL = "http://updates.example/download/tool/aiogateway/updateGCT.xml";
	private Log logger = LogFactory.getLog(UpdateService.class);
	/**
	 * Created on the first getService call and returned by every later call.
	 */
	private static UpdateService instance;
	
	private String remoteVersion; // 服务器上GCT的最新版本
	/**
	 * Set together with remoteVersion only after a complete manifest entry is read, and null until
	 * then.
	 */
	private String updateLocation; 
	private String updateMD5;
	
	/**
	 * Shared by both tasks, so a later start call redirects the callbacks of a task that is
	 * already running.
	 */
	private UpdateServiceListener listener;
	
	private UpdateService() {}
	
	public static UpdateService getService(){
		if(instance == null){
			instance = new UpdateService();
		}
		return instance;
	}
	
	public void setUpdateServiceListener(UpdateServiceListener listener){
		this.listener = listener;
	}
	
	/**
	 * Reports onUpdateFound only when the remote version compares greater. Nothing is reported
	 * when the versions are equal, when the remote one is older, or when the check fails.
	 */
	public void startCheckUpdateTask(String localVersion, Executor executor, UpdateServiceListener listener) {		
		this.listener = listener;
		CheckUpdateTask task = new CheckUpdateTask(localVersion);
		executor.execute(task);		
	}
	
	/**
	 * Uses the url and md5 stored by the last successful check. Without one, the download fails
	 * and the failure goes to onError.
	 */
	public void startDownloadUpdateTask(File localFile, Executor executor, UpdateServiceListener listener) {
		this.listener = listener;
		DownloadUpdateTask task = new DownloadUpdateTask(localFile);
		executor.execute(task);		
	}
	
	/**
	 * 查看服务器上GCT的最新版本
	 */
	public String checkGCTVersionOnServer() {
		try
        {
            SAXBuilder saxBuilder = new SAXBuilder();
            /* never resolve external entities of the downloaded xml */
            saxBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            URL url = new URL(UPDATE_URL);
            String os;
            // The platform code selects which child of the root is read: 0 reads macos, 1 reads
            // windows, and any other value falls back to jar.
            switch(PlatformManager.CURRENT_OS)
            {
                default:
                    os = "jar";
                    break;
                case 0:
                    os = "macos";
                    break;
                case 1:
                    os = "windows";
                    break;
            }
            // Fetches and parses the manifest over the network on the calling thread. Network and
            // parse failures land in the catch blocks below and yield null.
            Document doc = saxBuilder.build(url);
            Element root = doc.getRootElement();
            if(root == null) {
                logger.warn("[UpdateService] update.xml format error, has no root element");
                return null;
            }
            Namespace ns = root.getNamespace();
            // Children are looked up in the root's own namespace, so a manifest with a default
            // namespace still matches.
            Element system = root.getChild(os, ns);
            if(system == null) {
                logger.warn("[UpdateService] update.xml format error, has no version");
                return null;
            }

            /* get the version of the remote */
            Element version = system.getChild("version", ns);
            if(version == null) {
                logger.warn("[UpdateService] update.xml format error, has no version");
                return null;
            }

            // getTextTrim strips surrounding whitespace, so a value made only of spaces counts as
            // empty.
            String versionStr = version.getTextTrim();
            if(versionStr == null || versionStr.equals("")) {
                logger.warn("[UpdateService] update.xml format error, version filed to empty");
                return null;
            }
            Element location = system.getChild("url", ns);
            if(location == null) {
                logger.warn("[UpdateService] update.xml format error, has no url address for slim");
                return null;
            }
            String locationStr = location.getTextTrim();
            if(locationStr == null || locationStr.equals("")) {
                logger.warn("[UpdateService] update.xml format error, url filed to empty");
                return null;
            }
            Element md5 = system.getChild("md5", ns);
            if(md5 == null) {
                logger.warn("[UpdateService] update.xml format error, has no md5 address for slim");
                return null;
            }
            String md5Str = md5.getTextTrim();
            if(md5Str == null || md5Str.equals("")) {
                logger.warn("[UpdateService] update.xml format error, md5 filed to empty");
                return null;
            }
            // The fields are written only here, after every check has passed, so a malformed
            // manifest leaves the previous values in place.
            updateLocation = locationStr;
            updateMD5 = md5Str;
            remoteVersion = versionStr;
            return versionStr;
        }
        catch(MalformedURLException e)
        {
            logger.error("[UpdateService] update url (http://updates.example/download/tool/aiogateway/updateGCT.xml) format error.", e);
            return null;
        }
        catch(JDOMException e)
        {
            logger.error("[UpdateService] parse update.xml file JDOMException error.", e);
            return null;
        }
        catch(IOException e)
        {
            logger.error("[UpdateService] parse update.xml file IOException error.", e);
            return null;
        }
    }
	
	/**
	 * 下载GCT的更新文件
	 */
	public void downloadUpdateFile(File localFile, String urlStr, String md5code, UpdateServiceListener listener) throws IOException, URISyntaxException {
		// Fires before the connection opens, so onStartDownload is seen even when the download
		// later fails.
		if(listener != null) listener.onStartDownload();

		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		int contentLength = conn.getContentLength();
		
		if(localFile.exists()){
			localFile.delete();
		}
		
		// Throws only when a new file was created but is not writable.
		if(localFile.createNewFile() && !localFile.canWrite()) {
			IOException e = new IOException("can not wirte download file to " + localFile.getAbsolutePath());
			e.fillInStackTrace();
			throw e;
		}
		
		ReadableByteChannel rbc = Channels.newChannel(conn.getInputStream());
		FileOutputStream fos = new FileOutputStream(localFile);
		
		// Splits the body into hundredths so that progress climbs toward 100. For example, 1050
		// bytes gives a chunk of 10 and 105 steps, and the last step copies the remaining 10 bytes
		// at offset 1040.
		int chunk = contentLength / 100;
		// Under 100 bytes the division gives 0, so the whole body becomes one chunk: 50 bytes
		// gives one step and progress 1.
		if(chunk == 0) chunk = contentLength;
		int i=0;
		while(contentLength > 0) {
			if(contentLength > chunk){
				// Each chunk is written at its absolute offset, i * chunk, in the file.
				fos.getChannel().transferFrom(rbc, i * chunk, chunk);
			}else{
				fos.getChannel().transferFrom(rbc, i * chunk, contentLength);
			}
			
			contentLength = contentLength - chunk;
			i++;
			if(listener != null) listener.onDownloadProgress(i);
		}
		
		fos.flush();
		fos.close();
		rbc.close();
		// The hash is computed from the file on disk after the streams are closed.
		String downloadFileMD5 = Util.getMD5(localFile.getAbsolutePath());
		
		// A missing expected checksum is also treated as a failure. Only a case-insensitive match
		// reaches onFinishDownload.
		if(md5code != null && !md5code.equals("")){
			if(downloadFileMD5 != null && downloadFileMD5.equalsIgnoreCase(md5code)) {
				if(listener != null) listener.onFinishDownload();
			}else{
				IOException e = new IOException("downloaded update file md5 not correct");
				e.fillInStackTrace();
				throw e;
			}
		}else{
			IOException e = new IOException("no md5 to check the downloaded update file");
			e.fillInStackTrace();
			throw e;
		}
	}
	
	private class CheckUpdateTask implements Runnable {
		
		private String localVersion;
		
		public CheckUpdateTask(String localVersion){
			this.localVersion = localVersion;
		}
		
		@Override
		public void run() {
			// Runs the blocking manifest check on the executor's thread. A null result, or a null
			// localVersion, ends the task without any callback.
			String remoteVersion = checkGCTVersionOnServer();
			
			if(remoteVersion != null && localVersion != null) {
				if(Util.compareRevision(remoteVersion, localVersion) > 0){
					if(listener != null) listener.onUpdateFound(remoteVersion);
				}
			}
		}
		
	}
	
	private class DownloadUpdateTask implements Runnable {

		private File localFile;
		
		public DownloadUpdateTask(File localFile){
			this.localFile = localFile;
		}
		
		@Override
		public void run() {
			try {
				// Reads the fields set by the last check when the task runs, not when it was
				// created.
				downloadUpdateFile(localFile, updateLocation, updateMD5, listener);
				
			} catch (IOException e) {
				// Only the message reaches the listener. With no listener set, the failure is not
				// reported.
				if(listener != null) listener.onError(e.getMessage());
			} catch (URISyntaxException e) {
				if(listener != null) listener.onError(e.getMessage());
			}
			
		}
		
	}
	
	/**
	 * Callbacks arrive on whatever thread the executor uses to run the task. onDownloadProgress
	 * receives the step count, not a byte count.
	 */
	public interface UpdateServiceListener {
		
		public void onUpdateFound(String remoteVersion);
		
		public void onStartDownload();
		
		public void onDownloadProgress(int progress);
		
		public void onFinishDownload();
		
		public void onError(String reason);
		
	}
	
}
