/*
 * Computes version-2 vulnerability scores from a per-metric table of chosen values and renders
 * them as an HTML table. Two helpers carry the formulas: the private getBaseScore(double) turns an
 * impact value into a base score, and getTemporalScore(double) scales a base score by the temporal
 * metrics. getBaseScore() feeds them the plain impact, while getEnvironmentalScore feeds them an
 * impact adjusted by the requirement metrics and then applies collateral damage and target
 * distribution. Values enter through setMetricValue, are read only through getMetricValue, which
 * hides metrics not applicable to version 2, and every stage passes its result through
 * roundToOneDecimal.
 */
package com.galvivex.policies.cvss;

import java.util.HashMap;

public class CVSSv2 extends CVSS {
    private static final long serialVersionUID = -3538936781513666431L;
    
    public static final int version = 2;

    /**
     * Holds one value per metric, replaced on each set; starting empty means every score begins
     * from the defaults.
     */
    private HashMap<CVSSMetric, CVSSMetricValue> valueMap = new HashMap<>();


    public CVSSv2() {
        super();
    }


    @Override
    public CVSSMetricValue getMetricValue(CVSSMetric metric) {
        // The metric must be non-null; an inapplicable metric reads as null even when stored, so
        // it falls back to its default weight.
        if (!(metric.isApplicable(getVersion()))) {
            return null;
        }

        return valueMap.get(metric);
    }

    
    @Override
    public double getBaseScore() {
        CVSSMetricValue ciValue = getMetricValue(CVSSMetric.ConfidentialityImpact);
        // Unset impact metrics default to 0.0, unlike the 1.0 default for the access metrics, so
        // an instance with no impacts set scores 0.
        double ci = (ciValue == null) ? 0.0 : ciValue.getWeight(version);
        
        CVSSMetricValue iiValue = getMetricValue(CVSSMetric.IntegrityImpact);
        double ii = (iiValue == null) ? 0.0 : iiValue.getWeight(version);
        
        CVSSMetricValue aiValue = getMetricValue(CVSSMetric.AvailabilityImpact);
        double ai = (aiValue == null) ? 0.0 : aiValue.getWeight(version);
        
        // Each impact raises the total: with all three at 0 the product is 1 and impact is 0; with
        // any one at 1.0 the product is 0 and impact is 10.41.
        double impact = 10.41 * (1 - ((1-ci) * (1-ii) * (1-ai)));
        
        return getBaseScore(impact);
    }
    
    /**
     * Get the Temporal Score
     * 
     * @return The Temporal Score
     */
    public double getTemporalScore() {
        // Chains through the plain base score; getEnvironmentalScore instead passes its own
        // adjusted base score to the same helper.
        double bs = getBaseScore();
        return getTemporalScore(bs);
    }

    /**
     * Get the environmental Score
     * 
     * @return The environmental Score
     */
    public double getEnvironmentalScore() {
        // Reads the impact metrics again rather than reuse getBaseScore, because here each one is
        // first multiplied by its requirement weight.
        CVSSMetricValue ciValue = getMetricValue(CVSSMetric.ConfidentialityImpact);
        double ci = (ciValue == null) ? 0.0 : ciValue.getWeight(version);
        
        CVSSMetricValue iiValue = getMetricValue(CVSSMetric.IntegrityImpact);
        double ii = (iiValue == null) ? 0.0 : iiValue.getWeight(version);
        
        CVSSMetricValue aiValue = getMetricValue(CVSSMetric.AvailabilityImpact);
        double ai = (aiValue == null) ? 0.0 : aiValue.getWeight(version);
        
        CVSSMetricValue crValue = getMetricValue(CVSSMetric.ConfidentialityRequirement);
        // Unset requirements weigh 1.0, so with none set the adjusted impact equals the plain
        // impact before the cap.
        double cr = (crValue == null) ? 1.0 : crValue.getWeight(version);
        
        CVSSMetricValue irValue = getMetricValue(CVSSMetric.IntegrityRequirement);
        double ir = (irValue == null) ? 1.0 : irValue.getWeight(version);
        
        CVSSMetricValue arValue = getMetricValue(CVSSMetric.AvailabilityRequirement);
        double ar = (arValue == null) ? 1.0 : arValue.getWeight(version);

        double adjImpact = 10.41 * (1 - ((1 - (ci * cr)) * (1 - (ii * ir)) * (1 - (ai * ar))));
        // Capped at 10.0: a combined factor of 1 gives 10.41 × 1 = 10.41, which becomes 10.0 here.
        adjImpact = Math.min(10.0, adjImpact);
        
        // The adjusted impact goes through the same base and temporal helpers, each rounding its
        // result, so this score builds on a temporal score computed from the adjusted base rather
        // than the plain one.
        double adjBaseScore = getBaseScore(adjImpact);
        double temporalScore = getTemporalScore(adjBaseScore);
        
        CVSSMetricValue cdpValue = getMetricValue(CVSSMetric.CollateralDamagePotential);
        // Unset collateral damage adds nothing (0.0) and unset target distribution keeps the score
        // as it is (1.0).
        double cdp = (cdpValue == null) ? 0.0 : cdpValue.getWeight(version);
        
        CVSSMetricValue tdValue = getMetricValue(CVSSMetric.TargetDistribution);
        double td = (tdValue == null) ? 1.0 : tdValue.getWeight(version);

        // Lifts the score toward 10 by the collateral fraction of the remaining gap and then
        // scales it; e.g. temporal 4.0 with weights 0.25 and 1.0 gives (4 + 6 × 0.25) × 1 = 5.5.
        double score = (temporalScore + (10.0 - temporalScore) * cdp) * td;
        
        return roundToOneDecimal(score);
    }
    
    
    // Base score for the given impact value, rounded to one decimal
    private double getBaseScore(double impact) {
        CVSSMetricValue avValue = getMetricValue(CVSSMetric.AccessVector);
        double av = (avValue == null) ? 1.0 : avValue.getWeight(version);
        
        CVSSMetricValue acValue = getMetricValue(CVSSMetric.AccessComplexity);
        double ac = (acValue == null) ? 1.0 : acValue.getWeight(version);
        
        CVSSMetricValue auValue = getMetricValue(CVSSMetric.Authentication);
        double au = (auValue == null) ? 1.0 : auValue.getWeight(version);
        
        // Exact comparison with 0.0: only an impact of exactly zero zeroes the whole score; any
        // other impact uses the factor 1.176.
        double fOfImpact = (Double.compare(impact, 0.0) == 0) ? 0 : 1.176;
        
        // With all three access metrics unset the factors are 1.0 and exploitability is 20.0.
        double exploitability = 20.0 * av * ac * au;
        
        // Example: impact 0 with exploitability 20 gives 0.4 × 20 − 1.5 = 6.5 here, but the zero
        // factor on the next line makes the result 0.0.
        double score = (0.6 * impact) + (0.4 * exploitability) - 1.5;
        score = score * fOfImpact;
        
        return roundToOneDecimal(score);
    }
    
    
    // Temporal score for the given base score, rounded to one decimal
    public double getTemporalScore(double baseScore) {
        CVSSMetricValue expValue = getMetricValue(CVSSMetric.Exploitability);
        // Unset temporal metrics weigh 1.0, so with none set the result equals the given base
        // score apart from rounding.
        double exp = (expValue == null) ? 1.0 : expValue.getWeight(version);
        
        CVSSMetricValue rlValue = getMetricValue(CVSSMetric.RemediationLevel);
        double rl = (rlValue == null) ? 1.0 : rlValue.getWeight(version);
        
        CVSSMetricValue rcValue = getMetricValue(CVSSMetric.ReportConfidence);
        double rc = (rcValue == null) ? 1.0 : rcValue.getWeight(version);
        
        double score = baseScore * exp * rl * rc;

        return roundToOneDecimal(score);
    }
    
    
    @Override
    public int getVersion() {
        return CVSSv2.version;
    }
    
    
    @Override
    protected void setMetricValue(CVSSMetric metric, CVSSMetricValue metricVal) {
        // Stores without an applicability check; values for metrics outside version 2 are kept but
        // never read back.
        valueMap.put(metric, metricVal);
    }
    
    
    @Override
    public String getHtml() {
        // Same layout as the version-1 table but with six columns, as there is no impact bias
        // column; the temporal rows split them 2, 2 and 2. Both scores are recomputed on each
        // call, and the environmental score is not shown.
        StringBuffer sb = new StringBuffer();
        sb.append("<table bgcolor=\"#FFFFFF\" cellpadding=\"3\" cellspacing=\"1\" border=\"1\" width=\"60%\">\n");
        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"CCCCFF\" colspan=\"6\" rowspan=\"1\">\n");
        sb.append("        " + "CVSS Base Score - <b>" + getBaseScore() + "</b>\n");
        sb.append("      </td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.AccessVector.getDisplayName() + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.AccessComplexity.getDisplayName() + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.Authentication.getDisplayName() + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.ConfidentialityImpact.getDisplayName() + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.IntegrityImpact.getDisplayName() + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.AvailabilityImpact.getDisplayName() + " </td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        CVSSMetricValue value = getMetricValue(CVSSMetric.AccessVector);
        // Unset or inapplicable metrics display as Not Defined, while the score uses their default
        // weight.
        String disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.AccessComplexity);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.Authentication);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.ConfidentialityImpact);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.IntegrityImpact);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.AvailabilityImpact);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"CCCCFF\" colspan=\"6\" rowspan=\"1\">\n");
        sb.append("        " + "CVSS Temporal Score - <b>" + getTemporalScore() + "</b></td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.Exploitability.getDisplayName() + "</td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.RemediationLevel.getDisplayName() + "</td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.ReportConfidence.getDisplayName() + "</td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.Exploitability);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + "</td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.RemediationLevel);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + "</td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.ReportConfidence);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + "</td>\n");
        sb.append("    </tr>\n");
        sb.append("    </table>\n");

        return sb.toString();
    }
    
    @Override
    public CVSS cloneCVSS() {
        CVSSv2 other = new CVSSv2();
        // HashMap.clone is shallow: the copy has its own map, so later sets on either side stay
        // separate, but both hold the same value objects.
        other.valueMap = (HashMap<CVSSMetric, CVSSMetricValue>) this.valueMap.clone();
        
        return other;
    }
}
