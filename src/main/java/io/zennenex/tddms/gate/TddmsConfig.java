/*
 * Resolves typed settings for one TDDMS name service from a Hadoop Configuration. loadTddmsConfig
 * walks every TddmsConfigKeyItem and looks its value up under keys carrying a name service suffix,
 * and for the default name service also under the plain keys. It parses each value by the item's
 * ConfType and stores a TddmsConfigItem in configMap, falling back to the item's default when a
 * number does not parse. It then reads an open-ended set of extra settings whose names and types
 * come from a list setting, keeping only those present. The typed getters read configMap and fall
 * back to the key item's defaults, while the static getConfValue helpers do the key lookup and
 * parsing.
 */
package io.zennenex.tddms.gate;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

public class TddmsConfig {

    private static final Log LOG = LogFactory.getLog(TddmsNameService.class);

    /**
     * loadTddmsConfig fills this with an entry for every key item, so the getters' defaults only
     * matter for configs built with new and put.
     */
    private final Map<TddmsConfigKeyItem, TddmsConfigItem> configMap = new HashMap<>();

    /**
     * Shared by all instances and built once, from the first Configuration passed to
     * loadTddmsConfig; later Configurations do not change it. Iteration follows the order of the
     * list setting.
     */
    private static LinkedHashMap<String, ConfType> extraConfigList = null;
    /**
     * Holds only extra settings that were present and parsed; absent or unparsable ones have no
     * entry.
     */
    private final Map<String, TddmsConfigItem> extraConfigMap = new HashMap<>();

    public void put(TddmsConfigKeyItem key, TddmsConfigItem value) {
        configMap.put(key, value);
    }

    public void put(TddmsConfigKeyItem key, String value) {
        configMap.put(key, new TddmsConfigItem(value));
    }

    public void put(TddmsConfigKeyItem key, boolean value) {
        configMap.put(key, new TddmsConfigItem(value));
    }

    public void put(TddmsConfigKeyItem key, int value) {
        configMap.put(key, new TddmsConfigItem(value));
    }

    public void put(TddmsConfigKeyItem key, long value) {
        configMap.put(key, new TddmsConfigItem(value));
    }

    public void put(TddmsConfigKeyItem key, double value) {
        configMap.put(key, new TddmsConfigItem(value));
    }

    /**
     * Each getter reads the field of its own type, whatever type the stored item has. An item put
     * as a long therefore gives 0 from getInt, but gives its text form from getString.
     */
    public String getString(TddmsConfigKeyItem key) {
        TddmsConfigItem value = configMap.get(key);
        return value == null ? key.defaultStringValue : value.stringValue;
    }

    public boolean getBoolean(TddmsConfigKeyItem key) {
        TddmsConfigItem value = configMap.get(key);
        return value == null ? key.defaultBooleanValue : value.booleanValue;
    }

    public int getInt(TddmsConfigKeyItem key) {
        TddmsConfigItem value = configMap.get(key);
        return value == null ? key.defaultIntValue : value.intValue;
    }

    public long getLong(TddmsConfigKeyItem key) {
        TddmsConfigItem value = configMap.get(key);
        return value == null ? key.defaultLongValue : value.longValue;
    }

    public double getDouble(TddmsConfigKeyItem key) {
        TddmsConfigItem value = configMap.get(key);
        return value == null ? key.defaultDoubleValue : value.doubleValue;
    }

    public Map<String, TddmsConfigItem> getExtraConfigMap() {
        return extraConfigMap;
    }

    /**
     * Each typed constructor fixes type and sets stringValue to String.valueOf of the value,
     * leaving the other fields zero or false. For example, new TddmsConfigItem(42L) gives
     * longValue 42, intValue 0 and stringValue "42".
     */
    public static class TddmsConfigItem {
        public final ConfType type;
        public final int intValue;
        public final long longValue;
        public final double doubleValue;
        public final boolean booleanValue;
        public final String stringValue;

        public TddmsConfigItem(ConfType type, int intValue, long longValue, double doubleValue,
                               boolean booleanValue, String stringValue) {
            this.type = type;
            this.intValue = intValue;
            this.longValue = longValue;
            this.doubleValue = doubleValue;
            this.booleanValue = booleanValue;
            this.stringValue = stringValue;
        }

        public TddmsConfigItem(int intValue) {
            this(ConfType.INT, intValue, 0L, 0d, false, String.valueOf(intValue));
        }

        public TddmsConfigItem(long longValue) {
            this(ConfType.LONG, 0, longValue, 0d, false, String.valueOf(longValue));
        }

        public TddmsConfigItem(double doubleValue) {
            this(ConfType.DOUBLE, 0, 0L, doubleValue, false, String.valueOf(doubleValue));
        }

        public TddmsConfigItem(boolean booleanValue) {
            this(ConfType.BOOLEAN, 0, 0L, 0d, booleanValue, String.valueOf(booleanValue));
        }

        public TddmsConfigItem(String stringValue) {
            this(ConfType.STRING, 0, 0L, 0d, false, stringValue);
        }
    }

    public static TddmsConfig loadTddmsConfig(String nameServiceId, Configuration conf, boolean isDefaultTddms) {

        TddmsConfig tddmsConfig = new TddmsConfig();

        for (TddmsConfigKeyItem keyItem : TddmsConfigKeyItem.values()) {

            // For example, WRITE_RPC_TIMEOUT_MS with name service ns1 tries key.ns1 and then
            // otherKey.ns1; the first key that is set wins.
            String value = keyItem.otherKey == null ?
                    getConfValue(null, nameServiceId, conf, keyItem.key) :
                    getConfValue(null, nameServiceId, conf, keyItem.key, keyItem.otherKey);

            // The default name service also falls back to the keys without a name service suffix
            if (value == null && isDefaultTddms) {
                // This is only reached when neither suffixed key is set, so a suffixed value beats
                // a plain one. Name services other than the default never read the plain keys.
                value = keyItem.otherKey == null ?
                        getConfValue(null, null, conf, keyItem.key) :
                        getConfValue(null, null, conf, keyItem.key, keyItem.otherKey);
            }

            switch (keyItem.type) {
                case STRING:
                    tddmsConfig.put(keyItem, value == null ? keyItem.defaultStringValue : value);
                    break;
                case BOOLEAN:
                    // Boolean.parseBoolean never throws: any text other than true, ignoring case,
                    // becomes false rather than the default.
                    boolean boolValue = value == null ? keyItem.defaultBooleanValue : Boolean.parseBoolean(value);
                    tddmsConfig.put(keyItem, boolValue);
                    break;
                case INT:
                    int intValue;
                    try {
                        // A value that is set but not numeric, such as "10s", falls back to the
                        // default instead of failing the load.
                        intValue = value == null ? keyItem.defaultIntValue : Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        intValue = keyItem.defaultIntValue;
                    }
                    tddmsConfig.put(keyItem, intValue);
                    break;
                case LONG:
                    long longValue;
                    try {
                        longValue = value == null ? keyItem.defaultIntValue : Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        longValue = keyItem.defaultLongValue;
                    }
                    tddmsConfig.put(keyItem, longValue);
                    break;
                case DOUBLE:
                    double doubleValue;
                    try {
                        doubleValue = value == null ? keyItem.defaultDoubleValue : Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        doubleValue = keyItem.defaultDoubleValue;
                    }
                    tddmsConfig.put(keyItem, doubleValue);
                    break;
            }
        }

        // Must run before the loop below, which reads the static list this fills.
        initExtraConfigList(conf);

        for (Map.Entry<String, ConfType> entry : TddmsConfig.extraConfigList.entrySet()) {

            // Each extra setting is read as the extra prefix varname plus "." plus the entry name,
            // with "." plus nameServiceId appended. For example, entry foo under ns1 reads
            // prefix.foo.ns1, and the default name service then also tries prefix.foo.
            String valueStr = getConfValue(
                    null, nameServiceId, conf,
                    HiveConf.ConfVars.QUARK_TDDMS_CLIENT_CONFIG_EXTRA.varname + "." + entry.getKey()
            );
            if (valueStr == null && isDefaultTddms) {
                valueStr = getConfValue(
                        null, null, conf,
                        HiveConf.ConfVars.QUARK_TDDMS_CLIENT_CONFIG_EXTRA.varname + "." + entry.getKey()
                );
            }

            // Missing extra settings get no entry at all, unlike the fixed keys, which always get
            // their default.
            if (valueStr != null) {
                try {
                    switch (entry.getValue()) {
                        case STRING:
                            tddmsConfig.extraConfigMap.put(entry.getKey(), new TddmsConfigItem(valueStr));
                            break;
                        case BOOLEAN:
                            tddmsConfig.extraConfigMap.put(entry.getKey(),
                                    new TddmsConfigItem(Boolean.parseBoolean(valueStr)));
                            break;
                        case INT:
                            tddmsConfig.extraConfigMap.put(entry.getKey(),
                                    new TddmsConfigItem(Integer.parseInt(valueStr)));
                            break;
                        case LONG:
                            tddmsConfig.extraConfigMap.put(entry.getKey(),
                                    new TddmsConfigItem(Long.parseLong(valueStr)));
                            break;
                        case DOUBLE:
                            tddmsConfig.extraConfigMap.put(entry.getKey(),
                                    new TddmsConfigItem(Double.parseDouble(valueStr)));
                            break;
                    }
                } catch (NumberFormatException e) {
                    // A value that does not parse as its declared type is logged and left out, and
                    // loading continues with the next entry.
                    LOG.info(String.format("Load extra tddms config [%s] failed. Because: %s", entry.getKey(), e.getMessage()));
                }
            }
        }
        return tddmsConfig;
    }

    // Parses a comma separated list of "key[:type]" entries; missing or unknown types mean STRING
    private static void initExtraConfigList(Configuration conf) {
        // The list setting is read only while the static list is still null; an empty or missing
        // setting caches an empty map.
        if (TddmsConfig.extraConfigList == null) {
            LinkedHashMap<String, ConfType> map = new LinkedHashMap<>();
            String listStr = HiveConf.getVar(conf, HiveConf.ConfVars.QUARK_TDDMS_CLIENT_CONFIG_EXTRA_LIST, null);
            if (listStr != null && !listStr.isEmpty()) {
                for (String configStr : listStr.split(",")) {
                    if (configStr == null || configStr.isEmpty()) {
                        continue;
                    }
                    // For example, "a.b:int, c ,d:foo" yields a.b as INT, c as STRING, and d as
                    // STRING, since valueOf fails on FOO. Text after a second colon is ignored.
                    String[] keyAndType = configStr.split(":");
                    String configKey = keyAndType[0].trim();
                    if (configKey.isEmpty()) {
                        continue;
                    }
                    ConfType confType = ConfType.STRING;
                    if (keyAndType.length > 1) {
                        String configTypeStr = keyAndType[1].trim();
                        if (!configTypeStr.isEmpty()) {
                            try {
                                confType = ConfType.valueOf(configTypeStr.toUpperCase());
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                    // A repeated key keeps its first position but takes the type of its last
                    // occurrence, as LinkedHashMap.put does.
                    map.put(configKey, confType);
                }
            }
            TddmsConfig.extraConfigList = map;
        }

    }

    /**
     * Tries each key in order, appending "." plus keySuffix when keySuffix is non-null, and
     * returns the first value that is set. It returns defaultValue when no key is set or keys is
     * empty.
     */
    public static String getConfValue(String defaultValue, String keySuffix, Configuration conf, String... keys) {
        String value = null;
        for (String key : keys) {
            if (keySuffix != null) {
                key = key + "." + keySuffix;
            }
            value = conf.get(key);
            if (value != null) {
                break;
            }
        }
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    public static int getConfValueInt(int defaultValue, String keySuffix, Configuration conf, String... keys) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a missing key and a
            // malformed value both return defaultValue.
            return Integer.parseInt(getConfValue(null, keySuffix, conf, keys));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getConfValueBoolean(boolean defaultValue, String keySuffix, Configuration conf, String... keys) {
        String confValue = getConfValue(null, keySuffix, conf, keys);
        // A missing key gives defaultValue, but a set value other than true, ignoring case, gives
        // false.
        return confValue == null ? defaultValue : Boolean.parseBoolean(confValue);
    }

    public static long getConfValueLong(long defaultValue, String keySuffix, Configuration conf, String... keys) {
        try {
            // As with the int variant, Long.parseLong throws NumberFormatException on null, so
            // missing and malformed values both end in defaultValue.
            return Long.parseLong(getConfValue(null, keySuffix, conf, keys));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getConfValueDouble(double defaultValue, String keySuffix, Configuration conf, String... keys) {
        try {
            String confValue = getConfValue(null, keySuffix, conf, keys);
            // The explicit null check is needed because Double.parseDouble(null) throws
            // NullPointerException, which the catch does not handle.
            return confValue == null ? defaultValue : Double.parseDouble(confValue);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public enum ConfType {
        INT, LONG, DOUBLE, BOOLEAN, STRING;
    }

    /**
     * These are the fixed settings read by loadTddmsConfig, each typed by the Java type of its
     * default through the constructor overloads. For example, READER_HEAP_CACHE_SIZE with 512 is
     * INT with defaultStringValue "512". An optional third argument names a second key, tried
     * after the first.
     */
    public enum TddmsConfigKeyItem {

        /**
         * A null default matches only the String overload, so this is a STRING item with a null
         * default, and getString returns null when it is unset.
         */
        MASTER_GROUP(HiveConf.ConfVars.NGMR_SHIVA2_MASTERGROUP.varname, null),

        USER(
                HiveConf.ConfVars.NGMR_SHIVA2_USER.varname,
                HiveConf.ConfVars.NGMR_SHIVA2_USER.defaultVal
        ),

        PASSWORD(
                HiveConf.ConfVars.NGMR_SHIVA2_PASSWORD.varname,
                HiveConf.ConfVars.NGMR_SHIVA2_PASSWORD.defaultVal
        ),

        ERROR_RETRY(
                HiveConf.ConfVars.NGMR_SHIVA_ERROR_RETRY.varname,
                HiveConf.ConfVars.NGMR_SHIVA_ERROR_RETRY.defaultIntVal
        ),

        WRITE_RPC_TIMEOUT_MS(
                HiveConf.ConfVars.NGMR_SHIVA2_WRITE_RPC_TIMEOUT_MS.varname,
                HiveConf.ConfVars.NGMR_SHIVA2_WRITE_RPC_TIMEOUT_MS.defaultIntVal,
                HiveConf.ConfVars.SEARCH_SHIVA_WRITE_RPC_TIMEOUTMS.varname
        ),

        READ_RPC_TIMEOUT_MS(
                HiveConf.ConfVars.NGMR_SHIVA2_READ_RPC_TIMEOUT_MS.varname,
                HiveConf.ConfVars.NGMR_SHIVA2_READ_RPC_TIMEOUT_MS.defaultIntVal
        ),

        WAITLOCK_TIMEOUT(
                HiveConf.ConfVars.ARGODB_WAITLOCK_TIMEOUT.varname,
                HiveConf.ConfVars.ARGODB_WAITLOCK_TIMEOUT.defaultIntVal
        ),

        TRANSACTION_RETRY_GETLOCK(
                HiveConf.ConfVars.ARGODB_TRANSACTION_RETRY_GETLOCK.varname,
                HiveConf.ConfVars.ARGODB_TRANSACTION_RETRY_GETLOCK.defaultIntVal
        ),

        THREADPOOL_SIZE(
                HiveConf.ConfVars.NGMR_SHIVA2_THREADPOOL_SIZE.varname,
                HiveConf.ConfVars.NGMR_SHIVA2_THREADPOOL_SIZE.defaultIntVal
        ),

        OPTIMISTIC_META_CACHE_LEASE(
                HiveConf.ConfVars.NGMR_SHIVA2_OPTIMISTIC_META_CACHE_LEASE.varname,
                HiveConf.ConfVars.NGMR_SHIVA2_OPTIMISTIC_META_CACHE_LEASE.defaultIntVal
        ),

        READER_HEAP_CACHE_SIZE(
                "holodesk.shiva.options.reader.heap.cache.size",
                512
        ),

        SLOW_PEER_FACTOR(
                HiveConf.ConfVars.NGMR_SHIVA_SLOW_PEER_FACTOR.varname,
                HiveConf.ConfVars.NGMR_SHIVA_SLOW_PEER_FACTOR.defaultIntVal,
                "holodesk.shiva.options.slow.peer.factor"
        ),

        IGNORE_THROTTLE_WHEN_RPC_RETRY(
                HiveConf.ConfVars.NGMR_TDDMS2_IGNORE_THROTTLE_WHEN_RPC_RETRY.varname,
                HiveConf.ConfVars.NGMR_TDDMS2_IGNORE_THROTTLE_WHEN_RPC_RETRY.defaultBoolVal
        ),

        USE_EXTERNAL_ADDRESS(
                HiveConf.ConfVars.QUARK_TDDMS_USE_EXTERNAL_ADDRESS.varname,
                HiveConf.ConfVars.QUARK_TDDMS_USE_EXTERNAL_ADDRESS.defaultBoolVal
        ),

        /**
         * Uses a literal key rather than a HiveConf variable; TddmsEnv.isTddmsRemote reads it.
         */
        TDDMS_REMOTE(
                "quark.tddms.remote",
                false
        );

        public final String key;
        /**
         * Null for most items; when set, it is tried after key under the same suffix.
         */
        public final String otherKey;
        public final ConfType type;
        public final int defaultIntValue;
        public final long defaultLongValue;
        public final double defaultDoubleValue;
        public final boolean defaultBooleanValue;
        public final String defaultStringValue;

        /**
         * Only the default field matching type holds the real default; for non-string types
         * defaultStringValue holds its text form.
         */
        TddmsConfigKeyItem(String key, ConfType type, int defaultIntValue, long defaultLongValue, double defaultDoubleValue, boolean defaultBooleanValue, String defaultStringValue, String otherKey) {
            this.key = key;
            this.otherKey = otherKey;
            this.type = type;
            this.defaultIntValue = defaultIntValue;
            this.defaultLongValue = defaultLongValue;
            this.defaultDoubleValue = defaultDoubleValue;
            this.defaultBooleanValue = defaultBooleanValue;
            this.defaultStringValue = defaultStringValue;
        }

        TddmsConfigKeyItem(String key, int intValue) {
            this(key, ConfType.INT, intValue, 0L, 0d, false, String.valueOf(intValue), null);
        }

        TddmsConfigKeyItem(String key, int intValue, String otherKey) {
            this(key, ConfType.INT, intValue, 0L, 0d, false, String.valueOf(intValue), otherKey);
        }

        TddmsConfigKeyItem(String key, long longValue) {
            this(key, ConfType.LONG, 0, longValue, 0d, false, String.valueOf(longValue), null);
        }

        TddmsConfigKeyItem(String key, long longValue, String otherKey) {
            this(key, ConfType.LONG, 0, longValue, 0d, false, String.valueOf(longValue), otherKey);
        }

        TddmsConfigKeyItem(String key, double doubleValue) {
            this(key, ConfType.DOUBLE, 0, 0L, doubleValue, false, String.valueOf(doubleValue), null);
        }

        TddmsConfigKeyItem(String key, double doubleValue, String otherKey) {
            this(key, ConfType.DOUBLE, 0, 0L, doubleValue, false, String.valueOf(doubleValue), otherKey);
        }

        TddmsConfigKeyItem(String key, boolean booleanValue) {
            this(key, ConfType.BOOLEAN, 0, 0L, 0d, booleanValue, String.valueOf(booleanValue), null);
        }

        TddmsConfigKeyItem(String key, boolean booleanValue, String otherKey) {
            this(key, ConfType.BOOLEAN, 0, 0L, 0d, booleanValue, String.valueOf(booleanValue), otherKey);
        }

        TddmsConfigKeyItem(String key, String stringValue) {
            this(key, ConfType.STRING, 0, 0L, 0d, false, stringValue, null);
        }

        TddmsConfigKeyItem(String key, String stringValue, String otherKey) {
            this(key, ConfType.STRING, 0, 0L, 0d, false, stringValue, otherKey);
        }
    }
}
