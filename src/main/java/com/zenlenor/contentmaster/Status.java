package com.zenlenor.contentmaster;

import java.io.Serializable;

/**
  * 
  * Status represents the status of a service-invocation operation. 
  * The status contains a severity level, and a description of the operation status.
  * 
*/
public class Status implements Serializable {
/**
 * Only SUCCESS and WARNING count as good.
 */
public static int SUCCESS = 1;
public static int WARNING = 2;
public static int ERROR = 3;
public static int FATAL_ERROR = 4;
public static int UNKNOWN_ERROR = 5;

private String buffer;


/**
 * Creates a Status from an XML status buffer.
 */
Status (String statusInfo) {
    buffer = statusInfo;
}


/**
 * The description is inserted unescaped. tag_content() returns only the text up to the first
 * "</description>".
 */
Status (int severity, String description) {
    buffer = "<status>" + 
                "<severity>" + severity + "</severity>" + 
                "<description>" + description + "</description>" +
                "</status>";
}


/**
 * This function returns true if and only if an operation is successfully completed.<br>
 * Returns false if the severity returned in this status is ERROR, FATAL_ERROR or UNKNOWN_ERROR.
 */
public boolean isGood() {
    // severity() throws NumberFormatException when the buffer has no severity tag, because
    // tag_content returns "".
    return severity() < ERROR;
}


/**
 * This function returns the status severity.
 */
public int severity() {
    return Integer.parseInt(tag_content("severity"));
}


/**
 * This function returns the path and file name for the system events log file.
 */
public String logFile() {
    return tag_content("log_file");
}


/**
 * This function returns the path of the system events log file.
 */
public String logDirectory() {
    String logFile = logFile();

    if ( (logFile.length() == 0) || logFile.equals("file://") || logFile.equals("file://Events.cme") )
          return "";

    return logFile.substring( "file://".length(),
                              logFile().length() - "/Events.cme".length() );
}


/**
 * This function returns a description of the operation status.
 */
public String  description() {
    return tag_content("description");
}


/**
 * This function returns the status as an unparsed XML string.
 */
public String  asXML() {
    return buffer;
}


/**
 * Returns the text between the first opening tag and the next closing tag after it. There is no
 * handling of nesting or attributes. Returns "" when either tag is missing.
 */
private String tag_content(String tag) {
    String ret = "";
    String stag = "<" + tag + ">";
    String etag = "</" + tag + ">";
    int start = buffer.indexOf(stag);

    if ( start != -1 ) {
        start += stag.length();
        int end = buffer.indexOf(etag, start);
        if ( end != -1 )
            ret = buffer.substring(start, end);
    }

    return ret;
}

}
