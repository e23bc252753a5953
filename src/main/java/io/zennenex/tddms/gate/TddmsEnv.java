/*
 * Process-wide entry point that initializes TDDMS name services once, then serves clients and
 * options per name service. init uses double-checked locking: TddmsNameService.init runs first,
 * TddmsEnvImpl is then built from its instance, and only after that is the volatile hasInit set.
 * Every accessor calls checkInit, so first use without init loads hive-site.xml from the
 * classpath. Once initialized, later init calls ignore their conf.
 */
package io.zennenex.tddms.gate;

import com.sun.istack.NotNull;

import io.zennenex.shiva2.client.ShivaClient;
import io.zennenex.shiva2.common.Options;
import io.zennenex.shiva2.shiva.exception.ShivaException;
import io.zennenex.shiva2.shiva.holo.HoloClient;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class TddmsEnv {

    public static final Log LOG = LogFactory.getLog(TddmsEnv.class);

    /**
     * Volatile so that the unlocked checks in init and checkInit see singleton fully set once they
     * read true.
     */
    private static volatile boolean hasInit = false;
    private static TddmsEnvImpl singleton;

    /**
     * If TddmsNameService.init or the TddmsEnvImpl constructor throws, hasInit stays false and the
     * next call tries again.
     */
    public static void init(Configuration conf) throws RuntimeException {
        if (hasInit) {
            return;
        }

        synchronized (TddmsEnv.class) {
            if (!hasInit) {
                if (conf == null) {
                    LOG.warn("[TGATE] HiveConf is null. Load from configuration file.");
                    conf = getHiveConf();
                }
                TddmsNameService.init(conf);
                singleton = new TddmsEnvImpl(conf, TddmsNameService.getInstance());
                hasInit = true;
            }
        }
    }

    public static ShivaClient getShiva2Client() throws RuntimeException {
        // getDefaultNameService runs checkInit itself before the name is resolved.
        return getShiva2Client(getDefaultNameService());
    }

    public static ShivaClient getShiva2Client(@NotNull String tddmsNs) throws RuntimeException {
        checkInit();
        return singleton.getShiva2Client(tddmsNs);
    }

    public static Options getShiva2Options() throws RuntimeException {
        checkInit();
        return TddmsNameService.getShiva2Options();
    }

    public static Options getShiva2Options(String tddmsNs) throws RuntimeException {
        checkInit();
        return TddmsNameService.getShiva2Options(tddmsNs);
    }

    public static String getDefaultNameService() throws RuntimeException {
        checkInit();
        return TddmsNameService.getDefaultNameService();
    }

    public static HoloClient getHolo2Client() throws RuntimeException, ShivaException {
        return getHolo2Client(getDefaultNameService());
    }

    public static HoloClient getHolo2Client(@NotNull String tddmsNs) throws RuntimeException, ShivaException {
        checkInit();
        return singleton.getHolo2Client(tddmsNs);
    }

    public static io.zennenex.shiva2.shiva.client.ShivaClient getHoloShiva2Client() throws RuntimeException, ShivaException {
        return getHoloShiva2Client(getDefaultNameService());
    }

    public static io.zennenex.shiva2.shiva.client.ShivaClient getHoloShiva2Client(@NotNull String tddmsNs) throws RuntimeException, ShivaException {
        checkInit();
        return singleton.getHoloShiva2Client(tddmsNs);
    }

    public static boolean isMultimodeEnable() {
        checkInit();
        return singleton.isMultimodeEnable();
    }

    public static boolean isMultimodeStrictCheck() {
        checkInit();
        return singleton.isMultimodeStrictCheck();
    }

    public static int getNameServicesNum(){
        checkInit();
        return TddmsNameService.getNameServicesNum();
    }

    private static void checkInit() {
        if (!hasInit) {
            init(getHiveConf());
        }
    }

    /**
     * Prefers the thread's context class loader and falls back to this class's loader. Without
     * hive-site.xml, the Configuration holds only Hadoop's default resources.
     */
    static Configuration getHiveConf() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = TddmsEnv.class.getClassLoader();
        }
        URL hiveSiteUrl = classLoader.getResource("hive-site.xml");
        Configuration configuration = new Configuration();
        if (hiveSiteUrl != null) {
            configuration.addResource(hiveSiteUrl);
            LOG.info("[TGATE] Found hive-site.xml, load successfully");
        } else {
            LOG.warn("[TGATE] No found hive-site.xml, use default value");
        }
        return configuration;
    }

    public static boolean isMultipleClients() {
        checkInit();
        // True only when there are two or more name services.
        return TddmsNameService.getNameServicesNum() > 1;
    }

    public static boolean isTddmsRemote(String tddmsNs) {
        checkInit();
        // Reads TDDMS_REMOTE from that name service's config; it is false unless configured.
        return TddmsNameService.getTddmsConfig(tddmsNs).getBoolean(
                TddmsConfig.TddmsConfigKeyItem.TDDMS_REMOTE);
    }

    /**
     * Initializes from hive-site.xml and prints the multimode flags and the name service list.
     */
    public static void main(String[] args) {
        init(null);
        System.out.println("Is multi mode enable? " + TddmsEnv.isMultimodeEnable());
        System.out.println("Is multi mode check strict? " + TddmsEnv.isMultimodeStrictCheck());
        System.out.println("Name Services: " + TddmsNameService.getNameServiceList());
    }
}
