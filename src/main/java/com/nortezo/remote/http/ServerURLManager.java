/*
 * Maps service ids and SQL text to server URLs using two tables fetched once, while the lazily
 * created singleton is built, by calling getServiceServerURL and getServerTables on the config
 * service through HttpSessionClient. A query is routed by its named server when it has one,
 * otherwise by matching its SQL words against table lists kept per server key, and failing that by
 * a server parameter embedded in the SQL; a lookup that finds nothing throws RuntimeException.
 */
package com.nortezo.remote.http;

import com.nortezo.commons.sql.SqlParameter;
import com.nortezo.commons.util.ToolBox;
import com.nortezo.services.Services;
import com.nortezo.services.query.QueryRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器URL缓存管理
 * 
 */
public class ServerURLManager {
    private static ServerURLManager instance;

    private Map<String, String> SERVICE_SERVER_CACHE = new HashMap<String, String>();
    private Map<String, List<String>> SERVER_TABLE_CACHE = new HashMap<String, List<String>>();

    /**
     * A failure while loading the tables surfaces as RuntimeException from getInstance, and
     * instance stays null so the next call tries again.
     */
    private ServerURLManager() {
	try {
	    init();
	} catch (Throwable e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage(), e);
	}
    }

    public static ServerURLManager getInstance() {
	if (instance == null) {
	    instance = new ServerURLManager();
	}
	return instance;
    }

    private void init() throws Throwable {
	// Both calls reuse one request object with no parameter types and null arguments, changing
	// only the method name; a result that is not a Map is ignored and leaves that cache empty.
	HttpServiceRequest req = new HttpServiceRequest(Services.CONFIG_SERVICE.getName(), "getServiceServerURL", new Class[] {}, null);
	Object result = HttpSessionClient.getInstance().invokeHttp(req);
	if (result != null && result instanceof Map) {
	    SERVICE_SERVER_CACHE.putAll((Map) result);
	}

	req.setMethodName("getServerTables");
	result = HttpSessionClient.getInstance().invokeHttp(req);
	if (result != null && result instanceof Map) {
	    SERVER_TABLE_CACHE.putAll((Map) result);
	}
    }

    public String getQueryServerURL(Object object) {
	String url = null;
	if (object instanceof QueryRequest) {
	    QueryRequest qr = (QueryRequest) object;
	    if (qr != null) {
		if (qr.getServerName() != null) {
		    url = SERVICE_SERVER_CACHE.get(qr.getServerName());
		} else {
		    url = getServerURLBySQL(qr.getSql());
		}
		// Routing above still used the SQL; it is cleared only afterwards, which changes the
		// caller's QueryRequest.
		if (qr.getMdx() != null) {
		    // 有MDX时不发送SQL
		    qr.setSql(null);
		}
	    }
	} else {
	    // Any other argument is treated as a SQL string, so a non-String value throws
	    // ClassCastException.
	    url = getServerURLBySQL((String) object);
	}
	return url;
    }

    /**
     * Unlike the query lookup, an unknown service id is an error here rather than a null result.
     */
    public String getServiceServerURL(String serviceId) {
	String url = SERVICE_SERVER_CACHE.get(serviceId);
	if (url == null) {
	    throw new RuntimeException("无法找到服务对应服务器的URL![serviceId=" + serviceId + "]");
	}
	return url;
    }

    /**
     * 判断SQL中的表属于哪个服务器
     * 
     * @param sqlString
     * @return
     */
    private String getServerURLBySQL(String sqlString) {
	String url = null;

	// Upper-casing means the cached table lists only match names in upper case; UPDATE and DELETE
	// become FROM so all three statement kinds are cut at their first table, e.g. DELETE T1 WHERE
	// becomes FROM T1 WHERE, and with no FROM at all indexOf gives -1 and Math.max keeps the whole
	// string.
	String sql = sqlString.toUpperCase();
	sql = ToolBox.replacePattern(sql, ".", " ");
	sql = ToolBox.replacePattern(sql, ",", " ");
	sql = sql.replace("UPDATE", "FROM");
	sql = sql.replace("DELETE", "FROM");
	sql = sql.substring(Math.max(0, sql.indexOf("FROM")));
	String[] sqlTables = sql.split("\\s+");
	// 如果是UDB库中的表
	List<String> udbTables = SERVER_TABLE_CACHE.get("udb");
	// Every server key is checked in turn and a later match overwrites url, so a statement
	// touching tables of several servers goes to the last one in this order, e.g. udb plus monlog
	// tables gives monlog's URL.
	for (String table : sqlTables) {
	    if (udbTables.contains(table)) {
		url = SERVICE_SERVER_CACHE.get("udb");
		break;
	    }
	}
	List<String> scpopTables = SERVER_TABLE_CACHE.get("pip");
	for (String table : sqlTables) {
	    if (scpopTables.contains(table)) {
		url = SERVICE_SERVER_CACHE.get("pip");
		break;
	    }
	}
	// 门户表
	List<String> portalTables = SERVER_TABLE_CACHE.get("portal");
	for (String table : sqlTables) {
	    if (portalTables.contains(table)) {
		url = SERVICE_SERVER_CACHE.get("portal");
		break;
	    }
	}
	List<String> reportTables = SERVER_TABLE_CACHE.get("report");
	for (String table : sqlTables) {
	    if (reportTables.contains(table)) {
		url = SERVICE_SERVER_CACHE.get("report");
		break;
	    }
	}
	List<String> cdlgTables = SERVER_TABLE_CACHE.get("cdlg");
	if (cdlgTables != null) {
	    for (String table : sqlTables) {
		if (cdlgTables.contains(table)) {
		    url = SERVICE_SERVER_CACHE.get("cdlg");
		    break;
		}
	    }
	}
	// 交换服务器
	List<String> exchangeTables = SERVER_TABLE_CACHE.get("exchange");
	if (exchangeTables != null) {
	    for (String table : sqlTables) {
		if (exchangeTables.contains(table)) {
		    url = SERVICE_SERVER_CACHE.get("exchange");
		    break;
		}
	    }
	}
	// 基础数据服务器
	List<String> baseTables = SERVER_TABLE_CACHE.get("base");
	if (baseTables != null) {
	    for (String table : sqlTables) {
		if (baseTables.contains(table)) {
		    url = SERVICE_SERVER_CACHE.get("base");
		    break;
		}
	    }
	}	
	// 日志服务器
	List<String> monlogTables = SERVER_TABLE_CACHE.get("monlog");
	if (monlogTables != null) {
	    for (String table : sqlTables) {
		if (monlogTables.contains(table)) {
		    url = SERVICE_SERVER_CACHE.get("monlog");
		    break;
		}
	    }
	}

	// Only when no table matched is an explicit server parameter looked for in the original SQL
	// text.
	if (url == null) {
	    url = getServerInSql(sqlString);
	}
	
	if (url == null) {
	    // 如果没有找到，则抛出异常
	    throw new RuntimeException("无法找到SQL对应的服务器URL!\n sql=" + sqlString+"");
	}
	return url;
    }

    /**
     * 判断sql中是否使用了指定的server地址
     * 
     * @param sql
     * @return
     */
    private String getServerInSql(String sql) {
	SqlParameter parameter = new SqlParameter(sql);
	// The server id read by SqlParameter is looked up in the service cache; an id not in it gives
	// null.
	String serverId = parameter.getParam("server");
	return SERVICE_SERVER_CACHE.get(serverId);
    }
    
    /**
     * Manual check of getServerInSql with a commented server marker; getInstance first loads both
     * caches over HTTP, so a reachable config service is needed.
     */
    public static void main(String[] args) {
	StringBuilder sql = new StringBuilder(512);
	sql.append("\n");
	sql.append("\n");
	sql.append("--{server=pip} \n");
	sql.append("SELECT TOP 1000 [server_id] \n");
	sql.append("      ,[server_url] \n");
	sql.append("      ,[description] \n");
	sql.append("  FROM [scpip_data_transform_udb_trunk].[dbo].[PFWK_SERVER] \n");
	
	System.out.println(ServerURLManager.getInstance().getServerInSql(sql.toString()));
    }
}
