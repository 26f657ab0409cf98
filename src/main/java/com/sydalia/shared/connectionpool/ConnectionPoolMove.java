/*
 * Reads the JDBC pool definitions from the registry, sorts them into aliases and real pools, and
 * rewrites each real pool's signature-password and url registry entries. main either updates one
 * named pool or updates every real pool except hsql, events and main. Every update starts with
 * initPools, which rebuilds the three static maps from a fresh registry read, so the map state
 * reflects the registry at the time of the call.
 */
package com.sydalia.shared.connectionpool;

import com.sydalia.shared.dbms.utils.DBTypes;
import com.sydalia.shared.dbms.utils.JdbcUrlBuilder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.StringUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ConnectionPoolMove {

    private static ConnectionPoolMove instance = null;
    /**
     * Pool name to its child element name/text pairs, filled only for entries that are not
     * aliases.
     */
    private static HashMap<String,HashMap<String,String>> poolsHm = null;
    /**
     * Alias name to the name it points at, which may itself be another alias.
     */
    private static HashMap<String,String> aliasProperties= null;
    /**
     * Every pool name to either "alias" or "pool".
     */
    private static HashMap<String,String> poolsType= null;

    private ConnectionPoolMove() {}

    public static synchronized ConnectionPoolMove getInstance() {
        if (instance == null) instance = new ConnectionPoolMove();
        return instance;
    }

    private void initPools() {

        // The maps are replaced before the registry read, so if that read fails they are left
        // empty rather than holding earlier data.
        aliasProperties =  new HashMap<String,String>();
        poolsHm =  new HashMap<String,HashMap<String,String>>();
        poolsType =  new HashMap<String,String>();

        try {
            RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);
            rrb.addGet(2, "registry/connection-pools/jdbc/pools");
            RegistryResponseHandler rrh =  rrb.sendRequestToFocal();
            Element e = rrh.getResponse(2);
            Element pools = e.getChild("pools");
            handlePools(XMLUtility.getChildren(pools));
        } catch (PssInternalException re) {
            // On failure the reason is written to standard output as +FAIL and +PARAM lines, with
            // newlines in the message turned into spaces, and nothing is thrown.
            System.out.println("+FAIL");
            System.out.println("+17310:Unable to retrieve pool information from the registry because: %reason%");
            System.out.println("+PARAM reason="+StringUtil.findAndReplace(re.getMessage(),"\n"," " ));
            return;
        }
    }

    /**
     * Each child of a pool element becomes a key and value; if a child name repeats, the later
     * text overwrites the earlier one. A child named alias makes the whole entry an alias, and its
     * other children are not kept.
     */
    private void handlePools(List<Element> pools) {
        for (int counter =0 ; counter < pools.size(); counter++) {
            HashMap<String,String> hm = new HashMap<String,String> ();
            Element e = pools.get(counter);
            String name = e.getName();

            List<Element> params = XMLUtility.getChildren(e);

            for (int paramCounter = 0; paramCounter < params.size(); paramCounter++) {
                Element param = params.get(paramCounter);
                hm.put(param.getName(), param.getText());
            }

            if (hm.containsKey("alias")) {
                poolsType.put(name, "alias");
                aliasProperties.put(name, hm.get("alias"));
            } else {
                poolsType.put(name,"pool");
                poolsHm.put(name,hm);
            }
        }
    }

    private synchronized void updateAllPools() throws Exception {

        initPools();

        Iterator<String> itor = poolsType.keySet().iterator();

        while (itor.hasNext()) {
            String poolName = itor.next();
            // Aliases are skipped here, since they are resolved to their target inside updatePool.
            if (!poolsType.get(poolName).equals("pool")) {
                continue;
            }

            //don't touch system connection pools
            if (poolName.equals("hsql") || poolName.equals("events") || poolName.equals("main")) {
                continue;
            }
            updatePool(poolName);
        }
    }

    public synchronized void updatePool(String poolName) throws Exception {
        initPools();

        // Follows the alias chain until a name whose type is not "alias": with a→b and b
        // registered as a pool, "a" gives "b". An unknown name has no type and is returned
        // unchanged.
        String origingalPoolName = getOriginalPool(poolName);
        HashMap<String,String> poolHm = poolsHm.get(origingalPoolName);

        String host = poolHm.get("host");
        String dbName = poolHm.get("db-name");

        //get password signature
        String value = new I3Encrypt().encrypt(origingalPoolName+host+dbName);


        //build url for instance named databases (mssql)
        String urlTag = poolHm.get("url");
        String instanceName = null;
        if (urlTag.indexOf("\\") != -1) {
            instanceName = host+urlTag.substring(urlTag.indexOf("\\"),urlTag.indexOf("database=")-1);
        }

        DBTypes type = DBTypes.getDBType(poolHm.get("type"));
        int port = 0;
        // When no port is registered, 0 is passed on to the URL builder.
        if (poolHm.get("port") != null) {
            port = Integer.parseInt(poolHm.get("port"));
        }

        String hsqlLocation = "";
        if (poolHm.get("type").equals("hsql")) {
            //get hsql folder info
            String url = poolHm.get("url");
            // The hsql location is whatever follows the last colon, e.g. jdbc:hsqldb:file:data
            // gives "data".
            int pos = url.lastIndexOf(':');
            if (pos != -1) {
                hsqlLocation = url.substring(pos+1, url.length());
            }

            //reset db name
            dbName = "";
        }

        // Both keys are first deleted under request id 1 and then set under id 2, and all four
        // operations go out in a single request.
        RegistryRequestBuilder rrb = new RegistryRequestBuilder(1);

        //delete old settings
        rrb.addDelete(1,new StringBuilder().append("registry/connection-pools/jdbc/pools/").append(origingalPoolName).append("/").append("signature-password").toString());

        //set new signatures
         rrb.addSet(2,new StringBuilder().append("registry/connection-pools/jdbc/pools/").append(origingalPoolName).append("/").append("signature-password").toString(),value);

         //delete old url
         rrb.addDelete(1,new StringBuilder().append("registry/connection-pools/jdbc/pools/").append(origingalPoolName).append("/").append("url").toString());

         //set new url
         rrb.addSet(2,new StringBuilder().append("registry/connection-pools/jdbc/pools/").append(origingalPoolName).append("/").append("url").toString(),
                 JdbcUrlBuilder.getJdbcUrl(type , host, port, dbName,  hsqlLocation,  origingalPoolName,  instanceName,
                                null,  null,null));
         rrb.sendRequestToFocal();
    }

    private String getOriginalPool(String poolName) {

        String type = poolsType.get(poolName);
        String name = poolName;

        while (type == "alias") {
            name = aliasProperties.get(name);
            type= poolsType.get(name);
        }

        return name;
    }

    /**
     * With exactly one argument, that pool or alias is updated; with any other count, all pools
     * are updated. Errors are printed along with their stack trace.
     */
    public static void main(String[] args) {

        try {
            ConnectionPoolMove cpm = ConnectionPoolMove.getInstance();
            if (args.length ==1) {
                cpm.updatePool(args[0]);
            }else {
                cpm.updateAllPools();
            }
        } catch (Throwable th) {
            System.out.println("Received the following error "+ th.getMessage());
            th.printStackTrace();
        }
    }
}
