package com.galvivex.api.xml;

import com.galvivex.api.audit.AuditApiHandler;
import com.galvivex.api.audit.PolicyDescriptor;
import com.galvivex.nccm.api.BackendIf;
import com.galvivex.nccm.api.PariAPIException;
import com.galvivex.nccm.api.utils.ResponseUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import java.util.Base64;

/**
 * This class provides APIs to perform audit and fix operations.
 *
 */
public final class APIHelper {

    /**
     * Default Constructor.
     */
    public APIHelper() {

    }

    /**
     * Adds a service to the server using the given service configuration XML.
     *
     * @param serviceId The name of the service for which the configuration is
     * being provided.
     * @param serviceXML Service configuration in XML format
     * @return an error message if the server reports an error, otherwise null.
     * @throws Exception If API fails to add the service.
     */
    public static final String addService(String serviceId, String serviceXML) throws Exception {

        // serviceXML is embedded as markup, not escaped text, so it must be a well-formed XML
        // fragment. serviceId is placed inside a double-quoted attribute exactly as given.
        String xml = "<Request><AddService identifier=\"" + serviceId + "\">" + serviceXML
                + "</AddService></Request>";
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(xml);
        // A null response returns null, the same value the caller receives on success.
        if (response == null) {
            return null;
        }
        return parseAddServiceResponse(response);
    }

    /**
     * Adds a device with its configuration to the server.
     *
     * @param deviceName Identifier for the device.
     * @param deviceVendor Device Vendor
     * @param deviceFamily Device Family
     * @param productFamily Device ProductFamily
     * @param productModel Device ProductModel
     * @param osName Name of the Operating System
     * @param osVersion Version of the Operating System
     * @param configuration Complete device configuration.
     * @param completeVersion Complete device version; used instead of the platform details when set.
     * @return an error message if the device could not be added, otherwise null.
     * @throws Exception If API fails to add the device
     */
    public static final String addDevice(String deviceName, String deviceVendor, String deviceFamily, String productFamily, String productModel,
            String osName, String osVersion, String configuration, String completeVersion) throws Exception {
        Element requestElem = new Element("Request");
        Element addDev = new Element("AddDevice");
        requestElem.addContent(addDev);

        Element deviceNameElem = new Element("DeviceName");
        deviceNameElem.setText(deviceName);
        addDev.addContent(deviceNameElem);

        Element deviceVersion = new Element("DeviceVersion");
        addDev.addContent(deviceVersion);
        // Only null selects the platform branch. An empty completeVersion is still sent as an
        // encoded, empty ShowVersion, and the vendor, family, product and OS arguments are then
        // ignored.
        if (completeVersion != null) {
            Element showVersion = new Element("ShowVersion");
            deviceVersion.addContent(showVersion);
            Element encodedString = new Element("EncodedString");
            showVersion.addContent(encodedString);
            encodedString.setText(encodeString(completeVersion));
        } else {
            Element platform = new Element("Platform");
            deviceVersion.addContent(platform);

            Element hardware = new Element("Hardware");
            platform.addContent(hardware);
            Element vendor = new Element("Vendor");
            hardware.addContent(vendor);
            vendor.setText(deviceVendor);
            Element family = new Element("Family");
            hardware.addContent(family);
            family.setText(deviceFamily);

            if (productFamily != null && productFamily.length() > 0) {
                Element productFamilyElem = new Element("ProductFamily");
                hardware.addContent(productFamilyElem);
                productFamilyElem.setText(productFamily);
            }
            if (productModel != null && productModel.length() > 0) {
                Element productModelElem = new Element("ProductModel");
                hardware.addContent(productModelElem);
                productModelElem.setText(productModel);
            }

            Element os = new Element("OS");
            platform.addContent(os);
            Element name = new Element("Name");
            os.addContent(name);
            name.setText(osName);
            Element version = new Element("Version");
            os.addContent(version);
            version.setText(osVersion);
        }

        Element configElem = new Element("Configuration");
        addDev.addContent(configElem);

        Element encodedConfig = new Element("EncodedString");
        configElem.addContent(encodedConfig);

        encodedConfig.setText(encodeString(configuration));
        // Outputting the Element rather than a Document writes no XML declaration, only the
        // Request element and its children.
        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        if (response == null) {
            return null;
        }
        return parseAddDeviceResponse(response);
    }

    /**
     * Parses the server response to an add device request.
     *
     * @param xml Response received from server as String
     * @return an error message if the device add failed, otherwise null.
     */
    private static String parseAddDeviceResponse(String xml) throws JDOMException, IOException {

        Document document = new SAXBuilder().build(new StringReader(xml));
        Element rootElement = document.getRootElement();
        Element error = rootElement.getChild("Error");

        // Error is checked before the success element. If Error has no ErrorMessage child,
        // getChildText returns null and the message ends in "null".
        if (error != null) {
            String errorMessage = error.getChildText("ErrorMessage");
            return "Add Device Request Failed: " + errorMessage;
        }

        // A response with neither Error nor AddDevice is reported as invalid rather than treated
        // as success.
        Element addDevice = rootElement.getChild("AddDevice");
        if (addDevice == null) {
            return "Invalid Server Response: Unable to add device";
        }
        return null;
    }

   

    /**
     * Parses the server response to an add service request.
     *
     * @param xml Response received from server as String
     * @return an error message if the service add failed, otherwise null.
     */
    private static String parseAddServiceResponse(String xml) throws JDOMException, IOException {

        Document document = new SAXBuilder().build(new StringReader(xml));
        Element rootElement = document.getRootElement();
        Element error = rootElement.getChild("Error");

        // Unlike parseAddDeviceResponse, any response without an Error element counts as success;
        // no AddService element is required.
        if (error != null) {
            String errorMessage = error.getChildText("ErrorMessage");
            return "Add Service Request Failed: " + errorMessage;
        }

        return null;
    }
    
    
    

    /**
     * Performs audit with the complete device version, configuration and audit
     * rule type.
     *
     * @param deviceName Identifier for the device.
     * @param versionString Complete device version.
     * @param configuration Device configuration.
     * @param auditType Audit Rule Type.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String startAudit(String deviceName, String versionString, String configuration, String auditType)
            throws Exception {

        Element requestElem = new Element("Request");
        Element startAudit = new Element("StartAudit");
        requestElem.addContent(startAudit);

        Element auditParams = new Element("AuditParameters");
        startAudit.addContent(auditParams);

        Element deviceNameElem = new Element("DeviceName");
        deviceNameElem.setText(deviceName);
        auditParams.addContent(deviceNameElem);

        Element deviceVersion = new Element("DeviceVersion");
        auditParams.addContent(deviceVersion);
        Element showVersion = new Element("ShowVersion");
        deviceVersion.addContent(showVersion);
        Element encodedString = new Element("EncodedString");
        showVersion.addContent(encodedString);
        encodedString.setText(encodeString(versionString));

        Element configElem = new Element("Configuration");
        auditParams.addContent(configElem);
        Element encodedConfig = new Element("EncodedString");
        configElem.addContent(encodedConfig);
        encodedConfig.setText(encodeString(configuration));
        // Children appear in the order of the addContent calls, not the order of creation:
        // DeviceName, DeviceVersion, Configuration, AuditType.
        Element auditTypeElem = new Element("AuditType");
        auditTypeElem.setText(auditType);

        auditParams.addContent(auditTypeElem);
        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        return parseStartAuditResponse(response);
    }

    /**
     * Performs audit with the OS name and version and audit rule type.
     *
     * @param deviceName Identifier for the device.
     * @param deviceVendor Device Vendor
     * @param deviceFamily Device Family
     * @param osName Name of the Operating System
     * @param osVersion Version of the Operating System
     * @param configuration Device configuration.
     * @param auditType Audit Rule Type.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String startAudit(String deviceName, String deviceVendor, String deviceFamily, String osName, String osVersion,
            String configuration, String auditType)
            throws Exception {

        Element requestElem = new Element("Request");
        Element startAudit = new Element("StartAudit");
        requestElem.addContent(startAudit);

        Element auditParams = new Element("AuditParameters");
        startAudit.addContent(auditParams);

        Element deviceNameElem = new Element("DeviceName");
        deviceNameElem.setText(deviceName);
        auditParams.addContent(deviceNameElem);

        Element deviceVersion = new Element("DeviceVersion");
        auditParams.addContent(deviceVersion);

        Element platform = new Element("Platform");
        deviceVersion.addContent(platform);

        Element hardware = new Element("Hardware");
        platform.addContent(hardware);
        Element vendor = new Element("Vendor");
        hardware.addContent(vendor);
        vendor.setText(deviceVendor);
        Element family = new Element("Family");
        hardware.addContent(family);
        family.setText(deviceFamily);

        Element os = new Element("OS");
        platform.addContent(os);
        Element name = new Element("Name");
        os.addContent(name);
        name.setText(osName);
        Element version = new Element("Version");
        os.addContent(version);
        version.setText(osVersion);

        Element configElem = new Element("Configuration");
        auditParams.addContent(configElem);
        Element encodedConfig = new Element("EncodedString");
        configElem.addContent(encodedConfig);
        encodedConfig.setText(encodeString(configuration));
        Element auditTypeElem = new Element("AuditType");
        auditTypeElem.setText(auditType);

        auditParams.addContent(auditTypeElem);
        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        return parseStartAuditResponse(response);
    }

    /**
     * Performs audit with the OS name and version and policy descriptor.
     *
     * @param taskName Name of the audit task.
     * @param deviceName Identifier for the device.
     * @param deviceVendor Device Vendor
     * @param deviceFamily Device Family
     * @param osName Name of the Operating System
     * @param osVersion Version of the Operating System
     * @param configuration Device configuration.
     * @param fullVersion Complete device version; used instead of the platform details when not empty.
     * @param policyElement Policy selection element added to the request.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String audit(String taskName, String deviceName, String deviceVendor, String deviceFamily, String osName,
            String osVersion, String configuration, String fullVersion, Element policyElement) throws Exception {
        // Passes null product family, product model and capabilities, so those elements are never
        // sent from this method.
        return audit(taskName, deviceName, deviceVendor, deviceFamily, null, null, osName, osVersion, null, configuration, fullVersion, policyElement);
    }

      /**
     * Performs audit with the OS name and version and policy descriptor.
     *
     * @param taskName Name of the audit task.
     * @param deviceName Identifier for the device.
     * @param deviceVendor Device Vendor
     * @param deviceFamily Device Family
     * @param productFamily Device ProductFamily
     * @param productModel Device ProductModel
     * @param osName Name of the Operating System
     * @param osVersion Version of the Operating System
     * @param capMap Device Capabilities
     * @param configuration Device configuration.
     * @param fullVersion Complete device version; used instead of the platform details when not empty.
     * @param policyElement Policy selection element added to the request.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String audit(String taskName, String deviceName, String deviceVendor, String deviceFamily, 
            String productFamily, String productModel, String osName,
            String osVersion, HashMap<String, Boolean> capMap, String configuration, String fullVersion, Element policyElement) throws Exception {
        Element requestElem = new Element("Request");
        Element startAudit = new Element("StartAudit");
        requestElem.addContent(startAudit);

        Element auditParams = new Element("AuditParameters");
        startAudit.addContent(auditParams);

        Element taskNameElem = new Element("TaskName");
        taskNameElem.setText(taskName);
        auditParams.addContent(taskNameElem);

        Element deviceNameElem = new Element("DeviceName");
        deviceNameElem.setText(deviceName);
        auditParams.addContent(deviceNameElem);

        Element deviceVersion = new Element("DeviceVersion");
        auditParams.addContent(deviceVersion);

        // Here an empty fullVersion counts as absent, unlike addDevice and startFixGeneration,
        // which only test for null. When ShowVersion is used, the vendor, family, product, OS and
        // capability arguments are not sent.
        if (fullVersion != null && fullVersion.length() > 0) {
            Element showVersionElem = new Element("ShowVersion");
            deviceVersion.addContent(showVersionElem);
            Element encodedStrElem = new Element("EncodedString");
            showVersionElem.addContent(encodedStrElem);
            encodedStrElem.setText(encodeString(fullVersion));
        } else {
            Element platform = new Element("Platform");
            deviceVersion.addContent(platform);

            Element hardware = new Element("Hardware");
            platform.addContent(hardware);
            Element vendor = new Element("Vendor");
            hardware.addContent(vendor);
            vendor.setText(deviceVendor);
            Element family = new Element("Family");
            hardware.addContent(family);
            family.setText(deviceFamily);
            if (productFamily != null && productFamily.length() > 0) {
               Element productFamilyElem = new Element("ProductFamily");
               hardware.addContent(productFamilyElem);
               productFamilyElem.setText(productFamily);
             }
            
           if (productModel != null && productModel.length() > 0) {
               Element productModelElem = new Element("ProductModel");
               hardware.addContent(productModelElem);
               productModelElem.setText(productModel);
            }

            Element os = new Element("OS");
            platform.addContent(os);
            Element name = new Element("Name");
            os.addContent(name);
            name.setText(osName);
            Element version = new Element("Version");
            os.addContent(version);
            version.setText(osVersion);
            
            // Capabilities are sent only with platform details, never with ShowVersion. HashMap
            // gives no iteration order, so Capability elements may appear in a different order
            // between runs. Each value must be non-null, since a null Boolean fails when unboxed
            // in the conditional.
            if (capMap != null && ! capMap.isEmpty()) {
                Element capabilitiesElem = new Element("Capabilities");
                platform.addContent(capabilitiesElem);
                for (String capName : capMap.keySet()) {
                    Element capElem = new Element("Capability");
                    capabilitiesElem.addContent(capElem);
                    capElem.setAttribute("identifier", capName);
                    capElem.setText(capMap.get(capName) ? "true" : "false");
                }
            }
        }

        Element configElem = new Element("Configuration");
        auditParams.addContent(configElem);
        Element encodedConfig = new Element("EncodedString");
        configElem.addContent(encodedConfig);
        encodedConfig.setText(encodeString(configuration));
        // The element is cloned because a JDOM element can belong to only one parent. Adding the
        // caller's element directly would fail if it already sits in another tree, such as the
        // root of a parsed document. The copy also leaves the caller's element free to be passed
        // to later requests, as main does with the same policy element.
        auditParams.addContent((Element) policyElement.clone());

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        return parseStartAuditResponse(response);
    }

    /**
     * Starts an audit described only by the task name and a policy element. auditProfile passes a
     * ProfileName element here, so no device, version or configuration is sent.
     */
    private static final String audit(String taskName, Element policyElement) throws Exception {
        Element requestElem = new Element("Request");
        Element startAudit = new Element("StartAudit");
        requestElem.addContent(startAudit);

        Element auditParams = new Element("AuditParameters");
        startAudit.addContent(auditParams);

        Element taskNameElem = new Element("TaskName");
        taskNameElem.setText(taskName);
        auditParams.addContent(taskNameElem);

        auditParams.addContent((Element) policyElement.clone());

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        return parseStartAuditResponse(response);
    }

    /**
     * Starts an audit whose devices are chosen by deviceSelectionElement instead of by a supplied
     * configuration. Both elements are cloned, so the callers' originals stay unattached.
     */
    private static final String audit(String taskName, Element deviceSelectionElement, Element policySelectionElement) throws Exception {
        Element requestElem = new Element("Request");
        Element startAudit = new Element("StartAudit");
        requestElem.addContent(startAudit);

        Element auditParams = new Element("AuditParameters");
        startAudit.addContent(auditParams);

        Element taskNameElem = new Element("TaskName");
        taskNameElem.setText(taskName);
        auditParams.addContent(taskNameElem);

        auditParams.addContent((Element) deviceSelectionElement.clone());
        auditParams.addContent((Element) policySelectionElement.clone());

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        return parseStartAuditResponse(response);
    }

    /**
     * Performs audit with the OS name and version and audit rule type.
     *
     * @param taskName Name of the audit task.
     * @param deviceName Identifier for the device.
     * @param deviceVendor Device Vendor
     * @param deviceFamily Device Family
     * @param osName Name of the Operating System
     * @param osVersion Version of the Operating System
     * @param configuration Device configuration.
     * @param auditType Audit Rule Type.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String audit(String taskName, String deviceName, String deviceVendor, String deviceFamily, String osName,
            String osVersion, String configuration, String auditType)
            throws Exception {
        // The AuditType element takes the place of a policy element. fullVersion is null, so this
        // request always carries the platform details.
        Element auditTypeElem = new Element("AuditType");
        auditTypeElem.setText(auditType);
        return audit(taskName, deviceName, deviceVendor, deviceFamily, osName, osVersion, configuration, null, auditTypeElem);
    }

        /**
     * Performs audit with the Full version and audit rule type.
     *
     * @param taskName Name of the audit task.
     * @param deviceName Identifier for the device.
     * @param deviceVendor Device Vendor
     * @param configuration Device configuration.
     * @param fullVersion Full version of the Device.
     * @param auditType Audit Rule Type.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String auditCompleteVersion(String taskName, String deviceName, String deviceVendor, 
            String configuration, String fullVersion, String auditType)
            throws Exception {
        Element auditTypeElem = new Element("AuditType");
        auditTypeElem.setText(auditType);
        // deviceFamily and the OS fields are null, so fullVersion must be non-empty. Otherwise the
        // platform branch is taken with only the vendor set.
        return audit(taskName, deviceName, deviceVendor, null, null, null, configuration, fullVersion, auditTypeElem);
    }

      /**
     * Performs audit with the Profile Name.
     *
     * @param taskName Name of the audit task.
     * @param profileName the name of the profile to audit.
     * 
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String auditProfile(String taskName, String profileName) throws Exception {
        Element profileElem = new Element("ProfileName");
        profileElem.setText(profileName);
        return audit(taskName, profileElem);
    }

    /**
     * Performs Audit of single/multiple IPs or Device names/Group.
     * The IP list takes precedence over the device name list, which takes precedence over the group name.
     *
     * @param taskName Name of the audit task.
     * @param auditType Audit Rule Type.
     * @param ipList IPs of the devices on which the audit is to be performed.
     * @param deviceNameList Names of the devices on which the audit is to be performed.
     * @param groupName Name of the device group on which the audit is to be performed.
     * @return the audit handle.
     * @throws Exception If audit process fails.
     */
    public static final String audit(String taskName, String auditType, String ipList, String deviceNameList, String groupName) throws Exception {
        Element auditTypeElem = new Element("AuditType");
        auditTypeElem.setText(auditType);

        Element deviceSelection = new Element("DeviceSelection");
        Element childElem = null;
        // Only one selector is sent: the IP list wins over the name list, which wins over the
        // group name. At least one of the three must be non-null.
        if (ipList != null) {
            childElem = new Element("DeviceIpList");
            childElem.setText(ipList);
        } else if (deviceNameList != null) {
            childElem = new Element("DeviceNameList");
            childElem.setText(deviceNameList);
        } else if (groupName != null) {
            childElem = new Element("DeviceGroupName");
            childElem.setText(groupName);
        }
        deviceSelection.addContent((Element) childElem.clone());

        return audit(taskName, deviceSelection, auditTypeElem);
    }

    /**
     * Parses the server response to a start audit request.
     *
     * @param xml Response received from server as String
     * @return the audit handle.
     * @throws Exception if the server reports an error or the response is invalid.
     */
   private static final String parseStartAuditResponse(String xml) throws Exception {
        return parseStartAuditResponse(xml, false);
    }
    /**
     * isFix chooses which wrapper and handle to read: StartAuditFix and FixHandle for fix
     * generation, StartAudit and AuditHandle otherwise. If the wrapper exists but lacks the handle
     * child, getChildText returns null, and that null becomes the returned handle.
     */
    private static final String parseStartAuditResponse(String xml, boolean isFix) throws Exception {

        Document document = null;
        try {
            // The raw XML goes to standard error before the parse exception is rethrown, so the
            // caller still receives the original exception.
            document = new SAXBuilder().build(new StringReader(xml));
        } catch (Exception ex) {
            System.err.println("XML: " + xml);
            throw ex;
        }
        Element rootElement = document.getRootElement();

        // An error reported by the server is thrown before the wrapper element is looked for, so
        // it takes precedence over the "Invalid Server Response" message.
        PariAPIException pariApiException = ResponseUtils.getErrorExceptionFromResponse(rootElement);
        if (pariApiException != null) {
            throw pariApiException;
        }

        if (isFix) {
            Element startAuditFix = rootElement.getChild("StartAuditFix");
            if (startAuditFix == null) {
                throw new Exception("Invalid Server Response: Unable to start Audit Fix");
            }
            return startAuditFix.getChildText("FixHandle");
        }
        
        Element startAudit = rootElement.getChild("StartAudit");
        if (startAudit == null) {
            throw new Exception("Invalid Server Response: Unable to start Audit");
        }
        return startAudit.getChildText("AuditHandle");
    }

    /**
     * Gets the status of the audit.
     *
     * @param handle Audit Handle for the device for which status is being
     * fetched.
     * @return the current status, including the percentage completed.
     * @throws Exception If audit status cannot be determined.
     */
   public static final Status checkStatus(String handle) throws Exception {
       return checkStatus(handle, false);
   }
   /**
    * isFix must match where the handle came from. FixHandle values come from startFixGeneration
    * and AuditHandle values from the audit methods, and the handle is sent under the element that
    * isFix selects.
    */
   public static final Status checkStatus(String handle, boolean isFix) throws Exception {

        Element requestElem = new Element("Request");
        if (isFix){
            Element auditStatus = new Element("AuditFixStatus");
            requestElem.addContent(auditStatus);
            Element statusHandle = new Element("FixHandle");
            statusHandle.setText(handle);
            auditStatus.addContent(statusHandle);
        } else {
            Element auditStatus = new Element("AuditStatus");
            requestElem.addContent(auditStatus);
            Element statusHandle = new Element("AuditHandle");
            statusHandle.setText(handle);
            auditStatus.addContent(statusHandle);
        }

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
        Document document = new SAXBuilder().build(new StringReader(response));
        Element rootElement = document.getRootElement();

        PariAPIException pariApiException = ResponseUtils.getErrorExceptionFromResponse(rootElement);
        if (pariApiException != null) {
            throw pariApiException;
        }

        Element auditStatus = null;
        if (isFix) {
            auditStatus = rootElement.getChild("AuditFixStatus");
        } else {
            auditStatus = rootElement.getChild("AuditStatus");
        }

        if (auditStatus == null) {
            throw new Exception("Invalid Server Response: Unable get Audit Status");
        }

        Element statusElem = auditStatus.getChild("Status");
        if (statusElem == null) {
            throw new Exception("Invalid Server Response: Unable get Audit Status");
        }

        String message = statusElem.getChildText("Message");
        String state = statusElem.getChildText("State");
        String percentStr = statusElem.getChildText("PercentageCompleted");

        Status status = new Status();
        status.setMessage(message);

        // Byte.valueOf accepts -128 to 127, which covers a 0 to 100 percentage. trim() removes
        // surrounding whitespace such as " 75\n", which would otherwise cause
        // NumberFormatException. A non-numeric value still throws.
        status.setPercentCompleted(Byte.valueOf(percentStr.trim()));
        // Any state other than COMPLETED or RUNNING leaves setState uncalled, so the caller sees
        // whatever state a new Status holds. The comparison is case-sensitive.
        if (state.equals("COMPLETED")) {
            status.setState(Status.STATE_COMPLETED);
        } else if (state.equals("RUNNING")) {
            status.setState(Status.STATE_RUNNING);
        }
        return status;

    }

    /**
     * Returns the List of all the Policy Violations.
     *    
     * @param handle Audit Handle for the device for which status is being
     * fetched.
     * @return the server response in XML format.
     * @throws Exception If the request fails.
     */
    public static final String getPolicyViolationsAsXML(String handle) throws Exception {

        Element requestElem = new Element("Request");
        Element auditViolations = new Element("AuditViolations");
        requestElem.addContent(auditViolations);

        Element auditHandle = new Element("AuditHandle");
        auditHandle.setText(handle);
        auditViolations.addContent(auditHandle);

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);

        // The raw response is returned without parsing, so server-reported errors come back as XML
        // text rather than as an exception.
        return BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
    }
    
        /**
     * Returns the List of all the Policy Violations,
     * either for a profile audit or for a single audit.
     *    
     * @param handle Audit Handle for the device for which status is being
     * fetched.
     * @param isProfile : Is true if an audit is started on a profile.
     * @param backendIf Backend used for profile audit requests.
     * @return the server response in XML format.
     * @throws Exception If the request fails.
     */
    public static final String getPolicyViolationsAsXML(String handle, boolean isProfile, BackendIf backendIf) throws Exception {
        // Non-profile requests go through BackendIf.getInstance(), not the backendIf argument;
        // only the ProfileAuditViolations request uses the supplied backend.
        if (!isProfile) {
            return getPolicyViolationsAsXML(handle);
        }
        Element requestElem = new Element("Request");
        Element auditViolations = new Element("ProfileAuditViolations");
        requestElem.addContent(auditViolations);

        Element auditHandle = new Element("AuditHandle");
        auditHandle.setText(handle);
        auditViolations.addContent(auditHandle);

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);

        return backendIf.getBackendXmlIf().executeRequest(writer.toString());
    }

    /**
     * Returns the List of all the Policy Violations.
     *
     * @param handle Audit Handle of the audit.
     * @return the policy violations by key; empty if the response has no results.
     */
    public static final Map<String,AuditApiHandler> getPolicyViolations(String handle, BackendIf backendIf) throws Exception {

        Element requestElem = new Element("Request");
        Element auditViolations = new Element("AuditViolations");
        requestElem.addContent(auditViolations);

        Element auditHandle = new Element("AuditHandle");
        auditHandle.setText(handle);
        auditViolations.addContent(auditHandle);

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);

        // This method sends through the supplied backendIf, not the shared instance.
        String response = backendIf.getBackendXmlIf().executeRequest(writer.toString());
        Document document = null;
        try {
            document = new SAXBuilder().build(new StringReader(response));
        } catch (Exception ex) {
            System.err.println("Response: " + response);
            System.err.println("Unable to parse the response received from server");
            throw ex;
        }

        Element rootElement = document.getRootElement();

        PariAPIException pariApiException = ResponseUtils.getErrorExceptionFromResponse(rootElement);
        if (pariApiException != null) {
            throw pariApiException;
        }

        Element auditViolationsElem = rootElement.getChild("AuditViolations");
        if (auditViolationsElem == null) {
            throw new Exception("Invalid Server Response: Unable get Audit Violations");
        }

        // Both maps are keyed by the integer identifier attribute of each DeviceInfo and are
        // passed to AuditApiHandler together with the Results element.
        Map<Integer, String> devNameMap = new HashMap<Integer, String>();
        Map<Integer, String> devIpMap = new HashMap<Integer, String>();
        populateDevProps(auditViolationsElem.getChild("DeviceInfoList"), devNameMap, devIpMap);

        Element policyViolationsElement = auditViolationsElem.getChild("Results");

        if (policyViolationsElement == null) {
            // A missing Results element yields an empty, insertion-ordered map, never null.
            return new LinkedHashMap<String, AuditApiHandler>();
        } else {
            return AuditApiHandler.getAuditApiHandler(devNameMap, devIpMap, policyViolationsElement);
        }
    }

    /**
     * Fills the name and IP maps from DeviceInfo children. A null element or one with no
     * DeviceInfo children leaves both maps as they were.
     */
    private static void populateDevProps(Element child, Map<Integer, String> devNameMap, Map<Integer, String> devIpMap) {
        if (child == null) {
            return;
        }
        List devElemList = child.getChildren("DeviceInfo");
        if (devElemList == null || devElemList.isEmpty()) {
            return;
        }
        for (Object o : devElemList) {
            Element devElem = (Element) o;
            String idStr = devElem.getAttributeValue("identifier");
            Integer devId = null;
            // A non-numeric identifier surfaces as NumberFormatException and aborts the whole
            // violations request; no partial map is returned.
            try {
                if (idStr != null) {
                    devId = Integer.parseInt(idStr);
                }
            } catch (NumberFormatException ex) {
                throw ex;
            }

            // DeviceInfo entries without an identifier attribute are skipped entirely, name and IP
            // included.
            if (devId == null) {
                continue;
            }
            String devName = devElem.getChildText("DeviceName");
            if (devName != null) {
                devNameMap.put(devId, devName);
            }

            String devIp = devElem.getChildText("IPAddress");
            if (devIp != null && ! devIp.startsWith("0.")) {
                devIpMap.put(devId, devIp);
            }
        }
    }

    /**
     * Builds a StartAuditFix request and returns the fix handle. It sends through the supplied
     * backendIf, while checkStatus and getFixConfigurations use BackendIf.getInstance().
     */
    private static final String startFixGeneration(String taskName, String deviceName, String fullVersion, String deviceVendor,
            String deviceFamily, String productFamily, String productModel, String osName,
            String osVersion, HashMap<String, Boolean> capMap, String configuration, String auditType, 
            Element policyElement, Element selectedViolationsElem, BackendIf backendIf) 
            throws Exception {

        Element requestElem = new Element("Request");
        Element startAudit = new Element("StartAuditFix");
        requestElem.addContent(startAudit);

        Element auditParams = new Element("AuditFixParameters");
        startAudit.addContent(auditParams);

        Element taskNameElem = new Element("TaskName");
        taskNameElem.setText(taskName);
        auditParams.addContent(taskNameElem);

        Element deviceNameElem = new Element("DeviceName");
        deviceNameElem.setText(deviceName);
        auditParams.addContent(deviceNameElem);

        Element deviceVersion = new Element("DeviceVersion");
        auditParams.addContent(deviceVersion);

        // Only null falls through to the platform details; an empty fullVersion is still sent as
        // an encoded, empty ShowVersion.
        if (fullVersion != null) {
            Element fullVersionElem = new Element("ShowVersion");
            deviceVersion.addContent(fullVersionElem);
            Element encodedVer = new Element("EncodedString");
            fullVersionElem.addContent(encodedVer);
            encodedVer.setText(encodeString(fullVersion));
        } else {
            Element platform = new Element("Platform");
            deviceVersion.addContent(platform);

            Element hardware = new Element("Hardware");
            platform.addContent(hardware);
            Element vendor = new Element("Vendor");
            hardware.addContent(vendor);
            vendor.setText(deviceVendor);
            Element family = new Element("Family");
            hardware.addContent(family);
            family.setText(deviceFamily);
            if (productFamily != null && productFamily.length() > 0) {
                Element productFamilyElem = new Element("ProductFamily");
                hardware.addContent(productFamilyElem);
                productFamilyElem.setText(productFamily);

            }
            if (productModel != null && productModel.length() > 0) {
                Element productModelElem = new Element("ProductModel");
                hardware.addContent(productModelElem);
                productModelElem.setText(productModel);
            }
            Element os = new Element("OS");
            platform.addContent(os);
            Element name = new Element("Name");
            os.addContent(name);
            name.setText(osName);
            Element version = new Element("Version");
            os.addContent(version);
            version.setText(osVersion);

            if (capMap != null && !capMap.isEmpty()) {
                Element capabilitiesElem = new Element("Capabilities");
                platform.addContent(capabilitiesElem);
                for (String capName : capMap.keySet()) {
                    Element capElem = new Element("Capability");
                    capabilitiesElem.addContent(capElem);
                    capElem.setAttribute("identifier", capName);
                    capElem.setText(capMap.get(capName) ? "true" : "false");
                }
            }
        }

        Element configElem = new Element("Configuration");
        auditParams.addContent(configElem);
        Element encodedConfig = new Element("EncodedString");
        configElem.addContent(encodedConfig);
        encodedConfig.setText(encodeString(configuration));
        // policyElement takes precedence. auditType is used only when policyElement is null, so
        // each request carries exactly one of the two.
        if (policyElement != null) {
            auditParams.addContent((Element) policyElement.clone());
        } else {
            Element auditTypeElem = new Element("AuditType");
            auditTypeElem.setText(auditType);
            auditParams.addContent(auditTypeElem);

        }
        // selectedViolationsElem must be non-null. It is cloned for the same single-parent reason
        // as the policy element and is appended after the policy or audit type.
        auditParams.addContent((Element) selectedViolationsElem.clone());

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);
        String response = backendIf.getBackendXmlIf().executeRequest(writer.toString());
        return parseStartAuditResponse(response, true);
    }
    /**
     * Fix generation by audit type. policyElement is passed as null, so auditType is the value
     * sent.
     */
    public static final String startFixGeneration(String taskName, String deviceName, String fullVersion, String deviceVendor, 
            String deviceFamily, String productFamily, String productModel,  String osName,
            String osVersion, HashMap<String, Boolean> capMap, String configuration, String auditType, Element selectedViolationsElem, BackendIf backendIf) 
            throws Exception {
        return startFixGeneration(taskName, deviceName, fullVersion, deviceVendor, 
                deviceFamily, productFamily, productModel, osName, osVersion, capMap, configuration, auditType, null, selectedViolationsElem, backendIf);
    }
    /**
     * Fix generation by policy element. auditType is passed as null and is not sent.
     */
    public static final String startFixGeneration(String taskName, String deviceName, String fullVersion, String deviceVendor, 
            String deviceFamily, String productFamily, String productModel,  String osName,
            String osVersion, HashMap<String, Boolean> capMap, String configuration, Element policyElement, Element selectedViolationsElem, BackendIf backendIf) 
            throws Exception {
        return startFixGeneration(taskName, deviceName, fullVersion, deviceVendor, 
                deviceFamily,  productFamily, productModel, osName, osVersion, capMap, configuration, null, policyElement, selectedViolationsElem, backendIf);
    }
    /**
     * Fetches the generated fixes for a handle returned by startFixGeneration. The map is built by
     * AuditApiHandler.getFixConfigurations from the AuditFixes element.
     */
    public static final Map<String, String> getFixConfigurations(String handle) throws Exception {

        Element requestElem = new Element("Request");
        Element auditFixes = new Element("AuditFixes");
        requestElem.addContent(auditFixes);

        Element fixHandle = new Element("FixHandle");
        fixHandle.setText(handle);
        auditFixes.addContent(fixHandle);

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);

        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
                Document document = new SAXBuilder().build(new StringReader(response));
        Element rootElement = document.getRootElement();

        PariAPIException pariApiException = ResponseUtils.getErrorExceptionFromResponse(rootElement);
        if (pariApiException != null) {
            throw pariApiException;
        }

        Element auditFixesElem = rootElement.getChild("AuditFixes");
        if (auditFixesElem == null) {
            throw new Exception("Invalid Server Response: Unable get Audit Violations");
        }
        
        return AuditApiHandler.getFixConfigurations(auditFixesElem);

    }
    
    /**
     * Requests every policy. Returns null if the server reports none.
     */
    public static final LinkedHashMap<String, PolicyDescriptor> getAllPolicyDescriptors() throws Exception {
        return getPolicyDescriptors(null, null);
    }
    /**
     * There are three outcomes. A null policyIds asks the server for every policy. An empty list
     * returns an empty map without contacting the server. A response with no Policy elements
     * returns null, not an empty map. Policies are keyed by identifier in response order; a
     * repeated identifier replaces the earlier descriptor but keeps its original position in the
     * map.
     */
    public static final LinkedHashMap<String, PolicyDescriptor> getPolicyDescriptors(ArrayList<String> policyIds, String referenceName) throws Exception {

        if (policyIds != null && policyIds.size() == 0) {
            return new LinkedHashMap<String, PolicyDescriptor>();
        }
        
        Element requestElem = new Element("Request");
        Element policyInfoElem = new Element("PolicyInfo");
        requestElem.addContent(policyInfoElem);

        Element idListElem = new Element("IdentifierList");
        policyInfoElem.addContent(idListElem);
        if (policyIds == null) {
            // The all="true" attribute stands in for the identifier list when no ids are given.
            idListElem.setAttribute("all", "true");
        } else {
            for (String policyId : policyIds) {
                Element idElem = new Element("Identifier");
                // Each id is added as the element's text content.
                idElem.addContent(policyId);
                idListElem.addContent(idElem);
            }
        }

        XMLOutputter outputter = new XMLOutputter();
        StringWriter writer = new StringWriter();
        outputter.output(requestElem, writer);

        String response = BackendIf.getInstance().getBackendXmlIf().executeRequest(writer.toString());
       
        Document document = new SAXBuilder().build(new StringReader(response));
        Element rootElement = document.getRootElement();

        PariAPIException pariApiException = ResponseUtils.getErrorExceptionFromResponse(rootElement);
        if (pariApiException != null) {
            throw pariApiException;
        }

        Element responseElem = rootElement.getChild("PolicyInfo");
        Element policyListElem = responseElem.getChild("PolicyList");
        List policyElemList = policyListElem.getChildren("Policy");

        // An empty PolicyList yields null, which differs from the empty map returned for an empty
        // policyIds list.
        if (policyElemList == null || policyElemList.size() == 0) {
            return null;
        }

        LinkedHashMap<String, PolicyDescriptor> policyMap = new LinkedHashMap<String, PolicyDescriptor>();
        for (Object o : policyElemList) {
            PolicyDescriptor pol = PolicyDescriptor.getPolicyDescriptor((Element) o, referenceName);
            policyMap.put(pol.getIdentifier(), pol);
        }
        return policyMap;
    }

    /**
     * Encodes the String to Base64 format.
     *
     * @param str String to be encoded
     * @return Encoded string.
     */
    private static final String encodeString(String str) {
        // The MIME encoder splits output into lines of at most 76 characters separated by CRLF, so
        // long configurations are sent as multi-line text. For example, "abc" (3 bytes) encodes to
        // "YWJj" (4 characters), and every 57 input bytes fill one 76-character line. getBytes()
        // uses the JVM default charset, so non-ASCII text encodes differently on differently
        // configured hosts. A null argument throws NullPointerException, so every encoded field
        // must be non-null.
        return Base64.getMimeEncoder().encodeToString(str.getBytes());
    }

    /**
     * Runs the full sequence once: audit, poll, save the violations, start fix generation, poll,
     * and write the fixes.
     */
    public static final void main(String[] args) throws Exception {

        BackendIf.getInstance().init("127.0.0.1", "42605", "admin", "<password>", true);
        File configFile = new File("c:\\temp\\APIHandler-To-Dana\\config.txt");
        File versionFile = new File("c:\\temp\\APIHandler-To-Dana\\version.txt");

        BufferedReader configBufferReader = null;
        BufferedReader versionBufferReader = null;
        StringBuffer configStringBuffer = new StringBuffer();
        StringBuffer versionStringBuffer = new StringBuffer();
        try {
            configBufferReader = new BufferedReader(new FileReader(configFile));
            versionBufferReader = new BufferedReader(new FileReader(versionFile));
            String configLine = configBufferReader.readLine();
            String versionLine = versionBufferReader.readLine();
            // Lines are rejoined with "\n", so CRLF input becomes LF and a trailing newline is
            // always added. An empty file gives an empty string.
            while (configLine != null) {
                configStringBuffer.append(configLine + "\n");
                configLine = configBufferReader.readLine();
            }
            while (versionLine != null) {
                versionStringBuffer.append(versionLine + "\n");
                versionLine = versionBufferReader.readLine();
            }

        } finally {
            if (configBufferReader != null) {
                configBufferReader.close();
            }
            if (versionBufferReader != null) {
                versionBufferReader.close();
            }
        }

        String deviceName = "Router_75";
        String deviceVendor = "Cisco";
        String deviceFamily = "Routers";
        String productFamily = "C2600";
        String productModel = "2621";
        String osName = "IOS";
        String osVersion = "12.3(6a)";
        String configuration = configStringBuffer.toString();
        // A non-empty version file makes fullVersion non-empty. The audit and fix requests then
        // send ShowVersion, and the vendor, family, product and OS values are not used.
        String fullVersion = versionStringBuffer.toString();

        Document document = new SAXBuilder().build(new File("c:\\temp\\APIHandler-To-Dana\\policyList.xml"));
        Element policyElement = document.getRootElement();

        // Appending the current time in milliseconds gives a task name that differs on each run.
        String auditTask = deviceName + System.currentTimeMillis();
        String jobId = audit(auditTask, deviceName, deviceVendor, deviceFamily, osName, osVersion, configuration, fullVersion, policyElement);
        // Polls at most 10 times with two one-second sleeps per round, about 20 seconds in all.
        // Processing continues whether or not 100 percent was reached.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(1000);
            Status st = checkStatus(jobId);
            if (st.getPercentCompleted() == 100) {
                break;
            }
            Thread.sleep(1000);
        }
        String violationsXMLout = APIHelper.getPolicyViolationsAsXML(jobId);
        File violationsXML = new File("c:\\temp\\APIHandler-To-Dana\\audit_" + jobId + "_violations.xml");
        
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(violationsXML));
            out.write(violationsXMLout);
            
        } finally {
            if (out != null) {
                out.close();
            }
        }
        Document selectionDocument = new SAXBuilder().build(new File("c:\\temp\\APIHandler-To-Dana\\violationsList.xml"));
        Element selectedViolationsElem = selectionDocument.getRootElement();
        String fixGenHandle = startFixGeneration(auditTask, deviceName, fullVersion, deviceVendor, deviceFamily, productFamily, productModel, osName,
                osVersion, null, configuration, policyElement, selectedViolationsElem, BackendIf.getInstance());
        for (int i = 0; i < 10; i++) {
            Thread.sleep(1000);
            Status st = checkStatus(fixGenHandle, true);
            if (st.getPercentCompleted() == 100) {
                break;
            }
            Thread.sleep(1000);
        }
        Map<String, String> fixResult = getFixConfigurations(fixGenHandle);
        File fix = new File("c:\\temp\\APIHandler-To-Dana\\mitigationReport");
        // The report is deleted first because each result is then appended with a FileWriter in
        // append mode. Without the delete, output from earlier runs would remain.
        fix.delete();
        // Results are written one per line, in the map's value order.
        for (String result : fixResult.values()) {
            
             BufferedWriter bufferedWriter = null;
             try
                {
                    bufferedWriter = new BufferedWriter(new FileWriter(fix, true));
                    bufferedWriter.write(result + "\n");

                }
                finally
                {
                    if (bufferedWriter != null)
                    {
                        bufferedWriter.close();
                    }
                }
        }
    }
}
