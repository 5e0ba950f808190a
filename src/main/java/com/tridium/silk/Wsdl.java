package com.tridium.silk;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.xml.XElem;
import javax.baja.xml.XNs;
import javax.baja.xml.XWriter;

/**
 * Wsdl can be used to generate WSDL for Soap services.
 */
public class Wsdl
{      

////////////////////////////////////////////////////////////////
// Infrastructure
////////////////////////////////////////////////////////////////
  
  /**
   * The namespaces which are always used for WSDL.
   */
  public static final XNs SOAP   = new XNs("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
  public static final XNs WSDL   = new XNs("wsdl", "http://schemas.xmlsoap.org/wsdl/");
  public static final XNs XSD    = new XNs("xsd",  "http://www.w3.org/2001/XMLSchema");

  /**
   * TNS is used to prefix the namespace for your service.
   */
  public static final XNs TNS = new XNs("tns", "http://obix.org/ns/wsdl/1.0");

  protected Vector<XNs> namespaces = new Vector<XNs>();
  protected Vector<Operation> operations = new Vector<Operation>();
  protected String serviceName;
  protected String serviceUri;
  protected String targetNamespace;
  protected Vector<XElem> types= new Vector<XElem>();

  /**
   * <code>serviceName</code> is the unqualified service name 
   * such as MyService.   <code>targetNamespace</code> is the 
   * prefix for your method inputs such as spec:/obix/wsdl
   * (which will fully qualified as spec:/obix/wsdl/MyMethodInput.  
   * Finally <code>serviceUri</code> is the http based service
   * endpoint such as http://localhost/obix/demo/.
   */
  public Wsdl(String serviceName, String targetNamespace, String serviceUri)
  {
    this.serviceName = serviceName;
    this.serviceUri = serviceUri;
    this.targetNamespace = targetNamespace;
  }


////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Register a type expressed as an XSD schema element.
   * This is any types used by the messages reference by 
   * addOperation.  For example:
   *
   * <pre>
   * XElem type = new XElem(Wsdl.XSD, "element");
   * type.addAttr("name", "addRequest");
   * type.addContent(new XElem(Wsdl.XSD, "element", new XAttrs("name=num1", "type=xsd:decimal")));
   * type.addContent(new XElem(Wsdl.XSD, "element", new XAttrs("name=num2", "type=xsd:decimal")));
   * wsdl.addType(type);
   *
   * type = new XElem(Wsdl.XSD, "element");
   * type.addAttr("name", "addResponse");
   * type.addContent(new XElem(Wsdl.XSD, "element", new XAttrs("name=sum", "type=xsd:decimal")));
   * wsdl.addType(type);
   * </pre>
   */
  public void addType(XElem type)
  {
    // Duplicates are skipped by equals, so adding the same element twice has no effect.
    if (!types.contains(type))
      types.addElement(type);
  }

  /**
   * Register a SOAP operation type.  Parameter is an unqualified
   * method name such as "getFoo".  The <code>input</code> and 
   * <code>output</code> are the qualified elements for the 
   * request and response messages.  Previously defined these 
   * with calls to <code>addType</code>.
   */
  public void addOperation(String method, XElem input, XElem output)
  {
    Operation o = new Operation();
    o.name = method;
    // Messages refer to qualified names, e.g. "tns:addRequest", so input and output must carry a
    // prefixed name.
    o.input = input.qname();
    o.output = output.qname();
    operations.addElement(o);
    
    XNs ns = input.ns();
    // Only prefixed namespaces are declared on definitions; a namespace used by both input and
    // output is added twice.
    if (ns != null && !ns.prefix().equals(""))
      namespaces.addElement(ns);

    ns = output.ns();
    if (ns != null && !ns.prefix().equals(""))
      namespaces.addElement(output.ns());
  }
  
////////////////////////////////////////////////////////////////
//  Result
////////////////////////////////////////////////////////////////

  /**
   * Get the mime content type use to stream
   * this document such as "text/xml".
   */
  public String getContentType()
  {
    return "text/xml";
  }
  
  /**
   * Get the complete WSDL as the answer document
   * element which can be streamed to a byte stream.
   */
  public XElem getDocument()
  {    
    // The steps append children in this order, giving types, messages, portType, binding and
    // service sections.
    XElem definitions = makeDefinitions();
    doTypes(definitions);
    doMessages(definitions);
    doPortType(definitions);
    doBinding(definitions);
    doService(definitions);    
    return definitions;
  }
  
  /**
   * Convenience for <code>getDocument().write(...)</code>
   */
  public void write(OutputStream out) 
    throws Exception
  {
    XWriter x = new XWriter(out);
    x.prolog();
    getDocument().write(x);
    x.flush();    
  }
  
////////////////////////////////////////////////////////////////
//  wsdl:definitions
////////////////////////////////////////////////////////////////

  protected XElem makeDefinitions()
  {  
    XElem definitions = new XElem(WSDL, "definitions");
    definitions.addAttr("targetNamespace", targetNamespace);
    // The target namespace is also the default namespace, so unprefixed names resolve to it.
    definitions.defineDefaultNs(targetNamespace);
    definitions.defineNs(WSDL);
    definitions.defineNs(SOAP);
    definitions.defineNs(XSD);
    definitions.defineNs(TNS);
    
    if (namespaces.size() == 0)
      return definitions;
    
    Enumeration<XNs> e = namespaces.elements();
    while(e.hasMoreElements())
      definitions.defineNs(e.nextElement());
    
    return definitions;
  }
  
////////////////////////////////////////////////////////////////
//  wsdl:types
////////////////////////////////////////////////////////////////
  
  protected void doTypes(XElem definitions)
  {
    // The types section is omitted entirely when no types are registered.
    if (types.size() == 0) return;
    
    XElem tipes = new XElem(WSDL, "types");
    Enumeration<XElem> e = types.elements();
    while (e.hasMoreElements())
      tipes.addContent(e.nextElement());

    definitions.addContent(tipes);
  }
    
////////////////////////////////////////////////////////////////
//  wsdl:message
////////////////////////////////////////////////////////////////
  
  protected void doMessages(XElem def)
  {
    Operation[] o = ops();
    for (int i=0; i<o.length; i++)
    {
      // An operation whose input or output has no qualified name gets no message for it, though
      // the port type still refers to one.
      if (o[i].input != null)
      {
        XElem in = new XElem(WSDL, "message");
        // Operation's toString is its name, so e.g. "getFoo" gives "getFooSoapReq", matching the
        // name used in doPortType.
        in.addAttr("name", o[i] + "SoapReq");
        XElem ipart = new XElem(WSDL, "part");
        ipart.addAttr("name", "body");
        ipart.addAttr("element", o[i].input);
        in.addContent(ipart);
        def.addContent(in);
      }
      
      if (o[i].output != null)
      {
        XElem out = new XElem(WSDL, "message");
        out.addAttr("name", o[i] + "SoapRes");
        XElem opart = new XElem(WSDL, "part");
        opart.addAttr("name", "body");
        opart.addAttr("element", o[i].output);
        out.addContent(opart);
        def.addContent(out);
      }
    }
  }
  
////////////////////////////////////////////////////////////////
//  wsdl:portType
////////////////////////////////////////////////////////////////
  
  protected void doPortType(XElem def)
  {
    XElem portType = new XElem(WSDL, "portType");
    // Binding and service refer to this port type by the same serviceName + "SoapPort" name.
    portType.addAttr("name", serviceName + "SoapPort");
    def.addContent(portType);

    Operation[] o = ops();
    for (int i=0; i<o.length; i++)
    {
      XElem op = new XElem(WSDL, "operation");
      op.addAttr("name", o[i].name);
      XElem in = new XElem(WSDL, "input");
      in.addAttr("message", o[i].name + "SoapReq");
      XElem out = new XElem(WSDL, "output");
      out.addAttr("message", o[i].name + "SoapRes");
      portType.addContent(op);
      op.addContent(in);
      op.addContent(out);
    }
  }
  
////////////////////////////////////////////////////////////////
//  wsdl:binding
////////////////////////////////////////////////////////////////
  
  protected void doBinding(XElem def)
  {
    XElem binding = new XElem(WSDL, "binding");
    binding.addAttr("name", serviceName + "SoapBinding");
    binding.addAttr("type", serviceName + "SoapPort");

    XElem soapBinding = new XElem(SOAP, "binding");
    soapBinding.addAttr("style", "document");
    soapBinding.addAttr("transport", "http://schemas.xmlsoap.org/soap/http");
 
    def.addContent(binding);
    binding.addContent(soapBinding);
    
    Operation[] o = ops();
    for (int i=0; i<o.length; i++)
    {
      XElem op = new XElem(WSDL, "operation");
      op.addAttr("name", o[i].name);
      
      XElem soapOp = new XElem(SOAP, "operation");
      // E.g. targetNamespace "spec:/obix/wsdl" and "getFoo" give "spec:/obix/wsdl/getFoo".
      soapOp.addAttr("soapAction", concat(targetNamespace, o[i].name));
      soapOp.addAttr("style", "document");
      
      XElem in = new XElem(WSDL, "input");
      XElem out = new XElem(WSDL, "output");
      
      XElem soapBody = new XElem(SOAP, "body");
      soapBody.addAttr("use", "literal");
      
      binding.addContent(op);
      op.addContent(soapOp);
      op.addContent(in);
      op.addContent(out);
      in.addContent(soapBody);
      // A copy is used because one element cannot be a child of both input and output.
      out.addContent(soapBody.copy());
    }
  }
  
////////////////////////////////////////////////////////////////
//  wsdl:service
////////////////////////////////////////////////////////////////
  
  protected void doService(XElem def)
  {
    XElem service = new XElem(WSDL, "service");
    service.addAttr("name", serviceName);

    XElem port = new XElem(WSDL, "port");
    port.addAttr("name", serviceName + "Port");
    port.addAttr("binding", serviceName + "SoapBinding");
 
    XElem addr = new XElem(SOAP, "address");
    addr.addAttr("location", serviceUri);
    
    def.addContent(service);
    service.addContent(port);
    port.addContent(addr);
  }
  
////////////////////////////////////////////////////////////////
//  Utils
////////////////////////////////////////////////////////////////

  private String concat(String parent, String child)
  {
    if (parent == null) return child;
    if (child == null) return parent;
    // Adds a slash only when neither side has one; if both do, e.g. "a/" and "/b", the result
    // keeps two.
    if (parent.endsWith("/") || child.startsWith("/"))
      return parent + child;
    return parent + '/' + child;    
  }

  private Operation[] ops() 
  { 
    // A snapshot array, so the builders see a fixed list of operations.
    Operation[] ops = new Operation[operations.size()];
    operations.copyInto(ops); 
    return ops;
  }
 
////////////////////////////////////////////////////////////////
//  Operation
////////////////////////////////////////////////////////////////

  private static class Operation
  {
    public String toString() { return name; }
    
    String name;
    String input;
    String output;
  }
}
