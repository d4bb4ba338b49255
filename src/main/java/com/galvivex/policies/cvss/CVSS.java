/*
 * Abstract base for CVSS scores: it turns vector strings of "Abbr:Value" pairs separated by "/"
 * into metric values, checking each metric and value against the subclass's version before storing
 * it through setMetricValue. Subclasses CVSSv1 and CVSSv2 hold the values and compute the scores.
 * The getFromVector factories pick a subclass, and getVectorString rebuilds the vector in
 * CVSSMetric declaration order. Five preset vectors built at class load back getFromSeverity.
 */
package com.galvivex.policies.cvss;

import java.io.Serializable;

public abstract class CVSS implements Serializable{
    /**
     * Preset scores for severities P1 to P5, filled by the static block below.
     */
    private static CVSS CVSS_P1 = null;
    private static CVSS CVSS_P2 = null;
    private static CVSS CVSS_P3 = null;
    private static CVSS CVSS_P4 = null;
    private static CVSS CVSS_P5 = null;
    static {
        // The exception is swallowed, so if any preset vector fails to parse, that preset and
        // every one after it stays null and getFromSeverity can return null.
        try {
            CVSS_P1 = CVSS.getFromVector("AV:N/AC:L/Au:N/C:C/I:C/A:C/E:F/RL:U/RC:C/CDP:ND/TD:ND/CR:ND/IR:ND/AR:ND");
            CVSS_P2 = CVSS.getFromVector("AV:N/AC:M/Au:N/C:C/I:C/A:C/E:F/RL:U/RC:C/CDP:ND/TD:ND/CR:ND/IR:ND/AR:ND");
            CVSS_P3 = CVSS.getFromVector("AV:A/AC:M/Au:N/C:P/I:P/A:C/E:F/RL:W/RC:C/CDP:ND/TD:ND/CR:ND/IR:ND/AR:ND");
            CVSS_P4 = CVSS.getFromVector("AV:L/AC:H/Au:S/C:P/I:P/A:P/E:POC/RL:W/RC:C/CDP:ND/TD:ND/CR:ND/IR:ND/AR:ND");
            CVSS_P5 = CVSS.getFromVector("AV:L/AC:H/Au:S/C:P/I:P/A:P/E:U/RL:TF/RC:C/CDP:ND/TD:ND/CR:ND/IR:ND/AR:ND");
        } catch (Exception e){}
    }

    /**
     * Accepts "P1".."P4" or "1".."4"; anything else, including "P5", "0", "p1" or an empty string,
     * falls through to the P5 preset. A null argument throws NullPointerException.
     */
    public static CVSS getFromSeverity(String sev){
        if(sev.equals("P1") ||
                sev.equals("1"))
            return CVSS_P1;
        if(sev.equals("P2") ||
                sev.equals("2"))
            return CVSS_P2;
        if(sev.equals("P3") ||
                sev.equals("3"))
            return CVSS_P3;
        if(sev.equals("P4") ||
                sev.equals("4"))
            return CVSS_P4;
        return CVSS_P5;
    }
    /**
     * Returns the CVSS related to a specific vector string, instantiating the correct implementation
     * @param vector
     * @param version 1 to 2
     * @return A fully functional CVSS
     * @throws java.lang.Exception
     */
    public static CVSS getFromVector(String vector, int version) throws Exception {
        // Only version 1 selects CVSSv1; any other number, such as 0 or 3, selects CVSSv2. Parse
        // errors from populateVector propagate unchanged.
        CVSS cvss = null;
        if(version == 1) { 
            cvss = new CVSSv1();
        } else {
            cvss = new CVSSv2();
        }
        cvss.populateVector(vector);

        return cvss;
    }

    /**
     * Tries instantiating a version 2 of the CVSS, if an error occurs,
     * it tries with version 1
     * @param vector
     * @return
     * @throws java.lang.Exception
     */
    public static CVSS getFromVector(String vector) throws Exception {
        // Version 2 is tried first, and an object left half-filled by a failed attempt is
        // discarded. If both versions fail, the thrown message joins the v2 error and the v1 error
        // with a newline.
        try {
            CVSS cvss = new CVSSv2();
            cvss.populateVector(vector);
            return cvss;
        } catch (Exception ex) {
            try {
                CVSS cvss = new CVSSv1();
                cvss.populateVector(vector);
                return cvss;
            } catch (Exception ex1) {
                throw new Exception(ex.getMessage() + "\n" + ex1.getMessage());
            }
        }
    }

    /**
     * It populates the vector from its string form, through some name:value pairs
     * It tries setting all of the metric
     * @param vector
     */
    public void populateVector(String vector) throws Exception {
        // Each pair must split into exactly two parts: "AV:N" gives ["AV", "N"], while "AV" or
        // "AV:N:X" is rejected. An empty vector splits to [""], which also fails as an invalid
        // pair.
        String[] nvPairs = vector.split("/");
        for (String nv : nvPairs) {
            String[] tmp = nv.split(":");
            if (tmp.length != 2) {
                throw new Exception("Invalid NVPair: '" + nv + "'");
            }
            CVSSMetric metric = CVSSMetric.getFromShortForm(tmp[0]);
            if (metric == null) {
                throw new Exception("Unknown Metric: '" + tmp[0] + "'");
            } else {
                if (!metric.isApplicable(getVersion())){
                    throw new Exception("Metric: '" + tmp[0] + "' is not applicable to CVSS version: " + getVersion());
                }
            }
            // Metrics are stored as they are read, so an exception on a later pair leaves earlier
            // metrics already set. A repeated metric calls setMetricValue again with the later
            // value.
            setMetricFromShortString(metric, tmp[1]);
        }
    }

    /**
     * Gets a vector string
     * @return
     */
    public String getVectorString() {
        StringBuffer sb = new StringBuffer();
        // Output order comes from CVSSMetric.values(), not from the input, so a valid vector given
        // in another order reconstructs differently. Unset metrics, values with negative weight
        // and values without an abbreviation are skipped.
        for (CVSSMetric metric : CVSSMetric.values()) {
            if (metric.isApplicable(getVersion())) {
                CVSSMetricValue metricValue = getMetricValue(metric);
                if(metricValue != null && metricValue.getWeight(getVersion()) >= 0){
                    String valStr = metricValue.getAbbr();
                    String metStr = metric.getAbbr();
                    if(valStr != null) {
                        sb.append(metStr + ":" + valStr + "/");
                    }
                }
            }
        }
        // Removes the trailing "/" left by the last appended pair; with no pairs the result is the
        // empty string.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();

    }

    /**
     * Sets a metrics from a string value
     * @param metric
     * @param valueShortForm
     */
    public void setMetricFromShortString(CVSSMetric metric, String valueShortForm)throws Exception {
        if (!metric.isApplicable(getVersion())) {
            throw new Exception("Metrci: " + metric.getDisplayName() + " is not applicable to CVSS version: " + getVersion());
        }
        String val = valueShortForm;

        CVSSMetricValue metricVal = null;
        // The three impact metrics share CIAValues and the three requirement metrics share
        // SRValues. A metric with no case here leaves metricVal null and is reported as an unknown
        // value.
        switch (metric) {
            case AccessComplexity:
                metricVal = CVSSEnums.ACValues.getFromShortForm(val);
                break;
            case AccessVector:
                metricVal = CVSSEnums.AVValues.getFromShortForm(val);
                break;
            case Authentication:
                metricVal = CVSSEnums.AuValues.getFromShortForm(val);
                break;
            case ConfidentialityImpact:
                metricVal = CVSSEnums.CIAValues.getFromShortForm(val);
                break;
            case IntegrityImpact:
                metricVal = CVSSEnums.CIAValues.getFromShortForm(val);
                break;
            case AvailabilityImpact:
                metricVal = CVSSEnums.CIAValues.getFromShortForm(val);
                break;
            case ImpactBias:
                metricVal = CVSSEnums.BValues.getFromShortForm(val);
                break;
            case Exploitability:
                metricVal = CVSSEnums.EValues.getFromShortForm(val);
                break;
            case RemediationLevel:
                metricVal = CVSSEnums.RLValues.getFromShortForm(val);
                break;
            case ReportConfidence:
                metricVal = CVSSEnums.RCValues.getFromShortForm(val);
                break;
            case CollateralDamagePotential:
                metricVal = CVSSEnums.CDPValues.getFromShortForm(val);
                break;
            case TargetDistribution:
                metricVal = CVSSEnums.TDValues.getFromShortForm(val);
                break;

            case ConfidentialityRequirement:
                metricVal = CVSSEnums.SRValues.getFromShortForm(val);
                break;
            case IntegrityRequirement:
                metricVal = CVSSEnums.SRValues.getFromShortForm(val);
                break;
            case AvailabilityRequirement:
                metricVal = CVSSEnums.SRValues.getFromShortForm(val);
                break;
        }
        if (metricVal == null) {
            throw new Exception("Unknown value '" + val + "' for metric: '" + metric.getDisplayName() + "'");
        }
        // A negative weight marks a value that exists but does not belong to this CVSS version.
        if (metricVal.getWeight(getVersion()) < 0) {
            throw new Exception("value '" + val + "' for metric: '" + metric.getDisplayName() + "' is not a valid value for CVSS Version: " + getVersion());
        }

        setMetricValue(metric, metricVal);
    }
    /**
     * Gets the version of the CVSS
     * @return
     */
    public abstract int getVersion();

    /**
     * May return null for a metric that was never set; getVectorString allows for that.
     */
    public abstract CVSSMetricValue getMetricValue(CVSSMetric metric);

    protected abstract void setMetricValue(CVSSMetric metric, CVSSMetricValue val);

    /**
     * Gets the base score
     * @return A double score between 0 and 10
     */
    public abstract double getBaseScore();

    /**
     * Gets the environmental score
     * @return A double score between 0 and 10
     */
    public abstract double getEnvironmentalScore();

    /**
     * Gets the temporal score
     * @return
     */
    public abstract double getTemporalScore();

    public abstract String getHtml();
    /**
     * Gets a copy of a Instantiated CVSS
     * @return
     */
    public abstract CVSS cloneCVSS();


    /**
     * Scales by ten, rounds to the nearest whole number and scales back: 7.84 gives 78.4, then 78,
     * then 7.8; 4.26 gives 42.6, then 43, then 4.3.
     */
    protected static double roundToOneDecimal(double score) {
        double rounded = Math.round(score * 10);
        return rounded / 10;

    }

    /**
     *
     * @param argv Pass the vector, and prints the 3 scores
     */
    public static void main(String[] argv) {
        // Exits with status 1 when no vector is given or when neither version can parse it.
        if(argv.length < 1) {
            System.err.println("Usage: Pass the Vector\n");
            System.exit(1);
        }
        String vector = argv[0];
        CVSS cvss = null;
        try{
            cvss = CVSS.getFromVector(vector);
        } catch(Exception ex){
            System.err.println("Error while creating cvss from vector: " + vector);
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        // A mismatch between the rebuilt and the passed vector is only reported; the scores are
        // still printed, and ordering alone can cause a mismatch.
        if(!cvss.getVectorString().equals(vector)){
            System.out.println("**** Got a different vector when reconstructed....");
            System.out.println("**** Passed:" + vector);
            System.out.println("**** Reconstructed:" + cvss.getVectorString());
        }
        System.out.println("Base Score: " + cvss.getBaseScore());
        System.out.println("Temporal Score: " + cvss.getTemporalScore());
        System.out.println("Environmental Score: " + cvss.getEnvironmentalScore());

    }
}
