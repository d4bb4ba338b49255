/*
 * Builds the HTML audit reports as strings, with no shared mutable state: the two static constants
 * are the only fields. The Boolean-flag generateMultiDeviceSummaryReport walks each device's
 * violations. It tallies per-device counts and collects which devices hit each policy and each
 * severity. It then hands those maps to the second overload, which writes a whole page: an info
 * table, a chart image, device, policy and severity tables, a severity legend and a disclaimer.
 * When htmlView is false, that page also inlines a generateSingleDeviceReportBody fragment for
 * each device. That fragment sorts the device's violations with VioComp and writes numbered
 * element ids that the script from printCSSandScript toggles.
 */
package com.galvivex.portal;

import com.galvivex.api.audit.AuditApiHandler;
import com.galvivex.api.audit.PolicyDescriptor;
import com.galvivex.api.audit.PolicyReference;
import com.galvivex.api.audit.RuleDescriptor;
import com.galvivex.api.audit.ViolationApiHandler;

import org.apache.commons.lang.StringEscapeUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and constants, so any thread can call it without creating an instance;
 * each call builds its own writer and returns a new string.
 */
public class HtmlReportHelper {
    public static final String imgSize = "16x16";
    /**
     * Spliced straight into the img tag built by getImageAndLabel, so it carries its own leading
     * and trailing spaces to keep the attributes apart.
     */
    public static final String imgSizeAttrs = " width=16 height=16 ";

    /**
     * Entry point that works from raw audit handlers. It derives the per-device count map, the
     * policy-to-devices map, the severity-to-devices map and an identity display-name map, then
     * delegates to the overload that writes HTML. htmlView is unboxed before the call, so it must
     * not be null. summaryMap must hold a "totalVio" entry for the info table; it is passed
     * through and not checked against the per-device totals built here.
     */
    public static String generateMultiDeviceSummaryReport(
            LinkedHashMap<String, PolicyDescriptor> descriptors,
            LinkedHashMap<String, AuditApiHandler> handlerMap,
            String auditType, String userId, String auditId,
            Map<String, String> deviceLinks, HashMap<String, String> sevToImgMap,
            Map<String, Integer> summaryMap, String pieChartLabel, Boolean htmlView, String title, String disclaimer
            ) throws IOException {
        // Linked maps keep insertion order, so device rows follow handlerMap order, and policy and
        // severity rows follow the order in which each key is first met.
        LinkedHashMap<String, Map<String, Integer>> perDevSevMap = new LinkedHashMap<String, Map<String, Integer>>();
        LinkedHashMap<String, Collection<String>> devicesByPolicyMap = new LinkedHashMap<String, Collection<String>>();
        LinkedHashMap<String, Collection<String>> devicesBySeverityMap = new LinkedHashMap<String, Collection<String>>();
        // A plain HashMap is enough here because it is only used for lookups by device name, never
        // iterated.
        HashMap<String, String> deviceDisplayNameMap = new HashMap<String, String>();

        // convert the audit result
        for (String devName : handlerMap.keySet()) {
            // Maps each device to itself, so toDeviceLinks, which does no fallback of its own,
            // always finds a name for every device gathered here.
            deviceDisplayNameMap.put(devName, devName);
            AuditApiHandler handler = handlerMap.get(devName);

            // handlerMap keys are unique, so each device is seen once and this lookup always
            // misses and creates a fresh map.
            Map<String, Integer> sevMap = perDevSevMap.get(devName);
            if (sevMap == null) {
                sevMap = new HashMap<String, Integer>();
                // Seeds the counters the device table prints. A device with no P4 violations shows
                // 0 rather than the text "null" that a missing key would print.
                sevMap.put("totalPol", 0);
                sevMap.put("totalVio", 0);
                sevMap.put("totalP1", 0);
                sevMap.put("totalP2", 0);
                sevMap.put("totalP3", 0);
                sevMap.put("totalP4", 0);
                sevMap.put("totalP5", 0);
                perDevSevMap.put(devName, sevMap);
            }

            // Keyed by policy name, with a list of violation handlers for each policy.
            Map<String, ArrayList<ViolationApiHandler>> perPolViolations = handler.getViolations();
            // Counts policy keys, not violations. A policy present with an empty list still
            // counts, and it still lists the device under that policy below.
            sevMap.put("totalPol", perPolViolations.size());

            // carve out the device lists for policy and severity
            for (String polName : perPolViolations.keySet()) {
                // A LinkedHashSet keeps each device once per policy, in the order devices are
                // visited.
                Collection<String> devices = devicesByPolicyMap.get(polName);
                if (devices == null) {
                    devices = new LinkedHashSet<String>();
                    devicesByPolicyMap.put(polName, devices);
                }
                devices.add(devName);

                ArrayList<ViolationApiHandler> vioList = perPolViolations.get(polName);
                for (ViolationApiHandler vioHandler : vioList) {
                    // Totals add instance counts rather than handler counts. For example, two
                    // violations with counts 3 and 2 add 5 to totalVio.
                    int num = vioHandler.getInstanceCount();
                    sevMap.put("totalVio", sevMap.get("totalVio") + num);

                    String sev = vioHandler.getSeverity();
                    // Records the device once per severity no matter how many of its violations
                    // share that severity.
                    Collection<String> devs = devicesBySeverityMap.get(sev);
                    if (devs == null) {
                        devs = new LinkedHashSet<String>();
                        devicesBySeverityMap.put(sev, devs);
                    }
                    devs.add(devName);

                    // The key is built from the severity text, e.g. "P2" gives "totalP2". A
                    // severity outside P1 to P5 gets a new key here, but the summary tables never
                    // print it.
                    Integer curNum = sevMap.get("total" + sev);
                    if (curNum == null) {
                        sevMap.put("total" + sev, 0);
                        curNum = 0;
                    }
                    // With the guard above, curNum is never null here, so an unseen severity
                    // starts from 0 plus this violation's count.
                    sevMap.put("total" + sev, curNum + num);
                }
            }
        }

        // pieChartLabel is used by the next method as the src of the chart image, and the same
        // handlerMap is passed on so the inline device bodies can be built from it.
        return generateMultiDeviceSummaryReport(
                descriptors,
                handlerMap,
                perDevSevMap,
                devicesByPolicyMap,
                devicesBySeverityMap,
                deviceLinks, userId, auditType,
                deviceDisplayNameMap,
                sevToImgMap, auditId, summaryMap, pieChartLabel, htmlView.booleanValue(), title, disclaimer );
    }

    /**
     * Writes the complete summary page and returns it as a string. devicelist maps each device to
     * counters keyed totalPol, totalVio and totalP1 to totalP5. sevImgMap values are HTML
     * fragments printed as they are, and a missing key prints "null". When htmlView is false, the
     * per-device detail bodies are appended, and links jump to in-page anchors instead of opening
     * per-device windows.
     */
    public static String generateMultiDeviceSummaryReport(
        LinkedHashMap<String, PolicyDescriptor> descriptors,
        LinkedHashMap<String, AuditApiHandler> handlerMap,
        LinkedHashMap<String, Map<String, Integer>> devicelist,
        LinkedHashMap<String, Collection<String>> devicesByPolicyMap,
        LinkedHashMap<String, Collection<String>> devicesBySeverityMap,
        Map<String, String> deviceLinks,
        String userId, String atype,
        HashMap<String, String> deviceDisplayNameMap,
        HashMap<String, String> sevImgMap,
        String auditId, Map<String, Integer> summaryMap, String imgRef, boolean htmlView, String title, String disclaimer
        ) throws IOException {

        // Everything is printed into an in-memory buffer; PrintWriter records write errors instead
        // of throwing them, so no IOException comes from these prints.
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);
        // The finally block closes the PrintWriter even if a print fails; closing a StringWriter
        // leaves its buffer readable, so the return below still works.
        try {

        String repTitle = "Audit Summary Report";
        String section1_title = "Section 1: Vulnerability Summary By Device";
        String section2_title = "Section 2: Vulnerability Summary By Policy";
        String section3_title = "Section 3: Vulnerability Summary By Severity";
        String section4_title = "Section 4: Detaied Report For Each Device";
        String section5_title = "Section 5: Legend";
        // The htmlView page has no per-device detail section, so the legend moves up to number 4.
        if (htmlView) {
            section5_title = "Section 4: Legend";
        }

        // One entry per device, because the first overload adds exactly one count map per
        // handlerMap key.
        int deviceCount = devicelist.size();

        String mainBG = " bgcolor=#ffffff ";
        String bg1 = " bgcolor=#ECECD9 ";
        // bg2 holds the same value as bg1, so the colorFlag toggles in the loops below pick the
        // same background for every data row.
        String bg2 = bg1;
        String bg3 = " bgcolor=#ffbbff ";
        String bgA = mainBG;

        // @formatter:off
        out.print("\r\n");
        out.print("\r\n");
        out.print("\r\n");
        out.print("\r\n");
        out.print("\r\n");
        out.print("\r\n");
        out.print("\r\n");

        out.print("<html>\r\n");
        out.print("    <head>\r\n");
        out.print("   <title>");
        // A caller-supplied title replaces the whole default "name - report title" text. println
        // ends it with the platform line separator before the closing tag.
        if( title != null ) {
        	out.println(title);
        }
        else{
        	out.print("Example Corp");
	        out.print(' ');
	        out.print('-');
	        out.print(' ');
	        out.print(repTitle);
        }
        out.print(" </title>\r\n");
        out.print("\r\n");
        out.print("\r\n");

          // This expander style is written again by printCSSandScript when htmlView is true.
          out.print("<style>\r\n");
          out.print(".expander{color:white;text-decoration:none;cursor:hand;}\r\n");
          out.print("</style>\r\n");

        out.print("\r\n");
        // Writes the stylesheet and, only in the htmlView form, the expand/collapse script
        // functions.
        printCSSandScript(out, htmlView);
        out.print("\r\n");
        out.print("\r\n");

        out.print("</head>\r\n");
        out.print("\r\n");
        out.print("<body bgcolor='#ffffff' ");
        out.print(" leftmargin=0 topmargin=0 ");
        out.print(" >\r\n");
        // Target of the "Top" links at the end of each policy block in the device detail
        // fragments.
        out.print("<a name='top'/>\r\n"); // top of this page
        out.print("<TABLE ");
        out.print(mainBG);
        out.print(" cellspacing=0 cellpadding=0 BORDER=0 WIDTH=100%>\r\n");
        out.print("<TR><TD COLSPAN=2 class=td3>\r\n");
        out.print("   <table width=100% cellspacing=0 cellpadding=1 >\r\n");
        out.print("        <TR> \r\n");
        out.print("            <TD colspan=2 align=center valign=center>\r\n");
        // The banner always shows the fixed report title, whatever the title parameter says.
        out.print("              <b><font size=4 color='#ffff00'>");
        out.print(repTitle);
        out.print("</font></b>\r\n");
        out.print("           </TD>\r\n");
        out.print("   <TD COLSPAN=2 align=right><font color=#000000 size=2>&nbsp;</font></TD>\r\n");
        out.print("</TR>\r\n");
        out.print("   </table>\r\n");
        out.print("</TD></TR>\r\n");

        // summary table
        out.print("<TR><TD ALIGN=left valign=middle>\r\n");
        out.print("\r\n");
        out.print("<!-- info table begin -->\r\n");
        out.print("<TABLE WIDTH=98% >\r\n");
        out.print("<TR >\r\n");
        out.print("   <TD width=20></TD><TD align=left valign=top>\r\n");
        out.print("      <!-- info table end -->\r\n");
        out.print("      <TABLE cellspacing=0 cellpadding=5 bgcolor='#dddddd' >\r\n");
        out.print("         <TR  ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Number of Devices:</b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        // The device count comes from devicelist, not from handlerMap.
        out.print(deviceCount);
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Audit Performed By:</b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(userId);
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Audit Type: </b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(atype);
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Report Generated At: </b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        // Date.toString formats the current time in the JVM's default time zone, so the text
        // depends on the server's settings.
        out.print(new Date()); // current date
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print("><TD class=\"td_4b\" WIDTH=200><b>Number of Vulnerabilities:</b></TD><TD class=\"td_4b\" > ");
        // Taken from the caller's summaryMap rather than summed from devicelist. PrintWriter
        // prints "null" if the key is absent.
        out.print(summaryMap.get("totalVio"));
        out.print("</TD></TR>\r\n");
        out.print("      </TABLE>\r\n");
        out.print("   </TD>\r\n");
        out.print("</TR>\r\n");
        out.print("</table>\r\n");
        out.print("<!-- info table end -->\r\n");
        out.print("\r\n");
        out.print("</TD>\r\n");

        out.print("<TD  ALIGN=left valign=middle>\r\n");
        out.print("<!-- Section 0b -->\r\n");

        out.print("<!-- PieChart begin -->\r\n");
        out.print("<TABLE WIDTH=100%>\r\n");
        out.print("<TR>\r\n");
        out.print("   <TD width=20></TD><TD align=left valign=top>\r\n");
        out.print("      <TABLE border=0>\r\n");
        out.print("         <TR><TD COLSPAN=2 HEIGHT=5></TD></TR>\r\n");
        out.print("         <TR><TD width=30></TD><TD align=left >\r\n");
        out.print("         ");
        out.print("\r\n");
        out.print("          <img alt='Pie Chart' title='Vulnerabilities by Severity' src='");
        // imgRef is inserted into the single-quoted src attribute as given, so it must not contain
        // a quote.
        out.print(imgRef);
        out.print("'/>\r\n");
        out.print("         </TD></TR>\r\n");
        out.print("      </TABLE>\r\n");
        out.print("   </TD>\r\n");
        out.print("</TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<!-- PieChart end -->\r\n");
        out.print("\r\n");

        out.print("</TD>\r\n");
        out.print("</TR>\r\n");
        out.print("\r\n");

        out.print("<TR><TD colspan=2 align=center valign=top ");
        out.print(mainBG);
        out.print(" >\r\n");
        out.print("<br/>\r\n");
        // Anchor for jumps to the device table.
        out.print("<A NAME='reportSection1'/>\r\n");
        out.print("\r\n");
        out.print("<TABLE width=98% cellpadding=0 cellspading=0 style=\"border-bottom:1px solid black;\">\r\n");
        out.print("<TR><TD width=100%><font size=4>");
        out.print(section1_title);
        out.print("</font></TD></TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<br/>\r\n");
        out.print("\r\n");
        // device summary starts

        out.print("<TABLE class='tbl_2' width=98% cellspacing=1 cellpadding=2>\r\n");
        out.print("   <TR ");
        out.print(bg3);
        out.print(" >\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100>Device Name</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Total Vulnerability Count</TH>\r\n");
        // Header cells reuse the severity markup from sevImgMap, in fixed P1 to P5 order to match
        // the count cells in each row.
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >" + sevImgMap.get("P1") + "</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >" + sevImgMap.get("P2") + "</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >" + sevImgMap.get("P3") + "</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >" + sevImgMap.get("P4") + "</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >" + sevImgMap.get("P5") + "</TH>\r\n");
        out.print("    </TR>\r\n");

        boolean colorFlag = false;

        String bg = null;
        // One row per device, in the order the device count maps were added.
        for (String deviceName : devicelist.keySet()) {
            Map<String, Integer> deviceSummaryMap = devicelist.get(deviceName);
            // A device with no entry in deviceLinks gets the text "null" as its href in the
            // htmlView form.
            String deviceLink = deviceLinks.get(deviceName);
            String displayName = null;

            // The display-name map is optional here; without it, or without an entry, the raw
            // device key is shown.
            if (deviceDisplayNameMap != null) {
                displayName = deviceDisplayNameMap.get(deviceName);
            }

            if (displayName == null) {
                displayName = deviceName;
            }

            // The toggle alternates between bg1 and bg2 per row, restarting for each table.
            if (colorFlag) {
                bg = bg1;
            } else {
                bg = bg2;
            }
            colorFlag = !colorFlag;

            // Each device's report opens in a window named after the device. For device "r1", the
            // target is "r1Win", so clicking r1 again reuses that window instead of opening
            // another.
            String deviceLinkStr = "<A title='View Audit Report for this device' target='" + deviceName + "Win' "
                    + "href='" + deviceLink + "'>" + StringEscapeUtils.escapeHtml(displayName) + "</A>";

            // In the single-page form, the link jumps to the anchor that
            // generateSingleDeviceReportBody writes at the top of that device's fragment, so both
            // must use the same raw device name.
            if (!htmlView) {
                deviceLinkStr = "<A HREF='#" + deviceName + "'>" + StringEscapeUtils.escapeHtml(displayName) + "</A>";
            }

            out.print("\r\n");
            out.print("   <TR ");
            out.print(bg);
            out.print(">\r\n");
            out.print("      <TD valign=top align=left>");
            out.print(deviceLinkStr);
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            // These keys match the ones seeded by the first overload; a map from another caller
            // without them prints "null" in the cell.
            out.print(deviceSummaryMap.get("totalVio"));
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(deviceSummaryMap.get("totalP1"));
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(deviceSummaryMap.get("totalP2"));
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(deviceSummaryMap.get("totalP3"));
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(deviceSummaryMap.get("totalP4"));
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(deviceSummaryMap.get("totalP5"));
            out.print("</TD>\r\n");

            out.print("    </TR>\r\n");
            out.print("\r\n");

        }

        out.print("\r\n");
        out.print("\r\n");

        // end section 1
        out.print("</TD></TR>\r\n");
        out.print("</TABLE>\r\n");

        // section 2: by policy
        out.print("\r\n");
        out.print("\r\n");

        out.print("<br/>\r\n");
        // Anchor name that the "Section 2" links at the end of each device's policy blocks point
        // to.
        out.print("<A NAME='reportSection2'/>\r\n");
        out.print("\r\n");

        out.print("<TABLE width=98% cellpadding=0 cellspading=0 style=\"border-bottom:1px solid black;\">\r\n");
        out.print("<TR><TD width=100%><font size=4>");
        out.print(section2_title);
        out.print("</font></TD></TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<br/>\r\n");

        out.print("<TABLE class='tbl_2' width=98% cellspacing=1 cellpadding=2>\r\n");
        out.print("   <TR ");
        out.print(bg3);
        out.print(" >\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100>Policy Name</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Total Devices</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Devices with Violations</TH>\r\n");
        out.print("    </TR>\r\n");

        colorFlag = false;

        bg = null;
        // One row per policy that any device reported, in first-seen order.
        for (String policyName : devicesByPolicyMap.keySet()) {
            Collection<String> devlist = devicesByPolicyMap.get(policyName);
            // Guards against a null device set so size() and the link builder below still work,
            // giving 0 and an empty cell.
            if (devlist == null) {
                devlist = new HashSet<String>();
            }

            if (colorFlag) {
                bg = bg1;
            } else {
                bg = bg2;
            }
            colorFlag = !colorFlag;

            // Builds the comma-separated links for the devices listed under this policy.
            String devlistLinks = toDeviceLinks(devlist, deviceLinks, deviceDisplayNameMap, htmlView);

            out.print("\r\n");
            out.print("   <TR ");
            out.print(bg);
            out.print(">\r\n");
            out.print("      <TD valign=top align=left>");
            // Shows the raw policy key; unlike the device fragments, this table does not look up
            // the descriptor title.
            out.print(policyName);
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=right >");
            // Counts only devices that reported this policy, so it can be lower than the device
            // total in the info table.
            out.print(devlist.size());
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(devlistLinks);
            out.print("</TD>\r\n");

            out.print("    </TR>\r\n");
            out.print("\r\n");

        }
        out.print("\r\n");

        // end the section2: device summary by policy
        out.print("</TABLE>\r\n");

        // -- section 3:
        out.print("<br/>\r\n");
        out.print("<A NAME='reportSection2'/>\r\n");
        out.print("\r\n");

        out.print("<TABLE width=98% cellpadding=0 cellspading=0 style=\"border-bottom:1px solid black;\">\r\n");
        out.print("<TR><TD width=100%><font size=4>");
        out.print(section3_title);
        out.print("</font></TD></TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<br/>\r\n");

        out.print("<TABLE class='tbl_2' width=98% cellspacing=1 cellpadding=2>\r\n");
        out.print("   <TR ");
        out.print(bg3);
        out.print(" >\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100>Severity</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Total Devices</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Devices with Violations</TH>\r\n");
        out.print("    </TR>\r\n");

        colorFlag = false;

        bg = null;
        // Rows follow the order in which severities were first met, not P1 to P5. If the first
        // violation seen is P3, the P3 row is printed first.
        for (String sevName : devicesBySeverityMap.keySet()) {
            Collection<String> devlist = devicesBySeverityMap.get(sevName);
            // Skips a severity with no devices so no empty row is written.
            if (devlist == null || devlist.size() == 0) {
                continue;
            }

            if (colorFlag) {
                bg = bg1;
            } else {
                bg = bg2;
            }
            colorFlag = !colorFlag;

            String devlistLinks = toDeviceLinks(devlist, deviceLinks, deviceDisplayNameMap, htmlView);

            out.print("\r\n");
            out.print("   <TR ");
            out.print(bg);
            out.print(">\r\n");
            out.print("      <TD valign=top align=left>");
            // The severity cell shows the image markup for that key; a severity missing from
            // sevImgMap prints "null".
            out.print(sevImgMap.get(sevName));
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=right >");
            out.print(devlist.size());
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(devlistLinks);
            out.print("</TD>\r\n");

            out.print("    </TR>\r\n");
            out.print("\r\n");

        }

        // Only the single-page form closes the severity table here and then appends every device's
        // detail fragment.
        if (!htmlView) {
            out.print("\r\n");

            out.print("</TABLE>\r\n");

            // section 4

            out.print("<TABLE width=98% cellpadding=0 cellspading=0 style=\"border-bottom:1px solid black;\">\r\n");
            out.print("<TR><TD width=100%><font size=4>");
            out.print(section4_title);
            out.print("</font></TD></TR>\r\n");
            out.print("</TABLE>\r\n");

            out.print("<br/>\r\n");
            // Numbers the device subsections in handlerMap order; the third device gets the prefix
            // "Section 4.3".
            int i = 1;
            for (String deviceName : handlerMap.keySet()) {

                AuditApiHandler handler = handlerMap.get(deviceName);
                // The "tech" type turns on the per-policy detail section and the attribute tables
                // in each fragment. The device's count map supplies its totalPol and totalVio
                // figures.
                out.print(generateSingleDeviceReportBody("Section 4." + (i), "tech", descriptors, handler, sevImgMap,
                        devicelist.get(deviceName), imgRef, deviceName, userId, atype, htmlView));
                i++;
            }
        }

        out.print("\r\n");
        out.print("\r\n");

        out.print("<br/><br/>\r\n");

        // section 5
        out.print("<A NAME='reportSection4'/>\r\n");

        out.print("<center>\r\n");
        out.print("<TABLE width=98% cellpadding=0 cellspading=0>\r\n");
        out.print("<TR><TD  style=\"border-bottom:1px solid black;\" width=100%><font size=4>");
        out.print(section5_title);
        out.print("</font></TD></TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("\n");
        out.print("<center>\n");
        out.print("<table width=90% border=0 bgcolor=#ffffff>\n");
        out.print("<tr><td align=left valign=top width=100%>\n");
        out.print("<P style='font-face: Verdana;'>\n");

        // Fixed explanatory text; it does not depend on the audit data.
        out.print("Vulnerability is a software or hardware flaw or mis-configuration of a network device, which makes the network susceptible to malicious attacks or probes. \n");
        out.print("Vulnerabilities can exist in any part of the network including Routers, Switches, Firewalls, or Intrusion Detection Systems. \n");
        out.print("<P style='font-face: Verdana;'>\n");
        out.print("Depending on the level of the security risk, successful exploitation of vulnerability can vary from Denial of Service (DoS) attack of a network device to complete compromise of the entire network or business operations. \n");

        out.print("\n");
        out.print("<p>\n");
        out.print("<table border=0 cellspacing=1 cellpadding=2>\n");

        out.print("\n");
        out.print("<tr >\n");
        out.print("   <th align=left valign=top width=20>Severity</th>\n");
        out.print("   <th align=left valign=top>Priority Level</th>\n");
        out.print("   <th align=left valign=top>Description</th>\n");
        out.print("</tr>\n");

        out.print("\n");
        out.print("<tr>\n");
        out.print("   <td align=left valign=top width=20>");
        out.print(sevImgMap.get("P1"));
        out.print("</td>\n");
        out.print("   <td align=left valign=top>Emergency</td>\n");
        out.print("   <td align=left valign=top>\n");
        out.print("   Very High risk, network device and in some cases network itself can be compromised. Unauthorized user such as an intruder or hacker can exploit this vulnerability to gain control of the network device leading to compromising network and business operations/information.\n");
        out.print("   </td>\n");
        out.print("</tr>\n");

        out.print("\n");
        out.print("<tr>\n");
        out.print("   <td align=left valign=top width=20>");
        out.print(sevImgMap.get("P2"));
        out.print("</td>\n");
        out.print("   <td align=left valign=top>Critical</td>\n");
        out.print("   <td align=left valign=top>\n");
        out.print("   High risk, network device can be compromised or can be brought down. Unauthorized user can gain control of the device, and access sensitive information such as device configurations, user passwords or terminal access.\n");
        out.print("   </td>\n");
        out.print("</tr>\n");

        out.print("\n");
        out.print("<tr>\n");
        out.print("   <td align=left valign=top width=20>");
        out.print(sevImgMap.get("P3"));
        out.print("</td>\n");
        out.print("   <td align=left valign=top>Major</td>\n");
        out.print("   <td align=left valign=top>\n");
        out.print("Medium risk, unauthorized user may gain access to specific information on the device such as open ports, protocol mis-configurations causing partial network failures.\n");
        out.print("   </td>\n");
        out.print("</tr>\n");

        out.print("\n");
        out.print("<tr>\n");
        out.print("   <td align=left valign=top width=20>");
        out.print(sevImgMap.get("P4"));
        out.print("</td>\n");
        out.print("   <td align=left valign=top>Minor</td>\n");
        out.print("   <td align=left valign=top>\n");
        out.print("Low risk, unauthorized user may be able to collect sensitive information about the network device such as OS version, interfaces supported, which may further exploit known vulnerabilities.\n");
        out.print("   </td>\n");
        out.print("</tr>\n");

        out.print("\n");
        out.print("<tr>\n");
        out.print("   <td align=left valign=top width=20>");
        out.print(sevImgMap.get("P5"));
        out.print("</td>\n");
        out.print("   <td align=left valign=top>Informational</td>\n");
        out.print("   <td align=left valign=top>\n");
        out.print("Information pertaining to good network security practices, which might be useful to prevent unauthorized access.\n");
        out.print("   </td>\n");
        out.print("</tr>\n");
        out.print("\n");
        out.print("</table>\n");
        out.print("\n");
        out.print("</td></tr></table>\n");
        out.print("\n");

        out.print("</center>\n");

        out.print("\r\n");

        out.print("\r\n");
        out.print("<br/><br/>\r\n");
        out.print("<p/>\r\n");
        out.print("<font size=1 color='#333333'>\r\n");
        // A caller-supplied disclaimer is printed as markup in place of the default text.
        if(disclaimer != null){
        	out.print(disclaimer);
		}
        else{
        	out.print("This report is based on information supplied by Example Corp users and by third parties.   Example Corp cannot be held liable for the accuracy or completeness of any of this information.  Accordingly, this report and its contents are provided AS-IS, without representation or warranty of any kind. \r\n");
        }
        
        out.print("</font>\r\n");
        out.print("<br/>\r\n");
        out.print("<p/>\r\n");
        out.print("</center>\r\n");

        out.print("\r\n");
        out.print("</body>\r\n");
        out.print("</html>\r\n");
        out.print('\r');
        out.print('\n');


        // @formatter:on
        } finally {
            // Closing flushes the PrintWriter into the StringWriter before the buffer is read.
            if (out != null) {
                out.close();
            }
        }

        // Returns the whole document text built in the buffer.
        return writer.getBuffer().toString();
    }

    /**
     * Joins one link per device into a comma-separated string. For devices a and b, it gives "<A
     * ...>a</A>, <A ...>b</A>". Unlike the device table loop, it reads deviceDisplayNameMap
     * without a null check or fallback, so the map must exist and should hold every device passed
     * in; the first overload ensures this.
     */
    private static String toDeviceLinks(Collection<String> devlist, Map<String, String> deviceLinks,
            HashMap<String, String> deviceDisplayNameMap, boolean htmlView) {
        StringBuffer sb = new StringBuffer();

        int i = 0;
        for (String devname : devlist) {
            // The separator is written before every entry except the first, so there is no
            // trailing comma.
            if (i != 0) {
                sb.append(", ");
            }

            String deviceLink = deviceLinks.get(devname);
            String displayName = deviceDisplayNameMap.get(devname);
            String deviceLinkStr = "<A title='View audit report for this device' target='" + devname + "Win' "
                    + "href='" + deviceLink + "'>" + StringEscapeUtils.escapeHtml(displayName) + "</A>";
            // Mirrors the device table: in-page anchors in the single-page form, window-targeted
            // links otherwise.
            if (!htmlView) {
                deviceLinkStr = "<A HREF='#" + devname + "'>" + StringEscapeUtils.escapeHtml(displayName) + "</A>";
            }
            sb.append(deviceLinkStr);
            i++;
        }
        return sb.toString();
    }

    /**
     * Builds a sized severity icon followed by a non-breaking space and the label text. For
     * ("sev1.png", "P1"), it gives "<img  width=16 height=16  title='Severity P1' src='sev1.png'
     * align=center alt='P1'/>&nbsp;P1".
     */
    public static final String getImageAndLabel(String sevImgName, String sev) {
        return "<img " + imgSizeAttrs + " title='Severity " + sev + "'" + " src='" + sevImgName + "' align=center" + " alt='" + sev + "'/>"
                + "&nbsp;" + sev;

    }

    /**
     * Both branches write the stylesheet with the td, tbl and stripes classes the report markup
     * uses. Only the htmlView branch also writes the expander style and the expand/collapse
     * script.
     */
    private static void printCSSandScript(PrintWriter out, boolean htmlView) throws IOException {
        if (htmlView) {
          out.print("<style>\r\n");
          out.print(".expander{color:white;text-decoration:none;cursor:hand;}\r\n");
          out.print("</style>\r\n");
          
            // @formatter:off
          out.print('\r');
          out.print('\n');
          out.print("\n");
  
          out.print("<style type=\"text/css\">\n");
          out.print("body,table,tr,td,th,a,i,b{color:#444411;}\n");
          out.print("ul{margin-bottom:8px;}\n");
          out.print("table{border-left:0px solid whie; border-top:0x solid white; border-bottom:0px solid white; border-right:0px solid white; font-size:inherit;font:x-small;}\n");
          out.print("\n");
          // Header cell style used by every summary table heading.
          out.print(".td1 {\n");
          out.print("    font-family: arial, helvetica, sans-serif;\n");
          out.print("    font-size: 10pt;\n");
          out.print("    color: black;\n");
          out.print("    background: #cccccc;\n");
          out.print("    white-space: nowrap;\n");
          out.print("    vertical-align: middle;\n");
          out.print("    border-left:1px solid white;\n");
          out.print("    border-top:1px solid white;\n");
          out.print("    border-right:1px solid gray;\n");
          out.print("    border-bottom: 1px solid gray;\n");
          out.print("    padding-left: 3px;\n");
          out.print("    padding-right: 3px;\n");
          out.print("    font-weight: normal;\n");
          out.print("    height: 20px;\n");
          out.print("    }\n");
          out.print("\n");
          // Header cell style for the attribute grid in the vulnerability details.
          out.print(".td2 {\n");
          out.print("    font-family: arial, helvetica, sans-serif;\n");
          out.print("    font-size: 9pt;\n");
          out.print("    color: black;\n");
          out.print("    background: #ccccff;\n");
          out.print("    white-space: nowrap;\n");
          out.print("    vertical-align: middle;\n");
          out.print("    border-left:1px solid white;\n");
          out.print("    border-top:1px solid white;\n");
          out.print("    border-right:1px solid gray;\n");
          out.print("    border-bottom: 1px solid gray;\n");
          out.print("    padding-left: 3px;\n");
          out.print("    padding-right: 3px;\n");
          out.print("    font-weight: normal;\n");
          out.print("    height: 18px;\n");
          out.print("    }\n");
          out.print(".titlebox  {color:#FFF;background-color:#666;height:19px;padding:2px 20px 2px 7px;white-space:nowrap;font-weight:bold}\n");
          out.print("    \n");
          // Dark banner style used by the title bars of the summary page and each device fragment.
          out.print(".td3 {\n");
          out.print("    font-family: arial, helvetica, sans-serif;\n");
          out.print("    font-size: 9pt;\n");
          out.print("    font-color: #ffffff;\n");
          out.print("    color: white;\n");
          out.print("    background: #000055;\n");
          out.print("    white-space: nowrap;\n");
          out.print("    vertical-align: middle;\n");
          out.print("    border-left:1px solid white;\n");
          out.print("    border-top:1px solid white;\n");
          out.print("    border-right:1px solid gray;\n");
          out.print("    border-bottom: 1px solid gray;\n");
          out.print("    padding-left: 3px;\n");
          out.print("    padding-right: 3px;\n");
          out.print("    font-weight: normal;\n");
          out.print("    height: 18px;\n");
          out.print("    }\n");
          out.print("    \n");
          out.print(".td_p1 {\n");
          out.print("    font-family: arial, helvetica, sans-serif;\n");
          out.print("    font-size: 9pt; font-color: #ffffff;\n");
          out.print("    color: red; background: #660000;\n");
          out.print("    border-color: #660000;\n");
          out.print("    border-style: outset 3px;\n");
          out.print("    padding-left: 0px; padding-right: 0px; font-weight: normal; white-space: nowrap;\n");
          out.print("    height: 18px; vertical-align: middle; font-weight: normal;\n");
          out.print("\n");
          out.print("    }\n");
          out.print(".td_p3 {\n");
          out.print("    font-family: arial, helvetica, sans-serif;\n");
          out.print("    font-size: 9pt; font-color: #ffffff;\n");
          out.print("    color: red; background: #000077;\n");
          out.print("    border-color: #000066;\n");
          out.print("    border-style: outset 3px;\n");
          out.print("    padding-left: 0px; padding-right: 0px; font-weight: normal; white-space: nowrap;\n");
          out.print("    height: 18px; vertical-align: middle; font-weight: normal;\n");
          out.print("    }\n");
          out.print("\n");
          // Border for the "Policy Details" table in each policy block.
          out.print(".tbl_1 {\n");
          out.print("      border-top: 1px solid gray;\n");
          out.print("      border-left: 1px solid gray;\n");
          out.print("      border-bottom: 3px solid gray;\n");
          out.print("      border-right: 2px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          out.print(".tbl_2 {\n");
          out.print("      border-top: 1px solid gray;\n");
          out.print("      border-left: 1px solid gray;\n");
          out.print("      border-bottom: 1px solid gray;\n");
          out.print("      border-right: 1px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          // tbl_3 gives the first vulnerability table of a policy a top border; tbl_3b, used for
          // the following tables, omits it so stacked tables share one line.
          out.print(".tbl_3 {\n");
          out.print("      border-top: 1px solid #bcbcbc;\n");
          out.print("      border-left: 0px solid gray;\n");
          out.print("      border-bottom: 1px solid #bcbcbc;\n");
          out.print("      border-right: 0px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          out.print(".tbl_3b {\n");
          out.print("      border-top: 0px solid #bcbcbc;\n");
          out.print("      border-left: 0px solid gray;\n");
          out.print("      border-bottom: 1px solid #bcbcbc;\n");
          out.print("      border-right: 0px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          out.print(".tbl_4 {\n");
          out.print("      border-top: 1px solid black;\n");
          out.print("      border-left: 1px solid black;\n");
          out.print("      border-bottom: 5px solid gray;\n");
          out.print("      border-right: 3px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          // A CSS comment inside the emitted stylesheet; the real td_4a and td_4b rules follow it.
          out.print("/*\n");
          out.print(".td_4a {\n");
          out.print("}\n");
          out.print(".td_4b {}\n");
          out.print("*/\n");
          out.print("\n");
  
          // td_4a and td_4b style the label and value cells of the info tables; td_4b adds the
          // bottom border for the last row.
          out.print(".td_4a {\n");
          out.print("      border-top: 1px solid #ececd7;\n");
          out.print("      border-left: 0px solid black;\n");
          out.print("      border-bottom: 0px solid gray;\n");
          out.print("      border-right: 0px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          out.print(".td_4aa {\n");
          out.print("      border-top: 1px solid #ececd7;\n");
          out.print("      border-left: 0px solid gray;\n");
          out.print("      border-bottom: 0px solid gray;\n");
          out.print("      border-right: 1px solid black;\n");
          out.print("   }\n");
          out.print("\n");
          out.print(".td_4b {\n");
          out.print("      border-top: 1px solid #ececd7;\n");
          out.print("      border-left: 0px solid black;\n");
          out.print("      border-bottom: 1px solid #ececd7;\n");
          out.print("      border-right: 0px solid gray;\n");
          out.print("   }\n");
          out.print("\n");
          out.print(".td_4ba {\n");
          out.print("      border-top: 1px solid #ececd7;\n");
          out.print("      border-left: 0px solid gray;\n");
          out.print("      border-bottom: 1px solid #ececd7;\n");
          out.print("      border-right: 1px solid black;\n");
          out.print("   }\n");
          out.print("\n");
          out.print("/*\n");
          out.print("   .stripes {\n");
          out.print("      border-bottom:0px solid black; \n");
          out.print("      border-top:0px solid black; \n");
          out.print("      background-image:url('imgs/stripes.gif'); \n");
          out.print("   }\n");
          out.print("*/\n");
          out.print("\n");
          // Class on the rows of each policy block in the device fragments.
          out.print("   .stripes {\n");
          out.print("      border-bottom:0px solid black; \n");
          out.print("      border-top:0px solid black; \n");
          out.print("   }\n");
          out.print("   \n");
          out.print("</style>\n");
          out.print("\n");
  
          out.print('\r');
          out.print('\n');

          // expand/collapse helpers used by the policy detail sections
          out.print("\r\n");
          out.print("\r\n");
          // The three functions act on elements the device fragments number by policy: images
          // named ia<n> and ib<n>, and rows with ids ea<n> and eb<n>, where n runs from 1 to the
          // policy count.
          out.print("<script>\r\n");
          out.print("\r\n");
          // Shows every vulnerability and details row for policies 1 to pcount and sets both
          // toggle images to the open icon; pcount must not exceed the highest policy number
          // written, or the lookups for the missing numbers fail.
          out.print("function openAllItems(pcount)\r\n");
          out.print("{\r\n");
          out.print("   var img;\r\n");
          out.print("   var thisSec;\r\n");
          out.print("\r\n");
          out.print("   for (var k=1;k<=pcount; k++)\r\n");
          out.print("   {\r\n");
          // eval on a built name relies on the browser exposing named and id'd elements as global
          // variables.
          out.print("      myImg = eval('ia'+k);\r\n");
          out.print("      myImg.src = 'imgs/open.gif';\r\n");
          out.print("\r\n");
          out.print("      myImg = eval('ib'+k);\r\n");
          out.print("      myImg.src = 'imgs/open.gif';\r\n");
          out.print("\r\n");
          out.print("     thisSec = eval('ea' + k);\r\n");
          out.print("     if (thisSec != null){\r\n");
          // Several rows share the same id, so the lookup can return a collection; the length test
          // handles both a collection and a single element.
          out.print("          if (thisSec.length){\r\n");
          out.print("            for (var i=0;i<thisSec.length;i++) {\r\n");
          out.print("               thisSec[i].style.display = 'inline';\r\n");
          out.print("            }\r\n");
          out.print("          } else{\r\n");
          out.print("               thisSec.style.display = 'inline';\r\n");
          out.print("          }\r\n");
          out.print("     }\r\n");
          out.print("\r\n");
          out.print("     thisSec = eval('eb' + k);\r\n");
          out.print("     if (thisSec != null){\r\n");
          out.print("           if (thisSec.length)\r\n");
          out.print("           {\r\n");
          out.print("               for (var i=0;i<thisSec.length;i++) {\r\n");
          out.print("                  thisSec[i].style.display = 'inline';\r\n");
          out.print("               }\r\n");
          out.print("           } else \r\n");
          out.print("           {\r\n");
          out.print("               thisSec.style.display = 'inline';\r\n");
          out.print("           }\r\n");
          out.print("     }\r\n");
          out.print("\r\n");
          out.print("   }\r\n");
          out.print("}\r\n");
          out.print("\r\n");
          // Same walk as openAllItems, but sets the closed icon and hides the rows.
          out.print("function closeAllItems(pcount)\r\n");
          out.print("{\r\n");
          out.print("   var img;\r\n");
          out.print("   var thisSec;\r\n");
          out.print("\r\n");
          out.print("   for (var k=1;k<=pcount; k++)\r\n");
          out.print("   {\r\n");
          out.print("      myImg = eval('ia'+k);\r\n");
          out.print("      myImg.src = 'imgs/closed.gif';\r\n");
          out.print("\r\n");
          out.print("      myImg = eval('ib'+k);\r\n");
          out.print("      myImg.src = 'imgs/closed.gif';\r\n");
          out.print("\r\n");
          out.print("     thisSec = eval('ea' + k);\r\n");
          out.print("     if (thisSec != null){\r\n");
          out.print("          if (thisSec.length){\r\n");
          out.print("            for (var i=0;i<thisSec.length;i++) {\r\n");
          out.print("               thisSec[i].style.display = 'none';\r\n");
          out.print("            }\r\n");
          out.print("          } else{\r\n");
          out.print("               thisSec.style.display = 'none';\r\n");
          out.print("          }\r\n");
          out.print("     }\r\n");
          out.print("\r\n");
          out.print("     thisSec = eval('eb' + k);\r\n");
          out.print("     if (thisSec != null){\r\n");
          out.print("           if (thisSec.length)\r\n");
          out.print("           {\r\n");
          out.print("               for (var i=0;i<thisSec.length;i++) {\r\n");
          out.print("                  thisSec[i].style.display = 'none';\r\n");
          out.print("               }\r\n");
          out.print("           } else \r\n");
          out.print("           {\r\n");
          out.print("               thisSec.style.display = 'none';\r\n");
          out.print("           }\r\n");
          out.print("     }\r\n");
          out.print("\r\n");
          out.print("   }\r\n");
          out.print("}\r\n");
          out.print("\r\n");
          // Toggles one block: sec is "a" or "b" plus the policy number, so expand("b2") flips
          // image ib2 and rows eb2.
          out.print("function expand(sec)\r\n");
          out.print("{\r\n");
          out.print("     thisImg = eval('i' + sec);\r\n");
          out.print("\r\n");
          // search returns the match position or -1, so any src containing open.gif after its
          // first character counts as open.
          out.print("     if (thisImg.src.search('open.gif') > 0)\r\n");
          out.print("     {\r\n");
          out.print("         thisImg.src = 'imgs/closed.gif';\r\n");
          out.print("     } else\r\n");
          out.print("     {\r\n");
          out.print("         thisImg.src = 'imgs/open.gif';\r\n");
          out.print("     }\r\n");
          out.print("\r\n");
          out.print("     thisSec = eval('e' + sec);\r\n");
          out.print("     if (thisSec != null){\r\n");
          out.print("          if (thisSec.length){\r\n");
          // The first row's state decides the direction, so all rows sharing the id switch
          // together even if they were out of step.
          out.print("               if (thisSec[0].style.display != 'none'){\r\n");
          out.print("                    for (var i=0;i<thisSec.length;i++) {\r\n");
          out.print("                        thisSec[i].style.display = 'none'\r\n");
          out.print("                    }\r\n");
          out.print("               }\r\n");
          out.print("               else{\r\n");
          out.print("                  for (var i=0;i<thisSec.length;i++) {\r\n");
          out.print("                     thisSec[i].style.display = 'inline'\r\n");
          out.print("                  }\r\n");
          out.print("               }\r\n");
          out.print("          }\r\n");
          out.print("          else{\r\n");
          out.print("               if (thisSec.style.display != 'none') {\r\n");
          out.print("                     thisSec.style.display = 'none'\r\n");
          out.print("               } else {\r\n");
          out.print("                     thisSec.style.display = 'inline'\r\n");
          out.print("               }\r\n");
          out.print("          }\r\n");
          out.print("     }\r\n");
          out.print("}\r\n");
          out.print("\r\n");
          out.print("</script>\r\n");
          out.print("\r\n");

            // @formatter:on
        } else {

            // The single-page form gets the same stylesheet but no script.
            out.print('\r');
            out.print('\n');

            // @formatter:off
            out.print("\n");

            out.print("<style type=\"text/css\">\n");
            out.print("body,table,tr,td,th,a,i,b{color:#444411;}\n");
            out.print("ul{margin-bottom:8px;}\n");
            out.print("table{border-left:0px solid whie; border-top:0x solid white; border-bottom:0px solid white; border-right:0px solid white; font-size:inherit;font:x-small;}\n");
            out.print("\n");
            out.print(".td1 {\n");
            out.print("    font-family: arial, helvetica, sans-serif;\n");
            out.print("    font-size: 10pt;\n");
            out.print("    color: black;\n");
            out.print("    background: #cccccc;\n");
            out.print("    white-space: nowrap;\n");
            out.print("    vertical-align: middle;\n");
            out.print("    border-left:1px solid white;\n");
            out.print("    border-top:1px solid white;\n");
            out.print("    border-right:1px solid gray;\n");
            out.print("    border-bottom: 1px solid gray;\n");
            out.print("    padding-left: 3px;\n");
            out.print("    padding-right: 3px;\n");
            out.print("    font-weight: normal;\n");
            out.print("    height: 20px;\n");
            out.print("    }\n");
            out.print("\n");
            out.print(".td2 {\n");
            out.print("    font-family: arial, helvetica, sans-serif;\n");
            out.print("    font-size: 9pt;\n");
            out.print("    color: black;\n");
            out.print("    background: #ccccff;\n");
            out.print("    white-space: nowrap;\n");
            out.print("    vertical-align: middle;\n");
            out.print("    border-left:1px solid white;\n");
            out.print("    border-top:1px solid white;\n");
            out.print("    border-right:1px solid gray;\n");
            out.print("    border-bottom: 1px solid gray;\n");
            out.print("    padding-left: 3px;\n");
            out.print("    padding-right: 3px;\n");
            out.print("    font-weight: normal;\n");
            out.print("    height: 18px;\n");
            out.print("    }\n");
            out.print(".titlebox  {color:#FFF;background-color:#666;height:19px;padding:2px 20px 2px 7px;white-space:nowrap;font-weight:bold}\n");
            out.print("    \n");
            out.print(".td3 {\n");
            out.print("    font-family: arial, helvetica, sans-serif;\n");
            out.print("    font-size: 9pt;\n");
            out.print("    font-color: #ffffff;\n");
            out.print("    color: white;\n");
            out.print("    background: #000055;\n");
            out.print("    white-space: nowrap;\n");
            out.print("    vertical-align: middle;\n");
            out.print("    border-left:1px solid white;\n");
            out.print("    border-top:1px solid white;\n");
            out.print("    border-right:1px solid gray;\n");
            out.print("    border-bottom: 1px solid gray;\n");
            out.print("    padding-left: 3px;\n");
            out.print("    padding-right: 3px;\n");
            out.print("    font-weight: normal;\n");
            out.print("    height: 18px;\n");
            out.print("    }\n");
            out.print("    \n");
            out.print(".td_p1 {\n");
            out.print("    font-family: arial, helvetica, sans-serif;\n");
            out.print("    font-size: 9pt; font-color: #ffffff;\n");
            out.print("    color: red; background: #660000;\n");
            out.print("    border-color: #660000;\n");
            out.print("    border-style: outset 3px;\n");
            out.print("    padding-left: 0px; padding-right: 0px; font-weight: normal; white-space: nowrap;\n");
            out.print("    height: 18px; vertical-align: middle; font-weight: normal;\n");
            out.print("\n");
            out.print("    }\n");
            out.print(".td_p3 {\n");
            out.print("    font-family: arial, helvetica, sans-serif;\n");
            out.print("    font-size: 9pt; font-color: #ffffff;\n");
            out.print("    color: red; background: #000077;\n");
            out.print("    border-color: #000066;\n");
            out.print("    border-style: outset 3px;\n");
            out.print("    padding-left: 0px; padding-right: 0px; font-weight: normal; white-space: nowrap;\n");
            out.print("    height: 18px; vertical-align: middle; font-weight: normal;\n");
            out.print("    }\n");
            out.print("\n");
            out.print(".tbl_1 {\n");
            out.print("      border-top: 1px solid gray;\n");
            out.print("      border-left: 1px solid gray;\n");
            out.print("      border-bottom: 3px solid gray;\n");
            out.print("      border-right: 2px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".tbl_2 {\n");
            out.print("      border-top: 1px solid gray;\n");
            out.print("      border-left: 1px solid gray;\n");
            out.print("      border-bottom: 1px solid gray;\n");
            out.print("      border-right: 1px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".tbl_3 {\n");
            out.print("      border-top: 1px solid #bcbcbc;\n");
            out.print("      border-left: 0px solid gray;\n");
            out.print("      border-bottom: 1px solid #bcbcbc;\n");
            out.print("      border-right: 0px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".tbl_3b {\n");
            out.print("      border-top: 0px solid #bcbcbc;\n");
            out.print("      border-left: 0px solid gray;\n");
            out.print("      border-bottom: 1px solid #bcbcbc;\n");
            out.print("      border-right: 0px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".tbl_4 {\n");
            out.print("      border-top: 1px solid black;\n");
            out.print("      border-left: 1px solid black;\n");
            out.print("      border-bottom: 5px solid gray;\n");
            out.print("      border-right: 3px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print("/*\n");
            out.print(".td_4a {\n");
            out.print("}\n");
            out.print(".td_4b {}\n");
            out.print("*/\n");
            out.print("\n");

            out.print(".td_4a {\n");
            out.print("      border-top: 1px solid #ececd7;\n");
            out.print("      border-left: 0px solid black;\n");
            out.print("      border-bottom: 0px solid gray;\n");
            out.print("      border-right: 0px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".td_4aa {\n");
            out.print("      border-top: 1px solid #ececd7;\n");
            out.print("      border-left: 0px solid gray;\n");
            out.print("      border-bottom: 0px solid gray;\n");
            out.print("      border-right: 1px solid black;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".td_4b {\n");
            out.print("      border-top: 1px solid #ececd7;\n");
            out.print("      border-left: 0px solid black;\n");
            out.print("      border-bottom: 1px solid #ececd7;\n");
            out.print("      border-right: 0px solid gray;\n");
            out.print("   }\n");
            out.print("\n");
            out.print(".td_4ba {\n");
            out.print("      border-top: 1px solid #ececd7;\n");
            out.print("      border-left: 0px solid gray;\n");
            out.print("      border-bottom: 1px solid #ececd7;\n");
            out.print("      border-right: 1px solid black;\n");
            out.print("   }\n");
            out.print("\n");
            out.print("/*\n");
            out.print("   .stripes {\n");
            out.print("      border-bottom:0px solid black; \n");
            out.print("      border-top:0px solid black; \n");
            out.print("      background-image:url('imgs/stripes.gif'); \n");
            out.print("   }\n");
            out.print("*/\n");
            out.print("\n");
            out.print("   .stripes {\n");
            out.print("      border-bottom:0px solid black; \n");
            out.print("      border-top:0px solid black; \n");
            out.print("   }\n");
            out.print("   \n");
            out.print("</style>\n");
            out.print("\n");

            out.print('\r');
            out.print('\n');

        }

        // @formatter:on

    }


    /**
     * Builds an HTML fragment, not a full document, for one device: a header table, a
     * severity-sorted summary of every violation, and, unless in exec mode, per-policy detail
     * blocks. A null or empty type means exec; any other value besides exec shows the detail
     * blocks and attribute tables. summaryMap must hold totalPol and totalVio. descriptors may be
     * null, in which case raw policy names are shown and the rule text stays empty.
     */
    public static String generateSingleDeviceReportBody(
        String sectionPrefix, // Section 4.1
        String type,
        LinkedHashMap<String,PolicyDescriptor> descriptors,
        AuditApiHandler handler,
        HashMap<String,String> sevImgMap,
        Map<String, Integer> summaryMap,
        String imgRef, String deviceName,
        String userId, String atype, boolean htmlView) throws IOException {
        // The ID shown is the current time in milliseconds, so every call prints a new value that
        // is unrelated to the caller's audit.
        String auditId = String.valueOf(System.currentTimeMillis());
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer);

        // Detail rows start visible; the script switches display between none and inline.
        String hideRow = " style='display: inline;' "; // <TR ... >
        try {

        // @formatter:off
        out.print("\r\n");
        out.print("\r\n");
        out.print("\r\n");

        if (type == null || type.equals("")) {
            type = "exec";
        }
        // special mode where vulnerability attributes (such as file names, port numbers) are to be displayed
        boolean showVioAttrs = true;
        boolean isExec = false;
        // Exec mode hides the attribute tables, the policy links and the whole detail section.
        if (type.equals("exec")) {
            showVioAttrs = false;
            isExec = true;
        } else if (type.equals("tech")) {
            isExec = false;
        }

        // Violations keyed by policy name; the same map feeds the summary table and the detail
        // blocks.
        Map<String, ArrayList<ViolationApiHandler>> violations = handler.getViolations();

        // The device name is escaped for display. A prefix of "Section 4.2" gives titles such as
        // "Section 4.2.1: ...".
        String section1_title = sectionPrefix + ".1: Vulnerability Summary For Device: " + StringEscapeUtils.escapeHtml(deviceName);
        String section2_title = sectionPrefix + ".2: Vulnerability Summary By Policy For Device: " + StringEscapeUtils.escapeHtml(deviceName);
        String section3_title = sectionPrefix + ".3: Vulnerability Details By Policy For Device: " + StringEscapeUtils.escapeHtml(deviceName);

        String mainBG = " bgcolor=#ffffff ";
        String bg1 = " bgcolor=#ECECD9 ";
        String bg2 = bg1;
        String bg3 = " bgcolor=#ffbbff ";
        String bgA = mainBG;

        // @formatter:on
        out.print("\r\n");
        // Raw device name used as the anchor that the summary page's in-page links target.
        out.print("<a name='" + deviceName + "'/>\r\n");
        out.print("<TABLE ");
        out.print(mainBG);
        out.print(" cellspacing=0 cellpadding=0 BORDER=0 WIDTH=100%>\r\n");

        // title bar, the title text itself is not shown
        out.print("<TR><TD COLSPAN=2 class=td3>\r\n");
        out.print("   <table width=100% cellspacing=0 cellpadding=1 >\r\n");
        out.print("        <TR> \r\n");
        out.print("            <TD colspan=2 align=center valign=center>\r\n");
        out.print("           </TD>\r\n");
        out.print("   <TD COLSPAN=2 align=right><font color=#000000 size=2>&nbsp;</font></TD>\r\n");
        out.print("</TR>\r\n");
        out.print("   </table>\r\n");
        out.print("</TD></TR>\r\n");

        // ========= Section 1
        out.print("<TABLE width=98% cellpadding=0 cellspading=0 style=\"border-bottom:1px solid black;\">\r\n");
        out.print("<TR><TD width=100%><font size=4>");
        out.print(section1_title);
        out.print("</font></TD></TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<br/>\r\n");

        // summary table
        out.print("<TR><TD ALIGN=left valign=middle>\r\n");
        out.print("\r\n");
        out.print("<!-- info table begin -->\r\n");
        out.print("<TABLE WIDTH=98% >\r\n");
        out.print("<TR >\r\n");
        out.print("   <TD width=20></TD><TD align=left valign=top>\r\n");
        out.print("      <!-- info table end -->\r\n");
        out.print("      <TABLE cellspacing=0 cellpadding=5 bgcolor='#dddddd' >\r\n");
        out.print("         <TR  ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Audit ID:</b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(auditId);
        out.print("</TD></TR>\r\n");

        out.print("         <TR  ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Device Name:</b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(StringEscapeUtils.escapeHtml(deviceName));
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Audit Performed By:</b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(userId);
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Audit Type: </b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(atype);
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print(" ><TD class=\"td_4a\" align=left width=200><b>Report Generated At: </b></TD>\r\n");
        out.print("            <TD class=\"td_4a\" align=left>");
        out.print(new Date()); // current date
        out.print("</TD></TR>\r\n");

        out.print("\r\n");
        out.print("         <TR ");
        out.print(bgA);
        out.print("><TD class=\"td_4a\" WIDTH=200><b>Policies with Vulnerabilities:</b></TD><TD class=\"td_4a\" > ");
        // For fragments built through the first overload, this is the number of policy keys in the
        // device's violation map.
        out.print(summaryMap.get("totalPol"));
        out.print("</TD></TR>\r\n");

        out.print("         <TR ");
        out.print(bgA);
        out.print("><TD class=\"td_4b\" WIDTH=200><b>Number of Vulnerabilities:</b></TD><TD class=\"td_4b\" > ");
        out.print(summaryMap.get("totalVio"));
        out.print("</TD></TR>\r\n");
        out.print("      </TABLE>\r\n");
        out.print("   </TD>\r\n");
        out.print("</TR>\r\n");
        out.print("</table>\r\n");
        out.print("<!-- info table end -->\r\n");
        out.print("\r\n");

        out.print("</TD>\r\n");

        out.print("<TD  ALIGN=left valign=middle>\r\n");
        out.print("<!-- Section 0b -->\r\n");

        out.print("<!-- PieChart begin -->\r\n");
        out.print("<TABLE WIDTH=100%>\r\n");
        out.print("<TR>\r\n");
        out.print("   <TD width=20></TD><TD align=left valign=top>\r\n");
        out.print("      <TABLE border=0>\r\n");
        out.print("         <TR><TD COLSPAN=2 HEIGHT=5></TD></TR>\r\n");
        out.print("         <TR><TD width=30></TD><TD align=left >\r\n");
        out.print("         ");
        out.print("\r\n");
        out.print("          <img alt='Pie Chart' title='Vulnerabilities by Severity' src='");
        // Uses the same chart image reference as the summary page.
        out.print(imgRef);
        out.print("'/>\r\n");
        out.print("         </TD></TR>\r\n");
        out.print("      </TABLE>\r\n");
        out.print("   </TD>\r\n");
        out.print("</TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<!-- PieChart end -->\r\n");
        out.print("\r\n");

        out.print("</TD>\r\n");
        out.print("</TR>\r\n");
        out.print("\r\n");

        out.print("<TR><TD colspan=2 align=center valign=top ");
        out.print(mainBG);
        out.print(" >\r\n");

        // section 2
        out.print("<br/>\r\n");
        out.print("\r\n");
        out.print("<TABLE width=98% cellpadding=0 cellspading=0 style=\"border-bottom:1px solid black;\">\r\n");
        out.print("<TR><TD width=100%><font size=4>");
        out.print(section2_title);
        out.print("</font></TD></TR>\r\n");
        out.print("</TABLE>\r\n");
        out.print("<br/>\r\n");

        out.print("\r\n");
        out.print("<TABLE class='tbl_2' width=98% cellspacing=1 cellpadding=2>\r\n");
        out.print("   <TR ");
        out.print(bg3);
        out.print(" >\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=32>Sev</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Policy Name</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=100 >Vulnerability Count</TH>\r\n");
        out.print("      <TH class=\"td1\" valign=top align=center width=300 >Vulnerability Description</TH>\r\n");
        out.print("    </TR>\r\n");

        boolean colorFlag = false;

        // Flattens all policies into one array and sorts it, so summary rows are grouped by
        // severity rather than by policy.
        ViolationApiHandler[] vlist = toVioList(violations);
        sortBySeverity(vlist);

        String bg = null;
        for (ViolationApiHandler vio : vlist) {

            String policyName = vio.getPolicyName();
            String ruleName = vio.getRuleName();

            PolicyDescriptor polDescr = null;
            RuleDescriptor ruleDescr = null;

            String policyDisplayName = policyName;

            // The descriptor lookup is optional; when it is found, its title replaces the policy
            // key and its rule entry is used for fallbacks.
            if (descriptors != null) {
                polDescr = descriptors.get(policyName);
            }

            if (polDescr != null) {
                policyDisplayName = polDescr.getTitle();

                ruleDescr = polDescr.getRule(ruleName);
            }

            int instancesCount = vio.getInstanceCount();
            String sev = vio.getSeverity();
            String msg = vio.getMessage();
            String impact = vio.getImpact();
            if (impact == null && ruleDescr != null) {
                impact = ruleDescr.getImpact();
            }
            if (impact == null) {
                impact = "";
            }

            // Icon markup for the violation's severity; an unknown severity prints "null".
            String img = sevImgMap.get(sev);

            if (colorFlag) {
                bg = bg1;
            } else {
                bg = bg2;
            }
            colorFlag = !colorFlag;

            // In detail mode, links to the anchor written at the top of this policy's block.
            // Device r1 and policy p give "#r1_policy_p".
            String policyStr = policyDisplayName;
            if (!isExec) {
                policyStr = "<A title='View more details of policy: " + policyDisplayName + "' " + "href='#"
                        + deviceName + "_" + "policy_" + policyName + "'>" + policyDisplayName + "</A>";
            }

            out.print("\r\n");
            out.print("   <TR ");
            out.print(bg);
            out.print(">\r\n");
            out.print("      <TD valign=top align=center>" + img);
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(policyStr);
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(instancesCount);
            out.print("</TD>\r\n");
            out.print("      <TD valign=top align=left >");
            out.print(msg);
            out.print("</TD>\r\n");

            out.print("    </TR>\r\n");
            out.print("\r\n");

        }

        out.print("\r\n");

        // end section 2
        out.print("</TABLE>\r\n");

        out.print("\r\n");
        out.print("</TD></TR>\r\n");
        out.print("</TABLE>\r\n");

        out.print("\r\n");
        out.print("\r\n");

        // -- section 3:

        if (!isExec) {
            // Counts only policies with at least one violation, matching the numbering of the
            // detail loop. For three policies where one has an empty list, the count is 2 and the
            // blocks are numbered 1 and 2.
            int numPolicies = 0;
            for (String policyName : violations.keySet()) {
                ArrayList<ViolationApiHandler> vioList = violations.get(policyName);
                if (vioList.size() == 0) {
                    continue;
                }
                numPolicies++;
            }

            out.print("\r\n");
            out.print("\r\n");

            out.print("<br/>\r\n");
            out.print("<br/>\r\n");
            out.print("<A NAME='reportSection2'/>\r\n");
            out.print("<center>\r\n");
            out.print("<TABLE width=98% cellpadding=0 cellspading=0>\r\n");
            out.print("<TR><TD  style=\"border-bottom:1px solid black;\" width=100%><font size=4>" + section3_title
                    + " </font></TD></TR>\r\n");
            out.print("<TR><TD align=right valign=top> \r\n");
            // Expand All and Collapse All pass the policy count to the script; "return false"
            // stops the "#" href from scrolling to the page top.
            out.print("<font size=1>[<A href='#' "
                    + "title='Expand all Vulnerability descriptions in section 2' "
                    + "onClick='openAllItems(");
            out.print(numPolicies);
            out.print(");return false;'>Expand All</A>]&nbsp;\r\n");
            out.print("[<A HREF='#' "
                    + "title='Collapse all Vulnerability descriptions in section 2' "
                    + "onClick='closeAllItems(");
            out.print(numPolicies);
            out.print(");return false;'>Collapse All</A>]&nbsp;&nbsp;&nbsp;</font>\r\n");
            out.print("</TD>\r\n");
            out.print("</TR>\r\n");
            out.print("</TABLE>\r\n");

            // Uses the same skip rule and order as the counting loop, so block numbers stay within
            // 1 to numPolicies.
            int counter = 0;
            for (String policyName : violations.keySet()) {
                ArrayList<ViolationApiHandler> vioList = violations.get(policyName);
                if (vioList.size() == 0) {
                    continue;
                }
                counter++;

                PolicyDescriptor polDescr = null;
                String policyDisplayName = policyName;
                // Shown when there is no descriptor, so the description cell is never empty.
                String policyDetail = "-";
                // A raw list, whose entries are cast to PolicyReference below; any other element
                // type would throw ClassCastException.
                ArrayList references = null;
                if (descriptors != null) {
                    polDescr = descriptors.get(policyName);
                }
                if (polDescr != null) {
                    policyDisplayName = polDescr.getTitle();
                    policyDetail = polDescr.getDescription();
                    references = polDescr.getReferences();
                }

                out.print("\r\n");
                out.print("<br/>\r\n");
                // Matches the href built for the policy link in the summary table, so the device
                // name and policy key must be the same raw strings in both.
                out.print("<A NAME='" + deviceName + "_policy_");
                out.print(policyName);
                out.print("'/>\r\n");

                out.print("<TABLE cellspacing=0 cellpadding=0 ");
                out.print(mainBG);
                out.print(" WIDTH=98%>\r\n");

                out.print("<TR>\r\n");

                out.print("<TD colspan=2 >\r\n");
                out.print("<table width=100% cellspacing=0 cellpadding=1 >\r\n");
                out.print("<tr>\r\n");

                out.print("   <TD width=5>&nbsp;</TD>\r\n");
                out.print("   <TD style=\"border-bottom:1px solid black;\" align=left width=100%><font size=3>"
                        + sectionPrefix + ".3.");
                out.print(counter);
                out.print(": Policy <b>");
                out.print(policyDisplayName);
                out.print("</b></font></TD>\r\n");
                out.print("</tr>\r\n");
                out.print("<tr height=5><td colspan=2>&nbsp;</td></tr>\r\n");
                out.print("</table>\r\n");
                out.print("</TD>\r\n");

                out.print("</TR>\r\n");
                // Clicking this cell runs expand("b<n>"), which swaps image ib<n> and toggles the
                // details row eb<n>.
                out.print("<TR class='stripes'><TD width=20 align=right valign=middle class='expander' onClick='expand(\"b");
                out.print(counter);
                out.print("\")'><img " + "title='Expand/Collapse Policy Details' " + "name='ib");
                out.print(counter);
                out.print("' " + "width=14 height=15 src='imgs/open.gif'></TD><TD align=left><B>Policy Details</b></TD></TR>\r\n");

                // The id the script looks up as eb<n> for this policy's details row.
                out.print("<TR class='stripes' id='eb");
                out.print(counter);
                out.print("'>\r\n");
                out.print("   <TD width=20></TD>\r\n");
                out.print("   <TD align=left>\r\n");
                out.print("   <TABLE width=100% cellspacing=0 cellpadding=1 class='tbl_1'>\r\n");
                out.print("   <TR ");
                out.print(bg1);
                out.print(" >\r\n");
                out.print("      <TD colspan=2  valign=top align=left><font color=#0000cc>&nbsp;Description</font></TD>\r\n");
                out.print("   </TR>\r\n");

                out.print("   <TR ");
                out.print(bg1);
                out.print(" >\r\n");
                out.print("      <TD WIDTH=50></TD>\r\n");
                out.print("      <TD valign=top align=left>");
                out.print(policyDetail);
                out.print("</TD>\r\n");
                out.print("   </TR>\r\n");

                out.print("   <TR ");
                out.print(bg1);
                out.print(" >\r\n");
                out.print("      <TD colspan=2  valign=top align=left><font color=#0000cc>&nbsp;References</font></TD>\r\n");
                out.print("   </TR>\r\n");
                out.print("   ");
                // references
                if (references != null) {
                    for (Object refObj : references) {
                        PolicyReference polRef = (PolicyReference) refObj;
                        // A non-null URL becomes a link that opens in a new window; otherwise
                        // nothing follows the reference name.
                        String refurl = polRef.getUrl();
                        if (refurl != null)
                            refurl = ", URL: <a title='Opens in a new window' target='_blank' href='" + refurl + "'>" + refurl
                                    + "</a>";
                        else
                            refurl = "";

                        String refStr = "";
                        // Sections, when present, are shown in parentheses after the bold
                        // reference name and before the URL part.
                        if (polRef.getSections() != null) {
                            refStr = "<b>" + polRef.getName() + "</b> (" + polRef.getSections() + ")" + refurl;
                        } else {
                            refStr = "<b>" + polRef.getName() + "</b> " + refurl;
                        }
                        out.print("\r\n");
                        out.print("   <TR ");
                        out.print(bg1);
                        out.print(" >\r\n");
                        out.print("      <TD WIDTH=50></TD>\r\n");
                        out.print("      <TD valign=top align=left>");
                        out.print(refStr);
                        out.print("</TD>\r\n");
                        out.print("   </TR>\r\n");

                        out.print("   ");
                    }
                }
                out.print("\r\n");
                out.print("   </TABLE>\r\n");
                out.print("   </TD>\r\n");
                out.print("</TR>\r\n");

                // space followed by Vulnerabilities:
                out.print("<TR class='stripes'><TD COLSPAN=2 height=10></TD></TR>\r\n");

                // Clicking this cell runs expand("a<n>"), which toggles every vulnerability row of
                // this policy tagged ea<n>.
                out.print("<TR class='stripes'><TD width=20 align=right  class='expander' onClick='expand(\"a");
                out.print(counter);
                out.print("\")' valign=middle>" + "<img " + "title='Expand/Collapse Vulnerability Details' " + "name='ia");
                out.print(counter);
                out.print("'  " + "width=14 height=15 src='imgs/closed.gif'></TD><TD align=left><B>Vulnerabilities</b></TD></TR>\r\n");

                // Tracks the position within the policy so only the first vulnerability table gets
                // a top border.
                int vulnIndex = 0;

                for (ViolationApiHandler vio : vioList) {

                    String ruleName = vio.getRuleName();

                    RuleDescriptor ruleDescr = null;
                    if (polDescr != null) {
                        ruleDescr = polDescr.getRule(ruleName);
                    }

                    int instancesCount = vio.getInstanceCount();
                    String sev = vio.getSeverity();
                    String msg = vio.getMessage();
                    String suggestedFix = vio.getSuggestedFix();

                    String img = sevImgMap.get(sev);

                    // Description, impact and fix each use the violation's own value first, then
                    // the rule descriptor's, then an empty string, so the cells never print
                    // "null".
                    String viodescr = null;
                    if (ruleDescr != null) {
                        viodescr = ruleDescr.getDescription();
                    }

                    if (viodescr == null) {
                        viodescr = "";
                    }

                    String impact = vio.getImpact();
                    if (impact == null && ruleDescr != null) {
                        impact = ruleDescr.getImpact();
                    }
                    if (impact == null) {
                        impact = "";
                    }

                    if (suggestedFix == null && ruleDescr != null) {
                        suggestedFix = ruleDescr.getSuggestedFix();
                    }
                    if (suggestedFix == null) {
                        suggestedFix = "";
                    }

                    String extraMsg = "";

                    List<String> attrTypes = vio.getAttributeTypes();
                    ArrayList<ArrayList<String>> attrValues = vio.getAttributeValues();

                    // Attributes are shown only in detail mode, and only when both the type list
                    // and the value rows are non-empty.
                    if (showVioAttrs && attrTypes != null && attrTypes.size() > 0 && attrValues != null && attrValues.size() > 0) {
                        StringBuffer extraBuf = new StringBuffer();
                        extraBuf.append("Vulnerability is detected on following: " );
                        extraBuf.append("<table border=0 cellspacing=0>");
                        extraBuf.append("<tr ><td width=10></td><td valign=top>");
                        // More than one attribute type gives a grid with one header per type and
                        // one row per value list. Types [Port, Proto] with values [[22, tcp]] give
                        // a header row and one data row.
                        if( attrTypes.size()>1 ){
                            extraBuf.append(
                                "<table width=100% border=0 cellspacing=1 cellpadding=0>");
                            // bg still holds the last background chosen in the summary loop.
                            extraBuf.append("<tr "+bg+">");
                            for (String attrType : attrTypes) {
                                extraBuf.append("<th class='td2'><font size=-1>" + StringEscapeUtils.escapeHtml(attrType) + "</font></th>");
                            }
                            extraBuf.append("</tr>");

                            for (ArrayList<String> attrVals : attrValues) {
                                extraBuf.append("<tr "+bg+">");
                                for (String aval : attrVals) {
                                    extraBuf.append("<td><font size=-1>" + StringEscapeUtils.escapeHtml(aval) + "</font></td>");
                                }
                                extraBuf.append("</tr>");
                            }
                            extraBuf.append("</table>");
                        }
                        else{
                            // With a single attribute type, every value from every row is joined
                            // into one comma-separated list. Values [[22], [23]] give "22,\n23".
                            extraBuf.append("<font size=-1>");
                            // one line list
                            boolean itsTheFirstOne = true;
                            for (ArrayList<String> attrVals : attrValues) {
                                for (String aval : attrVals) {
                                    // The flag stays true only until the first value is written,
                                    // so the separator goes before every later value and never at
                                    // the start.
                                    if( itsTheFirstOne ){
                                        extraBuf.append(StringEscapeUtils.escapeHtml(aval));
                                    }
                                    else{
                                        extraBuf.append( ",\n" + StringEscapeUtils.escapeHtml(aval));
                                    }
                                    itsTheFirstOne = false;
                                }
                            }
                            extraBuf.append("</font>");
                        }

                        extraBuf.append("</td></tr></table>");
                        extraMsg = extraMsg + extraBuf.toString();
                    }



                    // Only the first table in each policy block gets the top border class.
                    String tblcls = "tbl_3b"; // no top border
                    if (vulnIndex == 0) {
                        tblcls = "tbl_3"; // top border
                    }

                    out.print("\r\n");
                    out.print("<TR class='stripes'>\r\n");
                    out.print("<TD width=20></TD>\r\n");
                    out.print("<TD align=left valign=top>\r\n");
                    out.print("<TABLE class='");
                    out.print(tblcls);
                    out.print("' width=99% cellspacing=0 cellpadding=0> \r\n");

                    // message line
                    out.print("<TR ");
                    out.print(bg1);
                    out.print(" >\r\n");
                    out.print("   <TD width=50 valign=top align=left>");
                    out.print(img); // message line icon
                    out.print("</TD>\r\n");
                    out.print("   <TD valign=top align=left><b>");
                    out.print(StringEscapeUtils.escapeHtml(msg));
                    out.print("</b></TD>\r\n");
                    out.print("</TR>\r\n");

                    // Every detail row of every vulnerability in this policy carries the same id
                    // ea<n>. That is why the script treats the lookup as a collection and toggles
                    // them all at once.
                    out.print("<TR ");
                    out.print(bg1);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD colspan=2  valign=top align=left><br><font color=#0000cc>&nbsp;Vulnerability Count: ");
                    out.print(instancesCount);
                    out.print("</font></TD>\r\n");
                    out.print("</TR>\r\n");

                    // vuln attributes
                    out.print("<TR ");
                    out.print(bg1);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD width=50></TD><TD align=left>");
                    out.print(extraMsg);
                    out.print("</TD>\r\n");
                    out.print("</TR>\r\n");
                    // end of vuln attributes

                    out.print("<TR ");
                    out.print(bg1);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD colspan=2 valign=top align=left><font color=#0000cc>&nbsp;Description:</font>\r\n");
                    out.print("</TR>\r\n");
                    out.print("<TR ");
                    out.print(bg);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD width=50></TD><TD align=left valign=top>\r\n");
                    out.print("   ");
                    out.print(viodescr);
                    out.print("</TD>\r\n");
                    out.print("</TR>\r\n");

                    out.print("<TR ");
                    out.print(bg1);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD colspan=2 valign=top align=left><font color=#0000cc>&nbsp;Impact:</font>\r\n");
                    out.print("</TR>\r\n");
                    out.print("<TR ");
                    out.print(bg);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD width=50></TD><TD align=left valign=top>\r\n");
                    out.print("   ");
                    out.print(impact);
                    out.print("</TD>\r\n");
                    out.print("</TR>\r\n");

                    out.print("<TR ");
                    out.print(bg1);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD colspan=2 valign=top align=left><font color=#0000cc>&nbsp;Recommended Action:</font>\r\n");
                    out.print("</TR>\r\n");
                    out.print("<TR ");
                    out.print(bg);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" >\r\n");
                    out.print("   <TD width=50></TD><TD align=left valign=top>\r\n");
                    out.print("   ");
                    out.print(suggestedFix);
                    out.print("</TD>\r\n");
                    out.print("</TR>\r\n");

                    out.print("<TR ");
                    out.print(bg);
                    out.print(" id='ea");
                    out.print(counter);
                    out.print('\'');
                    out.print(' ');
                    out.print(hideRow);
                    out.print(" ><TD COLSPAN=2 height=5><font size=1>&nbsp;</font></TD></TR>\r\n");

                    // vulnerability bottom
                    out.print("</TABLE>\r\n");

                    vulnIndex++;
                }

                out.print("\r\n");

                // -------- end section 3
                out.print("</TD></TR>\r\n");
                // -------- align=right with link to Section 2
                out.print("<TR class='stripes' height=5><TD align=right valign=top COLSPAN=2><font size=1>"
                        + " Go to [<A title='Go to the top of report' HREF='#top'>Top</A>] [<A "
                        + "title='Go to the top of Section 2' HREF='#reportSection2'>Section 2</A>]</font>&nbsp;&nbsp;&nbsp;&nbsp;</TD></TR>\r\n");
                // -------- end align=right link to Section 2
                out.print("</TABLE>\r\n"); // end-of-entire section
                out.print("<br/>\r\n");

            } // end of for loop over policies
        } // -- end section 3
        out.print("\r\n");
        out.print("\r\n");

        } finally {
            if (out != null) {
                out.close();
            }
        }
        return writer.getBuffer().toString();
    }



    /**
     * Sorts the array in place and returns the same array, which is why the caller can ignore the
     * return value.
     */
    private static ViolationApiHandler[] sortBySeverity(ViolationApiHandler[] vlist) {
        // Arrays.sort on objects is stable, so violations with equal severity and count keep the
        // policy order from toVioList.
        Arrays.sort(vlist, new VioComp());
        return vlist;
    }

    /**
     * Copies every policy's violations into one array, policy by policy in map key order; empty
     * lists add nothing.
     */
    private static ViolationApiHandler[] toVioList(Map<String, ArrayList<ViolationApiHandler>> violations) {
        ArrayList<ViolationApiHandler> list = new ArrayList<ViolationApiHandler>();
        for (String policyName : violations.keySet()) {
            ArrayList<ViolationApiHandler> vioList = violations.get(policyName);
            for (ViolationApiHandler vio : vioList) {
                list.add(vio);
            }
        }
        ViolationApiHandler[] vlist = new ViolationApiHandler[list.size()];
        list.toArray(vlist);
        return vlist;
    }


    /**
     * Orders violations by severity with P1 first, then by larger instance count. P1 with count 2
     * comes before P3 with count 9, and two P2 entries with counts 4 and 7 put the 7 first. An
     * unknown severity maps to 0, giving the highest rank 6, so it sorts ahead of P1. Severity
     * must not be null, because toInt calls equals on it.
     */
    static class VioComp implements Comparator<ViolationApiHandler> {
          @Override
        public int compare(ViolationApiHandler v1, ViolationApiHandler v2){
            int ic1 = v1.getInstanceCount();
            String sev1 = v1.getSeverity();
            // Inverts the rank so a more severe level gets the larger number: P1 becomes 5 and P5
            // becomes 1.
            int s1 = 6-toInt( sev1 );

                int ic2 = v2.getInstanceCount();
                String sev2 = v2.getSeverity();
                int s2 = 6-toInt( sev2 );
            // Returning s2 - s1 places the larger rank first, so ordering is by descending rank.
            if (s1 != s2) return (s2-s1); // severity before instance count, reverse order
            // Reversed operands put the larger instance count first within one severity.
            return (ic2-ic1);
          }
          /**
           * Maps P1 to P5 to 1 to 5 and anything else to 0; the match is exact and case-sensitive.
           */
          int toInt(String sev){
            if( sev.equals("P1")) return 1;
            if( sev.equals("P2")) return 2;
            if( sev.equals("P3")) return 3;
            if( sev.equals("P4")) return 4;
            if( sev.equals("P5")) return 5;
            return( 0 );
          }
    }



}
