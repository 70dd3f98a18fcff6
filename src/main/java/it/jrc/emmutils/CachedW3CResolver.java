/*
 * Resolves XML external entities, such as schemas, by file name for a SAX parser. A classpath
 * resource under /w3c/ is served first. Otherwise the file is downloaded into a w3c folder of the
 * working directory and served from there. Each absolute http or https system ID updates the
 * stored root URL, and later relative IDs resolve against that root, so the order of resolver
 * calls matters.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CachedW3CResolver implements EntityResolver {

	private static Logger logger = LogManager.getLogger("it.jrc.emmutils.CachedW3CResolver");

	private String urlRoot = null;
	
	@Override
	public InputSource resolveEntity(String publicID, String systemID) throws SAXException, IOException {
		logger.info("entity resolver called with publicID:" + publicID + " and systemID:" + systemID);
		InputSource entity = null;
		int ind = systemID.lastIndexOf("/");
		if (systemID.startsWith("http://") || systemID.startsWith("https://")) {
			urlRoot = systemID.substring(0, ind);
		}
		
		String resourceName = "/w3c/" + systemID.substring(ind+1);
		
		// first look to resources
		InputStream is = getClass().getResourceAsStream(resourceName);
	    if (is != null) {
	      entity = new InputSource( new InputStreamReader(is, "utf-8") );
	      logger.info("succesfully located " + resourceName);
	    } else {
	    	// create url for downloading the xsd from the web
	    	String url = null;
	    	
	    	if (systemID.startsWith("http://") || systemID.startsWith("https://")) {
	    		url = systemID;
	    	} else {
	    		url = urlRoot + systemID.substring(ind);
	    	}
	    	
	    	// download into a local file
	    	try {
		    	HTTPStream r = new HTTPStream(url);
		        File resourceFile = new File(resourceName.substring(1)); // w3c/<name> under the working directory
		        resourceFile.getParentFile().mkdirs();
		        logger.info("downloading " + url + " into " + resourceFile.getAbsolutePath());
		        OutputStream w = new FileOutputStream(resourceFile);
		        Utils.copy(r, w);
		        r.close();
		        entity = new InputSource( new InputStreamReader(new FileInputStream(resourceFile), "utf-8") );
		        logger.warn("served " + resourceName + " from " + resourceFile.getAbsolutePath());
	    	} catch (Exception e) {
	    		// Any download failure yields an empty entity instead of an exception, so the
	    		// parser goes on with empty content.
	    		entity = new InputSource(new StringReader(""));
	    		logger.error("could not grab " + url, e);
	    	}
	      
	    }

		return entity;

	}


}
