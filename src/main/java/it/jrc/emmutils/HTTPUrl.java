package it.jrc.emmutils;

/*
 * compose a Page link for scraping purposes
 * start processing at absolute page link.
 */

public class HTTPUrl {
	
	/**
	 * safe collects scheme, host and port as given, plus path, query and fragment passed through
	 * encode. safeUrl is that text after Utils.urlEncode.
	 */
	StringBuilder safe=new StringBuilder(256);
	String safeUrl = null;
	StringBuilder host=new StringBuilder(64);
	StringBuilder port=null;
	StringBuilder path=new StringBuilder(64);
	StringBuilder absPath=new StringBuilder(128);
	StringBuilder prefix = null;
	StringBuilder fragment=null;
	StringBuilder query=null;
	StringBuilder protocol=new StringBuilder();
	
	/**
	 * Both are offsets from the start of path, or -1 when none was seen. getSuffix and getDocName
	 * slice path with them.
	 */
	int lastIndexOfdot=-1;
	int lastIndexOfSlash=-1;
	
	private static String[] charMap=new String[256];
	private static final boolean DEBUG=false;
	static {
		// char -> url encoded chars
		byte[] thebyte = new byte[1];
		// The table covers chars 0 to 255. Letters, digits and the listed URL punctuation stay as
		// they are, and space, backslash and bar get fixed escapes. Every other char becomes %
		// followed by Utils.hexDigest of its single byte.
		for(char c=0;c<256;c++) {
			thebyte[0]=(byte)c;
			switch(c) {
			   case ' ': charMap[c]="%20";break; // url encoding scheme
			   case '\\': charMap[c]="%5c";break;
			   case '|': charMap[c]="%7C";break;
			   case '&': case '=': case '?': case '/':case ';':case '%':case '~': case '_': case ',':case ':':case '+':case '-':case '@':case '.':
				   charMap[c]=Character.toString(c);break;
			   default:
	    		  if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ) 
	    	  	  {
	    	  		charMap[c]=Character.toString(c);
	    	  	  } else {
	    	  		charMap[c]=new StringBuilder("%").append(Utils.hexDigest(thebyte)).toString();
	    	  	  }
			}
		}
	}
	/*
	 * Single url encoded char
	 */
	private static String encode(char c) {
		// Chars at or above 256 pass through unencoded.
		if( c<256 ) return  charMap[c];
		else return Character.toString(c);
	}
	/*
	 * canonicalize a HTTPS? Url to the format produced by a web browser.
	 */
    
	public HTTPUrl(String url) {
		
		char[] raw=url.toCharArray();
		// States are 0 start, 2 after a leading dot, 5 first word, 10 after ':', 20 after ':/', 30
		// host, 40 port, 50 path and 60 query, while 99 stops the loop. An index left at 0 means
		// that part was not seen, except iprotocol and iquery, which use -1.
		int state=0;
		int i=0;
		int iprotocol=-1;
		int ihost=0;
		int iport=0;
		int ipath=0;
		int iendofpath=0;
		int ifragment=0;
		int iquery=-1;
        
		for(i=0;i<raw.length && state<99;i++) {
			char c = raw[i];
			// A control char ends parsing, and the rest of the input is ignored.
			if(c<32) {
				state=99;
			}
			switch(state) {
			case 0: 
				if(c=='.') 
					state=2;
				else if(c=='/') {
					lastIndexOfSlash=i;
					state=50;
				}
				else if(c=='?') {
					iquery=i;
					state=60;	
				} else {
					state=5;
				}
				break;
			case 2:
				state=50;
				break;
			case 5: 
				if(c==':') {
					state=10;
				} else if(c=='/') {
					lastIndexOfSlash=i;
					iendofpath=i;
					state=50;
				} else if(c=='.') {
					lastIndexOfdot=i;
					state=30;
				} else if(c=='?') { 
					iendofpath=i-1;
					iquery=i;
					state=60;
				} else if (c=='#') {
					iendofpath=i-1;
					ifragment=i;
					state=99;
				}
				break;
			case 10:
				if(c=='/') {
					state=20;
				}
				break;
			case 20:
				if(c=='/') {
					state=30;
					iprotocol=i;
				}
				break;
			case 30: // host name OK
				if(c==':') {
					state=40;
				} else if(c=='/') { // no port but path
					ipath=i;
					iendofpath=i;
					state=50;
					lastIndexOfSlash=0;
					lastIndexOfdot=-1; // a dot seen in the host is no suffix
				} else if(c=='?') { // no port but query
					iquery=i;
					if(iprotocol<0) { // there is no protocol - maybe there is no path either...
						ihost=0; // set host to zero so there is a trigger
						iendofpath=i-1; // If query starts with ? the page must be root?
					}
					state=60;
				} else if (c=='#') {
					ifragment=i;
					if(iprotocol<0) { // no protocol: the text before # is a path, as for ?
						ihost=0; // set host to zero so there is a trigger
						iendofpath=i-1;
					}
					state=99;
				} else {
					ihost=i;
				}
				break;
			case 40: // port
				if(c=='/') {
					state=50;
					iport=i; ipath=i;
					lastIndexOfSlash=0; // reset to first slash in page
					lastIndexOfdot=-1;
					iendofpath=i;
				} else if(c=='?') { // port then query
					iport=i;
					iquery=i;
					state=60;
				} else if(c=='#') { // port then fragment
					iport=i;
					ifragment=i;
					state=99;
				}
				break;
			case 50: // path
				if(c=='?') {
					iquery=i;
					state=60;
				} else if(c=='#') {
					ifragment=i;
					state=99;
				} else {
					// These offsets are relative to ipath, so they index into path.
					if(c=='.') lastIndexOfdot=i-ipath;
					else if(c=='/') lastIndexOfSlash=i-ipath;
					iendofpath=i;
				}
				break;
			case 60	: // after ?
				if(c=='#') {
					ifragment=i;
					state=99;
				}
				break;
			}
		}
		// && binds first, so this reads state==0 || state==5 || (state==30 && iprotocol<0). Input
		// without a scheme that ends in the start, first-word or host state, such as "page.html"
		// or "about", is all path. For an empty string iendofpath becomes -1 and path stays empty.
		if(state==0 || state==5 || state==30 && iprotocol<0) {  // just a path...
			ihost=0;
			iendofpath=raw.length-1;
		}
		if(state==40) iport=raw.length; // the input ended in the port
		if(iprotocol>0) protocol.append(raw,0,iprotocol-2);
		if(ihost>0) {// there was a domain/host name
			int skip=0;
			if(raw[ihost]==' ') skip=1;
			host.append(raw,iprotocol+1,ihost-iprotocol-skip);
		}
		if(iport-ihost>0) { // there was a port
			port=new StringBuilder(4);
			port.append(raw,ihost+2,iport-ihost-2);
		}
		if(iendofpath>0) { // there was a document .. iendofpath is the absolute end of " path"- excl query or frag
			path.append(raw,ipath,iendofpath-ipath+1);
		    
		}
		// An ifragment of 0 means no fragment, so the query then runs to the end.
		int iendofquery=ifragment;
		if(iquery>=0) { // there was SOME query
			// Skip the '?'. iquery then also starts the encode loop below.
			iquery++;
			query=new StringBuilder(32);
			if(iendofquery==0) iendofquery=raw.length;
			query.append(raw,iquery,iendofquery-iquery);
			
		}
		if(ifragment>0) { // there was a fragment
			ifragment++; // skip the #
			fragment=new StringBuilder(16);
			fragment.append(raw,ifragment,raw.length-ifragment);
			
		}
		if(protocol.length()>0) absPath.append(protocol).append("://");
		if(host.length()>0) absPath.append(host);
		// Port 80 is left out of absPath and safe.
		if(port!=null && !port.toString().equals("80")) {
			absPath.append(":").append(port);
		}
		// safe takes scheme, host and port before path is added, so only path, query and fragment
		// go through encode.
		safe.append(absPath);
		absPath.append(path);
		if(iendofpath>0) {
			for(i=ipath;i<iendofpath+1;i++) { // end char
				safe.append(encode(raw[i]));
			}
		}
		if(query!=null) {
			safe.append("?"); // add delim
			for(i=iquery;i<iendofquery;i++) { // make sure end char in
				safe.append(encode(raw[i]));
			}
		}
		if(fragment!=null) {
			safe.append("#");
			for(i=ifragment;i<raw.length;i++) {
				safe.append(encode(raw[i]));
			}
		}
		safeUrl=Utils.urlEncode(safe.toString());
				
	}
	/*
	 * process a link on an html page.
	 */
	public HTTPUrl(HTTPUrl base, String url) {
		// Parse url alone first, a scheme relative one with the base scheme. Only a result without a
		// host is resolved against base.
		this(url.startsWith("//") ? base.getProtocol()+":"+url : url);
        if( host.length()==0 ) {
            host.append(base.getHost());
            protocol.append(base.getProtocol());
            // Base port 80 is not copied, so the joined url carries no port.
            if( base.getPort()!=null && !base.getPort().equals("80") )
            	port = new StringBuilder(base.getPort());
            StringBuilder sb=new StringBuilder();
            sb.append(protocol).append("://").append(host);
            if( port!=null )
            	sb.append(":").append(port);
            if( safeUrl.startsWith("/") ) { // host relative path (ref to same domain)
            	absPath.insert(0,sb); // prefix with domain
                safeUrl = sb + safeUrl;
            } else if(safeUrl.startsWith("../")){
                int ind = base.getPrefix().lastIndexOf("/"); //index to the separator in host relative path.
            	if(ind>base.getPrefix().indexOf("://")+2) { // a slash after the leading http:// or https://
                	absPath.replace(0,3,"");// remove ../
            		absPath.insert(0,base.getPrefix().substring(0,ind+1));  // stem + "../
                	safeUrl=base.getPrefix().substring(0,ind+1)+safeUrl.substring(3);
            	} else {
            		absPath.replace(0,2,"");// remove ..
            		absPath.insert(0,base.getPrefix());    // add host stem (removing one level )
                	safeUrl=base.getPrefix()+safeUrl.substring(2);
            	}
            
            } else if(safeUrl.length()>0) { // root of default document relative (ref to dir)
            	absPath.insert(0,base.getPrefix()+"/");
            	safeUrl=base.getPrefix()+"/"+safeUrl;
            } else { // base prefix paTH (remove default document)
            	// An empty url resolves to the base prefix itself.
            	absPath.insert(0,base.getPrefix());
                safeUrl = base.getPrefix();
            }
        } 
    }
	/*
	 * url encoded URL
	 */
	public String getUrl() {
	    return safeUrl;
	}
	public String getHost() {
		return host.toString();
	}
	public String getPath() {
		return path.toString();
	}
	public String getAbsPath() {
		return absPath.toString();
	}
	public String getDocName() {
		// lastIndexOfSlash is -1 when there is no slash, so the whole path is returned.
		if(path.length()>lastIndexOfSlash) return path.substring(lastIndexOfSlash+1);
		else return "";
	}
	public String getFragment() {
		if(fragment!=null) return fragment.toString();
		else
		return null;
	}
	public String getQuery() {
		if(query!=null) return query.toString();
		else
		return null;
	}
	public String getProtocol() {
		return protocol.toString();
	}
	public String getSuffix() {
		// The suffix includes the dot, so "/a/b.html" gives ".html". A dot at offset 0 yields
		// null.
		if(lastIndexOfdot>0) return path.substring(lastIndexOfdot);
		return null;
	}
	public String getPort() {
		// A missing port reads as "80".
		if(port==null)
			return "80";
		return port.toString();
	}
	public String getPrefix() {
		if(prefix==null) {
			prefix=new StringBuilder(64);
		    int ind = absPath.length();
		    if(path.length() > 0) ind=absPath.lastIndexOf("/");
		    if(ind>=0) prefix.append(absPath.substring(0,ind));
		}
		return prefix.toString();
	}
	/*
	 * @return the url of a redirect location; relative locations are resolved against this url's host.
	 */
	public HTTPUrl redirect(String redirectLocation) {
	
		// Absolute http or https locations are parsed on their own.
		if(redirectLocation.startsWith("http://")) {
			return new HTTPUrl(redirectLocation);
		} else if(redirectLocation.startsWith("https://")) {
			return new HTTPUrl(redirectLocation);
		} else if(redirectLocation.startsWith("//")) { // scheme relative: another host, same scheme
			return new HTTPUrl(protocol+":"+redirectLocation);
		} else {
			StringBuilder newLocation = new StringBuilder(128);
			newLocation.append(protocol).append("://").append(host);
			if(port!=null) newLocation.append(":").append(port);
			// A relative location is joined to the host root, not to the current directory.
			if(!redirectLocation.startsWith("/")) {
				newLocation.append("/");
			} 
			newLocation.append(redirectLocation);
			return new HTTPUrl(newLocation.toString());
		}
	
	}
	/*
	 * true if this url's host is the base host, differs only by "www." or shares its domain suffix
	 */
	public boolean isLocal(HTTPUrl base) {
		String baseHost = base.getHost();
		String urlHost = host.toString();
		if(baseHost.equals(urlHost)) return true;
		if(baseHost.equals("www."+urlHost)) return true;
		if(urlHost.equals("www."+baseHost)) return true;
		int i,j;
		int check = baseHost.lastIndexOf('.');
		i=baseHost.indexOf('.');
		if(i>0 && i<check) {
			j=urlHost.indexOf('.');
			if(i>0 && j>0 && baseHost.substring(i).equals(urlHost.substring(j))) return true;
		}
		return false;
	}
	/*
	 * remove embedded jsession cookie from an href
     * ;JSESSIONID=1FE759EABB221A499D39FEA4C5AA9BE5.j2eeserver1;?ID=2006100215&Results=6&SubjectCode=20740
	 */
	public static String stripJSessionId(String href) {
		
		// This matches ";jsessionid=" ignoring case and drops it with the id up to the next ?, #,
		// /, & or ;, which is kept. The rest is copied unchanged, so only the first id is removed.
		// "a;JSESSIONID=ABC.x?ID=1" gives "a?ID=1". An id with no closing char is dropped to the
		// end.
		StringBuilder href2=new StringBuilder(256);
		String start=";jsessionid=";
		char[] sTest=start.toCharArray();
		int endPattern=start.length();
		int state=0;
		int i=0;
		int s=0;
		while(i<href.length()) { // 
			char c=href.charAt(i++);
			switch(state) {
			case 0: // Look for new jsession id start
				if(Character.toLowerCase(c)==sTest[s] ) {
					s++;
					state=1;
				} else
					href2.append(c);
				break;
			case 1: // spotting new id
				if(Character.toLowerCase(c)==sTest[s] ) {
					s++;
					if(s==endPattern) {
						state=2;
						s=0;
					}
				} else { // bit of ;JESSIONID that didn't match
					href2.append(href,i-1-s,i-1); // put back old bit as it was written
					href2.append(c); // character we know was not matching
					s=0;
					state=0;
				}
				break;
			case 2: // skipping until query parm char starts...
				if(c=='?' || c=='#' || c=='/' || c=='&' || c==';'   ) {
					href2.append(c);
					state=3;
				}
				break;
			case 3: // we are now breaking at the end of the jsessionid
				href2.append(c);
				break;			
			}

		}
		if(state==1) href2.append(href,href.length()-s,href.length()); // input ended in a partial match
		return href2.toString();

	}
	/*
	 * test
	 */
	public static void main(String[] args) throws Exception {
		// Prints every getter for one sample URL.
		HTTPUrl url = new HTTPUrl("https://site.example/%40%40someuser/826888");
		System.out.println("getUrl: "+url.getUrl());
		System.out.println("getHost: "+url.getHost());
		System.out.println("getPath: "+url.getPath());
		System.out.println("getAbsPath: "+url.getAbsPath());
		System.out.println("getQuery :"+url.getQuery());
		System.out.println("getFragment :"+url.getFragment());
		System.out.println("getPort :"+url.getPort());
		System.out.println("getProtocol :"+url.getProtocol());
		System.out.println("getSuffix :"+url.getSuffix());
		System.out.println("getDocName :"+url.getDocName());
		System.out.println("getPrefix :"+url.getPrefix());
		
				
	}
}
