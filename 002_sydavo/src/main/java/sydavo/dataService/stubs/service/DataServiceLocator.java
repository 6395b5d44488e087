/*
 * Builds SOAP binding stubs for the Data service's single port, DataPortTypePort. The endpoint
 * address and the WSDD port name are held in mutable fields, so setters such as setEndpointAddress
 * change every stub made afterwards but not stubs already built. The no-argument
 * getDataPortTypePort and the class-based getPort both read the stored address, which defaults to
 * the local services root.
 */
package sydavo.dataService.stubs.service;

import sydavo.dataService.stubs.DataPortType;

public class DataServiceLocator extends org.apache.axis.client.Service implements DataService {

    public DataServiceLocator() {
    }


    public DataServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public DataServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for DataPortTypePort
    private java.lang.String DataPortTypePort_address = "http://localhost:8080/wsrf/services/";

    public java.lang.String getDataPortTypePortAddress() {
        return DataPortTypePort_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String DataPortTypePortWSDDServiceName = "DataPortTypePort";

    public java.lang.String getDataPortTypePortWSDDServiceName() {
        return DataPortTypePortWSDDServiceName;
    }

    /**
     * Changes the name given through setPortName to stubs built later; existing stubs keep their
     * name.
     */
    public void setDataPortTypePortWSDDServiceName(java.lang.String name) {
        DataPortTypePortWSDDServiceName = name;
    }

    public DataPortType getDataPortTypePort() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed stored address is wrapped in ServiceException rather than thrown as
            // MalformedURLException.
            endpoint = new java.net.URL(DataPortTypePort_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getDataPortTypePort(endpoint);
    }

    public DataPortType getDataPortTypePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            sydavo.dataService.stubs.bindings.DataPortTypeSOAPBindingStub _stub = new sydavo.dataService.stubs.bindings.DataPortTypeSOAPBindingStub(portAddress, this);
            _stub.setPortName(getDataPortTypePortWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // Unlike getPort, an AxisFault while constructing the stub is swallowed and null is
            // returned, so callers must check for null, as the addressing locator does.
            return null;
        }
    }

    public void setDataPortTypePortEndpointAddress(java.lang.String address) {
        DataPortTypePort_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Accepts DataPortType or any type derived from it. A null argument makes
            // isAssignableFrom throw, and the catch below turns that into ServiceException.
            if (DataPortType.class.isAssignableFrom(serviceEndpointInterface)) {
                sydavo.dataService.stubs.bindings.DataPortTypeSOAPBindingStub _stub = new sydavo.dataService.stubs.bindings.DataPortTypeSOAPBindingStub(new java.net.URL(DataPortTypePort_address), this);
                _stub.setPortName(getDataPortTypePortWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Any failure, including a malformed stored address, surfaces as a ServiceException
            // wrapping the cause.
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
        // Without a port name, the choice falls back to the interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, so DataPortTypePort in any namespace gets the
        // default-address stub. Any other name gets an interface-based stub relabelled with the
        // given QName.
        if ("DataPortTypePort".equals(inputPortName)) {
            return getDataPortTypePort();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://www.sydavo.eu/Data/service", "DataService");
    }

    /**
     * Built lazily on the first getPorts call and reused afterwards; it always holds the one
     * DataPortTypePort QName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://www.sydavo.eu/Data/service", "DataPortTypePort"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Only the local port name DataPortTypePort is known; passing "Other", for example, throws.
if ("DataPortTypePort".equals(portName)) {
            setDataPortTypePortEndpointAddress(address);
        }
         else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the QName's local part is used, so its namespace is ignored.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
