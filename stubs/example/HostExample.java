// Example: does the host's part and no more. With stubs/conf/hive-site.xml on the classpath it
// takes, for each name service named on the command line (the default when none is named), the
// master group, the Shiva client twice and a HoloClient from TddmsEnv, then hands those Options
// to a ShivaClientManager.
package example;

import io.zennenex.shiva2.common.Options;
import io.zennenex.tddms.gate.ShivaClientManager;
import io.zennenex.tddms.gate.TddmsEnv;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostExample {

    public static void main(String[] args) throws Exception {
        List<String> names = args.length == 0
                ? Collections.singletonList(TddmsEnv.getDefaultNameService()) : Arrays.asList(args);
        Map<String, Options> optionsMap = new LinkedHashMap<>();
        for (String ns : names) {
            try {
                Options options = TddmsEnv.getShiva2Options(ns);
                System.out.println(ns + " master group: " + options.masterGroup);
                System.out.println(ns + " shiva client: " + TddmsEnv.getShiva2Client(ns));
                System.out.println(ns + " shiva client again: " + TddmsEnv.getShiva2Client(ns));
                System.out.println(ns + " holo client: " + TddmsEnv.getHolo2Client(ns));
                optionsMap.put(ns, options);
            } catch (IllegalArgumentException e) {
                System.out.println(ns + ": " + e.getMessage());
            }
        }
        ShivaClientManager manager = new ShivaClientManager();
        System.out.println("createClients: " + manager.createClients(optionsMap, false));
        System.out.println("getClients: " + manager.getClients(optionsMap.keySet(), false));
        manager.clear();
        System.out.println("getClients after clear: " + manager.getClients(optionsMap.keySet(), true));
    }
}
