module qcinterface {
	 requires java.base;
	 requires java.logging;
	 requires jakarta.xml.bind;
	 requires com.fazecast.jSerialComm;
	 requires javax.jmdns;
	 
	 requires qcommon;
	 requires org.slf4j; 
	 requires net.codecrete.usb; 
	 
	 exports commandBase;
	 exports commsInterface;
	 exports lanviTra;
	 exports lanviTra.sockets;
	 exports commsInterfaceSerial;
	 exports jalneLin;
	 exports device;
	 exports Quarch;
	 exports Scan;
	 
	 opens commsInterface;
	 opens commsInterfaceSerial;
	 opens jalneLin;
}
