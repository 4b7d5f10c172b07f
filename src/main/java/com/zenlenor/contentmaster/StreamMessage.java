package com.zenlenor.contentmaster;

/**
 * StreamMessage represents the Output Message for a StreamerSession, including 
 * the main output message and multiple output messages 
*/
public class StreamMessage {

    private byte[] output = null;
    private Status status;
    
    /**
     * Stays null when no additional ports were requested for the session.
     */
    private AdditionalOutput[] m_additionalOutputs = null;
    
    /**
     * This function returns the status of the last buffer that was invocated.
     */    
    public Status getStatus() {
        return status;
    }
    
    
    /**
     * This function returns main output in an array of bytes.<br>
     * This function can be used to get the main output if an OutputBuffer
     * was supplied in the StreamerSession. This function returns null if a 
     * different OutputFormat was specified.
     */    
    public byte[] getOutput() {
        return output;
    }
    
    /**
    * This function returns the additional output ports in the StreamMessage
    * object 
    */
    public AdditionalOutput[] getAdditionalPorts(){
        return m_additionalOutputs;
    }
    
    /**
    * This function returns an additional output port in the StreamMessage
    * object 
    * @param PortName Name of the port
    * @return The Output of the named port, or null if there is none
    */
    public Output getAdditionalOutputPort(String PortName){
        
        // Names are compared with exact equals() and the first match wins. Returns null both when
        // there are no ports and when the name is not found.
        if(m_additionalOutputs == null)
            return null;
        int len = m_additionalOutputs.length;
        for(int i = 0; i < len; i ++){
            if(m_additionalOutputs[i].getName().equals(PortName)){
                return m_additionalOutputs[i].getOutputPort();
            }
        }
        return null;
    }

    /**
     * Messages built through this constructor never carry additional outputs.
     */
    public StreamMessage(byte[] buff, Status stat) {
        output = buff;
        status = stat;
        m_additionalOutputs = null;
    }

    /**
     * The session passes one AdditionalOutput per requested port, in the order the ports were
     * requested.
     */
    StreamMessage(byte[] buff, Status stat, AdditionalOutput[] ao) {
        output = buff;
        status = stat;
        m_additionalOutputs = ao;
    }
}
