/*
 * Plain checks of the helpers that format prices, distances, time gaps and dates, apply text spans
 * and read Alipay's result string, each compared against fixed inputs under the Robolectric
 * runner.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.daltalia.util.PayResult;
import com.daltalia.util.StringUtils;
import com.daltalia.util.TxtUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The helpers the screens show prices, distances, delivery windows, dates, spans and Alipay's answer with. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void stringUtilsFormsTheScreensUse() {
		assertEquals("1,234.50", StringUtils.getPrice(1234.5));
		// The cast truncates 29.9 to 29 before formatting, giving 29.00.
		assertEquals("29.00", StringUtils.getPrice((int) 29.9));
		assertEquals("13.50", StringUtils.getPrice("13.5"));
		// An empty string is formatted as 0.00.
		assertEquals("0.00", StringUtils.getPrice(""));

		assertEquals("850m", StringUtils.formatDistance("850"));
		// 1234 metres becomes kilometres to one decimal place, 1.2km, while 850 stays in metres;
		// null gives an empty string.
		assertEquals("1.2km", StringUtils.formatDistance("1234"));
		assertEquals("", StringUtils.formatDistance(null));

		// The result is in seconds from the first time to the second. 07:00 to 08:00 is 3600, a
		// later first time gives a negative result, and equal times give 0.
		assertEquals(3600, StringUtils.calHmDiff("07:00", "08:00"));
		assertEquals(-1800, StringUtils.calHmDiff("08:00", "07:30"));
		assertEquals(0, StringUtils.calHmDiff("10:15", "10:15"));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The offset is in days, so 1 is compared with tomorrow's date in the same pattern.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), StringUtils.getDataTime("yyyy-MM-dd", 1));
	}

	@Test
	public void txtUtilSpansTheWholeText() {
		Spanned red = (Spanned) TxtUtil.addColorSpan(Color.RED, "特价:");
		assertEquals("特价:", red.toString());
		ForegroundColorSpan[] colors = red.getSpans(0, red.length(), ForegroundColorSpan.class);
		assertEquals(1, colors.length);
		assertEquals(Color.RED, colors[0].getForegroundColor());
		// Exactly one span is added, and it covers the text from its first character to its last.
		assertEquals(0, red.getSpanStart(colors[0]));
		assertEquals(red.length(), red.getSpanEnd(colors[0]));

		Spanned struck = (Spanned) TxtUtil.addStrikeSpan("原价:￥1.50");
		StrikethroughSpan[] strikes = struck.getSpans(0, struck.length(), StrikethroughSpan.class);
		assertEquals(1, strikes.length);
		assertEquals(0, struck.getSpanStart(strikes[0]));
		assertEquals(struck.length(), struck.getSpanEnd(strikes[0]));
	}

	@Test
	public void payResultReadsAlipaysResultStatus() {
		// The status is taken from the braces after resultStatus, wherever that key sits; the
		// third case puts it second.
		assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={partner=\"2088\"&out_trade_no=\"1001\"&success=\"true\"}")
				.getResultStatus());
		assertEquals("6001", new PayResult("resultStatus={6001};memo={用户中途取消};result={}").getResultStatus());
		assertEquals("4000", new PayResult("memo={系统繁忙;请稍后再试};resultStatus={4000};result={}").getResultStatus());
		// A null result string gives an empty status, not an exception.
		assertTrue(new PayResult(null).getResultStatus().isEmpty());
	}
}
