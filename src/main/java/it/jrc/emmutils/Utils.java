package it.jrc.emmutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * miscellaneous utilities used for multiple tasks
 * 
 */
public class  Utils  {

  private static Logger logger = LogManager.getLogger("it.jrc.emmutils.Utils");
  private static final double log2 = Math.log(2);

  // shared object set by the caller
  private static Object info = null;

  /**
   * set the shared info object
   */
  public static void setInfo(Object o)  {

    info = o;
  }

  public static Object getInfo()  {

    return info;
  }

  /**
   * Base64 alphabet and reverse lookup table
   */

  private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  private static int[]  toInt   = new int[128];

  static  {

    logger.info("running static initializer for Utils stuff");
    for(int i=0; i< ALPHABET.length; i++)  {

      toInt[ALPHABET[i]]= i;
    }
  }

  public static String encodeBase64(String tobase64)  {

    // getBytes() uses the platform default charset, so the output for non-ASCII text depends on
    // the JVM setting.
    byte[] sData = tobase64.getBytes();
    // Output positions at or past oDataLen become '='. For example, 4 input bytes give oDataLen 6
    // and 8 output chars, the last two '='.
    int oDataLen = (sData.length*4+2)/3;       // output length without padding
    char[] out = new char[((sData.length+2)/3)*4];

    int ip = 0;
    int op = 0;
    while( ip < sData.length ) {
        int i0 = sData[ip++] & 0xff;
        // Missing trailing bytes count as zero, so the last group still yields four output chars.
        int i1 = ip < sData.length ? sData[ip++] & 0xff : 0;
        int i2 = ip < sData.length ? sData[ip++] & 0xff : 0;
        int o0 = i0 >>> 2;
        int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
        int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
        int o3 = i2 & 0x3F;
        out[op++] = ALPHABET[o0];
        out[op++] = ALPHABET[o1];
        out[op] = op < oDataLen ? ALPHABET[o2] : '=';
        op++;
        out[op] = op < oDataLen ? ALPHABET[o3] : '=';
        op++;
    }

    return new String(out);
  }

  public static byte[] decodeBase64(String s)  {

    int delta = s.endsWith( "==" ) ? 2 : s.endsWith( "=" ) ? 1 : 0;
    // The input length is expected to be a multiple of 4. For example, "QUJD" gives 3 bytes and
    // "QQ==" gives 3 - 2 = 1.
    int neededBytes = s.length() * 3 / 4 - delta;
    byte[] buffer = new byte[neededBytes];
    int index = 0;

    char[] chars = s.toCharArray();

    for( int i=0; i < chars.length; i+=4 ) {

      int s0 = toInt[chars[i]];
      int s1 = toInt[chars[i+1]];

      buffer[index++] = (byte)((s0 << 2 | s1 >> 4) & 0xFF);
      // Returning as soon as the buffer is full means the padding chars are never decoded.
      if (index >= buffer.length)  {

        return buffer;
      }

      int s2 = toInt[chars[i+2]];
      buffer[index++] = (byte)((s1 << 4 | s2 >> 2) & 0xFF);
      if (index >= buffer.length)  {

        return buffer;
      }

      int s3 = toInt[chars[i+3]];
      buffer[index++] = (byte)((s2 << 6 | s3) & 0xFF);
    }

    return buffer;
  }

	/**
	 * calculate the smallest power of 2 not below size (at least 16)
	 */

  public static int calcBufSize(int size)  {

  	int power = 16;

  	// Sizes up to 16 return 16 itself, not 1 << 16.
  	if (size <= 16)  {

  		return  power;
  	}

  	// For example, 17 gives ceil(4.09) = 5, so 32; 1000 gives 1024.
  	power = (int) Math.ceil(Math.log(size)/log2);

  	return  (1 << power);
  }

  /**
   * check for lower case && convert as needed
   */

  public static String checkCase(String s)  {

    String sResult = s;

    if (s != null)  {

      int i = 0;
      for(; i < s.length() ; i++)  {

        if (Character.isLowerCase(s.charAt(i)))  {

          break;
        }
      }

      // Only strings with no lowercase letter at all are lowered, so "NATO" becomes "nato" and
      // "Nato" is kept.
      if (i == s.length())  {

        sResult = s.toLowerCase();
      }
    }

  	return  sResult;
  }

	/**
	 * encode string to xml string
	 */

  public static String encodeXML(String s)  {

    String sXML = s;

		if (s != null)  {

			int size = s.length();
			char[]  raw = s.toCharArray();
			// This is an initial capacity only; the builder grows as the escapes lengthen the
			// output.
			StringBuilder xml = new StringBuilder(calcBufSize(size));

			for (int i=0; i<raw.length; i++)  {

				char c = raw[i];

				switch(c) {

				  case  '<' :
								xml.append("&lt;");
								break;

				  case  '>' :
								xml.append("&gt;");
								break;

				  case  '&' :
								xml.append("&amp;");
								break;

				  case  '"' :
								xml.append("&quot;");
								break;

				  case  '\'' :
								xml.append("&#39;");
								break;

				  // U+FFFF is not a legal XML character, so it is logged and dropped.
				  case  '\uffff' :
								logger.error("attempt to write 0xffff in xml output for: " + s);
								break;
					case 0:
								//drop '\0' chars
								break;

					// ISO control chars other than tab, LF and CR are dropped, since XML 1.0 does
					// not allow the other C0 controls.
					default   :

								//check for iso control chars
								if (Character.isISOControl(c))  {

									//keep tab, LF, CR
									if (c == '\t' || c== '\n' || c == '\r')  {

										xml.append(c);
									}

								}   else  {

									// A surrogate pair is handled at its high half. The whole code
									// point is replaced by one BMP char, and the low half is
									// skipped below, so each pair yields one char.
									if (Character.isHighSurrogate(c)) {
									
										//look for the standard ones
										int codePoint = s.codePointAt(i);
										// If no low surrogate follows, codePointAt returns the
										// lone high surrogate, which finds no entry and gets
										// U+2BD1.
										Character replace = surrogateMap.get(codePoint);										
										if (replace != null)  {											
											xml.append(replace);
										}  else {											
											//default replacement char
											xml.append('\u2bd1');
										}

									} else {									
									  // Low surrogates, paired or not, never reach the output.
									  if (!Character.isLowSurrogate(c)) {
                      xml.append(c);
									  }
									}
								}
				}
			}

			sXML = xml.toString();
			return  sXML;
		}
		
		return sXML;
  }

  /**
   * This map must be filled before any encodeXML call, so no earlier static block may call
   * encodeXML.
   */
  private static HashMap<Integer,Character> surrogateMap = new HashMap<Integer,Character> ();
  static {
    surrogateMap.put(129304, '\u0b6a');   //sign of horns
    surrogateMap.put(128578,'\u263a');    //slightly smiling face
    surrogateMap.put(128522,'\u263a');    //smiling face with smiling eyes
    surrogateMap.put(128512,'\u263a');    //grinning face
    surrogateMap.put(128577,'\u2639');    //slightly frowning face
    surrogateMap.put(128550,'\u2639');    //frowning face with open mouth
    surrogateMap.put(128543,'\u2639');    //worried face
    surrogateMap.put(128546,'\u2639');    //crying face
  }
	/**
	 *  compress subsequences of whitespace to 1 space
	 */

  public static String compressWhiteSpace(String s)  {

  	// Null and empty input both give "".
  	if (s != null)  {

	    int size = s.length();
	    if (size > 0)  {

	      // trim only strips chars up to U+0020, so other spaces at the edges still collapse to
	      // one ' '.
	      char[]  raw = s.trim().toCharArray();
	      StringBuilder clean = new StringBuilder(calcBufSize(size));

	      /*
	       * STATES:
	       * 0 = in text
	       * 1 = in white space
	       */

	      int state = 0;

	      for (int i=0; i<raw.length; i++)  {

		      char c = raw[i];

		      switch (state)  {

		        case 0:

		        			// isSpaceChar adds Unicode space separators, such as the no-break
		        			// space, that isWhitespace excludes.
		        			if (Character.isSpaceChar(c)||Character.isWhitespace(c))  {

		        				clean.append(' ');
		        				state = 1;
		        			}  else  {
		        				clean.append(c);
	        				}
		        			break;

		        case 1:

		        			if (Character.isSpaceChar(c)||Character.isWhitespace(c))  {

		        				//ignore
		        			}  else  {

		        				clean.append(c);
		        				state = 0;
	        				}
		        			break;
		      }
	      }

	      return  clean.toString();
	    }
  	}

  	return  "";
  }

	/**
	 *  clean text for description
	 */

	public static String cleanText(String s)  {

  		String sClean = s;
		if (s != null)  {

			int size = s.length();
			char[]  raw = s.trim().toCharArray();
			StringBuilder clean = new StringBuilder(calcBufSize(size));

			/*
			 * STATES:
			 * 0 = in text
			 * 1 = in tag following text
			 * 2 = in white space
			 * 3 = in tag following white space
			 */

			int state = 0;

			for (int i=0; i<raw.length; i++)  {

				char c = raw[i];

				switch (state)  {

					case 0:

								// Everything from '<' to the next '>' is dropped, and a '<' with
								// no '>' drops the rest of the text.
								if (c == '<')  {

									state = 1;
								}  else  {

									if (Character.isSpaceChar(c)||Character.isWhitespace(c))  {

										clean.append(' ');
										state = 2;
									}  else  {
										clean.append(c);
									}
								}
								break;

					case 1:

								if (c == '>')  {

									/*
									 * replace tags by a space so tag breaks leave some
									 * space in the text
									 */

									clean.append(' ');
									// After a tag, further whitespace and tags add nothing, so
									// "a<b>c" and "a <b> c" both give "a c".
									state = 2;
								}  else  {

									//ignore
								}
								break;

					case 2:

								if (c == '<')  {

									// A tag met after whitespace adds no second space.
									state = 3;
								}  else  {

									if (Character.isSpaceChar(c)||Character.isWhitespace(c))  {

										//ignore
									}  else  {

										clean.append(c);
										state = 0;
									}
								}
								break;

					case 3:

								if (c == '>')  {

									state = 2;
								}  else  {

									//ignore
								}
								break;
				}
			}

			sClean = clean.toString();
			return  sClean;
		}
		
		return sClean;
	}


  /**
   * hex string from message digest bytes
   */

  public static String hexDigest(byte[] bytes)  {

    char[] digits = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    char[] digest = new char[bytes.length * 2];

    int nc = 0;

    for (int i = 0; i < bytes.length; i++) {

      byte b = bytes[i];
      // Masking before the shift keeps the index in 0-15 despite sign extension. For example,
      // (byte)0xAB gives "ab".
      digest[nc++]=digits[(b & 0xf0)>>4];
      digest[nc++]=digits[b & 0xf];
    }

    return new String(digest);
  }

  /**
   * urlEncode a string (only non-ascii bytes are escaped)
   */

  public static String urlEncode(String url)  {

    char[] digits = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    StringBuilder sb = new StringBuilder();

    try  {

      // UTF-8 must be supported on every Java platform, so the catch is not expected to run.
      byte[] bytes = url.getBytes("utf-8");

      for (int i = 0; i < bytes.length; i++) {

        byte b = bytes[i];

        // Bytes 0-127, including space, '%' and '&', are copied as is, so only non-ASCII is
        // escaped. For example, "é" becomes "%c3%a9".
        if (b >= 0 && b <= 127)  {

          sb.append((char) b);
        }  else  {

          sb.append("%").append(digits[(b & 0xf0)>>4]).append(digits[b & 0xf]);
        }
      }

    }  catch  (UnsupportedEncodingException e)  {
    }

    return sb.toString();
  }

  /**
   * create a guid (md5 hex) from some text.
   */

  public static String createGuid(String someText)  throws Exception  {

    // MD5 gives 16 bytes, so the guid is 32 lowercase hex chars.
    MessageDigest digest = MessageDigest.getInstance("MD5");
    digest.update(someText.getBytes("utf-8"));
    return  hexDigest(digest.digest());
  }

  public static String createAlphaGuid(String someText)  throws Exception  {

    MessageDigest digest = MessageDigest.getInstance("MD5");
    StringBuffer alphaOnly = new StringBuffer(calcBufSize(someText.length()));

    char[] chars = someText.toCharArray();
    int j = 0;
    // Only the leading run of letters is hashed, so "abc123def" and "abc" give the same guid.
    for(; j < chars.length; j++)  {

      if (Character.isLetter(chars[j]))  {

        alphaOnly.append(chars[j]);
      }  else  {

        break;
      }
    }

    digest.update(alphaOnly.toString().getBytes("utf-8"));
    return  hexDigest(digest.digest());
  }

  /**
   * check a string reference for {null,whitespace,size==0}
   */

  public static boolean isNullorWSorEmpty(String s)  {

    if (s == null)  {

      return  true;
    }

    char[] chars = s.toCharArray();

    if (chars.length == 0)  {

      return  true;
    }

    int j = 0;
    for(; j < chars.length; j++)  {

      // isWhitespace is false for no-break spaces, so a string of only U+00A0 counts as content.
      if (!Character.isWhitespace(chars[j]))  {

        break;
      }
    }

    if (j == chars.length)  {

      return  true;
    }

    return  false;
  }


  public static String getNodeValue(Node node)  {

    String sNodeValue = null;

    NodeList tagContent = node.getChildNodes();
    // With a single child, its value is returned, which for an element child is null under DOM.
    if (tagContent.getLength() == 1)  {

      Node textNode = node.getFirstChild();
      sNodeValue = textNode.getNodeValue();
    }  else  if (tagContent.getLength()  > 1)  {

      /*
       * several children: join the text and cdata ones
       */

      logger.warn("item child tag has more than 1 child???");

      StringBuilder s = new StringBuilder();

      for (int k = 0; k < tagContent.getLength(); k++ )  {

        Node child = tagContent.item(k);
        logger.info(node.getNodeName() + ":" + child.getNodeName() + ":" + child.getNodeValue());
        // Only text and CDATA children are joined, each followed by a space. The result is null if
        // there are none.
        if (child.getNodeName().equals("#text") || child.getNodeName().equals("#cdata-section")) {
          s.append(child.getNodeValue());
          s.append(" ");
        }
      }

      if (s.length() > 0)  {
        sNodeValue = s.toString();
      }
    }

    return  sNodeValue;
  }
  
  
 /**
   * binary stream copy reading from in, writing to out
   */

  public static void copy(InputStream in, OutputStream out)  throws IOException  {

    int chunkSize = 16384;
    byte[] ba = new byte[chunkSize];
    int bytesRead = in.read(ba, 0, chunkSize);
    while (bytesRead >= 0)  {

      out.write(ba, 0, bytesRead);
      bytesRead = in.read(ba, 0, chunkSize);
    }

    // Both streams are closed here, so callers must not use them afterwards.
    in.close();
    out.flush();
    out.close();

    return;
  }

  /**
   * character stream copy reading from in, writing to out
   */

  public static void copy(Reader in, Writer out)  throws IOException  {

    int chunkSize = 16384;
    char[] ca = new char[chunkSize];
    int charsRead = in.read(ca, 0, chunkSize);
    while (charsRead >= 0)  {

      out.write(ca, 0, charsRead);
      charsRead = in.read(ca, 0, chunkSize);
    }

    in.close();
    out.flush();
    out.close();

    return;
  }

  /**
   * append  binary stream copy reading from in, writing to out
   */

  public static void append(InputStream in, OutputStream out)  throws IOException  {

    int chunkSize = 16384;
    byte[] ba = new byte[chunkSize];
    int bytesRead = in.read(ba, 0, chunkSize);
    while (bytesRead >= 0)  {

      out.write(ba, 0, bytesRead);
      bytesRead = in.read(ba, 0, chunkSize);
    }

    // Only in is closed; out is just flushed, so the caller can keep writing to it and must close
    // it.
    in.close();
    out.flush();

    return;
  }

  /**
   * append character stream copy reading from in, writing to out
   */

  public static void append(Reader in, Writer out)  throws IOException  {

    int chunkSize = 16384;
    char[] ca = new char[chunkSize];
    int charsRead = in.read(ca, 0, chunkSize);
    while (charsRead >= 0)  {

      out.write(ca, 0, charsRead);
      charsRead = in.read(ca, 0, chunkSize);
    }

    in.close();
    out.flush();

    return;
  }

  /**
   * break the theText into a plausible description of about 300 characters
   */

  public static String getDescription(String theText)  {

    return  getDescription(theText, 300);
  }

  public static String getDescription(String theText, int maxlen)  {

  	if (theText == null)  {

  		return  null;
  	}  else if (theText.length() == 0)  {

  		return  "";
  	}  else  {

    	String theDescription = null;
    	// len is the cut target: the last index, capped at maxlen.
    	int len = theText.length() - 1;
    	boolean bDescDone = false;

    	if (len > maxlen)  {

    		len = maxlen;
    	}

    	//scan forward for closing punctuation "."
    	int dStop = len;
    	// This looks up to 49 chars past len for a '.'. dStop is advanced past the match, so the
    	// cut keeps the period. For example, with maxlen 300 and a '.' at 320, the first 321 chars
    	// are returned.
    	while (!bDescDone && dStop < theText.length() && dStop < (len + 50))  {

    		if (theText.charAt(dStop) == '.')  {

    			bDescDone = true;
    		}

    		dStop++;
    	}

    	//naive approach = get it done soonest!

    	if (bDescDone)  {

        theDescription  = theText.substring(0,dStop);
        return  theDescription;
    	}

    	dStop = len;
    	// The loop steps one past the match, hence the +2 below. For example, a '.' at 280 leaves
    	// dStop 279 and cuts at 281.
    	while (!bDescDone && dStop >= 0 && dStop > (len - 50))  {

    		if (theText.charAt(dStop) == '.')  {

    			bDescDone = true;
    		}

    		dStop--;
    	}

    	//naive approach = get it done soonest!

    	if (bDescDone)  {

        theDescription  = theText.substring(0,dStop+2);
        return  theDescription;
    	}

    	//nothing back further, try white space

    	dStop = len;
    	// The ++ below puts the cut just before the whitespace found. If there is none, the cut
    	// falls at len + 1, keeping index len.
    	while (!bDescDone && dStop >= 0 && dStop > (len - 30))  {

    		if (Character.isWhitespace(theText.charAt(dStop)))  {

    			bDescDone = true;
    		}

    		dStop--;
    	}

    	if (!bDescDone)  {

    		dStop = len+1;
    	}  else  {

        dStop++;
    	}

    	theDescription  = theText.substring(0,dStop);
    	// "...." is appended only when no period was found.
    	theDescription += "....";

    	return  theDescription;
  	}
  }

  //scan a text file and return it as a String for non-gui use

	public static String textFile(String fileName)  {

		return  textFile(fileName, "utf-8");
	}

  public static String textFile(String fileName, String encoding)  {

    StringBuilder sText = new StringBuilder(1024);

    // Catch errors in I/O if necessary; the file is closed on them too.
    try (FileInputStream fis = new FileInputStream(fileName)) {

      BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));

      for(String line = br.readLine(); line != null; line = br.readLine())  {

			  // readLine strips line terminators, so every line, the last included, ends in "\n",
			  // and CRLF becomes LF.
			  sText.append(line + "\n");
      }

    } catch (IOException ioe)  {

      // On error the text read so far is returned, not null.
      logger.error("could not read text file " + fileName);
    }

    return  sText.toString();
  }

  /**
   * unquote by stripping off leading/trailing single or double quote
   */

  public static String unquote(String s)  {

    // s must be non-empty. Each end is stripped independently, so "'abc\"" gives abc, and a lone
    // "'" is returned unchanged.
    int start = 0;
    int end = s.length();

    if (s.charAt(0) == '\''|| s.charAt(0)== '"')  {

      start = 1;
    }

    if (s.charAt(end-1) == '\''|| s.charAt(end-1) == '"')  {

      end--;
    }
    if (start <= end)  {
      return  s.substring(start,end);
    }  else  {
      return  s;
    }
  }

  /**
	 * cache a file from a url, sending its last modification date when it already exists
	 * @return -2 plus the number of bytes written, 0 if not modified, -1 if fewer than minSize bytes
	 *         are available, -2 if the download failed, otherwise the negated http status
	 */

	public static long cacheFilefromURL(File f, String url, int minSize)  {

		HTTPStream in = null;
		// Byte counts are added on top of -2, so 1000 bytes give 998. Exceptions give -2.
		long bResult = -2;

		try  {

			if (f.exists())  {
				// The English locale keeps day and month names valid in the header whatever the
				// default locale is.
				SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale("en"));
				rfc822.setTimeZone(TimeZone.getTimeZone("GMT")); // HTTP dates are in GMT
				String lastModified = rfc822.format(new Date(f.lastModified()));

				Pattern pattern = null;

				in = new HTTPStream(url, lastModified, pattern);

			}  else  {

				in = new HTTPStream(url);
			}
			
			if (in != null)  {
				
				if (in.getStatus() == HttpURLConnection.HTTP_OK)  {
					
          OutputStream out = null;
          int chunkSize = 16384;
          if (minSize > 0)  {

            chunkSize = minSize;
          }
          // The buffer is sized to minSize and filled before the check, since one read may return
          // only part of what the server sends.
          byte[] ba = new byte[chunkSize];
          int bytesRead = in.read(ba, 0, chunkSize);
          int n = bytesRead;
          while (n > 0 && bytesRead < chunkSize)  {
            n = in.read(ba, bytesRead, chunkSize - bytesRead);
            if (n > 0) bytesRead += n;
          }
          // The file is opened only after this check, so a short response does not truncate an
          // existing cached copy.
          if (minSize <= 0 || (minSize > 0 && bytesRead >= minSize))  {

            // Written beside f and moved over it only when complete, so a broken download leaves
            // the cached copy as it was.
            File part = new File(f.getPath() + ".part");
            try  {
              out = new FileOutputStream(part);

              while (bytesRead >= 0)  {

                bResult += bytesRead;
                out.write(ba, 0, bytesRead);
                bytesRead = in.read(ba, 0, chunkSize);
              }

              out.flush();
              out.close();
              Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }  finally  {
              if (out != null)  {
                out.close();
              }
              part.delete();
            }

          }  else  {
            bResult = -1;
          }
          
				}  else if (in.getStatus() == HttpURLConnection.HTTP_NOT_MODIFIED)  {
					
					bResult = 0;
				}  else  {
					
					// For example, a 404 status returns -404. No connection (-1 or -2) is a failure, -2.
					bResult = in.getStatus() < 0 ? -2 : -1 * in.getStatus();
				}

			}

		} catch (Exception e)  {
			
			logger.error("could not cache file " + f.getAbsolutePath() + " from " + url, e);
			bResult = -2;
			
		} finally {
			
			if (in != null)  {
				
				try  {
					in.close();
					
				} catch (Exception e) {}
			}
		}

		return  bResult;
	}


}
