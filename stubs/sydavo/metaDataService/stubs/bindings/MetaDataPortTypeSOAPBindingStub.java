/*
 * Stand-in for the Axis SOAP binding stub that WSDL2Java generates for MetaDataPortType: it does no SOAP
 * and dispatches each call in process to the container stand-in (ServiceContainer).
 */
package sydavo.metaDataService.stubs.bindings;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.globus.wsrf.container.ServiceContainer;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType;
import org.oasis.wsrf.properties.ResourceUnknownFaultType;

import sydavo.metaDataService.stubs.CreateResource;
import sydavo.metaDataService.stubs.CreateResourceResponse;
import sydavo.metaDataService.stubs.MetaDataPortType;
import sydavo.metaDataService.stubs.SaveMetaData;
import sydavo.metaDataService.stubs.SaveMetaDataResponse;
import sydavo.metaDataService.stubs.Search;
import sydavo.metaDataService.stubs.SearchResponse;
import sydavo.impl.MetaDataResourceHome;
import sydavo.impl.MetaDataService;

/**
 * Binding of MetaDataPortType. The service is hosted in this process by the container, deployed
 * as MetaDataService; each call goes to the service the endpoint URL names, on the resource named
 * by the reference properties the locator set as shared headers.
 */
public class MetaDataPortTypeSOAPBindingStub extends org.apache.axis.client.Stub implements MetaDataPortType {

	static {
		ServiceContainer.deploy("MetaDataService", new MetaDataService(), new MetaDataResourceHome());
	}

	public MetaDataPortTypeSOAPBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.cachedEndpoint = endpointURL;
		super.service = service;
	}

	private Object invoke(String operation, Object request) throws RemoteException {
		return ServiceContainer.invoke(cachedEndpoint,
				(AddressingHeaders) _getProperty("org.apache.axis.message.addressing.SHARED_HEADERS"),
				operation, request);
	}

	public SaveMetaDataResponse saveMetaData(SaveMetaData params) throws RemoteException {
		return (SaveMetaDataResponse) invoke("saveMetaData", params);
	}

	public SearchResponse search(Search params) throws RemoteException {
		return (SearchResponse) invoke("search", params);
	}

	public CreateResourceResponse createResource(CreateResource parameters) throws RemoteException {
		return (CreateResourceResponse) invoke("createResource", parameters);
	}

	public GetResourcePropertyResponse getResourceProperty(QName getResourcePropertyRequest)
			throws RemoteException, InvalidResourcePropertyQNameFaultType, ResourceUnknownFaultType {
		return (GetResourcePropertyResponse) invoke("getResourceProperty", getResourcePropertyRequest);
	}
}
