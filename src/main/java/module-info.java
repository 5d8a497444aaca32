/**
 * Declares the library modules needed, exports the API packages, and opens commsInterface and
 * jalneLin for reflective access.
 */
module qcinterface {
	 requires java.base;
	 requires java.logging;
	 requires jakarta.xml.bind;
	 requires com.fazecast.jSerialComm;
	 requires javax.jmdns;
	 
	 requires org.slf4j; 
	 requires net.codecrete.usb; 
	 
	 exports commandBase;
	 exports commsInterface;
	 exports lanviTra;
	 exports jalneLin;
	 exports device;
	 exports Quarch;
	 exports Scan;
	 
	 opens commsInterface;
	 opens jalneLin;
}
