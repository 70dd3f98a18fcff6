/*
 * Fetches a URL over HTTP with the Apache HttpClient and exposes the response body as an
 * InputStream, together with the detected type, character encoding, final URI, host, fragment and
 * status. Each constructor first fills the header map and options, then calls connect. connect
 * runs doHTTPConnect to send a GET and follow HTTP redirects by hand, then parseResult to open the
 * body (unzipping gzip) and classify it. It then follows HTML redirects reported by
 * ParsedInputStream under the same cross-host policy. An optional Monitor thread closes the stream
 * once a timeout passes, which aborts the pending request, and all clients come from one static
 * HTTPStreamConfig shared by every instance.
 */
package it.jrc.emmutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An InputStream whose bytes come from the response body held in is; it connects inside its
 * constructor, so callers check getStatus or getInputStream before reading.
 */
public class HTTPStream extends InputStream
{
   /**
    * Body stream handed to readers: the raw or gunzipped entity stream, replaced by a
    * ParsedInputStream when the body is HTML, XML or plain text; it stays null when no body was
    * opened.
    */
   private InputStream is;
   private HttpGet get;
   private HttpPost post;
   /**
    * Request currently in flight or last sent, GET or POST; close aborts it, and that is how the
    * timeout monitor cuts off a blocked execute.
    */
   private HttpRequestBase method;
   private CloseableHttpResponse response;
   private BasicCredentialsProvider credentialsProvider;
   private HttpEntity entity;
   
   private String url;
   /**
    * Final URL whose body was opened, set in parseResult; relative HTML redirect targets are
    * resolved against it.
    */
   private String uri;
   private String encoding;
   private String type;
   private String fragment;
   private String host;
   private String lastModified;
   private String checkModified;
   /**
    * Value of the last Location header read while following redirects; it is kept even when the
    * hop was refused, so callers can still read it.
    */
   private String redirectLocation;
   private boolean allowXhost;
   /**
    * Set by refuseXhost on any hop to a different host, whether or not the policy allowed that
    * hop.
    */
   private boolean xhost;
   private Pattern xhostPattern;
   /**
    * HTTP status of the last response: -1 initially and after most failures, -2 after a connection
    * pool timeout, and 200 in place of a 500 whose body is HTML.
    */
   private int status;
   /**
    * Request headers copied onto every GET, redirect hops included; the no-argument constructor
    * puts the defaults and the other constructors add or replace entries.
    */
   private HashMap<String, String> headers = new HashMap<String, String>();

   /**
    * Encoding used when an HTML or text body declares none of its own.
    */
   private String defaultEncoding = "utf-8";
   
   // monitoring class to check for timeouts of get
   private Monitor monitor = null;
   // debug
   private static Logger logger = LogManager.getLogger(HTTPStream.class.getName());
   
   /**
    * One configuration shared by all instances; it hands out the client for each host and reports
    * the request count used in the pool-timeout log.
    */
   private static HTTPStreamConfig config = new HTTPStreamConfig();
   
   /**
    * Because the check is nRedirect < MAXREDIRECT, at most 49 HTTP redirects are followed per
    * request.
    */
   private static final int MAXREDIRECT = 50;
   
   private static final boolean DEBUG = false;
   // monitoring class to check for timeouts of get
   private class Monitor extends Thread
   {
      HTTPStream httpStream;
      long timeOut;
      Date checkPoint;
      
      Monitor(HTTPStream httpStream, long timeOut)
      {
         this.httpStream = httpStream;
         this.timeOut = timeOut;
      }
      /**
       * Waits up to timeOut milliseconds on a private lock, then closes the stream; connect
       * interrupts the thread once the fetch ends, which throws InterruptedException out of the
       * wait and skips the close.
       */
      public void run() 
      {
         try 
         {
            checkPoint = new Date();
            logger.debug("HTTPStream timeout monitor started for {}",url);
            // Nothing ever notifies checkPoint, so the wait ends only by the timeout or by an
            // interrupt.
            synchronized(checkPoint) { checkPoint.wait(timeOut); }
            logger.warn("general HTTPStream connection time out!! {}",url);
            // Closing from this thread aborts the request, so a client.execute blocked in connect
            // fails and is handled by connect's catch blocks.
            httpStream.close();
         } 
         catch (InterruptedException e) {}
      }
   }
   public static void disableProxy()
   {
      HTTPStreamConfig.disableProxy();
   }
   /**
    * Proxy settings live in the static HTTPStreamConfig, so they apply to the clients used by
    * every instance.
    */
   public static void setProxy(String proxyHost, String proxyPort, String nonProxyHosts, String username, String password)
   {
      HTTPStreamConfig.setProxy(proxyHost, proxyPort, nonProxyHosts, username, password);
   }
   /**
    * Puts every field in its unconnected state and sets the default request headers; it does not
    * connect, and every other constructor calls it first.
    */
   public HTTPStream()
   {
      this.url = null;
      this.uri = null;
      this.encoding = null;
      this.type = null;
      this.fragment = null;
      this.is = null;
      this.status = -1;
      this.checkModified = null;
      this.allowXhost = true;
      this.xhostPattern = null;
      this.xhost = false;
      this.credentialsProvider = null;
      headers.put("User-Agent",HTTPStreamConfig.getUserAgent());
      // Gzip is requested here; parseResult unwraps a gzip Content-Encoding, and any other
      // encoding leaves no stream to read.
      headers.put("Accept-Encoding", "gzip");
      headers.put("Accept","*/*");

      if (checkModified != null)
         get.addHeader("If-Modified-Since", checkModified);
   }
   public HTTPStream(String url)
   {
      this(url, 0L);
   }
   /**
    * Connects at once; timeOut is in milliseconds, and 0 or less starts no monitor thread. A 304
    * answer carries no body, so it is not logged as an error.
    */
   public HTTPStream(String url, long timeOut)
   {
      this();
      this.url = url.trim();
         
      connect(timeOut);

      if (is == null && status != 304)
         logger.error(url+" did not connect??? no inputstream?? "+status);
   }
   public HTTPStream(String url, String defaultEncoding)
   {
      this(url, defaultEncoding, 0L);
   }
   public HTTPStream(String url, String defaultEncoding, long timeOut)
   {
      this();
      this.url = url.trim();
      // Set before connect because parseStream and parseResult read it while classifying the body.
      this.defaultEncoding = defaultEncoding;

      connect(timeOut);
      if (is == null && status != 304)
         logger.error(url+" did not connect??? no inputstream?? "+status);
   }
   public HTTPStream(String url, String checkModified, Pattern xhostPattern)
   {
      this(url, checkModified, xhostPattern, 0L);
   }
   /**
    * Sends If-Modified-Since when checkModified is given, so an unchanged page answers 304 and
    * leaves no stream. A null xhostPattern turns off cross-host redirects entirely, while a
    * non-null pattern allows only target hosts it fully matches.
    */
   public HTTPStream(String url, String checkModified, Pattern xhostPattern, long timeOut)
   {
      this();
      this.url = url.trim();
      
      if (checkModified != null)
         headers.put("If-Modified-Since", checkModified);
      this.xhostPattern = xhostPattern;
      this.allowXhost = this.xhostPattern != null;
         
      connect(timeOut);
      if (is == null && status != 304)
         logger.error(url+" did not connect??? no inputstream?? "+status);
   }
   public HTTPStream(String url, String username, String password)
   {
      this(url, username, password, 0L);
   }
   public HTTPStream(String url, String username, String password, long timeOut)
   {
      this();
      this.url = url.trim();
         
      credentialsProvider = new BasicCredentialsProvider();
      // The credentials are offered only for the host of this URL, on any port, through the
      // context built in doHTTPConnect.
      credentialsProvider.setCredentials(new AuthScope(new HTTPUrl(this.url).getHost(), AuthScope.ANY_PORT), 
         new UsernamePasswordCredentials(username, password));

      connect(timeOut);
      if (is == null && status != 304)
         logger.error(url+" did not connect??? no inputstream?? "+status);
   }
   /**
    * Takes every option from params. The params headers are put over the defaults, so a params
    * User-Agent replaces the configured one, and credentials are set only when a username is
    * given.
    */
   public HTTPStream(String url, HTTPStreamParams params)
   {
      this();
      this.url = url.trim();
         
      long timeOut = params.getTimeOut();
      this.defaultEncoding = params.getDefaultEncoding();
      String username = params.getUsername();
      if (username != null)
      {
         String password = params.getPassword();
         credentialsProvider = new BasicCredentialsProvider();
         credentialsProvider.setCredentials(new AuthScope(new HTTPUrl(this.url).getHost(), AuthScope.ANY_PORT), 
            new UsernamePasswordCredentials(username, password));
      }
      this.xhostPattern = params.getXhostPattern();
      this.allowXhost = params.getAllowXhost();
      this.headers.putAll(params.getHeaders());
      connect(timeOut);

      if (is == null && status != 304)
         logger.error(url+" did not connect??? no inputstream?? "+status);
   }
   /**
    * Sends a form POST instead of a GET and follows neither HTTP nor HTML redirects, so status and
    * body are those of the first response. A value must be a String, giving one field, or exactly
    * an ArrayList of String, giving one field per element under the same name; other types and
    * nulls are logged and skipped.
    */
   public HTTPStream(String url, HashMap<String,Object> params)
   {
      this();
      this.url = url.trim();

      logger.info("connect called with "+url);
      HTTPUrl httpUrl = new HTTPUrl(url);
      String safe = httpUrl.getUrl();
      
      this.host = httpUrl.getHost();
         
      // The header map filled by this() is not applied to this request; its headers are set
      // directly on the POST.
      HttpPost post = new HttpPost(safe);
      this.method = post;

      post.setHeader("User-Agent",HTTPStreamConfig.getUserAgent());
      post.setHeader("Accept-Encoding", "gzip");
      // The declared charset matches the utf-8 charset given to UrlEncodedFormEntity below.
      post.setHeader("Content-type","application/x-www-form-urlencoded; charset=UTF-8");
      
      List<NameValuePair> postparams = new ArrayList<NameValuePair>();
      for (String param : params.keySet())
      {
         Object obj = params.get(param);
         if (obj != null)
         {
            // Comparing getClass() means subclasses of ArrayList and other List types fall through
            // to the ignored branch.
            if (obj.getClass() == String.class)
            {
               String value = (String)obj;
               postparams.add(new BasicNameValuePair(param, value));
            }
            else if (obj.getClass() == ArrayList.class)
            {
               ArrayList<String> values = (ArrayList<String>)obj;
               for (int i = 0; i < values.size(); i++)
               {
                  postparams.add(new BasicNameValuePair(param, values.get(i)));
               }
            }
            else
            {
               logger.error(param + " is not a String or a ArrayList. Ignored");
            }            
         }
         else
         {
            logger.warn(param + " is null. Ignored");
         }
      }
      try
      {
         CloseableHttpClient client = config.getClientForHost(httpUrl.getHost());
         
         // This context gets no cookie store and no credentials, unlike the one built in
         // doHTTPConnect.
         HttpClientContext context = HttpClientContext.create();
         
         UrlEncodedFormEntity form = new UrlEncodedFormEntity(postparams, "utf-8");
         
         post.setEntity(form);
         if (logger.isDebugEnabled())
         {
            logger.debug("executing post to: {}",safe);
            logger.debug("with {} parameters", postparams.size());
            for (NameValuePair p : postparams)
            {
               logger.debug("{} = {}",p.getName(),p.getValue());
            }
         }
         
         response = client.execute(post,context);
         
         StatusLine statusLine = response.getStatusLine();
         status = statusLine.getStatusCode();
         
         logger.info(url+" http status ="+status);

         // parseResult opens and classifies the body; any HTML redirect it returns is dropped
         // here.
         parseResult(safe);
      }
      catch (Exception e)
      {
         logger.error("could not connect to "+url+" reason: "+e.getMessage());
         logger.debug("Exception", e);
         // On any failure the request is aborted and any open stream closed, and status keeps the
         // last value set before the failure.
         close();
      }
   }
   /**
    * Lists the codes treated as redirects. 304 and the other 3xx codes are not in the list, so
    * they reach parseResult unchanged and are not processed there.
    */
   private boolean isStatusRedirect(int status)
   {
      // redirects are followed manually in doHTTPConnect
      if (status == 301) return true;
      if (status == 302) return true;
      if (status == 303) return true;
      if (status == 307) return true;  // temporary redirect (http1.1)
      if (status == 308) return true;  // permanent redirect (http1.1)
      return false;
   }
   /**
    * setHeader replaces rather than adds, so each map entry yields exactly one header of that
    * name.
    */
   private void setHeaders(HttpGet get)
   {
      for (String header : headers.keySet())
      {
         String value = headers.get(header);
         get.setHeader(header, value);
      }
   }
   /**
    * Flags a hop from host to targetHost as cross-host and tells whether the policy refuses it.
    */
   private boolean refuseXhost(String host, String targetHost)
   {
      // Hosts are compared as the exact strings returned by HTTPUrl, so any textual difference
      // between them counts as cross-host.
      if (host.equals(targetHost)) return false;
      xhost = true;
      // if different from current host we should refuse
      // UNLESS
      // 1. allowXhost == true
      // AND 
      // 2. xhostPattern is null OR matches targetHost
      return !allowXhost 
            || 
            (xhostPattern != null && !xhostPattern.matcher(targetHost).matches());
   }
   /**
    * Sends a GET for url and follows HTTP redirects one hop at a time, leaving the final response
    * in response and status and returning its URL. Reusing one context means cookies set along the
    * chain are sent on later hops.
    */
   private String doHTTPConnect() throws Exception
   {
      logger.debug("connect called with "+url);
      HTTPUrl httpUrl = new HTTPUrl(url);
      String safe = httpUrl.getUrl();
      
      // Cross-host checks compare each redirect target with this starting host, not with the
      // previous hop.
      String host = httpUrl.getHost();
         
      HttpGet get = new HttpGet(safe);
      this.get = get;
      this.method = get;
      setHeaders(get);
      CloseableHttpClient client = config.getClientForHost(httpUrl.getHost());
      
      HttpClientContext context = HttpClientContext.create();
      // A new store is made on every call, so cookies do not carry over between HTML redirect hops
      // or between instances.
      context.setCookieStore(new BasicCookieStore());
      
      if (credentialsProvider != null)
      {
         // The credentials are scoped to the host of the URL given to the constructor, so a
         // redirect to another host is not offered them.
         context.setCredentialsProvider(credentialsProvider);
      }
      
      response = client.execute(get, context);
      
      StatusLine statusLine = response.getStatusLine();
      status = statusLine.getStatusCode();
      
      logger.debug(url+" http status ="+status);
      
      if (status != 200 && isStatusRedirect(status))
      {
         boolean bRedirectAllowed = true;
         int nRedirect = 0;
         
         // Holds the redirect targets already requested; the starting URL is not in it.
         ArrayList<String> redirectUrls = new ArrayList<String>();
         
         while (status != 200 && bRedirectAllowed && isStatusRedirect(status))
         {
            nRedirect++;
            // Cleared at the start of each pass and set again only when a hop is actually
            // followed, so every error branch below ends the loop with the redirect status still
            // in status.
            bRedirectAllowed = false;
            if (nRedirect < MAXREDIRECT)
            {

               Header locationHeader = response.getFirstHeader("location");
               if (locationHeader != null)
               {
                  redirectLocation = locationHeader.getValue();
                  if (redirectLocation != null)
                  {
                     // Location may be relative, so it is resolved against the URL that produced
                     // this response.
                     HTTPUrl redirectUrl = new HTTPUrl(httpUrl,redirectLocation);
                     // check loop
                     if (!redirectUrls.contains(redirectUrl.getUrl()))
                     {
                        httpUrl = redirectUrl;
                        String targetHost = httpUrl.getHost();
                        if (refuseXhost(host, targetHost))
                        {
                           logger.info("xHost redirect not allowed from {} to {}",url,redirectLocation);
                           // we cannot get redirectLocation directly now that HttpClient will automatically redirect
                           status = 301;
                           // bRedirectAllowed is still false, so continue leaves the loop; a
                           // status of 301 makes parseResult skip the body and close.
                           continue;
                        }
                        // debug
                        if (DEBUG) System.out.print(">>> redir "+status+" "+safe+" to "+redirectLocation);

                        // The previous response is released before the next execute, so its
                        // connection goes back before the new hop uses one.
                        HttpClientUtils.closeQuietly(response);

                        bRedirectAllowed = true;
                        httpUrl = redirectUrl;
                        safe = redirectUrl.getUrl();
                        redirectUrls.add(safe);

                        logger.info("redirecting to {}",safe);

                        get = new HttpGet(safe);
                        this.get = get;
                        this.method = get;
                        setHeaders(get);
                        // Uses the same client and context as the first request, so a hop to
                        // another host still goes through the client chosen for the starting host.
                        response = client.execute(get, context);
                        statusLine = response.getStatusLine();
                        status = statusLine.getStatusCode();
                        // debug
                        if (DEBUG) System.out.println(" => status = "+status);
                     }
                     else
                     {
                        logger.error("circular redirect detected to {}",redirectUrl.getUrl());
                     }
                  }
                  else
                     logger.error("{} returns {} but provides no redirect location in header"
                                    ,safe,status);
               }
               else
                  logger.error("{} returns {} but provides no location header"
                                 ,safe,status);
            }
            else
               logger.error("max redirect {} exceeded for {}"
                              ,MAXREDIRECT,safe);
         }
      }
      // Returns the URL of the last request actually sent; parseResult stores it as uri.
      return safe;
   }
   /**
    * Returns the trimmed text after the first '=' that follows "charset", or null. For "text/html;
    * charset=ISO-8859-1", indexOf gives 11, ind moves to 18 where '=' stands, and substring(19)
    * yields "ISO-8859-1".
    */
   private String getCharset(Header contentType)
   {
      String charset = null;
      
      if (contentType != null)
      {
         String type = contentType.getValue();
         int ind = type.indexOf("charset");
         // The test is ind > 0, so a value that starts with "charset" yields null; anything after
         // the charset, such as a further parameter, stays in the result.
         if (ind > 0)
         {
            ind += 7;
            while (ind < type.length() && type.charAt(ind) != '=') ind++;
            if (ind < type.length())
               charset = type.substring(ind+1).trim();
         }
      }
      return charset;
   }
   /**
    * Returns the media type before the first ';', or the whole value when there is none.
    * "text/html; charset=utf-8" gives "text/html", while an empty value or one starting with ';'
    * gives null, and case and spaces are kept as sent.
    */
   private String getType(Header contentType)
   {
      String type = null;
      
      if (contentType != null)
      {
         String header = contentType.getValue();
         int ind = header.indexOf(";");
         if (ind < 0) ind = header.length();
         if (ind > 0)
            type = header.substring(0,ind);
      }      
      return type;
   }
   private String checkHTMLRedirect(String htmlRedirectUrl)
   {
      // check it there is a special redirect from HTML header info
      // redirect is the code returned (without []) from
      //    new ParsedInputStream(...).getRedirectUrl()
      if (htmlRedirectUrl != null)
      {
         // htmlRedirect is not a complete url. it could be enclosed in quotes or it could just contain a name
         // so we need to check this to prepare the url
         if (htmlRedirectUrl.charAt(0) == '\''
               || htmlRedirectUrl.charAt(0) == '\"')
         {
            // Only the first character is checked; the last one is dropped whatever it is.
            htmlRedirectUrl = htmlRedirectUrl.substring(1,htmlRedirectUrl.length()-1);
         }
         if (!htmlRedirectUrl.startsWith("http://") && !htmlRedirectUrl.startsWith("https://"))
         {
            // relative to the page that carries it, with its scheme, port and directory
            htmlRedirectUrl = new HTTPUrl(new HTTPUrl(uri),htmlRedirectUrl).getUrl();
         }
         // &amp; translation fix
         htmlRedirectUrl = htmlRedirectUrl.replaceAll("&amp;", "&");
      }
      
      return htmlRedirectUrl;
   }
   /**
    * Wraps raw in a ParsedInputStream given the header charset, then sets type and encoding. The
    * parser's document type wins over the header type. HTML takes the parser encoding or
    * defaultEncoding, the exact type "xml" takes the parser encoding or utf-8, text/plain takes
    * the header charset, and any other type takes the header charset, with xml-like types renamed
    * xml and a missing type set to html.
    */
   private ParsedInputStream parseStream(Header contentType, long contentLength, InputStream raw)
      throws Exception
   {
      ParsedInputStream parsed;
      String httpEncoding = null;
      String httpType = null;
      
      if (contentType == null)
      {
         logger.error(url+" returns null contentType: auto detect content type and encoding");
      }
      if (contentType != null)
         httpEncoding = getCharset(contentType);
      if (contentType != null)
         httpType = getType(contentType);
      
      parsed = new ParsedInputStream(raw,httpEncoding);
      type = parsed.getDocType();
      // check if html etc. is in header. in this case take this as type
      if (type == null)
         type = httpType;
               
      // parse the stream to see if this is really HTML to try to detect content type (if this was not in the header) and 
      // encoding by parsing for encoding
      if (type == null && contentLength == 0)
      {
         logger.error(uri+" returns no content type from document and no content");
         close();
         // close runs before the throw so the request and stream are released; connect's catch
         // then calls cleanUp(-1).
         throw new Exception(uri+" returns no content type from document and no content");
      }
      else if (type != null && type.indexOf("html") >= 0)
      {
         encoding = parsed.getEncoding();
         // check if html fragment and if parse method found any encoding
         if (encoding == null)
         {
            encoding = defaultEncoding;
            logger.warn("using defaultEncoding for contentType = {}, url = {}",type,url);
         }
      }
      else if (type != null && type.equals("xml"))
      {
         encoding = parsed.getEncoding();
         if (encoding == null) encoding = "utf-8";
      }
      else if (type != null && type.equals("text/plain"))
      {
         encoding = httpEncoding;
      }
      else
      {
         if (httpEncoding != null)
         {
            encoding = httpEncoding;
         }
         if (type != null && type.indexOf("xml") >= 0)
         {
            logger.error(uri+" returns no content type from document. set to XML");
            type = "xml";
            // fetch encoding in the stream
            if (parsed.getEncoding() != null)
               encoding = parsed.getEncoding();
         }
         else if (type == null)
         {
            logger.error(uri+" returns no content type. set to HTML");
            type = "html";
         }
      }
      return parsed;
   }
   /**
    * Opens the body for statuses 200, 202, 207, 403 and 500, recording Last-Modified, uri, host
    * and fragment. Only 200, and 500 with an HTML content type, go on to be typed and parsed,
    * while every other status ends in close. Returns the absolute HTML redirect target, or null.
    */
   private String parseResult(String safe) throws Exception
   {
      InputStream raw = null;
      String htmlRedirectUrl = null;
      Header contentType = null;
      Header hContentLength = null;
      // -1 stands for unknown: either the header was missing, and the null dereference is caught
      // below, or its value was not a number.
      long contentLength = -1L;
      if (status == 200
         || status == 202
         || status == 207
         || status == 500
         || status == 403
         )
      {
         Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
         
         lastModified = null;
         if (lastModifiedHeader != null)
            lastModified = lastModifiedHeader.getValue();
         
         // define content type (without encoding if it was defined)
         encoding = null;
         contentType = response.getFirstHeader("content-type");
         hContentLength = response.getFirstHeader("content-length");
         try
         {
            contentLength = Long.parseLong(hContentLength.getValue());
         }
         catch (Exception e) {}

         // debug
         if (DEBUG) System.out.print("<<< "+status+" "+safe+", type: "+type);
         
        
         // uri changes only for statuses that reach this block, so after a 3xx or 404 it keeps its
         // earlier value, which is null on a first fetch.
         uri = safe;
         
         // break url 
         HTTPUrl httpUrl = new HTTPUrl(uri);
         this.fragment = httpUrl.getFragment();
         this.host = httpUrl.getHost();
         
         Header enc = response.getFirstHeader("Content-Encoding");
         HttpEntity entity = response.getEntity();
         
         if (enc != null)
         {
            // Matched exactly, ignoring case; "x-gzip" or "deflate" leave raw null, so the headers
            // are logged and the exception below is thrown.
            if ( enc.getValue().toLowerCase().equals("gzip") )
            {
               raw = new GZIPInputStream(entity.getContent());
            }
            else
            {
               StringBuilder headerDump = new StringBuilder();
               Header[] headers = response.getAllHeaders();
               for (int h = 0; h < headers.length; h++)
               {
                  headerDump.append(headers[h]);
               }
               logger.error("HTTPStream does not know about this Content Encoding: "+headerDump.toString());
            }
         }
         else
         {
            raw = entity.getContent();
         }

         if (raw == null) 
         {
            throw new Exception("get returns no inputstream??");
         } 
         this.is = raw;
      }
      else
      {
         logger.warn(safe+" returns "+status+". Not processed");
      }
      // A body with no content type, or one mentioning html, xml or text/plain, goes through
      // parseStream; any other body gets its type from the header alone.
      if (status == 200)
      {
         if (contentType == null
            || contentType.getValue().indexOf("html") >= 0 
            || contentType.getValue().indexOf("xml") >= 0
            || contentType.getValue().indexOf("text/plain") >= 0 
         )
         {
            ParsedInputStream parsed = parseStream(contentType,contentLength,raw);
            htmlRedirectUrl = checkHTMLRedirect(parsed.getRedirectUrl());
            
            // From here on, reads go through the parser wrapper, which was built on raw.
            this.is = parsed;
         }
         else // other types
         {
            encoding = getCharset(contentType);
            // PDF is recognised from the header or from the URL suffix, so
            // application/octet-stream served from a .pdf URL is typed pdf.
            if (contentType.getValue().indexOf("pdf") >= 0
                  || (uri.toLowerCase().endsWith(".pdf"))
               )
            {
               type = "pdf";
            }
            else if (contentType.getValue().indexOf("text") >= 0) // if it was html/text type it is already resolved above
            {
               type = "text";
               if (encoding == null) 
               {
                  encoding = defaultEncoding;
                  logger.warn("using defaultEncoding for contentType = {}, url = {}",contentType,url);
               }
            }
            else
            {
               // The whole header value, parameters included, becomes the type.
               type = contentType.getValue();
            }
         }
         }
         else if (status == 500 && contentType != null && contentType.getValue().indexOf("html") >= 0)
         {
            logger.warn("received a status=500 for "+safe
                  +" but contentType valid. Will try to process anyway (and reset to 200)");
            ParsedInputStream parsed = parseStream(contentType,contentLength,raw);
            htmlRedirectUrl = checkHTMLRedirect(parsed.getRedirectUrl());
            this.is = parsed;
            // Rewritten to 200 so callers treat the page as a normal result.
            this.status = 200;
         }
         else // some kind of error code
         {
            // Reached for 202, 207 and 403, for a 500 without HTML and for every status not opened
            // above; close aborts the request and closes any stream already opened.
            close();
         }
         return htmlRedirectUrl;
   }
   /**
    * Releases the current response between HTML redirect hops and after failures. The stream and
    * status are reset to retStatus only when a GET is held; if the failure came before a GET was
    * created, for example while parsing the URL, status keeps its earlier value.
    */
   private void cleanUp(int retStatus)
   {
      if (entity != null) EntityUtils.consumeQuietly(entity);
      if (response != null) 
         try { response.close(); } catch (Exception e) { }
      if (get != null)
      {
         get.abort();
         get.reset();
         get = null;
         is = null;
         status = retStatus;
      }
   }
   /**
    * Runs the whole fetch. It starts the monitor when timeOut is positive, sends the GET with its
    * HTTP redirects, opens the body, then follows HTML redirects until one repeats, the cross-host
    * policy refuses a hop or 10 have been followed. Failures are logged and turned into status -1,
    * or -2 for a pool timeout, and are never thrown to the constructor.
    */
   private void connect(long timeOut)
   {
      String safe = null;
      String htmlRedirectUrl;
      // check timeout
      if (timeOut > 0)
      {
         monitor = new Monitor(this,timeOut);
         monitor.start();
      }
      try
      {
         safe = doHTTPConnect();
         htmlRedirectUrl = parseResult(safe);
         int htmlRedirectCount = 0;
         if (htmlRedirectUrl != null)
         {
            // if there is a redirection, disconnect and reconnect with the new url
            // close stream, disconnect and try again at the new url
            ArrayList<String> traceRedirect = new ArrayList<String>();
            // firstHost is the host of the URL the fetch began with, so every HTML hop in the
            // chain is judged against it.
            String firstHost = new HTTPUrl(url).getHost();
            // htmlRedirectCount++ < 10 admits the counts 0 to 9, so at most 10 HTML redirects are
            // followed, and a target already seen stops the loop without a request.
            while (htmlRedirectUrl != null
                  && !traceRedirect.contains(htmlRedirectUrl)
                  && htmlRedirectCount++ < 10
               )
            {
               // The cross-host policy of HTTP redirects holds for HTML redirects too.
               if (refuseXhost(firstHost, new HTTPUrl(htmlRedirectUrl).getHost()))
               {
                  logger.info("xHost HTML redirect not allowed from {} to {}",url,htmlRedirectUrl);
                  // After a refusal the stream of the page that carried the redirect stays open
                  // and is what the caller reads.
                  break;
               }
               traceRedirect.add(htmlRedirectUrl);
               
               url = htmlRedirectUrl;
               logger.info("following HTML redirect to "+url);
               // cleanUp(200) releases the previous response before the new url is fetched; the
               // next response overwrites status anyway.
               cleanUp(200);
               safe = doHTTPConnect();
               htmlRedirectUrl = parseResult(safe);
            }
            // here htmlRedirectUrl is a repetition of a previous redirect url
            if (traceRedirect.contains(htmlRedirectUrl))
            {
               logger.warn("avoided circular HTML Redirect on {}",htmlRedirectUrl);
            }
         }
      }
      catch (ConnectionPoolTimeoutException e)
      {
         // The request count from the shared config shows how many requests had gone out when the
         // pool ran dry.
         logger.error("Connection Pool Timeout Exception for {} at request {}",url,config.getRequestCount());
         cleanUp(-2);
      logger.debug("Exception", e);
      }
      catch (Exception e)
      {
         cleanUp(-1);
         logger.error("could not connect to {} reason: {}",url,e.getMessage());
      logger.debug("Exception", e);
      }
      // to avoid monitor thread to delay the execution when closing it
      if (monitor != null)
      {
         // Interrupting ends the monitor's wait without closing, so a finished fetch keeps its
         // stream.
         monitor.interrupt();
         monitor = null;
      }
   }
   public String getEncoding()
   {
      return encoding;
   }
   public String getType()
   {
      return type;
   }
   public String getFragment()
   {
      return fragment;
   }
   public String getURI()
   {
      return uri;
   }
   public String getHost()
   {
      return host;
   }
   public int getStatus()
   {
      return status;
   }
   public String getLastModified()
   {
      return lastModified;
   }
   public String getRedirectLocation()
   {
      return redirectLocation;
   }
   public boolean getXhost()
   {
      return xhost;
   }
   /**
    * Returns the same stream that the read methods use; it is null when no body was opened.
    */
   public InputStream getInputStream()
   {
      return is;
   }
   /**
    * Can be called more than once, since method and monitor are cleared after use; the monitor
    * thread may call it while connect is still running. is is closed but not cleared, so later
    * reads go to the closed stream.
    */
   public void close()
   {
      // release any connection resources used by the method
      try
      {
         if (entity != null) EntityUtils.consumeQuietly(entity);
         if (method != null) 
         {
            // no reset here: it would clear the abort and let the retry handler send the request again
            method.abort();
            method = null;
         }
         if (monitor != null)
         {
            monitor.interrupt();
            monitor = null;
         }
         if (is != null)
         {
            is.close();
         }
         super.close();
      }
      catch (Exception e)
      {
         logger.error("could not close HTTPStream :",e);
      }
   }
   /**
    * Each read delegates to is with no null check, so callers must read only when getInputStream
    * is non-null.
    */
   public int read() throws IOException
   {
      return is.read();
   }
   public int read(byte[] b) throws IOException
   {
      return is.read(b);
   }
   public int read(byte[] b, int off, int len) throws IOException
   {
      return is.read(b, off, len);
   }
   /**
    * Manual check that fetches each URL from the arguments, or from the built-in list when none
    * are given, and prints status, type, encoding and fragment. It writes one "status url" line
    * per URL to a file under tests named by the current time, then fetches one more URL.
    */
   public static void main(String args[])
   {
      String[] testUrls = {
            //  all java connector supports pdf
               "http://www.fas.org/sgp/crs/weapons/RL31675.pdf"
            // 302 + moved and charset=null
            ,"http://www.addustour.com/ViewTopic.aspx?ac=\\LocalAndGover\\2011\\09\\LocalAndGover_issue1435_day19_id356214.htm"
            // content type text/html
            ,"http://www.kke.gr/eyropaikh_politikh/«syntagma_ths_eyrophs»_eidikh_ekdosh_toy_rizospasth?act=2&morf=1&tab=1"
            // charset meta is before body in the html-header and not  in the beginning of the html text
            ,"http://oglobo.globo.com/cidades/mat/2011/09/19/procurador-investiga-se-abuso-de-menores-em-colonia-penal-do-para-era-pratica-recorrente-925396098.asp"
            // rss
            ,"http://www.world-nuclear-news.org/rss.aspx"
            // no server header, no charset
            ,"http://www.nytimes.com/reuters/2011/03/08/us/politics/politics-us-russia-usa-biden.html?_r=1&scp=4&sq=nuclear&st=ny"
            // echarset in rss
            ,"http://newsrss.bbc.co.uk/rss/newsonline_uk_edition/uk_politics/rss.xml"
            // pdf type
            ,"http://www.wienerzeitung.at/amtsblatt/"
            // no charset in server header content type
            ,"http://www.golem.de"
            ,"http://www.ft.com/cms/s/0/3872fd76-8d39-11e1-8b49-00144feab49a.html"
            ,"http://www.iran-daily.com/1391/2/12/MainPaper/4221/Page/8/?NewsID=64315"
            ,"http://www.dailymail.co.uk/news/article-2137375/Yulia-Tymoshenko-Germany-threatens-Euro-championships-boycott-health-Ukraine-PM.html?ITO=1490"
            ,"http://www.memri.org/report/en/0/0/0/0/0/0/6317.htm"
            ,"http://www.kerryman.ie/news/banish-fear-from-our-streets-3099562.html"
            ,"http://www.channelnewsasia.com/stories/singaporelocalnews/view/1199562/1/.html"
            ,"http://www.gmanews.tv/breaking/rss"
            ,"http://rss.haberler.com/rss.asp?kategori=guncel"
            ,"http://www.capital.bg/pariurl.php?url=/RSS.aspx"
            ,"http://www.epoznan.pl/rss.php"
            ,"http://carnegieendowment.org/rss/solr/?fa=feeds&fltr={!raw f=taxonomyTag}::105:359:Arab Political Reform"
            ,"http://data.example/data/entities.gzip"
            ,"http://algeria-watch.de/francais.htm"
            ,"http://pidp.eastwestcenter.org/pireport/"
            ,"http://fn.hir24.hu/itthon/2013/01/07/kiraknak-a-fideszbol-a-partalapitot/"
            ,"http://www.kt.kz?lang=rus&act=by_sec&per=d"
            ,"http://www.luzernerzeitung.ch/"
            ,"http://www.alwatan.com/"
            ,"http://www.agrarheute.com/news.xml"
            ,"http://www.radioaustralia.net.au/international/feeds/news/latest"
            ,"http://www.ahrarpress.com/Section/5472/Default.aspx"
            ,"http://www.varmatin.com/taxonomy/term/605/rss"
            ,"http://www.newsday.co.zw/"
            ,"http://www.antena3.ro/rss/economic.xml"
            ,"http://203.0.113.176/Stories/Out/24chasa-f5f442f8cebdba6a1c975c966596162a.20130919.bg"
            ,"http://rssfeed.sueddeutsche.de/c/795/f/448238/index.rss"
            ,"http://www.vecer.com/rss"
            ,"http://www.ohtuleht.ee/rss"
            ,"http://www.wafa.ps/arabic/rss.php"
            ,"http://inside.bloomberg.com/"
            ,"http://www.golem.de"
            ,"http://www.innovation.public.lu/fr/support/rss/actualites/index.php"
            ,"http://inventory.example/inventory/query?op=entitiquery&qba=batman&lang=en"
            ,"http://es.noticias.yahoo.com/rss/nacional"
            ,"http://www.cyberpresse.ca/rss/445.xml"
            ,"http://www.elsalvador.com/mwedh/rss/elSalvadorRss.xml"
           ,"http://feeds.nos.nl/~r/nosnieuws/~3/TBQQVcGzDKo/630324-geen-zaak-deurne-bij-noodweer.html"
           ,"http://nos.nl/tekst/630324-geen-zaak-deurne-bij-noodweer.html?utm_source=feedburner&utm_medium=feed&utm_campaign=Feed: nosnieuws (NOS Teletekst)&npo_cc=na&npo_rnd=110054453"
           ,"http://nos.nl/tekst/630324-geen-zaak-deurne-bij-noodweer.html?utm_source=feedburner&utm_medium=feed&utm_campaign=Feed%3A%20nosnieuws%20%28NOS%20Teletekst%29&npo_cc=na&npo_rnd=110054453"
           ,"http://feedproxy.google.com/~r/InvestingRss/~3/hK2eMD8APFM/033114-695320-Stocks-Rise-Capping-Modest-Gains-For-Q1.htm"
           ,"http://news.investors.com/investing-the-big-picture/033114-695320-stocks-rise-capping-modest-gains-for-q1.htm?ven=rss&utm_source=feedburner&utm_medium=feed&utm_campaign=Feed: InvestingRss (Investing RSS)"
           ,"http://nos.nl/tekst/630324-geen-zaak-deurne-bij-noodweer.html"
           ,"http://rss.feedsportal.com/c/33869/f/637009/p/1/s/375865e2/l/0L0Sderwesten0Bde0Cwirtschaft0Cmini0Einflation0Esetzt0Eezb0Eunter0Edruck0Eid91982590Bhtml/story01.htm"
           ,"http://fukuoka-now.com/2014/03/european-food-fair-at-hilton-with-klm/?utm_source=rss&utm_medium=rss&utm_campaign=european-food-fair-at-hilton-with-klm"
           ,"http://feeds.nbcnews.com/c/35002/f/663295/s/38ebef23/sc/7/l/0L0Snbcnews0N0Cstoryline0Cfort0Ehood0Eshooting0Cobama0Eaddresses0Efort0Ehood0Eshooting0En70A371/story01.htm"
           ,"http://www.ksta.de/koeln/kreuzung-tunisstrasse-und-viktoriastrasse-in-koeln-teilsperrung-wegen-defekter-ampel,15187530,27782690.html"
           ,"http://203.0.113.190/ReviewSearch/Search"
           ,"http://www.cyprusnewsonline.com/share/article-2stf.html"
           ,"http://www.diaadia.com.pa/notas/1774954-casos-enfermedad-mental-"
           ,"http://www.moh.gov.cn/"
           ,"http://www.express.gr/news/business/758672oz_20141007758672.php3"
           ,"http://www.ibtimes.com/europe-could-save-80b-energy-imports-prices-plunge-1705258"
           ,"https://flutrackers.com/forum/search?searchJSON={%22last%22%3A{%22from%22%3A%22lastDay%22}%2C%22view%22%3A%22topic%22%2C%22starter_only%22%3A+1%2C%22sort%22%3A{%22lastcontent%22%3A%22desc%22}%2C%22exclude_type%22%3A[%22vBForum_PrivateMessage%22]}"
           ,"http://bit.ly/1cP0vYu"
           ,"https://mninews.marketnews.com/"
           ,"http://www.volkskrant.nl/sport/sky-stopt-samenwerking-met-britse-wielerbond~a4092138/"
           ,"http://www.volkskrant.nl/cookiewall/accept.do?u=http://www.volkskrant.nl/sport/sky-stopt-samenwerking-met-britse-wielerbond~a4092138/"
           ,"http://www.americanprogress.org/feed/"
           ,"http://www.finanzas.com/noticias/mercados/bolsas/20170301/bolsa-espanola-sube-supera-3576304.html"
           ,"http://www.libremercado.com/2017-03-01/madrid-y-pais-vasco-unicas-regiones-espanolas-que-se-situan-entre-las-mas-competitivas-de-europa-1276593641/?utm_source=feedburner&utm_medium=feed&utm_campaign=Feed%3A+libertaddigital%2Fportada+%28Libertad+Digital%29"
           ,"http://www.dnevno.hr/vijesti/hrvatska/butkovic-o-imenovanju-u-hz-u-cujte-uvijek-je-netko-nekome-brat-1004686/"
           ,"http://www.baritoday.it/cronaca/san-paolo-via-abruzzi-sgomberato-alloggio-popolare-assegnato-a-famiglia-in-graduatoria.html"
           ,"http://www.agrodigital.com/PlArtStd.asp?CodArt=112653"
           ,"http://www.botasot.info/lajme/662314/abdullahu-kercenimet-ndaj-deputeteve-te-papranueshme/"
           ,"https://fas.org/sgp/crs/nuke/index.html"
           ,"http://www.albasrah.net/pages/mod.php?header=gen&mod=sel"
           ,"https://www.ncbi.nlm.nih.gov/pubmed/23879328?dopt=Abstract"
           ,"https://sptnkne.ws/hjDW"
           ,"https://www.americanprogress.org/"
           ,"https://www.dur.ac.uk/psru/reports/"
           ,"https://www.pns-state.net/en-us/news.html"
           ,"https://turkeywonk.wordpress.com/feed/"
           ,"https://fas.org/blogs/security/feed/"
           ,"https://www.ria.ee/ee/ria-uudised.op.rss.html"
           ,"https://www.ultimenotizie.net/news/politica-milano-0000015.html"
           ,"http://www.botasot.info/rss/kendi-biznesit"
           ,"http://www.czechfreepress.cz/blizky-vychod/valka-se-rozjizdi-na-plne-obratky-usa-oficialne-vpadnou-do-syrie.html"
           ,"http://od-novorossia.livejournal.com/1612714.html"
           ,"https://mninews.marketnews.com/"
           ,"https://ecurl.eu/epmm-001Qy1"
           ,"https://t.co/TEAqJ1JfN7"
           ,"https://t.co/o7U0P9nVut"
      };
      String[] ss = args.length > 0 ? args : testUrls;
      ArrayList<String> problems = new ArrayList<String>();
      System.out.println("vai!");
      for (String url : ss)
      {
         System.out.println("Url length "+url.length());
         // try-with-resources calls close after each fetch, releasing the connection before the
         // next URL.
         try (   HTTPStream http = new HTTPStream(url); )
         {
            if (http.getStatus() != 200)
            {
               System.out.println();
               System.out.println("debug debug debug");
               System.out.println("url :"+http.getURI());
               System.out.println("status :"+http.getStatus());
               System.out.println("type :"+http.getType());
               System.out.println("encoding :"+http.getEncoding());
               System.out.println("fragment :"+http.getFragment());
            }        
            else
            {
               System.out.println("Ok!");
               System.out.println("status :"+http.getStatus());
               System.out.println("type :"+http.getType());
               System.out.println("encoding :"+http.getEncoding());
               System.out.println("fragment :"+http.getFragment());
            }
            // Every URL is recorded with its status, whether it succeeded or not.
            problems.add(http.getStatus()+" "+url);
         }
      }
      SimpleDateFormat outDate = new SimpleDateFormat("yyyyMMdd-HHmmss");
      System.out.println("Problems!! "+problems);
      // The tests directory must already exist; otherwise FileOutputStream throws and the stack
      // trace is printed.
      File f = new File("tests/"+outDate.format(new Date()));
      try (
             OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(f), "utf-8");
          )
      {
         for (String line : problems)
         {
            out.write(line+"\n");
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      {
           // Repeats the last built-in URL outside the loop and prints its details whatever the
           // status.
           HTTPStream http = new HTTPStream("https://t.co/o7U0P9nVut");
           System.out.println();
           System.out.println("debug debug debug");
           System.out.println("url :"+http.getURI());
           System.out.println("status :"+http.getStatus());
           System.out.println("type :"+http.getType());
           System.out.println("encoding :"+http.getEncoding());
           System.out.println("fragment :"+http.getFragment());
       }
   }
}
