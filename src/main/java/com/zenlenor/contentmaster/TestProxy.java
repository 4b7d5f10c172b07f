package com.zenlenor.contentmaster;

import java.util.Hashtable;

/**
 * Implementation of a proxy interface for third party test tools
 */

class TestProxy extends BaseTestProxy {

    /**
     * modifyConfigurationAndRestart checks this for null.
     */
    Client _client;
    Hashtable _htParams;

     /**
        * Constructor
        */
    TestProxy() {
        // Values are read back as Strings, so every configuration value used here must be a
        // String.
        _htParams = ParserEngine.getConfigurationParams();
        _client = Client.getClientInstance();
    }



    private String getSetupParam(String key)
    {
        // Returns null for a missing key.
        return (String)_htParams.get(key);
    }


    /**
     * Returns the ContentMaster Home directory
     * @return The path of Content Master's home directory
     */    
    public String getCMHome()
    {
        return getSetupParam("IFCONTENTMASTER_HOME");
    }

    
    /**
     * Returns the service DB directory
     * @return The path of the service DB 
     */    
    public String getServiceDBPath()
    {
        return getSetupParam("BasePath");
    }


    /**
     * Reports failure as false instead of throwing, both when there is no client and when the
     * change fails.
     */
    public boolean modifyConfigurationAndRestart(Hashtable  rawparams)
    {
       if (_client == null)
            return false;
       try{ 
            _client.changeConfigurationAndRestart(rawparams);
            return true;
       }catch(CMException cme){
            return false;
       }
       
    }

    
    /**
     * Sets number of threads the server will use for invocations
     * @param tnum The thread number to set
     */    
    public void setServerThreads(int tnum)
        throws CMException
    {
        _client.setServerThreads(tnum);
    }

    
    /**
     * Checks if Client is running in a Server mode
     * @return  True if Client is running in server mode, 
     * false if Client executes outside a server
     */    
    public boolean isServerMode()
    {
        // Requires the Invocation key, otherwise a NullPointerException is thrown. The match
        // against "Server" is exact and case-sensitive.
        return getSetupParam("Invocation").equals("Server");
    }

    
    /**
     * Sets restart parameters
     * @param ThpSize Size of the thread pool
     * @param ResTime Time for restart
     * @param ResRetry Max number of restart attempts
     * @param StopAfter Value for the StopAfter setting
     */    
    public void setRestartParams(int ThpSize, int ResTime, int ResRetry, int StopAfter)
        throws CMException
    {
        Hashtable HT = new Hashtable();
        // Values are sent as decimal strings, e.g. 8 becomes "8".
        HT.put("ThreadPoolSize",Integer.toString(ThpSize));
        HT.put("RestartTimeout",Integer.toString(ResTime));
        HT.put("RestartRetries",Integer.toString(ResRetry));
        HT.put("StopAfter",Integer.toString(StopAfter));

        // Unlike modifyConfigurationAndRestart, a CMException from the restart propagates to the
        // caller.
        _client.changeConfigurationAndRestart(HT);
    }

    
    /**
     * Returns the log's path
     * @return The path of the log
     */    
    public String getLogPath()
    {
        return getSetupParam("LogLocation");
    }



    
    /**
     * Runs ContentMaster in-process
     */    
    public void runInProc()
    {
        ParserEngine.runInProcMode();
    }

    
    /**
     * Executes ContentMaster as a Server
     */    
    public void runServerMode()
    {
        ParserEngine.runServerMode();
    }

}
