/*
 * Keeps one started Shiva client and one Holo-side Shiva client per TDDMS name service, and
 * creates them on demand. Connection options and the default name service come from a
 * TddmsNameServiceImpl. The constructor rejects more than one name service unless multiple-TDDMS
 * mode is enabled. Each getter first checks its cached client without locking. Only when that
 * client is missing or fails its started check does it enter a synchronized start method, which
 * checks again, builds a new client and replaces the map entry. A Holo client always wraps the
 * Shiva client of the same name service, so getting one may restart both.
 */
package io.zennenex.tddms.gate;

import com.sun.istack.NotNull;

import io.zennenex.shiva2.client.ShivaClient;
import io.zennenex.shiva2.common.Options;
import io.zennenex.shiva2.exception.ShivaException;
import io.zennenex.shiva2.shiva.holo.HoloClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;

public class TddmsEnvImpl {

	public final static Log LOG = LogFactory.getLog(TddmsEnv.class);
	
	/**
	 * Assigned only after the name service count check passes; it holds either the given
	 * configuration or the one loaded by TddmsEnv.getHiveConf().
	 */
	private Configuration conf;
	
	/**
	 * 支持连接多个StreamKeeper的开关
	 */
	private boolean multimodeEnable = false;
	/**
	 * 连接多个StreamKeeper的情况是否需要严格匹配
	 */
	private boolean multimodeStrictCheck = false;
	
	private final TddmsNameServiceImpl tddmsNameService;

	/**
	 * Maps a name service id to its Shiva client. It is a synchronized map because getShiva2Client
	 * reads it without holding this object's lock.
	 */
	private final Map<String, ShivaClient> startedShiva2ClientMap;

	/**
	 * Maps a name service id to the Holo-side client built on that name service's Shiva client; it
	 * is read without locking, like the map above.
	 */
	private final Map<String, io.zennenex.shiva2.shiva.client.ShivaClient> nameService2HoloShiva2ClientMap;
	
	public TddmsEnvImpl(Configuration conf) throws RuntimeException {
		this(conf, null);
	}

	public TddmsEnvImpl(Configuration conf, TddmsNameServiceImpl tddmsNameService) throws RuntimeException {
		if (conf == null) {
			LOG.warn("[TGATE] HiveConf is null. Load from configuration file.");
			conf = TddmsEnv.getHiveConf();
		}
		// When no name service object is given, one is built from the same, possibly reloaded,
		// configuration.
		this.tddmsNameService = tddmsNameService == null ? new TddmsNameServiceImpl(conf) : tddmsNameService;
		this.multimodeEnable = conf.getBoolean(HiveConf.ConfVars.QUARK_MULTIPLE_TDDMS_MODE_ENABLE.varname, false);
		this.multimodeStrictCheck = conf.getBoolean(HiveConf.ConfVars.QUARK_MULTIPLE_TDDMS_MODE_CHECK_STRICT.varname, false);
		// This counts name services that produced connection options, not ids listed in the
		// configuration. With the mode disabled, two ids that both have a master group fail here,
		// while an extra id without a master group is not counted.
		if (!multimodeEnable && this.tddmsNameService.getNameServicesNum() > 1) {
			throw new RuntimeException(String.format("Setting multiple tddms nameservices is not allowed when multiple tddms mode is disabled." +
							"Please set %s to true or check the value of %s.",
					HiveConf.ConfVars.QUARK_MULTIPLE_TDDMS_MODE_ENABLE.varname,
					HiveConf.ConfVars.QUARK_TDDMS_NAMESERVICES.varname));
		}
		this.conf = conf;
		// These maps are created after tddmsNameService is assigned because getNameServicesNum
		// reads it to size them.
		this.startedShiva2ClientMap = Collections.synchronizedMap(new HashMap<>(getNameServicesNum()));
		this.nameService2HoloShiva2ClientMap = Collections.synchronizedMap(new HashMap<>(getNameServicesNum()));
	}

	public TddmsNameServiceImpl getTddmsNameService() {
		return this.tddmsNameService;
	}

	public ShivaClient getShiva2Client() throws RuntimeException {
		return getShiva2Client(tddmsNameService.getDefaultNameService());
	}

	public ShivaClient getShiva2Client(@NotNull String tddmsNs) throws RuntimeException {
		// Unlocked fast path: a cached client that passes checkStarted is returned as is;
		// otherwise the locked start method decides.
		ShivaClient c = startedShiva2ClientMap.get(tddmsNs);
		if (checkShiva2ClientStarted(c)) {
			return c;
		}
		LOG.info("[TGATE] Shiva client of [" + tddmsNs + "] is closed or not started. Create a new one.");
		return startShiva2Client(tddmsNs);
	}

	/**
	 * Synchronized on this object, the same lock as startHoloShiva2Client. It re-checks the map so
	 * that two threads that miss the cache together build only one client.
	 */
	private synchronized ShivaClient startShiva2Client(@NotNull String tddmsNs) throws RuntimeException {
		ShivaClient c = startedShiva2ClientMap.get(tddmsNs);
		if (!checkShiva2ClientStarted(c)) {
			// Throws IllegalArgumentException for a name service without options before any client
			// is built.
			Options options = tddmsNameService.getShiva2Options(tddmsNs);
			try {
				long startTime = System.currentTimeMillis();
				c = ShivaClient.buildShivaClient(options);
				LOG.info("[TGATE] Init Shiva Client of [" + tddmsNs + "] cost: " + (System.currentTimeMillis() - startTime) + "ms");
				startedShiva2ClientMap.put(tddmsNs, c);
			} catch (Exception e) {
				// If buildShivaClient itself throws, c still holds the entry read above, so that
				// cached client is the one closed.
				if (c != null) {
					c.close();
				}
				throw new RuntimeException("Tddms client Shiva2Client is not " +
						"initialized due to " + e.getMessage(), e);
			}
		}
		return c;
	}

	/**
	 * A null client, or one whose checkStarted throws ShivaException, counts as not started; any
	 * other exception propagates to the caller.
	 */
	private boolean checkShiva2ClientStarted(ShivaClient c) {
		try {
			if (c == null) {
				return false;
			} else {
				c.checkStarted();
				return true;
			}
		} catch (ShivaException e) {
			return false;
		}
	}

	public HoloClient getHolo2Client() throws RuntimeException, io.zennenex.shiva2.shiva.exception.ShivaException {
		return getHolo2Client(tddmsNameService.getDefaultNameService());
	}

	/**
	 * get HoloClient
	 */
	public HoloClient getHolo2Client(@NotNull String tddmsNs) throws RuntimeException,
			io.zennenex.shiva2.shiva.exception.ShivaException {
		// Each call makes a new HoloClient from the cached Holo-side Shiva client; only the latter
		// is shared between calls.
		return getHoloShiva2Client(tddmsNs).newHoloClient();
	}

	public io.zennenex.shiva2.shiva.client.ShivaClient getHoloShiva2Client() throws RuntimeException,
			io.zennenex.shiva2.shiva.exception.ShivaException {
		return getHoloShiva2Client(tddmsNameService.getDefaultNameService());
	}

	public io.zennenex.shiva2.shiva.client.ShivaClient getHoloShiva2Client(@NotNull String tddmsNs) throws RuntimeException,
			io.zennenex.shiva2.shiva.exception.ShivaException {
		io.zennenex.shiva2.shiva.client.ShivaClient client = nameService2HoloShiva2ClientMap.get(tddmsNs);
		if (checkHoloShiva2ClientStarted(client)) {
			return client;
		}
		LOG.info("[TGATE] Holo Shiva2Client of [" + tddmsNs + "] may closed or not started. Create a new one.");
		// The Shiva client is fetched, and rebuilt if needed, before taking the lock, so the new
		// Holo client starts on a Shiva client that has just passed its own check or been built.
		ShivaClient shiva2Client = this.getShiva2Client(tddmsNs);
		return startHoloShiva2Client(tddmsNs, shiva2Client);
	}

	public boolean isMultimodeEnable() {
		return multimodeEnable;
	}

	public boolean isMultimodeStrictCheck() {
		return multimodeStrictCheck;
	}

	public int getNameServicesNum() {
		return tddmsNameService.getNameServicesNum();
	}

	private synchronized io.zennenex.shiva2.shiva.client.ShivaClient startHoloShiva2Client(@NotNull String tddmsNs,
			ShivaClient shiva2Client) throws RuntimeException {
		io.zennenex.shiva2.shiva.client.ShivaClient client = null;
		try {
			client = nameService2HoloShiva2ClientMap.get(tddmsNs);
			// Re-checked under the lock. A cached client that fails the check is closed before it
			// is replaced.
			if (!checkHoloShiva2ClientStarted(client)) {
				if (client != null) {
					client.close();
				}
				client = new io.zennenex.shiva2.shiva.client.ShivaClient();
				client.start(shiva2Client);
				nameService2HoloShiva2ClientMap.put(tddmsNs, client);
			}
			return client;
		} catch (io.zennenex.shiva2.shiva.exception.ShivaException e) {
			// Closes the client that failed to start, which is the newly created one when start
			// throws.
			if (client != null) {
				client.close();
			}
			throw new RuntimeException("Tddms client HoloShiva2Client is not " +
					"initialized due to " + e.getMessage(), e);
		}
	}

	/**
	 * Started only if both the Holo-side client and the Shiva client it wraps pass checkStarted,
	 * so a dead underlying Shiva client also forces a rebuild.
	 */
	private boolean checkHoloShiva2ClientStarted(io.zennenex.shiva2.shiva.client.ShivaClient client) {
		try {
			if (client == null) {
				return false;
			} else {
				client.checkStarted();
				client.getShiva2Client().checkStarted();
				return true;
			}
		} catch (io.zennenex.shiva2.shiva.exception.ShivaException | ShivaException e) {
			return false;
		}
	}

	public boolean isMultipleClients() {
		// Counts name services that have options, the same count the constructor checks.
		return tddmsNameService.getNameServicesNum() > 1;
	}

	public boolean isTddmsRemote(String tddmsNs) {
		// An empty id reads the default name service's config; an id with no stored config makes
		// getTddmsConfig return null.
		return tddmsNameService.getTddmsConfig(tddmsNs).getBoolean(TddmsConfig.TddmsConfigKeyItem.TDDMS_REMOTE);
	}

	/**
	 * Loads the Hive configuration and prints the two multiple-mode flags and the configured name
	 * service ids.
	 */
	public static void main(String[] args) {
		Configuration conf = TddmsEnv.getHiveConf();
		TddmsNameServiceImpl tddmsNameService = new TddmsNameServiceImpl(conf);
		TddmsEnvImpl tddmsEnv = new TddmsEnvImpl(conf, tddmsNameService);
		System.out.println("Is multi mode enable? " + tddmsEnv.multimodeEnable);
		System.out.println("Is multi mode check strict? " + tddmsEnv.multimodeStrictCheck);
		System.out.println("Name Services: " + tddmsEnv.getTddmsNameService().getNameServiceList());
	}

}
