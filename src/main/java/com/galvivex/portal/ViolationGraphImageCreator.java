/*
 * Draws a pie chart of violation counts per priority, P1 through P5, and saves it as a PNG image.
 */
package com.galvivex.portal;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Generates the violation graph image during the audit.
 *
 */
public class ViolationGraphImageCreator {

    public void createGraph(int p1Count, int p2Count, int p3Count, int p4Count, int p5Count, String fileName) {
        DefaultPieDataset dataset = new DefaultPieDataset();
        dataset.setValue("P1", p1Count);
        dataset.setValue("P2", p2Count);
        dataset.setValue("P3", p3Count);
        dataset.setValue("P4", p4Count);
        dataset.setValue("P5", p5Count);

        PieChart pnlChart = new PieChart("Vulnerability Summary", dataset);
        JFreeChart chart = pnlChart.getChart();
        chart.setBackgroundPaint(new Color(187, 187, 255));
        chart.setBorderVisible(false);
        PiePlot lPPlot = (PiePlot) chart.getPlot();
        // Shown in place of slices when the plot has no data to draw.
        lPPlot.setNoDataMessage("No Vulnerabilities");

        // Slice colours follow the insertion order above: P1 red, P2 orange, P3 blue, P4 cyan, P5
        // yellow.
        int index = 0;
        lPPlot.setSectionPaint(index++, Color.red);
        lPPlot.setSectionPaint(index++, Color.orange);
        lPPlot.setSectionPaint(index++, Color.blue);
        lPPlot.setSectionPaint(index++, Color.cyan);
        lPPlot.setSectionPaint(index++, Color.yellow);

        try {
            // Writes a 500 by 300 image; a write failure is logged but not rethrown, so callers
            // get no error.
            ChartUtilities.saveChartAsPNG(new File(fileName), chart, 500, 300);
        }
        catch (IOException exc) {
            System.err.println("ViolationGraphCreator - Error writing image to file: " + fileName);
        }
    }
}
