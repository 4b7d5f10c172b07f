/*
 * Loads the brand name and brand install path once per process from cminfo.xml in the home
 * directory reported by OSEnv. The constructor reads the file with loadXML and takes each
 * element's text with getXMLElement. A missing or unreadable file leaves both values empty and
 * isValid false. A file that lacks either element makes construction throw a fatal CMException.
 */
package com.zenlenor.contentmaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CMInfo {
    //CMInfo singleton
    public static final String FILE_NAME = "cminfo.xml";
    public static final String BRAND_NAME = "BrandName";
    public static final String INSTALL_PATH = "BrandInstallPath";

    private static CMInfo _theInstance = null;

    private boolean _bIsValid = false;
    private String _strBrandName = "";
    private String _strBrandInstallPath = "";

    /**
     * Synchronized so that concurrent first calls build a single instance. If the constructor
     * throws, nothing is stored and the next call tries again.
     */
    public static synchronized CMInfo instance() throws CMException
	{
		if (_theInstance == null)
			    _theInstance = new CMInfo();
        return _theInstance;
    }

    public boolean isValid() {
		return _bIsValid;
	}

    public String get_BrandName() {
		return _strBrandName;
	}

    public String get_BrandInstallPath() {
		return _strBrandInstallPath;
	}

    private CMInfo() throws CMException	{
        String home = OSEnv.instance().getCmHome();
        String xml = loadXML(home + File.separator + FILE_NAME);
        if (xml == null) {
            return;
        }
        _strBrandName = getXMLElement(xml, BRAND_NAME);
        if (_strBrandName == null || _strBrandName.length() == 0)
            throw new CMException(
                Status.FATAL_ERROR,
                "Please reinstall the product");
        _strBrandInstallPath = getXMLElement(xml, INSTALL_PATH);
        if (_strBrandInstallPath == null || _strBrandInstallPath.length() == 0)
            throw new CMException(
                Status.FATAL_ERROR,
                "Please reinstall the product");
	    _bIsValid = true;
    }

    /**
     * Uses a text search, not an XML parser. It returns the trimmed text between the first '>'
     * after "<name" and the next "</name", so "<BrandName a='1'> X </BrandName>" gives "X". Any
     * missing piece gives an empty string.
     */
    private String getXMLElement(String xml, String elementName)	{
        String openTag = "<" + elementName;
        int openPos = xml.indexOf(openTag);
        if (openPos < 0)
            return "";
        int openEndPos = xml.indexOf('>', openPos);
        if (openEndPos < 0)
            return "";
        String closeTag = "</" + elementName;
        int closePos = xml.indexOf(closeTag, openEndPos+1);
        if (closePos < 0)
            return "";
        return xml.substring(openEndPos+1, closePos).trim();
    }

    /**
     * Joins lines without their line breaks. Any IOException, including a missing file, gives
     * null.
     */
    private String loadXML(String fileName)	{
        try	{
            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(fileName);
            try (BufferedReader breader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
                String line;
                while ((line = breader.readLine()) != null)
                    buffer.append(line);
                return buffer.toString();
            }
         }
    	catch (IOException ex) { // FileNotFoundException, UnsupportedEncodingException
            return null;
        }
    }
}
