/*
 * Loads flight rows from a semicolon-separated file whose header must hold every required column,
 * sorts them by day offset and then time, and builds the XML answers for searches and destination
 * lists. Day offsets are added to today's date in CET on each request, so results move with the
 * clock. search keeps the rows that match the date range (today onward when no date is given),
 * mode, flight number part, country code and destination text, then returns one page of them.
 * Statuses set through setStatus replace the file's status, keyed by flight number without
 * whitespace in upper case.
 */
package airport.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The flight schedule of {@link AirportServer}, read from stubs/data/schedule.csv (its header
 * documents the columns). Days are offsets from today in CET, so the schedule always lies in
 * the present. Builds the SEARCH and DESTINATIONS answers of the app service.
 */
final class Schedule {

    private static final ZoneId CET = ZoneId.of("CET");
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final DateTimeFormatter RFC =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
    private static final List<String> COLUMNS = Arrays.asList("day", "time", "mode",
            "flightnumber", "plane_type", "airport", "airport_name", "countrycode", "country",
            "carrier", "carrier_name", "terminal", "checkin", "gate", "boarding", "expected",
            "status", "color", "fontcolor", "remark", "bookinglink");

    /** Rows in time order, each a map from column name to value. */
    private final List<Map<String, String>> flights = new ArrayList<>();
    /** Status changes made by {@link #setStatus}, by normalized flight number. */
    private final Map<String, String> statuses = new ConcurrentHashMap<>();

    Schedule(Path csv) throws IOException {
        List<String> header = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(csv, UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            List<String> cells = Arrays.asList(line.split(";", -1));
            if (header == null) {
                header = cells;
                if (!header.containsAll(COLUMNS)) {
                    throw new IOException(csv + ": header lacks some of " + COLUMNS);
                }
                continue;
            }
            if (cells.size() != header.size()) {
                throw new IOException(csv + ":" + lineNo + ": not " + header.size() + " fields");
            }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cells.size(); i++) {
                row.put(header.get(i), cells.get(i).trim());
            }
            flights.add(row);
        }
        flights.sort(Comparator.comparing((Map<String, String> r) -> Integer.parseInt(r.get("day")))
                .thenComparing(r -> LocalTime.parse(r.get("time"))));
    }

    void setStatus(String flightnumber, String status) {
        String key = normalize(flightnumber);
        if (flights.stream().noneMatch(f -> normalize(f.get("flightnumber")).equals(key))) {
            throw new IllegalArgumentException("no flight " + flightnumber + " in the schedule");
        }
        statuses.put(key, status == null ? "" : status);
    }

    /** SEARCH: the parameters are decoded, absent ones are missing from the map. */
    String search(Map<String, String> q) {
        String mode = q.getOrDefault("mode", "").toUpperCase(Locale.ROOT);
        if (!mode.isEmpty() && !mode.equals("A") && !mode.equals("D")) {
            throw new IllegalArgumentException("mode must be A or D: " + mode);
        }
        LocalDate today = LocalDate.now(CET);
        LocalDate from = today;
        LocalDate to = LocalDate.MAX;
        if (q.containsKey("date")) {
            from = LocalDate.parse(q.get("date"), DateTimeFormatter.BASIC_ISO_DATE);
            to = from.plusDays(Math.max(1, intParam(q, "days", 1)) - 1);
        }
        String number = normalize(q.getOrDefault("flightnumber", ""));
        String country = q.get("countrycode");
        String dest = lower(q.get("destination"));
        long rows = Math.max(1, intParam(q, "rows", 20));
        long page = Math.max(1, intParam(q, "page", 1));

        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> f : flights) {
            LocalDate day = today.plusDays(Integer.parseInt(f.get("day")));
            if (day.isBefore(from) || day.isAfter(to)
                    || (!mode.isEmpty() && !mode.equals(f.get("mode")))
                    || !normalize(f.get("flightnumber")).contains(number)
                    || (country != null && !country.equalsIgnoreCase(f.get("countrycode")))
                    || (dest != null && !dest.equals(lower(f.get("airport")))
                            && !lower(f.get("airport_name")).contains(dest)
                            && !lower(f.get("country")).contains(dest))) {
                continue;
            }
            hits.add(f);
        }
        int count = hits.size();
        StringBuilder xml = new StringBuilder(XML).append("<schedule>");
        xml.append("<flights count=\"").append(count).append("\" nextpage=\"")
                .append(page * rows < count).append("\" direction=\"").append(mode).append("\">\n");
        for (long i = (page - 1) * rows; i < Math.min(page * rows, count); i++) {
            appendFlight(xml, hits.get((int) i), today);
        }
        return xml.append("</flights></schedule>\n").toString();
    }

    private void appendFlight(StringBuilder xml, Map<String, String> f, LocalDate today) {
        String t = f.get("terminal");
        String checkin = f.get("checkin");
        String gate = f.get("gate");
        String rfcdate = today.plusDays(Integer.parseInt(f.get("day")))
                .atTime(LocalTime.parse(f.get("time"))).atZone(CET).format(RFC);
        xml.append("<flight nr=\"").append(escape(f.get("flightnumber")))
                .append("\" flightmode=\"").append(f.get("mode")).append("\">");
        String[][] children = {
            {"flightnumber", f.get("flightnumber")}, {"plane_type", f.get("plane_type")},
            {"destination", f.get("airport")}, {"destination_expanded", f.get("airport_name")},
            {"destination_countrycode", f.get("countrycode")}, {"rfcdate", rfcdate},
            {"expected", f.get("expected")}, {"operating_carrier", f.get("carrier")},
            {"operating_carrier_name", f.get("carrier_name")}, {"terminal", t},
            {"terminal_checkin",
                checkin.isEmpty() ? "" : "Terminal " + t + ", check-in " + checkin},
            {"terminal_checkin_short", checkin.isEmpty() ? "" : "T" + t + " " + checkin},
            {"terminal_gate", gate.isEmpty() ? "" : "Terminal " + t + ", gate " + gate},
            {"terminal_gate_short", gate.isEmpty() ? "" : "T" + t + " " + gate},
            {"color", f.get("color")}, {"fontcolor", f.get("fontcolor")},
            {"remark", f.get("remark")}, {"gate", gate}, {"checkin", checkin},
            {"status", statuses.getOrDefault(normalize(f.get("flightnumber")), f.get("status"))},
            {"boarding", f.get("boarding")}, {"bookinglink", f.get("bookinglink")},
        };
        for (String[] c : children) {
            xml.append('<').append(c[0]).append('>').append(escape(c[1]))
                    .append("</").append(c[0]).append('>');
        }
        xml.append("</flight>\n");
    }

    /** DESTINATIONS: countries and airports of the schedule, with arrival and departure counts. */
    String destinations() {
        Map<String, String> countries = new TreeMap<>();
        Map<String, Map<String, String>> airports = new TreeMap<>();
        Map<String, int[]> counts = new HashMap<>();
        for (Map<String, String> f : flights) {
            countries.put(f.get("country"), f.get("countrycode"));
            airports.put(f.get("airport_name"), f);
            int[] n = counts.computeIfAbsent(f.get("airport"), k -> new int[2]);
            n[f.get("mode").equals("A") ? 0 : 1]++;
        }
        StringBuilder xml = new StringBuilder(XML).append("<airport><countries>\n");
        countries.forEach((name, code) -> xml.append("<country id=\"").append(escape(code))
                .append("\">").append(escape(name)).append("</country>\n"));
        xml.append("</countries><destinations>\n");
        airports.forEach((name, f) -> xml
                .append("<destination id=\"").append(escape(f.get("airport")))
                .append("\" arr=\"").append(counts.get(f.get("airport"))[0])
                .append("\" dep=\"").append(counts.get(f.get("airport"))[1])
                .append("\" country=\"").append(escape(f.get("countrycode")))
                .append("\">").append(escape(name)).append("</destination>\n"));
        return xml.append("</destinations></airport>\n").toString();
    }

    private static int intParam(Map<String, String> q, String name, int absent) {
        return q.containsKey(name) ? Integer.parseInt(q.get(name).trim()) : absent;
    }

    private static String normalize(String flightnumber) {
        return flightnumber == null ? ""
                : flightnumber.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
