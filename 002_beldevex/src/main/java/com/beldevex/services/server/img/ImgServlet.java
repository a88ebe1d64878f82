/*
 * Renders small PNG images for a date timeline: a one-pixel colored left border, a two-band date
 * scale header, grid backgrounds, and a bar spanning a date range with a current-time marker.
 * doGet picks a routine by the "f" parameter, checks that the parameters it needs exist and parse,
 * and answers 400 otherwise. Each drawing routine paints onto a fresh ARGB BufferedImage and
 * streams it as PNG to the response. Dates arrive as yyyyMMdd or yyyyMMddHHmm strings and
 * horizontal scale as pixels per day. The scale type chosen from that value decides which tick and
 * grid lines appear. A ThreadLocal holds the current request so locale lookups deep in the drawing
 * code can reach it, so doGet must set it before any drawing starts.
 */
package com.beldevex.services.server.img;

import com.beldevex.misc.ClientDateUtil;
import com.beldevex.services.util.RequestUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <b>Function:</b>
 * This servlet generates PNG graphics based on user input 
 */
public class ImgServlet extends HttpServlet {
    private final static long serialVersionUID = -3484719646177354570L;

    /**
     * Divisor for grid offsets and widths that the integer-based drawIssue receives as integers
     * scaled up by this factor, so 125000 becomes 12.5 pixels and sub-pixel spacing can still be
     * sent as whole numbers.
     */
    private final static double DBLMUL = 10000.0;

    // Most pixels an image may have (64 MB of ARGB raster); larger sizes are refused
    private final static long MAX_PIXELS = 1 << 24;

    /**
     * Shared by every label routine (days, months, years); each sets it on the Graphics2D before
     * drawing text.
     */
    private final static Font m_font = new Font("Arial", Font.PLAIN, 10);
    
    /**
     * Filled at the start of doGet so getLocale, reached only from inside the drawing methods, can
     * find the request without passing it through every call.
     */
    private final static ThreadLocal<HttpServletRequest> m_currentRequest = new ThreadLocal<HttpServletRequest>();

    /**
     * One-pixel-high variant, used by doGet when the "h" parameter is absent.
     */
    private void drawWhiteBkgWithLeftGrayBorder(OutputStream stream, int width, String color) throws IOException {
        drawWhiteBkgWithLeftGrayBorder(stream, width, 1, color);
    }

    // Format: yyyyMMdd
    private Date unpackDate(String encodedDate) throws NumberFormatException {
        // Only an exact 8-character input is parsed; any other length yields null, which doGet
        // treats as invalid. Non-digit characters throw NumberFormatException instead. The year is
        // reduced by 1900 and the month by 1 because the deprecated Date constructor expects those
        // offsets.
        if (null != encodedDate && encodedDate.length() == 8) {
            String year = encodedDate.substring(0, 4);
            String month = encodedDate.substring(4, 6);
            String day = encodedDate.substring(6, 8);
            return new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1, Integer.parseInt(day));
        }
        else {
            return null;
        }
    }

    // Format: yyyyMMddHHmm
    private Date unpackDateTime(String encodedDate) throws NumberFormatException {
        // Same rules as unpackDate, but for 12 characters, with hours and minutes taken from
        // positions 8 to 12.
        if (null != encodedDate && encodedDate.length() == 12) {
            String year = encodedDate.substring(0, 4);
            String month = encodedDate.substring(4, 6);
            String day = encodedDate.substring(6, 8);
            String hours = encodedDate.substring(8, 10);
            String minutes = encodedDate.substring(10, 12);
            return new Date(Integer.parseInt(year) - 1900, Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hours), Integer.parseInt(minutes));
        }
        else {
            return null;
        }
    }

    /**
     * Per-day detail: above 20 pixels a day gets numbered cells, above 5 only tick lines. For
     * example, 10 pixels per day gives SIMPLE.
     */
    private ScaleType getDayScaleType(double pixelsPerDay) {
        if (pixelsPerDay > 20)
            return ScaleType.FULL;
        else if (pixelsPerDay > 5)
            return ScaleType.SIMPLE;
        else
            return ScaleType.NONE;
    }

    /**
     * Judges a 31-day month's width: 1.0 pixel per day gives 31 pixels, which is SIMPLE, and 2.0
     * gives 62, which is FULL.
     */
    private ScaleType getMonthScaleType(double pixelsPerDay) {
        if (pixelsPerDay * 31 > 60)
            return ScaleType.FULL;
        else if (pixelsPerDay * 31 > 15)
            return ScaleType.SIMPLE;
        else
            return ScaleType.NONE;
    }

    /**
     * Judges a 7-day week's width: 10 pixels per day gives 70, which is FULL; 2 gives 14, which is
     * SIMPLE; 1 gives 7, which is NONE.
     */
    private ScaleType getWeekScaleType(double pixelsPerDay) {
        if (pixelsPerDay * 7 > 60)
            return ScaleType.FULL;
        else if (pixelsPerDay * 7 > 10)
            return ScaleType.SIMPLE;
        else
            return ScaleType.NONE;
    }


    /**
     * Depends on doGet having stored the request on this thread; it drives month names and the
     * first day of the week.
     */
    private Locale getLocale() {
        return RequestUtils.getUserPreferredLocale(m_currentRequest.get(), true);
    }

    private int getFirstWeekDay() {
        // Calendar numbers weekdays from SUNDAY = 1, while Date.getDay counts Sunday as 0, so
        // subtracting 1 aligns them. A Monday-first locale gives 2 - 1 = 1, Monday's getDay value.
        return Calendar.getInstance(getLocale()).getFirstDayOfWeek() - 1;
    }

    private Date getNearestFirstDayOfWeek(Date date) {
        // Works on a clone so that, when the date already starts a week, the caller's own Date
        // object is not returned. The loop moves forward one day at a time and takes at most six
        // steps.
        Date result = (Date) date.clone();
        while (result.getDay() != getFirstWeekDay())
            result = ClientDateUtil.incDay(result);
        return result;
    }

    private void drawDayLines(Graphics2D graphics, Date startDate, Date endDate, double pixelsPerDay, int height) {
        // The +1 makes the count inclusive, so the end date's left edge also gets a line. Dates 3
        // days apart at 10 pixels per day give lines at x = 0, 10, 20 and 30.
        long daysCount = ClientDateUtil.daysBetween(startDate, endDate) + 1;
        for (int day = 0; day < daysCount; day++) {
            int x = (int) Math.round(day * pixelsPerDay);
            graphics.drawLine(x, 0, x, height - 1);
        }
    }

    private void drawWeekLines(Graphics2D graphics, Date startDate, Date endDate, double pixelsPerDay, int height) {
        // Starts at the first week start on or after startDate and draws only while the date is
        // strictly before endDate. Each x comes from the day offset to startDate, so rounding
        // errors do not accumulate.
        Date date = getNearestFirstDayOfWeek(startDate);
        int days = 0;
        while (date.before(endDate)) {
            days = (int)ClientDateUtil.daysBetween(startDate, date);
            int x = (int) Math.round(days * pixelsPerDay);
            graphics.drawLine(x, 0, x, height - 1);
            date = ClientDateUtil.incWeek(date);
            days += 7;
        }
    }

    private void drawMonthLines(Graphics2D graphics, Date startDate, Date endDate, double pixelsPerDay, int height) {
        // Lines go at each month start returned by nextMonthFirstDay and then incMonth, measured
        // in whole days from startDate, stopping before endDate.
        Date date = ClientDateUtil.nextMonthFirstDay(startDate);
        while (date.before(endDate)) {
            int d = (int)ClientDateUtil.daysBetween(startDate, date);
            int x = (int) Math.round(d * pixelsPerDay);
            graphics.drawLine(x, 0, x, height - 1);
            date = ClientDateUtil.incMonth(date);
        }
    }

    private void drawYearLines(Graphics2D graphics, Date startDate, Date endDate, double pixelsPerDay, int height) {
        // Date.getYear already carries the 1900 offset, so passing getYear() + 1 back into the
        // constructor yields January 1 of the following year.
        Date date = new Date(startDate.getYear() + 1, 0, 1);
        while (date.before(endDate)) {
            int d = (int)ClientDateUtil.daysBetween(startDate, date);
            int x = (int) Math.round(d * pixelsPerDay);
            graphics.drawLine(x, 0, x, height - 1);
            date = new Date(date.getYear() + 1, 0, 1);
        }
    }

    private void drawDays(Graphics2D graphics, Rectangle bounds, Date startDate, Date endDate, double pixelsPerDay, ScaleType scaleType) {
        // Unlike drawDayLines, the loop stops before endDate, so the end date itself gets no cell.
        // Lines are drawn in whatever color the caller last set.
        Date date = (Date) startDate.clone();
        graphics.setFont(m_font);
        while (date.before(endDate)) {
            int days = (int)ClientDateUtil.daysBetween(startDate, date);
            int x = (int) Math.round(days * pixelsPerDay);
            graphics.drawLine(bounds.x + x, bounds.y, bounds.x + x, bounds.y + bounds.height - 1);
            if (scaleType == ScaleType.FULL) {
                // In FULL mode the clip is the day cell minus its border pixels, so a label cannot
                // spill into the next day. At 25 pixels per day the clip is 23 pixels wide. The
                // text is drawn 4 pixels in and on a baseline 10 pixels down. Resetting the clip
                // to null afterwards keeps later drawing unclipped.
                graphics.setClip(bounds.x + x + 1, bounds.y + 1, (int) Math.round(pixelsPerDay) - 2, bounds.height - 1);
                graphics.drawString(String.valueOf(date.getDate()), bounds.x + x + 4, bounds.y + 10);
                graphics.setClip(null);
            }
            date = ClientDateUtil.incDay(date);
        }
    }

    private void drawMonthsBkg(Graphics2D graphics, Rectangle bounds, Date startDate, Date endDate, double pixelsPerDay) {
        // Uses a low-alpha tint, so grid lines drawn later stay visible. It replaces the current
        // color, which is why each caller sets a color again afterwards.
        graphics.setColor(new Color(197, 174, 112, 25));

        Date date = ClientDateUtil.nextMonthFirstDay(startDate);
        while (date.before(endDate)) {
            int startDays = (int)ClientDateUtil.daysBetween(startDate, date);
            int endDays = (int)ClientDateUtil.daysBetween(startDate, ClientDateUtil.incMonth(date));
            int startX = (int) Math.round(startDays * pixelsPerDay);
            int endX = (int) Math.round(endDays * pixelsPerDay);
            // Only months whose getMonth value is even are shaded, so shaded and plain months
            // alternate. The partial month before the first full month start is never shaded. The
            // fill begins one pixel right of the month line and is one pixel narrower, which
            // leaves the line itself uncovered.
            if (date.getMonth() % 2 == 0)
                graphics.fill(new Rectangle(bounds.x + startX + 1, bounds.y, endX - startX - 1, bounds.height));
            date = ClientDateUtil.incMonth(date);
        }
    }

    private void drawMonths(Graphics2D graphics, Rectangle bounds, Date startDate, Date endDate, double pixelsPerDay, ScaleType scaleType) {
        Date date = ClientDateUtil.nextMonthFirstDay(startDate);
        DateFormatSymbols dfs = new DateFormatSymbols(getLocale());
        graphics.setFont(m_font);
        // The partial month before the first month start is labeled only when more than 2 days of
        // it are shown, since a narrower cell would hold only a clipped fragment. For example, 10
        // leading days at 3 pixels per day give a 30-pixel cell and a 28-pixel clip.
        if (ClientDateUtil.daysBetween(startDate, date) > 2) {
            int width = (int) Math.round(((int)ClientDateUtil.daysBetween(startDate, date)) * pixelsPerDay);
            graphics.setClip(bounds.x + 1, bounds.y + 1, width - 2, bounds.height - 1);
            String s;
            if (scaleType == ScaleType.FULL) {
                // In FULL mode the locale's short month name is followed by the four-digit year
                // (getYear() + 1900); otherwise only the name is shown.
                s = dfs.getShortMonths()[startDate.getMonth()] + " " + String.valueOf(startDate.getYear() + 1900);
            } else {
                s = dfs.getShortMonths()[startDate.getMonth()];
            }
            graphics.drawString(s, bounds.x + 4, bounds.y + 10);
            graphics.setClip(null);
        }
        while (date.before(endDate)) {
            int startDays = (int)ClientDateUtil.daysBetween(startDate, date);
            int endDays = (int)ClientDateUtil.daysBetween(startDate, ClientDateUtil.incMonth(date));
            int startX = (int) Math.round(startDays * pixelsPerDay);
            int endX = (int) Math.round(endDays * pixelsPerDay);
            // The separator line is clipped to this band, so it cannot extend into the other half
            // of the scale image.
            graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            graphics.drawLine(bounds.x + startX, bounds.y, bounds.x + startX, bounds.y + bounds.height - 1);
            // The label clip starts 2 pixels right of the separator and ends at the next month's
            // start, so a long name is cut off rather than overlapping the next label.
            graphics.setClip(bounds.x + startX + 2, bounds.y + 1, endX - startX - 2, bounds.height - 1);
            String s;
            if (scaleType == ScaleType.FULL) {
                s = dfs.getShortMonths()[date.getMonth()] + " " + String.valueOf(date.getYear() + 1900);
            } else {
                s = dfs.getShortMonths()[date.getMonth()];
            }
            graphics.drawString(s, bounds.x + startX + 4, bounds.y + 10);
            graphics.setClip(null);
            date = ClientDateUtil.incMonth(date);
        }
    }

    private void drawYears(Graphics2D graphics, Rectangle bounds, Date startDate, Date endDate, double pixelsPerDay) {
        Date date = new Date(startDate.getYear() + 1, 0, 1);
        graphics.setFont(m_font);
        // A leading partial year is labeled only when more than 60 of its days are shown; the
        // later labels follow the same clip scheme as drawMonths.
        if (ClientDateUtil.daysBetween(startDate, date) > 60) {
            int width = (int) Math.round(((int)ClientDateUtil.daysBetween(startDate, date)) * pixelsPerDay);
            graphics.setClip(bounds.x + 1, bounds.y + 1, width - 2, bounds.height - 1);
            String s = String.valueOf(startDate.getYear() + 1900);
            graphics.drawString(s, bounds.x + 4, bounds.y + 10);
            graphics.setClip(null);
        }
        while (date.before(endDate)) {
            Date dateEnd = new Date(date.getYear() + 1, 0, 1);
            int startDays = (int)ClientDateUtil.daysBetween(startDate, date);
            int endDays = (int)ClientDateUtil.daysBetween(startDate, dateEnd);
            int startX = (int) Math.round(startDays * pixelsPerDay);
            int endX = (int) Math.round(endDays * pixelsPerDay);
            graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
            graphics.drawLine(bounds.x + startX, bounds.y, bounds.x + startX, bounds.y + bounds.height - 1);
            graphics.setClip(bounds.x + startX + 2, bounds.y + 1, endX - startX - 2, bounds.height - 1);
            String s = String.valueOf(date.getYear() + 1900);
            graphics.drawString(s, bounds.x + startX + 4, bounds.y + 10);
            graphics.setClip(null);
            date = dateEnd;
        }
    }

    /**
     * Produces a fixed 25-pixel-high header. boundsT is the top 12 pixels, boundsD the next 12,
     * and boundsB both together, with row 24 kept for the baseline. When days are shown, day cells
     * go in the lower band and months above. Otherwise, if weeks or months register, months go
     * below and years above. If all three scale types are NONE, only the baseline and the marker
     * are drawn.
     */
    private void drawScale(OutputStream stream, int width, String encodedDateFrom, String encodedDateTo, String encodedMarker, double pixelsPerDay) throws IOException {
        Date dateFrom = unpackDate(encodedDateFrom);
        Date dateTo = unpackDate(encodedDateTo);
        Date marker = unpackDateTime(encodedMarker);
        ScaleType dayScaleType = getDayScaleType(pixelsPerDay);
        ScaleType weekScaleType = getWeekScaleType(pixelsPerDay);
        ScaleType monthScaleType = getMonthScaleType(pixelsPerDay);
        BufferedImage image = new BufferedImage(width, 25, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0, 0, 0, 0));
        graphics.fill(new Rectangle(0, 0, width, 25));
        Rectangle boundsB = new Rectangle(0, 0, width, 24);
        Rectangle boundsT = new Rectangle(0, 0, width, 12);
        Rectangle boundsD = new Rectangle(0, 12, width, 12);
        // draw ticks lines
        if (dayScaleType != ScaleType.NONE) {
            drawMonthsBkg(graphics, boundsB, dateFrom, dateTo, pixelsPerDay);
            graphics.setColor(new Color(180, 180, 180, 255));
            drawDays(graphics, boundsD, dateFrom, dateTo, pixelsPerDay, dayScaleType);
            drawMonths(graphics, boundsT, dateFrom, dateTo, pixelsPerDay, monthScaleType);
        }
        else if (weekScaleType != ScaleType.NONE) {
            drawMonthsBkg(graphics, boundsB, dateFrom, dateTo, pixelsPerDay);
            graphics.setColor(new Color(180, 180, 180, 255));
            drawMonths(graphics, boundsD, dateFrom, dateTo, pixelsPerDay, monthScaleType);
            drawYears(graphics, boundsT, dateFrom, dateTo, pixelsPerDay);
        }
        else if (monthScaleType != ScaleType.NONE) {
            drawMonthsBkg(graphics, boundsB, dateFrom, dateTo, pixelsPerDay);
            graphics.setColor(new Color(180, 180, 180, 255));
            drawMonths(graphics, boundsD, dateFrom, dateTo, pixelsPerDay, monthScaleType);
            drawYears(graphics, boundsT, dateFrom, dateTo, pixelsPerDay);
        }

        graphics.setColor(new Color(180, 180, 180, 255));
        graphics.drawLine(0, 24, width, 24);
        // The marker appears only when it lies strictly between the two range dates; it is drawn
        // as a dashed 3-pixel orange line.
        if (marker.after(dateFrom) && marker.before(dateTo)) {
            float[] dash1 = { 5.0f };
            graphics.setStroke(new BasicStroke(3.0f,
                                               BasicStroke.CAP_BUTT,
                                               BasicStroke.JOIN_MITER, 5.0f,
                                               dash1, 0.0f));
            // The day offset is rounded and moved one pixel left, then the hour share of a day is
            // added. If daysBetween gives 2 and the marker hour is 12, at 24 pixels per day x = 48
            // - 1 + 12 = 59. Minutes do not affect the position.
            int x = (int) ((int) Math.round(pixelsPerDay * ClientDateUtil.daysBetween(dateFrom, marker)) - 1 + Math.round(pixelsPerDay / 24 * marker.getHours()));
            graphics.setColor(new Color(255, 157, 53, 255));
            graphics.drawLine(x, 0, x, 24);
        }

        // Flushing the buffer and then the underlying stream pushes every PNG byte to the
        // response; neither stream is closed here.
        BufferedOutputStream bufferedOut = new BufferedOutputStream(stream);

        ImageIO.write(image, "png", bufferedOut);

        bufferedOut.flush();
        stream.flush();
    }

    /**
     * Draws a bar from the issue start through the issue end over the same grid choice as
     * drawLineGrid, without the month tint. The light color takes the finer lines and the darker
     * color the coarser ones.
     */
    private void drawIssue(OutputStream stream, int width, int height, String encodedDateFrom, String encodedDateTo, String encodedIssueStartDate, String encodedIssueEndDate, String encodedMarker, double pixelsPerDay) throws IOException {
        Date dateFrom = unpackDate(encodedDateFrom);
        Date dateTo = unpackDate(encodedDateTo);
        Date issueStartDate = unpackDate(encodedIssueStartDate);
        Date issueEndDate = unpackDate(encodedIssueEndDate);
        // Here the marker is date-only (yyyyMMdd), so it has no hour offset, unlike drawScale and
        // drawLineGrid.
        Date marker = unpackDate(encodedMarker);
        ScaleType dayScaleType = getDayScaleType(pixelsPerDay);
        ScaleType weekScaleType = getWeekScaleType(pixelsPerDay);
        ScaleType monthScaleType = getMonthScaleType(pixelsPerDay);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0, 0, 0, 0));
        graphics.fill(new Rectangle(0, 0, width, height));
        if (dayScaleType != ScaleType.NONE) {
            graphics.setColor(new Color(220, 220, 220, 255));
            drawDayLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
            graphics.setColor(new Color(150, 150, 150, 255));
            drawWeekLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
        }
        else if (weekScaleType != ScaleType.NONE) {
            graphics.setColor(new Color(220, 220, 220, 255));
            drawWeekLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
            graphics.setColor(new Color(150, 150, 150, 255));
            drawMonthLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
        }
        else if (monthScaleType != ScaleType.NONE) {
            graphics.setColor(new Color(220, 220, 220, 255));
            drawMonthLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
            graphics.setColor(new Color(150, 150, 150, 255));
            drawYearLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
        }
        int x1 = (int) Math.round(pixelsPerDay * ClientDateUtil.daysBetween(dateFrom, issueStartDate));
        // x2 is a width, not an end position: it covers the start day through the end day
        // inclusive. An issue starting 3 days after dateFrom and ending 2 days later, at 10 pixels
        // per day, gives x1 = 30 and x2 = 30.
        int x2 = (int) Math.round(pixelsPerDay * (1 + ClientDateUtil.daysBetween(issueStartDate, issueEndDate)));
        int marker_x = (int) Math.round(pixelsPerDay * ClientDateUtil.daysBetween(dateFrom, marker)) - 1;
        Color light = new Color(236, 238, 244, 255);
        Color dark = new Color(0, 83, 214, 255);
        // The gradient runs vertically from a pale tone at the top to blue at the bottom. The
        // outline after it uses the same rectangle in solid blue.
        graphics.setPaint(new GradientPaint(0, 0, light, 0, height, dark));
        graphics.fill(new Rectangle(x1, 0, x2, height));
        graphics.setColor(new Color(0, 83, 214, 255));
        graphics.draw(new Rectangle(x1, 0, x2, height));
        if (marker.after(dateFrom) && marker.before(dateTo)) {
            float[] dash1 = { 5.0f };
            graphics.setStroke(new BasicStroke(3.0f,
                                               BasicStroke.CAP_BUTT,
                                               BasicStroke.JOIN_MITER, 5.0f,
                                               dash1, 0.0f));
            graphics.setColor(new Color(255, 157, 53, 255));
            graphics.drawLine(marker_x, 0, marker_x, height - 1);
        }

        BufferedOutputStream bufferedOut = new BufferedOutputStream(stream);

        ImageIO.write(image, "png", bufferedOut);

        bufferedOut.flush();
        stream.flush();
    }

    /**
     * Renders the background grid for a row area: month tinting, then two line levels chosen by
     * scale type, then the dashed marker. The marker is positioned with hour precision, as in
     * drawScale.
     */
    private void drawLineGrid(OutputStream stream, int width, int height, String encodedDateFrom, String encodedDateTo, String encodedMarker, double pixelsPerDay) throws IOException {
        Date dateFrom = unpackDate(encodedDateFrom);
        Date dateTo = unpackDate(encodedDateTo);
        Date marker = unpackDateTime(encodedMarker);
        ScaleType dayScaleType = getDayScaleType(pixelsPerDay);
        ScaleType weekScaleType = getWeekScaleType(pixelsPerDay);
        ScaleType monthScaleType = getMonthScaleType(pixelsPerDay);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0, 0, 0, 0));
        graphics.fill(new Rectangle(0, 0, width, height));
        drawMonthsBkg(graphics, new Rectangle(0, 0, width, height), dateFrom, dateTo, pixelsPerDay);
        if (dayScaleType != ScaleType.NONE) {
            graphics.setColor(new Color(220, 220, 220, 255));
            drawDayLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
            graphics.setColor(new Color(150, 150, 150, 255));
            drawWeekLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
        }
        else if (weekScaleType != ScaleType.NONE) {
            graphics.setColor(new Color(220, 220, 220, 255));
            drawWeekLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
            graphics.setColor(new Color(150, 150, 150, 255));
            drawMonthLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
        }
        else if (monthScaleType != ScaleType.NONE) {
            graphics.setColor(new Color(220, 220, 220, 255));
            drawMonthLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
            graphics.setColor(new Color(150, 150, 150, 255));
            drawYearLines(graphics, dateFrom, dateTo, pixelsPerDay, height);
        }
        // Computed before the range check but used only inside it, where the marker lies strictly
        // between dateFrom and dateTo.
        int x = (int) ((int) Math.round(pixelsPerDay * ClientDateUtil.daysBetween(dateFrom, marker)) - 1 + Math.round(pixelsPerDay / 24 * marker.getHours()));
        if (marker.after(dateFrom) && marker.before(dateTo)) {
            float[] dash1 = { 5.0f };
            graphics.setStroke(new BasicStroke(3.0f,
                                               BasicStroke.CAP_BUTT,
                                               BasicStroke.JOIN_MITER, 5.0f,
                                               dash1, 0.0f));
            graphics.setColor(new Color(255, 157, 53, 255));
            graphics.drawLine(x, 0, x, height - 1);
        }

        BufferedOutputStream bufferedOut = new BufferedOutputStream(stream);

        ImageIO.write(image, "png", bufferedOut);

        bufferedOut.flush();
        stream.flush();
    }

    /**
     * Draws purely from pixel values the client computed: two repeating grids, a gray bar from x
     * to x2, and a yellow marker line at marker_x. The grid offsets and spacings arrive scaled by
     * DBLMUL.
     */
    private void drawIssue(OutputStream out, int x, int x2, int width, int height, int grid1_x, int grid1_width, int grid2_x, int grid2_width, int marker_x) throws IOException {
        double dgrid1_x = ((double)grid1_x) / DBLMUL;
        double dgrid2_x = ((double)grid2_x) / DBLMUL;
        double dgrid1_width = ((double)grid1_width) / DBLMUL;
        double dgrid2_width = ((double)grid2_width) / DBLMUL;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0, 0, 0, 0));
        graphics.fill(new Rectangle(0, 0, width, height));
        // The check uses the raw scaled integer, so a spacing under one pixel still draws. The
        // step is then raised to 1.0, so the loop always advances and ends once cur_x reaches
        // width. With g1 = 50000 and g1d = 125000, lines fall at 5, then 17.5 rounded to 18, then
        // 30.
        if (grid1_width > 0) {
            double cur_x = dgrid1_x;
            graphics.setColor(new Color(200, 200, 200, 255));
            while (cur_x < width) {
                graphics.drawLine((int)Math.round(cur_x), 0, (int)Math.round(cur_x), height - 1);
                cur_x += Math.max(dgrid1_width, 1.0);
            }
        }
        // The second grid is drawn after the first in a darker gray, so where the two coincide the
        // coarser line shows.
        if (grid2_width > 0) {
            double cur_x = dgrid2_x;
            graphics.setColor(new Color(150, 150, 150, 255));
            while (cur_x < width) {
                graphics.drawLine((int)Math.round(cur_x), 0, (int)Math.round(cur_x), height - 1);
                cur_x += Math.max(dgrid2_width, 1.0);
            }
        }
        graphics.setColor(new Color(125, 125, 125, 255));
        graphics.fill(new Rectangle(Math.round(x), 0, Math.round(x2 - x), height));
        graphics.setColor(new Color(255, 255, 125, 255));
        graphics.drawLine(Math.round(marker_x), 0, Math.round(marker_x), height - 1);

        BufferedOutputStream bufferedOut = new BufferedOutputStream(out);

        ImageIO.write(image, "png", bufferedOut);

        bufferedOut.flush();
        out.flush();
    }

    /**
     * Draws a transparent image with a one-pixel-wide left column in the given hex color. A
     * leading "#" is stripped, and only exactly six hex digits are used, so "#808080" gives r = g
     * = b = 128. Any other length leaves the image fully transparent. Non-hex digits throw
     * NumberFormatException, which propagates out of doGet.
     */
    private void drawWhiteBkgWithLeftGrayBorder(OutputStream out, int width, int height, String color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0, 0, 0, 0));
        graphics.fill(new Rectangle(0, 0, width, height));
        if (color.startsWith("#"))
            color = color.substring(1);
        if (color.length() == 6) {
            String sr = color.substring(0, 2);
            String sg = color.substring(2, 4);
            String sb = color.substring(4, 6);
            int r = Integer.parseInt(sr, 16);
            int g = Integer.parseInt(sg, 16);
            int b = Integer.parseInt(sb, 16);
            graphics.setColor(new Color(r, g, b));
            graphics.fillRect(0, 0, 1, height);
        }

        BufferedOutputStream bufferedOut = new BufferedOutputStream(out);

        ImageIO.write(image, "png", bufferedOut);

        bufferedOut.flush();
        out.flush();
    }

    private boolean hasIntParam(HttpServletRequest request, String paramName) {
        // Returns false both when the parameter is absent and when it does not parse as an int,
        // including values outside the int range.
        if (request.getParameter(paramName) != null) {
            try {
                Integer.parseInt(request.getParameter(paramName));
                return true;
            }
            catch (NumberFormatException e) {
            }
        }
        return false;
    }

    private boolean isImageSize(int width, int height) {
        // Multiplying as long avoids int overflow: 70000 by 70000 would wrap as int, but as long
        // it gives 4.9e9, which exceeds 16777216 and is refused. 4096 by 4096 sits exactly at the
        // limit and is accepted.
        return width > 0 && height > 0 && (long) width * height <= MAX_PIXELS;
    }

    private boolean hasStringParam(HttpServletRequest request, String paramName) {
        // Only checks presence, so an empty value passes; parsing it is left to the caller.
        if (request.getParameter(paramName) != null) {
            return true;
        }
        return false;
    }

    /**
     * Selects the image to draw by the "f" parameter and writes it as PNG;
     * responds with 400 when the function code or its parameters are missing, or the image size
     * is out of range.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
                                                           throws ServletException, IOException
    {
        // Must run before any drawing call, since getLocale reads the request from this
        // ThreadLocal.
        m_currentRequest.set(req);
        String functionCode = req.getParameter("f");
        if (functionCode != null) {
            // The output stream and PNG content type are set before validation. A failed check
            // then replaces the response with sendError.
            ServletOutputStream out = res.getOutputStream();
            res.setContentType("image/png");
            // Function 1 requires w and c. h is optional, and the size check treats a missing h as
            // a height of 1, matching the one-pixel-high overload used below.
            if ("1".equals(functionCode) && hasIntParam(req, "w") && hasStringParam(req, "c") &&
                    isImageSize(Integer.parseInt(req.getParameter("w")), hasIntParam(req, "h") ? Integer.parseInt(req.getParameter("h")) : 1)) {
                if (hasIntParam(req, "h")) {
                    drawWhiteBkgWithLeftGrayBorder(out, Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")), req.getParameter("c"));
                }
                else {
                    drawWhiteBkgWithLeftGrayBorder(out, Integer.parseInt(req.getParameter("w")), req.getParameter("c"));
                }
            }
            else if ("2".equals(functionCode) && 
                    hasIntParam(req, "w") && hasIntParam(req, "h") && hasIntParam(req, "x") &&
                    hasIntParam(req, "x2") && hasIntParam(req, "g1") && hasIntParam(req, "g1d") &&
                    hasIntParam(req, "g2") && hasIntParam(req, "g2d") && hasIntParam(req, "i") &&
                    isImageSize(Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")))) {
                // Function 2 takes the client-computed pixel layout; "i" is the marker x position.
                int x = Integer.parseInt(req.getParameter("x"));
                int x2 = Integer.parseInt(req.getParameter("x2"));
                int w = Integer.parseInt(req.getParameter("w"));
                int h = Integer.parseInt(req.getParameter("h"));
                int g1 = Integer.parseInt(req.getParameter("g1"));
                int g2 = Integer.parseInt(req.getParameter("g2"));
                drawIssue(out, x, x2, w, h, g1, Integer.parseInt(req.getParameter("g1d")), g2, Integer.parseInt(req.getParameter("g2d")), Integer.parseInt(req.getParameter("i")));
            }
            else if ("3".equals(functionCode) && hasIntParam(req, "w") && hasIntParam(req, "h") && 
                    hasStringParam(req, "ds") && hasStringParam(req, "de") && hasStringParam(req, "is") &&
                    hasStringParam(req, "ie") && hasStringParam(req, "sc") && hasStringParam(req, "i") &&
                    unpackDate(req.getParameter("ds")) != null && unpackDate(req.getParameter("de")) != null && unpackDate(req.getParameter("is")) != null &&
                    unpackDate(req.getParameter("ie")) != null && unpackDate(req.getParameter("i")) != null &&
                    isImageSize(Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")))) {
                // Function 3: "sc" carries pixels per day times one million, so sc = 2500000 means
                // 2.5. All five dates must be 8-character yyyyMMdd strings. Eight characters that
                // are not all digits make unpackDate throw NumberFormatException inside the
                // condition rather than produce a 400.
                drawIssue(out, Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")), req.getParameter("ds"), req.getParameter("de"), req.getParameter("is"), req.getParameter("ie"), req.getParameter("i"), Double.parseDouble(req.getParameter("sc")) / 1000000);
            }
            else if ("4".equals(functionCode) && hasIntParam(req, "w") &&
                    hasStringParam(req, "ds") && hasStringParam(req, "de") && hasStringParam(req, "sc") && hasStringParam(req, "i") &&
                    unpackDate(req.getParameter("ds")) != null && unpackDate(req.getParameter("de")) != null && unpackDateTime(req.getParameter("i")) != null &&
                    isImageSize(Integer.parseInt(req.getParameter("w")), 25)) {
                // Function 4 draws the scale header. Its height is fixed at 25, so only the width
                // is size-checked. The marker "i" must be in the 12-character yyyyMMddHHmm form.
                drawScale(out, Integer.parseInt(req.getParameter("w")), req.getParameter("ds"), req.getParameter("de"), req.getParameter("i"), Double.parseDouble(req.getParameter("sc")) / 1000000);
            }
            else if ("5".equals(functionCode) && hasIntParam(req, "w") && hasIntParam(req, "h") && 
                    hasStringParam(req, "ds") && hasStringParam(req, "de") && hasStringParam(req, "sc") && hasStringParam(req, "i") &&
                    unpackDate(req.getParameter("ds")) != null && unpackDate(req.getParameter("de")) != null && unpackDateTime(req.getParameter("i")) != null &&
                    isImageSize(Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")))) {
                // Function 5 takes the same date parameters as function 4, plus an explicit height
                // for the grid.
                drawLineGrid(out, Integer.parseInt(req.getParameter("w")), Integer.parseInt(req.getParameter("h")), req.getParameter("ds"), req.getParameter("de"), req.getParameter("i"), Double.parseDouble(req.getParameter("sc")) / 1000000);
            }
            else {
                // Reached for an unknown function code or when any parameter check for a known
                // code fails.
                res.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
        }
        else {
            // A request without the "f" parameter cannot select a drawing routine.
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
