/*
 * Axis client locator for the single port named MetaDataPortTypePort. It keeps a settable endpoint
 * address and a port service name, and builds SOAP binding stubs from them. It also answers the
 * generic getPort, getPorts and setEndpointAddress calls for that one port. The address and name
 * are read each time a stub is built, so changing them affects only stubs created afterwards.
 */
package sydavo.metaDataService.stubs.service;

public class MetaDataServiceLocator extends org.apache.axis.client.Service implements sydavo.metaDataService.stubs.service.MetaDataService {

    public MetaDataServiceLocator() {
    }


    /**
     * Passes an Axis engine configuration to the base service.
     */
    public MetaDataServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Lets the base service load its description from a WSDL location for the given service name.
     */
    public MetaDataServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    /**
     * Address used by the no-argument stub getters and by getPort; replaced through
     * setMetaDataPortTypePortEndpointAddress or setEndpointAddress.
     */
    private java.lang.String MetaDataPortTypePort_address = "http://localhost:8080/wsrf/services/";

    public java.lang.String getMetaDataPortTypePortAddress() {
        return MetaDataPortTypePort_address;
    }

    /**
     * Port name assigned to every stub this locator builds.
     */
    private java.lang.String MetaDataPortTypePortWSDDServiceName = "MetaDataPortTypePort";

    public java.lang.String getMetaDataPortTypePortWSDDServiceName() {
        return MetaDataPortTypePortWSDDServiceName;
    }

    public void setMetaDataPortTypePortWSDDServiceName(java.lang.String name) {
        MetaDataPortTypePortWSDDServiceName = name;
    }

    /**
     * The stored address is parsed on each call; a malformed one becomes a ServiceException
     * instead of a stub.
     */
    public sydavo.metaDataService.stubs.MetaDataPortType getMetaDataPortTypePort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(MetaDataPortTypePort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getMetaDataPortTypePort(endpoint);
    }

    /**
     * An AxisFault while constructing the stub yields null rather than an exception, so callers
     * must check for null.
     */
    public sydavo.metaDataService.stubs.MetaDataPortType getMetaDataPortTypePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            sydavo.metaDataService.stubs.bindings.MetaDataPortTypeSOAPBindingStub _stub = new sydavo.metaDataService.stubs.bindings.MetaDataPortTypeSOAPBindingStub(portAddress, this);
            _stub.setPortName(getMetaDataPortTypePortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setMetaDataPortTypePortEndpointAddress(java.lang.String address) {
        MetaDataPortTypePort_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Only MetaDataPortType or a subtype gets a stub. Anything thrown inside, including a bad
        // stored address or a NullPointerException for a null interface, is wrapped in
        // ServiceException.
        try {
            if (sydavo.metaDataService.stubs.MetaDataPortType.class.isAssignableFrom(serviceEndpointInterface)) {
                sydavo.metaDataService.stubs.bindings.MetaDataPortTypeSOAPBindingStub _stub = new sydavo.metaDataService.stubs.bindings.MetaDataPortTypeSOAPBindingStub(new java.net.URL(MetaDataPortTypePort_address), this);
                _stub.setPortName(getMetaDataPortTypePortWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Only the local part of the port name is compared. A null name falls back to lookup by
        // interface. The known name returns a stub at the stored address. Any other name gets a
        // stub by interface, renamed to the given QName, with lookup exceptions passing through.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        if ("MetaDataPortTypePort".equals(inputPortName)) {
            return getMetaDataPortTypePort();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * Fixed service QName, built anew on each call.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://www.sydavo.eu/MetaData/service", "MetaDataService");
    }

    /**
     * Created lazily on the first getPorts call and then reused; it holds one port QName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://www.sydavo.eu/MetaData/service", "MetaDataPortTypePort"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the exact port local name is accepted; any other name, including null, throws
// ServiceException.
if ("MetaDataPortTypePort".equals(portName)) {
            setMetaDataPortTypePortEndpointAddress(address);
        }
        else { 
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // The namespace is dropped and only the local part is matched; a null QName throws
        // NullPointerException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
