package com.zenlenor.contentmaster;

/**
 * Instantiate an InputURL object. Accepted forms of URLs:
 * <ul>
 *  <li> C:\path\file 
 *  <li> file://C:\path\file 
 *  <li> http:// 
 *  <li> https:// 
 *  <li> ftp:// 
 *  <li> sftp:// 
 *  <li> cmds:// 
 * </ul>
 *
 * Note: API uses MS Windows-style file pathnames specified with forward (/) or backward (\) slash as a separator. 
 */
public class InputURL extends Input {
	
	/**
	 * Create InputURL object from string
	 *
	 * @param url the URL string
	 */
    public InputURL(String url) {
    	req = "URL(\"" + url + "\")";
    }

	/**
	 * Instantiate an InputURL object with associated user credentials. Accepted forms of URLs:
	 * <ul>
	 *  <li> C:\path\file 
	 *  <li> file://C:\path\file 
	 *  <li> http:// 
	 *  <li> https:// 
	 *  <li> ftp:// 
	 *  <li> sftp:// 
	 *  <li> cmds:// 
	 * </ul>
	 *
	 * Note: API uses MS Windows-style file pathnames specified with forward (/) or backward (\) slash as a separator.  
	 *
	 * @param url URL string
	 * @param username user name
	 * @param password password
	 */
    public InputURL(String url, String username, String password) {
    	// Credentials are placed inside the quoted AuthorizationInfo(...) text after the URL, each
    	// backslash and double quote escaped by a backslash.
    	username = username.replace("\\", "\\\\").replace("\"", "\\\"");
    	password = password.replace("\\", "\\\\").replace("\"", "\\\"");
    	req = "URL(\"" + url + "\");authorization=AuthorizationInfo(\"" 
    		   + username + "\",\"" + password + "\")";
    }
    
}
