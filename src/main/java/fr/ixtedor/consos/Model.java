/*
 * Data holders for meters, their entries and summary statistics, each built from a JSON object by
 * a static parse. Meter.parse reads four Stat blocks, the monthly history, the last reading,
 * legacy index pairs and its Entry list. Absent keys fall back to defaults, so callers get zero,
 * empty or sentinel values rather than nulls for most fields. The trend helpers read the parsed
 * type and trend.
 */
package fr.ixtedor.consos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Model {

    private Model() {}

    static final class Meter {
        long id;
        String name, icon, unit, type, visibility, ownerName;
        boolean mine;
        Stat month, prevMonth, year, lastYear;
        Double trend;
        /**
         * lastReading stays -1 when there is no last reading; hasIndex treats any negative value
         * as no index.
         */
        double lastReading = -1, unitPrice;
        String lastReadingDate;
        /**
         * months, monthQty and monthCost are parallel: the i-th item of each describes the same
         * month.
         */
        final List<String> months = new ArrayList<>();
        final List<Double> monthQty = new ArrayList<>(), monthCost = new ArrayList<>();
        final List<String[]> legacy = new ArrayList<>();   // [libellé, valeur]
        final List<Entry> entries = new ArrayList<>();

        static Meter parse(JSONObject m) {
            Meter c = new Meter();
            c.id = m.optLong("id");
            c.name = m.optString("name");
            c.icon = m.optString("icon", "📊");
            c.unit = m.optString("unit", "");
            c.type = m.optString("type", "expense");
            c.visibility = m.optString("visibility", "private");
            c.mine = m.optBoolean("mine", false);
            c.ownerName = m.optString("owner_name", "");

            JSONObject s = m.optJSONObject("stats");
            // Stat.parse returns an all-zero Stat for a missing block, so month, prevMonth, year
            // and lastYear are never null.
            c.month = Stat.parse(s == null ? null : s.optJSONObject("month"));
            c.prevMonth = Stat.parse(s == null ? null : s.optJSONObject("prev_month"));
            c.year = Stat.parse(s == null ? null : s.optJSONObject("year"));
            c.lastYear = Stat.parse(s == null ? null : s.optJSONObject("last_year"));
            // isNull is true both for a missing key and for an explicit JSON null, so trend is
            // null in either case and a number otherwise.
            c.trend = m.isNull("trend_percent") ? null : m.optDouble("trend_percent");

            JSONArray mh = m.optJSONArray("months");
            if (mh != null) {
                for (int i = 0; i < mh.length(); i++) {
                    JSONObject x = mh.optJSONObject(i);
                    // Each history element appends to all three lists, keeping them the same
                    // length; a missing quantity or cost becomes 0.
                    c.months.add(x.optString("month"));
                    c.monthQty.add(x.optDouble("quantity", 0));
                    c.monthCost.add(x.optDouble("cost", 0));
                }
            }

            JSONObject lr = m.optJSONObject("last_reading");
            if (lr != null) {
                // A last_reading object without a reading keeps -1, so hasIndex stays false.
                c.lastReading = lr.optDouble("reading", -1);
                c.lastReadingDate = lr.optString("date");
            }
            // An explicit null price becomes 0, the same as a missing one.
            c.unitPrice = m.isNull("unit_price") ? 0 : m.optDouble("unit_price", 0);

            JSONArray lg = m.optJSONArray("legacy_indexes");
            if (lg != null)
                for (int i = 0; i < lg.length(); i++)
                    c.legacy.add(new String[]{lg.optJSONObject(i).optString("label"),
                            lg.optJSONObject(i).optString("value")});

            JSONArray ent = m.optJSONArray("entries");
            if (ent != null)
                for (int i = 0; i < ent.length(); i++)
                    c.entries.add(Entry.parse(ent.optJSONObject(i)));
            return c;
        }

        boolean production() {
            return "production".equals(type);
        }

        boolean hasIndex() {
            return lastReading >= 0;
        }

        String title() {
            return icon + "  " + name;
        }

        /** Couleur de la tendance. Pour une production, on veut que ça monte : à l'inverse d'une dépense. */
        int trendColor() {
            // Null and zero trends both get the neutral colour; comparing the Double to 0 unboxes
            // it.
            if (trend == null || trend == 0) return 0xFF5F6368;
            // For an expense a -12 % trend counts as good and +12 % as bad; for production it is
            // the reverse.
            boolean good = production() ? trend > 0 : trend < 0;
            return good ? 0xFF188038 : 0xFFC5221F;
        }

        String trendLabel() {
            if (trend == null) return "—";
            // A trend of 5 gives "▲ +", then Ui.num(5), then " %"; zero gives "= " before the
            // number; null gives a dash.
            return (trend > 0 ? "▲ +" : trend < 0 ? "▼ " : "= ") + Ui.num(trend) + " %";
        }

        Entry entry(long id) {
            // Linear scan that returns the first entry with that id, or null if none matches.
            for (Entry e : entries) if (e.id == id) return e;
            return null;
        }
    }

    /** Une saisie rattachée à un compteur. */
    static final class Entry {
        long id, meterId;
        String title, date, notes, visibility, ownerName;
        double quantity, unitPrice, totalCost;
        boolean hasPhoto, mine, isIndex, autoPrevious, autoCost;
        double reading, previous;
        final List<String[]> fields = new ArrayList<>(); // [libellé, valeur]

        static Entry parse(JSONObject e) {
            Entry x = new Entry();
            x.id = e.optLong("id");
            // The meter id is read from the "category_id" key.
            x.meterId = e.optLong("category_id");
            x.title = e.optString("title");
            x.date = e.optString("date");
            x.quantity = e.optDouble("quantity", 0);
            x.unitPrice = e.optDouble("unit_price", 0);
            x.totalCost = e.optDouble("total_cost", 0);
            x.notes = e.optString("notes", "");
            x.hasPhoto = e.optBoolean("has_photo", false);
            x.visibility = e.optString("visibility", "private");
            x.mine = e.optBoolean("mine", false);
            x.ownerName = e.optString("owner_name", "");

            JSONObject m = e.optJSONObject("meter");
            // A "meter" sub-object marks the entry as an index reading; without it, isIndex stays
            // false and reading and previous stay 0.
            if (m != null) {
                x.isIndex = true;
                x.reading = m.optDouble("reading", 0);
                x.previous = m.optDouble("previous", 0);
                // Both auto flags default to true when the sub-object omits them.
                x.autoPrevious = m.optBoolean("auto_previous", true);
                x.autoCost = m.optBoolean("auto_cost", true);
            }
            JSONArray f = e.optJSONArray("fields");
            if (f != null)
                for (int i = 0; i < f.length(); i++) {
                    JSONObject o = f.optJSONObject(i);
                    // Elements of fields that are not objects are skipped.
                    if (o != null) x.fields.add(new String[]{o.optString("label"), o.optString("value")});
                }
            return x;
        }
    }

    static final class Stat {
        double quantity, cost;
        int count;

        static Stat parse(JSONObject o) {
            Stat s = new Stat();
            // With a null object every value stays 0.
            if (o != null) {
                s.quantity = o.optDouble("quantity", 0);
                s.cost = o.optDouble("cost", 0);
                s.count = o.optInt("count", 0);
            }
            return s;
        }
    }
}
