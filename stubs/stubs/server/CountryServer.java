/*
 * Stand-in for the country lookup service (getcountry.example), which can't be had: GET answers
 * the caller's country and the first day of its week, e.g. {"country":"TR","startweek":"monday"}
 * (RemoteConfigHelper.CountryFetchTask stores it, getStartWeekDay reads "startweek"). The country
 * is system property getcountry.country (a two-letter code), else the default locale's, else US;
 * the week start is that country's (java.time WeekFields).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.temporal.WeekFields;
import java.util.Locale;

public final class CountryServer implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String country = System.getProperty("getcountry.country", Locale.getDefault().getCountry());
        if (country.isEmpty()) country = "US";
        country = country.toUpperCase(Locale.ROOT);
        String startWeek = WeekFields.of(new Locale("", country)).getFirstDayOfWeek().name().toLowerCase(Locale.ROOT);
        LocalServers.answer(exchange, 200, "application/json; charset=utf-8",
                ("{\"country\":\"" + country + "\",\"startweek\":\"" + startWeek + "\"}").getBytes("UTF-8"));
    }
}
