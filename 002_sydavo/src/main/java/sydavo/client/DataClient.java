/*
 * Wraps the Data service stubs for a client: one constructor creates a fresh resource through a
 * factory URI, the other binds to an existing resource's endpoint reference. Both leave a stub in
 * port, and saveData, getData and getResourceProperty forward their calls through it. When
 * security is requested, the client descriptor file is set on each stub. An endpoint reference can
 * be written to a file and read back, so a later run can reach the same resource.
 */
package sydavo.client;

import sydavo.dataService.stubs.CreateResource;
import sydavo.dataService.stubs.CreateResourceResponse;
import sydavo.dataService.stubs.DataPortType;
import sydavo.dataService.stubs.GetData;
import sydavo.dataService.stubs.SaveData;
import sydavo.dataService.stubs.service.DataServiceAddressingLocator;
import sydavo.impl.DataNamespaces;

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

public class DataClient implements DataNamespaces  {

	private String hostName = "";
	private DataPortType port = null;
	
	/**
	 * File name set as the stub property clientDescriptorFile, only when useSecurity is true.
	 */
	String CLIENT_DESC = "client-security-descriptor.xml";
	/**
	 * Assigned only by the EPR constructor; getPort uses a local variable of the same name, so
	 * writeEPRtoFile serializes this field as the constructor left it.
	 */
	private EndpointReferenceType instanceEPR;

	static {
		// Registers the Globus transport handlers once, when the class loads and before any stub
		// is created.
		Util.registerTransport();
	}
	
	/**
	 * Builds a stub on the factory address and has it create a resource, then builds a second stub
	 * on the returned resource EPR; the caller gets only that second stub.
	 */
	public DataPortType getPort(String instanceURI, boolean useSecurity) throws  URI.MalformedURIException, ServiceException, RemoteException {
		
		DataServiceAddressingLocator locator = new DataServiceAddressingLocator();

		// The EPR of the factory
		EndpointReferenceType instanceEPR = new EndpointReferenceType();
		instanceEPR.setAddress(new Address(instanceURI));

		// Get the Data factory PortType
		DataPortType port = locator.getDataPortTypePort(instanceEPR);

		// Do this if Security is enabled
		if(useSecurity)
			((Stub)port)._setProperty("clientDescriptorFile",
					CLIENT_DESC);
		
		// The response carries the EPR of the newly created resource.
		CreateResourceResponse createResponse = port.createResource(new CreateResource());
		instanceEPR = createResponse.getEndpointReference();


		// The first stub addresses the factory, so a new one is made for the resource, and the
		// security property must be set on it again.
		port = locator.getDataPortTypePort(instanceEPR);

		// Do this if Security is enabled
		if(useSecurity)
			((Stub)port)._setProperty("clientDescriptorFile",
					CLIENT_DESC);

		return port;
		


	}

	
	public DataClient( String instanceURI, boolean useSecurity)  throws URI.MalformedURIException, RemoteException, ServiceException {

		port = getPort( instanceURI, useSecurity);

	}
	

	public boolean saveData(String lfn, String digest) throws RemoteException
	{
		
		return port.saveData(new SaveData(digest, lfn)).isSaveDataReturn();
	}
	
	
	public DataClient(EndpointReferenceType epr, boolean useSecurity) throws  ServiceException {

		DataServiceAddressingLocator locator = new DataServiceAddressingLocator();
		port = locator.getDataPortTypePort(epr);
		
		instanceEPR = epr;
		
		if(useSecurity)
			((Stub)port)._setProperty("clientDescriptorFile",
					CLIENT_DESC);
	}

	
	public String getData(String digest) throws RemoteException
	{
		
		return port.getData(new GetData(digest)).getGetDataReturn();
	}
	
	
	public GetResourcePropertyResponse getResourceProperty(QName getResourcePropertyRequest)
	throws InvalidResourcePropertyQNameFaultType, ResourceUnknownFaultType, RemoteException {
		return port.getResourceProperty( getResourcePropertyRequest );
	}

	/**
	 * Serializes instanceEPR as XML under the RESOURCE_REFERENCE name, in the form readEPRfromFile
	 * parses back.
	 */
	public void writeEPRtoFile( String eprFilename ) throws SerializationException, IOException {
		// Serialize the epr
		String endpointString = ObjectSerializer.toString( instanceEPR, DataNamespaces.RESOURCE_REFERENCE );
		// Write it to a file
		FileWriter fileWriter = new FileWriter( eprFilename );
		BufferedWriter bfWriter = new BufferedWriter( fileWriter );
		bfWriter.write( endpointString );
		// Closing the buffered writer flushes the text and closes the underlying FileWriter.
		bfWriter.close();
	}

	/**
	 * Parses a file written by writeEPRtoFile back into an EPR, which the EPR constructor can use
	 * to reach that resource again.
	 */
	public static EndpointReferenceType readEPRfromFile( String eprFilename )
			throws DeserializationException, IOException {
		// Open the input stream for reading
		FileInputStream fis = new FileInputStream( eprFilename );
		// Extract the endpoint
		EndpointReferenceType epr = (EndpointReferenceType) ObjectDeserializer.deserialize( 
				new InputSource( fis ), EndpointReferenceType.class );
		// Close the stream
		fis.close();
		return epr;
	}

	/**
	 * Only computes the service URI and security flag; it creates no client and makes no calls.
	 */
	public static void main(String[] args)
	{
		String hostName="grid-host.example";

		String dataFactoryServiceUri = "https://"+hostName+":8443/wsrf/services/DataService";
		boolean useSecurity = false;

	}
}
