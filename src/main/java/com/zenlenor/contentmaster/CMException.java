/*
 * Checked exception that wraps a Status and forwards its severity, log file, log directory,
 * description and XML form through two sets of accessors.
 */
package com.zenlenor.contentmaster;

public class  CMException extends Exception {
    CMException(Status st) {	m_st = st; }

    CMException(int severity, String description) {
        m_st = new Status(severity, description);
    }

    public int getSeverity() {
        return m_st.severity();
    }
    
    public String getLogFile() {
    	String log_file_url = m_st.logFile();
    	String log_file_path = "";
    	if (log_file_url.length() > 0) {
    		int offset = "file://".length();
    		log_file_path = log_file_url.substring(offset, log_file_url.length());
    	}
        return log_file_path;
    }
    
    public String getLogFileAsURL() {
        return m_st.logFile();
    }
    
    public String getLogDirectory() {
        return m_st.logDirectory();
    }
    
    public String getDescription() {
        return m_st.description();
    }

    public String getAsXML() {
        return m_st.asXML();
    }

    /**
     * When no status is held, prints a note to standard output and still returns null.
     */
    public Status getStatus() { 
    	if (m_st == null) System.out.println("Null status");
    	return m_st; 
    }
    
    public int severity() {	return m_st.severity(); }
    public String logFile() { return m_st.logFile(); }
    public String logDirectory() { return m_st.logDirectory(); }
    public String description() { return m_st.description(); }
    public String asXML() { return m_st.asXML(); }
    
    private Status m_st;
    
    @SuppressWarnings("unchecked")
	private Object m_input;

    @SuppressWarnings("unchecked")
	private Object m_output;

    /**
     * Severity codes that getSeverity results can be compared against.
     */
    public static int	ERROR 		 = 	3;   // Error
    public static int	FATAL_ERROR  =	4;   // Fatal Error
    public static int	UNKNOWN_ERROR =	5;   // unknown error (the program crashed?) 
}
