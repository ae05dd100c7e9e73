/*
 * Holds a static catalogue of strategy indicators, comparators, chart intervals and candle types,
 * plus the parameter fields each indicator takes and helpers that turn codes into labels. The
 * static initializer runs once at class load: it fills ALL and BY_ID through add and FIELDS
 * through putFields, and every lookup afterwards only reads them. fieldsFor checks NO_PARAM_IDS
 * before it reads FIELDS. defaultParams and formatDisplay both build on fieldsFor, so the order of
 * a field list sets the order of the values in a display label.
 */
package com.normetix.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only static members and a private constructor, so the class is never instantiated and all state
 * is the shared static tables below.
 */
public final class StrategyIndicators {

    // id=API code, name=display name, shortName=chart label
    public static final class Indicator {
        public final String id, name, shortName;
        /**
         * In ALL, popular entries come before the rest only because the add calls for them are
         * listed first in the static block.
         */
        public final boolean popular;
        public Indicator(String id, String name, String shortName, boolean popular) {
            this.id = id; this.name = name; this.shortName = shortName; this.popular = popular;
        }
    }

    /**
     * One parameter of an indicator: attr is the key used in params maps, type is "INT", "DECIMAL"
     * or "OHLC" in this file, and defVal is the default as a string.
     */
    public static final class FieldDef {
        public final String attr, type, label, defVal;
        public final boolean required;
        public FieldDef(String attr, String type, String label, boolean required, String defVal) {
            this.attr = attr; this.type = type; this.label = label;
            this.required = required; this.defVal = defVal;
        }
    }

    /**
     * Pairs of {code, label}; comparatorLabel matches on index 0 and returns index 1.
     */
    public static final String[][] COMPARATORS = {
        {"ca", "Crosses Above"}, {"cb", "Crosses Below"},
        {"ht", "Higher Than"}, {"lt", "Lower Than"}, {"et", "Equal To"}
    };

    /**
     * Triples of {code, short label, third value}; no method in this class reads this table.
     */
    public static final String[][] INTERVALS = {
        {"1min", "1m", "1"}, {"5min", "5m", "5"}, {"15min", "15m", "15"},
        {"30min", "30m", "30"}, {"60min", "1H", "60"}, {"daily", "1D", "D"}
    };

    /**
     * Pairs of {code, label} read by candleTypeLabel.
     */
    public static final String[][] CANDLE_TYPES = {
        {"CS", "Candlestick"}, {"HA", "Heikin-Ashi"}, {"BAR", "Bars"},
        {"LINE", "Line"}, {"AREA", "Area"}, {"HC", "Hollow Candles"}
    };

    /**
     * fieldsFor returns null for these ids without reading FIELDS, so they never get fields,
     * defaults or a parameter suffix in formatDisplay.
     */
    public static final Set<String> NO_PARAM_IDS = new HashSet<String>(Arrays.asList(
        "9", "22", "41", "44", "45", "46", "59", "60", "61", "62", "63", "64", "65", "66", "67",
        "68", "69", "70", "71", "72", "73", "74", "76"
    ));

    /**
     * Insertion order follows the add calls in the static block.
     */
    public static final List<Indicator> ALL = new ArrayList<Indicator>();
    /**
     * Keyed by id; a second add with the same id would replace the map entry while both objects
     * stayed in ALL.
     */
    private static final Map<String, Indicator> BY_ID = new HashMap<String, Indicator>();
    /**
     * Each value comes from Arrays.asList, so the lists are fixed-size and callers of fieldsFor
     * cannot add or remove entries.
     */
    private static final Map<String, List<FieldDef>> FIELDS = new HashMap<String, List<FieldDef>>();

    private StrategyIndicators() {}

    /**
     * Keeps ALL and BY_ID in step; every registration should go through this method.
     */
    private static void add(String id, String name, String shortName, boolean popular) {
        Indicator ind = new Indicator(id, name, shortName, popular);
        ALL.add(ind);
        BY_ID.put(id, ind);
    }

    /**
     * The argument order becomes the field order that formatDisplay uses to join values.
     */
    private static void putFields(String id, FieldDef... defs) {
        FIELDS.put(id, Arrays.asList(defs));
    }

    static {
        add("2", "Exponential Moving Average (EMA)", "EMA", true);
        add("1", "Simple Moving Average (SMA)", "SMA", true);
        add("14", "Relative Strength Index (RSI)", "RSI", true);
        add("75", "SUPERTREND", "SuperTrend", true);
        add("11", "MACD Value", "MACD", true);
        add("58", "MACD Signal (SMACD)", "MACD Signal", true);
        add("76", "VWAP", "VWAP", true);
        add("53", "Moving Average / NUMBER", "Number", true);
        add("66", "Close (CClose)", "Close", true);
        add("37", "Upper Bollinger Bands (UBBANDS)", "Upper BB", true);
        add("54", "Middle Bollinger Band (MBBANDS)", "Middle BB", true);
        add("55", "Lower Bollinger Band (LBBANDS)", "Lower BB", true);
        add("17", "Average Directional Movement Index (ADX)", "ADX", true);
        add("42", "Average True Range (ATR)", "ATR", true);
        add("62", "Previous Close (PClose)", "Prev Close", true);
        add("52", "1-day Rate-Of-Change (TRIX)", "TRIX", false);
        add("19", "Absolute Price Oscillator (APO)", "APO", false);
        add("28", "Aroon Oscillator (AROONOSC)", "AROONOSC", false);
        add("56", "Aroon-Down (DAROON)", "Aroon Down", false);
        add("27", "Aroon-Up (UAROON)", "Aroon Up", false);
        add("18", "Average Directional Movement Index Rating (ADXR)", "ADXR", false);
        add("22", "Balance Of Power (BOP)", "BOP", false);
        add("12", "Chaikin A/D Oscillator (ADOSC)", "ADOSC", false);
        add("9", "Chaikin A/D Line (AD)", "A/D Line", false);
        add("24", "Chande Momentum Oscillator (CMO)", "CMO", false);
        add("23", "Commodity Channel Index (CCI)", "CCI", false);
        add("32", "Directional Movement Index (DX)", "DX", false);
        add("4", "Double Exponential Moving Average (DEMA)", "DEMA", false);
        add("64", "High (CHigh)", "High", false);
        add("10", "Kaufman Adaptive Moving Average (KAMA)", "KAMA", false);
        add("65", "Low (CLow)", "Low", false);
        add("8", "MESA Adaptive Moving Average (MAMA)", "MAMA", false);
        add("38", "Mid Point (MIDPOINT)", "MidPoint", false);
        add("39", "Midpoint Price (MIDPRICE)", "MidPrice", false);
        add("33", "Minus Directional Indicator (MINUS_DI)", "-DI", false);
        add("35", "Minus Directional Movement (MINUS_DM)", "-DM", false);
        add("21", "Momentum (MOM)", "MOM", false);
        add("15", "Money Flow Index (MFI)", "MFI", false);
        add("57", "Moving Average (MA)", "MA", false);
        add("43", "Normalized Average True Range (NATR)", "NATR", false);
        add("46", "On Balance Volume (OBV)", "OBV", false);
        add("63", "Open (COpen)", "Open", false);
        add("40", "Parabolic SAR (SAR)", "SAR", false);
        add("20", "Percentage Price Oscillator (PPO)", "PPO", false);
        add("68", "Pivot Point (PIVOTP)", "Pivot P", false);
        add("69", "Pivot Point Resistance 1 (PIVOTPR1)", "Pivot R1", false);
        add("70", "Pivot Point Resistance 2 (PIVOTPR2)", "Pivot R2", false);
        add("71", "Pivot Point Resistance 3 (PIVOTPR3)", "Pivot R3", false);
        add("72", "Pivot Point Support 1 (PIVOTPS1)", "Pivot S1", false);
        add("73", "Pivot Point Support 2 (PIVOTPS2)", "Pivot S2", false);
        add("74", "Pivot Point Support 3 (PIVOTPS3)", "Pivot S3", false);
        add("34", "Plus Directional Indicator (PLUS_DI)", "+DI", false);
        add("36", "Plus Directional Movement (PLUS_DM)", "+DM", false);
        add("60", "Previous High (PHigh)", "Prev High", false);
        add("61", "Previous Low (PLow)", "Prev Low", false);
        add("59", "Previous Open (POpen)", "Prev Open", false);
        add("25", "Rate Of Change (ROC)", "ROC", false);
        add("26", "Rate Of Change Ratio (ROCR)", "ROCR", false);
        add("7", "Triple Exponential Moving Average (T3)", "T3", false);
        add("5", "Triple Exponential Moving Average (TEMA)", "TEMA", false);
        add("6", "Triangular Moving Average (TRIMA)", "TRIMA", false);
        add("41", "True Range (TRANGE)", "TRANGE", false);
        add("31", "Ultimate Oscillator (ULTOSC)", "ULTOSC", false);
        add("67", "Volume (CVolume)", "Volume", false);
        add("3", "Weighted Moving Average (WMA)", "WMA", false);
        add("16", "Williams %R (WILLR)", "Williams %R", false);

        // series_type + time_period
        String[] twoField = {"1", "2", "3", "4", "5", "6", "7", "10", "14", "21", "25", "26"};
        for (String id : twoField) {
            // Picks the time_period default: id "2" gets "20" and every other id, "14" included,
            // gets "14", so EMA defaults to 20 and SMA to 14.
            String def = "14".equals(id) ? "14" : ("2".equals(id) ? "20" : "14");
            // time_period comes before series_type, so id "2" with {time_period=50,
            // series_type=close} is shown as "EMA (50, close)".
            putFields(id,
                new FieldDef("time_period", "INT", "Time Period", true, def),
                new FieldDef("series_type", "OHLC", "Series Type", true, "close")
            );
        }
        putFields("8",
            new FieldDef("fastlimit", "DECIMAL", "Fast Limit", true, "0.5"),
            new FieldDef("slowlimit", "DECIMAL", "Slow Limit", true, "0.05"),
            new FieldDef("series_type", "OHLC", "Series Type", true, "close")
        );
        // MACD value and MACD signal share one definition with four fields, ending in series_type.
        for (String id : new String[] {"11", "58"}) {
            putFields(id,
                new FieldDef("fastperiod", "INT", "Fast Period", true, "12"),
                new FieldDef("slowperiod", "INT", "Slow Period", true, "26"),
                new FieldDef("signalperiod", "INT", "Signal Period", true, "9"),
                new FieldDef("series_type", "OHLC", "Series Type", true, "close")
            );
        }
        // These ids take only a period and no series_type.
        for (String id : new String[] {"15", "16", "17", "18", "23", "24", "27", "28", "32", "42", "56"}) {
            putFields(id, new FieldDef("time_period", "INT", "Time Period", true, "14"));
        }
        // matype is not required but still has the default "0", so defaultParams includes it.
        for (String id : new String[] {"19", "20"}) {
            putFields(id,
                new FieldDef("fastperiod", "INT", "Fast Period", true, "12"),
                new FieldDef("slowperiod", "INT", "Slow Period", true, "26"),
                new FieldDef("matype", "INT", "MA Type", false, "0"),
                new FieldDef("series_type", "OHLC", "Series Type", true, "close")
            );
        }
        // Three periods in increasing order, 7, 14 and 28, shown in that order by formatDisplay.
        putFields("31",
            new FieldDef("timeperiod1", "INT", "Time Period 1", true, "7"),
            new FieldDef("timeperiod2", "INT", "Time Period 2", true, "14"),
            new FieldDef("timeperiod3", "INT", "Time Period 3", true, "28")
        );
        // The three Bollinger band ids share one definition; only time_period and series_type are
        // required.
        for (String id : new String[] {"37", "54", "55"}) {
            putFields(id,
                new FieldDef("time_period", "INT", "Time Period", true, "20"),
                new FieldDef("nbdevup", "DECIMAL", "Std Dev Up", false, "2"),
                new FieldDef("nbdevdn", "DECIMAL", "Std Dev Down", false, "2"),
                new FieldDef("matype", "INT", "MA Type", false, "0"),
                new FieldDef("series_type", "OHLC", "Series Type", true, "close")
            );
        }
        putFields("40",
            new FieldDef("acceleration", "DECIMAL", "Acceleration", true, "0.02"),
            new FieldDef("maximum", "DECIMAL", "Maximum", true, "0.2")
        );
        // Id "53" has its own case in formatDisplay, which shows only the number field.
        putFields("53",
            new FieldDef("time_period", "INT", "Time Period", true, "1"),
            new FieldDef("number", "DECIMAL", "Number Value", true, "30")
        );
        putFields("57",
            new FieldDef("time_period", "INT", "Time Period", true, "20"),
            new FieldDef("matype", "INT", "MA Type", false, "0"),
            new FieldDef("series_type", "OHLC", "Series Type", true, "close")
        );
        // Period 10 and multiplier 3 would display as "SuperTrend (10, 3)".
        putFields("75",
            new FieldDef("time_period", "INT", "Time Period", true, "10"),
            new FieldDef("multiplier", "DECIMAL", "Multiplier", true, "3")
        );
    }

    /**
     * Returns null for a null id and for any id that add never registered.
     */
    public static Indicator byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * Returns the shared list, or null for a null id, for an id in NO_PARAM_IDS, or for an id with
     * no putFields entry.
     */
    public static List<FieldDef> fieldsFor(String id) {
        if (id == null || NO_PARAM_IDS.contains(id)) {
            return null;
        }
        return FIELDS.get(id);
    }

    /**
     * Builds a new map on every call, so callers may change it. Ids without fields give an empty
     * map, and defaults that are null or empty are skipped. For example, id "2" gives
     * {time_period=20, series_type=close}.
     */
    public static Map<String, String> defaultParams(String id) {
        Map<String, String> out = new HashMap<String, String>();
        List<FieldDef> fields = fieldsFor(id);
        if (fields == null) {
            return out;
        }
        for (FieldDef f : fields) {
            if (f.defVal != null && !f.defVal.isEmpty()) {
                out.put(f.attr, f.defVal);
            }
        }
        return out;
    }

    /**
     * Scans COMPARATORS in order. A null or unknown value matches nothing, because
     * c[0].equals(null) is false, and falls through to the generic label.
     */
    public static String comparatorLabel(String value) {
        for (String[] c : COMPARATORS) {
            if (c[0].equals(value)) {
                return c[1];
            }
        }
        return "Comparator";
    }

    /**
     * An unknown or null value gets "Candlestick", the same label as the "CS" code.
     */
    public static String candleTypeLabel(String value) {
        for (String[] c : CANDLE_TYPES) {
            if (c[0].equals(value)) {
                return c[1];
            }
        }
        return "Candlestick";
    }

    /** Formats an indicator with its parameter values, e.g. "EMA (50)" */
    public static String formatDisplay(String indId, Map<String, String> params) {
        // A null or empty id gets a placeholder rather than a lookup.
        if (indId == null || indId.isEmpty()) {
            return "Select indicator";
        }
        Indicator ind = byId(indId);
        // An unregistered id still gets a label, for example "ID 99".
        String base = ind != null ? ind.shortName : ("ID " + indId);
        // With no parameters only the short name is shown, for example "EMA".
        if (params == null || params.isEmpty()) {
            return base;
        }
        // Number shows only its value: {time_period=1, number=30} gives "Number (30)". If number
        // is missing or empty, the result is the plain base "Number".
        if ("53".equals(indId)) {
            String num = params.get("number");
            return num != null && !num.isEmpty() ? "Number (" + num + ")" : base;
        }
        // Ids in NO_PARAM_IDS, or with no field list, show only the base even if params has
        // entries.
        List<FieldDef> fields = fieldsFor(indId);
        if (fields == null || fields.isEmpty()) {
            return base;
        }
        StringBuilder sb = new StringBuilder(base).append(" (");
        boolean first = true;
        // Walks the field definitions rather than the map, so keys outside the definition are
        // ignored and the order does not depend on HashMap ordering.
        for (FieldDef f : fields) {
            String v = params.get(f.attr);
            // Empty or missing values are skipped, so {fastperiod=12, slowperiod=26,
            // signalperiod=9} for id "11" gives "MACD (12, 26, 9)".
            if (v == null || v.isEmpty()) {
                continue;
            }
            if (!first) {
                sb.append(", ");
            }
            sb.append(v);
            first = false;
        }
        // If no field had a value, the result is the base rather than "EMA ()".
        if (first) {
            return base;
        }
        sb.append(")");
        return sb.toString();
    }
}
