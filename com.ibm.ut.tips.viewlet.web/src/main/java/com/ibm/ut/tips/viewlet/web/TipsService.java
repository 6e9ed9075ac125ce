package com.ibm.ut.tips.viewlet.web;

import com.ibm.ut.help.parser.json.JSONElement;

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provide a servlet for obtaining RSS tips from the RTC, QM or RM feed
 */
public class TipsService extends HttpServlet {

  public static final String RTC_FEED = "http://feeds.example/documentation/tips/tips-rtc-all.rss";
  public static final String QM_FEED = "http://feeds.example/documentation/tips/tips-rqm-all.rss";
  public static final String RM_FEED = "http://feeds.example/documentation/tips/tips-rm-all.rss";

  /**
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   *      get the current tip of the week and return json
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
      IOException {
    resp.setContentType("application/json; charset=UTF-8");
    // don't let clients cache this file, if you do then tips will not be rotated as expected
    resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");

    // Extract uri parts to test for app context
    String uri = req.getRequestURL().toString();

    String feedURL = RTC_FEED;

    // Matched anywhere in the full request URL, so RM wins when both paths appear.
    if (uri.contains("/rm/")) {
      feedURL = RM_FEED;
    } else if (uri.contains("/qm/")){
      feedURL = QM_FEED;
    }


    resp.getWriter().print(getTipOfTheWeek(feedURL).toString());
  }

  /**
   * @return {JSONElement} a JSON element that includes "title" and "description" for this week's
   *         tip
   */
  public JSONElement getTipOfTheWeek(String feedURL) {
    try {

      URL url = new URL(feedURL);

      FeedParser parser = new FeedParser();
      parser.parse(url.openStream());

      List<Properties> items = parser.getItems();

      // WEEK_OF_YEAR follows the default locale's week rules, and subtracting one makes week 1
      // select the first item.
      int week = getWeekNumber() - 1;

      // Week numbers run from 1 to 53, so with 10 items week 23 gives index 22 % 10 = 2. An empty
      // feed makes the modulo divide by zero, and the catch below turns that into the fallback
      // tip.
      int index = week < items.size() ? week : week % items.size();

      return new JSONElement(items.get(index));

    } catch (Exception e) {
      // Any failure, including a bad URL, a network or parse error, or an empty feed, returns this
      // placeholder with the exception message (or the exception itself when it has none) as description.
      JSONElement json = new JSONElement();
      json.setProperty("title", "No tip today :)");
      json.setProperty("description", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
      return json;
    }
  }

  /**
   * Get the current week number of the year
   * 
   * @return int
   */
  private int getWeekNumber() {
    GregorianCalendar g = new GregorianCalendar();
    return g.get(Calendar.WEEK_OF_YEAR);
  }

}
