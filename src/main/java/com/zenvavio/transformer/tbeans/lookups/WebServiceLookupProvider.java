/*
 * Exposes a web service as a lookup: each key is an XML request document sent through a JAX-WS
 * Dispatch, and the value is the response serialized to a string. setProperties copies the
 * endpoint, the service and port names, the mode and the binding version into fields. Each
 * WSLookup made by createLookup turns those fields into a Service with one port and a Source-based
 * Dispatch in its constructor, so properties must be set before createLookup runs.
 */
package com.zenvavio.transformer.tbeans.lookups;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.tbeans.LookupProviderTBean;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Service;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class WebServiceLookupProvider extends LookupProviderTBean {

    private static final String MESSAGE = "Message";
    private static final String MODE = "Mode";
    private static final String VERSION = "Version";
    private static final String ENDPOINT = "Endpoint";
    private static final String SERVICE_URI = "ServiceURI";
    private static final String SERVICE_NAME = "ServiceName";
    private static final String PORT_URI = "PortURI";
    private static final String PORT_NAME = "PortName";
    private static final String SOAP12 = "Soap12";
    private static final String HTTP = "HTTP";

    private String _endPoint;  // The endpoint address of the Web Service
    private String _serviceUri;  // The namespace to distinguish this Web Service - optional
    private String _serviceName; // The name to distinguish this Web Service
    private String _portUri; // The namespace to distinguish this Port on this Web Service - optional
    private String _portName; // The name to distinguish this Port on this Web Service
    private boolean _payload = true; // Select to handle contents of Body of response (PAYLOAD) or entire SOAP Message (MESSAGE)
    private String _version; // Default is SOAP 1.2, override with HTTP or SOAP

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        OptionPropertyValue opv = (OptionPropertyValue) properties.get(MODE);
        if (opv != null && opv.value != null) {
            // Only the option value Message switches to whole-message mode; any other or missing
            // value keeps payload mode.
            if (opv.value.equals(MESSAGE)) {
                _payload = false;
            }
        }
        opv = (OptionPropertyValue) properties.get(VERSION);
        if (opv != null && opv.value != null) {
            // A missing Version option leaves _version null, which WSLookup treats as SOAP 1.2.
            _version = opv.value;
        }
        // The plain string properties are cast directly; any that are absent stay null.
        _endPoint = (String) properties.get(ENDPOINT);
        _serviceUri = (String) properties.get(SERVICE_URI);
        _serviceName = (String) properties.get(SERVICE_NAME);
        _portUri = (String) properties.get(PORT_URI);
        _portName = (String) properties.get(PORT_NAME);
    }

    public ILookupKeys<Object> createLookup() {
        return new WSLookup();
    }

    private class WSLookup implements ILookupKeys<Object>, ILookupKeysAndValues<Object, Object> {

        /**
         * Built once per lookup and reused by every getValue call.
         */
        Dispatch<Source> dispatch;

        WSLookup() {
            QName svcQname;
            // A null namespace falls back to the one-argument QName constructor, giving a name
            // with no namespace.
            if (_serviceUri != null) {
                svcQname = new QName(_serviceUri, _serviceName);
            } else {
                svcQname = new QName(_serviceName);
            }
            QName portQName;
            if (_portUri != null) {
                portQName = new QName(_portUri, _portName);
            } else {
                portQName = new QName(_portName);
            }
            Service service = Service.create(svcQname);
            // The binding ID decides the wire format: null or Soap12 selects SOAP 1.2 over HTTP,
            // HTTP selects the plain HTTP binding, and any other value falls back to SOAP 1.1 over
            // HTTP.
            if (_version == null || SOAP12.equals(_version)) {
                service.addPort(portQName, "http://www.w3.org/2003/05/soap/bindings/HTTP/",
                        _endPoint);
            } else if (HTTP.equals(_version)) {
                service.addPort(portQName, "http://www.w3.org/2004/08/wsdl/http",
                        _endPoint);
            } else {
                service.addPort(portQName, "http://schemas.xmlsoap.org/wsdl/soap/http",
                        _endPoint);
            }
            Service.Mode mode;
            if (_payload) {
                mode = Service.Mode.PAYLOAD;
            } else {
                mode = Service.Mode.MESSAGE;
            }
            dispatch = service.createDispatch(portQName, Source.class, mode);
        }

        public Class<String> getValueClass() {
            return String.class;
        }

        public boolean containsKey(Object key) {
            // Any non-null response counts as contained, so each check sends a full request.
            return getValue(key) != null;
        }

        public Object getValue(Object key) {
            try {
                // The key must be a String holding the XML request; a key of any other type fails
                // the cast with ClassCastException.
                ByteArrayInputStream bais = new ByteArrayInputStream(((String) key).getBytes());
                Source source = new StreamSource(bais);
                Source response = dispatch.invoke(source);
                // The factory comes from TraceEnv; a transformer made with no stylesheet copies
                // the response unchanged into the writer.
                TransformerFactory transformerFactory = TraceEnv.get(TransformerFactory.class);
                Transformer transformer = transformerFactory.newTransformer();
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                transformer.transform(response, result);
                return writer.toString();
            } catch (TransformerException e) {
                throw new IllegalStateException("Unable to getValue", e);
            }
        }

        public Class<String> getKeyClass() {
            return String.class;
        }

        public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet() {
            // An empty set, as this lookup defines no key or value properties.
            return new PropertyDefinitionSet();
        }

        /**
         * Nothing is cached, so resetting does nothing.
         */
        public void resetCache() {
        }
    }
}
