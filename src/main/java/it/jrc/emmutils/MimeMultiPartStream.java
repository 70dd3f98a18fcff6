package it.jrc.emmutils;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/*
 * Reads a multipart/form-data stream part by part; read() returns -1 at each boundary.
 * 
Content-Type: multipart/form-data; boundary=---------------------------6941175491445311076320539956

-----------------------------6941175491445311076320539956
Content-Disposition: form-data; name="orca2"; filename="personal/test2.png"
Content-Type: image/gif

*/

public class MimeMultiPartStream extends FilterInputStream {
	private static final boolean DEBUG=false;
	private InputStream is;
	/**
	 * buffer holds bytes read ahead while matching the boundary. bp is the next one to hand out,
	 * and bufsize is how many remain.
	 */
	private int[] buffer = new int[256];
	private int[] boundary;
	private int bp=0;
	private int bufsize = 0;
	/**
	 * atBoundary makes read return -1 until nextPart or close clears it. endBoundary marks the
	 * closing boundary or end of stream and is never cleared.
	 */
	private boolean atBoundary = false;
	private boolean endBoundary = false; 
	/**
	 * inPart is true from nextPart until read reaches the end of that part's body.
	 */
	private boolean inPart = false;
	private MimeMultiPart mimePart = new MimeMultiPart();
	private ByteArrayOutputStream preamble;
	
	private class MimeMultiPart {
		String name; 
		String filename;
		String encoding;
		String type;
		String charset;
		ArrayList<String> headers;
		public void init() {
			name=null;
			filename=null;
			encoding=null;
			type="text/plain";
			charset="us-ascii";
			headers = new ArrayList<String>();
		}
		public void parse(String header) {
			headers.add(header);
			if(header.startsWith("Content-Disposition")) {
				// 19 is the length of "Content-Disposition". The name= and filename= values must
				// be quoted, because substring drops the first quote and the last char.
				String[] sa = header.substring(19).split(";");
				if(sa!=null && sa.length>0) {
					for(int i=0;i<sa.length;i++) {
						String param=sa[i].trim();
						if(param.startsWith("name="))
							name=param.substring(6,param.length()-1);
						else if(param.startsWith("filename="))
							filename=param.substring(10,param.length()-1);
					}
				}
			} else if(header.startsWith("Content-Type")) {
				int ind = header.indexOf(":");
				type=header.substring(ind+1).trim();
				// charset takes everything after "charset=", and type keeps only the text before
				// the first ';'.
				ind = type.indexOf("charset=");
				if(ind>0) {
					charset=type.substring(ind+8).trim();
					String[] sa = type.split(";");
					type=sa[0].trim();
				}
			} else if(header.startsWith("Content-Transfer-Encoding")) {
				int ind = header.indexOf(":");
				encoding=header.substring(ind+1).trim();
			}
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Part name = ").append(name).append(", type = ").append(type);
			sb.append(", encoding = ").append(encoding).append(", charset = ").append(charset);
			return sb.toString();
		}
	}
	/*
	 * Initialise a form processor from a multipart/form-data request
	 */
	public MimeMultiPartStream(HttpServletRequest request) throws IOException {
		super(request.getInputStream());
		is=request.getInputStream();
		String contentHeader=request.getHeader("content-type");
		if(contentHeader!=null) contentHeader=contentHeader.trim();
		String boundaryPattern=null;
		if(contentHeader!=null && contentHeader.startsWith("multipart/form-data") && contentHeader.indexOf("boundary=")>0) {
			int ind=contentHeader.indexOf("boundary=");
			if(ind>0 && boundary == null)
				boundaryPattern=contentHeader.substring(ind+9).split(";")[0].trim(); // ends at the next ;
			setBoundary(boundaryPattern);
			// Now we read the preamble...
			preamble = readPreamble();
		} else {
			// Without a multipart body or its boundary the stream starts at its end, so nextPart
			// returns false and read returns -1.
			atBoundary=true;
			endBoundary=true;
		}
	}
	public MimeMultiPartStream(InputStream mimeStream,String boundaryPattern) throws IOException {
		super(mimeStream);
		this.is=mimeStream;
		setBoundary(boundaryPattern);
		// Now we read the preamble...
		preamble = readPreamble();
	}
	private void setBoundary(String boundaryPattern) {
		int size = boundaryPattern.length()+4;
		// prefix the boundary with CR LF and --
		boundary = new int[size];
		if(buffer.length<size) buffer = new int[size];
		// The boundary is CR LF "--" followed by the pattern. buffer must be able to hold a full
		// partial match.
		boundary[0]=13;
		boundary[1]=10;
		boundary[2]=45;
		boundary[3]=45;
		for(int i=0;i<boundaryPattern.length();i++) {
			boundary[i+4]=boundaryPattern.charAt(i);
		}
	}
	private ByteArrayOutputStream readPreamble() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int c = this.read();
		// Reading stops at the first boundary (-1), and a zero byte also ends the preamble.
		while(c>0) {
			bos.write(c);
			c=this.read();
		}
		return bos;
	}

	/**
	 * @return the bytes read before the first boundary
	 */
	public ByteArrayOutputStream getPreamble() {
		return preamble;
	}
	/**
	 * reset flags and part info.
	 */
	private boolean next() {
		mimePart.init();
		return !endBoundary;
	}
	/*
	 * @Return false When we reach end boundary --
	 */
	public boolean nextPart() throws IOException {
		// Skip what the caller left unread of the current part, so its body is not taken for headers.
		while(inPart && this.read()>=0);
		if(this.next()) {
			// Re-enable reading past the boundary unless the closing one was seen.
			atBoundary=endBoundary;
			ByteArrayOutputStream bos = readLine();
			// Header lines run until the empty line. An empty first line means no part follows.
			if(bos.size()>0) {
			   while(bos.size() > 0 ) {
				String header = new String(bos.toByteArray());
				mimePart.parse(header);
				bos = readLine();
			  }
			  inPart=true;
			  return true;
		    
			} else {
				return false; // end boundary
			}
		} else {
			return false;
		}
	}
	public String getName() {
		return mimePart.name;
	}
	public String getFilename() {
		return mimePart.filename;
	}
	public String getType() {
		return mimePart.type;
	}
	public String getCharSet() {
		return mimePart.charset;
	}
	public String getEncoding() {
		return mimePart.encoding;
	}
	/****
	 * inspect the headers
	 */
	public ArrayList<String> getHeaders() {
		return mimePart.headers;
	}
	public String getTextParam() throws IOException,UnsupportedEncodingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b=this.read();
		// Reads to the next boundary and decodes with the part charset, which is us-ascii when
		// none was given.
		while(b>=0) {
			bos.write(b);
			b=this.read();
		}
		return new String(bos.toByteArray(),mimePart.charset);
		
	}
	private ByteArrayOutputStream readLine() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b = this.read();
		boolean eol = false;
		int state = 0;
		while(b>=0 && !eol) {
			switch(state) {
			case 0: // normal chars
				// Only CR LF ends a line, and a lone CR is kept. The line is returned without CR
				// LF, or as read so far if -1 comes first.
				if(b==13) state=1;
				else bos.write(b);
				break;
			case 1: // we have seen a CR
				if(b==10) {
					eol=true;
				} else { // the CR was not an eol
					bos.write(13);
					bos.write(b);
					state=0;
				}
				break;
				
			}

			if(!eol)
				b = this.read();
		}
		return bos;
	}
	public int  read() throws IOException {
		if(atBoundary) { // we can carry on without end of stream exception
			return -1;
		} else if (bufsize>0) {
			bufsize--;
			return buffer[bp++];
		} else {
			int state=0;
			int b=is.read();
			// A dash starts matching at the "--" of the boundary, skipping CR LF, since the first
			// boundary of a body has no CR LF before it.
			if(b==45) state=2;
			while(b>=0 && state<boundary.length && b == boundary[state]) {
				buffer[bufsize++]=b;
				state++;
				b=is.read();
			}
			// End of stream ends all parts, and any partial match is dropped.
			if(b<0) {
				atBoundary=true;
				endBoundary=true;
				inPart=false;
				return b;
			} else if(state==boundary.length) {
				atBoundary=true;
				inPart=false;
				bufsize=0; // We have found the boundary so we trash the buffered chars and send -1
				bp=0;
				// look ahead for the closing --
				int la=is.read();
				if(b==45 && la==45) {
					endBoundary=true;
				} else if (b==13&&la==10) { // CR LF after the boundary: nothing to keep
					
				} else if (b==-1 || la==-1) { // just one last test for corrupted end of file.
					endBoundary=true;
				} else {
					buffer[bufsize++]=b;
					buffer[bufsize++]=la;
				}
				
			} else {
				// Without a boundary, buffer holds the k matched bytes and then b at index k.
				// buffer[0] is returned, and bufsize stays k for the rest. With k of 0 this just
				// returns b.
				buffer[bufsize]=b;
				bp=0;
				return buffer[bp++];
				
			}
		}
		return -1;
	}
	
	public int read(byte b[]) throws IOException {
		if(b.length==0) return 0;
		int i=0,c=-1;
		// Bytes are cut to their low 8 bits. The result is -1 only when no byte could be read.
		while(i<b.length && (c=this.read())>=0)
			b[i++]=(byte)c;
	    if(i>0) return i;
	    else  
	    	return -1;
	}
	  
	public int read(byte b[], int off, int len) throws IOException {
		if(len>b.length-off) throw new IndexOutOfBoundsException("len > b.length - off");
		if(len==0) return 0;
		int i=0;
		int c=-1;
		while(i<len && (c=this.read())>=0) {
			b[off+i]=(byte)c;i++;
		}
		if(i>0) return i;
		else return -1;

	}
	
	public void  close() throws IOException {
		// Before the closing boundary, close only lets reading continue past the current boundary
		// and leaves the underlying stream open.
		if(endBoundary) {
			is.close();
		} else { // allow continuation.
			atBoundary=false;
		}
	}
}
