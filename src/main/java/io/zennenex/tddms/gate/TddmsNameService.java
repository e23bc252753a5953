/*
 * Exposes one process-wide TddmsNameServiceImpl through static methods, built by the first init
 * call. Every accessor calls checkInit first, which throws RuntimeException until init has run.
 * The no-argument variants pass null, which the instance resolves to the default name service.
 */
package io.zennenex.tddms.gate;

import io.zennenex.shiva2.common.Options;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class TddmsNameService {

	public static final Log LOG = LogFactory.getLog(TddmsNameService.class);
	
	/**
	 * Volatile, so a thread that sees true also sees the singleton written before it.
	 */
	private static volatile boolean initialized = false;
	
	private static TddmsNameServiceImpl singleton;
	
	/**
	 * Only the first call's configuration is used; later calls return without reading conf. The
	 * unlocked check skips the lock once the flag is set, and the check inside the lock stops two
	 * racing callers from both building an instance.
	 */
	public static void init(Configuration conf) {
		if (initialized) {
			return;
		}
		synchronized (TddmsNameService.class) {
			if (!initialized) {
				singleton = new TddmsNameServiceImpl(conf);
				initialized = true;
			}
		}
	}
	
	public static TddmsNameServiceImpl getInstance() {
		checkInit();
		return singleton;
	}

	public static void checkInit() {
		if (!initialized) {
			throw new RuntimeException("Should initialize the TddmsNameService first.");
		}
	}

	/**
	 * 获取对应Tddms集群的MasterGroup
	 */
	public static String getShiva2MasterGroup(String nameServiceId) throws IllegalArgumentException {
		checkInit();
		return singleton.getShiva2MasterGroup(nameServiceId);
	}
	
	/**
	 * 获取默认Tddms集群的MasterGroup
	 */
	public static String getShiva2MasterGroup() throws IllegalArgumentException {
		return getShiva2MasterGroup(null);
	}
	
	/**
	 * 获取对应Tddms集群的连接配置
	 */
	public static Options getShiva2Options(String nameServiceId) throws IllegalArgumentException {
		checkInit();
		return singleton.getShiva2Options(nameServiceId);
	}
	
	/**
	 * 获取默认Tddms集群的连接配置
	 */
	public static Options getShiva2Options() throws IllegalArgumentException {
		return getShiva2Options(null);
	}
	
	/**
	 * 获取默认Tddms集群的名称
	 */
	public static String getDefaultNameService() throws IllegalArgumentException {
		checkInit();
		return singleton.getDefaultNameService();
	}
	
	/**
	 * 获取配置的所有Tddms集群的名称
	 */
	public static List<String> getNameServiceList() {
		checkInit();
		return singleton.getNameServiceList();
	}
	
	public static boolean hasSetDefaultNameService() {
		checkInit();
		return singleton.hasSetDefaultNameService();
	}
	
	public static int getNameServicesNum() {
		checkInit();
		return singleton.getNameServicesNum();
	}

	/**
	 * get tddms configuration
	 */
	public static TddmsConfig getTddmsConfig(String ns) {
		checkInit();
		return singleton.getTddmsConfig(ns);
	}

}
