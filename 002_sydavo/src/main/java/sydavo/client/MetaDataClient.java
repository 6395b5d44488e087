package sydavo.client;

import sydavo.impl.MetaDataNamespaces;
import sydavo.metaDataService.stubs.CreateResource;
import sydavo.metaDataService.stubs.CreateResourceResponse;
import sydavo.metaDataService.stubs.MetaDataPortType;
import sydavo.metaDataService.stubs.service.MetaDataServiceAddressingLocator;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.Stub;

import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReferenceType;
import org.apache.axis.types.URI;
import org.globus.axis.util.Util;
import org.globus.wsrf.encoding.DeserializationException;
import org.globus.wsrf.encoding.ObjectDeserializer;
import org.globus.wsrf.encoding.ObjectSerializer;
import org.globus.wsrf.encoding.SerializationException;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType;
import org.oasis.wsrf.properties.ResourceUnknownFaultType;
import org.xml.sax.InputSource;

/**
 * 
 * The MetaDataClient class wraps the auto-generated MetaDataPortType stub methods, allowing
 * a simpler way to create WS-Resources. Also, methods allowing to write the 
 * EPR of the resource to a file and read it back are provided.
 * 
 */

public class MetaDataClient implements MetaDataNamespaces{
	
	
	static {
	    // Runs once when the class loads, so the transports the stubs rely on are registered
	    // before any stub in this class is built.
	    Util.registerTransport();
	}

	/** the auto-generated client stub */
	private MetaDataPortType port = null;

	/** the path to the client-security-descriptor.xml file used by the client for security purposes */
	String CLIENT_DESC = "MetaData/etc/client-security-descriptor.xml";
	
	/** the EPR of the MetaData WS-Resource */
	private EndpointReferenceType instanceEPR; 
	
	/**
	 * Makes two remote bindings. A stub aimed at the service URI is used only to call
	 * createResource. A second stub, built from the returned EPR, is what gets returned, so later
	 * calls reach the new resource. Afterwards instanceEPR holds the new resource's EPR, not the
	 * service address.
	 */
	public MetaDataPortType getPort(String instanceURI, boolean useSecurity) 
			throws URI.MalformedURIException, ServiceException, RemoteException {
		
		MetaDataServiceAddressingLocator locator = new MetaDataServiceAddressingLocator();

		/* *****************************************
		 * Create EPR for MetaDataFactory service
		 * ****************************************/
		instanceEPR = new EndpointReferenceType();
		// A bare address without reference properties targets the service itself, not any
		// resource.
		instanceEPR.setAddress(new Address(instanceURI));
		MetaDataPortType port = locator.getMetaDataPortTypePort(instanceEPR);
		
		// Each stub is a separate object, so the descriptor must be set on this one and again on
		// the rebound stub.
		if (useSecurity)
			((Stub)port)._setProperty(org.globus.wsrf.security.Constants.CLIENT_DESCRIPTOR_FILE, CLIENT_DESC);
		
		/* *****************************************
		 * Create MetaDataResource through MetaDataFactory
		 * ****************************************/
		CreateResourceResponse createResponse = port.createResource(new CreateResource() );
		
		/* *****************************************
		 * Create EPR for MetaDataResource
		 * ****************************************/
		instanceEPR = createResponse.getEndpointReference(); 
		// This only rebinds the local variable; the constructor stores the returned stub in the
		// field.
		port = locator.getMetaDataPortTypePort(instanceEPR);
		
		if (useSecurity)
			((Stub)port)._setProperty(org.globus.wsrf.security.Constants.CLIENT_DESCRIPTOR_FILE, CLIENT_DESC);

		return port;
	}
	
	/**
	 * The MetaData Constructor
	 * Calls getPort() to create a new MetaData WS-Resource.
	 * 
	 * @param instanceURI the URI of the MetaDataService
	 * @param useSecurity: true if GT4 will use security mechanisms or not
	 */
	public MetaDataClient
	(String instanceURI, boolean useSecurity)   
		throws URI.MalformedURIException, RemoteException, ServiceException  {

		/* creates the MetaData WS-Resource */
		port = getPort(instanceURI, useSecurity);
	
	}
	
	/**
	 * The MetaData Constructor
	 * Creates the port from a given EPR and keeps that EPR.
	 * 
	 * @param epr the EPR of the MetaData WS-Resource
	 * @param useSecurity: true if GT4 will use security mechanisms or not
	 */
	public MetaDataClient
	(EndpointReferenceType epr, boolean useSecurity) 
			throws ServiceException {

		
		// No remote call is made here, so no new resource is created; the given EPR is reused as
		// it stands.
		MetaDataServiceAddressingLocator locator = new MetaDataServiceAddressingLocator();
		port = locator.getMetaDataPortTypePort(epr);
		instanceEPR = epr;
		
		if (useSecurity)
			((Stub)port)._setProperty(org.globus.wsrf.security.Constants.CLIENT_DESCRIPTOR_FILE, CLIENT_DESC);
	}

	
	/**
	 * Goes to whichever resource this client's stub is bound to.
	 */
	public GetResourcePropertyResponse getResourceProperty
			(QName getResourcePropertyRequest) 
			throws InvalidResourcePropertyQNameFaultType, ResourceUnknownFaultType, RemoteException {
			
		return port.getResourceProperty(getResourcePropertyRequest);
	}

    /**
     * Writes the EPR in string format in the specified file. 
     * 
     * @param eprFilename
     * @throws SerializationException
     * @throws IOException
     */
	public void writeEPRtoFile(String eprFilename) 
			throws SerializationException, IOException {
	
		/* the string representation of EPR */
	    String endpointString = ObjectSerializer.toString(instanceEPR, RESOURCE_REFERENCE);
	    
	    /* create a writer */
	    FileWriter fileWriter = new FileWriter(eprFilename);  
	  	// FileWriter truncates an existing file, so any earlier EPR in it is replaced.
	  	BufferedWriter bfWriter = new BufferedWriter(fileWriter);

	  	/* write the file */
	  	bfWriter.write(endpointString);
	  	
	  	// Closing flushes the buffer; without it the EPR text may never reach the file.
	  	bfWriter.close();

	}

	/**
	 * Reads the form written by writeEPRtoFile. Passing the result to the EPR constructor
	 * reattaches to that resource without creating another.
	 */
	public static EndpointReferenceType readEPRfromFile
	(String eprFilename) 
			throws DeserializationException, IOException {

		FileInputStream fis = new FileInputStream(eprFilename);
		EndpointReferenceType epr = (EndpointReferenceType) ObjectDeserializer.deserialize(
						new InputSource(fis), EndpointReferenceType.class);
		fis.close();
		
		return epr;
	}
	
	public static void main(String[] args) {
		String instanceURI = "http://127.0.0.1:8080/wsrf/services/MetaDataService";
		boolean useSecurity = false; 
		try {
			// Each run creates one new resource on the service and then drops the client.
			new MetaDataClient(instanceURI, useSecurity);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
