package io.zennenex.tddms.gate;

import org.apache.hadoop.conf.Configuration;

final class Confs {

    /** A Configuration with only the given key, value pairs set. */
    static Configuration of(String... keyValues) {
        Configuration conf = new Configuration(false);
        for (int i = 0; i < keyValues.length; i += 2) {
            conf.set(keyValues[i], keyValues[i + 1]);
        }
        return conf;
    }
}
