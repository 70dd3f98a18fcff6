package it.jrc.emmutils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.HttpHeaders;

/** A class for creating the properties to configure an HTTP stream.
 * 
 * <p>Certain properties such as TimeOut or headers can then be used to add to HTTPClient's
 * features </p>
 */
public class HTTPStreamParams {
	private HashMap<String,String> headers = new HashMap<String,String>(); // the headers to set in request
	private String username; 	// username if using basic authentication
	private String password; 	// password if using basic authentication
	private long timeOut;    	// set to 0 for default 
	private String defaultEncoding;	// sets encoding to use if not determined from response
	private Pattern xhostPattern = null; // regex that allows a redirection from the apparent request host to a different host
	private boolean allowXhost = true; // if set to true and xhostPattern is not null then allow different x-host (post-redirect) than request host

	
	public HTTPStreamParams() {
		this.timeOut = 0;
		this.defaultEncoding = "utf-8";
	}
	
	public void addHeader(String name, String value) {
		this.headers.put(name, value);
	}
	
	public void setCredentials(String user, String pwd) {
		this.username = user;
		this.password = pwd;
	}
	
	public void setDefaultEncoding(String encoding) {
		this.defaultEncoding = encoding;
	}
	
	public void setTimeout(long t) {
		this.timeOut = t;
	}
	
	/** Sets the HTTP_IF_MODIFIED_SINCE header.
	 *
	 * @param modified HTTP date
	 */
	public void setModifiedSince(String modified) {
		this.headers.put(HttpHeaders.IF_MODIFIED_SINCE, modified);
	}
	
	/** Utility method to set regex for legitimate third party hosts.
	 * @param p the search pattern
	 */
	public void setXhostPattern(Pattern p) {
		this.xhostPattern = p;
		this.allowXhost = xhostPattern != null;
	}
	
	public HashMap<String,String> getHeaders() {
		return this.headers;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public String getDefaultEncoding(){
		return this.defaultEncoding;
	}
	
	public long getTimeOut(){
		return this.timeOut;
	}
	
	public Pattern getXhostPattern() {
		return this.xhostPattern;
	}
	
	public boolean getAllowXhost() {
		return this.allowXhost;
	}

}
