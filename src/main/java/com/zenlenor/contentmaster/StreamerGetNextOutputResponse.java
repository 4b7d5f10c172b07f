package com.zenlenor.contentmaster;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * StreamerGetNextOutputResponse is used as a response class for StreamerGetNextOutput.
 * It's objective is to keep the response from the engine in an internal format and 
 * parse it.
 */
public class StreamerGetNextOutputResponse extends ServerResponse {

    private int m_numOutputs;
    
    /**
     *  Constructor. Gets an input stream from the engine and the number of additional
     *  outputs for the streamer that is processed
     */
    StreamerGetNextOutputResponse(InputStream is, short expectedNargs, int noOfAddPorts)
             throws CMException, CMServerRestartException{
        super(is, expectedNargs);
        // One slot for the main output plus one for each additional port.
        m_numOutputs = noOfAddPorts + 1;
    
    }
    //overriden parent's loadData
    protected void loadData()
            throws CMException, CMServerRestartException {
        
        DataInputStream dis = new DataInputStream(getResponseInStream());

        try{
            
            //The summary
            readResponseHeader(dis);
            // getNargs() is only valid once readResponseHeader() has read the header.
            int nArgs = getNargs();
            preparePropertiesArrays(nArgs); //make room for argument properties
            
            // Index 0 holds the status, 1 the main output, and the rest the additional outputs.
            // For example, 2 ports give m_numOutputs 3 and an array of 4.
            prepareDataArrays(m_numOutputs + 1); //make room for the data: status + main output + add-outputs
            checkSanity();
            
            //get the props for each of the args...
            for(int i = 0; i< nArgs; i++){
                readArgProperties(i, dis); 
            }   
            
            //and their data
            //read the status
            //it suppose to be in the first argument
            setDataArray(0, readStreamToBuff(getArgLength(0), dis));
            // Outputs are read in port order after the status, so the stream must supply them in
            // that order.
            for(int i = 0; i<m_numOutputs; i++){
                setDataArray(i+1, readOutBuffData(dis));
            }
            
        }catch(IOException ioe) {
            // Any read failure is reported and then raised as CMServerRestartException rather than
            // as an IOException.
            reportExceptionData(ioe);
            throw new CMServerRestartException(); 
        }
        
    }

}
