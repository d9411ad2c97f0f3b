/*
 * Builds a PDF report whose first A4 page gets a centred title and subtitle, with charts drawn two
 * per page, upper slot then lower. Each chart is rendered with JFreeChart to a temporary PNG at
 * three times its size, drawn scaled back by one third, and the file is deleted right after.
 * Before drawing, bar charts with more than ten bins are split into several smaller charts.
 * Callers set title, subtitle and the chart list through the fluent methods, then call build,
 * which replaces the chart list with its split form.
 */
package com.branovia.pg.envinsights.utils;

import com.branovia.utils.JsonUtils;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

public class PdfChartBuilder {
    /**
     * Distance in PDF points from the page's left edge to every chart image.
     */
    private static float LEFT_MARGIN = 15;
    /**
     * Charts are rendered at UPSCALE times their nominal 550x300 size, giving 1650x900 pixels, and
     * DOWNSCALE draws them back at 550x300 points, so the PNG carries three pixels per point.
     */
    private final int UPSCALE =3;
    private final float DOWNSCALE = 1f/UPSCALE;
    
    private final Color BIN_COLOR = new Color(73, 144, 226);
    private final Color BACKGROUND_COLOR = Color.WHITE;

    private String title;
    private PDFont titleFont;
    private int titleFontSize;

    private String subTitle;
    private PDFont subTitleFont;
    private int subTitleFontSize;
        
    /**
     * Null until addChart or setCharts is called; build streams it, so it must be set first.
     */
    private List<ChartData> chartDataList;

    public PdfChartBuilder addTitle(String text, PDFont font, int size) {
        this.title = text;
        this.titleFont = font;
        this.titleFontSize = size;
        return this;
    }
    public PdfChartBuilder addSubtitle(String text, PDFont font, int size) {
        this.subTitle = text;
        this.subTitleFont = font;
        this.subTitleFontSize = size;
        return this;
    }    

    public PdfChartBuilder addChart(ChartData chartData) {
        if (chartDataList == null) {
            chartDataList = new LinkedList<>();
        }
        chartDataList.add(chartData);
        return this;
    }

    public PdfChartBuilder setCharts(List<ChartData> chartDataList) {
        this.chartDataList = chartDataList;
        return this;
    }
    public void build(String outputFile) throws IOException {
        PDDocument document = new PDDocument();

        PageContext pageContext = createPage(document);
 
                
        // add page title
        float bottom = showTextCentered(pageContext.contentStream, title, titleFont, titleFontSize, titleFont.getFontDescriptor().getFontBoundingBox().getHeight(), pageContext.boxWidth, pageContext.boxHeight);
        // The subtitle starts from the title baseline returned above rather than from the page
        // top.
        showTextCentered(pageContext.contentStream, subTitle, subTitleFont, subTitleFontSize, subTitleFont.getFontDescriptor().getFontBoundingBox().getHeight(), pageContext.boxWidth, bottom);
        
        int chartInd = 0;
        
        // Replaces the builder's own list, so a second build sees the already split charts.
        chartDataList = splitBarCharts(chartDataList);
        
        for (ChartData chartData : chartDataList) {
            // PDF y runs upward from the page bottom and the image is placed by its lower-left
            // corner. On A4, about 842 points high, the even slot's image spans roughly 432 to 732
            // and the odd slot's 52 to 352, each 300 points tall.
            float imgPos = chartInd % 2 == 0? pageContext.boxHeight - 410: pageContext.boxHeight - 790;
            
            // A chart with any other type, such as null, draws nothing but still uses up its slot.
            if (chartData.getType() == ChartData.Type.HISTOGRAM) {
                addHistogram(pageContext, chartData, imgPos);
            } else if (chartData.getType() == ChartData.Type.BARCHART) {
                addBarChart(pageContext, chartData, imgPos);
            }
            
            chartInd++;
            // A new page opens only after every second chart and only if charts remain, so three
            // charts give two pages, the second with one chart in its upper slot; the old page's
            // stream is closed first.
            if (chartInd % 2 == 0 && chartInd < chartDataList.size()) {
                pageContext.contentStream.close();
                pageContext = createPage(document);
            }
        }

        // Closes the stream of the last page, which the loop leaves open, as PDFBox needs before
        // saving.
        pageContext.contentStream.close();
        
        document.save(outputFile);
        document.close();
        
    }

    /**
     * Order is kept; histograms pass through unchanged and each bar chart may become several.
     */
    List<ChartData> splitBarCharts(List<ChartData> chartDataList) {
        return chartDataList.stream().flatMap(chartData -> 
            chartData.getType() == ChartData.Type.BARCHART ? 
            splitBarChart(chartData).stream(): 
            Collections.singletonList(chartData).stream()
        ).collect(Collectors.toList());
    }

    /**
     * Up to ten bins are returned as they are. Otherwise a remainder above two adds one more
     * chart, and the rest is folded into the first chart. For 25 bins, numCharts is 3, numInChart
     * 8 and exceeding 1, giving 0-9, 9-17 and 17-25. For 21 bins, the remainder 1 gives two
     * charts, 0-11 and 11-21. The last end index always equals the bin count.
     */
    Collection<ChartData> splitBarChart(ChartData chartData) {
        final int chartLimit = 10;
        int chartSize = chartData.getBins().size();
        if (chartSize > chartLimit) {
            // divide by chartLimit and omit irregularities
            
            int numCharts = chartSize % chartLimit > 2? 
                    chartSize / chartLimit + 1:
                    chartSize / chartLimit;
                    
            int numInChart = chartSize / numCharts;
            int exceeding = chartSize % (numCharts * numInChart);

            List<ChartData> subCharts = new LinkedList<>();
                
            for (int i = 0; i < numCharts; i++) {
                final boolean first = i == 0;
                final String title = first?chartData.getTitle():"";

                final int startInd = first?0:i*numInChart + exceeding;
                final int endInd = (i + 1) * numInChart + exceeding;

                // Only the first part keeps the title. Bins and values are subList views cut at
                // the same indexes, so values needs at least as many entries as bins.
                subCharts.add(new ChartData()
                        .setTitle(title)
                        .setType(ChartData.Type.BARCHART)
                        .setBins(chartData.getBins().subList(startInd, endInd))
                        .setValues(chartData.getValues().subList(startInd, endInd))
                        .setxAxisLabel(chartData.getxAxisLabel())
                        .setyAxisLabel(chartData.getyAxisLabel())
                );
            }
            return subCharts;
        }
        return Collections.singletonList(chartData);
    }
    
    /**
     * Builds a single-series category chart with no legend, tooltips on and no URLs, drawn as flat
     * bars in BIN_COLOR on a white plot, then placed on the page through a temporary PNG.
     */
    private void addBarChart(PageContext pageContext, ChartData chartData, float imgPos) throws IOException {
        
        // create dataset
        final DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        
        List<Double> values = chartData.getValues();
        List<String> bins = JsonUtils.convertToStringList(chartData.getBins());
        // One bar per value, labelled by the bin at the same index as a string; a repeated label
        // overwrites the earlier bar's value.
        for (int i = 0; i < values.size(); i++) {
            dataset.addValue(values.get(i), chartData.getxAxisLabel(), bins.get(i));
        }
        
        // create chart
        JFreeChart barChart = ChartFactory.createBarChart(
                chartData.getTitle(), 
                chartData.getxAxisLabel(), 
                chartData.getyAxisLabel(),
                 dataset, 
                 PlotOrientation.VERTICAL, 
                 false, true, false);
        // styling

        barChart.setBackgroundPaint(Color.WHITE);
        barChart.setBorderVisible(false);
        
        final CategoryPlot plot = barChart.getCategoryPlot();
        
        BarRenderer bar = new BarRenderer();
        for (int i = 0; i < values.size(); i++) {
            bar.setSeriesPaint(i, BIN_COLOR);
        }        
        bar.setShadowVisible(false);
        bar.setBarPainter(new StandardBarPainter());

        plot.setRenderer(bar); 
        plot.setBackgroundPaint(BACKGROUND_COLOR);
        plot.setOutlinePaint(null);

            final CategoryAxis domainAxis = plot.getDomainAxis();

                // tilt category labels upward
            domainAxis.setCategoryLabelPositions(
                      CategoryLabelPositions.createUpRotationLabelPositions(0.3306939635357677)
            );

        Path imgPath = Files.createTempFile("barchart", ".png");
        
        // Try-with-resources closes the PNG before PDFBox reads it, and
        // addImageToDocumentAndDelete removes the file afterwards.
        try (FileOutputStream out = new FileOutputStream(imgPath.toFile())) {
            ChartUtilities.writeScaledChartAsPNG(out, barChart, 550, 300, UPSCALE, UPSCALE);
        }
                
        addImageToDocumentAndDelete(pageContext, imgPath.toString(), imgPos);
    }

    /**
     * First turns the stored counts back into samples, which overwrites chartData's values.
     * HistogramDataset then re-counts them into getHistNumBeans equal-width bins spanning the
     * first to the last edge. With FREQUENCY each bar height is a raw count, so evenly spaced
     * edges reproduce the input counts.
     */
    private void addHistogram(PageContext pageContext, ChartData chartData, float imgPos) throws IOException {
        chartData.recalculateHistogramData();
        
        final HistogramDataset dataset = new HistogramDataset();
        List<Double> bins = JsonUtils.convertToDoubleList(chartData.getBins());
        dataset.addSeries("key", 
                ArrayUtils.toPrimitive(chartData.getValues().toArray(new Double[0])),
                chartData.getHistNumBeans(), 
                bins.get(0), 
                bins.get(bins.size()-1));
        
        dataset.setType(HistogramType.FREQUENCY);
        JFreeChart chart = ChartFactory.createHistogram(chartData.getTitle(), 
                chartData.getxAxisLabel(), 
                chartData.getyAxisLabel(),
                dataset, PlotOrientation.VERTICAL, false, false, false);
        chart.setBackgroundPaint(BACKGROUND_COLOR);
        chart.setBorderVisible(false);
        
        XYPlot plot = chart.getXYPlot();
        plot.getRangeAxis().setAxisLineVisible(false);
        plot.getDomainAxis().setAxisLineVisible(false);
        
        XYBarRenderer bar = new XYBarRenderer();
        // Trims 2% of each bar's width so adjacent bars show a gap.
        bar.setMargin(0.02);
        bar.setSeriesPaint(0, BIN_COLOR);
        bar.setShadowVisible(false);
        bar.setBarPainter(new StandardXYBarPainter());
        plot.setRenderer(bar); 
        plot.setBackgroundPaint(BACKGROUND_COLOR);
        plot.setOutlinePaint(null);
        
        Path imgPath = Files.createTempFile("histogram", ".png");
        
        try (FileOutputStream out = new FileOutputStream(imgPath.toFile())) {
            ChartUtilities.writeScaledChartAsPNG(out, chart, 550, 300, UPSCALE, UPSCALE);
        }
        addImageToDocumentAndDelete(pageContext, imgPath.toString(), imgPos);
    }
        
    /**
     * Places the PNG's lower-left corner at LEFT_MARGIN and imgPos, scaled by DOWNSCALE so
     * 1650x900 pixels become 550x300 points. The finally block deletes the temp file even when
     * loading or drawing fails.
     */
    private void addImageToDocumentAndDelete(PageContext pageContext, String imagePath, float imgPos) throws IOException {
        try {
            PDImageXObject imageXObject = PDImageXObject.createFromFile(imagePath, pageContext.document);
            
            float realHeight = imageXObject.getHeight() * DOWNSCALE;
            
            pageContext.contentStream.drawImage(imageXObject, LEFT_MARGIN, imgPos, imageXObject.getWidth() * DOWNSCALE, realHeight);
        } finally {
            Files.delete(Paths.get(imagePath));
        }
    }

    /**
     * Appends an A4 page and opens its content stream, which the caller must close. Sizes come
     * from the crop box, which for a fresh page is the A4 media box, about 595x842 points.
     */
    private PageContext createPage(PDDocument document) throws IOException {
        PageContext pc = new PageContext(document);
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        
        pc.contentStream = new PDPageContentStream(document, page);  

        PDRectangle cropBox = page.getCropBox();

        pc.boxHeight = cropBox.getHeight();
        pc.boxWidth = cropBox.getWidth();

        return pc;
    }    
    
    /**
     * Font metrics are in thousandths of the font size, so a string width of 5000 at size 12 is 60
     * points, centred on a 595-point page at x 267.5. The baseline sits 10 points plus the
     * bounding-box height below startYCoord and is returned so the next line stacks beneath it.
     */
    private float showTextCentered(PDPageContentStream cos, String text, PDFont font, int fontSize, float fontHeight, float boxWidth, float startYCoord) throws IOException {
        float createdWidth = getRenderedSize(fontSize,  font.getStringWidth(text));
        float createdHeight = getRenderedSize(fontSize, fontHeight);
        cos.beginText();
        cos.setFont(font, fontSize);
        cos.setNonStrokingColor(Color.DARK_GRAY);

        float bottom = startYCoord - 10 - createdHeight;
        cos.newLineAtOffset((boxWidth - createdWidth) / 2f, bottom);
        cos.showText(text);
        cos.endText();
        
        return bottom;
    }    

    private float getRenderedSize(int fontSize, float size) {
        // Converts glyph-space units, 1000 per em, into points for the given font size.
        return (size / 1000) * fontSize;
    }

    /**
     * Holds the document, the open content stream and the size of the page currently being filled;
     * build swaps in a new one for each page.
     */
    private class PageContext {
        public PDDocument document;
        PDPageContentStream contentStream;
        float boxHeight;
        float boxWidth;

        public PageContext(PDDocument document) {
            this.document = document;
        }
        
    }
}
