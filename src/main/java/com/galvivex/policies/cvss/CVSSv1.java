/*
 * Computes version-1 vulnerability scores from a per-metric table of chosen values and renders
 * them as an HTML table. Values enter through setMetricValue into valueMap and are read only
 * through getMetricValue, which hides metrics not applicable to version 1. The scores are chained:
 * getEnvironmentalScore calls getTemporalScore, which calls getBaseScore, and each stage passes
 * its own result through roundToOneDecimal before the next stage uses it. Every unset metric falls
 * back to a fixed neutral weight, so any score can be computed on an empty instance. getHtml and
 * cloneCVSS work from the same map.
 */
package com.galvivex.policies.cvss;

import java.util.HashMap;

public class CVSSv1 extends CVSS {
    
    private static final long serialVersionUID = -7538565436310193898L;
    
    /**
     * Passed to each getWeight call so a metric value yields its weight for this version;
     * getVersion returns the same number.
     */
    public static final int version = 1;
    
    /**
     * Holds one chosen value per metric; setMetricValue replaces any earlier value for the same
     * metric, and the map starts empty so every score begins from the defaults.
     */
    private HashMap<CVSSMetric, CVSSMetricValue> valueMap = new HashMap<>();
    
    
    public CVSSv1() {
        super();
    }
    
    @Override
    public CVSSMetricValue getMetricValue(CVSSMetric metric) {
        // The metric must be non-null. Metrics not applicable to version 1 give null even if a
        // value was stored for them, so callers treat them as unset and use their default weight.
        if (!(metric.isApplicable(getVersion()))) {
            return null;
        }

        return valueMap.get(metric);
    }
    
    
    @Override
    public double getBaseScore() {
        CVSSMetricValue avValue = getMetricValue(CVSSMetric.AccessVector);
        // An unset metric weighs 1.0, leaving the product unchanged; the same default holds for
        // the next two factors and for the three impact factors below.
        double av = (avValue == null) ? 1.0 : avValue.getWeight(version);
        
        CVSSMetricValue acValue = getMetricValue(CVSSMetric.AccessComplexity);
        double ac = (acValue == null) ? 1.0 : acValue.getWeight(version);
        
        CVSSMetricValue auValue = getMetricValue(CVSSMetric.Authentication);
        double au = (auValue == null) ? 1.0 : auValue.getWeight(version);
        
        // The stored ImpactBias value must be a CVSSEnums.BValues, or this cast throws
        // ClassCastException. It decides how the three impact weights are shared.
        CVSSEnums.BValues bValue = (CVSSEnums.BValues) getMetricValue(CVSSMetric.ImpactBias);
        // Without a bias each impact gets 0.333, so the shares sum to 0.999, not 1.0; with all
        // three impacts and the other factors at 1.0 the raw score is 10 × 0.999 = 9.99.
        double cb = 0.333;
        double ib = 0.333;
        double ab = 0.333;

        if (bValue != null) {
            // Each bias gives its own impact 0.5 and the other two 0.25 each, summing to 1.0; any
            // other enum constant keeps the 0.333 defaults because there is no default branch.
            switch (bValue) {
                case Confidentiality:
                    cb = 0.5;
                    ab = 0.25;
                    ib = 0.25;
                    break;
                    
                case Integrity:
                    cb = 0.25;
                    ab = 0.25;
                    ib = 0.5;
                    break;
                    
                case Availability:
                    cb = 0.25;
                    ab = 0.5;
                    ib = 0.25;
                    break;
            }
        }
        
        CVSSMetricValue ciValue = getMetricValue(CVSSMetric.ConfidentialityImpact);
        double ci = (ciValue == null) ? 1.0 : ciValue.getWeight(version);
        
        CVSSMetricValue iiValue = getMetricValue(CVSSMetric.IntegrityImpact);
        double ii = (iiValue == null) ? 1.0 : iiValue.getWeight(version);
        
        CVSSMetricValue aiValue = getMetricValue(CVSSMetric.AvailabilityImpact);
        double ai = (aiValue == null) ? 1.0 : aiValue.getWeight(version);
        
        // Example: weights of 1.0 everywhere and a Confidentiality bias give 10 × 1 × 1 × 1 × (0.5
        // + 0.25 + 0.25) = 10.0.
        double score = 10.0 * av * ac * au * ((ci * cb) + (ai * ab) + (ii * ib));
        
        return roundToOneDecimal(score);
    }
    
    @Override
    public double getTemporalScore() {
        // Builds on the already rounded base score, so rounding happens once at each stage of the
        // chain.
        double bs = getBaseScore();
        
        CVSSMetricValue expValue = getMetricValue(CVSSMetric.Exploitability);
        // Each unset temporal metric weighs 1.0, so with none set the temporal score equals the
        // base score.
        double exp = (expValue == null) ? 1.0 : expValue.getWeight(version);
        
        CVSSMetricValue rlValue = getMetricValue(CVSSMetric.RemediationLevel);
        double rl = (rlValue == null) ? 1.0 : rlValue.getWeight(version);
        
        CVSSMetricValue rcValue = getMetricValue(CVSSMetric.ReportConfidence);
        double rc = (rcValue == null) ? 1.0 : rcValue.getWeight(version);
        
        double score = bs * exp * rl * rc;

        return roundToOneDecimal(score);
    }


    public double getEnvironmentalScore() {
        // Builds on the rounded temporal score, so a change to any base or temporal metric also
        // moves this result.
        double ts = getTemporalScore();
        
        CVSSMetricValue cdpValue = getMetricValue(CVSSMetric.CollateralDamagePotential);
        // Unset collateral damage defaults to 0.0, not 1.0, so it adds nothing; unset target
        // distribution defaults to 1.0 and leaves the result unchanged.
        double cdp = (cdpValue == null) ? 0.0 : cdpValue.getWeight(version);
        
        CVSSMetricValue tdValue = getMetricValue(CVSSMetric.TargetDistribution);
        double td = (tdValue == null) ? 1.0 : tdValue.getWeight(version);
        
        // Collateral damage lifts the score toward 10 by that fraction of the remaining gap, then
        // target distribution scales it; e.g. temporal 6.0 with weights 0.5 and 1.0 gives (6 + 4 ×
        // 0.5) × 1 = 8.0.
        double score = (ts + (10.0 - ts) * cdp) * td;

        return roundToOneDecimal(score);
    }


    @Override
    public int getVersion() {
        return CVSSv1.version;
    }

    
    @Override
    protected void setMetricValue(CVSSMetric metric, CVSSMetricValue metricVal) {
        // Stores without checking applicability; a value for a metric outside version 1 is kept
        // but getMetricValue never returns it.
        valueMap.put(metric, metricVal);
    }
    
    
    @Override
    public String getHtml() {
        // Builds a seven-column table: a score header row, a row of metric names and a row of
        // their chosen values, then the same for the three temporal metrics, whose spans of 2, 2
        // and 3 fill the seven columns. Both scores are recomputed here on every call, not cached.
        StringBuffer sb = new StringBuffer();
        sb.append("<table bgcolor=\"#FFFFFF\" cellpadding=\"3\" cellspacing=\"1\" border=\"1\" width=\"60%\">\n");
        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"CCCCFF\" colspan=\"7\" rowspan=\"1\">\n");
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
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.ImpactBias.getDisplayName() + " </td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        CVSSMetricValue value = getMetricValue(CVSSMetric.AccessVector);
        // Unset or inapplicable metrics show as Not Defined even though the score uses a default
        // weight for them.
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
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"1\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.ImpactBias);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + " </td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"CCCCFF\" colspan=\"7\" rowspan=\"1\">\n");
        sb.append("        " + "CVSS Temporal Score - <b>" + getTemporalScore() + "</b></td>\n");
        sb.append("    </tr>\n");

        sb.append("    <tr>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.Exploitability.getDisplayName() + "</td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"2\" rowspan=\"1\">\n");
        sb.append("        " + CVSSMetric.RemediationLevel.getDisplayName() + "</td>\n");
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"3\" rowspan=\"1\">\n");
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
        sb.append("      <td height=\"\" width=\"\" bgcolor=\"FFFFFF\" colspan=\"3\" rowspan=\"1\">\n");
        value = getMetricValue(CVSSMetric.ReportConfidence);
        disp = (value == null) ? "Not Defined" : value.getDisplayName();
        sb.append("        " + disp + "</td>\n");
        sb.append("    </tr>\n");
        sb.append("    </table>\n");

        return sb.toString();
    }
    
    @Override
    public CVSS cloneCVSS() {
        CVSSv1 other = new CVSSv1();
        // HashMap.clone copies the map but not its keys or values, so later sets on either
        // instance stay separate while both share the same value objects.
        other.valueMap = (HashMap<CVSSMetric, CVSSMetricValue>) this.valueMap.clone();
        
        return other;
    }
}
