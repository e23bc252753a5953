/*
 * Turns the Hadoop configuration into Shiva connection Options for each TDDMS name service and
 * answers lookups by name service id. The constructor builds the default name service first, with
 * a fallback to a legacy master group key, then every other listed id. An id whose master group is
 * empty gets no options and is only logged. Options are filled from a TddmsConfig's standard keys
 * and then from its extra keys by reflection. Lookups with a null or empty id go to the default,
 * and throw IllegalArgumentException when no default was set or an id is unknown.
 */
package io.zennenex.tddms.gate;

import io.zennenex.shiva2.common.Options;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.util.StringUtils;

public class TddmsNameServiceImpl {

	private static final Log LOG = LogFactory.getLog(TddmsNameService.class);
	/**
	 * Legacy key, read only for the default name service when its TddmsConfig has no master group.
	 */
	private static final String OLD_MASTERGROUP_CONFIG = "ngmr.shiva2.mastergroup";
	private static final String DEFAULT_TDDMS_NAMESERVICE = "tddms1";
	private String defaultNameService;
	/**
	 * True only when the default name service produced options. While it is false,
	 * defaultNameService stays empty and every default lookup throws.
	 */
	private boolean hasSetDefault = false;
	/**
	 * Ids as listed in the configuration; the set may include ids that got no options and may lack
	 * the default one.
	 */
	private final Set<String> nameServiceIds;
	/**
	 * Only name services with a non-empty master group appear here, so its size is the name
	 * service count used elsewhere.
	 */
	private final Map<String, Options> nameService2Options;
	/**
	 * 各name service对应的tddms配置
	 */
	private final Map<String, TddmsConfig> nameService2Config;

	public TddmsNameServiceImpl(Configuration conf) {
		// Hadoop's getStringCollection splits the value on commas, and the HashSet drops
		// duplicates, so "a,b,a" yields two ids.
		this.nameServiceIds = new HashSet<String>(StringUtils.getStringCollection(
				TddmsConfig.getConfValue(null, null, conf,
						HiveConf.ConfVars.QUARK_TDDMS_NAMESERVICES.varname,
						HiveConf.ConfVars.NGMR_SHIVA2_NAMESERVICES.varname)));
		// One extra slot for the default name service, which need not be among the listed ids.
		this.nameService2Options = new HashMap<>(nameServiceIds.size() + 1);
		this.nameService2Config = new HashMap<>(nameServiceIds.size() + 1);
		this.defaultNameService = "";
		this.hasSetDefault = false;

		// init for default
		Options defaultOptions = createShiva2OptionsForDefault(conf);
		if (defaultOptions != null) {
			this.defaultNameService = defaultOptions.identifier;
			nameService2Options.put(defaultNameService, defaultOptions);
			this.hasSetDefault = true;
			LOG.info(String.format("[TGATE] Initialized options of tddms client for name service: %s. tddms options: %s",
					defaultNameService, defaultOptions));
		} else {
			LOG.warn(String.format("[TGATE] Default TDDMS nameservice has not defined. Check value of the configuration %s.",
					HiveConf.ConfVars.QUARK_TDDMS_DEFAULT_NAMESERVICE.varname));
		}

		// init for other name service
		for (String nameServiceId : nameServiceIds) {
			if (org.apache.commons.lang.StringUtils.isEmpty(nameServiceId)) {
				continue;
			}
			// The default was already built above, with loadTddmsConfig(..., true) and the legacy
			// master group fallback; skipping it here keeps that entry from being replaced.
			if (defaultNameService.equals(nameServiceId)) {
				continue;
			}
			Options options = createShiva2Options(conf, nameServiceId);
			// Example: with ids "a,b", a default of "a" that has a master group and "b" without
			// one, this map holds only a. The name service count is then 1, while
			// getNameServiceList still returns both ids.
			if (options == null) {
				LOG.error(String.format("[TGATE] Can not initialize options of tddms client for name service: %s. Check value of the configuration: %s.%s",
								nameServiceId, HiveConf.ConfVars.NGMR_SHIVA2_MASTERGROUP.varname, nameServiceId));
			} else {
				LOG.info(String.format("[TGATE] Initialized options of tddms client for name service: %s. tddms options: %s",
						nameServiceId, options));
				nameService2Options.put(nameServiceId, options);
			}
		}
	}

	private Options createShiva2Options(Configuration conf, String nameServiceId) {
		if (org.apache.commons.lang.StringUtils.isEmpty(nameServiceId)) {
			return null;
		}

		// 加载tddms配置
		TddmsConfig tddmsConfig = TddmsConfig.loadTddmsConfig(nameServiceId, conf, false);
		/** 保存tddmsNs对应的tddms配置 **/
		this.nameService2Config.put(nameServiceId, tddmsConfig);

		// The config was stored before this check, so getTddmsConfig returns it even for an id
		// that ends up with no options.
		String mg = tddmsConfig.getString(TddmsConfig.TddmsConfigKeyItem.MASTER_GROUP);
		if (org.apache.commons.lang.StringUtils.isEmpty(mg)) {
			LOG.warn(String.format("[TGATE] Configuration %s.%s is null or empty.",
					HiveConf.ConfVars.NGMR_SHIVA2_MASTERGROUP.varname, nameServiceId));
			return null;
		}

		// 根据tddms配置创建options
		Options options = createOptionsFromTddmsConfig(nameServiceId, mg, tddmsConfig);
		// Set after the config values and extras are applied, so an extra key with this field's
		// name cannot override it.
		options.needWaitNegotiation = false;
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TGATE] Create options from conf success. Details: " + options);
		}
		return options;
	}

	/**
	 * 创建默认tddms的options
	 */
	private Options createShiva2OptionsForDefault(Configuration conf) {
		String nameServiceId = TddmsConfig.getConfValue(DEFAULT_TDDMS_NAMESERVICE, null, conf,
				HiveConf.ConfVars.QUARK_TDDMS_DEFAULT_NAMESERVICE.varname,
				HiveConf.ConfVars.NGMR_SHIVA2_DEFAULT_NAMESERVICE.varname);

		// An empty id leaves the default unset, and no config is stored for it.
		if (org.apache.commons.lang.StringUtils.isEmpty(nameServiceId)) {
			return null;
		}

		// 加载默认tddms配置
		TddmsConfig tddmsConfig = TddmsConfig.loadTddmsConfig(nameServiceId, conf, true);
		/** 保存tddmsNs对应的tddms配置 **/
		this.nameService2Config.put(nameServiceId, tddmsConfig);

		String mg = tddmsConfig.getString(TddmsConfig.TddmsConfigKeyItem.MASTER_GROUP);
		if (mg == null || mg.isEmpty()) {
			/** 兼容旧版本配置项 ngmr.shiva2.mastergroup **/
			mg = TddmsConfig.getConfValue(null, null, conf, OLD_MASTERGROUP_CONFIG);
			// Writing the legacy value back means the stored config reports the master group
			// actually used, even when it is empty.
			tddmsConfig.put(TddmsConfig.TddmsConfigKeyItem.MASTER_GROUP, mg);
		}
		// Returning null leaves hasSetDefault false, though the config stays stored under the id.
		if (mg == null || mg.isEmpty()) {
			LOG.warn(String.format("[TGATE] Configuration %s is null or empty.", OLD_MASTERGROUP_CONFIG));
			return null;
		}

		// 根据默认tddms配置创建options
		Options options = createOptionsFromTddmsConfig(nameServiceId, mg, tddmsConfig);
		options.needWaitNegotiation = false;
		if (LOG.isDebugEnabled()) {
			LOG.debug("[TGATE] Create options from conf success. Details: " + options);
		}
		return options;
	}

	/** 根据tddms配置创建options，新旧版本配置通用 **/
	private static Options createOptionsFromTddmsConfig(String nameServiceId, String mg, TddmsConfig tddmsConfig) {
		// Standard keys are copied first and the extra keys after them, so an extra key naming one
		// of these fields overrides it.
		Options options = new Options();
		options.identifier = nameServiceId;
		options.masterGroup = mg;
		options.username = tddmsConfig.getString(TddmsConfig.TddmsConfigKeyItem.USER);
		options.password = tddmsConfig.getString(TddmsConfig.TddmsConfigKeyItem.PASSWORD);
		options.maxErrorRetry = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.ERROR_RETRY);
		options.writeRpcTimeoutMs = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.WRITE_RPC_TIMEOUT_MS);
		options.scanRpcTimeoutMs = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.READ_RPC_TIMEOUT_MS);
		options.bulkTransactionWaitLockTimeS = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.WAITLOCK_TIMEOUT);
		options.bulkTransactionRetryGetLockIntervalS = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.TRANSACTION_RETRY_GETLOCK);
		options.threadPoolSize = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.THREADPOOL_SIZE);
		options.optimisticMetaCacheLeaseMs = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.OPTIMISTIC_META_CACHE_LEASE);
		options.readerOnHeapCacheSizeMB = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.READER_HEAP_CACHE_SIZE);
		options.slowPeerFactor = tddmsConfig.getInt(TddmsConfig.TddmsConfigKeyItem.SLOW_PEER_FACTOR);
		options.ignoreThrottleWhenRpcRetry = tddmsConfig.getBoolean(TddmsConfig.TddmsConfigKeyItem.IGNORE_THROTTLE_WHEN_RPC_RETRY);
		options.useExternalAddress = tddmsConfig.getBoolean(TddmsConfig.TddmsConfigKeyItem.USE_EXTERNAL_ADDRESS);

		/* 加载额外配置项 */
		loadExtraTddmsConfigToOptions(options, tddmsConfig);
		return options;
	}


	/**
	 * Each extra key must match a public field name of Options exactly, since Class.getField finds
	 * only public fields; Field.set unboxes the value for primitive fields. A missing field or a
	 * wrong-typed value is logged at info and skipped, and an unknown value type is ignored, so a
	 * bad extra key never stops options from being built.
	 */
	private static void loadExtraTddmsConfigToOptions(Options options, TddmsConfig tddmsConfig) {
		if (!tddmsConfig.getExtraConfigMap().isEmpty()) {
			Class<?> clazz = options.getClass();
			for (Map.Entry<String, TddmsConfig.TddmsConfigItem> entry : tddmsConfig.getExtraConfigMap().entrySet()) {
				try {
					Field field = clazz.getField(entry.getKey());
					switch (entry.getValue().type) {
						case STRING:
							field.set(options, entry.getValue().stringValue);
							break;
						case INT:
							field.set(options, entry.getValue().intValue);
							break;
						case BOOLEAN:
							field.set(options, entry.getValue().booleanValue);
							break;
						case LONG:
							field.set(options, entry.getValue().longValue);
							break;
						case DOUBLE:
							field.set(options, entry.getValue().doubleValue);
							break;
						default:
							break;
					}
				} catch (IllegalAccessException | NoSuchFieldException | IllegalArgumentException e) {
					LOG.info(String.format("Load extra tddms config [%s] to options failed. Because: %s",
							entry.getKey(), e.getMessage()));
				}
			}
		}
	}


	/**
	 * 获取对应Tddms集群的MasterGroup
	 */
	public String getShiva2MasterGroup(String nameServiceId) throws IllegalArgumentException {
		if (org.apache.commons.lang.StringUtils.isEmpty(nameServiceId)) {
			// If no default was set, getDefaultNameService throws IllegalArgumentException before
			// the map is read.
			return this.nameService2Options.get(getDefaultNameService()).masterGroup;
		}
		Options options = this.nameService2Options.get(nameServiceId);
		String masterGroup = options == null ? null : options.masterGroup;
		// Unknown ids and ids without a master group both throw, with the same message.
		if (org.apache.commons.lang.StringUtils.isEmpty(masterGroup)) {
			throw new IllegalArgumentException(String.format("Undefined tddms name service: %s", nameServiceId));			
		} else {
			return masterGroup;
		}
	}
	
	/**
	 * 获取默认Tddms集群的MasterGroup
	 */
	public String getShiva2MasterGroup() throws IllegalArgumentException {
		return getShiva2MasterGroup(null);
	}
	
	/**
	 * 获取对应Tddms集群的连接配置
	 */
	public Options getShiva2Options(String nameServiceId) throws IllegalArgumentException {
		if (org.apache.commons.lang.StringUtils.isEmpty(nameServiceId)) {
			return this.nameService2Options.get(getDefaultNameService());
		}
		Options options = this.nameService2Options.get(nameServiceId);
		if (options == null) {
			throw new IllegalArgumentException(String.format("Undefined tddms name service: %s", nameServiceId));			
		} else {
			return options;
		}
	}
	
	/**
	 * 获取默认Tddms集群的连接配置
	 */
	public Options getShiva2Options() throws IllegalArgumentException {
		return getShiva2Options(null);
	}
	
	/**
	 * 获取默认Tddms集群的名称
	 */
	public String getDefaultNameService() {
		if (this.hasSetDefault) {
			return this.defaultNameService;
		} else {
			// Reached when the default id was empty or its master group was missing, in which case
			// defaultNameService is still empty.
			throw new IllegalArgumentException(String.format("Undefined default tddms name service: %s", this.defaultNameService));			
		}
	}
	
	/**
	 * 获取配置的所有Tddms集群的名称
	 */
	public List<String> getNameServiceList() {
		// Returns a copy of the configured ids in HashSet order, not the ids that have options.
		return new ArrayList<>(this.nameServiceIds);
	}

	public boolean hasSetDefaultNameService() {
		return hasSetDefault;
	}
	
	public int getNameServicesNum() {
		// Counts ids with options, including the default, so the result can differ from
		// getNameServiceList().size().
		return nameService2Options.size();
	}

	public Map<String, Options> getNameService2Options() {
		// Returns the map itself, not a copy, so callers see, and can change, the stored options.
		return nameService2Options;
	}

	public TddmsConfig getTddmsConfig(String ns) {
		if (org.apache.commons.lang.StringUtils.isEmpty(ns)) {
			// An empty id resolves to the default and throws if none was set; an id that was never
			// loaded returns null.
			return this.nameService2Config.get(getDefaultNameService());
		}
		return this.nameService2Config.get(ns);
	}
}
