// Stand-in for the host's HiveConf, which can't be had: the served Apache Hive HiveConf has none
// of these settings. Each varname is the constant's name in lower case with '_' as '.'.
package org.apache.hadoop.hive.conf;

import java.util.Locale;

import org.apache.hadoop.conf.Configuration;

public class HiveConf {

    public enum ConfVars {
        QUARK_TDDMS_NAMESERVICES(null),
        NGMR_SHIVA2_NAMESERVICES(null),
        QUARK_TDDMS_DEFAULT_NAMESERVICE(null),
        NGMR_SHIVA2_DEFAULT_NAMESERVICE(null),
        NGMR_SHIVA2_MASTERGROUP(null),
        NGMR_SHIVA2_USER(""),
        NGMR_SHIVA2_PASSWORD(""),
        NGMR_SHIVA_ERROR_RETRY(3),
        NGMR_SHIVA2_WRITE_RPC_TIMEOUT_MS(30000),
        SEARCH_SHIVA_WRITE_RPC_TIMEOUTMS(null),
        NGMR_SHIVA2_READ_RPC_TIMEOUT_MS(30000),
        ARGODB_WAITLOCK_TIMEOUT(60),
        ARGODB_TRANSACTION_RETRY_GETLOCK(1),
        NGMR_SHIVA2_THREADPOOL_SIZE(16),
        NGMR_SHIVA2_OPTIMISTIC_META_CACHE_LEASE(60000),
        NGMR_SHIVA_SLOW_PEER_FACTOR(3),
        NGMR_TDDMS2_IGNORE_THROTTLE_WHEN_RPC_RETRY(false),
        QUARK_TDDMS_USE_EXTERNAL_ADDRESS(false),
        QUARK_MULTIPLE_TDDMS_MODE_ENABLE(false),
        QUARK_MULTIPLE_TDDMS_MODE_CHECK_STRICT(false),
        QUARK_TDDMS_CLIENT_CONFIG_EXTRA(null),
        QUARK_TDDMS_CLIENT_CONFIG_EXTRA_LIST(null);

        public final String varname;
        public final String defaultVal;
        public final int defaultIntVal;
        public final boolean defaultBoolVal;

        ConfVars(String defaultVal, int defaultIntVal, boolean defaultBoolVal) {
            this.varname = name().toLowerCase(Locale.ROOT).replace('_', '.');
            this.defaultVal = defaultVal;
            this.defaultIntVal = defaultIntVal;
            this.defaultBoolVal = defaultBoolVal;
        }

        ConfVars(String defaultVal) {
            this(defaultVal, 0, false);
        }

        ConfVars(int defaultIntVal) {
            this(String.valueOf(defaultIntVal), defaultIntVal, false);
        }

        ConfVars(boolean defaultBoolVal) {
            this(String.valueOf(defaultBoolVal), 0, defaultBoolVal);
        }
    }

    public static String getVar(Configuration conf, ConfVars var, String defaultValue) {
        return conf.get(var.varname, defaultValue);
    }
}
