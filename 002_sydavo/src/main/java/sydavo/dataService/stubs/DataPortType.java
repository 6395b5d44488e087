/*
 * Declares the remote operations a Data service client can call: saving data, fetching data,
 * creating a resource, and reading one resource property by QName. Every call can fail with
 * RemoteException, and the property lookup can also fail with two WSRF faults.
 */
package sydavo.dataService.stubs;

public interface DataPortType extends java.rmi.Remote {

    /**
     * SaveData operation
     */
    public SaveDataResponse saveData(SaveData body) throws java.rmi.RemoteException;

    /**
     * GetData operation
     */
    public GetDataResponse getData(GetData body) throws java.rmi.RemoteException;

    /**
     * Create a new resource
     */
    public CreateResourceResponse createResource(CreateResource parameters) throws java.rmi.RemoteException;

    /**
     * GetResourceProperty operation
     */
    public org.oasis.wsrf.properties.GetResourcePropertyResponse getResourceProperty(javax.xml.namespace.QName getResourcePropertyRequest) throws java.rmi.RemoteException, org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType, org.oasis.wsrf.properties.ResourceUnknownFaultType;
}
