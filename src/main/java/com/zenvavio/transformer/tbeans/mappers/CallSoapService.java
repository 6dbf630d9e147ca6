/*
 * Sends an XML message to a web service endpoint through a Jakarta XML Web Services Dispatch and
 * turns the response into a node of the output's type. setProperties chooses the dispatch mode and
 * binding version, and validateConfiguration requires Input and Output to be non-literal nodes
 * that have a defining group. doWork reads six inputs in order: endpoint, service namespace,
 * service name, port namespace, port name and the message node. It then builds the service and
 * port names, registers one port, invokes it, serializes the response source to a string and
 * parses that string against the destination's Dad node. updateDestination merges the parsed node
 * into the destination.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.dom.DomWrapper;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import jakarta.xml.ws.Dispatch;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.http.HTTPBinding;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CallSoapService extends AER_Aware_ActionFunction {
    private static final String INPUT_NAME = "Input";
    private static final String OUTPUT_NAME = "Output";

    private static final String MESSAGE = "Message";
    private static final String MODE = "Mode";

    private static final String VERSION = "Version";

    private static final String SOAP12 = "Soap12";

    private static final String HTTP = "HTTP";

    /**
     * Defaults to payload mode; only a Mode value of exactly "Message" switches to whole-message
     * mode, and a missing or other value keeps payload mode.
     */
    private boolean payload = true;

    /**
     * Left null when Version is unset; doWork treats null the same as "Soap12".
     */
    private String vsn;

    @Override
    protected boolean doWorkAffectsDestination() {
        // doWork uses the destination only to read its Dad node, and the copy into it happens in
        // updateDestination.
        return false;
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        OptionPropertyValue opv = (OptionPropertyValue) properties.get(MODE);
        if (opv != null && opv.value != null) {
            if (opv.value.equals(MESSAGE)) {
                this.payload = false;
            }
        }

        // The same variable is reused for the Version option; a missing option or null value
        // leaves vsn unchanged.
        opv = (OptionPropertyValue) properties.get(VERSION);
        if (opv != null && opv.value != null) {
            this.vsn = opv.value;
        }
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        Object o = configuration.getPropertyValue(INPUT_NAME);
        if (!(o instanceof NodeSpec)) {
            // Returns early, so Output is not checked while Input is missing or not a NodeSpec.
            configuration.setReferenceUnusable(INPUT_NAME + " Must Be Specified");
            return;
        } else {
            NodeSpec ns = (NodeSpec) o;
            DadNode dad = ns.dgetDadNode();
            // The checks run in order and only the first failing rule is reported for Input.
            if (ns.getLiteral() != null) {
                configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a Literal");
            } else if (ns.getValueGeneratorReference() != null) {
                configuration.setPropertyUnusable(INPUT_NAME, "The input cannot use a Value Generator");
            } else if (dad.getDefiningGroup() == null) {
                configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a simple BOT");
            }
        }
        // Output gets the same checks as Input except the Value Generator rule.
        o = configuration.getPropertyValue(OUTPUT_NAME);
        if (!(o instanceof NodeSpec)) {
            configuration.setReferenceUnusable(OUTPUT_NAME + " Must Be Specified");
        } else {
            NodeSpec ns = (NodeSpec) o;
            DadNode dad = ns.dgetDadNode();
            if (ns.getLiteral() != null) {
                configuration.setPropertyUnusable(OUTPUT_NAME, "The output cannot be a Literal");
            } else if (dad.getDefiningGroup() == null) {
                configuration.setPropertyUnusable(OUTPUT_NAME, "The output cannot be a simple BOT");
            }
        }
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
            throws ActionException, StructureException, ParseException, SkipAction {
        // first check if the referred object exists if not return null
        if (mns == null) {
            return null;
        }

        // A node without a Dad node is read as a string, otherwise the node itself is returned;
        // makeSimpleStringInput accepts both forms.
        if (mns.dgetDadNode() == null) {
            // this is a simple type
            return runtime.getStringFromNodeSpec(mns);
        }

        return mns.rgetNode(runtime);
    } // end getValidObject

    @Override
    protected Object[] makeInputArray(int inputCount) {
        return new Object[inputCount];
    }

    /**
     * Any value that is neither a String nor a SimpleNode, including null, yields null, which
     * doWork turns into an exception for the required fields.
     */
    private String makeSimpleStringInput(Object in) {
        if (in instanceof String) {
            return (String) in;
        }
        if (in instanceof SimpleNode) {
            SimpleNode sn = (SimpleNode) in;
            return sn.getStringValue();
        }
        return null;
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime)
            throws MomNodeException, SkipAction, ActionException {
        Object[] in = (Object[]) input;

        // Endpoint, service name and port name are required, and a null value raises
        // ConfigurationRelatedActionException; the two namespace inputs may be null.
        String endPoint = Optional.ofNullable(makeSimpleStringInput(in[0]))
                .orElseThrow(() -> new ConfigurationRelatedActionException("Endpoint cannot be null"));
        String serviceUri = makeSimpleStringInput(in[1]);
        String serviceName = Optional.ofNullable(makeSimpleStringInput(in[2]))
                .orElseThrow(() -> new ConfigurationRelatedActionException("Service Name cannot be null"));
        String portUri = makeSimpleStringInput(in[3]);
        String portName = Optional.ofNullable(makeSimpleStringInput(in[4]))
                .orElseThrow(() -> new ConfigurationRelatedActionException("Port Name cannot be null"));

        // The message node must be non-null; a null message raises DataStateException instead.
        MomNode mn = Optional.ofNullable((MomNode) in[5])
                .orElseThrow(() -> new DataStateException("The supplied Input message is null"));

        QName svcQname;
        // With a namespace, for example "urn:x" and "Svc", the name is {urn:x}Svc; without one it
        // has only the local part.
        if (serviceUri != null) {
            svcQname = new QName(serviceUri, serviceName);
        } else {
            svcQname = new QName(serviceName);
        }

        QName portQName;
        if (portUri != null) {
            portQName = new QName(portUri, portName);
        } else {
            portQName = new QName(portName);
        }

        Service service = Service.create(svcQname);

        // Null or "Soap12" selects SOAP 1.2 over HTTP and "HTTP" selects the plain HTTP binding;
        // any other value falls back to SOAP 1.1.
        if (this.vsn == null || SOAP12.equals(this.vsn)) {
            service.addPort(portQName, SOAPBinding.SOAP12HTTP_BINDING, endPoint);
        } else if (HTTP.equals(this.vsn)) {
            service.addPort(portQName, HTTPBinding.HTTP_BINDING, endPoint);
        } else { // defaulting to SOAP 1.1
            service.addPort(portQName, SOAPBinding.SOAP11HTTP_BINDING, endPoint);
        }
        // The dispatch mode follows the payload flag that setProperties set.
        Dispatch<Source> dispatch = service
                .createDispatch(portQName, Source.class, this.payload ? Service.Mode.PAYLOAD : Service.Mode.MESSAGE);
        // The message node is wrapped as a DOM node so it can be sent as a DOMSource.
        DomWrapper dw = new DomWrapper(mn);
        DOMSource source = new DOMSource(dw);
        MomNode dest = (MomNode) destination;
        try {
            Source response = dispatch.invoke(source);
            TransformerFactory transformerFactory = TraceEnv.get(TransformerFactory.class);
            // A transformer created without a stylesheet performs an identity copy, so the
            // response XML is serialized unchanged into the writer.
            Transformer transformer = transformerFactory.newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(response, result);

            // build a MomNode of the destination type from the serialized response
            return MomNode.makeMomFromXML(dest.getDadNode(), writer.toString(), 0, true);
        } catch (SAXParseException e) {
            // This catch must come before the SAXException catch because SAXParseException is a
            // subclass; in that order a parse error is reported against the destination's Dad
            // node.
            throw new MessageProcessingActionException(new ParseException(e, dest.getDadNode()));
        } catch (SAXException | TransformerException | IOException e) {
            // Any other SAX, transform or I/O failure is reported as a DataStateException carrying
            // the cause's message.
            throw new DataStateException("Unable to perform SOAP service " + e.getMessage());
        }
    }

    /**
     * Copies the components that the parsed response shares with the destination into the
     * destination node.
     */
    @Override
    protected void updateDestination(Object input, Object destination, Object output,
            ActionRuntime runtime) throws MomNodeException {
        ((MomNode) destination).copyCommonComponents((MomNode) output, true);
    }

}
