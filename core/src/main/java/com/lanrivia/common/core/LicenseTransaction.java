/*
 * Builds a URL-encoded form body from user, hardware and software details, posts it over HTTP to a
 * URL, and follows redirect tags in the reply for up to five round trips before the final reply
 * can be parsed as key=value pairs. Callers construct it with a URL, add data through addUserInfo,
 * addHardwareInfo, addSoftwareInfo, addFormData or setRawFormData, and then call process.
 * Afterwards, getResponse, getResponseFormData, getErrorMessage and getErrorResponse report the
 * outcome. Opening, sending and reading record checked I/O failures in the shared error message
 * field instead of throwing them. The static writeEmail methods write the same kinds of details as
 * one key=value line each to a PrintWriter.
 */
package com.lanrivia.common.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class LicenseTransaction {
 // ---- Keys used throughout the add on ---
     private static final String HWADDR1         = LicenseUtil.decode("ZUCSNPNPKMYJXE"); 
     private static final String HWADDR2         = LicenseUtil.decode("ZUCSNPNPKMYJYE"); 
     private static final String HWADDR_TRACE    = LicenseUtil.decode("ZUCS7Q2PGKGJGG"); 
     private static final String PLATFORM_VERSION= LicenseUtil.decode("7U0TMQ4PNMVJWGPEXBAAN8M684C290"); 
     private static final String PLATFORM_PRODUCT= LicenseUtil.decode("7U0TMQ4PNMVJWGPERBQAJ856M402F0"); 
     private static final String PLATFORM_NL     = LicenseUtil.decode("7U0TMQ4PNMVJWGPEPBJ9"); 
     /**
      * REMOTE_NAME, REMOTE_DESCRIPTION and REMOTE_HWADDR are prefixes to which the hardware
      * methods append a 1-based counter, giving keys such as RemoteName1 and RemoteName2.
      */
     private static final String REMOTE_NAME     = "RemoteName" ; 
     private static final String REMOTE_DESCRIPTION=LicenseUtil.decode("9UTTZRZP2MJJGFEETC8AN8A6F4H2408Y5W"); 
     private static final String REMOTE_HWADDR  = LicenseUtil.decode("9UTTZRZP2MJJMF0D9A9A78K6"); 
     private static final String REDIRECT_TAG   = LicenseUtil.decode("RURT6RTP4MEHYGJEPCKA27K6441240BYWWSU7S"); 
  //------------------------------------------------
  private static final String[] LICENSE_FILE_KEYS = {LicenseFile.NAME_KEY,
      LicenseFile.COMPANY_KEY, LicenseFile.PHONE_KEY, LicenseFile.EMAIL_KEY,
      LicenseFile.TITLE_KEY, LicenseFile.ADDRESS_KEY, LicenseFile.CITY_KEY,
      LicenseFile.STATE_KEY, LicenseFile.ZIPCODE_KEY, LicenseFile.COUNTRY_KEY,
      LicenseFile.EMAIL_INFO_KEY, LicenseFile.MACHINE_DESCRIPTION_KEY,
      LicenseFile.INTEREST_AREA_KEY, LicenseFile.LEARN_ABOUT_KEY};

     /**
      * System properties whose values are sent by the software-info methods, each under its own
      * property name as the key.
      */
     private static final String[] SYSTEM_PROPERTY_KEYS = new String[] {
         LicenseUtil.decode("5V7T2PYPGKTJGG"),
         LicenseUtil.decode("5V7T2PJN0MGJKG"),
         LicenseUtil.decode("5V7T2P6PMMYJXGJEPCKA"),
         LicenseUtil.decode("0VPS8RJNYJ2JGGQEBCMAN8"),
         LicenseUtil.decode("0VPS8RJNYJ2JGGUETCEAJ8F6")};	
  	 /**
  	  * System property whose value is appended in parentheses to the machine description in
  	  * addUserInfo.
  	  */
  	 private static final String SYSTEM_USER_NAME = LicenseUtil.decode("BV7TRR2PYJUJCFPECC");
  
  
  /**
   * The unknown-host, connect, internal-server-error and open-response messages are used as
   * prefixes with the exception text appended, and the page-not-found message is followed by the
   * URL.
   */
  private static final String WORK_MSG_WEB_TRANSACTION = LicenseUtil.decode("EUTTNQKK3KYJCFQETC6968N684C2909W7U5S");
  private static final String WORK_MSG_CONNECTING = LicenseUtil.decode("UU3T0RYPMMGJYGJENCCAK6H4F2");
  private static final String WORK_MSG_WAITING = LicenseUtil.decode("EUPSVR4PRMUJJGBBDCMAN833H422E09Y6W3U6SQQZKXHVF");
  private static final String WORK_MSG_SENDING = LicenseUtil.decode("AUTT0RNPRMUJJGBBBC69Q825F2D0BY");
  private static final String ERR_MSG_OPERATION_CANCELED = LicenseUtil.decode("6U4TRR2PGK0JMGRENC776825D402005YWWTUPPMP8NGG0HWFDDRB");
  private static final String ERR_MSG_OPEN_CONN_FAILED = LicenseUtil.decode("XUPSVRWPMMHJDDWEPC77J8H644B2XXWY6W3U1SQQKN1KNHSFPD");
  private static final String ERR_MSG_UNKNOWN_HOST = LicenseUtil.decode("CU2TXRYPXM3JSGBBFCMAP8N6U2ZZ");
  private static final String ERR_MSG_CONNECT_EXCEPTION = LicenseUtil.decode("UU3T0RYPMMGJYGBBCCWA6866F4H2408Y5WHSPP");
  private static final String ERR_MSG_INTERNAL_SERVER_ERROR = LicenseUtil.decode("0U2T6RPP0MUJCFNE99RA88K6N422D0VVWW7U5S0Q1N9HEE");
  private static final String ERR_MSG_OPEN_RESPONSE_FAILED = LicenseUtil.decode("XUPSVRWPMMHJDDWEPC77J8H644B2XXBYWW8U3S0QXN0KHHCCUDTBP97714B3RZWW");
  private static final String ERR_MSG_READ_RESPONSE_FAILED = LicenseUtil.decode("WUCTPRPPYM0JMGRENC77N8660312407YYWRR5SQQ2NXKUHRFUDBB");
  private static final String ERR_MSG_TRANSACTION_TIMED_OUT = LicenseUtil.decode("BU6TMQYP1MEHEGWEGCMAH833K46280YYVWRR2S6Q3N");
  private static final String ERR_MSG_FAILED_TO_FIND_PAGE = LicenseUtil.decode("XUPSVRWPMMHJDDWEPC7798A6D412XX9YSVWUSSDNJJ");
  /**
   * URL for the next connection; process overwrites it with each redirect target, so the
   * constructor's value is lost after a redirect.
   */
  private String _urlSpec;
  /**
   * Stays null until the first non-empty value is added; while it is null, sendData writes nothing
   * and leaves the request method unchanged.
   */
  private StringBuffer _formData;
  /**
   * Cleared before each round trip, so a failed send or read leaves it null.
   */
  private String _response;
  private String _errorMessage;
  /**
   * Body of the error stream, kept only when it was readable and was not the page-not-found page.
   */
  private String _errorResponse;
  
  public LicenseTransaction(String s) {
    _urlSpec = s;
  }
  
  public String getResponse() {
    return _response;
  }
  
  /**
   * Splits the response at '=' and '&'. Values pass through LicenseUtil.urlDecode but keys do not.
   * For "a=1&b=2", the first pass takes key a and value text 1, then startIndex moves past the '&'
   * to key b.
   */
  public Map getResponseFormData() {
  	Map result = new HashMap();
    if (_response == null)
      return result;
    int startIndex = 0;
    while (true) {
    	int valueStartIndex = _response.indexOf('=', startIndex);
      // Parsing ends when no '=' remains, so any trailing text without '=' is dropped.
      if (valueStartIndex == -1)
        return result;
      String key = _response.substring(startIndex, valueStartIndex);
      startIndex = valueStartIndex + 1;
      int ampersandIndex = _response.indexOf('&', startIndex);
      // The last pair runs to the end of the string.
      if (ampersandIndex == -1)
        ampersandIndex = _response.length();
      String value = LicenseUtil.urlDecode(_response.substring(startIndex, ampersandIndex));
      // A repeated key overwrites the earlier value.
      result.put(key, value);
      startIndex = ampersandIndex + 1;
    }
  }
  
  public String getErrorMessage() {
    return _errorMessage;
  }
  
  public String getErrorResponse() {
    return _errorResponse;
  }
  
  /**
   * Replaces anything built so far. The string is sent as given, without encoding, and later
   * addFormData calls append to it after '&'.
   */
  public void setRawFormData(String data) {
    _formData = new StringBuffer(data);
  }
  
  /**
   * Each entry goes through addFormData in the map's iteration order; a non-String key or value
   * makes the cast throw ClassCastException.
   */
  public void setFormData(Map formData) {
  	for (Iterator iter = formData.entrySet().iterator(); iter.hasNext(); ) {
  		Map.Entry entry = (Map.Entry)iter.next();
      addFormData((String)entry.getKey(), (String)entry.getValue());
    }
  }
  
  public void addFormData(String key, String value) {
    // An empty key throws, but an empty or null value is skipped silently, so optional fields
    // never send key= with nothing after it.
    if ((key == null) || (key.length() == 0))
      throw new IllegalArgumentException("Invalid form data key");
    if ((value == null) || (value.length() == 0))
      return;
    // The first pair starts the buffer and each later pair is preceded by '&', giving k1=v1&k2=v2
    // with both sides URL-encoded.
    if (_formData == null)
      _formData = new StringBuffer(100);
    else
      _formData.append('&');
    _formData.append(LicenseUtil.urlEncode(key));
    _formData.append('=');
    _formData.append(LicenseUtil.urlEncode(value));
  }
  
  public void addUserInfo() {
  	LicenseFile licenseFile = LicenseFile.getInstance();
    for (int i = 0; i < LICENSE_FILE_KEYS.length; i++) {
    	String key = LICENSE_FILE_KEYS[i];
    	String value = licenseFile.getValue(key);
      // A non-empty site code replaces the machine description, and the user name property is then
      // appended. For example, site code X and user bob give "X (bob)".
      if (key.equals(LicenseFile.MACHINE_DESCRIPTION_KEY)) {
      	String s = licenseFile.getValue(LicenseFile.SITE_CODE_KEY);
        if (s.length() > 0)
          value = s;
        value = value + " (" + System.getProperty(SYSTEM_USER_NAME) + ")";
      }
      addFormData(key, value);
    }
  }
  
  public void addHardwareInfo(LicenseRemoteMachine[] remoteMachines) {
  	// Sends the first hardware address and, when there are several, also the last one.
  	String[] hwAddrs = LicenseFile.getInstance().getHardwareAddresses();
    addFormData(HWADDR1, hwAddrs[0]);
    if (hwAddrs.length > 1)
      addFormData(HWADDR2, hwAddrs[hwAddrs.length - 1]);
    if (remoteMachines != null) {
    	int remoteIndex = 0;
      for (int i = 0; i < remoteMachines.length; i++) {
      	LicenseRemoteMachine lrm = remoteMachines[i];
        // Machines without an address are skipped and use no number. With three machines where the
        // second has no address, the keys end in 1 and 2.
        if (lrm.getAddress() != null) {
        	remoteIndex++;
          addFormData(REMOTE_NAME + remoteIndex, lrm.getName());
          addFormData(REMOTE_DESCRIPTION + remoteIndex, lrm.getRemark());
          addFormData(REMOTE_HWADDR + remoteIndex, lrm.getAddress());
        }
      }
    }
    // The trace is added only when it is non-empty.
    String s = LicenseHardwareAddress.getTrace();
    if (s != null && s.length() > 0)
      addFormData(HWADDR_TRACE, s);
  }
  
  public void addSoftwareInfo() {
    addFormData(PLATFORM_PRODUCT, LicenseInfo.getIDEFullName());
    addFormData(PLATFORM_VERSION, LicenseInfo.getIDEVersionString());
    addFormData(PLATFORM_NL, LicenseInfo.getIDENL());
    for (int i = 0; i < SYSTEM_PROPERTY_KEYS.length; i++) {
    	String key = SYSTEM_PROPERTY_KEYS[i];
      // An unset property gives null, which addFormData skips.
      addFormData(key, System.getProperty(key));
    }
  }
  
  void setErrorMessage(String msg) {
    _errorMessage = msg;
  }
  
  /**
   * Each round trip opens a connection, sends the form data and reads the body, one progress unit
   * per step. Every hop posts the same form data. Returns false on the first failure, with the
   * reason in getErrorMessage where one was recorded.
   */
  public boolean process(IProgressMonitor monitor) {
  	monitor.beginTask(WORK_MSG_WEB_TRANSACTION, 3);
    try {
      for (int i = 0; i < 5; i++) {
      	HttpURLConnection uc = openConnection(new SubProgressMonitor(monitor, 1));
        if (uc == null)
          return false;
        _response = null;
        try {
          if (!sendData(uc, new SubProgressMonitor(monitor, 1)))
            return false;
          _response = getResponse(uc, new SubProgressMonitor(monitor, 1));
        } finally {
          // Disconnecting in finally releases the connection even when sending fails or reading
          // throws.
          uc.disconnect();
        }
        if (_response == null)
          return false;
        // extractValue returns the text between the redirect tag's opening and closing forms; null
        // means the response is final.
        String s = extractValue(_response, REDIRECT_TAG);
        if (s == null)
          return processResponse();
        _urlSpec = s;
      }
      // Reached only when all five responses were redirects. The fifth target is stored in
      // _urlSpec but never contacted, and the last response is processed.
      return processResponse();
    } finally {
      monitor.done();
    }
  }
  
  private HttpURLConnection openConnection(IProgressMonitor monitor) {
  	// new URL throws MalformedURLException, which is an IOException, so a bad URL is reported the
  	// same way as an open failure; openConnection itself does not contact the server.
  	monitor.beginTask(WORK_MSG_CONNECTING, 1);
    try {
      URL url = new URL(_urlSpec);
      return (HttpURLConnection)url.openConnection();
    } catch (IOException e) {
      ProductLog.logError(e);
      setErrorMessage(ERR_MSG_OPEN_CONN_FAILED);
      return null;
    } finally {
      monitor.done();
    }
  }
  
  private boolean sendData(HttpURLConnection uc, IProgressMonitor monitor) {
  	monitor.beginTask(WORK_MSG_SENDING, 1);
    try {
      // With no form data, the request is left as it is and reported as sent.
      if (_formData == null)
        return true;
      OutputStream out = null;
      try {
        // POST and output must be set before getOutputStream, which is where the connection is
        // made. That is why unknown-host and refused-connection errors surface here.
        uc.setRequestMethod("POST");
        uc.setDoOutput(true);
        out = uc.getOutputStream();
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out));
        pw.write(_formData.toString());
        pw.flush();
        return true;
      } catch (UnknownHostException e) {
        setErrorMessage(ERR_MSG_UNKNOWN_HOST + e.getMessage());
      } catch (ConnectException e) {
        setErrorMessage(ERR_MSG_CONNECT_EXCEPTION + e.getMessage());
      } catch (IOException e) {
        ProductLog.logError(e);
        setErrorMessage("Failed to send information: " + e.getMessage());
      } finally {
        try {
          // Errors from close are only logged, so they never change the result.
          if (out != null)
            out.close();
        } catch (IOException e) {
          ProductLog.logError(e);
        }
      }
    } finally {
      monitor.done();
    }
    // Reached only after one of the catch blocks, each of which set the error message.
    if (getErrorMessage() != null)
      ProductLog.logInfo(getErrorMessage());
    return false;
  }
  
  /**
   * Read the response from the server. This may return null if the response can
   * not be read.
   */
  private String getResponse(HttpURLConnection uc, IProgressMonitor monitor) {
  	monitor.beginTask(WORK_MSG_WAITING, 40);
    InputStream in = null;
    try {
      // getInputStream throws for HTTP error statuses; the message is recorded and reading falls
      // back to the error stream below.
      try {
        in = uc.getInputStream();
      } catch (UnknownHostException e) {
        setErrorMessage(ERR_MSG_UNKNOWN_HOST + e.getMessage());
      } catch (ConnectException e) {
        setErrorMessage(ERR_MSG_CONNECT_EXCEPTION + e.getMessage());
      } catch (IOException e) {
        String msg = e.getMessage();
        // Matches the text HttpURLConnection puts in its IOException message for status 500.
        if (msg != null && msg.indexOf("HTTP response code: 500") != -1)
          setErrorMessage(ERR_MSG_INTERNAL_SERVER_ERROR + msg);
        else
          setErrorMessage(ERR_MSG_OPEN_RESPONSE_FAILED + msg);
      }
      String result = null;
      if (in != null)
        result = readResponse(in, monitor);
      if (result != null)
        return result;
      // getErrorStream returns null when there is no error body, and readResponse turns that into
      // null.
      result = readResponse(uc.getErrorStream(), monitor);
      if (result != null) {
        ProductLog.logInfo(result);
        // A page-not-found body becomes a URL error message; any other error body is kept for
        // getErrorResponse.
        if (result.indexOf("<title>The page cannot be found</title>") != -1)
          setErrorMessage(ERR_MSG_FAILED_TO_FIND_PAGE + _urlSpec);
        else
          _errorResponse = result;
      }
      if (getErrorMessage() != null)
        ProductLog.logInfo(getErrorMessage());
      // This path always returns null, even when an error body was captured, so process stops.
      return null;
    } finally {
      monitor.done();
    }
  }
  
  /**
   * Read the response from the server. This may return null if the response can
   * not be read.
   */
  private String readResponse(InputStream in, IProgressMonitor monitor) {
    if (in == null)
      return null;
    // InputStreamReader decodes with the platform default charset.
    BufferedReader br = new BufferedReader(new InputStreamReader(in));
    StringBuffer result = new StringBuffer(100);
    // 5 minute timeout
    int timeoutCounter = 5 * 60;
    try {
      while (true) {
        if (monitor.isCanceled()) {
          setErrorMessage(ERR_MSG_OPERATION_CANCELED);
          return null;
        }
        if (br.ready())
          break;
        if (timeoutCounter == 0) {
          setErrorMessage(ERR_MSG_TRANSACTION_TIMED_OUT);
          return null;
        }
        timeoutCounter--;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {}
        monitor.worked(1);
      }
      while (true) {
      	int c = br.read();
        if (c == -1)
          break;
        result.append((char)c);
      }
      return result.toString();
    } catch (IOException e) {
      ProductLog.logError(e);
      setErrorMessage(ERR_MSG_READ_RESPONSE_FAILED);
      return null;
    } finally {
      try {
        // The stream is closed on every path, including timeout and cancellation.
        in.close();
      } catch (IOException e) {
        ProductLog.logError(e);
      }
    }
  }
  
  /**
   * Always true here. Because process returns this as its overall result, a subclass in the
   * package can override it to check _response.
   */
  boolean processResponse() {
    return true;
  }
  
  /**
   * Writes key=value on one line with no encoding; a null value prints as "null".
   */
  public static void writeEmailFormData(PrintWriter pw, String key, String value) {
    pw.print(key);
    pw.print("=");
    pw.print(value);
    pw.println();
  }
  
  /**
   * Unlike addUserInfo, writes the machine description unchanged and does not skip empty values.
   */
  public static void writeEmailUserInfo(PrintWriter pw) {
  	LicenseFile licenseFile = LicenseFile.getInstance();
    for (int i = 0; i < LICENSE_FILE_KEYS.length; i++) {
    	String key = LICENSE_FILE_KEYS[i];
      writeEmailFormData(pw, key, licenseFile.getValue(key));
    }
  }
  
  /**
   * Uses the same numbering as addHardwareInfo, but wraps each address as HW[...] and passes it
   * through LicenseUtil.encodeAscii; no trace is written.
   */
  public static void writeEmailHardwareInfo(PrintWriter pw, LicenseRemoteMachine[] remoteMachines) {
  	String[] hwAddrs = LicenseFile.getInstance().getHardwareAddresses();
    writeEmailHWAddr(pw, HWADDR1, hwAddrs[0]);
    if (hwAddrs.length > 1)
      writeEmailHWAddr(pw, HWADDR2, hwAddrs[hwAddrs.length - 1]);
    if (remoteMachines != null) {
    	int remoteIndex = 0;
      for (int i = 0; i < remoteMachines.length; i++) {
      	LicenseRemoteMachine lrm = remoteMachines[i];
        if (lrm.getAddress() != null) {
        	remoteIndex++;
          writeEmailFormData(pw, REMOTE_NAME + remoteIndex, lrm.getName());
          writeEmailFormData(pw, REMOTE_DESCRIPTION + remoteIndex, lrm.getRemark());
          writeEmailHWAddr(pw, REMOTE_HWADDR + remoteIndex, lrm.getAddress());
        }
      }
    }
  }
  
  private static void writeEmailHWAddr(PrintWriter pw, String hwAddrKey, String hwAddr) {
    writeEmailFormData(pw, hwAddrKey, LicenseUtil.encodeAscii("HW[" + hwAddr + "]"));
  }
  
  public static void writeEmailSoftwareInfo(PrintWriter pw) {
    writeEmailFormData(pw, PLATFORM_PRODUCT, LicenseInfo.getIDEFullName());
    writeEmailFormData(pw, PLATFORM_VERSION, LicenseInfo.getIDEVersionString());
    writeEmailFormData(pw, PLATFORM_NL, LicenseInfo.getIDENL());
    for (int i = 0; i < SYSTEM_PROPERTY_KEYS.length; i++) {
    	String key = SYSTEM_PROPERTY_KEYS[i];
      // Nothing is skipped here, so an unset property prints as null.
      writeEmailFormData(pw, key, System.getProperty(key));
    }
  }
  
  /**
   * Returns the text between the first <tag> and the next </tag> after it, or null when either tag
   * is missing. For example, "x<a>1</a>" with tag a gives start 1 and end 5, so the substring from
   * index 4 to 5 is "1".
   */
  public static String extractValue(String result, String tagName) {
  	String startTag = "<" + tagName + ">";
    int startIndex = result.indexOf(startTag);
    if (startIndex == -1)
      return null;
    String endTag = "</" + tagName + ">";
    int endIndex = result.indexOf(endTag, startIndex);
    if (endIndex == -1)
      return null;
    return result.substring(startIndex + startTag.length(), endIndex);
  }
}
