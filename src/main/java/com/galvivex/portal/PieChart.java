/*
 * Swing panel showing a JFreeChart pie chart that pulls out the section under the mouse pointer.
 * The constructor builds the chart through createChart, sets a 200x170 preferred size and
 * registers the panel as its own mouse listener. chartMouseMoved tracks the pulled-out section in
 * inExploded. It resets the previous section to 0.0 before exploding the new one by 0.2, so at
 * most one section is pulled out at a time. main shows the sample dataset in a frame.
 */
package com.galvivex.portal;

import java.awt.Dimension;

import javax.swing.JFrame;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class PieChart extends ChartPanel implements
		ChartMouseListener
{
	/**
	 * Index of the section currently pulled out, or -1 when none; it changes only when the pointer
	 * reaches a different section.
	 */
	private int inExploded;

	public PieChart( String aTitle,
			PieDataset aPieDataset )
	{
		super( createChart( aTitle,
				aPieDataset ) );
		this.inExploded = -1;
		setPreferredSize( new Dimension( 200,
				170 ) );
		addChartMouseListener( this );
	}

	public void chartMouseClicked(
			ChartMouseEvent anEvent )
	{
	}

	/**
	 * Moving off the pie or onto a non-section entity leaves the current section exploded. For
	 * example, moving from section 2 to section 4 sets 2 to 0.0 and 4 to 0.2, and inExploded
	 * becomes 4.
	 */
	public void chartMouseMoved(
			ChartMouseEvent anEvent )
	{
		ChartEntity lEntity = anEvent
				.getEntity();
		JFreeChart lChart = anEvent
				.getChart();
		if ( lChart != null )
		{
			// The cast relies on the chart having been built by createChart, which produces a pie
			// plot.
			PiePlot lPPlot = (PiePlot) lChart
					.getPlot();

			int nInd;

			if ( lEntity != null )
			{
				if ( lEntity instanceof PieSectionEntity )
				{
					nInd = ( ( PieSectionEntity ) lEntity )
							.getSectionIndex();

					if ( nInd != inExploded )
					{
						if ( inExploded >= 0 )
						{
							lPPlot
									.setExplodePercent(
											inExploded,
											0.0 );
						}

						lPPlot
								.setExplodePercent(
										nInd,
										0.2 );
						inExploded = nInd;
					}
				}
			}
		}
	}

	/**
	 * Legend and tooltips are on and URLs are off; an empty dataset shows the no-data message
	 * instead of a pie.
	 */
	private static JFreeChart createChart(
			String aTitle, PieDataset dataset )
	{

		// create a chart...
		JFreeChart lChart = ChartFactory
				.createPieChart(
						aTitle,
						dataset,
						true,
						// legend
						true,
						// tool tips
						false // URLs
						);

		// get a reference to the plot for
		// further customisation...
		PiePlot lPPlot = (PiePlot) lChart
				.getPlot();

		lPPlot.setNoDataMessage( "No data available" );
		return lChart;

	}

	public static void main( String[] args )
	{
		PieDataset lPDSet = createDataset();
		PieChart chart = new PieChart(
				"Test Pie Chart",
				lPDSet );

		JFrame lFrame = new JFrame();
		lFrame.getContentPane().add(
				chart );
		lFrame.setSize( 480,
				350 );
		lFrame.setVisible( true );
	}

	/**
	 * Six fixed sample values used only by main.
	 */
	private static PieDataset createDataset()
	{
		DefaultPieDataset dataset = new DefaultPieDataset();
		dataset.setValue( "One",
				new Double( 43.2 ) );
		dataset.setValue( "Two",
				new Double( 10.0 ) );
		dataset.setValue( "Three",
				new Double( 27.5 ) );
		dataset.setValue( "Four",
				new Double( 17.5 ) );
		dataset.setValue( "Five",
				new Double( 11.0 ) );
		dataset.setValue( "Six",
				new Double( 19.4 ) );
		return dataset;
	}

}
