/*
 * Holds one device's audit results read from an XML element: host name, IP address, the number of
 * selected rules and a count for each rule result. The private constructor leaves loadFromXML as
 * the only way to build one.
 */
package com.galvivex.api.xml;

import com.galvivex.api.audit.RuleResultEnum;
import com.galvivex.nccm.api.utils.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class PerDeviceStatus {
    private String hostName;
    private String ipAddress;
    private int totalSelected;
    private Map<RuleResultEnum, Integer> countMap = new HashMap<RuleResultEnum, Integer>();

    private PerDeviceStatus(){
    }

    public String getHostName() {
        return hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Map<RuleResultEnum, Integer> getCountMap() {
        return countMap;
    }
    
    /**
     * Adds up the stored per-result counts, so two results counted 3 and 2 give 5; this sum is
     * kept apart from totalSelected and can differ from it.
     */
    public int totalRulesExecuted(){
        int sum = 0;
        if( countMap != null ){
            for(Integer c : countMap.values()){
                sum += c.intValue();
            }
        }
        return sum;
    }
    
    public int getTotalSelected() {
        return totalSelected;
    }

    public static PerDeviceStatus loadFromXML(String hostName, Element devElem){
        PerDeviceStatus s = new PerDeviceStatus();
        s.hostName = hostName;
        s.ipAddress = XMLUtil.getChildText(devElem, "IPAddress");
        // 0 is passed as the fallback value for the Total child.
        s.totalSelected = XMLUtil.getChildTextAsIntObj(devElem, "Total", 0);
        for(RuleResultEnum result : RuleResultEnum.values()){
            int count = XMLUtil.getChildTextAsIntObj(devElem, result.name(), 0);
            // Zero counts are never stored, so a result missing from the map means zero.
            if( count > 0 ) s.countMap.put(result, count);
        }
        return s;
    }
}
