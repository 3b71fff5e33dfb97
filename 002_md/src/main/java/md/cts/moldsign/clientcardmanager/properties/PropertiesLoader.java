/*
 * Reads and writes .properties files named by category in the config folder under the app data
 * directory, caching each loaded category in a static map. init must run first to set
 * propertiesFolder; until then reads give empty Properties and writes to disk are skipped or fail.
 * getProperties returns the cached object itself, so setProperty and the use_mscsp setters change
 * what every later caller sees. The PKCS11 category supplies the driver list, the mscsp flag and
 * the proxy settings.
 */
package md.cts.moldsign.clientcardmanager.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import md.gov.stisc.Single;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertiesLoader {
    private static final Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);
	/**
	 * Keyed by category; entries are never removed, and nothing guards them against concurrent
	 * access.
	 */
	private static final Map<String,Properties> propertiesMap = new HashMap<>();
	private static File propertiesFolder = null;

    public static void init(){
		// The folder is only accepted if it exists, is readable and is a directory; otherwise
		// propertiesFolder stays null.
		File folder = new File(Single.appDataDirectory.concat("/config"));
		
		if (folder.exists() && folder.canRead() && folder.isDirectory()) 
			propertiesFolder = folder;

		logger.info("propertiesFolder={}",propertiesFolder);
	}
	
	/**
	 * A missing file gives an empty Properties; a read error is logged and the object is still
	 * returned.
	 */
	private static Properties reloadProps(String propsCategory){
		Properties props = new Properties();

		InputStream propsStream = getPropertiesStream(propsCategory);
		
		if(propsStream!=null){
			try (propsStream) {
				props.load(propsStream);
			} catch (IOException ex) {
				logger.error("",ex);
			}
		}
		return props;
	}
	
	/**
	 * The first call loads and caches the category, even when the file is missing, so later calls
	 * return that same object without touching disk.
	 */
	public static Properties getProperties(String propsCategory){
		if ( getPropertiesMap().containsKey(propsCategory) ){
			return getPropertiesMap().get(propsCategory);
		}else{
			Properties props = reloadProps(propsCategory);
			getPropertiesMap().put(propsCategory, props);
			return props;
		}
	}

	public static void setProperty(String propsCategory, String propsName, String propsValue) {
		// The category must already be cached through getProperties, because props comes straight
		// from the map. The file is reloaded into it before the new value is set, so a value on
		// disk cannot overwrite it.
		Properties props = getPropertiesMap().get(propsCategory);
		OutputStream propsStream = null;
		try {
			InputStream propsInStream = getPropertiesStream(propsCategory);
			// A missing file is not read; getPropertiesOutputStream then throws the IOException.
			if (propsInStream != null) {
				try (propsInStream) {
					props.load(propsInStream);
				}
			}

			propsStream = getPropertiesOutputStream(propsCategory);
			props.setProperty(propsName, propsValue);
			props.store(propsStream, null);
		} catch (IOException ex) {
			logger.error("",ex);
		} finally {
			try{
				if(propsStream != null)
					propsStream.close();
			}catch(IOException ex){
				logger.error("",ex);
			}
		}
	}

	private static Map<String,Properties> getPropertiesMap() {
		return propertiesMap;
	}


    /**
     * driver_lib is split on '|', so "a.dll|b.dll|a.dll" becomes {a.dll, b.dll}. The set drops
     * duplicates and keeps no order; a missing or empty value gives an empty set.
     */
    public static Collection<String> readDrivers(){
		String drivers = PropertiesLoader.getProperties("PKCS11").getProperty("driver_lib");
		Collection<String> driversArr = new HashSet<>();

		if (drivers != null && !drivers.isEmpty())
			Collections.addAll(driversArr, drivers.split("\\|"));

		return driversArr;
    }



	public static Boolean useMscsp()
	{
		String shouldUseMscsp = PropertiesLoader.getProperties("PKCS11").getProperty("use_mscsp");
		// Only the exact string "true" counts; "TRUE" or a missing key gives FALSE.
		if(!"true".equals(shouldUseMscsp)){
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
		
	}


	public static void setUseMscspTrue(){
		
		

		try {
			Properties props= PropertiesLoader.getProperties("PKCS11");
			props.setProperty("use_mscsp","true");
			if(propertiesFolder != null){
				// Unlike setProperty, this creates the file if it is missing, and uses the
				// Properties' toString as the header comment.
				try (FileOutputStream out = new FileOutputStream(propertiesFolder+"/PKCS11.properties")) {
					props.store(out, props.toString());
				}
			}
			}
			catch (Exception e) {
				logger.error("setUseMscspTrue exception",e);
			}
		catch (Throwable ex) {
			logger.error("", ex);
		}
		
	}

    public static void setUseMscspFalse(){
		
		

		try {
			Properties props= PropertiesLoader.getProperties("PKCS11");
			props.setProperty("use_mscsp","false");
			if(propertiesFolder != null){
				// Same write as in setUseMscspTrue, with "false".
				try (FileOutputStream out = new FileOutputStream(propertiesFolder+"/PKCS11.properties")) {
					props.store(out, props.toString());
				}
			}
			}
			catch (Exception e) {
				logger.error("setUseMscspTrue exception",e);
			}
		catch (Throwable ex) {
			logger.error("", ex);
		}
		
	}

	public static void setHttpProxy(){

		String useProxy =PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_use","");

		String proxyHost =PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_url","");
		String proxyPort =PropertiesLoader.getProperties("PKCS11").getProperty("http_proxy_port","");

		// Proxy settings apply JVM-wide, and only when http_proxy_use is exactly "true"; a missing
		// URL or port is then set as an empty string. Nothing here ever clears them.
		if(!"true".equals(useProxy)){
			return;
		}

		System.setProperty("http.proxyHost", proxyHost);
		System.setProperty("http.proxyPort", proxyPort);

	}

	/**
	 * Returns null when the folder is unset or the file is missing or unreadable; the caller owns
	 * and must close the stream.
	 */
	public static InputStream getPropertiesStream(String propsCategory){
		InputStream stream = null;
		if(propertiesFolder != null){
			File propsFile = new File(propertiesFolder, propsCategory+".properties");
			if(propsFile.exists() && propsFile.isFile() && propsFile.canRead()){
				try {
					stream = new FileInputStream(propsFile);
				} catch (FileNotFoundException ex) {
					logger.error("",ex);
				}
			}
		}

		return stream;
	}
	
	public static OutputStream getPropertiesOutputStream(String propsCategory) throws IOException{
		OutputStream stream = null;
		if(propertiesFolder != null){
			File propsFile = new File(propertiesFolder, propsCategory+".properties");
			// Only an existing, readable file is opened; opening it for writing truncates it
			// before store writes the full set.
			if(propsFile.exists() && propsFile.canRead() && propsFile.isFile()){
				try {
					stream = new FileOutputStream(propsFile);
				} catch (FileNotFoundException ex) {
					logger.error("",ex);
				}
			}
		}
		if(stream==null){
			throw new IOException();
		}
		return stream;
	}

}
