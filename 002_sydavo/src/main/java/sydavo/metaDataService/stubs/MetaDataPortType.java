package sydavo.metaDataService.stubs;

/**
 * Remote operations of the metadata service. Every call can fail with RemoteException.
 */
public interface MetaDataPortType extends java.rmi.Remote {

	/**
	 * Stores the XML metadata in the distributed storage
	 */
	public SaveMetaDataResponse saveMetaData(SaveMetaData params) throws java.rmi.RemoteException;

	/**
	 * Searches the distributed storage for the metadata specified by the XML query
	 */
	public SearchResponse search(Search params) throws java.rmi.RemoteException;

	/**
	 * Creates a new stateful resource and returns its endpoint reference
	 */
	public CreateResourceResponse createResource(CreateResource params) throws java.rmi.RemoteException;

	/**
	 * Retrieves a resource property
	 */
	public org.oasis.wsrf.properties.GetResourcePropertyResponse getResourceProperty(javax.xml.namespace.QName params) throws java.rmi.RemoteException, org.oasis.wsrf.properties.InvalidResourcePropertyQNameFaultType, org.oasis.wsrf.properties.ResourceUnknownFaultType;
}
