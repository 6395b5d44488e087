/*
 * Stand-in for the Axis SOAP binding stub that WSDL2Java generates for DataPortType: it does no SOAP
 * and dispatches each call in process to the container stand-in (ServiceContainer).
 */
package sydavo.dataService.stubs.bindings;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.globus.wsrf.container.ServiceContainer;
import org.oasis.wsrf.properties.GetResourcePropertyResponse;
import org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType;
import org.oasis.wsrf.properties.ResourceUnknownFaultType;

import sydavo.dataService.stubs.CreateResource;
import sydavo.dataService.stubs.CreateResourceResponse;
import sydavo.dataService.stubs.DataPortType;
import sydavo.dataService.stubs.GetData;
import sydavo.dataService.stubs.GetDataResponse;
import sydavo.dataService.stubs.SaveData;
import sydavo.dataService.stubs.SaveDataResponse;
import sydavo.impl.DataResourceHome;
import sydavo.impl.DataService;

/**
 * Binding of DataPortType. The service is hosted in this process by the container, deployed as
 * DataService; each call goes to the service the endpoint URL names, on the resource named by the
 * reference properties the locator set as shared headers.
 */
public class DataPortTypeSOAPBindingStub extends org.apache.axis.client.Stub implements DataPortType {

	static {
		ServiceContainer.deploy("DataService", new DataService(), new DataResourceHome());
	}

	public DataPortTypeSOAPBindingStub(URL endpointURL, javax.xml.rpc.Service service) throws AxisFault {
		super.cachedEndpoint = endpointURL;
		super.service = service;
	}

	private Object invoke(String operation, Object request) throws RemoteException {
		return ServiceContainer.invoke(cachedEndpoint,
				(AddressingHeaders) _getProperty("org.apache.axis.message.addressing.SHARED_HEADERS"),
				operation, request);
	}

	public SaveDataResponse saveData(SaveData body) throws RemoteException {
		return (SaveDataResponse) invoke("saveData", body);
	}

	public GetDataResponse getData(GetData body) throws RemoteException {
		return (GetDataResponse) invoke("getData", body);
	}

	public CreateResourceResponse createResource(CreateResource parameters) throws RemoteException {
		return (CreateResourceResponse) invoke("createResource", parameters);
	}

	public GetResourcePropertyResponse getResourceProperty(QName getResourcePropertyRequest)
			throws RemoteException, InvalidResourcePropertyQNameFaultType, ResourceUnknownFaultType {
		return (GetResourcePropertyResponse) invoke("getResourceProperty", getResourcePropertyRequest);
	}
}
