/*
 * Reads connection limits, timeouts, user agents and proxy settings once, when the class loads,
 * from the first properties or XML file found in a fixed search order. It then builds one shared
 * pooled connection manager and one default request configuration, a direct client, and one
 * proxied client per configured proxy, all drawing on that same pool. getClientForHost counts
 * calls, sometimes closes idle pooled connections, and returns the direct client when no proxy
 * client exists or the host matches an exclusion prefix; otherwise it returns a randomly chosen
 * proxy client. setProxy and disableProxy replace or empty the proxy clients at runtime, and
 * getUserAgent picks randomly among the configured agents.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** A class for generating an HttpClient with configurable properties 
 * 
 * Will look for external property file named httpclient.properties or httpclient.xml or tomcat's conf directory
 * <p>
 * Properties are:<br>
 * <code>
 * UserAgent=
 * proxyHost=
 * proxyPort=3128
 * username=
 * password=
 * </code>
 * </p>
 * 
 * <p>
 * For the XML format the file should be:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
&lt;HTTPStreamConfig&gt;
	&lt;connectionManagerTimeOut&gt;10000&lt;/connectionManagerTimeOut&gt;
	&lt;connectionTimeOut&gt;40000&lt;/connectionTimeOut&gt;
	&lt;socketTimeOut&gt;30000&lt;/socketTimeOut&gt;
	&lt;maxTotalConnections&gt;1000&lt;/maxTotalConnections&gt;
	&lt;maxRouteConnections&gt;50&lt;/maxRouteConnections&gt;
	&lt;noProxy&gt;127.0,164.&lt;/noProxy&gt;
	&lt;UserAgent&gt;UserAgent1&lt;/UserAgent&gt;
	&lt;proxy port="3128" password="" username=""&gt;myproxy&lt;/proxy&gt;
&lt;/HTTPStreamConfig&gt;
 * </pre>
 * </p>
 * <p>
 * for the property format the file should be:
 * <pre>
 	connectionManagerTimeOut=10000
	connectionTimeOut=40000
	socketTimeOut=30000
	maxTotalConnections=1000
	maxRouteConnections=50
	noproxy=127.0,164.
	UserAgent=UserAgent1
	proxyHost=myproxy
	proxyPort=3128
 * </pre>
 * </p>
 * 
 * <p>
 * Startup order is either
 * <ol>
 * <li>conf/httpclient.properties
 * <li>httpclient.properties
 * <li>tomcat/conf/httpclient.properties
 * <li>conf/httpclient.xml
 * <li>httpclient.xml
 * <li>tomcat/conf/httpclient.xml
 * </ol>
 * 
 * If no user agent is configured, a default user agent is used.
 *</p>
 *
 */
public class HTTPStreamConfig {
	
	
	/**
	 * Shared by the direct client and every proxy client, so the total and per-route limits apply
	 * across all of them together.
	 */
	private static PoolingHttpClientConnectionManager connectionManager;
	/**
	 * Built only after the config file has been parsed, so the timeouts it carries are the file
	 * values and not the field defaults.
	 */
	private static RequestConfig requestConfig;

	/**
	 * Returned for hosts excluded from proxying, and for every host when the proxy client list is
	 * empty.
	 */
	private static CloseableHttpClient httpClient;
	
	/**
	 * Holds the raw strings as read from the config; the port is only parsed to a number in
	 * makeProxyClient.
	 */
	private static class ProxyInfo {
	    String username,password,host,port;
	}
    /**
     * getClientForHost picks from this list at random; an empty list means every request goes
     * direct.
     */
    private static ArrayList<CloseableHttpClient> proxyClients = new ArrayList<CloseableHttpClient>();
    /**
     * Filled while parsing the config and read once by the static initializer to build
     * proxyClients; setProxy does not add to it.
     */
    private static ArrayList<ProxyInfo> proxyInfo = new ArrayList<ProxyInfo>();
	private static String[] excludeFromProxy;
	/**
	 * Each configured agent is added in file order, so a duplicate entry makes that agent more
	 * likely to be picked by getUserAgent.
	 */
	private static ArrayList<String> UserAgents = new ArrayList<String>();
	
	// settable properties with default values
	private static int socketTimeOut = 30000;     // max wait for data
	/**
	 * Values are in milliseconds and are passed unchanged to RequestConfig; a config file may
	 * override any of these defaults.
	 */
	private static int connectionTimeOut = 40000; // max wait for connection - conservative for dodgy proxies
	private static int connectionManagerTimeOut = 10000; // max wait for connection from pool
	private static int maxTotalConnections = 1000;
	private static int maxRouteConnections = 50;
	
	/**
	 * With the default 1000 this is 800; because this initializer uses the default, both parsers
	 * recompute it whenever maxTotalConnections is read.
	 */
	private static int totalConnectionsHWM = (int) (maxTotalConnections * 0.8); // the maximum number of requests before closing idle connections
	/**
	 * Reset to 0 each time it passes totalConnectionsHWM, so the idle-connection sweep runs about
	 * once per totalConnectionsHWM calls.
	 */
	private static int requestCount = 0;   // the counter for the number of requests
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:51.0) Gecko/20100101 Firefox/51.0";
    /**
     * Static initializers run in textual order, so this logger must be declared above the static
     * block, which logs from its first line.
     */
    private static Logger logger = LogManager.getLogger(HTTPStreamConfig.class.getName());
	private static final boolean DEBUG = false;

	static {
		logger.info("HTTPStreamConfig static initializer started");
		// use external properties file if found in one of the conf dirs
		File propertiesFile = new File("conf/httpclient.properties");
		logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		// The three properties paths are tried in turn, and the last one tried is kept even if it
		// does not exist.
		if (! propertiesFile.exists()) {
			// try loading to root of servlet container it is running on
			propertiesFile = new File("httpclient.properties");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		}
		if (! propertiesFile.exists()) {
			// If catalina.base is not set, the concatenation yields a path starting with "null",
			// which simply will not exist.
			propertiesFile = new File(System.getProperty("catalina.base") + "/conf/httpclient.properties");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
		}
		// A properties file takes precedence; the XML paths are only tried when none of the three
		// properties paths exist.
		if (propertiesFile.exists()) {
			initFromProperties(propertiesFile);
		} else {
			propertiesFile = new File("conf/httpclient.xml");
			logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			if (! propertiesFile.exists()) {
				propertiesFile = new File("httpclient.xml");
				logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			}
			if (! propertiesFile.exists()) {
				propertiesFile = new File(System.getProperty("catalina.base") + "/conf/httpclient.xml");
				logger.info("looking for properties in " + propertiesFile.getAbsolutePath());
			}
			if (propertiesFile.exists()) {
				initFromXML(propertiesFile);
			} else {
				logger.info("no properties file found");
			}
		}
		// The built-in agent is added only when no configuration supplied one, so getUserAgent
		// always has at least one entry to choose from.
		if (UserAgents.size() == 0) {
			 UserAgents.add(USER_AGENT);
		}
		
		Registry<ConnectionSocketFactory> socketFactoryRegistry;
		try {
			// Uses the platform's default trust material; the protocol list given on the next line
			// fixes which protocols the socket factory may use.
			SSLContext sslContext = SSLContexts.custom().build();
		 // order is SSLv3, TLSv1, TLSv1.1, TLSv1.2
	     SSLConnectionSocketFactory sslsf = new EMMSSLSocketFactory(sslContext,new String[]{"SSLv3","TLSv1","TLSv1.1","TLSv1.2"});
		 PlainConnectionSocketFactory factory = new PlainConnectionSocketFactory();

		 // Maps URL schemes to socket factories; the connection manager looks these up by scheme
		 // when it opens a connection.
		 socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
		         .register("https", sslsf).register("http", factory)
		         .build();

        // The null connection factory selects the library default, and a time-to-live of -1 lets
        // pooled connections live without an age limit.
        connectionManager = 
                new PoolingHttpClientConnectionManager(
                        new EMMHttpClientConnectionOperator(socketFactoryRegistry), null, -1, TimeUnit.MILLISECONDS);
		} catch (Exception ex) {
		    // The fallback manager uses the library's default socket factories, so the custom
		    // operator and protocol list are lost.
		    logger.error("could not build socketFactoryRegistry, defaulting to standard connection manager.",ex);
		    connectionManager = new PoolingHttpClientConnectionManager();
		}
				
		// some settings for connection manager
		connectionManager.setMaxTotal(maxTotalConnections);
		// Applied after the manager exists whichever branch built it, using the values read from
		// the file.
		connectionManager.setDefaultMaxPerRoute(maxRouteConnections);

		// allow more connections to localhost
		HttpHost localhost = new HttpHost("localhost", 80);
		// Only the route to localhost on port 80 gets this larger limit of 200; every other route
		// keeps maxRouteConnections.
		connectionManager.setMaxPerRoute(new HttpRoute(localhost), 200);

		// build default request configuration
        requestConfig = RequestConfig.custom()
                .setCookieSpec(CookieSpecs.BROWSER_COMPATIBILITY)
                .setConnectionRequestTimeout(connectionManagerTimeOut)
                .setConnectTimeout(connectionTimeOut)
                .setSocketTimeout(socketTimeOut)
                .build();
		
		// The direct client uses the same pool and request configuration that the proxy clients
		// will share.
		HttpClientBuilder cb = HttpClients.custom();
		cb.setConnectionManager(connectionManager);
		cb.setDefaultRequestConfig(requestConfig);
		// return 301 and or 302 response and status codes through
		cb.disableRedirectHandling();
		httpClient = cb.build();  // the one with no proxy
        // This loop runs after connectionManager and requestConfig are set, because
        // makeProxyClient reads both static fields.
        for (ProxyInfo proxy : proxyInfo) {
            // create httpclients if they exists - RequestConfig and ConnectionManager set in makeProxyClient passed from static initializer
            CloseableHttpClient proxyClient = makeProxyClient(proxy);
            proxyClients.add(proxyClient);  // adds httpclients in order listed in properties files
        }
		
        logger.info("HTTPStreamConfig static initializer finalised");

	}
	
	
	/**
	 * will set the global proxy client
	 */
    public static void setProxy(String proxyHost, String proxyPort, String noProxy, String username, String password) {
        // The exclusions are replaced even when noProxy is null, and a null value leaves no host
        // excluded from the new proxy.
        excludeFromProxy = getProxyExclude(noProxy);
        ProxyInfo proxy = new ProxyInfo();
        proxy.host = proxyHost;
        proxy.port = proxyPort;
        proxy.username = username;
        proxy.password = password;
        // Clearing first makes the new proxy the only one, replacing any proxies built from the
        // config file.
        proxyClients.clear();
        proxyClients.add(makeProxyClient(proxy));
    }

	
	private static CloseableHttpClient makeProxyClient(ProxyInfo proxy) {
	    // The password is logged only as a mask, or as null when none was given.
	    logger.info("making proxy client for  to {}, {}, username={}, password={}",proxy.host,proxy.port,proxy.username,proxy.password == null ? null : "****");

        // set up the Proxy host
        int port = 80;  // will be selected if called has malformed port setting
        // Any port that fails to parse, including a null one, leaves 80: "3128" gives 3128, while
        // "abc" gives 80.
        try { port = new Integer(proxy.port);} catch (Exception e) {;}
        HttpClientBuilder proxycb = HttpClients.custom();
        HttpHost pHost = new HttpHost(proxy.host, port);
        logger.info("set proxyhost to " + proxy.host + ":" + port);
        // Sharing the pool means proxied requests count toward the same maxTotal limit as direct
        // ones.
        proxycb.setConnectionManager(connectionManager);
        proxycb.setDefaultRequestConfig(requestConfig);
        // return 301 and or 302 response and status codes through
        proxycb.disableRedirectHandling();
        proxycb.setProxy(pHost);
        
        CredentialsProvider credsProvider = null;
        // Credentials need a non-empty username and a non-null password, which may itself be
        // empty; otherwise the proxy is used without authentication.
        if ((proxy.username != null) && !proxy.username.equals("") && (proxy.password != null)) {
            logger.info("creating credentials ..... ");
            // create a credential for auth to proxy
            credsProvider = new BasicCredentialsProvider();
            // The credentials are offered only for the proxy's own host and port, not for target
            // hosts.
            credsProvider.setCredentials(
                    new AuthScope(proxy.host,port),
                    new UsernamePasswordCredentials(proxy.username,proxy.password));
            proxycb.setDefaultCredentialsProvider(credsProvider);
            logger.info("set username to " + proxy.username);
        }
        CloseableHttpClient proxyClient = proxycb.build();
        logger.info("proxy client built");
        return proxyClient;
	}
	
	/**
	 * Splits a comma-separated list and trims each entry: "127.0, 164." gives {"127.0","164."}.
	 * Null gives null, and an empty string gives an empty array, which excludes nothing.
	 */
	private static String[] getProxyExclude(String noProxy) {
	    String[] excludeFromProxy = null;
        if (noProxy != null) {
            StringTokenizer st = new StringTokenizer(noProxy,",");
            int nTokens = st.countTokens();
            excludeFromProxy = new String[nTokens];
            int n = 0;
            while (st.hasMoreTokens()) {
                excludeFromProxy[n++] = st.nextToken().trim();
                logger.info("exclude:"+excludeFromProxy[n-1]);
            }
        }

	    return excludeFromProxy;
	}
    /**
     * If loading fails, the error is logged and the empty Properties leaves every default
     * unchanged. Properties keys are unique, so this format can define at most one proxy; its
     * port, credentials and exclusions are read beside proxyHost.
     */
    private static void initFromProperties(File propertiesFile) {
        logger.info("parsing properties from {}",propertiesFile.getAbsolutePath());
        Properties properties = new Properties();

        try (FileInputStream fis = new FileInputStream(propertiesFile)) {
            properties.load(fis);
        } catch (Exception e) {
            logger.error("could not load properties from {}",propertiesFile.getAbsolutePath(),e);
        }
        Enumeration propertyEnum = properties.propertyNames();
        // through all the properties
        while (propertyEnum.hasMoreElements()) {
            // Properties iteration order is not defined, so each branch below must not depend on
            // another key having been handled first.
            String property = (String) propertyEnum.nextElement();
            String value = properties.getProperty(property);
            if (property.equals("connectionManagerTimeOut")) {
                try {
                    connectionManagerTimeOut = Integer.parseInt(value);
                    logger.info("connectionManagerTimeOut = {}",connectionManagerTimeOut);
                } catch (Exception e) {
                    logger.warn("could not read value for connectionManagerTimeOut ? {}",value);
                }
            } else if (property.equals("connectionTimeOut")) {
                try {
                    connectionTimeOut = Integer.parseInt(value);
                    logger.info("connectionTimeOut = {}",connectionTimeOut);
                } catch (Exception e) {
                    logger.warn("could not read value for connectionTimeOut ? {}",value);
                }
            } else if (property.equals("socketTimeOut")) {
                try {
                    socketTimeOut = Integer.parseInt(value);
                    logger.info("socketTimeOut = {}",socketTimeOut);
                } catch (Exception e) {
                    logger.warn("could not read value for socketTimeOut ? {}",value);
                }
            } else if (property.equals("maxTotalConnections")) {
                try {
                    maxTotalConnections = Integer.parseInt(value);
                    // Kept in step with maxTotalConnections so the sweep threshold stays at 80
                    // percent of the pool size.
                    totalConnectionsHWM = (int)(maxTotalConnections*0.8);
                    logger.info("maxTotalConnections = {}",maxTotalConnections);
                } catch (Exception e) {
                    logger.warn("could not read value for maxTotalConnections ? {}",value);
                }
            } else if (property.equals("maxRouteConnections")) {
                try {
                    maxRouteConnections = Integer.parseInt(value);
                    logger.info("maxRouteConnections = {}",maxRouteConnections);
                } catch (Exception e) {
                    logger.warn("could not read value for maxTotalConnections ? {}",value);
                }
            } else if (property.equals("UserAgent")) {
                // Blank or whitespace-only agents are skipped here, so they never reach
                // UserAgents.
                if (!Utils.isNullorWSorEmpty(value)) {
                    UserAgents.add(value);
                }
                logger.info("UserAgent = {}",value);
            } else if (property.equals("proxyHost")) {
                ProxyInfo proxy = new ProxyInfo();
                proxy.host = value;
                proxy.port = properties.getProperty("proxyPort");
                proxy.username = properties.getProperty("username");
                proxy.password = properties.getProperty("password");
                proxyInfo.add(proxy);
                // This format reads the exclusions from the lower-case key "noproxy", while the
                // XML format uses the element noProxy.
                String noProxy = properties.getProperty("noproxy");
                excludeFromProxy = getProxyExclude(noProxy);
            }
        }

    }
	
	/**
	 * Failures while reading one element are caught inside the loop and logged, so the remaining
	 * elements are still applied; a failure to parse the file itself is logged by the outer catch.
	 */
	private static void initFromXML(File propertiesFile) {
	    logger.info("parsing properties from {}",propertiesFile.getAbsolutePath());
	    try {
	        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
	                .newInstance();
	        // do not resolve external entities
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        // With entity expansion also turned off, the parser does not fetch or inline external
	        // entities declared in the file.
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        docBuilderFactory.setExpandEntityReferences(false);
	        docBuilderFactory.setIgnoringElementContentWhitespace(true);
	        docBuilderFactory.setNamespaceAware(true);
	        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	        Document propertiesDoc = docBuilder.parse(propertiesFile);
	        // Only the first HTTPStreamConfig element is read; if there is none, item(0) is null
	        // and the outer catch logs the failure.
	        Element config = (Element) propertiesDoc.getElementsByTagName("HTTPStreamConfig").item(0);
	        NodeList propertyNodes = config.getChildNodes();

	        // Whitespace and text between elements appear here as nodes named "#text", which match
	        // no branch and are skipped.
	        for (int i=0;i<propertyNodes.getLength();i++) {
	            Node node = propertyNodes.item(i);
	            String sNodeName = node.getNodeName();
	            String sValue = null;
	            if (node.hasChildNodes()) {
	                if (node.getNodeType() == Node.ELEMENT_NODE)  {
	                    // Only the first child's text is taken, so an element with no content
	                    // leaves sValue null and parseInt throws, which is logged at the inner
	                    // catch.
	                    sValue = node.getFirstChild().getNodeValue();
	                    logger.debug("property: name={} value={}",sNodeName,sValue);
	                    }
	            }
	            try {
	                if (sNodeName.equals("connectionManagerTimeOut")) {
	                    connectionManagerTimeOut = Integer.parseInt(sValue);
	                    logger.info("connectionManagerTimeOut = {}",connectionManagerTimeOut);
	                } else if (sNodeName.equals("connectionTimeOut")) {
	                    connectionTimeOut = Integer.parseInt(sValue);
	                    logger.info("connectionTimeOut = {}",connectionTimeOut);
	                } else if (sNodeName.equals("socketTimeOut")) {
	                    socketTimeOut = Integer.parseInt(sValue);
	                    logger.info("socketTimeOut = {}",socketTimeOut);
	                } else if (sNodeName.equals("maxTotalConnections")) {
	                    maxTotalConnections = Integer.parseInt(sValue);
	                    totalConnectionsHWM = (int)(maxTotalConnections*0.8);
	                    logger.info("maxTotalConnections = {}",maxTotalConnections);
	                } else if (sNodeName.equals("maxRouteConnections")) {
	                    maxRouteConnections = Integer.parseInt(sValue);
	                    logger.info("maxRouteConnections = {}",maxRouteConnections);
	                } else if (sNodeName.equals("noProxy")) {
	                    logger.info("noProxy = {}",sValue);
	                    excludeFromProxy = getProxyExclude(sValue);
	                } else if (sNodeName.equals("UserAgent")) {
	                    logger.info("UserAgent = {}",sValue);
	                    // Unlike the properties format, this branch applies no blank check before
	                    // adding the agent.
	                    UserAgents.add(sValue);	                
	                } else if (sNodeName.equals("proxy")) {
	                    ProxyInfo proxy = new ProxyInfo();
	                    proxy.host = sValue;
	                    NamedNodeMap atts = ((Element)node).getAttributes();
	                    // Attribute names other than port, username and password are ignored; a
	                    // missing port is later treated as 80.
	                    for (int j=0;j<atts.getLength();j++) {
	                        Node att = atts.item(j);
	                        if (att.getNodeName().equals("port")) {
	                            proxy.port = att.getNodeValue();
	                        } else if (att.getNodeName().equals("username")) {
	                            proxy.username = att.getNodeValue();
	                        } else if (att.getNodeName().equals("password")) {
	                            proxy.password = att.getNodeValue();
	                        }
	                    }
	                    proxyInfo.add(proxy);
	                }
	            } catch (Exception ex) {
	                logger.error("could not parse value for {}",sNodeName,ex);
	            }
	        }
	    } catch (Exception e) {
	        logger.error("could not load properties from {}",propertiesFile.getAbsolutePath(),e);
	    }
	}

	/**
	 * After this, getClientForHost returns the direct client for every host; proxyInfo and the
	 * exclusions are left as they were.
	 */
	public static void disableProxy() {
		proxyClients.clear();
	}
		
	/**
	 * Although this is an instance method, the counter is static, so every instance reports the
	 * same value.
	 */
	public int getRequestCount() {
		return requestCount;
	}
	
	/**
	 * With the default threshold of 800, the 801st call resets the counter and closes pooled
	 * connections idle for 30 seconds or more.
	 */
	public synchronized CloseableHttpClient getClientForHost(String host) {
	    requestCount++;
		// do this here for servlet or end of matching for main program
		if (requestCount > totalConnectionsHWM) {
			requestCount = 0;  // reset the request count - don't do every time
			connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);  // close anything that is idle
		}

		if (proxyClients.size() == 0) return httpClient;  // no proxy is the initial client
		
		boolean useProxy = true;

		if (excludeFromProxy != null) {
			int n;
			for (n=0;n<excludeFromProxy.length;n++) {
				if (host.startsWith(excludeFromProxy[n])) {
					break;
				}
			}
			useProxy = (n == excludeFromProxy.length);
		}
		
		if (! useProxy) {
			return httpClient;   // return the client with no proxy
		}
		
		if (proxyClients.size() == 1) {
		    return proxyClients.get(0);
        } else {
            // Math.random() lies in [0,1), so the truncated product is always a valid index from 0
            // to size minus 1.
            int randomIndex = (int)(Math.random()*proxyClients.size());
            return proxyClients.get(randomIndex);
        }
	}
	
	/**
	 * Never sees an empty list once the class is loaded, because the static initializer adds the
	 * default agent when none was configured.
	 */
	public static String getUserAgent() {
	    if (UserAgents.size() == 1) {
	        return UserAgents.get(0);
	    } else {
	        int randomIndex = (int)(Math.random()*UserAgents.size());
	        return UserAgents.get(randomIndex);
	    }
	}
	
    public static void main(String[] args) {
        
    }
	
	/**
	 * Instances are needed only to call getClientForHost and getRequestCount; all state is static,
	 * so every instance shares it.
	 */
	public HTTPStreamConfig() {
	}
}
